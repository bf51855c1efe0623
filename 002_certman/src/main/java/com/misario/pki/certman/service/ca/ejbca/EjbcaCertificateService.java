/*
 * Connects this service to EJBCA certificate authorities over the EJBCA SOAP web service to
 * register CAs, issue and revoke certificates, and list the profiles and CAs that the client
 * certificate may use. Every EJBCA call goes through a JAX-WS port built by
 * createConnectionNoUser. That method first installs a process-wide TLS socket factory from the
 * CA's client key store (its password comes from the credential service) and a trust store merged
 * with the JVM defaults. requestCert and revokeCert reuse connections cached per CA configuration
 * hash. The add, update and listing paths build a new uncached connection each time. Failures
 * reach callers as ResponseStatusException, mostly 422.
 */
package com.misario.pki.certman.service.ca.ejbca;

import com.misario.pki.certman.model.ca.CertAuthority;
import com.misario.pki.certman.model.ca.ejbca.EjbCa;
import com.misario.pki.certman.model.ca.ejbca.api.EjbcaProfiles;
import com.misario.pki.certman.repositories.CertAuthorityRepository;
import com.misario.pki.certman.service.CaCredentialService;
import com.misario.pki.certman.service.CertificateService;
import com.misario.pki.certman.utils.CertUtils;
import com.misario.pki.certman.utils.Convert;
import com.misario.pki.certman.utils.DataUtils;
import com.misario.pki.certman.utils.KLogger;
import com.sun.xml.ws.wsdl.parser.InaccessibleWSDLException;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import javax.security.auth.x500.X500Principal;
import javax.xml.namespace.QName;

import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;
import org.ejbca.core.protocol.ws.client.gen.AuthorizationDeniedException_Exception;
import org.ejbca.core.protocol.ws.client.gen.Certificate;
import org.ejbca.core.protocol.ws.client.gen.CertificateResponse;
import org.ejbca.core.protocol.ws.client.gen.EjbcaWS;
import org.ejbca.core.protocol.ws.client.gen.EjbcaWSService;
import org.ejbca.core.protocol.ws.client.gen.NameAndId;
import org.ejbca.core.protocol.ws.client.gen.UserDataVOWS;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.web.server.ResponseStatusException;

/**
 * Spring creates this bean as a singleton by default, so the connection cache below is shared by
 * every request thread.
 */
@Service
public class EjbcaCertificateService {

    @Autowired
    CertAuthorityRepository caRepository;

    @Autowired
    CaCredentialService credentialService;

    @Autowired
    private CertificateService certificateService;

    /**
     * As this field stands, getCaCertChain always takes the SOAP path.
     */
    private boolean useRestInterface = false;

    /**
     * Maps a CA's config hash to its connection and per-CA user template. The map is read and
     * written only inside the synchronized getConnection, and no shown method removes entries, so
     * each distinct hash stays cached for the life of the bean.
     */
    HashMap<String, EjbcaConnection> caConnections = new HashMap<>();

    /**
     * Synchronized on the service instance, so two threads asking for the same uncached CA cannot
     * both build a connection. A CA whose configuration produces a new hash gets a new entry, and
     * the old entry is left in place.
     */
    private synchronized EjbcaConnection getConnection(EjbCa ca) throws Exception {
        String configHash = ca.getConfigHash();
        if (caConnections.containsKey(configHash)) {
            return caConnections.get(configHash);
        }

        // A cache miss therefore also replaces the JVM default HTTPS socket factory, through
        // createConnectionNoUser.
        EjbcaConnection newConn = createConnectionNoUser(ca);

        // Create the user utility object for this CA
        UserDataVOWS user = new UserDataVOWS();
        // These fields stay fixed for the cached connection, while requestCert overwrites the
        // subject DN on every call.
        user.setUsername(ca.getAuthUsername());
        user.setCaName(ca.getIssuingCaName());
        user.setEndEntityProfileName(ca.getEndEntityProfile());
        user.setCertificateProfileName(ca.getCertificateProfile());
        newConn.setUserDataVows(user);

        // Add to cache of connections
        caConnections.put(ca.getConfigHash(), newConn);
        KLogger.Write("Created a new connection to EJBCA. There are now " +
                caConnections.size() + " connections", KLogger.LOG_LEVEL_INFO);

        return newConn;
    }

    /**
     * Builds a new WSDL-based client on every call. The TLS setup must come before the
     * EjbcaWSService constructor, because JAX-WS loads the WSDL from the URL at construction time,
     * and that fetch is where an InaccessibleWSDLException arises.
     */
    private EjbcaConnection createConnectionNoUser(EjbCa ca) throws Exception {

        // Setup the TLS options before we create the SSL connection
        if (ca.getAuthKeyStoreB64() != null &&
                ca.getAuthKeyStoreB64().length() > 0) {
            // This replaces the JVM-wide default socket factory for HttpsURLConnection, so it
            // affects every later HTTPS connection in the process, including those for other CAs.
            // It runs whenever a client key store is supplied; without a trusted key store only
            // the default (JVM/OS) trust is used.
            setNewDefaultSSLSocketFactory(ca);
        }

        // Use the JAX-WS reference implementation provider
        System.setProperty("javax.xml.ws.spi.Provider",
                "com.sun.xml.ws.spi.ProviderImpl");

        // Create the WS interface definition
        QName qname = new QName("http://ws.protocol.core.ejbca.org/", "EjbcaWSService");
        // A URL that is not a valid URI throws here. Each caller's catch-all block turns that into
        // a 422.
        String urlstr = ca.getWebServiceUrl();
        EjbcaWSService ejbcaWsService = new EjbcaWSService(new URI(urlstr).toURL(), qname);
        EjbcaWS ejbcaWs = ejbcaWsService.getEjbcaWSPort();
        KLogger.Write("Connected to EJBCA with no user data OK", KLogger.LOG_LEVEL_INFO);
        // The null third argument means the connection has no user template, which is enough for
        // chain and profile lookups.
        return new EjbcaConnection(ejbcaWsService, ejbcaWs, null);
    }

    /**
     * Fetches the issuing CA's chain through a new uncached connection and returns each
     * certificate as a PEM string, in the order EJBCA returns them. addNewCA and update take
     * element 0 as the CA's own certificate when deriving its subject DN.
     */
    private String[] getCaCertChainSOAP(EjbCa ca) {

        try {

            EjbcaConnection conn = createConnectionNoUser(ca);

            List<Certificate> certs = conn.getEjbcaWs().getLastCAChain(ca.getIssuingCaName());

            List<String> b64Certs = new ArrayList<>();

            for (Certificate c : certs) {
                // The certificate bytes are decoded as UTF-8 text and given a header and footer,
                // so they are handled as Base64 text rather than raw DER.
                String certB64Data = new String(c.getCertificateData(), StandardCharsets.UTF_8);
                b64Certs.add(CertUtils.AddHeaderAndFooter(certB64Data));
            }
            KLogger.Write("Obtained CA certificates from EJBCA Issuer " + ca.getCaName() + " OK", KLogger.LOG_LEVEL_INFO);
            return b64Certs.toArray(new String[0]);
        } catch (AuthorizationDeniedException_Exception deniedEx) {
            String message = "Received unauthorized from the EJBCA web service. Check the Username and that " +
                    "the User KeyStore contains a certificate with the correct permissions to access the RA services. " + deniedEx.getMessage();
            KLogger.Write(message, KLogger.LOG_LEVEL_ERROR);
            throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, message);
        } catch (InaccessibleWSDLException wsdlEx) {
            String message = wsdlEx.getMessage();
            List<Throwable> errors = wsdlEx.getErrors();
            for (Throwable error : errors){
                message += "; " + error.getMessage();
            }
            KLogger.Write(message, KLogger.LOG_LEVEL_ERROR);
            throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, "Failed whilst requesting " +
                    "the CA certificates for " + ca.getIssuingCaName() + " from the EJBCA web service. " + message);
        } catch (Exception e) {
            String message = "Failed whilst requesting " +
                    "the CA certificates for " + ca.getIssuingCaName() + " from the EJBCA web service. " +
                    e.getMessage();
            KLogger.Write(message, KLogger.LOG_LEVEL_ERROR);
            throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, message);
        }
    }

    // The REST interface is not implemented
    public String[] getCaCertChainRest(EjbCa ca) {
        return null;
    }

    /**
     * The single entry point for fetching a CA chain, used by both addNewCA and update.
     */
    public String[] getCaCertChain(EjbCa ca) {
        if (useRestInterface) {
            return getCaCertChainRest(ca);
        }
        return getCaCertChainSOAP(ca);
    }

    /**
     * Validates a new EJBCA definition, fetches its chain, stores it and copies each chain
     * certificate into the general certificate store. Missing fields are reported with HTTP 206
     * and a duplicate name with 409. These are checked in order, so only the first problem found
     * is reported.
     */
    public CertAuthority addNewCA(EjbCa ca) {

        try {
            if (ca.getCaName() == null || ca.getCaName().length() == 0) {
                throw new ResponseStatusException(HttpStatus.PARTIAL_CONTENT, "The CA name is required for a new CA");
            }

            Optional<CertAuthority> existingCa = caRepository.findByCaName(ca.getCaName());
            if (existingCa.isPresent()) {
                throw new ResponseStatusException(HttpStatus.CONFLICT,
                        "A CA with name " + ca.getCaName() + " already exists. Please choose a unique name");
            }

            if (ca.getAuthUsername() == null || ca.getAuthUsername().length() == 0) {
                throw new ResponseStatusException(HttpStatus.PARTIAL_CONTENT, "The username of the user authenticating (authUsername) is required for a new EJB CA");
            }

            if (ca.getAuthKeyStoreB64() == null || ca.getAuthKeyStoreB64().length() == 0) {
                throw new ResponseStatusException(HttpStatus.PARTIAL_CONTENT, "A user key store (provided as authKeyStoreB64) is required for a new EJB CA");
            }

            if (ca.getAuthKeyStoreCredentialId() == null || ca.getAuthKeyStoreCredentialId().length() == 0) {
                throw new ResponseStatusException(HttpStatus.PARTIAL_CONTENT, "A credential (specified as authKeyStoreCredentialId) containing the password for the keystore is required for a new EJB CA");
            }

            if (ca.getWebServiceUrl() == null || ca.getWebServiceUrl().length() == 0) {
                throw new ResponseStatusException(HttpStatus.PARTIAL_CONTENT, "The web services URL (webServiceUrl) is required for a new EJB CA");
            }

            if (ca.getIssuingCaName() == null || ca.getIssuingCaName().length() == 0) {
                throw new ResponseStatusException(HttpStatus.PARTIAL_CONTENT, "The name of the CA (issuingCaName) is required for a new EJB CA");
            }

            // update sets the same type value, so both paths store it the same way.
            ca.setCaType(3);

            // Get the CA certificate chain from the EJBCA environment
            ca.setCaCerts(getCaCertChain(ca));

            // If EJBCA returned an empty chain, indexing element 0 throws. The generic catch below
            // then reports this as the fixed 422 message, and the cause appears only in the log.
            ca.setCaSubjectDn(CertUtils.GetSubjectDn(CertUtils.GetCertFromPem(ca.getCaCerts()[0])));

            // The CA is inserted before its certificates are added, so each addCaCertToRepo call
            // gets the stored record. If one of those calls throws, this method does not remove
            // the inserted record.
            CertAuthority newCa = caRepository.insert(ca);

            // Add the certificates to the general store
            for (String c : ca.getCaCerts()){
                // Each certificate is stored as PEM text, exactly as getCaCertChain returned it.
                certificateService.addCaCertToRepo(newCa, c);
            }

            return newCa;

        } catch (ResponseStatusException respEx) {
            // The 206 and 409 validation errors thrown above land here. They are logged and
            // rethrown unchanged, so callers keep the specific status.
            KLogger.Write("There was an error whilst creating a new EJBCA. " +
                    respEx.getMessage(), KLogger.LOG_LEVEL_ERROR);
            throw respEx;
        } catch (Exception e) {
            KLogger.Write("There was an error whilst creating a new EJBCA. " +
                    e.getMessage(), KLogger.LOG_LEVEL_ERROR);
            throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY,
                    "Unable to create new EJBCA issuer. Please check the logs for more details");
        }
    }

    /**
     * Issues a certificate for a CSR through the cached connection for this CA. The CSR's subject
     * is parsed with Bouncy Castle and written into the shared user template, EJBCA signs the CSR,
     * and the returned Base64 certificate is wrapped as PEM.
     */
    public String requestCert(EjbCa ejbCa, String csrData) {

        try {
            EjbcaConnection connection = getConnection(ejbCa);
            EjbcaWS ejbCaWs = connection.getEjbcaWs();

            // Use BC to be almost format agnostic
            JcaPKCS10CertificationRequest p10Object = new JcaPKCS10CertificationRequest(CertUtils.GetCsrDataFromPem(csrData));
            // X500Principal.getName() gives the RFC 2253 form. For example, a subject of CN=web01,
            // O=Example becomes "CN=web01,O=Example".
            String subjectDn = new X500Principal(p10Object.getSubject().getEncoded()).getName();

            // Set the DN value. The user data is shared by every request to this CA, so it is
            // held until EJBCA has answered.
            UserDataVOWS userData = connection.getUserDataVows();
            // The lock is scoped to one CA's user object. Concurrent requests to the same CA run
            // one at a time, while requests to different CAs run in parallel. The CSR is sent to
            // EJBCA as the original string, not the parsed object.
            CertificateResponse certResp;
            synchronized (userData) {
                userData.setSubjectDN(subjectDn);

                // Call EJBCA to request the certificate (PKCS#10 request, certificate response)
                certResp = ejbCaWs.certificateRequest(
                        connection.getUserDataVows(),
                        csrData,
                        0,
                        null,
                        "CERTIFICATE");
            }

            // The response data is treated as Base64 text, in the same way as the chain
            // certificates.
            String certB64Data = new String(certResp.getData(), StandardCharsets.UTF_8);
            return CertUtils.AddHeaderAndFooter(certB64Data);

        } catch (ResponseStatusException respEx) {
            KLogger.Write("There was an error while requesting a certificate from EJBCA " +
                    ejbCa.getCaName() + ". " +
                    respEx.getMessage(), KLogger.LOG_LEVEL_ERROR);
            throw respEx;
        } catch (NullPointerException nullEx) {
            KLogger.Write("There was an error while requesting a certificate from EJBCA " +
                    ejbCa.getCaName() + "." +
                    " EJBCA returned null", KLogger.LOG_LEVEL_ERROR);
            throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY,
                    "There was an error generating the certificate. Check the logs for more information");
        } catch (Exception e) {
            KLogger.Write("There was an error while requesting a certificate from EJBCA " +
                    ejbCa.getCaName() + ". " +
                    e.getMessage(), KLogger.LOG_LEVEL_ERROR);
            throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY,
                    "There was an error generating the certificate. " + e.getMessage());
        }
    }

    /**
     * Revokes a certificate through the cached connection. The issuer DN comes from the stored
     * caSubjectDn, which addNewCA and update set from the first chain certificate.
     */
    public void revokeCert(EjbCa ejbCa, String serialNumber, String reason)
    {
        try {
            EjbcaConnection connection = getConnection(ejbCa);
            EjbcaWS ejbCaWs = connection.getEjbcaWs();

            // Call EJBCA to revoke certificate
            ejbCaWs.revokeCert(ejbCa.getCaSubjectDn(), serialNumber.toUpperCase(), CertUtils.RevocationReasonIdFromString(reason));
            return;

        } catch (Exception e) {
            KLogger.Write("There was an error while revoking certificate with serial number " + serialNumber +
                    " from EJBCA " + ejbCa.getCaName() + ". " +
                    e.getMessage(), KLogger.LOG_LEVEL_ERROR);
            throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY,
                    "Unable to revoke certificate. " + e.getMessage());
        }
    }

    /**
     * Only drops the references to the client objects. No network call is made and nothing is
     * closed.
     */
    private void disconnect(EjbcaConnection connection) {
        connection.setEjbcaWs(null);
        connection.setEjbcaWsService(null);
    }

    /**
     * Uses an uncached connection, so it works on an EjbCa that has not been saved, for example
     * while choosing profiles before addNewCA. Every exception from the body is rethrown as a 422
     * ResponseStatusException.
     */
    public List<EjbcaProfiles> getEndEntityProfiles(EjbCa ca) throws Exception {

        try {
            EjbcaConnection connection = createConnectionNoUser(ca);
            EjbcaWS ejbCaWs = connection.getEjbcaWs();

            // The returned list is restricted to profiles the client certificate is authorized
            // for. Each id and name pair is copied in the order EJBCA returns them.
            List<NameAndId> profiles = ejbCaWs.getAuthorizedEndEntityProfiles();
            List<EjbcaProfiles> ejbcaProfiles = new ArrayList<>();

            for (NameAndId entry : profiles){
                ejbcaProfiles.add(new EjbcaProfiles(entry.getId(), entry.getName()));
            }

            // This step runs only on the success path. When an exception is thrown, the connection
            // objects are left to be garbage-collected.
            disconnect(connection);

            return ejbcaProfiles;
        } catch (AuthorizationDeniedException_Exception e) {

            String message = "Unable to obtain end-entity profiles. Received access denied. Check credentials are correct. " +
                    e.getMessage();
            KLogger.Write(message, KLogger.LOG_LEVEL_ERROR);
            throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY,
                    message);
        } catch (Exception e) {
            KLogger.Write("There was an error whilst attempting to obtain the end-entity profiles. " + e.getMessage(), KLogger.LOG_LEVEL_ERROR);
            throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY,
                    "Unable to obtain end-entity profiles. " + e.getMessage());
        }
    }

    /**
     * Lists the certificate profiles available within one end-entity profile, whose id usually
     * comes from getEndEntityProfiles. Unlike that method, failures here are not logged, only
     * thrown.
     */
    public List<EjbcaProfiles> getCertProfilesForEndEntity(EjbCa ca, int endEntityProfileId) throws Exception {
        try {
            EjbcaConnection connection = createConnectionNoUser(ca);
            EjbcaWS ejbCaWs = connection.getEjbcaWs();

            List<NameAndId> profiles = ejbCaWs.getAvailableCertificateProfiles(endEntityProfileId);
            List<EjbcaProfiles> ejbcaProfiles = new ArrayList<>();

            for (NameAndId entry : profiles){
                ejbcaProfiles.add(new EjbcaProfiles(entry.getId(), entry.getName()));
            }

            disconnect(connection);

            return ejbcaProfiles;
        } catch (AuthorizationDeniedException_Exception e) {
            throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY,
                    "Unable to obtain certificate profiles. Received access denied. Check credentials are correct. " +
                            e.getMessage());
        } catch (Exception e) {
            throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY,
                    "Unable to obtain certificate profiles. " + e.getMessage());
        }
    }

    /**
     * Lists the CAs that the given end-entity profile may issue from, mapped in the same id and
     * name form as the profiles.
     */
    public List<EjbcaProfiles> getAvailableCasForEndEntity(EjbCa ca, int endEntityProfileId) throws Exception {
        try {
            EjbcaConnection connection = createConnectionNoUser(ca);
            EjbcaWS ejbCaWs = connection.getEjbcaWs();

            List<NameAndId> cas = ejbCaWs.getAvailableCAsInProfile(endEntityProfileId);
            List<EjbcaProfiles> ejbcaProfiles = new ArrayList<>();

            for (NameAndId entry : cas){
                ejbcaProfiles.add(new EjbcaProfiles(entry.getId(), entry.getName()));
            }

            disconnect(connection);

            return ejbcaProfiles;
        } catch (AuthorizationDeniedException_Exception e) {
            throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY,
                    "Unable to obtain available CAs. Received access denied. Check credentials are correct. " +
                            e.getMessage());
        } catch (Exception e) {
            throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY,
                    "Unable to obtain available CAs. " + e.getMessage());
        }
    }

    /**
     * Lists every CA available to the authenticated client, with no profile filter.
     */
    public List<EjbcaProfiles> getAvailableCas(EjbCa ca) throws Exception {
        try {
            EjbcaConnection connection = createConnectionNoUser(ca);
            EjbcaWS ejbCaWs = connection.getEjbcaWs();

            List<NameAndId> cas = ejbCaWs.getAvailableCAs();
            List<EjbcaProfiles> ejbcaProfiles = new ArrayList<>();

            for (NameAndId entry : cas){
                ejbcaProfiles.add(new EjbcaProfiles(entry.getId(), entry.getName()));
            }

            return ejbcaProfiles;
        } catch (AuthorizationDeniedException_Exception e) {
            throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY,
                    "Unable to obtain available CAs. Received access denied. Check credentials are correct. " +
                            e.getMessage());
        } catch (Exception e) {
            throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY,
                    "Unable to obtain available Cas. " + e.getMessage());
        }
    }

    /**
     * Decodes a Base64 key store and opens it with the given password. A null password throws at
     * toCharArray, and a wrong password or corrupt data throws from load. Callers wrap all of
     * these.
     */
    private KeyStore loadKeyStore(String keyStoreB64, String keyStorePassword) throws Exception {
        KeyStore keyStore;
        ByteArrayInputStream bis = null;

        // The store is always loaded as type JKS.
        keyStore = KeyStore.getInstance("JKS");
        char[] password = (keyStorePassword).toCharArray();

        // Read in the cert store
        byte[] keyStoreBytes = Convert.B64StringToBytes(keyStoreB64);
        bis = new ByteArrayInputStream(keyStoreBytes);
        keyStore.load(bis, password);

        return keyStore;
    }

    /**
     * Any failure here, including the 206 for a missing credential id, is caught and rethrown as a
     * 422. The 206 message is kept as part of the new 422 message.
     */
    private KeyStore getAuthKeyStore(EjbCa ca) {
        try {
            if (ca.getAuthKeyStoreCredentialId() == null ||
                    ca.getAuthKeyStoreCredentialId().length() == 0) {
                throw new ResponseStatusException(HttpStatus.PARTIAL_CONTENT,
                        "There is no credential associated with this CA");
            }
            // The credential service returns the clear-text password stored under the CA's
            // credential id.
            String keystorePassword = credentialService.getCredentialClearPassword(ca.getAuthKeyStoreCredentialId());

            return loadKeyStore(ca.getAuthKeyStoreB64(), keystorePassword);

        } catch (Exception e) {
            throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY,
                    "Unable to create the auth key store with the provided credential password. " + e.getMessage());
        }
    }

    /**
     * Returns null when no trust store is configured. getMergedTrustStore then uses only the
     * default trust, so supplying a trust store is optional, but a store without a credential id
     * fails.
     */
    private KeyStore getTrustedKeyStore(EjbCa ca) {
        try {
            if (ca.getTrustedKeyStoreB64() == null ||
                    ca.getTrustedKeyStoreB64().length() == 0) {
                return null;
            }
            if (ca.getTrustedKeyStoreCredentialId() == null ||
                    ca.getTrustedKeyStoreCredentialId().length() == 0) {
                throw new ResponseStatusException(HttpStatus.PARTIAL_CONTENT,
                        "There is no trusted key stopre credential");
            }

            String keystorePassword = credentialService.getCredentialClearPassword(ca.getTrustedKeyStoreCredentialId());

            return loadKeyStore(ca.getTrustedKeyStoreB64(), keystorePassword);

        } catch (Exception e) {
            throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY,
                    "Unable to create the trust key store with the provided credential password. " + e.getMessage());
        }
    }

    /** Creates a merged KeyStore from a given KeyStore and the default (JVM/OS) trust certificates. */
    private KeyStore getMergedTrustStore(KeyStore providedTrustStore) throws Exception {
        // The store must be loaded, here empty, before entries can be set. Otherwise
        // setCertificateEntry throws.
        KeyStore merged = KeyStore.getInstance(KeyStore.getDefaultType());
        merged.load(null, null); // Initialize an empty keystore

        // Add all default OS/JVM certificates
        TrustManagerFactory defaultTmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // Passing a null KeyStore makes the factory use the JVM's default trust anchors.
        defaultTmf.init((KeyStore) null);

        // Default certificates get generated aliases such as default-0 and default-1. The counter
        // continues across trust managers, so the aliases never collide with each other.
        int i = 0;
        for (TrustManager tm : defaultTmf.getTrustManagers()) {
            if (tm instanceof X509TrustManager) {
                for (X509Certificate cert : ((X509TrustManager) tm).getAcceptedIssuers()) {
                    merged.setCertificateEntry("default-" + i++, cert);
                }
            }
        }

        // Add all certificates from the provided trust store
        if (providedTrustStore != null) {
            // A provided alias equal to a generated one, such as "default-0", replaces that
            // default entry, because setCertificateEntry overwrites an existing alias.
            Enumeration<String> aliases = providedTrustStore.aliases();
            while (aliases.hasMoreElements()) {
                String alias = aliases.nextElement();
                // Only trusted-certificate entries are copied. Private key entries in the provided
                // store are skipped.
                if (providedTrustStore.isCertificateEntry(alias)) {
                    merged.setCertificateEntry(alias, providedTrustStore.getCertificate(alias));
                }
            }
        }

        return merged;
    }

    /**
     * Package-private, so code in the same package can also call it directly. The key store
     * password is used for both the store and its private keys in kmf.init, so the client key
     * entry must share the store's password.
     */
    void setNewDefaultSSLSocketFactory(EjbCa ca) throws Exception {
        SSLContext sslContext = null;
        try {
            // Use the KeyManagerFactory to get a key manager instance.
            KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");

            String keystorePassword = credentialService.getCredentialClearPassword(ca.getAuthKeyStoreCredentialId());

            kmf.init(getAuthKeyStore(ca), keystorePassword.toCharArray());
            KeyManager[] km = kmf.getKeyManagers();

            // TrustManagerFactory, to manage the certificates
            // that make up your trusted host.
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(
                    "SunX509");

            KeyStore trustks = getTrustedKeyStore(ca);

            // The server certificate is then accepted if it chains to either a default JVM
            // authority or a certificate in the CA's own trust store.
            KeyStore mergedTrustStore = getMergedTrustStore(trustks);

            tmf.init(mergedTrustStore);

            TrustManager[] tm = tmf.getTrustManagers();

            // Creates and initializes an SSLContext with your KeyManagers
            // and TrustManagers
            sslContext = SSLContext.getInstance("TLS");

            // A null SecureRandom lets the TLS provider use its default source of randomness.
            sslContext.init(km, tm, null);

            // The following line makes the SSL context you've set up
            // the default one for HttpsURLConnection.
            HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());

        } catch (ResponseStatusException respEx) {
            throw respEx;
        } catch (Exception e) {
            // The cause is dropped, so only this fixed message is returned. A null password from
            // the credential service does not end up here: getAuthKeyStore runs first and turns it
            // into a ResponseStatusException, which the catch above passes through.
            throw new Exception("There was an error setting the TLS trust. Check the keystores and passwords are correct");    // Catches NullPointerException and general
        }
    }

    /**
     * Merges the non-null fields of an update into the stored CA and returns the stored object.
     * Name uniqueness is checked first. A name held by another record is rejected with 409, while
     * keeping your own name passes because the ids compare equal, ignoring case.
     */
    private EjbCa updateChangedFields(EjbCa caWithUpdates, EjbCa caToUpdate) {

        // Make sure that the name is unique
        if (caWithUpdates.getCaName() != null && !caWithUpdates.getCaName().isEmpty()) {
            Optional<CertAuthority> existingCa = caRepository.findByCaName(caWithUpdates.getCaName());
            if (existingCa.isPresent() && existingCa.get().getId().compareToIgnoreCase(caToUpdate.getId()) != 0) {
                throw new ResponseStatusException(HttpStatus.CONFLICT,
                        "A CA with name " + caWithUpdates.getCaName() + " already exists. Please choose a unique name");
            }
            caToUpdate.setCaName(caWithUpdates.getCaName());
        }

        // Update the base object with all fields except null fields
        String currentId = caToUpdate.getId();

        DataUtils.CopyNonNullProperties(caWithUpdates, caToUpdate);
        caToUpdate.setId(currentId);

        // These two fields are also copied explicitly, under the same non-null rule.
        if (caWithUpdates.getAllowDnRequests() != null){
            caToUpdate.setAllowDnRequests(caWithUpdates.getAllowDnRequests());
        }

        if (caWithUpdates.getPermittedCsrGeneratorIds() != null){
            caToUpdate.setPermittedCsrGeneratorIds(caWithUpdates.getPermittedCsrGeneratorIds());
        }

        return caToUpdate;
    }

    /**
     * Updates an EJBCA record by id. If no record is found, it throws with status 204. A stored CA
     * that is not an EjbCa fails at the cast, which this method does not catch.
     */
    public EjbCa update(String id, EjbCa caWithUpdates) {

        Optional<CertAuthority> currentCa = caRepository.findById(id);

        if (currentCa.isPresent()) {

            EjbCa currentEjbCa = (EjbCa)currentCa.get();

            EjbCa updatedCa = updateChangedFields(caWithUpdates, currentEjbCa);

            updatedCa.setCaType(3);

            // Get the CA certificate chain from the EJBCA environment
            updatedCa.setCaCerts(getCaCertChain(updatedCa));
            // As in addNewCA, the first chain certificate supplies the subject DN that revokeCert
            // later sends as the issuer.
            updatedCa.setCaSubjectDn(CertUtils.GetSubjectDn(CertUtils.GetCertFromPem(updatedCa.getCaCerts()[0])));

            // save replaces the stored document with the merged object, including the refreshed
            // chain.
            return caRepository.save(updatedCa);
        }
        throw new ResponseStatusException(HttpStatus.NO_CONTENT,
                "No CA with id " + id + " was found.  Unable to update");
    }

}
