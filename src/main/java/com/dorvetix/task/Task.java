/*
 * Base for queued jobs; ids join a class-wide counter and current milliseconds, e.g. counter 3 at
 * 1234 gives "31234".
 */
package com.dorvetix.task;

public abstract class Task{	
	private static int m_iNo=0;
	protected boolean m_bProcess=false;
	public String m_Id="";
	
	public Task(){
		m_Id=new StringBuffer().append(m_iNo).append(String.valueOf(System.currentTimeMillis())).toString();		
		m_iNo++;
	}
	
	public abstract void process();

	public boolean getProcessState(){
		return m_bProcess;		
	}	
}
