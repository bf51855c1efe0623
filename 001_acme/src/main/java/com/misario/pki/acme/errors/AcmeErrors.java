/*
 * Defines the ACME error type URNs used as the type of problem responses. Each is built by
 * appending a type name to the urn:ietf:params:acme:error: prefix from the ACME standard.
 */
package com.misario.pki.acme.errors;

/*
Once a client receives an error from the ACME Server,
it should stop trying (except for a new-nonce command) as it may cause a loop
 */
public class AcmeErrors {
    // Error base string
    public static final String AcmeError = "urn:ietf:params:acme:error:";

    /**
     * For example, ServerInternalErr becomes urn:ietf:params:acme:error:serverInternal. The
     * controller uses it for unimplemented commands, and uses the bare prefix AcmeError for
     * unconfigured or disabled aliases.
     */
    public static final String ServerInternalErr = AcmeError + "serverInternal";
    public static final String MalformedErr = AcmeError + "malformed";
    public static final String BadNonceErr = AcmeError + "badNonce";
    public static final String BadCSRErr = AcmeError + "badCSR";
    public static final String AgreementReqErr = AcmeError + "agreementRequired";
    public static final String ExternalAccountReqErr = AcmeError + "externalAccountRequired";
    public static final String ConnectionErr = AcmeError + "connection";
    public static final String UnauthorizedErr = AcmeError + "unauthorized";
    public static final String InvalidContactErr = AcmeError + "invalidContact";
    public static final String UnsupportedContactErr = AcmeError + "unsupportedContact";

    /**
     * These codes follow the same prefix-plus-type pattern. BadSignatureAlgorithm has the same
     * form but lacks the Err suffix of the other names.
     */
    public static final String AccountDoesNotExistErr = AcmeError + "accountDoesNotExist";
    public static final String BadRevocationReasonErr = AcmeError + "badRevocationReason";
    public static final String AlreadyRevokedErr = AcmeError + "alreadyRevoked";
    public static final String OrderNotReadyErr = AcmeError + "orderNotReady";
    public static final String BadPublicKeyErr = AcmeError + "badPublicKey";
    public static final String RejectedIdentifierErr = AcmeError + "rejectedIdentifier";
    public static final String BadSignatureAlgorithm = AcmeError + "badSignatureAlgorithm";
}
