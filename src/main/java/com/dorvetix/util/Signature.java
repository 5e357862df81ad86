package com.dorvetix.util;

/**
 * One named signature of a user, kept by UserSignature.
 */
public class Signature
{
	public String name = "";
	public String content = "";
}
