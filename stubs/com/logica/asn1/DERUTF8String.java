// Stands in for Logica's ASN.1 type: Bouncy Castle's DERUTF8String.
package com.logica.asn1;

public class DERUTF8String extends org.bouncycastle.asn1.DERUTF8String {

	public DERUTF8String(String string) {
		super(string);
	}
}
