/*
 * Looks up the user interface strings in the resource bundle com/calrolia/localization.
 */
package com.calrolia;

import java.util.ResourceBundle;

public class CLSLocalization {

	public static String getString(String key) {
		return ResourceBundle.getBundle("com.calrolia.localization").getString(key);
	}

}
