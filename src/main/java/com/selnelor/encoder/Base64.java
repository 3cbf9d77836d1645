package com.selnelor.encoder;

/**
 * Base64 text of a byte array, standard alphabet with padding.
 */
public class Base64 {

	public static String encodeBytes(byte[] source) {
		// An empty array gives an empty string; a null source throws NullPointerException.
		return java.util.Base64.getEncoder().encodeToString(source);
	}
}
