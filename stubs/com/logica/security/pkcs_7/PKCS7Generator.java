// Stands in for Logica's PKCS#7 generator: DigestedData, and SignedData made with the device's key and certificate.
package com.logica.security.pkcs_7;

import com.logica.security.device.VirtualDevice;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.DigestedData;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.cms.SignedData;
import org.bouncycastle.asn1.cms.SignerIdentifier;
import org.bouncycastle.asn1.cms.SignerInfo;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.Certificate;

public class PKCS7Generator {

	private static final AlgorithmIdentifier SHA256 = new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256);

	private final VirtualDevice device;

	private final ASN1EncodableVector signedAttributes = new ASN1EncodableVector();

	private ASN1ObjectIdentifier contentType = CMSObjectIdentifiers.data;

	public PKCS7Generator(VirtualDevice device) {
		this.device = device;
	}

	public String getDigestAlgorithm() {
		return "SHA-256";
	}

	public void addSignedAttribute(ASN1ObjectIdentifier oid, ASN1Encodable value) {
		if (PKCSObjectIdentifiers.pkcs_9_at_contentType.equals(oid)) {
			contentType = (ASN1ObjectIdentifier) value;
		}
		signedAttributes.add(new Attribute(oid, new DERSet(value)));
	}

	public byte[] getDigestedMessage(byte[] data, boolean detached) throws Exception {
		DigestedData digested = new DigestedData(SHA256, content(CMSObjectIdentifiers.data, data, detached), device.digestData(data, getDigestAlgorithm()));
		return new ContentInfo(CMSObjectIdentifiers.digestedData, digested).getEncoded(ASN1Encoding.DER);
	}

	public byte[] getSignedMessage(byte[] data, boolean detached) throws Exception {
		DERSet attributes = signedAttributes.size() > 0 ? new DERSet(signedAttributes) : null;
		byte[] signature = device.sign(attributes != null ? attributes.getEncoded(ASN1Encoding.DER) : data);
		Certificate certificate = Certificate.getInstance(device.getCertificate().getEncoded());
		SignerInfo signer = new SignerInfo(new SignerIdentifier(new IssuerAndSerialNumber(certificate)), SHA256, attributes,
				new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption, DERNull.INSTANCE), new DEROctetString(signature), null);
		SignedData signed = new SignedData(new DERSet(SHA256), content(contentType, data, detached), new DERSet(certificate), null, new DERSet(signer));
		return new ContentInfo(CMSObjectIdentifiers.signedData, signed).getEncoded(ASN1Encoding.DER);
	}

	private static ContentInfo content(ASN1ObjectIdentifier type, byte[] data, boolean detached) {
		return new ContentInfo(type, detached ? null : new DEROctetString(data));
	}
}
