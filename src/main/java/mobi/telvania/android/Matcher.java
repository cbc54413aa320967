/*
 * Checks text against fixed rules: blank, an email address using Android's pattern, an 11-digit
 * mobile number starting with 1, a string of digits and dashes, and a six-digit postcode. Every
 * method except isBlank throws on a null argument.
 */
package mobi.telvania.android;

import android.util.Patterns;

import java.util.regex.Pattern;

public final class Matcher {

	private static final Pattern MOBILE = Pattern.compile("^1\\d{10}$");

	/**
	 * Digits and '-' only; the '*' accepts the empty string.
	 */
	private static final Pattern PHONE = Pattern.compile("^[\\d-]*$");

	private static final Pattern POSTCODE = Pattern.compile("^\\d{6}$");

	public static final boolean isBlank(String value) {
		if(value == null) {
			return true;
		}
		return value.trim().length() == 0;
	}

	public static final boolean isEmail(String cs) {
		return Patterns.EMAIL_ADDRESS.matcher(cs).matches();
	}

	public static final boolean isMobile(String cs) {
		return MOBILE.matcher(cs).matches();
	}

	public static final boolean isPhone(String cs) {
		return PHONE.matcher(cs).matches();
	}

	public static final boolean isPostCode(String cs) {
		return POSTCODE.matcher(cs).matches();
	}

	/**
	 * The value is trimmed first, so " 123456 " passes here even though the one-argument form
	 * rejects it. With empty true, a value that is blank or only whitespace also passes.
	 */
	public static final boolean isPostCode(String cs, boolean empty) {
		cs = cs.trim();
		return empty && "".equals(cs) ? true : POSTCODE.matcher(cs).matches();
	}
}
