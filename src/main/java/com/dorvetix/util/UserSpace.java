package com.dorvetix.util;

public class UserSpace
{
	public int iTotalSize = 0;
	public int iUsedSize = 0;
	public int iUnusedSize = 0;
	
	public int iPrecUsedSize = 0;
	public int iPrecUnusedSize = 0;
	
	public int iMsgNum = 0;
	public int iTotalMsg = 0;
	
	// Returns 1 if the size limit is exceeded, 2 if the message count limit is exceeded, otherwise 0; a negative limit means unlimited
	public int judgeMore(long newtotalsize,int newtotalnum)
	{		
		if((iTotalSize < 0 && iTotalMsg < 0))
			return 0;
		
		if(iTotalSize < 0 && newtotalnum <= iTotalMsg)
			return 0;
		
		if(newtotalsize <= iTotalSize && iTotalMsg < 0)
			return 0;
			
		// Size is checked before count, so with both limits set, a request over both returns 1.
		if(iTotalSize >= 0 && newtotalsize > iTotalSize)
			return 1;
		
		if(newtotalnum > iTotalMsg)
			return 2;
		
		return 0;
	}
}
