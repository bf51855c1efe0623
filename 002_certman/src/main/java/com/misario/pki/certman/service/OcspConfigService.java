package com.misario.pki.certman.service;

import com.misario.pki.certman.CertManException;
import com.misario.pki.certman.model.ocsp.OcspConfig;
import com.misario.pki.certman.model.ocsp.api.OcspConfigApi;
import com.misario.pki.certman.repositories.OcspConfigRepository;
import com.misario.pki.certman.security.Crypto;
import com.misario.pki.certman.utils.DataUtils;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.web.server.ResponseStatusException;

/**
 * OCSP responder configurations as the OCSP responder reads them: the API password is stored
 * encrypted with the shared encryption key, and every change sets lastUpdateEpoch so that the
 * responder reloads the configuration. The responder itself writes the signing certificate and key.
 */
@Service
public class OcspConfigService {

    @Autowired
    private OcspConfigRepository ocspConfigRepository;

    public List<OcspConfig> getAllOcspConfigs() {
        return ocspConfigRepository.findAll();
    }

    public OcspConfig getOcspConfig(String id) {
        return ocspConfigRepository.findById(id).orElseThrow(
                () -> new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, "There is no OCSP configuration with ID " + id));
    }

    public OcspConfig addOcspConfig(OcspConfigApi apiConfig) {
        OcspConfig config = new OcspConfig();
        DataUtils.CopyNonNullProperties(apiConfig, config);
        config.setId(null);
        return ocspConfigRepository.insert(fromApi(apiConfig, config));
    }

    /** Fields the update leaves null or empty keep their values; flags and numbers are always taken. */
    public OcspConfig updateOcspConfig(String id, OcspConfigApi apiConfig) {
        OcspConfig config = getOcspConfig(id);
        DataUtils.CopyNonNullProperties(apiConfig, config);
        config.setId(id);
        return ocspConfigRepository.save(fromApi(apiConfig, config));
    }

    public void deleteOcspConfig(String id) {
        ocspConfigRepository.delete(getOcspConfig(id));
    }

    private OcspConfig fromApi(OcspConfigApi apiConfig, OcspConfig config) {
        if (!DataUtils.StrIsEmpty(apiConfig.getCertdogPassword())) {
            try {
                config.setCertdogEncryptedPassword(Crypto.EncryptPassword(apiConfig.getCertdogPassword()));
            } catch (CertManException e) {
                throw new ResponseStatusException(HttpStatus.INTERNAL_SERVER_ERROR, "There was an error encrypting the API password of the OCSP configuration. " + e.getMessage());
            }
        }
        config.setLastUpdateEpoch(System.currentTimeMillis());
        return config;
    }
}
