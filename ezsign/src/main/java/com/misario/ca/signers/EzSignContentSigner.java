/*
 * Bridges BouncyCastle's certificate, CRL and request builders to EzSign signing. The builder
 * writes the encoded to-be-signed structure into the buffer from getOutputStream, then calls
 * getSignature, which hands all buffered bytes to KEzSign.signData on the named channel.
 * getAlgorithmIdentifier derives the identifier from the same key and hash, so the declared
 * algorithm matches the signature produced.
 */
package com.misario.ca.signers;

import com.misario.ezsign.KEzSign;
import com.misario.ezsign.tokens.objects.KObject;
import com.misario.ezsign.utils.KAlgorithmUtils;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.RuntimeOperatorException;

/**
 * A BouncyCastle ContentSigner (for certificates, CRLs, CSRs, OCSP responses) that signs with a key held by
 * an EzSign channel. One instance signs one structure.
 */
public class EzSignContentSigner implements ContentSigner {

	/**
	 * Never reset, so a second structure would be appended to the first one's bytes.
	 */
	private final ByteArrayOutputStream dataToSign = new ByteArrayOutputStream();
	private final KEzSign ezSign;
	private final String channelName;
	private final KObject privateKey;
	private final String hashAlgorithm;

	public EzSignContentSigner(KEzSign ezSign, String channelName, KObject privateKey, String hashAlgorithm) {
		this.ezSign = ezSign;
		this.channelName = channelName;
		this.privateKey = privateKey;
		this.hashAlgorithm = hashAlgorithm;
	}

	@Override
	public AlgorithmIdentifier getAlgorithmIdentifier() {
		return KAlgorithmUtils.GetAlgorithmIdFromString(KAlgorithmUtils.GetSignatureAlgorithm(privateKey, hashAlgorithm));
	}

	@Override
	public OutputStream getOutputStream() {
		return dataToSign;
	}

	@Override
	public byte[] getSignature() {
		try {
			int hashId = KAlgorithmUtils.GetInternalIdFromString(hashAlgorithm);
			// Passes false because signData rejects pre-hashed data; the hash name is turned into
			// the internal id signData expects.
			return ezSign.signData("", channelName, dataToSign.toByteArray(), false, privateKey, hashId);
		} catch (Exception e) {
			// ContentSigner can't throw checked exceptions, so EzSign failures are wrapped in
			// BouncyCastle's runtime exception and reach the builder's caller.
			throw new RuntimeOperatorException(e.getMessage(), e);
		}
	}
}
