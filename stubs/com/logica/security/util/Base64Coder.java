// Stands in for Logica's Base64 coder: java.util.Base64, strict in decoding.
package com.logica.security.util;

import java.util.Base64;

public class Base64Coder {

	public static byte[] encode(byte[] data) {
		return Base64.getEncoder().encode(data);
	}

	public static byte[] decode(byte[] data) {
		return Base64.getDecoder().decode(data);
	}
}
