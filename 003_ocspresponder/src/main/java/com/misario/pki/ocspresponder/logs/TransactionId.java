/*
 * Wraps a transaction id string and generates a time-based one when given none; toString returns
 * it for log prefixes.
 */
package com.misario.pki.ocspresponder.logs;

import java.util.Date;

public class TransactionId
{
	String  m_transactionId = "No Trans Id";
	Date m_startTime = new Date();

	public TransactionId(String transId)
	{
		if (transId == null || transId.length() == 0)
		{
			// nanoTime divided by 100; for example, 123456789 becomes "1234567".
			m_transactionId = "" + System.nanoTime() / 100L;
		}
		else
		{
			m_transactionId = transId;
		}
	}

	public String getTransId()
	{
		return m_transactionId;
	}

	@Override
	public String toString()
	{
		return m_transactionId;
	}
}
