/*
 * Describes one key store as a document in the keystores collection. Besides an id, name, type and
 * password, it carries optional fields for PKCS#11 modules, Azure Key Vault and Google Cloud KMS.
 * Only the group that fits the store type is expected to be filled, but the class does not check
 * this. A getter for another group's field just returns null, or 0 for the slot. Every field has a
 * plain getter and setter with no validation or conversion.
 */
package com.misario.pki.ocspresponder.model;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Entity object of KeyStores
 */

@Document(collection = DbCollections.KEYSTORES)
public class KeyStoreEntry
{
    @Id
    private String id;
    private String name;
    /**
     * This is a free-form string. Nothing here ties it to the provider fields that are filled or
     * rejects an unknown type.
     */
    private String keyStoreType;

    /**
     * Stored and returned exactly as set. Any encoding or protection happens outside this class.
     */
    private String password;
    private String pkcs11Library;               // for PKCS#11 stores
    /**
     * This is a primitive int, so a document without a slot reads back as 0, not null. Slot 0
     * therefore cannot be told apart from no slot being set.
     */
    private int pkcs11Slot;                     // for PKCS#11 stores
    /**
     * Unlike the slot, this is a boxed Boolean, so it is null when the document lacks it. A caller
     * that unboxes the getter's result needs to check for null first, or it throws
     * NullPointerException.
     */
    private Boolean pkcsllUseModuleProtection;   // for PKCS#11 stores
    private String pkcs11HsmModel;               // for PKCS#11 stores
    private String azureKeyVaultClientId;        // for Azure Key Vault
    private String azureKeyVaultTenantId;        // for Azure Key Vault
    private String azureKeyVaultName;            // for Azure Key Vault
    private String googleKmsProject;             // for Google KMS
    private String googleKmsLocation;            // for Google KMS
    private String googleKmsKeyRing;             // for Google KMS
    /**
     * Holds the whole credential JSON as one string inside the document, not a reference to a
     * file.
     */
    private String googleKmsJsonCredentialString;// for Google KMS

    public String getId() {
        return id;
    }
    public void setId(String id) {
        this.id = id;
    }

    public String getKeyStoreType() {
        return keyStoreType;
    }

    public void setKeyStoreType(String keyStoreType) {
        this.keyStoreType = keyStoreType;
    }

    public String getPkcs11Library() {
        return pkcs11Library;
    }

    public void setPkcs11Library(String pkcs11Library) {
        this.pkcs11Library = pkcs11Library;
    }

    public int getPkcs11Slot() {
        return pkcs11Slot;
    }

    public void setPkcs11Slot(int pkcs11Slot) {
        this.pkcs11Slot = pkcs11Slot;
    }

    /**
     * May return null, as described for the field.
     */
    public Boolean getPkcsllUseModuleProtection() {
        return pkcsllUseModuleProtection;
    }

    public void setPkcsllUseModuleProtection(Boolean pkcsllUseModuleProtection) {
        this.pkcsllUseModuleProtection = pkcsllUseModuleProtection;
    }

    public String getPkcs11HsmModel() {
        return pkcs11HsmModel;
    }

    public void setPkcs11HsmModel(String pkcs11HsmModel) {
        this.pkcs11HsmModel = pkcs11HsmModel;
    }

    public String getAzureKeyVaultClientId() {
        return azureKeyVaultClientId;
    }

    public void setAzureKeyVaultClientId(String azureKeyVaultClientId) {
        this.azureKeyVaultClientId = azureKeyVaultClientId;
    }

    public String getAzureKeyVaultTenantId() {
        return azureKeyVaultTenantId;
    }

    public void setAzureKeyVaultTenantId(String azureKeyVaultTenantId) {
        this.azureKeyVaultTenantId = azureKeyVaultTenantId;
    }

    public String getAzureKeyVaultName() {
        return azureKeyVaultName;
    }

    public void setAzureKeyVaultName(String azureKeyVaultName) {
        this.azureKeyVaultName = azureKeyVaultName;
    }

    public String getGoogleKmsProject() {
        return googleKmsProject;
    }

    public void setGoogleKmsProject(String googleKmsProject) {
        this.googleKmsProject = googleKmsProject;
    }

    public String getGoogleKmsLocation() {
        return googleKmsLocation;
    }

    public void setGoogleKmsLocation(String googleKmsLocation) {
        this.googleKmsLocation = googleKmsLocation;
    }

    public String getGoogleKmsKeyRing() {
        return googleKmsKeyRing;
    }

    public void setGoogleKmsKeyRing(String googleKmsKeyRing) {
        this.googleKmsKeyRing = googleKmsKeyRing;
    }

    public String getGoogleKmsJsonCredentialString() {
        return googleKmsJsonCredentialString;
    }

    public void setGoogleKmsJsonCredentialString(String googleKmsJsonCredentialString) {
        this.googleKmsJsonCredentialString = googleKmsJsonCredentialString;
    }

    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }

    public String getPassword() {
        return password;
    }
    public void setPassword(String password) {
        this.password = password;
    }
}
