/*
 * Static helpers for defaulting null or empty strings, converting HTML, checking simple input, and
 * turning a map into JSON text.
 */
package com.alvenor.awards.utils;

import android.os.Build;
import android.text.Html;
import android.text.Spanned;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class StringUtil {

	/**
	 * Only null is actually replaced, since an empty string is already returned as "".
	 */
	public static String evl(String item) {
		if( item == null || "".equals(item)) return "";
		else return item;
	}

	/**
	 * Also treats "null" in any letter case as missing; for example, evl("NULL", "-") returns "-".
	 */
	public static String evl(String data, String alt){
		if( data == null || "".equals(data) || "null".equals(data.toLowerCase())) return alt;
		else{
			return data;
		}
	}

	/**
	 * Unlike evl, an empty string passes through unchanged; only null and "null" in any letter
	 * case are replaced by alt.
	 */
	public static String nvl(String data, String alt){
		if(data == null || "null".equals(data.toLowerCase())) return alt;
		else{
			return data;
		}
	}

	public static boolean isEmpty(String str){
		if( str == null || "".equals(str)) {
			return true;
		}
		return false;
	}

	/**
	 * API 버전에 맞추어 fromHtml 호출을 분기.
	 * html 이 null 이면 null 반환.
	 */
	public static Spanned changeStringFromHtml(String html) {
		if (html != null) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
			} else {
				return Html.fromHtml(html);
			}
		}
		return null;
	}

	public static boolean isValidEmail(String str) {
		boolean valid = false;
		// java.util.regex.Pattern 사용
		String regex = "[\\w\\~\\-\\.]+@[\\w\\~\\-]+(\\.[\\w\\~\\-]+)+";
		Pattern p = Pattern.compile(regex);
		Matcher m = p.matcher(str.trim());

		if(m.matches()) {
			valid = true;
		}

		return valid;
	}

	public static boolean isValidAuthNum(String str) {
		// Requires exactly four digits: "0123" passes, while "123" and "12a4" fail.
		if( str != null && str.length() == 4 && isDigits(str)){
			return true;
		}else{
			return false;
		}
	}

	public static boolean isDigits(String str) {
		return str != null && str.matches("\\d+");
	}

	/**
	 * Returns null for a null map, or when the conversion throws.
	 */
	public static String toString(Map<String, String> map) {
		String jsonStr = null;

		if(map != null) {
			try {
				JSONObject jsonObj = new JSONObject(map);

				jsonStr = jsonObj.toString();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return jsonStr;
	}

	/**
	 * Only null becomes ""; the text "null" is kept, unlike in the two-argument nvl.
	 */
	public static String nvl(String str) {
		return str == null ? "" : str;
	}
}
