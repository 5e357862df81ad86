/*
 * Makes an RSA key pair and a self-signed X.509 certificate from a Cert's fields with Bouncy
 * Castle, and writes both in PEM form to one file. CreateCert does all the work; log appends each
 * outcome to an optional log file.
 */
package com.dorvetix.util;

import java.io.File;
import java.io.FileWriter;
import java.io.StringWriter;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Makes a domain's SSL key and self-signed certificate.
 */
public class CertManager
{
	/**
	 * Writes an RSA key of PrivateKeyLen bits and a certificate valid for c.days days, both PEM,
	 * into pemPath. Returns 0 when done, 1 when the key, certificate or file could not be made.
	 * Each result is appended to logPath when one is given.
	 */
	public int CreateCert(String pemPath,String logPath,Cert c)
	{
		try
		{
			KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
			kpg.initialize(c.PrivateKeyLen,new SecureRandom());
			KeyPair kp = kpg.generateKeyPair();

			X500NameBuilder nb = new X500NameBuilder(BCStyle.INSTANCE);
			// Subject parts are added in the order C, ST, L, O, OU, CN.
			nb.addRDN(BCStyle.C,c.countryName);
			nb.addRDN(BCStyle.ST,c.stateOrProvinceName);
			nb.addRDN(BCStyle.L,c.localityName);
			nb.addRDN(BCStyle.O,c.organizationName);
			nb.addRDN(BCStyle.OU,c.organizationalUnitName);
			nb.addRDN(BCStyle.CN,c.commonName);
			X500Name subject = nb.build();

			long lNow = System.currentTimeMillis();
			Date dFrom = new Date(lNow);
			// The long cast keeps the milliseconds from overflowing int: 365 days is
			// 31,536,000,000 ms, while an int product overflows past 24 days.
			Date dTo = new Date(lNow+(long)c.days*24L*3600L*1000L);
			// Issuer and subject are the same name, which makes the certificate self-signed; the
			// serial is the current time in milliseconds.
			JcaX509v3CertificateBuilder cb = new JcaX509v3CertificateBuilder(subject,BigInteger.valueOf(lNow),dFrom,dTo,subject,kp.getPublic());
			X509Certificate x509 = new JcaX509CertificateConverter().getCertificate(
				cb.build(new JcaContentSignerBuilder("SHA256withRSA").build(kp.getPrivate())));

			StringWriter sw = new StringWriter();
			JcaPEMWriter pw = new JcaPEMWriter(sw);
			// The private key is written ahead of the certificate in the same text.
			pw.writeObject(kp.getPrivate());
			pw.writeObject(x509);
			pw.close();

			File f = new File(pemPath);
			// A bare file name has no parent, so no directory is created in that case.
			if(f.getParentFile()!=null)
				f.getParentFile().mkdirs();
			FileWriter fw = new FileWriter(f);
			fw.write(sw.toString());
			fw.close();
			log(logPath,new StringBuffer("create cert for ").append(c.commonName).append(" in ").append(pemPath).append(": ok").toString());
			return 0;
		}
		catch(Exception e)
		{
			log(logPath,new StringBuffer("create cert for ").append(c.commonName).append(" in ").append(pemPath).append(": ").append(e.toString()).toString());
			return 1;
		}
	}

	private static void log(String logPath,String msg)
	{
		if(logPath==null || logPath.equals(""))
			return;
		try
		{
			FileWriter fw = new FileWriter(logPath,true);
			// Each entry is the date, a tab and the message, ending in CRLF; a failed log write is
			// printed, not passed on.
			fw.write(new StringBuffer().append(new Date().toString()).append("\t").append(msg).append("\r\n").toString());
			fw.close();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
}
