/*
 * Encrypts and decrypts UTF-8 text with AES under a key derived from a seed string. encrypt draws
 * a fresh random IV, puts it ahead of the cipher text and hex-encodes both; decrypt splits the
 * first 16 bytes back off as the IV, so only a string made by encrypt with the same seed decrypts.
 */
package com.lanvero.ereader.utils;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-128 (CBC, PKCS5 padding) of text under a key made from a seed: the first 16 bytes of the
 * seed's SHA-256. The result is hex: a random 16-byte IV, then the cipher text.
 */
public class SimpleCrypto {

	public static String encrypt(String seed, String clear) throws Exception {
		byte[] iv = new byte[16];
		new SecureRandom().nextBytes(iv);
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, key(seed), new IvParameterSpec(iv));
		return toHex(iv) + toHex(cipher.doFinal(clear.getBytes("UTF-8")));
	}

	public static String decrypt(String seed, String encrypted) throws Exception {
		byte[] all = toBytes(encrypted);
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, key(seed), new IvParameterSpec(all, 0, 16));
		// The hex input must hold more than 16 bytes (32 hex digits); everything after the IV is
		// cipher text.
		return new String(cipher.doFinal(all, 16, all.length - 16), "UTF-8");
	}

	private static SecretKeySpec key(String seed) throws Exception {
		// Only the first 16 bytes of the 32-byte SHA-256 digest are kept, which gives an AES-128
		// key; the same seed always gives the same key.
		byte[] hash = MessageDigest.getInstance("SHA-256").digest(seed.getBytes("UTF-8"));
		return new SecretKeySpec(Arrays.copyOf(hash, 16), "AES");
	}

	private static String toHex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			// Masking with 0xff turns a negative byte such as -1 into 255, printed as FF.
			sb.append(String.format("%02X", b & 0xff));
		}
		return sb.toString();
	}

	private static byte[] toBytes(String hex) {
		// An odd-length string loses its last digit because length / 2 rounds down; for example,
		// 33 digits give 16 bytes.
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return bytes;
	}
}
