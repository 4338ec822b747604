/*
 * Reports the default locale as text, and its first two characters.
 */
package com.alvenor.awards.utils;

import java.util.Locale;

public class LocaleUtil {
	public static String getLocale() {
		return Locale.getDefault().toString();
	}

	public static String getLanguage() {
		// For a locale of "ko_KR" this gives "ko".
		return getLocale().substring(0,2);
	}

}
