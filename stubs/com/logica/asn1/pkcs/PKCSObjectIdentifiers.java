// Stands in for Logica's PKCS object identifiers.
package com.logica.asn1.pkcs;

import com.logica.asn1.DERObjectIdentifier;

public interface PKCSObjectIdentifiers {

	DERObjectIdentifier contentType = new DERObjectIdentifier("1.2.840.113549.1.9.3");

	DERObjectIdentifier messageDigest = new DERObjectIdentifier("1.2.840.113549.1.9.4");

	DERObjectIdentifier signingTime = new DERObjectIdentifier("1.2.840.113549.1.9.5");

	DERObjectIdentifier digestedData = new DERObjectIdentifier("1.2.840.113549.1.7.5");
}
