package com.misario.pki.acme.controllers;

import com.misario.pki.acme.errors.AcmeErrors;
import com.misario.pki.acme.errors.AcmeException;
import com.misario.pki.acme.logs.KLogger;
import com.misario.pki.acme.logs.TransThreadLocal;
import com.misario.pki.acme.logs.TransactionId;
import com.misario.pki.acme.model.SignedJson;
import com.misario.pki.acme.model.db.AcmeAccount;
import com.misario.pki.acme.model.error.ProblemResponseBuilder;
import com.misario.pki.acme.service.AcmeConfigService;
import com.misario.pki.acme.service.AcmeService;
import com.misario.pki.acme.utils.JSON;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

/*
Notes on KID

When an ACME server creates an account, it generates a URL for that account.
This will be the "kid" value in future transactions.

The account URL should remain invariant.
 */

@RestController
@RequestMapping("")
public class AcmeController {

    /**
     * Maps an alias to its service id and reports whether that alias is enabled; a null service id
     * means the alias is not configured.
     */
    @Autowired
    AcmeConfigService settings;

    @Autowired
    AcmeService acmeService;

    @RequestMapping(value="/*", method={RequestMethod.GET, RequestMethod.POST})
    public ResponseEntity<?> handleGetDirectory(HttpServletRequest request) {

        String alias = null;

        try {
            alias = acmeService.getAlias(request);
            if(settings.getServiceIdFromAlias(alias) == null){
                throw new AcmeException(HttpStatus.NOT_FOUND, AcmeErrors.AcmeError, "The alias requested (" + alias + ") is not configured.");
            }
        } catch (AcmeException e) {
            // Status and ACME code come from the exception, so an unconfigured alias yields 404.
            return ProblemResponseBuilder.build(e.getStatus(), e.getAcmeErrorCode(), "Could not parse the alias from the URL. " + e.getMessage(), request.getServletPath());
        }

        // A configured but disabled alias is answered with 503, and the caller's address is
        // logged.
        if(!settings.getServiceEnabled(alias)) {
            KLogger.Write("directory called from: " + request.getRemoteAddr() + " but ACME service is not enabled", KLogger.LOG_LEVEL_ERROR);
            return ProblemResponseBuilder.build(HttpStatus.SERVICE_UNAVAILABLE, AcmeErrors.AcmeError, "Could not parse the alias from the URL. directory called from: " + request.getRemoteAddr() + " but ACME service is not enabled", request.getServletPath());
        }

        return acmeService.getDirectory(alias, request);
    }

    @RequestMapping(value="/**", method={RequestMethod.GET, RequestMethod.POST})
    public ResponseEntity<?> processRequest(@RequestBody Optional<SignedJson> acmeRequestOpt, HttpServletRequest request) {

        try{
            String alias = acmeService.getAlias(request);
            String acmeServiceId = settings.getServiceIdFromAlias(alias);

            if(acmeServiceId == null){
                throw new AcmeException(HttpStatus.NOT_FOUND, AcmeErrors.AcmeError, "The alias requested (" + alias + ") is not configured.");
            }

            String command = acmeService.getCommand(request);

            if(!settings.getServiceEnabled(alias)) {
                KLogger.Write(command + " called from: " + request.getRemoteAddr() + " but ACME service is not enabled", KLogger.LOG_LEVEL_ERROR);
                throw new AcmeException(HttpStatus.SERVICE_UNAVAILABLE, AcmeErrors.AcmeError, command + " called from: " + request.getRemoteAddr() + " but ACME service is not enabled");
            }

            // Matches case-insensitively, so NEW-NONCE also gets a nonce. This runs before the
            // body check because a nonce request needs no signed body. The switch below matches
            // case-sensitively, so New-Order falls to the default branch.
            if(command.compareToIgnoreCase("new-nonce") == 0){
                return acmeService.getNonce(alias, request);
            }

            // Any other request without a body gets the directory rather than an error.
            if(acmeRequestOpt.isEmpty()){
                return acmeService.getDirectory(alias, request);
            }

            // Each signed request gets a fresh transaction id on this thread.
            TransThreadLocal.SetTransId(new TransactionId(""));

            SignedJson acmeRequest = acmeRequestOpt.get();

            JSON protectedData;
            JSON payloadData;
            String ipAddress;
            JSON jwk;
            String kid;
            String nonce;
            String url;
            ipAddress = request.getRemoteAddr();

            // Parse the message parameters
            try{
                protectedData = acmeService.getProtectedData(acmeRequest);
                payloadData = acmeService.getPayloadData(acmeRequest);

                jwk = acmeService.getJwk(protectedData);
                kid = acmeService.getKid(protectedData);
                nonce = acmeService.getNonce(protectedData);
                url = acmeService.getUrl(protectedData);

                // Log the message details
                acmeService.logMessage(alias, payloadData.toString(), protectedData.toString(), ipAddress, request);
            }catch(Exception e){
                // Any failure while decoding or extracting fields, including an AcmeException, is
                // replaced by a 400 malformed error with the original message appended.
                throw new AcmeException(HttpStatus.BAD_REQUEST, AcmeErrors.MalformedErr, "Unable to parse the message. " + e.getMessage());
            }

            // Checks
            acmeService.checkJwkAndKid(jwk, kid);
            // These checks run before any account lookup, so a bad nonce or URL is rejected
            // without reading account data. checkUrl receives the url from the protected header
            // together with the command taken from the request path.
            acmeService.checkNonce(nonce);
            acmeService.checkUrl(url, command);

            // The account returned here is the one the signature is verified against, and the one
            // passed to new-order, revoke-cert and acct.
            AcmeAccount account = acmeService.getAccount(command, kid, jwk);

            // Check that the signature is OK.
            acmeService.verifySignature(acmeRequest, account);

            // Now process the command
            switch(command) {
                // Only new-acct receives the service id, protected header, JWK and client address.
                // Order, authz, challenge, finalize and cert receive the kid instead of the
                // account object.
                case "new-acct" -> {
                    //'new-acct'
                    return acmeService.getNewAccount(alias, acmeServiceId, protectedData, payloadData, jwk, kid, ipAddress);
                }
                case "new-order" -> {
                    // 'new-order'
                    return acmeService.getNewOrder(alias, payloadData, account);
                }
                case "order" -> {
                    // 'order'
                    return acmeService.getOrder(alias, request, kid);
                }
                case "authz-v3" -> {
                    // 'authz-v3'
                    return acmeService.getAuthorizations(alias, request, payloadData, kid);
                }
                case "chall-v3" -> {
                    // 'chall-v3'
                    return acmeService.getChallenge(alias, request, payloadData, kid);
                }
                case "finalize" -> {
                    // 'finalize'
                    return acmeService.finalize(alias, request, payloadData, kid);
                }
                case "cert" -> {
                    // 'cert'
                    return acmeService.getCert(alias, request, kid);
                }
                case "revoke-cert" -> {
                    // 'revoke-cert'
                    return acmeService.revokeCert(alias, payloadData, account);
                }
                case "acct" -> {
                    // 'acct'
                    return acmeService.getAccount(alias, payloadData, account);
                }
                // Recognised but unsupported commands return 501 with the serverInternal code,
                // distinct from the 400 given to unknown commands.
                case "renewal-info", "key-change" -> {
                    // 'renewal-info', 'key-change'
                    throw new AcmeException(HttpStatus.NOT_IMPLEMENTED, AcmeErrors.ServerInternalErr, "The " + command + " command is not implemented");
                }
                default -> {
                    throw new AcmeException(HttpStatus.BAD_REQUEST, AcmeErrors.MalformedErr, "Unrecognised command: " + command);
                }
            }
        }catch(AcmeException e){
            // Only AcmeException is caught here. The method declares no checked exceptions, so any
            // checked exception from the service calls must be an AcmeException, while runtime
            // exceptions propagate to Spring. The exception was already logged when constructed,
            // so this log line adds the request path.
            KLogger.Write("An exception occured for a call to " + request.getServletPath() + " Error: " + e.toString(), KLogger.LOG_LEVEL_ERROR);
            KLogger.WriteTextLog("<-- Returning: <" + e.getStatus() + ", " + e.getMessage() + ">", KLogger.LOG_LEVEL_DEBUG);
            return ProblemResponseBuilder.build(e.getStatus(), e.getAcmeErrorCode(), e.getMessage(), request.getServletPath());
        }
    }
}
