/*
 * Issues and revokes certificates without calling the CA itself. Each request is saved to the
 * repository as a PENDING message, and the same record is then polled until the CA agent marks it
 * COMPLETE or FAILED. requestCert and revokeCert fill in only the fields their request needs. send
 * adds the CA config, the time and the status, inserts the record and waits on the record id that
 * insert returns, so the agent's answer must land on that same record.
 */
package com.misario.pki.certman.service.ca;

import com.misario.pki.certman.model.agent.CertificateRequestMsg;
import com.misario.pki.certman.model.ca.microsoftca.MicrosoftCA;
import com.misario.pki.certman.repositories.CertificateRequestMsgRepository;
import com.misario.pki.certman.utils.CertUtils;
import com.misario.pki.certman.utils.KLogger;

import java.util.Date;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.web.server.ResponseStatusException;

/**
 * Issues and revokes through a Microsoft CA. The CA is not called directly: a message is left in
 * certificaterequestmsgs for the CA agent beside it, and its answer is awaited.
 */
@Service
public class MicrosoftCertificateService {

    /**
     * With a 250 ms poll this allows at most about 240 reads of the record before the request is
     * given up.
     */
    private static final long ANSWER_TIMEOUT_MS = 60 * 1000;
    private static final long POLL_MS = 250;

    @Autowired
    private CertificateRequestMsgRepository messages;

    /**
     * Returns the certificate field exactly as the agent wrote it into the completed record; the
     * CSR is passed through unchanged.
     */
    public String requestCert(MicrosoftCA ca, String csr) {
        CertificateRequestMsg msg = new CertificateRequestMsg();
        msg.setRequestType(CertificateRequestMsg.ISSUE);
        msg.setMsTemplateName(ca.getMsTemplateName());
        msg.setCsr(csr);
        return send(ca, msg).getCertificate();
    }

    public void revokeCert(MicrosoftCA ca, String serialNumber, String reason) {
        CertificateRequestMsg msg = new CertificateRequestMsg();
        msg.setRequestType(CertificateRequestMsg.REVOKE);
        msg.setSerialNumber(serialNumber);
        // The reason text goes out as its numeric code, so "Key Compromise" is sent as 1 and
        // unknown text as 0.
        msg.setReason(CertUtils.RevocationReasonIdFromString(reason));
        send(ca, msg);
    }

    /** Leaves the message for the agent and waits for its answer; a refusal or no answer gives 422. */
    private CertificateRequestMsg send(MicrosoftCA ca, CertificateRequestMsg msg) {
        msg.setCaConfig(ca.getCaConfig());
        msg.setRequestTime(new Date());
        msg.setStatus(CertificateRequestMsg.PENDING);
        // The id has to come from the saved record, because every poll below looks the message up
        // by it.
        String id = messages.insert(msg).getId();
        long deadline = System.currentTimeMillis() + ANSWER_TIMEOUT_MS;
        try {
            while (System.currentTimeMillis() < deadline) {
                // The sleep comes before each read, so if the deadline passes during a sleep, one
                // last read still happens.
                Thread.sleep(POLL_MS);
                // If the record has been removed, orElseThrow ends the wait with a
                // NoSuchElementException rather than a 422.
                CertificateRequestMsg answer = messages.findById(id).orElseThrow();
                if (CertificateRequestMsg.COMPLETE.equals(answer.getStatus())) {
                    return answer;
                }
                if (CertificateRequestMsg.FAILED.equals(answer.getStatus())) {
                    KLogger.Write("Microsoft CA " + ca.getCaConfig() + " refused the " + msg.getRequestType() + " request. " + answer.getStatusMessage(), KLogger.LOG_LEVEL_ERROR);
                    throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, "The Microsoft CA " + ca.getCaConfig() + " refused the request. " + answer.getStatusMessage());
                }
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag; an interrupted wait then falls through and is handled
            // like a timeout.
            Thread.currentThread().interrupt();
        }
        // Removes the unanswered request, so an agent started later finds nothing pending for a
        // caller that has already been given an error.
        messages.deleteById(id);
        KLogger.Write("No CA agent answered the " + msg.getRequestType() + " request for Microsoft CA " + ca.getCaConfig(), KLogger.LOG_LEVEL_ERROR);
        throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, "No CA agent answered for the Microsoft CA " + ca.getCaConfig() + ". Check that its agent is running");
    }
}
