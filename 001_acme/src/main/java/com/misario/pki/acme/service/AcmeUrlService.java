/*
 * Builds the links that ACME responses use to point at accounts, orders, authorizations,
 * challenges and other endpoints, all tied to the alias and, where absolute, to its configured
 * base URL. It makes three forms. Full URLs come from getBaseAndAlias for links inside bodies.
 * Paths with a leading slash are used as response locations. Up links have no leading slash.
 */
package com.misario.pki.acme.service;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Creates URLs for cross-referencing between ACME requests.
 */

@Service
public class AcmeUrlService {

    @Autowired
    AcmeConfigService acmeConfigService;

    /**
     * With base URL B and alias a, the prefix is B/a/, ending in a slash, so callers append just
     * the endpoint name.
     */
    private String getBaseAndAlias(String alias) {
        return acmeConfigService.getBaseUrl(alias) + "/" + alias + "/";
    }

    /**
     * Makes one URL per id, in the same order; an empty id array gives an empty result. The base
     * URL is looked up again for each id.
     */
    public String[] getAuthzUrls(String alias, String[] authIds) {
        String[] authzUrls = new String[authIds.length];

        for(int i = 0; i < authIds.length; i++) {
            authzUrls[i] = getBaseAndAlias(alias) + "authz-v3/" + authIds[i];
        }

        return  authzUrls;
    }

    /**
     * Up links carry neither the base URL nor a leading slash, e.g. myalias/authz-v3/42.
     */
    public String getAuthzUplink(String alias, String authId) {
        return alias + "/authz-v3/" + authId;
    }

    /**
     * This points to the order that owns the authorization, in the form alias/order/kid/orderId.
     */
    public String getOrderAuthzUplink(String alias, String kid, String orderId) {
        return alias + "/order/" + kid + "/" + orderId;
    }

    public String getFinaliseUrl(String alias, String kid, String orderId) {
        return getBaseAndAlias(alias) + "finalize/" + kid + "/" + orderId;
    }

    /**
     * Challenge URLs include the kid, which gives the five-segment path from which
     * AcmeService.getChallengeId reads the last segment.
     */
    public String getChallengeUrl(String alias, String kid, String challengeId) {
        return getBaseAndAlias(alias) + "chall-v3/" + kid + "/" + challengeId;
    }

    // Returned in response headers. Alias-relative paths without the base URL.
    public String getOrderLocation(String alias, String kid, String orderId) {
        return "/" + alias + "/order/" + kid + "/" + orderId;
    }

    public String getNonceLocation(String alias) {
        return "/" + alias + "/new-nonce";
    }

    public String getDirectoryLocation(String alias) {
        return "/" + alias + "/directory";
    }

    public String getAccountLocation(String alias, String kid) {
        return "/" + alias + "/acct/" + kid;
    }

    public String getRevokeCertLocation(String alias, String kid) {
        return "/" + alias + "/revoke-cert/" + kid;
    }

    public String getAuthzLocation(String alias, String authId) {
        return "/" + alias + "/authz-v3/" + authId;
    }

    public String getChallengeLocation(String alias, String kid, String challengeId) {
        return "/" + alias + "/chall-v3/" + kid + "/" + challengeId;
    }

    // Full URLs including the base URL
    public String getCertUrl(String alias, String certId) {
        return getBaseAndAlias(alias) + "cert/" + certId;
    }

    public String getKeyChangeUrl(String alias) {
        return getBaseAndAlias(alias) + "key-change";
    }

    public String getNewAccountUrl(String alias) {
        return getBaseAndAlias(alias) + "new-acct";
    }

    public String getNewNonceUrl(String alias) {
        return getBaseAndAlias(alias) + "new-nonce";
    }

    public String getNewOrderUrl(String alias) {
        return getBaseAndAlias(alias) + "new-order";
    }

    public String getRenewalInfoUrl(String alias) {
        return getBaseAndAlias(alias) + "renewal-info";
    }

    public String getRevokeCertUrl(String alias) {
        return getBaseAndAlias(alias) + "revoke-cert";
    }

}
