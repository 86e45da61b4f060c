package com.lanvero.ereader.utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Input format checks for the account screens, and MD5.
 */
public class StringUtils {

	private static final String EMAIL = "[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}";
	private static final String USERNAME = "[A-Za-z][A-Za-z0-9_]{3,19}";
	private static final String PASSWORD = "[A-Za-z0-9_]{6,16}";

	/** An email, or a user name: a letter then 3 to 19 letters, digits or '_'. */
	public static boolean checkLoginUsername(String account) {
		return account != null && (checkEmail(account) || account.matches(USERNAME));
	}

	/** 6 to 16 letters, digits or '_'. */
	public static boolean checkPassword(String password) {
		return password != null && password.matches(PASSWORD);
	}

	public static boolean checkEmail(String email) {
		return email != null && email.matches(EMAIL);
	}

	/** MD5 of the UTF-8 bytes as 32 lower-case hex digits. */
	public static String md5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		} catch (java.io.UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}
}
