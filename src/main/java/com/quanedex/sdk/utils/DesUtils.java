/*
 * Builds one encrypting and one decrypting cipher from the seed at construction, and every call
 * reuses them. encrypt turns the cipher bytes into lowercase hex; decrypt parses two hex digits
 * per byte before deciphering.
 */
package com.quanedex.sdk.utils;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * DES with a key made from the seed; the cipher text is written as hex. Keeps saved passwords
 * out of plain sight in the preferences.
 */
public class DesUtils {
	private Cipher encryptCipher;
	private Cipher decryptCipher;

	public DesUtils(String seed) {
		try {
			javax.crypto.SecretKey key = SecretKeyFactory.getInstance("DES")
					.generateSecret(new DESKeySpec(seed.getBytes(StandardCharsets.UTF_8)));
			encryptCipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
			encryptCipher.init(Cipher.ENCRYPT_MODE, key);
			decryptCipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
			decryptCipher.init(Cipher.DECRYPT_MODE, key);
		} catch (Exception e) {
			throw new IllegalArgumentException(e);
		}
	}

	public String encrypt(String text) throws Exception {
		StringBuilder hex = new StringBuilder();
		for (byte b : encryptCipher.doFinal(text.getBytes(StandardCharsets.UTF_8))) {
			// %02x always writes two digits per byte; for example, byte -1 becomes "ff" and byte
			// 10 becomes "0a".
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}

	public String decrypt(String hex) throws Exception {
		// With an odd-length string the last digit is not read. A non-hex pair throws
		// NumberFormatException, and cipher text that was not made with this key usually fails at
		// doFinal.
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return new String(decryptCipher.doFinal(bytes), StandardCharsets.UTF_8);
	}
}
