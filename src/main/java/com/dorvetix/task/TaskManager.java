/*
 * Keeps pending tasks in a list and runs or removes them by id; a task leaves the list after
 * processing only when it reports itself processed.
 */
package com.dorvetix.task;

import java.util.ArrayList;

public class TaskManager{	
	
	public ArrayList m_alTask=new ArrayList();

	public void save(){}
	
	public void load(){}
	
	/**
	 * Unknown ids give null, which ArrayList.remove leaves as no change.
	 */
	public void delTask(String [] ids){
		if(ids==null) return;		
		Task tk=null;
		for(int i=0;i<ids.length;i++){
			tk=findTask(ids[i]);
			m_alTask.remove(tk);
		}		
	}
	
	public synchronized void processTask(String [] ids){
		if(ids==null) return;		
		Task tk=null;
		for(int i=0;i<ids.length;i++){
			tk=findTask(ids[i]);
			if(tk==null) continue;
			tk.process();
			if(tk.getProcessState()) m_alTask.remove(tk);
		}		
	}
	
	public synchronized Task findTask(String Id){	
		Task tk=null;
		for(int i=0;i<m_alTask.size();i++){
			tk=(Task)m_alTask.get(i);
			if(tk.m_Id.equals(Id)) return tk;
		}
		return null;
	}
	
}
