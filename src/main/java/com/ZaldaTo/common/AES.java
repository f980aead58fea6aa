/*
 * Encrypts and decrypts protocol strings. encrypt and decrypt each build a fresh Cipher through
 * cipher, so no state is shared between calls.
 */
package com.ZaldaTo.common;

import android.util.Base64;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Protocol cipher: AES/ECB/PKCS5Padding, the 16 key bytes being the MD5 of the key string (UTF-8),
 * so any key string works as it is. Ciphertext travels as Base64 without line breaks.
 */
public class AES {

	/** Returns null if the text cannot be encrypted. */
	public static String encrypt(String key, String text) {
		try {
			// Text is encoded as UTF-8 before encryption, and decrypt decodes with the same
			// charset. A null key or null text throws inside the try and yields null.
			return Base64.encodeToString(cipher(Cipher.ENCRYPT_MODE, key).doFinal(text.getBytes(Constants.UTF_8)), Base64.NO_WRAP);
		} catch (Exception e) {
			return null;
		}
	}

	/** Returns null if the text is not Base64 or does not decrypt with this key. */
	public static String decrypt(String key, String text) {
		try {
			// A wrong key normally fails the padding check in doFinal, so it ends in the catch and
			// gives null.
			return new String(cipher(Cipher.DECRYPT_MODE, key).doFinal(Base64.decode(text, Base64.DEFAULT)), Constants.UTF_8);
		} catch (Exception e) {
			return null;
		}
	}

	private static Cipher cipher(int mode, String key) throws GeneralSecurityException {
		// MD5 always gives 16 bytes, so the key is AES-128 whatever the key string's length. A
		// 3-character key and a 100-character key both become 16 bytes.
		byte[] keyBytes = MessageDigest.getInstance("MD5").digest(key.getBytes(Constants.UTF_8));
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(keyBytes, "AES"));
		return cipher;
	}
}
