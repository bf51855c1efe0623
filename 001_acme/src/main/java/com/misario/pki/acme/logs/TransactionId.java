/*
 * Names one transaction for log lines and records its start time when it is constructed.
 */
package com.misario.pki.acme.logs;

import java.util.Date;

public class TransactionId {

    String m_transactionId = "No Trans Id";

    Date m_startTime = new Date();

    public TransactionId(String transId) {
        if(transId != null && transId.length() != 0) {
            m_transactionId = transId;
        }
        else {
            // A null or empty id is replaced by System.nanoTime() divided by 100, so the
            // constructor always overwrites the default value.
            m_transactionId = "" + System.nanoTime()/100;
        }
    }

    public String getTransId() {
        return m_transactionId;
    }

    public String toString() { return m_transactionId; }

}
