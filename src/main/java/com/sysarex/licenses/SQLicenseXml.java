package com.sysarex.licenses;

/**
 * A licence as the vendor signs it: the XML, its signed control hash, and where it came from (10 file, 5 online).
 */
public class SQLicenseXml {

	public int type;
	public String xml;
	public byte[] hash;
}
