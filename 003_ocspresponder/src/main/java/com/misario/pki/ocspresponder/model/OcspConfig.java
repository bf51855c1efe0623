/*
 * Holds one OCSP responder configuration as a document in the OCSP configs collection. It covers
 * the hostnames served, the signing certificate and key settings, where certificate status is read
 * from, response lifetime and caching, and renewal of the signing certificate. Status comes from
 * the database or from a CRL file, HTTP URL or LDAP URL, picked by statusSourceLocation through
 * the StatusSourceLocation constants. isEnabled is the only method with logic. Every other member
 * is a plain getter or setter that stores values as given, with no range or consistency checks.
 */
package com.misario.pki.ocspresponder.model;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Entity object for OcspConfig
 */

@Document(collection = DbCollections.OCSP_CONFIGS)
public class OcspConfig
{
    @Id
    private String id;
    /**
     * This is boxed so that a missing value stays null instead of becoming false. isEnabled then
     * turns null into enabled.
     */
    private Boolean enabled;
    /**
     * name, signingCertDn, requestsMustBeSigned and respectNonce have package-private access, so
     * classes in this package can change them without going through the setters.
     */
    String name;
    String signingCertDn;
    /**
     * The getter returns this same array and the setter keeps the caller's array, with no copy in
     * either direction. Changing an element through either reference changes this configuration.
     */
    private String[] hostnames;
    /**
     * A long epoch count. This class does not fix the unit, so check what writers use before
     * comparing it with clock values.
     */
    private long lastUpdateEpoch;
    private String certdogUrl;
    private String certdogUsername;
    /**
     * Kept in the encrypted form it was given. This class never decrypts it.
     */
    private String certdogEncryptedPassword;
    private String issuerId;
    /**
     * Primitive booleans like this one, and bypassIssuerCheck and the caching flags, read back as
     * false when a stored document lacks them. This differs from enabled.
     */
    boolean requestsMustBeSigned;
    boolean respectNonce;
    private String signingCertificatePem;
    private String signingCertificateId;
    private String caCertificatePem;
    private String ezSignPrivateKeyData;
    private String keyStoreId;
    /**
     * The algorithm and key fields are all strings, keySize included. A value such as "2048" is
     * neither parsed nor range-checked here, so callers must parse it.
     */
    private String signatureAlgorithm;
    private String keySize;
    private String curveName;
    private String hashAlgorithm;
    private String localCaId;

    private boolean autoRenewSigningCert;
    /**
     * A plain int with no bounds check. A value below 0 or above 100 is stored as given.
     */
    private int signingCertRenewPercentBeforeExpiry;
    /**
     * Expected to match a StatusSourceLocation constant: 0 DATABASE, 1 CRLFILE, 2 CRLURL, 3
     * CRLLDAP. A document without this field reads as 0, the database source.
     */
    private int statusSourceLocation;
    /**
     * Going by their names, the three CRL locations line up with CRLFILE, CRLLDAP and CRLURL.
     * Nothing here checks that the location picked by statusSourceLocation is filled.
     */
    private String crlFilename;
    private String crlLdapUrl;
    private String crlHttpUrl;
    /**
     * The durations use mixed units. The refresh and next-update periods are int seconds, skew is
     * long seconds, and the cache lifetime is in minutes. For example, a cache lifetime of 5 is
     * 300 seconds.
     */
    private int statusSourceRefreshSecs;
    private int nextUpdatePeriodSeconds;
    private long timeSkewSeconds;
    /**
     * The three caching fields are independent. This class does not decide which lifetime rule
     * wins when both cacheResponsesUntilExpired and a minute count are set.
     */
    private boolean cacheResponses;
    private boolean cacheResponsesUntilExpired;
    private int cacheResponsesForMinutes;
    private boolean recordStatistics;
    /**
     * The creating user, team, issuer and profile ids are stored apart from issuerId. Neither
     * issuer field is derived from the other.
     */
    private String createdUserId;
    private String createdTeamId;
    private String createdIssuerId;
    private String createdProfileId;
    /**
     * This flag is separate from autoRenewSigningCert. Setting one leaves the other unchanged.
     */
    private boolean renewSigningCertificate;

    private boolean bypassIssuerCheck;
    private String caName;
    /**
     * Stored as free text. This class defines no set of allowed values for it.
     */
    private String returnForNotIssued;


    /**
     * Helper function to find if item is enabled.
     * A missing (null) value is treated as enabled
     * @return true / false
     */
    public boolean isEnabled()
    {
        // Only an explicit FALSE disables the configuration. Testing null first short-circuits
        // before unboxing, which would otherwise throw NullPointerException.
        return enabled == null || enabled;
    }

    //<editor-fold desc="Getters">
    public String getId() {
        return id;
    }

    /**
     * Returns the raw value, which may be null. Use isEnabled when deciding whether the
     * configuration is active.
     */
    public Boolean getEnabled() {
        return enabled;
    }

    public String getName() {
        return name;
    }

    public String getSigningCertDn() {
        return signingCertDn;
    }

    public String[] getHostnames() {
        return hostnames;
    }

    public long getLastUpdateEpoch() {
        return lastUpdateEpoch;
    }

    public String getCertdogUrl() {
        return certdogUrl;
    }

    public String getCertdogUsername() {
        return certdogUsername;
    }

    public String getCertdogEncryptedPassword() {
        return certdogEncryptedPassword;
    }

    public String getIssuerId() {
        return issuerId;
    }

    public boolean isRequestsMustBeSigned() {
        return requestsMustBeSigned;
    }

    public boolean isRespectNonce() {
        return respectNonce;
    }

    public String getSigningCertificatePem() {
        return signingCertificatePem;
    }

    public String getSigningCertificateId() {
        return signingCertificateId;
    }

    public String getCaCertificatePem() {
        return caCertificatePem;
    }

    public String getEzSignPrivateKeyData() {
        return ezSignPrivateKeyData;
    }

    public String getKeyStoreId() {
        return keyStoreId;
    }

    public String getSignatureAlgorithm() {
        return signatureAlgorithm;
    }

    public String getKeySize() {
        return keySize;
    }

    public String getCurveName() {
        return curveName;
    }

    public String getHashAlgorithm() {
        return hashAlgorithm;
    }

    public String getLocalCaId() {
        return localCaId;
    }

    public boolean isAutoRenewSigningCert() {
        return autoRenewSigningCert;
    }

    public int getSigningCertRenewPercentBeforeExpiry() {
        return signingCertRenewPercentBeforeExpiry;
    }

    public int getStatusSourceLocation() {
        return statusSourceLocation;
    }

    public String getCrlFilename() {
        return crlFilename;
    }

    public String getCrlLdapUrl() {
        return crlLdapUrl;
    }

    public String getCrlHttpUrl() {
        return crlHttpUrl;
    }

    public int getStatusSourceRefreshSecs() {
        return statusSourceRefreshSecs;
    }

    public int getNextUpdatePeriodSeconds() {
        return nextUpdatePeriodSeconds;
    }

    public long getTimeSkewSeconds() {
        return timeSkewSeconds;
    }

    public boolean isCacheResponses() {
        return cacheResponses;
    }

    public boolean isCacheResponsesUntilExpired() {
        return cacheResponsesUntilExpired;
    }

    public int getCacheResponsesForMinutes() {
        return cacheResponsesForMinutes;
    }

    public boolean isRecordStatistics() {
        return recordStatistics;
    }

    public String getCreatedUserId() {
        return createdUserId;
    }

    public String getCreatedTeamId() {
        return createdTeamId;
    }

    public String getCreatedIssuerId() {
        return createdIssuerId;
    }

    public String getCreatedProfileId() {
        return createdProfileId;
    }

    public boolean isRenewSigningCertificate() {
        return renewSigningCertificate;
    }

    public boolean isBypassIssuerCheck() {
        return bypassIssuerCheck;
    }

    public String getCaName() {
        return caName;
    }

    public String getReturnForNotIssued() {
        return returnForNotIssued;
    }
//</editor-fold>

    //<editor-fold desc="Setters">

    public void setId(final String id) {
        this.id = id;
    }

    /**
     * Passing null leaves the configuration enabled as far as isEnabled is concerned.
     */
    public void setEnabled(final Boolean enabled) {
        this.enabled = enabled;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public void setSigningCertDn(final String signingCertDn) {
        this.signingCertDn = signingCertDn;
    }

    public void setHostnames(final String[] hostnames) {
        this.hostnames = hostnames;
    }

    public void setLastUpdateEpoch(final long lastUpdateEpoch) {
        this.lastUpdateEpoch = lastUpdateEpoch;
    }

    public void setCertdogUrl(final String certdogUrl) {
        this.certdogUrl = certdogUrl;
    }

    public void setCertdogUsername(final String certdogUsername) {
        this.certdogUsername = certdogUsername;
    }

    public void setCertdogEncryptedPassword(final String certdogEncryptedPassword) {
        this.certdogEncryptedPassword = certdogEncryptedPassword;
    }

    public void setIssuerId(final String issuerId) {
        this.issuerId = issuerId;
    }

    public void setRequestsMustBeSigned(final boolean requestsMustBeSigned) {
        this.requestsMustBeSigned = requestsMustBeSigned;
    }

    public void setRespectNonce(final boolean respectNonce) {
        this.respectNonce = respectNonce;
    }

    public void setSigningCertificatePem(final String signingCertificatePem) {
        this.signingCertificatePem = signingCertificatePem;
    }

    public void setSigningCertificateId(final String signingCertificateId) {
        this.signingCertificateId = signingCertificateId;
    }

    public void setCaCertificatePem(final String caCertificatePem) {
        this.caCertificatePem = caCertificatePem;
    }

    public void setEzSignPrivateKeyData(final String ezSignPrivateKeyData) {
        this.ezSignPrivateKeyData = ezSignPrivateKeyData;
    }

    public void setKeyStoreId(final String keyStoreId) {
        this.keyStoreId = keyStoreId;
    }

    public void setSignatureAlgorithm(final String signatureAlgorithm) {
        this.signatureAlgorithm = signatureAlgorithm;
    }

    public void setKeySize(final String keySize) {
        this.keySize = keySize;
    }

    public void setCurveName(final String curveName) {
        this.curveName = curveName;
    }

    public void setHashAlgorithm(final String hashAlgorithm) {
        this.hashAlgorithm = hashAlgorithm;
    }

    public void setLocalCaId(final String localCaId) {
        this.localCaId = localCaId;
    }

    public void setAutoRenewSigningCert(final boolean autoRenewSigningCert) {
        this.autoRenewSigningCert = autoRenewSigningCert;
    }

    public void setSigningCertRenewPercentBeforeExpiry(final int signingCertRenewPercentBeforeExpiry) {
        this.signingCertRenewPercentBeforeExpiry = signingCertRenewPercentBeforeExpiry;
    }

    /**
     * Accepts any int. Values outside 0 to 3 match no StatusSourceLocation constant.
     */
    public void setStatusSourceLocation(final int statusSourceLocation) {
        this.statusSourceLocation = statusSourceLocation;
    }

    public void setCrlFilename(final String crlFilename) {
        this.crlFilename = crlFilename;
    }

    public void setCrlLdapUrl(final String crlLdapUrl) {
        this.crlLdapUrl = crlLdapUrl;
    }

    public void setCrlHttpUrl(final String crlHttpUrl) {
        this.crlHttpUrl = crlHttpUrl;
    }

    public void setStatusSourceRefreshSecs(final int statusSourceRefreshSecs) {
        this.statusSourceRefreshSecs = statusSourceRefreshSecs;
    }

    public void setNextUpdatePeriodSeconds(final int nextUpdatePeriodSeconds) {
        this.nextUpdatePeriodSeconds = nextUpdatePeriodSeconds;
    }

    public void setTimeSkewSeconds(final long timeSkewSeconds) {
        this.timeSkewSeconds = timeSkewSeconds;
    }

    public void setCacheResponses(final boolean cacheResponses) {
        this.cacheResponses = cacheResponses;
    }

    public void setCacheResponsesUntilExpired(final boolean cacheResponsesUntilExpired) {
        this.cacheResponsesUntilExpired = cacheResponsesUntilExpired;
    }

    public void setCacheResponsesForMinutes(final int cacheResponsesForMinutes) {
        this.cacheResponsesForMinutes = cacheResponsesForMinutes;
    }

    public void setRecordStatistics(final boolean recordStatistics) {
        this.recordStatistics = recordStatistics;
    }

    public void setCreatedUserId(final String createdUserId) {
        this.createdUserId = createdUserId;
    }

    public void setCreatedTeamId(final String createdTeamId) {
        this.createdTeamId = createdTeamId;
    }

    public void setCreatedIssuerId(final String createdIssuerId) {
        this.createdIssuerId = createdIssuerId;
    }

    public void setCreatedProfileId(final String createdProfileId) {
        this.createdProfileId = createdProfileId;
    }

    public void setRenewSigningCertificate(final boolean renewSigningCertificate) {
        this.renewSigningCertificate = renewSigningCertificate;
    }

    public void setBypassIssuerCheck(final boolean bypassIssuerCheck) {
        this.bypassIssuerCheck = bypassIssuerCheck;
    }

    public void setCaName(final String caName) {
        this.caName = caName;
    }

    public void setReturnForNotIssued(final String returnForNotIssued) {
        this.returnForNotIssued = returnForNotIssued;
    }
//</editor-fold>
}
