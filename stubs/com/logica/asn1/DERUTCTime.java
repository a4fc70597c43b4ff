// Stands in for Logica's ASN.1 type: Bouncy Castle's DERUTCTime.
package com.logica.asn1;

public class DERUTCTime extends org.bouncycastle.asn1.DERUTCTime {

	public DERUTCTime(java.util.Date time) {
		super(time);
	}
}
