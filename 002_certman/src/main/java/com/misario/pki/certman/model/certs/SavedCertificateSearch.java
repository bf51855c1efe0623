/*
 * Holds a named, per-user set of certificate filter criteria, stored as a MongoDB document in the
 * "certificatesearches" collection. Each date-range or day-count criterion is paired with a
 * boolean include flag that decides whether it takes part in the filter, while the text criteria
 * are plain strings. initialiseEmpty fills an instance with placeholder criteria, and all other
 * members are plain accessors for the persisted fields.
 */
package com.misario.pki.certman.model.certs;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Date;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection = "certificatesearches")
public class SavedCertificateSearch {

    /**
     * Document key mapped by Spring Data; it is left null by initialiseEmpty, so a filled-in
     * placeholder has no identity until one is assigned.
     */
    @Id
    private String id;

    private String name;
    private String userName;
    /**
     * A Boolean wrapper rather than a primitive, so it can be null, and initialiseEmpty never sets
     * it; its accessors are getDefault and setDefault, which gives the bean property the name
     * "default", not "isDefault".
     */
    private Boolean isDefault;


    /**
     * The flag decides whether the two dates below take part; the dates are kept even while the
     * flag is false.
     */
    private boolean includeValidFrom;
    private Date validFromFrom;
    private Date validFromTo;

    /**
     * Same pairing as the valid-from range: one flag, then a lower and an upper date.
     */
    private boolean includeValidTo;
    private Date validToFrom;
    private Date validToTo;

    /**
     * The flag and day count are separate, so a stored count such as 1 stays in the document even
     * when the flag is off.
     */
    private boolean includeExpiringInNext;
    private int expiringInNextDays;

    private boolean includeIssuedInLastDays;
    private int issuedInLastDays;

    /**
     * A free string; initialiseEmpty puts "All" here rather than leaving it empty.
     */
    private String certStatus;

    private String subjectDn;
    private String issuerDn;
    private String ownerUsername;
    private String serialNum;

    private String extraInfo;

    private String teamName;
    /**
     * A plain int, so a document without this field loads as 0 unless initialiseEmpty has set it.
     */
    private int certsPerPage;

    /**
     * Overwrites the criteria with placeholders: both date-range flags and the issued-in-last flag
     * are turned off, some text fields get "All ..." labels and others get empty strings.
     * includeExpiringInNext, id and isDefault are not touched, so on an instance that was already
     * in use they keep their old values.
     */
    @JsonIgnore
    public void initialiseEmpty () {
        this.name = "No saved searches. Showing all certificates";
        this.includeValidFrom = false;
        this.includeValidTo = false;
        // Each new Date() takes the current time when that line runs, so all four bounds end up at
        // about the same instant; the ranges have almost no width, but both range flags are false.
        this.validFromFrom = new Date();
        this.validFromTo = new Date();
        this.validToFrom = new Date();
        this.validToTo= new Date();
        this.includeIssuedInLastDays = false;
        // The day counts start at 1 rather than 0, although the flags that use them stay off.
        this.issuedInLastDays = 1;
        this.expiringInNextDays = 1;
        this.certStatus = "All";
        // Owner, issuer and team get readable "All ..." labels, while subjectDn, extraInfo,
        // serialNum and userName get empty strings, so the two kinds of "no filter" value cannot
        // be treated the same way.
        this.ownerUsername = "All Owners";
        this.subjectDn = "";
        this.issuerDn = "All Issuers";
        this.extraInfo = "";
        this.teamName = "All Teams";
        this.certsPerPage = 50;
        this.serialNum = "";
        this.userName = "";
    }

    public Date getValidFromFrom() {
        return validFromFrom;
    }

    public void setValidFromFrom(Date validFromFrom) {
        this.validFromFrom = validFromFrom;
    }

    public Date getValidFromTo() {
        return validFromTo;
    }

    public void setValidFromTo(Date validFromTo) {
        this.validFromTo = validFromTo;
    }

    public Date getValidToFrom() {
        return validToFrom;
    }

    public void setValidToFrom(Date validToFrom) {
        this.validToFrom = validToFrom;
    }

    public Date getValidToTo() {
        return validToTo;
    }

    public void setValidToTo(Date validToTo) {
        this.validToTo = validToTo;
    }

    public String getSubjectDn() {
        return subjectDn;
    }

    public void setSubjectDn(String subjectDn) {
        this.subjectDn = subjectDn;
    }

    public String getIssuerDn() {
        return issuerDn;
    }

    public void setIssuerDn(String issuerDn) {
        this.issuerDn = issuerDn;
    }

    public String getOwnerUsername() {
        return ownerUsername;
    }

    public void setOwnerUsername(String ownerUsername) {
        this.ownerUsername = ownerUsername;
    }

    public String getSerialNum() {
        return serialNum;
    }

    public void setSerialNum(String serialNum) {
        this.serialNum = serialNum;
    }

    public String getCertStatus() {
        return certStatus;
    }

    public void setCertStatus(String certStatus) {
        this.certStatus = certStatus;
    }

    public String getExtraInfo() {
        return extraInfo;
    }

    public void setExtraInfo(String extraInfo) {
        this.extraInfo = extraInfo;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    /**
     * Returns the wrapper as it is, so callers can get null back, for example after
     * initialiseEmpty, which never sets it.
     */
    public Boolean getDefault() {
        return isDefault;
    }

    public void setDefault(Boolean aDefault) {
        isDefault = aDefault;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public boolean isIncludeValidFrom() {
        return includeValidFrom;
    }

    public void setIncludeValidFrom(boolean includeValidFrom) {
        this.includeValidFrom = includeValidFrom;
    }

    public boolean isIncludeValidTo() {
        return includeValidTo;
    }

    public void setIncludeValidTo(boolean includeValidTo) {
        this.includeValidTo = includeValidTo;
    }

    public boolean isIncludeExpiringInNext() {
        return includeExpiringInNext;
    }

    public void setIncludeExpiringInNext(boolean includeExpiringInNext) {
        this.includeExpiringInNext = includeExpiringInNext;
    }

    public int getExpiringInNextDays() {
        return expiringInNextDays;
    }

    public void setExpiringInNextDays(int expiringInNextDays) {
        this.expiringInNextDays = expiringInNextDays;
    }

    public boolean isIncludeIssuedInLastDays() {
        return includeIssuedInLastDays;
    }

    public void setIncludeIssuedInLastDays(boolean includeIssuedInLastDays) {
        this.includeIssuedInLastDays = includeIssuedInLastDays;
    }

    public int getIssuedInLastDays() {
        return issuedInLastDays;
    }

    public void setIssuedInLastDays(int issuedInLastDays) {
        this.issuedInLastDays = issuedInLastDays;
    }

    public String getTeamName() {
        return teamName;
    }

    public void setTeamName(String teamName) {
        this.teamName = teamName;
    }

    public int getCertsPerPage() {
        return certsPerPage;
    }

    public void setCertsPerPage(int certsPerPage) {
        this.certsPerPage = certsPerPage;
    }
}
