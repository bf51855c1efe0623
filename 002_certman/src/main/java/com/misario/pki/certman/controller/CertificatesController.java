package com.misario.pki.certman.controller;

import com.misario.pki.certman.model.certs.CertManCertificate;
import com.misario.pki.certman.model.certs.CertificateRequest;
import com.misario.pki.certman.model.certs.CertificateSearch;
import com.misario.pki.certman.model.certs.RevocationReasons;
import com.misario.pki.certman.model.certs.api.CertificateRequestApi;
import com.misario.pki.certman.model.certs.api.CertificateResponseApi;
import com.misario.pki.certman.model.certs.api.ChangeCertAttribsApi;
import com.misario.pki.certman.model.certs.api.ChangeOwnerApi;
import com.misario.pki.certman.model.certs.api.ChangeTeamApi;
import com.misario.pki.certman.model.certs.api.ImportCertificateApi;
import com.misario.pki.certman.model.certs.api.RevokeCertificateApi;
import com.misario.pki.certman.model.certs.api.RevokeCertificateResponseApi;
import com.misario.pki.certman.model.certs.api.UpdateCertExtraDetailsApi;
import com.misario.pki.certman.model.certs.api.UpdateCertExtraEmailsApi;
import com.misario.pki.certman.model.users.api.AvailableOwnersApi;
import com.misario.pki.certman.model.users.api.AvailableTeamsApi;
import com.misario.pki.certman.model.workflows.AwaitingApprovalException;
import com.misario.pki.certman.service.CertificateService;
import com.misario.pki.certman.service.workflow.RunWorkflows;
import com.misario.pki.certman.utils.KLogger;

import io.swagger.v3.oas.annotations.Operation;

import java.util.List;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.server.ResponseStatusException;

/**
 * Controls access to the certificates database. Produces json output of CertManCertificate. See model.CertManCertificate
 */
@RestController
@RequestMapping("/certs")
public class CertificatesController {

    /**
     * Every endpoint here delegates to this service; the controller itself only adds the not-found
     * checks, error mapping and logging.
     */
    @Autowired
    private CertificateService certService;

    /**
     * Gets the list of certificates from the system.
     * @return CertMan Certificate
     */
    @Operation(summary = "Get all certificates - warning: this will return them all!", hidden = false)
    @GetMapping("")
    public List<CertManCertificate> getAllCerts()
    {
        // Returns every certificate in one response with no paging, so the response size grows
        // with the database.
        return certService.findAll();
    }

    /**
     * Gets the total number of certificates in the system.
     * @return the certificate count
     */
    @Operation(summary = "Gets the total count of certificates in the system", hidden = false)
    @GetMapping("/total")
    public String getCertCount()
    {
        // The count goes out as plain text rather than a JSON number, so callers must parse the
        // string.
        return Long.toString(certService.getTotalNumberOfCerts());
    }

    /**
     * Get a list of unique Issuer DNs
     * @return Issuer DNs
     */
    @Operation(summary = "Get all unique Issuer DNs", hidden = false)
    @GetMapping("/issuers")
    public List<String> getAllIssuers()
    {
        return certService.getIssuers();
    }

    /**
     * Get a list of unique Owners
     * @return Owners
     */
    @Operation(summary = "Get all unique certificate owners", hidden = false)
    @GetMapping("/owners")
    public List<String> getAllOwners()
    {
        return certService.getOwners();
    }

    /**
     * Run a certificate search.
     * @param searchItems populate the search template you want to search on
     * @return List of certificates matching the search criteria
     */
    @Operation(summary = "Search for certificates", hidden = false)
    @PostMapping("/search")
    public List<CertManCertificate> search (@RequestBody CertificateSearch searchItems)
    {
        return certService.search(searchItems);
    }

    /**
     * Run a certificate search, with a given saved search
     * @param id id of the saved search to use
     * @return List of certificates matching the search criteria
     */
    @Operation(summary = "Search for certificates by saved search ID", hidden = false)
    @GetMapping("/search/{id}")
    public List<CertManCertificate> search (@PathVariable("id") String id)
    {
        // The path id names a saved search, not a certificate; the criteria come from the stored
        // search rather than the request.
        return certService.search(id);
    }

    /**
     * Moves a certificate to a new team
     * @param changeTeam the certificate ID and new team ID
     * @return the updated certificate
     */
    @Operation(summary = "Moves a certificate between teams", hidden = false)
    @PostMapping("/moveteam")
    public CertManCertificate moveTeams (@RequestBody ChangeTeamApi changeTeam)
    {
        return certService.moveTeam(changeTeam);
    }

    /**
     * Gets the list of available owners
     * @return the list of available owners
     */
    @Operation(summary = "Gets the list of available team names and IDs. Should be called before calling changeowner", hidden = false)
    @GetMapping("/availableowners")
    public List<AvailableOwnersApi> getAvailableTeams()
    {
        return certService.getAvailableOwners();
    }

    /**
     * Changes the owner of a certificate
     * @param changeOwner the certificate and the new owner
     * @return the updated certificate
     */
    @Operation(summary = "Changes the owner of a certificate", hidden = false)
    @PostMapping("/changeowner")
    public CertManCertificate changeOwner (@RequestBody ChangeOwnerApi changeOwner)
    {
        return certService.changeOwner(changeOwner);
    }

    /**
     * Gets the list of available teams
     * @return the list of available teams
     */
    @Operation(summary = "Gets the list of available owner username and IDs. Should be called before calling changeowner", hidden = false)
    @GetMapping("/availableteams")
    public List<AvailableTeamsApi> getAvailableOwners()
    {
        return certService.getAvailableTeams();
    }

    /**
     * Gets all certificate signing requests.
     * @return the CSRs
     */
    @Operation(summary = "Get all CSRs - warning: this will return them all!", hidden = false)
    @GetMapping("/allcsrs")
    public List<CertificateRequest> getAllCsrs()
    {
        return certService.getAllCsrs();
    }

    /**
     * Returns the certificate signing request with the given ID
     * @return the csr
     */
    @Operation(summary = "Get a CSR given its ID", hidden = false)
    @GetMapping("/csr/{id}")
    public Optional<CertificateRequest> getCsr(@PathVariable("id") String id)
    {
        Optional<CertificateRequest> csr = certService.getCsrById(id);
        // An unknown CSR ID becomes a 404, so the Optional is only returned when it holds a value.
        if (!csr.isPresent())
        {
            throw new ResponseStatusException(HttpStatus.NOT_FOUND, "There is no CSR with ID " + id);
        }
        return csr;
    }

    /**
     * Returns the certificate with the given ID
     * @param id certificate ID
     * @return Certificate with the given ID
     */
    @Operation(summary = "Get a certificate given its ID", hidden = false)
    @GetMapping("/{id}")
    public Optional<CertManCertificate> getCertbyId(@PathVariable("id") String id) {
        Optional<CertManCertificate> cert = certService.findById(id);
        // Same 404 rule as for CSRs: callers never receive an empty Optional from this endpoint.
        if (cert.isEmpty())
        {
            throw new ResponseStatusException(HttpStatus.NOT_FOUND, "There is no certificate with ID " + id);
        }

        // hasKeyData is filled in here on each single lookup. Certificates returned by findAll,
        // search or expiringbetween do not get it set by this controller.
        cert.get().setHasKeyData(certService.certHasKeyData(cert.get().getId()));

        return cert;
    }

    /**
     * Returns the cert issuer, given the ID of the certificate
     * @param id certificate that the issuer is required for
     * @return Issuer certificate PEM data
     */
    @Operation(summary = "Get the certificate's issuer, given the certificate's ID. Returns the issuer cert (PEM data)", hidden = false)
    @GetMapping("/{id}/issuer")
    public String getCertIssuerbyId(@PathVariable("id") String id) {

        try
        {
            // Any failure, including an unknown ID, is reported as 422 rather than 404, with the
            // cause's message appended for the caller.
            return certService.getIssuerCert(id);
        }
        catch (Exception e)
        {
            throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, "Unable to get issuer for the certificate with ID " + id + ". " + e.getMessage());
        }
    }

    /**
     * Returns the cert issuer ID, given the ID of the certificate
     * @param id certificate that the issuer is required for
     * @return ID of the issuer
     */
    @Operation(summary = "Get the certificate's issuer, given the certificate's ID. Returns the issuer cert ID", hidden = false)
    @GetMapping("/{id}/issuerid")
    public String getCertIssuerIdbyId(@PathVariable("id") String id) {
        return certService.getIssuerCertId(id, false);
    }

    /**
     * Updates the certificate attributes
     * @param certId the id of the certificate to update
     * @param attribs the new certificate attributes
     * @return the updated certificate
     */
    @Operation(summary = "Updates the certificate attributes", hidden = false)
    @PatchMapping("/{id}")
    public Optional<CertManCertificate> changeCertAttribs(@PathVariable("id") String certId, @RequestBody ChangeCertAttribsApi attribs) {
        return certService.updateCertAttribs(certId, attribs);
    }

    /**
     * Return all certificates expiring between two dates
     * @param cert Certificate template - use the validfrom and validto fields
     * @return all matching certificates
     */
    @Operation(summary = "Return all certificates expiring between two dates")
    @PostMapping("/expiringbetween")
    public List<CertManCertificate> getCertbyValidity(@RequestBody CertManCertificate cert)
    {
        // Only validFrom and validTo are read from the body; every other field of the template is
        // ignored.
        return certService.getCertsByValidity(cert.getValidFrom(), cert.getValidTo());
    }

    /**
     * Certificate request function, uses a pre-generated CSR
     * @param requestData request attributes to use
     * @return the certificate response
     */
    @Operation(summary = "Request a certificate from a CSR/PKCS#10")
    @PostMapping("/requestp10")
    public CertificateResponseApi requestCertFromCsr(@RequestBody CertificateRequestApi requestData) {

        // When caName is null the issuer ID is logged instead, so the log names the CA either way.
        KLogger.Write("Received request to generate a certificate from a provided CSR for CA '" + (requestData.getCaName() == null ? requestData.getIssuerId() : requestData.getCaName()) + "'", KLogger.LOG_LEVEL_INFO);

        return certService.requestCertFromCsr(requestData, false, null, RunWorkflows.RUN_ALL, null);
    }

    /**
     * Certificate request function, generates the CSR and returns all the data in a PKCS#12
     * @param requestData request attributes to use
     * @return the certificate response
     */
    @Operation(summary = "Request a certificate. The CSR will be generated and a password protected PKCS#12 returned")
    @PostMapping("/request")
    public CertificateResponseApi requestCert(@RequestBody CertificateRequestApi requestData) {

        // caName is logged as is, so a request that names no CA logs the text "null".
        KLogger.Write("Received request to generate a CSR and certificate with Subject: " + requestData.getDn() + " from CA '" + requestData.getCaName() + "' using CSR generator '" + requestData.getCsrGeneratorName() + "'", KLogger.LOG_LEVEL_INFO);

        return certService.requestCert(requestData, RunWorkflows.RUN_ALL, null);
    }

    /**
     * Certificate renew function
     * @param certToRenewId certificate to renew
     * @param requestData request attributes to use
     * @return the certificate response
     */
    @Operation(summary = "Renew a current certificate")
    @PostMapping("/{id}/renew")
    public CertificateResponseApi renewCert(@PathVariable("id") String certToRenewId, @RequestBody CertificateRequestApi requestData) {

        // Only the ID is logged; the renewal settings come from the request body.
        KLogger.Write("Received request to renew certificate with ID: " + certToRenewId, KLogger.LOG_LEVEL_INFO);

        return certService.renewCert(certToRenewId, requestData, RunWorkflows.RUN_ALL, null);
    }

    /**
     * Gets the possible revocation reasons from the system
     * @return list of revocation reasons
     */
    @Operation(summary = "Get the possible revocation reasons")
    @GetMapping("/revocationreasons")
    public List<String> getRevocationReasons() {
        return RevocationReasons.get();
    }

    /**
     * Revokes a certificate
     * @param revokeData id of the certificate and the reason (optional)
     * @return the revocation response
     */
    @Operation(summary = "Revoke a certificate")
    @PostMapping("/revoke")
    public RevokeCertificateResponseApi revokeCert(@RequestBody RevokeCertificateApi revokeData) {

        // The AwaitingApprovalException catch must stay ahead of the generic Exception catch.
        // Otherwise a revocation waiting for approval would be logged and reported as a failed
        // revocation.
        try
        {
            return certService.revokeCert(revokeData, true, null);
        }
        catch (AwaitingApprovalException approvalException)
        {
            String msg = "Revocation requires approval. The revocation request has been received and will be actioned once approved. Check your approvals for the status of this request.";
            KLogger.Write(msg, KLogger.LOG_LEVEL_ERROR);
            // A revocation waiting for approval is still returned as 422, so callers can tell it
            // from a failure only by the message.
            throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, msg);
        }
        catch (Exception e)
        {
            KLogger.Write("Revocation Failed. A revocation request was sent to the CA but there was a problem obtaining the response. " + e.getMessage(), KLogger.LOG_LEVEL_ERROR);

            // Other failures pass the cause's message straight through, also as 422.
            throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, e.getMessage());
        }
    }

    /**
     * Deletes a certificate from the system.
     * @param id ID of certificate to remove
     */
    @Operation(summary = "Delete a certificate", hidden = false)
    @DeleteMapping("/{id}")
    public void deleteCert(@PathVariable("id") String id) {
        // The lookup first gives an unknown ID a 404 before delete is ever called.
        Optional<CertManCertificate> cert = certService.findById(id);
        if (cert.isEmpty())
        {
            throw new ResponseStatusException(HttpStatus.NOT_FOUND, "There is no certificate with ID " + id + " unable to delete");
        }
        certService.delete(id);
    }

    /**
     * Import a certificate
     * @param importCert Certificate to import
     * @return the imported certificate
     */
    @Operation(summary = "Import a certificate", hidden = false)
    @PostMapping("/import")
    public CertManCertificate importCert(@RequestBody ImportCertificateApi importCert) {
        return certService.importCert(importCert);
    }

    /**
     * Sets whether we should track a certificate expiry
     * @param id ID of certificate
     * @param monitor should we track the certificate expiry
     */
    @Operation(summary = "Set whether to track a certificate", hidden = false)
    @PostMapping("/{id}")
    public CertManCertificate updateCertMonitoring(@PathVariable("id") String id, @RequestParam boolean monitor) {
        return certService.setExpiryTracking(id, monitor);
    }

    /**
     * Gets the associated CSR for a certificate
     * @param id certificate id
     * @return the CSR
     */
    @Operation(summary = "Get the CSR associated with the certificate specified by the provided ID", hidden = false)
    @GetMapping("/{id}/csr")
    public Optional<CertificateRequest> getCsrForCert(@PathVariable("id") String id) {
        // A 404 here means the certificate does not exist. The 404 below means it exists but has
        // no linked CSR.
        Optional<CertManCertificate> cert = certService.findById(id);
        if (cert.isEmpty())
        {
            throw new ResponseStatusException(HttpStatus.NOT_FOUND, "There is no certificate with ID " + id);
        }

        // A null or zero-length CSR ID means no CSR is linked. A whitespace-only ID still goes on
        // to the lookup.
        if ((cert.get().getCsrId() != null) && (!(cert.get().getCsrId().length() == 0)))
        {
            return certService.getCsrData(cert.get().getCsrId());
        }
        else
        {
            throw new ResponseStatusException(HttpStatus.NOT_FOUND, "There is no CSR data for certificate with ID " + id);
        }
    }

    /**
     * Gets the PKCS12 data for a certificate
     * @param id certificate id
     * @return the PKCS12 data
     */
    @Operation(summary = "Get the PKCS12 data associated with the certificate specified by the provided ID", hidden = false)
    @GetMapping("/{id}/p12")
    public String getP12DataForCert(@PathVariable("id") String id) {
        return certService.getP12Data(id);
    }

    /**
     * Gets the JKS data for a certificate
     * @param id certificate id
     * @return the JKS data
     */
    @Operation(summary = "Get the JKS data associated with the certificate specified by the provided ID", hidden = false)
    @GetMapping("/{id}/jks")
    public String getJksDataForCert(@PathVariable("id") String id) {
        return certService.getJksData(id);
    }

    /**
     * Gets the PEM data for a certificate
     * @param id certificate id
     * @return the PEM data
     */
    @Operation(summary = "Get the PEM data associated with the certificate specified by the provided ID", hidden = false)
    @GetMapping("/{id}/pem")
    public String getPemDataForCert(@PathVariable("id") String id) {

        // Differs from /clearpem only by passing false instead of true.
        return certService.getPemData(id, false);
    }

    /**
     * Gets the clear PEM data for a certificate
     * @param id certificate id
     * @return the PEM data
     */
    @Operation(summary = "Get the Clear PEM data associated with the certificate specified by the provided ID", hidden = false)
    @GetMapping("/{id}/clearpem")
    public String getClearPemDataForCert(@PathVariable("id") String id) {

        return certService.getPemData(id, true);
    }

    /**
     * Gets the certificate and its chain as a PKCS7
     * @param id certificate id
     * @return the PKCS7 data
     */
    @Operation(summary = "Get the Certificate and chain as a PKCS7", hidden = false)
    @GetMapping("/{id}/p7")
    public String getP7ChainForCert(@PathVariable("id") String id) {

        return certService.getP7ChainData(id, true);
    }

    /**
     * Updates the certificate extra details
     * @param details Extra details to set
     * @return New certificate details if successful
     */
    @Operation(summary = "Update a certificate's extra details", hidden = false)
    @PostMapping("/updatedetails")
    public CertManCertificate updateDetails(@RequestBody UpdateCertExtraDetailsApi details) {
        // The certificate ID comes from the body, not the path, so the body must carry both the ID
        // and the new details.
        return certService.updateCertExtraDetails(details.getId(), details.getExtraDetails());
    }

    /**
     * Updates the certificate extra emails
     * @param details Extra details to set - the Extra emails field
     * @return New certificate details if successful
     */
    @Operation(summary = "Update a certificate's extra emails", hidden = false)
    @PostMapping("/updateemails")
    public CertManCertificate updateEmails(@RequestBody UpdateCertExtraEmailsApi details) {
        return certService.updateCertExtraEmails(details.getId(), details.getExtraEmails());
    }
}
