// Stands in for Logica's software crypto device; opened on a PKCS#12 file it stands in for the user's signing card.
package com.logica.security.device;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.X509Certificate;

public class VirtualDevice {

	private PrivateKey key;

	private X509Certificate certificate;

	public VirtualDevice() {
	}

	public VirtualDevice(String file, String pin) throws GeneralSecurityException, IOException {
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(file)) {
			store.load(in, pin.toCharArray());
		}
		String alias = store.aliases().nextElement();
		key = (PrivateKey) store.getKey(alias, pin.toCharArray());
		certificate = (X509Certificate) store.getCertificate(alias);
	}

	public byte[] digestData(byte[] data, String algorithm) throws GeneralSecurityException {
		return MessageDigest.getInstance(algorithm).digest(data);
	}

	public byte[] sign(byte[] data) throws GeneralSecurityException {
		Signature signature = Signature.getInstance("SHA256withRSA");
		signature.initSign(key);
		signature.update(data);
		return signature.sign();
	}

	public X509Certificate getCertificate() {
		return certificate;
	}
}
