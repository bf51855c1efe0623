/*
 * MongoDB document in "certificaterequestmsgs" that serves as a queue entry between this server
 * and a Microsoft CA agent; the agent writes its outcome into the same document.
 */
package com.misario.pki.certman.model.agent;

import java.util.Date;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * A message to the CA agent of a Microsoft CA: issue the CSR with a template, or revoke a serial
 * number. The agent of the CA named by caConfig takes it (PENDING to PROCESSING) and answers with
 * COMPLETE (and the certificate for an issue) or FAILED with a statusMessage.
 */
@Document(collection = "certificaterequestmsgs")
@Getter
@Setter
@NoArgsConstructor
public class CertificateRequestMsg {
    /**
     * Values of requestType.
     */
    public static final String ISSUE = "ISSUE";
    public static final String REVOKE = "REVOKE";
    /**
     * Values of status.
     */
    public static final String PENDING = "PENDING";
    public static final String COMPLETE = "COMPLETE";
    public static final String FAILED = "FAILED";

    @Id
    private String id;
    private String requestType;
    /**
     * Holds the same host\CA name string as MicrosoftCA.caConfig, which names the CA whose agent
     * takes the message.
     */
    private String caConfig;
    private String msTemplateName;
    private String csr;
    private String serialNumber;
    /**
     * Numeric revocation reason, meaningful for REVOKE messages.
     */
    private int reason;
    private Date requestTime;
    private String status;
    private String statusMessage;
    private String certificate;
}
