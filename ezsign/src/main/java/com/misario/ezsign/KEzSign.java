/*
 * Routes key generation and signing to named channels, all built once by the constructor from
 * properties; each channel pairs a KToken with the algorithm, size, curve and hash of its keys.
 * generateKeyPairAndCsr makes a key in the token and signs the request through
 * EzSignContentSigner, which calls back into signData, so both paths end in the same token sign
 * call. The channel map is written only in the constructor.
 */
package com.misario.ezsign;

import com.misario.ca.signers.EzSignContentSigner;
import com.misario.ezsign.tokens.objects.EzKeyPair;
import com.misario.ezsign.tokens.objects.EzKeyPairAndCsr;
import com.misario.ezsign.tokens.objects.KKeyPair;
import com.misario.ezsign.tokens.objects.KObject;
import com.misario.ezsign.utils.KAlgorithmUtils;
import com.misario.ezsign.utils.KConvert;
import com.misario.ezsign.utils.KEncrypt;

import java.security.Provider;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.pkcs.PKCS10CertificationRequestBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;

/**
 * A signing engine with one or more named channels. Each channel is a token (where its keys live) plus the
 * algorithm of the keys it makes. Keys leave the engine only as KObjects, whose getFileContents() string
 * new KObject(String) turns back into the same key.
 */
public class KEzSign {

	/**
	 * One provider shared across the package, used by the software and cloud tokens for key
	 * generators and software signatures.
	 */
	static final Provider BC = new BouncyCastleProvider();

	/**
	 * The values stay raw property strings, null when a property is absent; they are checked only
	 * when a token uses them.
	 */
	private record Channel(KToken token, String algorithm, String keySize, String curve, String hash) {
	}

	/**
	 * Keyed by channel name: a repeated name replaces the earlier channel, and a channel with no
	 * name property is stored under null.
	 */
	private final Map<String, Channel> channels = new HashMap<>();

	/**
	 * Opens channels 1 to numChannels from the properties under "channel.<n>.": name, tokenType (SOFTWARE,
	 * PKCS11, AZUREKEYVAULT, GOOGLEKMS), token.password (encrypted with new KEncrypt(tokenPasswordKey)),
	 * signature.algorithm ("RSA", "ML-DSA-44/65/87", anything else is EC), signature.keySize (RSA),
	 * signature.ecc.curve (EC), signature.hash (e.g. "SHA-256"), and the token's own settings
	 * (token.pkcs11.library/slot/useModuleProtection, token.azureKeyVault.keyVault,
	 * token.googleKms.project/location/keyRing).
	 */
	public KEzSign(Properties props, String tokenPasswordKey, int numChannels) throws KEzSignException {
		// Channels are read as 1 to numChannels with no gaps; with 0 none opens, and one failing
		// channel aborts the whole constructor.
		for (int n = 1; n <= numChannels; n++) {
			String prefix = "channel." + n + ".";
			try {
				String password = props.getProperty(prefix + "token.password");
				if (password != null) {
					// Decrypted only when present, so a channel without a password property hands
					// null to its token, as a module-protected PKCS#11 token expects.
					password = new KEncrypt(tokenPasswordKey).decryptData(password);
				}
				KToken token = KToken.Create(props.getProperty(prefix + "tokenType"), props, prefix, password);
				channels.put(props.getProperty(prefix + "name"), new Channel(token, props.getProperty(prefix + "signature.algorithm"),
						props.getProperty(prefix + "signature.keySize"), props.getProperty(prefix + "signature.ecc.curve"),
						props.getProperty(prefix + "signature.hash")));
			} catch (Exception e) {
				// Only the cause's message is carried over, not the exception itself.
				throw new KEzSignException("Unable to open the token of EzSign channel " + n + ". " + e.getMessage());
			}
		}
	}

	/**
	 * Makes a new key pair in the channel's token and a PKCS#10 request for subjectDn signed with it (with the
	 * channel's hash). extensions, when not null, go into the request as an extensionRequest attribute.
	 */
	public EzKeyPairAndCsr generateKeyPairAndCsr(String channelName, String subjectDn, Extensions extensions) throws KEzSignException {
		Channel channel = getChannel(channelName);
		try {
			// The private half comes back as a KObject handle, so the request can be signed only
			// through the token.
			KKeyPair keyPair = channel.token().generateKeyPair(channel.algorithm(), channel.keySize(), channel.curve());
			PKCS10CertificationRequestBuilder builder = new JcaPKCS10CertificationRequestBuilder(new X500Name(subjectDn), keyPair.getPublic());
			if (extensions != null) {
				builder.addAttribute(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest, extensions);
			}
			// The signer's identifier and signData both derive the algorithm from this key and the
			// channel hash, so the request's declared algorithm matches its signature.
			byte[] csr = builder.build(new EzSignContentSigner(this, channelName, keyPair.getPrivate(), channel.hash())).getEncoded();
			return new EzKeyPairAndCsr(new EzKeyPair(keyPair), KConvert.ToBase64String(csr));
		} catch (Exception e) {
			throw new KEzSignException("Unable to generate a key pair and CSR on EzSign channel " + channelName + ". " + e.getMessage());
		}
	}

	/**
	 * Signs data with the key and returns the X.509 signature value: PKCS#1 v1.5 for RSA, a DER ECDSA-Sig-Value
	 * for EC, ML-DSA for ML-DSA keys (whose hash id is not used). hashAlgId comes from
	 * KAlgorithmUtils.GetInternalIdFromString. dataIsHash=true (data already hashed) is not supported.
	 */
	public byte[] signData(String transId, String channelName, byte[] data, boolean dataIsHash, KObject privateKey, int hashAlgId) throws KEzSignException {
		// Checked before the channel lookup, so this error wins even when the channel name is
		// unknown.
		if (dataIsHash) {
			throw new KEzSignException("EzSign signs the data itself; a precomputed hash can't be signed");
		}
		Channel channel = getChannel(channelName);
		try {
			// The internal id is turned back into a hash name and combined with the key's type to
			// give the JCA algorithm the token signs with.
			String algorithm = KAlgorithmUtils.GetSignatureAlgorithm(privateKey, KAlgorithmUtils.GetHashFromInternalId(hashAlgId));
			return channel.token().sign(privateKey, algorithm, data);
		} catch (Exception e) {
			// Prefixes the message with "T" and transId; the class's other errors carry no
			// transaction id.
			throw new KEzSignException("T" + transId + " Unable to sign with EzSign channel " + channelName + ". " + e.getMessage());
		}
	}

	/**
	 * Shared by both public methods, so an unknown or null name fails with a checked exception
	 * instead of a NullPointerException later.
	 */
	private Channel getChannel(String channelName) throws KEzSignException {
		Channel channel = channels.get(channelName);
		if (channel == null) {
			throw new KEzSignException("There is no EzSign channel named " + channelName);
		}
		return channel;
	}
}
