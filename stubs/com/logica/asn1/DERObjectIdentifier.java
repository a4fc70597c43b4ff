// Stands in for Logica's ASN.1 type: Bouncy Castle's ASN1ObjectIdentifier.
package com.logica.asn1;

public class DERObjectIdentifier extends org.bouncycastle.asn1.ASN1ObjectIdentifier {

	public DERObjectIdentifier(String id) {
		super(id);
	}
}
