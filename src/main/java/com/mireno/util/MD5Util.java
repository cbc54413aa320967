/*
 * Turns a string's UTF-8 bytes or a file's whole content into an MD5 digest written as 32
 * lower-case hex digits. Both entry points take a fresh digest from newDigest, feed it every byte,
 * then hand the 16-byte result to toHex.
 */
package com.mireno.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digests as 32 lower-case hex digits.
 */
public class MD5Util {

	private static final char[] HEX = "0123456789abcdef".toCharArray();

	/**
	 * MD5 of the string's UTF-8 bytes.
	 */
	public static String toMD5(String text) {
		MessageDigest md = newDigest();
		return toHex(md.digest(text.getBytes(StandardCharsets.UTF_8)));
	}

	/**
	 * MD5 of the file's content, or null when the file cannot be read.
	 */
	public static String toFileMD5(String filePath) {
		MessageDigest md = newDigest();
		byte[] buffer = new byte[8192];
		// The file is read in 8 KB chunks, so it never has to fit in memory. A missing or
		// unreadable file gives null rather than an exception.
		try (InputStream in = new FileInputStream(filePath)) {
			int len;
			while ((len = in.read(buffer)) != -1) {
				md.update(buffer, 0, len);
			}
		} catch (IOException e) {
			return null;
		}
		return toHex(md.digest());
	}

	private static MessageDigest newDigest() {
		try {
			return MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String toHex(byte[] bytes) {
		char[] out = new char[bytes.length * 2];
		for (int i = 0; i < bytes.length; i++) {
			// The mask drops the sign bits that the shift copies in. For byte 0xA5 (-91), (-91 >>
			// 4) & 0x0f is 0x0a, giving 'a', and the low nibble gives '5', so the text is "a5".
			out[i * 2] = HEX[(bytes[i] >> 4) & 0x0f];
			out[i * 2 + 1] = HEX[bytes[i] & 0x0f];
		}
		return new String(out);
	}
}
