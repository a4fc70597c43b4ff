// Stands in for the bank's PKI client manager: the signing device is the PKCS#12 file named by pki.token, opened with pki.pin.
package cz.kb.pki.client.manager;

import com.logica.security.device.VirtualDevice;

import java.io.File;

public class PKIManagerKB {

	public boolean isDeviceInstalled() {
		String token = System.getProperty("pki.token");
		return token != null && new File(token).isFile();
	}

	public VirtualDevice getSigningCryptoDevice() throws Exception {
		if (!isDeviceInstalled()) {
			throw new IllegalStateException("No signing device is installed");
		}
		return new VirtualDevice(System.getProperty("pki.token"), System.getProperty("pki.pin", ""));
	}
}
