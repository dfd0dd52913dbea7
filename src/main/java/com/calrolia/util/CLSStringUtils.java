/*
 * String helpers.
 */
package com.calrolia.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class CLSStringUtils {

	private CLSStringUtils() {
	}

	public static boolean isStringNullOrEmpty(String text) {
		return text == null || text.isEmpty();
	}

	/**
	 * @return the first part of text that matches regexp, or "" when none does
	 */
	public static String substringByRegexp(String text, String regexp) {
		Matcher matcher = Pattern.compile(regexp).matcher(text);
		return matcher.find() ? matcher.group() : "";
	}

}
