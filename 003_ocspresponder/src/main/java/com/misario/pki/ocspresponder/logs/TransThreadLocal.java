/*
 * Keeps one TransactionId per thread, so log lines can be tagged without passing the id around.
 */
package com.misario.pki.ocspresponder.logs;

public class TransThreadLocal
{
	public static final ThreadLocal transThreadLocal = new ThreadLocal();

	public static void SetTransId(TransactionId trans)
	{
		transThreadLocal.set(trans);
	}

	public static void Unset()
	{
		transThreadLocal.remove();
	}

	public static TransactionId GetTransId()
	{
		// The ThreadLocal is untyped, so the value is cast on the way out.
		return (TransactionId)transThreadLocal.get();
	}
}
