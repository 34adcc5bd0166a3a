/*
 * Builds the text to be signed from a query string: parameters are split into a map and rejoined
 * as key=value pairs in ascending key order, with nothing between pairs.
 */
package com.prirevan.hhlt.common.sign;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class GenerateSig {
	/**
	 * 生成签名原文
	 */
	public static String generateSignPre(String paramString) {
		String[] paramArr = paramString.split("&");

		Map<String, String> paramPairs = new HashMap<String, String>();
		for (String item : paramArr) {
			String[] keyValueArr = item.split("=");

			// A pair with no '=' or with more than one gets an empty value, and a repeated key
			// keeps its last value; "b=2&a" becomes "a=b=2".
			if (keyValueArr.length == 2) {
				paramPairs.put(keyValueArr[0], keyValueArr[1]);
			} else {
				paramPairs.put(keyValueArr[0], "");
			}
		}

		return sortMap2String(paramPairs);
	}

	public static String sortMap2String(Map<String, String> originMap) {
		StringBuilder sb = new StringBuilder();
		Object[] keys = originMap.keySet().toArray();

		Arrays.sort(keys);
		int len = keys.length;

		for (int i = 0; i < len; i++) {
			sb.append(keys[i]).append("=").append(originMap.get(keys[i]));
		}
		return sb.toString();
	}

}
