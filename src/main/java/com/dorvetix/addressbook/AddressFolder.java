package com.dorvetix.addressbook;

import java.util.ArrayList;

public class AddressFolder
{
	public String m_id = "";
	public String Name = "";
	// Address entries held directly in this folder
	public ArrayList alAddress = new ArrayList();
	// sub folders (AddressFolder)
	public ArrayList alFolder = new ArrayList();

	/**
	 * Looks up an entry by name in this folder only, not in its sub folders.
	 */
	public Address findCurAddress(String name)
	{
		Address tempAddr = null;
		int iSize = alAddress.size();
		for (int k = 0; k < iSize; k++)
		{
			tempAddr = (Address) alAddress.get(k);
			if (tempAddr.Name.equals(name))
				return tempAddr;
		}
		return null;
	}
}
