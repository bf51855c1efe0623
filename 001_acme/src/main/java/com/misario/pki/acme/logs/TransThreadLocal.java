/*
 * Keeps one TransactionId per thread for log prefixes; Unset clears it so a reused pooled thread
 * doesn't carry a stale id.
 */
package com.misario.pki.acme.logs;

public class TransThreadLocal {

    public static final ThreadLocal transThreadLocal = new ThreadLocal();

    public static void SetTransId(TransactionId trans) {
        transThreadLocal.set(trans);
    }

    public static void Unset() {
        transThreadLocal.remove();
    }

    public static TransactionId GetTransId() {
        return (TransactionId) transThreadLocal.get();
    }
}
