/*
 * Describes one key store as a MongoDB document in the "keystores" collection: a name, a type
 * string and a password, plus three groups of provider settings. The groups are PKCS#11 (library,
 * slot, module protection, HSM model), Azure Key Vault (client, tenant, vault name) and Google
 * Cloud KMS (project, location, key ring, JSON credentials, protection level). Every method is a
 * plain getter or setter. Nothing here checks a value or links the type to the group that is
 * filled in, so all groups sit side by side on each entry.
 */
package com.misario.pki.certman.model.keystore;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection = "keystores")
public class KeyStoreEntry {

    /**
     * Spring Data maps this to the document's _id, and a String id left null on insert gets a
     * generated ObjectId in its string form.
     */
    @Id
    private String id;
    private String name;
    /**
     * This is free text with no check here, and the class does not choose or clear a provider
     * group from it.
     */
    private String keyStoreType;
    private String password;

    private String pkcs11Library;
    /**
     * A primitive int, so an entry saved without a slot reads 0, the same as slot 0.
     */
    private int pkcs11Slot;
    /**
     * A Boolean wrapper, so it can be null as well as true or false; unboxing a null from the
     * getter into a boolean throws NullPointerException.
     */
    private Boolean pkcsllUseModuleProtection;
    private String pkcs11HsmModel;

    private String azureKeyVaultClientId;
    private String azureKeyVaultTenantId;
    private String azureKeyVaultName;

    /**
     * Static fields are not stored on the document by Spring Data. The setter for
     * googleKmsProtectionLevel accepts any string, not only this value and the next.
     */
    public static String GOOGLE_KMS_HSM_PROTECTION = "HSM";
    public static String GOOGLE_KMS_PROTECTION = "SOFTWARE";

    private String googleKmsProject;
    private String googleKmsLocation;
    private String googleKmsKeyRing;
    private String googleKmsJsonCredentialString;
    private String googleKmsProtectionLevel;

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

    public String getGoogleKmsProtectionLevel() {
        return googleKmsProtectionLevel;
    }

    public void setGoogleKmsProtectionLevel(String googleKmsProtectionLevel) {
        this.googleKmsProtectionLevel = googleKmsProtectionLevel;
    }
}
