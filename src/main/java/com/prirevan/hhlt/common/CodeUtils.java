/*
 * Packs hex-digit strings into BCD bytes, tests characters for CJK script or punctuation, and
 * turns GeoPoint lists into "lon,lat;lon,lat" text and back. The methods are static and share no
 * state. For well-formed input, encodeLinearCoordinates and decodelinearCoordinates undo each
 * other.
 */
package com.prirevan.hhlt.common;

import java.util.ArrayList;
import java.util.List;

import com.baidu.platform.comapi.basestruct.GeoPoint;

/**
 * BCD packing for the position packet, and the text form of coordinate lists.
 */
public class CodeUtils {

	/**
	 * 把字符串压缩成 BCD 码：每两个字符一个字节，高半字节在前。字符按十六进制取值（0-9、A-F），
	 * 奇数长度时在前面补 0，例如 "123" -> 0x01 0x23，"87654321E" -> 0x08 0x76 0x54 0x32 0x1E。
	 */
	public static byte[] str2Bcd(String str) {
		// An odd length gets its leading 0 here, so every byte below takes exactly two characters.
		if (str.length() % 2 != 0) {
			str = "0" + str;
		}
		byte[] result = new byte[str.length() / 2];
		for (int i = 0; i < result.length; i++) {
			int high = nibble(str.charAt(2 * i));
			int low = nibble(str.charAt(2 * i + 1));
			// Example: "1A" packs high 1 and low 10 into the single byte 0x1A. A character that is
			// not hex, such as the 'Z' in "1Z", counts as 0 and gives 0x10.
			result[i] = (byte) ((high << 4) | low);
		}
		return result;
	}

	private static int nibble(char c) {
		int value = Character.digit(c, 16);
		return value < 0 ? 0 : value;
	}

	/**
	 * 是否是中文字符
	 */
	public static boolean IsChinese(char c) {
		// Besides ideographs, full-width letters and punctuation such as '，' or '—' also count,
		// because whole punctuation blocks are tested.
		Character.UnicodeBlock ub = Character.UnicodeBlock.of(c);
		return ub == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS
				|| ub == Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS
				|| ub == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A
				|| ub == Character.UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION
				|| ub == Character.UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS
				|| ub == Character.UnicodeBlock.GENERAL_PUNCTUATION;
	}

	/**
	 * 坐标列表编码：每个点为 "经度E6,纬度E6"，点之间用 ";" 分隔，
	 * 例如 "116404000,39915000;116414000,39925000"。空列表为 ""。
	 * 数值是原样的 int，所以圆形围栏第二个存放半径的点也能原样还原。
	 */
	public static String encodeLinearCoordinates(List<GeoPoint> points) {
		StringBuilder sb = new StringBuilder();
		if (points == null) {
			return "";
		}
		for (GeoPoint point : points) {
			if (sb.length() > 0) {
				sb.append(';');
			}
			sb.append(point.getLongitudeE6()).append(',').append(point.getLatitudeE6());
		}
		return sb.toString();
	}

	/**
	 * 坐标列表解码，格式见 encodeLinearCoordinates。null 或空字符串得到空列表，
	 * 无法解析的点被跳过。返回的列表可以修改。
	 */
	public static List<GeoPoint> decodelinearCoordinates(String encoded) {
		List<GeoPoint> points = new ArrayList<GeoPoint>();
		if (encoded == null || encoded.trim().length() == 0) {
			return points;
		}
		// split drops trailing empty items. An empty middle item, like the one in "a;;b", splits
		// into one part and is skipped.
		for (String item : encoded.split(";")) {
			String[] parts = item.split(",");
			if (parts.length != 2) {
				continue;
			}
			try {
				int lonE6 = Integer.parseInt(parts[0].trim());
				int latE6 = Integer.parseInt(parts[1].trim());
				points.add(new GeoPoint(latE6, lonE6));
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
		return points;
	}
}
