// Stand-in for the cloud key services behind EzSign's AZUREKEYVAULT and GOOGLEKMS tokens (Azure Key Vault,
// Google Cloud KMS). Like them it keeps private keys out of the caller's hands: the
// caller gets a key name and the public key, and asks for signatures by name. The keys are ordinary software
// keys kept as PKCS#8/SPKI files under <cloudkms.dir>/<vault>/ (default ~/.cloud-kms), so a key made by one
// process can sign in another. No credentials are checked.
package stubs.cloudkms;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.Signature;
import java.util.UUID;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class CloudKms {

    private static final BouncyCastleProvider BC = new BouncyCastleProvider();

    private final Path dir;

    /** vault: the key vault (Azure) or project/location/keyRing (Google) the keys live in. */
    public CloudKms(String vault) {
        dir = Path.of(System.getProperty("cloudkms.dir", System.getProperty("user.home") + "/.cloud-kms"), vault.replaceAll("[^A-Za-z0-9._-]", "_"));
    }

    /** Makes a key pair with the given (initialised) generator, keeps it, and returns its name. */
    public String createKey(KeyPairGenerator generator) throws IOException {
        KeyPair kp = generator.generateKeyPair();
        String name = UUID.randomUUID().toString();
        Files.createDirectories(dir);
        Files.write(dir.resolve(name + ".key"), kp.getPrivate().getEncoded());
        Files.write(dir.resolve(name + ".pub"), kp.getPublic().getEncoded());
        return name;
    }

    public PublicKey getPublicKey(String name) throws IOException {
        return BouncyCastleProvider.getPublicKey(SubjectPublicKeyInfo.getInstance(Files.readAllBytes(dir.resolve(name + ".pub"))));
    }

    /** Signs data with the named key; signatureAlgorithm is a JCA name such as "SHA256withRSA". */
    public byte[] sign(String name, String signatureAlgorithm, byte[] data) throws Exception {
        // Any JCA signature name that Bouncy Castle supports is accepted for any key here. Google
        // Cloud KMS instead fixes a key's signing algorithm, hash included, when the key is
        // created.
        Signature signature = Signature.getInstance(signatureAlgorithm, BC);
        signature.initSign(BouncyCastleProvider.getPrivateKey(PrivateKeyInfo.getInstance(Files.readAllBytes(dir.resolve(name + ".key")))));
        signature.update(data);
        return signature.sign();
    }
}
