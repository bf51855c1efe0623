package com.misario.pki.acme.model.error;

import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;

/**
 * Builds an ACME problem response whose title is acmeError without the ACME error URN prefix, e.g.
 * "urn:ietf:params:acme:error:badNonce" gives "badNonce". acmeError must not be null.
 */
public class ProblemResponseBuilder {
    public static ResponseEntity<ProblemDocument> build(HttpStatus status,
                                                        String acmeError,
                                                        String detail,
                                                        String instanceUri) {

        ProblemDocument problem = new ProblemDocument();

        // ACME errors are URNs, so type + acmeError are the same
        problem.setType(acmeError);

        // Human-friendly title
        problem.setTitle(acmeError.replace("urn:ietf:params:acme:error:", ""));

        problem.setStatus(status.value());
        problem.setDetail(detail);
        problem.setInstance(instanceUri);

        problem.setAcmeError(acmeError);

        // RFC 8555 clients read the error type only from this content type
        return ResponseEntity.status(status).contentType(MediaType.APPLICATION_PROBLEM_JSON)
                .body(problem);
    }
}
