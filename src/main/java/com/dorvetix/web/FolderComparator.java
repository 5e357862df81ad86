/*
 * Orders Folder objects by ascending FolderIndex. Equal indexes compare as 0, and non-Folder
 * arguments throw ClassCastException.
 */
package com.dorvetix.web;

import java.util.Comparator;

/**
 * Sort Folder Object
 *
 */
public class FolderComparator implements Comparator{

  public FolderComparator(){
  }

  public int compare(Object element1, Object element2) {
	Folder f1 = (Folder)element1;
	Folder f2 = (Folder)element2;
	
	if (f1.FolderIndex > f2.FolderIndex)
	{
	  return 1;
	}
	else if (f1.FolderIndex == f2.FolderIndex)
	{
	  return 0;
	}
	else
	{
	  return -1;
	}
 }

}
