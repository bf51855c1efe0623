/*
 * Resolves template token names against an issued certificate, using the email settings for HTML
 * output, the certificate service to pick the renewal route and the user service for the owner's
 * email; unknown names give null.
 */
package com.misario.pki.certman.utils.token;

import com.misario.pki.certman.model.certs.CertManCertificate;
import com.misario.pki.certman.model.email.EmailSettings;
import com.misario.pki.certman.model.users.CertManUser;
import com.misario.pki.certman.service.CertificateService;
import com.misario.pki.certman.service.MongoUserDetailsService;
import com.misario.pki.certman.utils.CertUtils;
import com.misario.pki.certman.utils.CmSettings;

public record CertificateTokenProvider(EmailSettings currentSettings, CertificateService certificateService,
                                       MongoUserDetailsService userService) implements TokenProvider<CertManCertificate> {

    @Override
    public String getToken(CertManCertificate certificate, String key) {
        return switch (key.toLowerCase()) {
            case "certid" -> certificate.getId();
            // With HTML sending on, each "\n" becomes "<br>" and each "\r" is removed, so a "\r\n"
            // line end turns into a single "<br>".
            case "certdata" -> currentSettings.getSendAsHtml()
                    ? certificate.getPemCert().replace("\n", "<br>").replace("\r", "")
                    : certificate.getPemCert();
            case "certdatab64" -> {
                try {
                    yield CertUtils.Base64DataFromPem(certificate.getPemCert());
                } catch (Exception e) {
                    // A PEM that cannot be decoded shows as "INVALID PEM" rather than aborting the
                    // replacement.
                    yield "INVALID PEM";
                }
            }
            case "certsubject" -> certificate.getSubjectDn();
            case "certissuer" -> certificate.getIssuerDn();
            case "validfrom" -> certificate.getValidFromStr();
            case "validto" -> certificate.getValidToStr();
            case "serialnum" -> certificate.getSerialNumber();
            // Formatted to one decimal place, so 12.36 days renders as "12.4".
            case "daystoexpiry" -> String.format("%.1f", certificate.getDaysToExpiry());
            case "certurl" ->
                    String.format("%s/ui/#/certificates/certificatedetails/%s", CmSettings.GetCurrentVersion().getSystemUrl(), certificate.getId());
            case "certrenewurl" ->
                    String.format("%s/ui/#/certificates/renewal/%s/%s", CmSettings.GetCurrentVersion().getSystemUrl(), certificateService.certIssuedFromProvidedCsr(certificate) ? "csr" : "dn", certificate.getId());
            case "owneremail" ->
                    userService.findByUsername(certificate.getOwnerUsername()).map(CertManUser::getEmail).orElse("");
            case "ownerusername" -> certificate.getOwnerUsername();
            case "apiurl" -> {
                try {
                    String systemUrl = CmSettings.GetCurrentVersion().getSystemUrl();
                    // The slash is added only when absent so "api/" follows exactly one separator;
                    // a failure yields the literal message.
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
