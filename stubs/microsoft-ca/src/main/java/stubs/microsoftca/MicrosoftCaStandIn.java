// Stand-in for a Microsoft CA (Active Directory Certificate Services) and the CA agent that runs beside it. The
// certificate manager does not reach the CA itself: it leaves messages in the certificaterequestmsgs collection of its
// MongoDB database, and the agent answers them. This stand-in does the agent's part for one or more CAs made in memory
// (one self-signed RSA CA per CA config string "host\CA name"), each with the templates WebServer and User: it signs
// the CSRs it is sent with the CSR's subject and records the revocations it is told. Its CAs are lost when it stops.
package stubs.microsoftca;

import com.mongodb.ConnectionString;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.Updates;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bson.Document;

/**
 * Polls the shared collection every 200 ms, claims each PENDING message for one of its config
 * strings by setting it to PROCESSING, then signs or revokes and marks it COMPLETE, or FAILED with
 * the exception text. Messages for other config strings are left for other agents. Unlike a real
 * Microsoft CA, it publishes no CRL, so a revocation shows only in its printed log line.
 */
public class MicrosoftCaStandIn implements AutoCloseable {

    private static final long DAY_MS = 24L * 60 * 60 * 1000;

    /** A CA: its key, its certificate, the serials it issued and those revoked (with the reason). */
    private record Ca(KeyPair keys, X509Certificate cert, Map<BigInteger, Integer> revoked, Set<BigInteger> issued) { }

    /** The templates every CA publishes, with the extended key usages of what they issue. */
    private static final Map<String, KeyPurposeId[]> TEMPLATES = Map.of(
            "WebServer", new KeyPurposeId[] { KeyPurposeId.id_kp_serverAuth },
            "User", new KeyPurposeId[] { KeyPurposeId.id_kp_clientAuth, KeyPurposeId.id_kp_emailProtection });

    private final SecureRandom random = new SecureRandom();
    private final Map<String, Ca> cas = new LinkedHashMap<>();
    private final MongoClient client;
    private final MongoCollection<Document> messages;
    private final ScheduledExecutorService poller = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "microsoft-ca-stand-in");
        t.setDaemon(true);
        return t;
    });

    /** Makes a CA for each config string and answers their messages in the database the URI names. */
    public MicrosoftCaStandIn(String mongoUri, String... caConfigs) throws Exception {
        for (String config : caConfigs) {
            cas.put(config, newCa(config.substring(config.lastIndexOf('\\') + 1)));
        }
        client = MongoClients.create(mongoUri);
        messages = client.getDatabase(new ConnectionString(mongoUri).getDatabase()).getCollection("certificaterequestmsgs");
        poller.scheduleWithFixedDelay(this::answerMessages, 0, 200, TimeUnit.MILLISECONDS);
    }

    /** The CA's certificate in PEM, to be put in the issuer's caCerts. */
    public String getCaCertificatePem(String caConfig) throws Exception {
        return pem(cas.get(caConfig).cert());
    }

    @Override
    public void close() {
        poller.shutdownNow();
        client.close();
    }

    /** Takes each waiting message for one of its CAs (marking it so no other agent does) and answers it. */
    private void answerMessages() {
        try {
            Document msg;
            while ((msg = messages.findOneAndUpdate(Filters.and(Filters.eq("status", "PENDING"), Filters.in("caConfig", cas.keySet())),
                    Updates.set("status", "PROCESSING"))) != null) {
                Ca ca = cas.get(msg.getString("caConfig"));
                try {
                    if ("ISSUE".equals(msg.getString("requestType"))) {
                        String cert = issue(ca, msg.getString("csr"), msg.getString("msTemplateName"));
                        messages.updateOne(Filters.eq("_id", msg.get("_id")), Updates.combine(Updates.set("status", "COMPLETE"), Updates.set("certificate", cert)));
                    } else if ("REVOKE".equals(msg.getString("requestType"))) {
                        revoke(ca, new BigInteger(msg.getString("serialNumber").trim(), 16), msg.getInteger("reason", 0));
                        messages.updateOne(Filters.eq("_id", msg.get("_id")), Updates.set("status", "COMPLETE"));
                    } else {
                        throw new IllegalArgumentException("Unknown request type " + msg.getString("requestType"));
                    }
                } catch (Exception e) {
                    messages.updateOne(Filters.eq("_id", msg.get("_id")), Updates.combine(Updates.set("status", "FAILED"),
                            Updates.set("statusMessage", String.valueOf(e.getMessage()))));
                }
            }
        } catch (Exception e) {
            System.err.println("Microsoft CA stand-in: could not read the messages. " + e.getMessage());
        }
    }

    /** Signs the PKCS#10 request with the CA, for the request's subject, as the template says; answers the PEM certificate. */
    private String issue(Ca ca, String csrPem, String template) throws Exception {
        KeyPurposeId[] usages = TEMPLATES.get(template);
        if (usages == null) {
            throw new IllegalArgumentException("The CA does not publish the certificate template '" + template + "'; it has " + TEMPLATES.keySet());
        }
        PKCS10CertificationRequest csr = new PKCS10CertificationRequest(Base64.getMimeDecoder().decode(csrPem.replaceAll("-----[^-]*-----", "")));
        if (!csr.isSignatureValid(new JcaContentVerifierProviderBuilder().build(csr.getSubjectPublicKeyInfo()))) {
            throw new IllegalArgumentException("The signature of the certificate request does not verify");
        }
        BigInteger serial = new BigInteger(127, random).add(BigInteger.ONE);
        Date now = new Date();
        // Every certificate gets 365 days, whatever the template, whereas a real Microsoft CA
        // takes the validity period from the certificate template.
        X509v3CertificateBuilder builder = new X509v3CertificateBuilder(X500Name.getInstance(ca.cert().getSubjectX500Principal().getEncoded()),
                serial, now, new Date(now.getTime() + 365 * DAY_MS), csr.getSubject(), csr.getSubjectPublicKeyInfo());
        JcaX509ExtensionUtils ext = new JcaX509ExtensionUtils();
        builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(false));
        // Key usage is the same for both templates and only the extended key usage differs,
        // whereas a real Microsoft CA sets both key usage and extended key usage from each
        // template's own settings.
        builder.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.keyEncipherment));
        builder.addExtension(Extension.extendedKeyUsage, false, new ExtendedKeyUsage(usages));
        builder.addExtension(Extension.subjectKeyIdentifier, false, ext.createSubjectKeyIdentifier(csr.getSubjectPublicKeyInfo()));
        builder.addExtension(Extension.authorityKeyIdentifier, false, ext.createAuthorityKeyIdentifier(ca.cert()));
        X509Certificate cert = sign(builder, ca.keys().getPrivate());
        ca.issued().add(serial);
        return pem(cert);
    }

    private void revoke(Ca ca, BigInteger serial, int reason) {
        if (!ca.issued().contains(serial)) {
            throw new IllegalArgumentException("The CA issued no certificate with serial number " + serial.toString(16));
        }
        if (ca.revoked().putIfAbsent(serial, reason) != null) {
            throw new IllegalStateException("The certificate with serial number " + serial.toString(16) + " is already revoked");
        }
        System.out.println("Microsoft CA stand-in: revoked " + serial.toString(16) + " of " + ca.cert().getSubjectX500Principal() + " with reason " + reason);
    }

    private Ca newCa(String name) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keys = generator.generateKeyPair();
        X500Name subject = X500Name.getInstance(new X500Principal("CN=" + name + ",O=Microsoft CA Stand-in").getEncoded());
        Date now = new Date();
        X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(subject, new BigInteger(63, random).add(BigInteger.ONE), now,
                new Date(now.getTime() + 3650 * DAY_MS), subject, keys.getPublic());
        JcaX509ExtensionUtils ext = new JcaX509ExtensionUtils();
        builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
        builder.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign));
        builder.addExtension(Extension.subjectKeyIdentifier, false, ext.createSubjectKeyIdentifier(keys.getPublic()));
        return new Ca(keys, sign(builder, keys.getPrivate()), new ConcurrentHashMap<>(), ConcurrentHashMap.newKeySet());
    }

    private static X509Certificate sign(X509v3CertificateBuilder builder, PrivateKey key) throws Exception {
        return new JcaX509CertificateConverter().getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(key)));
    }

    private static String pem(X509Certificate cert) throws Exception {
        return "-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder(64, new byte[] { '\n' }).encodeToString(cert.getEncoded())
                + "\n-----END CERTIFICATE-----\n";
    }

    /** Arguments: the MongoDB URI of the certificate manager's database, then the CA config strings (host\CA name). */
    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("Usage: java -jar microsoft-ca-1.0.0-exec.jar <mongodb uri with database> <host\\CA name>...");
            System.exit(2);
        }
        String[] configs = Arrays.copyOfRange(args, 1, args.length);
        MicrosoftCaStandIn standIn = new MicrosoftCaStandIn(args[0], configs);
        for (String config : configs) {
            System.out.println("Microsoft CA stand-in: CA '" + config + "' (templates " + TEMPLATES.keySet() + "), subject "
                    + standIn.cas.get(config).cert().getSubjectX500Principal().getName() + ", with certificate\n"
                    + standIn.getCaCertificatePem(config));
        }
        Runtime.getRuntime().addShutdownHook(new Thread(standIn::close));
        Thread.currentThread().join();
    }
}
