/*
 * Resolves template token names against a certificate request, giving its id, subject, issuer,
 * Base64 CSR body or the API base URL, and null for any other name so a chained or fallback
 * provider can answer.
 */
package com.misario.pki.certman.utils.token;

import com.misario.pki.certman.model.certs.api.CertificateRequestApi;
import com.misario.pki.certman.utils.CertUtils;
import com.misario.pki.certman.utils.CmSettings;
import com.misario.pki.certman.utils.DataUtils;
import com.misario.pki.certman.utils.KLogger;

public record CertificateRequestTokenProvider() implements TokenProvider<CertificateRequestApi> {
    @Override
    public String getToken(CertificateRequestApi certificateRequestApi, String key) {
        // Keys are lower-cased first, so "CertId" and "certid" select the same case.
        return switch (key.toLowerCase()) {
            case "certid" -> certificateRequestApi.getId();
            // A CSR request names no DN but carries it in the CSR, and names its issuer by caName.
            case "certsubject" -> DataUtils.StrIsEmpty(certificateRequestApi.getDn()) ? CertUtils.DnFromCsr(certificateRequestApi.getCsr()) : certificateRequestApi.getDn();
            case "certissuer" -> DataUtils.StrIsEmpty(certificateRequestApi.getIssuerName()) ? certificateRequestApi.getCaName() : certificateRequestApi.getIssuerName();
            case "certcsrb64" -> {
                try {
                    yield CertUtils.Base64DataFromPem(certificateRequestApi.getCsr());
                } catch (Exception e) {
                    KLogger.WriteTextLog("Unable to encode CSR: " + e.getMessage(), KLogger.LOG_LEVEL_DEBUG);
                    yield "";
                }
            }
            case "apiurl" -> {
                try {
                    String systemUrl = CmSettings.GetCurrentVersion().getSystemUrl();
                    if (!systemUrl.endsWith("/")) {
                        systemUrl = systemUrl + "/";
                    }
                    yield systemUrl + "api/";
                } catch (Exception e) {
                    yield "NO SYSTEM URL FOUND";
                }
            }
            default -> null;
        };
    }
}
