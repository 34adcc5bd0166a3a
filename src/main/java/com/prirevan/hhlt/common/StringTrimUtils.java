/*
 * Shortens text for display: trim("abcdef", 3) gives "abc...", so a result can be maxLen + 3
 * characters long.
 */
package com.prirevan.hhlt.common;

public class StringTrimUtils {

	/**
	 * 截断过长的文字：超过 maxLen 个字符时取前 maxLen 个字符并加 "..."；null 或空字符串返回 ""
	 */
	public static String trim(String str, int maxLen) {
		if (str == null || str.length() == 0) {
			return "";
		}
		if (str.length() <= maxLen) {
			return str;
		}
		return str.substring(0, maxLen) + "...";
	}
}
