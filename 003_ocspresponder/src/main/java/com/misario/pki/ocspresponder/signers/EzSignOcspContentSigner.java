/*
 * Implements BouncyCastle's ContentSigner on top of an EzSign key. The builder writes the content
 * into the output stream, then asks for the algorithm identifier and the signature. getSignature
 * hands the buffered bytes, the channel and the hash id to KEzSign.signData. Failures are not
 * thrown: the methods record lastError, clear the success flag and return a null identifier or a
 * one-byte signature. Callers must check ok() and getLastError() after signing.
 */
package com.misario.pki.ocspresponder.signers;

import com.misario.ezsign.KEzSign;
import com.misario.ezsign.tokens.objects.KObject;
import com.misario.ezsign.utils.KAlgorithmUtils;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.operator.ContentSigner;

public class EzSignOcspContentSigner implements ContentSigner {

    /**
     * This buffer keeps everything written to it, and getSignature signs its whole contents.
     */
    ByteArrayOutputStream dataToSign = new ByteArrayOutputStream();
    KObject signingKey;
    String hashAlgorithm;
    KEzSign ezSign;
    String channelName;
    String lastError;
    boolean success = true;
    String transId = "";

    public EzSignOcspContentSigner() {
    }

    public EzSignOcspContentSigner(KEzSign ezSign, KObject signingKey, String hashAlgorithm, String channelName) {

        this.ezSign = ezSign;
        this.signingKey = signingKey;
        this.hashAlgorithm = hashAlgorithm;
        this.channelName = channelName;
    }

    public String getLastError() {
        return lastError;
    }

    @Override
    public AlgorithmIdentifier getAlgorithmIdentifier() {

        AlgorithmIdentifier result = null;

        try {
            String algorithmName = this.hashAlgorithm;

            // The key type picks the suffix, so "SHA-256" with an RSA key gives "SHA-256withRSA",
            // and then "SHA256withRSA" once the dash is removed.
            if (signingKey.type() == KObject.KObjectType.ECCPRIVATEKEY) {
                algorithmName = algorithmName + "withECDSA";
            } else {
                algorithmName = algorithmName +"withRSA";
            }

            //some hash algorithms are expected without the dash
            if (!algorithmName.contains("SHA3")) {
                // A SHA3 name such as "SHA3-256withECDSA" keeps its dash.
                algorithmName = algorithmName.replace("-", "");
            }


            result = KAlgorithmUtils.GetAlgorithmIdFromString(algorithmName);
        } catch (Exception e) {
            success = false;
            lastError = "There was an error creating the algorithm from: " + this.hashAlgorithm;
        }

        return result;
    }

    @Override
    public OutputStream getOutputStream() {
        return dataToSign;
    }

    @Override
    public byte[] getSignature() {
        byte[] result = null;

        try {

            // The same hash name is mapped to EzSign's internal numeric id for the signing call.
            int ezSignHashAlg = KAlgorithmUtils.GetInternalIdFromString(hashAlgorithm);

            result =
                    ezSign.signData(transId,
                            this.channelName,
                            dataToSign.toByteArray(),
                            false,
                            signingKey,
                            ezSignHashAlg);

            success = true;
        } catch (Exception e) {
            lastError = e.getMessage();
            success = false;
            // A one-byte placeholder is returned instead of null, so the failure shows only
            // through ok() and getLastError().
            result = new byte[1];
        }

        return result;
    }

    public boolean ok() {
        return success;
    }

    public void setTransactionId(String transId) {
        // A null or empty id leaves the previous id in place, which starts as an empty string.
        if (transId != null && !transId.isEmpty()) {
            this.transId = transId;
        }
    }

}
