/*
 * Checks a PEM CSR against an issuer's subject rules before signing. checkCsrAgainstDnRestrictions
 * loads the DnRestriction, parses the CSR with Bouncy Castle, collects DNS names from the subject
 * and the SAN extension, then tests them, followed by the OU, O and C values; the first rule
 * broken throws with its reason. domainAllowed, checkAllowed and values are stateless helpers for
 * those tests.
 */
package com.misario.pki.certman.service;

import com.misario.pki.certman.model.ca.rules.DnRestriction;
import com.misario.pki.certman.repositories.DnRestrictionRepository;
import com.misario.pki.certman.utils.CertUtils;
import com.misario.pki.certman.utils.DataUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.web.server.ResponseStatusException;

/**
 * The subject rules an issuer can place on the CSRs it signs (CertAuthority.dnRestrictionId; empty
 * or "0" means none).
 */
@Service
public class DnRestrictionsService {

    @Autowired
    DnRestrictionRepository dnRestrictionRepository;

    public DnRestriction getDnRestriction(String id) {
        // An unknown ID becomes an HTTP 404, so checkCsrAgainstDnRestrictions reports a missing
        // restriction that way rather than as a rule failure.
        return dnRestrictionRepository.findById(id)
                .orElseThrow(() -> new ResponseStatusException(HttpStatus.NOT_FOUND, "There is no DN restriction with ID " + id));
    }

    /**
     * Throws with the reason when the CSR breaks a rule. DNS names are the SAN dNSNames and a
     * common name that contains a dot.
     */
    public void checkCsrAgainstDnRestrictions(String dnRestrictionId, String csr) throws Exception {
        if (DataUtils.StrIsEmpty(dnRestrictionId) || dnRestrictionId.equals("0")) {
            return;
        }
        DnRestriction rules = getDnRestriction(dnRestrictionId);

        // A CSR that does not parse throws here, before any rule is tested.
        PKCS10CertificationRequest request = new PKCS10CertificationRequest(CertUtils.GetCsrDataFromPem(csr));
        X500Name subject = request.getSubject();

        List<String> dnsNames = new ArrayList<>();
        for (String cn : values(subject, BCStyle.CN)) {
            if (cn.contains(".") && !cn.contains(" ")) {
                dnsNames.add(cn);
            }
        }
        // Each extension request attribute is read through its first value only; a request without
        // SANs adds nothing.
        Arrays.stream(request.getAttributes(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest)).forEach(attr -> {
            Extensions extensions = Extensions.getInstance(attr.getAttrValues().getObjectAt(0));
            GeneralNames sans = GeneralNames.fromExtensions(extensions, Extension.subjectAlternativeName);
            if (sans != null) {
                for (GeneralName name : sans.getNames()) {
                    if (name.getTagNo() == GeneralName.dNSName) {
                        dnsNames.add(name.getName().toString());
                    }
                }
            }
        });

        for (String dnsName : dnsNames) {
            // Any name starting with "*" counts as a wildcard; for each name the wildcard rule is
            // tested before the domain rule, and the first name that fails stops the check.
            if (DataUtils.FalseIfNull(rules.getDenyWildcardDnsDomains()) && dnsName.startsWith("*")) {
                throw new Exception("The DNS name " + dnsName + " is a wildcard, which the restriction '" + rules.getName() + "' does not allow");
            }
            if (DataUtils.FalseIfNull(rules.getRestrictDnsDomains()) && !domainAllowed(dnsName, rules)) {
                throw new Exception("The DNS name " + dnsName + " is not in a domain that the restriction '" + rules.getName() + "' allows");
            }
        }
        // Any OU at all breaks this rule, whatever its value.
        if (DataUtils.FalseIfNull(rules.getDenyOrgUnits()) && !values(subject, BCStyle.OU).isEmpty()) {
            throw new Exception("The restriction '" + rules.getName() + "' does not allow an organisational unit (OU) in the subject");
        }
        // A subject with no O or C passes these checks, as checkAllowed then has no values to
        // test.
        if (DataUtils.FalseIfNull(rules.getRestrictOrganisations())) {
            checkAllowed(values(subject, BCStyle.O), rules.getAllowedOrganisations(), "organisation", rules);
        }
        if (DataUtils.FalseIfNull(rules.getRestrictCountries())) {
            checkAllowed(values(subject, BCStyle.C), rules.getAllowedCountries(), "country", rules);
        }
    }

    private static boolean domainAllowed(String dnsName, DnRestriction rules) {
        // A leading "*." is dropped, so "*.example.com" is judged as "example.com" and passes an
        // exact "example.com" entry.
        String name = dnsName.startsWith("*.") ? dnsName.substring(2) : dnsName;
        // A null allowed list is treated as empty, so under restrictDnsDomains every DNS name is
        // then refused.
        for (String allowed : rules.getAllowedDnsDomains() == null ? new String[0] : rules.getAllowedDnsDomains()) {
            if (name.equalsIgnoreCase(allowed)) {
                return true;
            }
            // With sub-domains allowed, "api.example.com" matches "example.com" through the
            // ".example.com" suffix, but "badexample.com" does not, since the dot must come before
            // the allowed domain.
            if (DataUtils.FalseIfNull(rules.getAllowSubDomainsDnsDomains()) && name.toLowerCase().endsWith("." + allowed.toLowerCase())) {
                return true;
            }
        }
        return false;
    }

    private static void checkAllowed(List<String> values, String[] allowed, String what, DnRestriction rules) throws Exception {
        for (String value : values) {
            // Every value must be in the list; a null list refuses any value that is present.
            if (allowed == null || !DataUtils.StringInList(value, allowed, true)) {
                throw new Exception("The " + what + " '" + value + "' is not one that the restriction '" + rules.getName() + "' allows");
            }
        }
    }

    private static List<String> values(X500Name name, ASN1ObjectIdentifier type) {
        List<String> values = new ArrayList<>();
        for (RDN rdn : name.getRDNs(type)) {
            // Only the first attribute of each RDN is read, so a multi-valued RDN gives one value.
            values.add(IETFUtils.valueToString(rdn.getFirst().getValue()));
        }
        return values;
    }
}
