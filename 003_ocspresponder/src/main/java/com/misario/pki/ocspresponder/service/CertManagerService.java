/*
 * Keeps each OCSP server's signing certificate current. checkForExpiry walks the servers from
 * OcspServers and marks one for renewal when it has no certificate, when CertUtils reports it
 * expiring within the configured percent of its lifetime, or when the configuration's
 * renewSigningCertificate flag is set. If auto renewal is on, renewSigningCert makes a new key
 * pair and CSR, logs in to the certificate API, renews or requests a certificate, and saves an
 * updated copy of the configuration. The saved copy holds the certificate, its ID, the encrypted
 * private key and a fresh lastUpdateEpoch.
 */
package com.misario.pki.ocspresponder.service;

import com.google.gson.Gson;
import com.misario.ezsign.tokens.objects.EzKeyPairAndCsr;
import com.misario.pki.ocspresponder.logs.KLogger;
import com.misario.pki.ocspresponder.logs.TransThreadLocal;
import com.misario.pki.ocspresponder.logs.TransactionId;
import com.misario.pki.ocspresponder.model.OcspConfig;
import com.misario.pki.ocspresponder.model.api.CertificateResponse;
import com.misario.pki.ocspresponder.model.api.LoginResponse;
import com.misario.pki.ocspresponder.repositories.OcspConfigRepository;
import com.misario.pki.ocspresponder.utils.CertUtils;
import com.misario.pki.ocspresponder.utils.Crypto;

import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslContextBuilder;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.client.reactive.ReactorClientHttpConnector;
import org.springframework.stereotype.Service;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.netty.http.client.HttpClient;

@Service
public class CertManagerService
{
    static final String LOGIN_URL = "/login";
    static final String GET_CERT_URL = "/certs/requestp10";

    /**
     * Used only to save the updated configuration once a certificate has been obtained.
     */
    @Autowired
    OcspConfigRepository ocspConfigRepo;


    /**
     * Servers are handled one after another on the calling thread; a renewal finishes before the
     * next server is checked.
     */
    public void checkForExpiry()
    {
        // A fresh transaction id, so log entries from this pass do not carry an id left on
        // this thread by earlier work.
        TransThreadLocal.SetTransId(new TransactionId(""));

        for(OcspServer s : OcspServers.GetAllServers())
        {
            boolean renewalRequired = false;
            // A server with no certificate skips the expiry test below, which needs a certificate
            // to read dates from.
            if(s.getSigningCertificate() == null)
            {
                renewalRequired = true;
                KLogger.Write("OCSP server: " + s.getConfig().getName() + " does not have a signing certificate configured. Obtaining certificate...", KLogger.LOG_LEVEL_INFO);
            }
            else if(CertUtils.IsExpiringWithinPercent(s.getSigningCertificate(), s.getConfig().getSigningCertRenewPercentBeforeExpiry()))
            {
                renewalRequired = true;
                String msg = "The signing certificate for OCSP server: " + s.getConfig().getName();
                // Expired certificates get their own wording; otherwise the configured percent is
                // quoted, e.g. 20 gives "is expiring in less than 20 percent of its lifetime".
                msg += CertUtils.HasExpired(s.getSigningCertificate()) ?
                        " has expired" :
                        " is expiring in less than " + s.getConfig().getSigningCertRenewPercentBeforeExpiry() + " percent of its lifetime";
                msg += ". Renewing certificate...";
                KLogger.Write(msg, KLogger.LOG_LEVEL_INFO);
            }

            // Checked apart from the date tests, so it forces a renewal even for a valid
            // certificate; renewSigningCert clears the flag in the saved configuration.
            if(s.getConfig().isRenewSigningCertificate())
            {
                renewalRequired = true;
                KLogger.Write("OCSP server: " + s.getConfig().getName() + " has the renewSigningCertificate option set. Renewing certificate...", KLogger.LOG_LEVEL_INFO);
            }

            if(renewalRequired)
            {
                // With auto renewal off nothing is saved, so the same warning is written again on
                // every pass until renewal is enabled or done by hand.
                if(s.getConfig().isAutoRenewSigningCert())
                {
                    // renewSigningCert catches and logs its own exceptions, so one server's
                    // failure does not stop the loop for the others.
                    renewSigningCert(s); //ToDo: This needs to be backgrounded as it will block
                }
                else
                {
                    KLogger.Write("Certificate not obtained as auto renewal for OCSP server: "+ s.getConfig().getName() + " is disabled. " +
                            "The signing certificate must be manually renewed or auto renewal enabled. " +
                            "If this is not performed the server will be unable to return valid responses when the certificate expires.", KLogger.LOG_LEVEL_WARN);
                }
            }
        }

    }



    /**
     * Order matters: the key pair and CSR come first, then the API login, then renew or request,
     * and only a fully successful run reaches the save.
     */
    private void renewSigningCert(OcspServer s)
    {
        try
        {
            KLogger.Write("Obtaining a signing certificate for OCSP server: " + s.getConfig().getName(), KLogger.LOG_LEVEL_DEBUG);

            EzKeyPairAndCsr csrAndKeys = s.getEzSign().generateKeyPairAndCsr(s.getChannelName(), s.getDefaultDn(), null);
            // The private key is kept here so it can be stored, encrypted, next to the certificate
            // it belongs to.
            String privateKeyData = csrAndKeys.getEzKeyPair().getKeyPair().getPrivate().getFileContents();

            WebClient webClient = getWebClient();
            String url = s.getConfig().getCertdogUrl();
            // The API password sits encrypted in the configuration and is decrypted only for this
            // login.
            String clearPass = Crypto.DecryptPassword(s.getConfig().getCertdogEncryptedPassword());

            LoginResponse login = ApiService.Login(url, webClient, s.getConfig().getCertdogUsername(), clearPass);
            CertificateResponse certResp;

            // An existing certificate ID means renew that certificate; a null or empty ID means
            // request a new one from the issuer.
            if(s.getConfig().getSigningCertificateId() != null && !s.getConfig().getSigningCertificateId().isEmpty())
            {
                KLogger.WriteTextLog("Renewing certificate from " + url, KLogger.LOG_LEVEL_INFO);
                certResp = ApiService.RenewCert(url, login.getToken(), webClient, s.getConfig().getIssuerId(), csrAndKeys.getB64CsrData(), s.getConfig().getSigningCertificateId());
            }
            else
            {
                KLogger.WriteTextLog("Requesting new certificate from " + url, KLogger.LOG_LEVEL_INFO);
                certResp = ApiService.GetNewCert(url, login.getToken(), webClient, s.getConfig().getIssuerId(), csrAndKeys.getB64CsrData());
            }

            Gson gson = new Gson();
            // A Gson JSON round trip gives a separate copy, so the server's in-memory
            // configuration is not changed by the setters below.
            OcspConfig newConfig = gson.fromJson(gson.toJson(s.getConfig()), OcspConfig.class);
            newConfig.setSigningCertificatePem(certResp.getPemCert());
            newConfig.setSigningCertificateId(certResp.getId());
            // The new private key is stored encrypted with the same Crypto routine used for
            // passwords.
            newConfig.setEzSignPrivateKeyData(Crypto.EncryptPassword(privateKeyData));
            // Clearing the flag stops the next checkForExpiry pass from renewing again.
            newConfig.setRenewSigningCertificate(false);
            // A new timestamp marks the configuration as changed.
            newConfig.setLastUpdateEpoch(System.currentTimeMillis());
            // The copy keeps the original ID, so save replaces the existing document instead of
            // adding one.
            ocspConfigRepo.save(newConfig);

            KLogger.Write("Successfully obtained signing certificate for OCSP server: " + s.getConfig().getName(), KLogger.LOG_LEVEL_INFO);
        }
        catch(Exception e)
        {
            // Any failure, from key generation through the save, only logs; nothing is stored, so
            // the next pass tries again.
            KLogger.Write("Unable to renew OCSP signing certificate for OCSP Server: " + s.getConfig().getName() +". Error: " + e.getMessage(), KLogger.LOG_LEVEL_ERROR);
        }
    }


    /**
     * A new client is built for each renewal, using an SSL context with the builder's default
     * client settings.
     */
    private WebClient getWebClient() throws Exception
    {
        SslContext sslContext = SslContextBuilder.forClient()
                .build();

        HttpClient httpClient = HttpClient.create().secure(t -> t.sslContext(sslContext));

        return WebClient.builder()
                .clientConnector(new ReactorClientHttpConnector(httpClient))
                .build();
    }

}
