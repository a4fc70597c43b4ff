// Stands in for Baltimore JCrypto's utilities: Unicode here is UTF-16BE.
package com.baltimore.jcrypto.utils;

import java.nio.charset.StandardCharsets;

public class Utils {

	public static byte[] toUnicodeBytes(String str) {
		return str.getBytes(StandardCharsets.UTF_16BE);
	}

	public static String toUnicodeString(byte[] data) {
		return new String(data, StandardCharsets.UTF_16BE);
	}
}
