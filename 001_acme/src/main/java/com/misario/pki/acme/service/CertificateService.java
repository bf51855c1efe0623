/*
 * Obtains and revokes certificates through the REST API of a certdog CA, and serves stored
 * certificate chains. getCertificate posts a CSR to certs/requestp10 and parses the returned PEM
 * to record the serial, the DNs and a SHA-1 hash. It fetches the issuer certificate in a second
 * call and saves everything as an AcmeCertificate tied to the account kid. revokeCert finds that
 * stored record by the same hash, checks that the requesting account owns it, and posts the
 * certdog id to certs/revoke. The API URL, bearer token, issuer and team are all looked up per
 * alias from AcmeConfigService.
 */
package com.misario.pki.acme.service;

import com.misario.pki.acme.errors.AcmeException;
import com.misario.pki.acme.logs.KLogger;
import com.misario.pki.acme.model.db.AcmeAccount;
import com.misario.pki.acme.model.db.AcmeCertificate;
import com.misario.pki.acme.repositories.CertificatesRepository;
import com.misario.pki.acme.service.certdogapi.ApiError;
import com.misario.pki.acme.service.certdogapi.GetCertRequest;
import com.misario.pki.acme.service.certdogapi.GetCertResponse;
import com.misario.pki.acme.service.certdogapi.RevokeCertRequest;
import com.misario.pki.acme.service.certdogapi.RevokeCertResponse;
import com.misario.pki.acme.utils.CertUtils;
import com.misario.pki.acme.utils.Crypto;
import com.misario.pki.acme.utils.JSON;
import com.misario.pki.acme.utils.JsonUtils;
import com.misario.pki.acme.utils.RevocationReasons;

import jakarta.ws.rs.client.Client;
import jakarta.ws.rs.client.ClientBuilder;
import jakarta.ws.rs.client.Entity;
import jakarta.ws.rs.client.WebTarget;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Optional;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;

@Service
public class CertificateService 
{
    @Autowired
    CertificatesRepository certificatesRepository;
    
    @Autowired
    AcmeConfigService settings;

    /**
     * Static, so it is shared by every instance. While it is false, createClient returns a default
     * JAX-RS client; no code shown here assigns it.
     */
    static boolean ignoreSslErrors = false;

    /**
     * Every call builds a new Client. With the flag set, the client gets a TLS context whose trust
     * manager accepts any server chain and a hostname verifier that accepts any name. Any setup
     * failure surfaces as an unchecked RuntimeException.
     */
    public static Client createClient(){
        if(ignoreSslErrors) {
            try {
                TrustManager[] trustAllCerts = new TrustManager[] { new X509TrustManager() {
                    @Override
                    public void checkClientTrusted(X509Certificate[] certs, String authType) {}
                    @Override
                    public void checkServerTrusted(X509Certificate[] certs, String authType) {}
                    @Override
                    public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
                }};

                SSLContext sc = SSLContext.getInstance("TLS");
                sc.init(null, trustAllCerts, new SecureRandom());

                HostnameVerifier allHostsValid = (hostname, session) -> true;
                return ClientBuilder.newBuilder()
                        .sslContext(sc)
                        .hostnameVerifier(allHostsValid)
                        .build();

            } catch (Exception e) {
                throw new RuntimeException("Failed to create client", e);
            }
        } else {
            return ClientBuilder.newClient();
        }
    }

    /**
     * Failures are logged and turned into null, so a missing issuer certificate never fails
     * issuance. The body comes back as raw text in whatever format the server sends.
     */
    private String getIssuerCertificate(WebTarget target, String getIssuerUrl, String authToken) {
        try {
            return target.path(getIssuerUrl)
                    .request(MediaType.APPLICATION_JSON)
                    .header("Authorization", authToken)
                    .get(String.class);
        } catch(Exception e) {
            KLogger.WriteTextLog("Failed to get issuer cert from URL: " + getIssuerUrl + ": " + e.getMessage(), KLogger.LOG_LEVEL_ERROR);
            return null;
        }
    }

    /**
     * Every failure inside the try, including the AcmeExceptions thrown there, reaches the final
     * catch. It is rethrown as a 500 with the connection error type, with the inner message
     * appended after the API URL.
     */
    public AcmeCertificate getCertificate(String alias, String csr, String kid) throws AcmeException
    {
        KLogger.WriteTextLog("Requesting certificate from " + settings.getCertdogApiUrl(alias), KLogger.LOG_LEVEL_DEBUG);
        
        Client client = createClient();

        WebTarget target = client.target(settings.getCertdogApiUrl(alias));
        try {
            // The token is built once and reused for the issuer request that follows.
            String authorizationToken = "Bearer " + settings.getCertdogAuthToken(alias);
            GetCertRequest certReq = new GetCertRequest();
            certReq.setIssuerId(settings.getCertdogIssuerId(alias));
            certReq.setTeamId(settings.getCertdogTeamId(alias));
            // The extra info records which ACME account asked for the certificate on the certdog
            // side.
            certReq.setExtraInfo("Issued from ACMEAccount : " + kid);
            certReq.setCsr(csr);
            Response response = target.path("certs/requestp10")
                    .request(MediaType.APPLICATION_JSON)
                    .header("Authorization", authorizationToken)
                    .post(Entity.entity(certReq, MediaType.APPLICATION_JSON));
            // For a non-200 reply the body is first read as an ApiError to report its status and
            // message. If that read fails, only the bare HTTP status is reported. The inner
            // AcmeException catch stops the first message from being replaced by the second.
            if(response.getStatus() != HttpStatus.OK.value()) {
                try {
                    ApiError apiError = response.readEntity(ApiError.class);
                    throw new AcmeException(HttpStatus.INTERNAL_SERVER_ERROR, "urn:ietf:params:acme:error:", "Received response " + apiError.status + " from certdog server. Message: " + apiError.message);
                } catch (AcmeException ae) {
                    throw ae;
                } catch (Exception e) {
                    throw new AcmeException(HttpStatus.INTERNAL_SERVER_ERROR, "urn:ietf:params:acme:error:", "Received response " + response.getStatus());
                }
            }
            GetCertResponse resp = response.readEntity(GetCertResponse.class);

            // A request held for approval has no certificate yet, so it is reported as an error
            // that carries the certdog requestId.
            if(resp.getStatus().equals("Pending Approval")) throw new AcmeException(HttpStatus.INTERNAL_SERVER_ERROR, "urn:ietf:params:acme:error:", "The requested certificate has been caught by an approval mechanism. This certificate may be retrieved from the certdog CA once approved. requestId: " + resp.getRequestId());

            AcmeCertificate acmeCert = new AcmeCertificate();
            // CRLF line endings become LF, so the stored PEM, and the chain that getCertsFromId
            // later joins from it, use one line-break style.
            String pemCert = resp.getPemCert().replace("\r\n", "\n");
            acmeCert.setCertificate(pemCert);
            acmeCert.setCertdogId(resp.getId());
            acmeCert.setKid(kid);

            X509Certificate cert = CertUtils.GetCertFromPem(pemCert);
            acmeCert.setSerialNumber(cert.getSerialNumber().toString());
            acmeCert.setIssuerDn(cert.getIssuerX500Principal().getName());
            acmeCert.setSubjectDn(cert.getSubjectX500Principal().getName());
            // The SHA-1 hash is taken over the DER encoding. revokeCert computes the same hash
            // over the certificate the client sends and uses it to find this record, so both sides
            // must hash identical bytes.
            acmeCert.setCertHash(Crypto.Sha1HashBytes(cert.getEncoded()));

            // The issuer path is keyed by the certdog id. The first response is closed before the
            // second request goes to the same target.
            String getIssuerUrl = "certs/" + resp.getId() + "/issuer";
            response.close();

            // get the Issuer cert with a separate HTTP call
            String issuerCert = getIssuerCertificate(target, getIssuerUrl, authorizationToken);
            if (issuerCert != null) acmeCert.setIssuerCertificate(issuerCert);

            // The repository's saved entity, not acmeCert, is what the caller receives.
            AcmeCertificate issuedCert = certificatesRepository.save(acmeCert);

            KLogger.Write("Certificate with Subject: " + acmeCert.getSubjectDn() + ", Serial Number: " + acmeCert.getSerialNumber() + ", ID: " + acmeCert.getId() + ", was issued for account KID: " + kid + ", from ACME alias: " + alias, KLogger.LOG_LEVEL_DEBUG);

            return issuedCert;
        } catch (Exception e) {
            throw new AcmeException(HttpStatus.INTERNAL_SERVER_ERROR, "urn:ietf:params:acme:error:connection", "Failed to obtain certificate from the CA at " + settings.getCertdogApiUrl(alias) + " " + e.getMessage());
        }

    }
    
    /**
     * Reads "certificate" and "reason" from the payload. AcmeExceptions keep their own type; every
     * other error becomes a 400 whose message starts "Unable to revoke certificate.".
     */
    public void revokeCert(String alias, JSON payloadData, AcmeAccount account) throws AcmeException
    {
        try {
            Client client = createClient();
            WebTarget target = client.target(settings.getCertdogApiUrl(alias));
            
            String b64CertData = JsonUtils.getString(payloadData, "certificate");
            
            int reason = JsonUtils.getInt(payloadData, "reason");
            // A reason of -1 is replaced with the unspecified code. The range check then accepts
            // only 0 to 6, so a payload reason of 7 ends in a 400 badRevocationReason that quotes
            // 7.
            if(reason == -1) reason = RevocationReasons.UNSPECIFIED_INT;
            
            if(reason < 0 || reason > 6) throw new AcmeException(HttpStatus.BAD_REQUEST, "urn:ietf:params:acme:error:badRevocationReason", "Unable to revoke certificate. Revocation reason was not in range (must be 0 - 6). Received " + reason);
            
            X509Certificate cert = CertUtils.GetCertFromUrlEncodedPem(b64CertData);
            String certHash = Crypto.Sha1HashBytes(cert.getEncoded());
            
            Optional<AcmeCertificate> certOpt = certificatesRepository.findAcmeCertificateByCertHash(certHash);
            
            // This plain Exception reaches the generic catch below and becomes a 400 reading
            // "Unable to revoke certificate. Certificate not found".
            if(certOpt.isEmpty()) throw new Exception("Certificate not found");
            
            // Ownership is an exact string compare between the kid stored at issuance and the
            // requesting account's kid.
            if(!certOpt.get().getKid().equals(account.getKid())) {
                throw new AcmeException(HttpStatus.BAD_REQUEST, "urn:ietf:params:acme:error:badRevocationReason", "Unable to revoke certificate. The account requesting revocation is not the same as the account owning the certificate.");
            }
            
            RevokeCertRequest revokeReq = new RevokeCertRequest();
            revokeReq.setCertId(certOpt.get().getCertdogId());
            // The numeric reason is converted by CertUtils into the form the certdog API takes.
            revokeReq.setReason(CertUtils.GetRevocationReasonFromInt(reason));
            
            Response response = target.path("certs/revoke")
                    .request(MediaType.APPLICATION_JSON)
                    .header("Authorization", "Bearer " + settings.getCertdogAuthToken(alias))
                    .post(Entity.entity(revokeReq, MediaType.APPLICATION_JSON));
           
            // An ApiError message containing "already been revoked" maps to the alreadyRevoked
            // type. Any other non-200 message is rethrown and reaches the client as a generic 400
            // carrying the server's text.
            if (response.getStatus() != HttpStatus.OK.value()) {
                ApiError apiError = response.readEntity(ApiError.class);
                if(apiError.message.contains("already been revoked")) {
                    throw new AcmeException(HttpStatus.BAD_REQUEST, "urn:ietf:params:acme:error:alreadyRevoked", "Unable to revoke certificate. Certificate already revoked");
                }
                throw new Exception(apiError.message);
            }
            // A revocation held for approval is still reported to the client as a failure, even
            // though the CA keeps the request.
            if ("Pending Approval".equals(response.readEntity(RevokeCertResponse.class).getStatus())) {
                throw new Exception("The revocation has been caught by an approval mechanism and will be actioned once approved.");
            }

            response.close();
        } catch (AcmeException ae) {
            throw ae;
        } catch (Exception e) {
            throw new AcmeException(HttpStatus.BAD_REQUEST, "urn:ietf:params:acme:error:", "Unable to revoke certificate. " + e.getMessage());
        }
    }

    /**
     * stripTrailing followed by a single "\n" leaves exactly one line break between the leaf and
     * the issuer PEM. For example, a leaf ending in two newlines ends in one. The issuer text is
     * appended as stored and omitted when null.
     */
    public String getCertsFromId(String id) throws AcmeException
    {
        Optional<AcmeCertificate> cert = certificatesRepository.findById(id);
        
        if(cert.isEmpty()) throw new AcmeException(HttpStatus.NOT_FOUND, "urn:ietf:params:acme:error:rejectedIdentifier", "No certificate with ID " + id + " was found");
        
        String certs = cert.get().getCertificate().stripTrailing() + "\n";
        if(cert.get().getIssuerCertificate() != null) {
            certs += cert.get().getIssuerCertificate();
        }
        return certs;
    }

}
