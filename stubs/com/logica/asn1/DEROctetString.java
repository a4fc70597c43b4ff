// Stands in for Logica's ASN.1 type: Bouncy Castle's DEROctetString.
package com.logica.asn1;

public class DEROctetString extends org.bouncycastle.asn1.DEROctetString {

	public DEROctetString(byte[] octets) {
		super(octets);
	}
}
