/*
 * Builds the ACME directory document for one alias as a JSON string: a meta object holding only
 * the settings configured for that alias, followed by the endpoint URLs that AcmeUrlService
 * produces for the same alias.
 */
package com.misario.pki.acme.service;

import java.util.LinkedHashMap;

import org.jose4j.json.internal.json_simple.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DirectoryService {

    @Autowired
    AcmeConfigService settings;

    @Autowired
    AcmeUrlService acmeUrlService;

    public String getDirectoryInfo(String alias) {

        // Null settings are skipped rather than written as null, so with none configured meta is
        // an empty object.
        LinkedHashMap<String, Object> meta = new LinkedHashMap<>();
        if(settings.getWebsite(alias) != null) {
            meta.put("website", settings.getWebsite(alias));
        }
        if(settings.getTermsOfService(alias) != null) {
            meta.put("termsOfService", settings.getTermsOfService(alias));
        }
        if(settings.getCaaIdentities(alias) != null) {
            meta.put("caaIdentities", settings.getCaaIdentities(alias));
        }
        // The external account flag is written only when it is true; a false setting leaves the
        // key out.
        if(settings.getExternalAccountBindingRequired(alias) == true) {
            meta.put("externalAccountRequired", true);
        }

        LinkedHashMap<String,Object> dir = new LinkedHashMap<>();
        dir.put("meta", meta);
        dir.put("keyChange", acmeUrlService.getKeyChangeUrl(alias));
        dir.put("newAccount", acmeUrlService.getNewAccountUrl(alias));
        dir.put("newNonce", acmeUrlService.getNewNonceUrl(alias));
        dir.put("newOrder", acmeUrlService.getNewOrderUrl(alias));
        dir.put("revokeCert", acmeUrlService.getRevokeCertUrl(alias));

        return new JSONObject(dir).toJSONString();
    }

}
