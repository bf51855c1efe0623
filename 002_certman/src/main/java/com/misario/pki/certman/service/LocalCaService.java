package com.misario.pki.certman.service;

import com.misario.pki.certman.model.ca.CertAuthority;
import com.misario.pki.certman.model.ca.local.LocalCa;
import com.misario.pki.certman.model.ca.local.LocalCaConfig;
import com.misario.pki.certman.model.ca.local.api.LocalCaConfigApi;
import com.misario.pki.certman.model.certs.CertManCertificate;
import com.misario.pki.certman.repositories.CertAuthorityRepository;
import com.misario.pki.certman.repositories.LocalCaConfigRepository;
import com.misario.pki.certman.repositories.LocalCaProfilesRepository;
import com.misario.pki.certman.service.ca.LocalCertificateService;
import com.misario.pki.certman.utils.CertUtils;
import com.misario.pki.certman.utils.DataUtils;
import com.misario.pki.certman.utils.KLogger;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.web.server.ResponseStatusException;

/**
 * Creates and updates local CA records, filling in the subject DN and certificate chain from the
 * referenced LocalCaConfig.
 */
@Service
public class LocalCaService {

    @Autowired
    private CertAuthorityRepository caRepository;

    @Autowired
    private LocalCaProfilesRepository profilesRepository;

    @Autowired
    private LocalCaConfigRepository configRepository;

    @Autowired
    private CertificateService certificateService;

    @Autowired
    private MongoUserDetailsService userService;

    @Autowired
    private LocalCertificateService localCertificateService;

    /**
     * Create a new local CA: its key in the chosen key store and its certificate (self-signed for a
     * root, else signed by the local CA issuerId names), kept with the other certificates
     * @param api The settings of the new CA
     * @return The created LocalCaConfig
     */
    public LocalCaConfig addNewLocalCa(LocalCaConfigApi api) {
        if (DataUtils.StrIsEmpty(api.getName()) || DataUtils.StrIsEmpty(api.getSubjectDn()) || DataUtils.StrIsEmpty(api.getKeyStoreId())
                || DataUtils.StrIsEmpty(api.getSignatureAlgorithm())) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "name, subjectDn, keyStoreId and signatureAlgorithm are required for a new local CA");
        }

        LocalCaConfig config;
        try {
            config = new LocalCaConfig(api);
        } catch (Exception e) {
            throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, "The local CA settings are not valid. " + e.getMessage());
        }

        localCertificateService.createCaKeyAndCertificate(config);
        config = configRepository.insert(config);

        CertManCertificate caCert = certificateService.addLocalCaCertToRepo(config, config.getIssuerId(), null);
        config.setCaCertificateId(caCert.getId());
        config = configRepository.save(config);

        KLogger.Write("Local CA '" + config.getName() + "' with ID " + config.getId() + " and Subject: [" + config.getSubjectDn() + "] was created", KLogger.LOG_LEVEL_INFO);
        return config;
    }


    /**
     * Create a new CA
     * @param ca LocalCa
     * @return The created CA
     */
    public CertAuthority addNewCA(LocalCa ca) {
        // Validation order is name, name uniqueness, config ID, profile ID, then that the config
        // and profile exist. The first failure throws.
        if (ca.getCaName() == null || ca.getCaName().length() == 0) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "The CA name field is required for a new CA");
        }

        // Try and get CA name.
        Optional<CertAuthority> existingCa = caRepository.findByCaName(ca.getCaName());

        if (existingCa.isPresent()) {
            // Check the CA name is NOT in use if so, return CONFLICT
            throw new ResponseStatusException(HttpStatus.CONFLICT, "A CA with name " + ca.getCaName() + " already exists. Please choose a unique name");
        }

        if (ca.getLocalCaConfigId() == null || ca.getLocalCaConfigId().length() == 0) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "localCaId is required for a new CA");
        }

        if (ca.getCertProfileId() == null || ca.getCertProfileId().length() == 0) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "profileId is required for a new CA");
        }

        //Check CA config exists
        if (! localCaConfigExists(ca.getLocalCaConfigId())) {
            throw new ResponseStatusException(HttpStatus.NOT_FOUND, "There is no local CA with ID: " + ca.getLocalCaConfigId());
        }

        //Check CA profile exists
        if (! localCertProfileExists(ca.getCertProfileId())) {
            throw new ResponseStatusException(HttpStatus.NOT_FOUND, "There is no cert profile ID: " + ca.getCertProfileId());
        }

        ca.setCaType(0);    // LocalCa

        // Get LocalCAConfig to populate our CA with details
        Optional<LocalCaConfig> local = configRepository.findById(ca.getLocalCaConfigId());

        String caPemCert = "";

        if (local.isPresent()) {
            LocalCaConfig localCa = local.get();
            caPemCert = localCa.getCaCetificatePem();

            // Set the CA SubjectDn
            ca.setCaSubjectDn(CertUtils.GetSubjectDn(CertUtils.GetCertFromPem(caPemCert)));

            // Set CA Certs
            ca.setCaCerts(getCertChain(localCa));
            // Only the CA's own certificate ID is stored here, while caCerts holds the whole
            // chain.
            ca.setCaCertIds(new String[]{localCa.getCaCertificateId()});
        }


        // Inserted before the certificate is updated, so that newCa has an ID to record as issuer.
        CertAuthority newCa = caRepository.insert(ca);

        // update ICA cert with the CA Id
        Optional<CertManCertificate> caCert = certificateService.findById(local.get().getCaCertificateId());
        // If the CA certificate record is absent, the CA is still created without this link.
        if (caCert.isPresent()) {
            // set the cas isuer ID
            caCert.get().setIssuerId(newCa.getId());
            certificateService.save(caCert.get());
        }

        return newCa;
    }

    /**
     * Builds the chain with the CA's own PEM first, working towards the root. The first pass
     * follows LocalCaConfig issuerId links. If the last certificate is not a root, the second pass
     * searches the certificate store by issuer DN and signature. For example, a sub CA issued by a
     * local root gives [sub, root]. The chain can end without a root if no issuer is found.
     */
    private String[] getCertChain(LocalCaConfig ca) {
        ArrayList<String> certChain = new ArrayList<>();

        certChain.add(ca.getCaCetificatePem());

        if (ca.isRootCa()) {
            // were done
            return certChain.toArray(new String[0]);
        }

        // Each pass takes at most 10 steps, so a cycle of issuerId links or issuer certificates
        // cannot loop forever.
        int maxPathLen = 10;
        int counter = 0;

        // first, am I a root ?
        // no - try and fetch the issuing cert config
        while (ca != null && !ca.isRootCa()
                && ca.getIssuerId() != null && counter < maxPathLen) {

            // Get issuer cert and add to chain
            Optional<LocalCaConfig> issuerOpt = configRepository.findById(ca.getIssuerId());
            if (issuerOpt.isPresent()) {
                ca = issuerOpt.get();
                certChain.add(ca.getCaCetificatePem());
            }
            else {
                // issuer config not available so we have to exit by setting current Ca to null
                ca = null;
            }
            counter++;
        }


        // Check last cert is a root
        String lastCertPem = certChain.get(certChain.size() - 1);
        X509Certificate lastCert = CertUtils.GetCertFromPem(lastCertPem);

        if (!CertUtils.IsCertificateRoot(lastCert)) {

            // Try and find issuing certs from our CertMan Cert store
            boolean foundRoot = false;
            counter = 0;

            while (lastCert != null && !foundRoot && counter < maxPathLen) {

                List<CertManCertificate> potentialIssuers = certificateService.findBySubjectDn(CertUtils.GetIssuerDn(lastCert));

                if (potentialIssuers.size() == 0) {
                    // can't find an issuing cert
                    lastCert = null;
                    // With lastCert set to null, the loop ends on its next check.
                    continue;
                }

                // try each of the potential issuers, checking to see if the signature verifies, and adding the CA if found
                for (CertManCertificate potentialIssuer : potentialIssuers) {
                    X509Certificate potentialIssuerCert = CertUtils.GetCertFromPem(potentialIssuer.getPemCert());
                    // Several certificates can share a subject DN. Only the first whose signature
                    // verifies is added.
                    if (CertUtils.CertIsIssuer(lastCert, potentialIssuerCert)) {
                        certChain.add(potentialIssuer.getPemCert());

                        if (CertUtils.IsCertificateRoot(potentialIssuerCert)) {
                            foundRoot = true;
                        }
                        lastCert = potentialIssuerCert;
                        break;
                    }
                }
                // If no candidate verifies, lastCert is unchanged and the same lookup repeats
                // until the counter reaches maxPathLen.
                counter++;
            }
        }

        return certChain.toArray(new String[0]);
    }

    /**
     * Checks if the LOCAL CA Config Exists
     * @param id LocalCaConfig Id
     * @return true if exists, otherwise false
     */
    private boolean localCaConfigExists(String id) {
        return configRepository.findById(id).isPresent();
    }

    /**
     * Checks if the LOCAL CA Cert Profile Exists
     * @param id Profile Id
     * @return true if exists, otherwise false
     */
    private boolean localCertProfileExists(String id) {
        return profilesRepository.findById(id).isPresent();
    }

    /**
     * Update the provided fields in the object
     * @param caWithUpdates Local CA with the updated fields
     * @param caToUpdate The Local CA to update
     */
    private LocalCa updateChangedFields(LocalCa caWithUpdates, LocalCa caToUpdate) {
        // Applies only fields that are non-null and non-empty. The name conflict check ignores the
        // record being updated by comparing IDs without regard to case.
        if (caWithUpdates.getCaName() != null && ! caWithUpdates.getCaName().isEmpty()){

            Optional<CertAuthority> existingCa = caRepository.findByCaName(caWithUpdates.getCaName());

            if (existingCa.isPresent()) {
                // check if we have a different record already using this name (compare ID)
                if (existingCa.get().getId().compareToIgnoreCase(caToUpdate.getId()) != 0) {
                    throw new ResponseStatusException(HttpStatus.CONFLICT, "A CA with name " + caWithUpdates.getCaName() + " already exists. Please choose a unique name");
                }
            }

            caToUpdate.setCaName(caWithUpdates.getCaName());
        }

        if (caWithUpdates.getLocalCaConfigId() != null && ! caWithUpdates.getLocalCaConfigId().isEmpty()){
            //Check CA config exists
            if (! localCaConfigExists(caWithUpdates.getLocalCaConfigId())) {
                throw new ResponseStatusException(HttpStatus.NOT_FOUND, "There is no local CA with ID: " + caWithUpdates.getLocalCaConfigId());
            }
            caToUpdate.setLocalCaConfigId(caWithUpdates.getLocalCaConfigId());
        }

        if (caWithUpdates.getCertProfileId() != null && ! caWithUpdates.getCertProfileId().isEmpty()){
            //Check CA profile exists
            if (! localCertProfileExists(caWithUpdates.getCertProfileId())) {
                throw new ResponseStatusException(HttpStatus.NOT_FOUND, "There is no certificate profile with ID: " + caWithUpdates.getCertProfileId());
            }
            caToUpdate.setCertProfileId(caWithUpdates.getCertProfileId());
        }

        if (caWithUpdates.getDnRestrictionId() != null && ! caWithUpdates.getDnRestrictionId().isEmpty()) {
            // "0" skips the lookup. The call is made only for its check, and its return value is
            // unused.
            if (caWithUpdates.getDnRestrictionId().compareTo("0") != 0) {
                // Check the restriction exists
                certificateService.getDnRestriction(caWithUpdates.getDnRestrictionId());
            }
            caToUpdate.setDnRestrictionId(caWithUpdates.getDnRestrictionId());
        }

        if (caWithUpdates.getAllowDnRequests() != null) {
            caToUpdate.setAllowDnRequests(caWithUpdates.getAllowDnRequests());
        }

        if (caWithUpdates.getPermittedCsrGeneratorIds() != null) {
            caToUpdate.setPermittedCsrGeneratorIds(caWithUpdates.getPermittedCsrGeneratorIds());
        }

        return caToUpdate;
    }


    /**
     * The stored CertAuthority must be a LocalCa for the cast below to succeed.
     */
    public LocalCa update(String id, LocalCa caWithUpdates) {

        Optional<CertAuthority> currentCa = caRepository.findById(id);
        if (currentCa.isPresent()) {

            LocalCa currentLocalCa = (LocalCa) currentCa.get();

            LocalCa updatedCa = updateChangedFields(caWithUpdates, currentLocalCa);

            // The subject DN and chain are recomputed from the current config on every update. If
            // the config is missing, the previous values are kept.
            Optional<LocalCaConfig> configOpt = configRepository.findById(updatedCa.getLocalCaConfigId());
            if (configOpt.isPresent()) {
                String caPemCert = configOpt.get().getCaCetificatePem();
                updatedCa.setCaSubjectDn(CertUtils.GetSubjectDn(CertUtils.GetCertFromPem(caPemCert)));
                updatedCa.setCaCerts(getCertChain(configOpt.get()));
            }

            return caRepository.save(updatedCa);
        }
        else {
            throw new ResponseStatusException(HttpStatus.NOT_FOUND, "No CA with id " + id + " was found.  Unable to update");
        }
    }



}
