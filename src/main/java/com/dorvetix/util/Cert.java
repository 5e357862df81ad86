package com.dorvetix.util;

/**
 * The SSL certificate of one domain: the subject fields it was made with and the name of its PEM
 * file under <root>/conf/cert.
 */
public class Cert
{
	public String DomainName = "";
	public String x509pem = "";
	public int days = 365;
	public int PrivateKeyLen = 1024;
	public String commonName = "";
	public String countryName = "";
	public String stateOrProvinceName = "";
	public String localityName = "";
	public String organizationName = "";
	public String organizationalUnitName = "";
}
