package com.dorvetix.control;

/**
 * "GETQUEUE <type>": the files waiting in a queue, one "<name>\t<bytes>\t<modified ms>" line
 * each. Type 0 is the local delivery queue (spool/local), 1 the SMS queue (spool/message).
 */
public class GetQueue extends Session.Request
{
	public int m_iQueueType = 0;

	public GetQueue(int iQueueType)
	{
		m_iQueueType = iQueueType;
	}

	public String getCommand(Session ses)
	{
		return new StringBuffer("GETQUEUE ").append(m_iQueueType).toString();
	}
}
