/*
 * Stores the credentials used with a CA, with each password encrypted under the master key from
 * CmSettings before insert or update; the clear password is returned only through
 * getCredentialClearPassword. Two kinds are created: password-only (type 2, username cleared) and
 * username-plus-password (type 1, username in domain form). Names must be unique, which is checked
 * with findByName on create and on update. Updates merge only non-empty fields onto the stored
 * record.
 */
package com.misario.pki.certman.service;

import com.misario.pki.certman.CertManException;
import com.misario.pki.certman.model.creds.CaCredential;
import com.misario.pki.certman.repositories.CaCredentialRepository;
import com.misario.pki.certman.security.Crypto;
import com.misario.pki.certman.utils.CmSettings;

import java.util.List;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.web.server.ResponseStatusException;

@Service
public class CaCredentialService {

  @Autowired
  private CaCredentialRepository caCredRepository;

  /**
   * Only the presence of a backslash or an at sign is checked, so both "CORP\\svc" and "svc@corp"
   * pass and "svc" is rejected with 422.
   */
  private void checkUsernameValid(String username) {
    if (username.indexOf('\\') == -1 && username.indexOf('@') == -1) {
      throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, "The username provided must be in the form domain\\username or username@domain");
    }
  }

  /**
   * The name and password must be non-empty. Any username sent in is discarded, so a password
   * credential never stores one.
   */
  public CaCredential addNewPasswordCredential(CaCredential caCred) throws CertManException {
    if (caCred.getName() == null || caCred.getName().length() == 0) {
      throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "A name is required for a new credential");
    }
    if (caCred.getPassword() == null || caCred.getPassword().length() == 0) {
      throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "A password is required for a new credential");
    }
    caCred.setUsername(null);
    Optional<CaCredential> existingCred = caCredRepository.findByName(caCred.getName());
    if (existingCred.isPresent()) {
      throw new ResponseStatusException(HttpStatus.CONFLICT, "A credential with name " + caCred.getName() + " already exists. Please choose a unique name");
    }
    caCred.setCredentialType(2); // Type: PASSWORD
    caCred.setPassword(encryptPassword(caCred.getPassword()));
    caCredRepository.insert(caCred);
    return caCred;
  }

  /**
   * The username is checked for presence and domain form before the name and password; a duplicate
   * name gives 409.
   */
  public CaCredential addNewUserIdPasswordCredential(CaCredential caCred) throws CertManException {
    if (caCred.getUsername() == null || caCred.getUsername().length() == 0) {
      throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "The username field is required for a new credential");
    }
    checkUsernameValid(caCred.getUsername());
    if (caCred.getName() == null || caCred.getName().length() == 0) {
      throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "A name is required for a new credential");
    }
    if (caCred.getPassword() == null || caCred.getPassword().length() == 0) {
      throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "A password is required for a new credential");
    }
    Optional<CaCredential> existingCred = caCredRepository.findByName(caCred.getName());
    if (existingCred.isPresent()) {
      throw new ResponseStatusException(HttpStatus.CONFLICT, "A credential with name " + caCred.getName() + " already exists. Please choose a unique name");
    }
    caCred.setCredentialType(1); // Type: USERNAME PASSWORD
    caCred.setPassword(encryptPassword(caCred.getPassword()));
    caCredRepository.insert(caCred);
    return caCred;
  }

  public List<CaCredential> getAll() {
    return caCredRepository.findAll();
  }

  public Optional<CaCredential> findById(String id) {
    return caCredRepository.findById(id);
  }

  /**
   * A name match is allowed only when it is the record being updated (ids compared ignoring case).
   * An empty password, username or name leaves the stored value unchanged, and a new password is
   * encrypted before it is set.
   */
  private CaCredential updateChangedFields(CaCredential credWithUpdates, CaCredential credToUpdate) throws CertManException {
    Optional<CaCredential> existingCred = caCredRepository.findByName(credWithUpdates.getName());
    if (existingCred.isPresent()) {
      if (!(existingCred.get().getId().compareToIgnoreCase(credToUpdate.getId()) == 0)) {
        throw new ResponseStatusException(HttpStatus.CONFLICT, "A CA credential with name " + credWithUpdates.getName() + " already exists. Please choose a unique name");
      }
    }
    if (credWithUpdates.getPassword() != null && !credWithUpdates.getPassword().isEmpty()) {
      credToUpdate.setPassword(this.encryptPassword(credWithUpdates.getPassword()));
    }
    if (credWithUpdates.getUsername() != null && !credWithUpdates.getUsername().isEmpty()) {
      checkUsernameValid(credWithUpdates.getUsername());
      credToUpdate.setUsername(credWithUpdates.getUsername());
    }
    if (credWithUpdates.getName() != null && !credWithUpdates.getName().isEmpty()) {
      // only updates name if we have a non-blank name
      credToUpdate.setName(credWithUpdates.getName());
    }
    return credToUpdate;
  }

  /**
   * A missing id gives 404; otherwise the merged record is saved and returned.
   */
  public CaCredential update(String id, CaCredential credWithUpdates) throws CertManException {
    Optional<CaCredential> currentCred = caCredRepository.findById(id);
    if (currentCred.isPresent()) {
      // Check if name is currently used
      return caCredRepository.save(updateChangedFields(credWithUpdates, currentCred.get()));
    } else {
      throw new ResponseStatusException(HttpStatus.NOT_FOUND, "No credential with id " + id + " was found.  Unable to update");
    }
  }

  /**
   * No existence check is made here before deleteById.
   */
  public void delete(String id) {
    caCredRepository.deleteById(id);
  }

  /**
   * Gives 404 for an unknown id; otherwise returns the decrypted password.
   */
  public String getCredentialClearPassword(String id) throws CertManException {
    Optional<CaCredential> credOpt = caCredRepository.findById(id);
    if (!credOpt.isPresent()) {
      throw new ResponseStatusException(HttpStatus.NOT_FOUND, "No credential with ID " + id + " was found");
    }
    return decryptPassword(credOpt.get().getPassword());
  }

  /**
   * Both helpers read the clear key from CmSettings on each call and pass it to Crypto's AES
   * routines, so what encryptPassword stores is what decryptPassword reads back.
   */
  private String encryptPassword(String password) throws CertManException {
    String clearMasterKey = CmSettings.GetClearEncryptionKey();
    return Crypto.EncryptDataWithAesKey(clearMasterKey, password);
  }

  private String decryptPassword(String encryptedPassword) throws CertManException {
    String clearMasterKey = CmSettings.GetClearEncryptionKey();
    return Crypto.DecryptDataWithAesKey(clearMasterKey, encryptedPassword);
  }

}
