package com.dorvetix.filter;

import java.util.ArrayList;
import java.util.Date;

public class Filter
{
	public int FilterIndex = 0;
	public String Id = "";
	public Date ModifyTime = new Date();
	public String Name = "";
	// Cond, all of which must hold
	public ArrayList alCond = new ArrayList();
	// Action, applied in order
	public ArrayList alAction = new ArrayList();
	// go on with the next filter after this one matched
	public boolean bContinue = false;
	public boolean bEnable = true;
}
