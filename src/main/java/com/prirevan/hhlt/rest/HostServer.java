/*
 * Builds every server address from one host and two ports held in JVM system properties. Each
 * public method appends a fixed path segment to the same HTTP root. The location center uses the
 * bare host with its own port.
 */
package com.prirevan.hhlt.rest;

/**
 * 服务器地址
 * <p>
 * The host comes from the system property "hhlt.host" (default 127.0.0.1), the HTTP port from
 * "hhlt.port" (default 18080) and the location packet port from "hhlt.netport" (default 18081).
 * The values are read on every call, so a changed property takes effect at once.
 */
public class HostServer {
	private static final String DEFAULT_HOST = "127.0.0.1";
	private static final int DEFAULT_PORT = 18080;
	private static final int DEFAULT_NET_PORT = 18081;

	private static String getHost() {
		return System.getProperty("hhlt.host", DEFAULT_HOST);
	}

	private static String getHttpRoot() {
		// Integer.getInteger falls back to DEFAULT_PORT when the property is missing or cannot be
		// parsed as an integer. The root always ends with a slash, so the path methods append
		// their segments without one.
		return "http://" + getHost() + ":" + Integer.getInteger("hhlt.port", DEFAULT_PORT) + "/";
	}

	/**
	 * REST 服务地址，以 "/" 结尾，服务路径直接拼接在后面
	 */
	public static String getRestServiceUrl() {
		return getHttpRoot() + "rest/";
	}

	/**
	 * 网站地址（头像等）
	 */
	public static String getWebServerURL() {
		return getHttpRoot() + "web/";
	}

	/**
	 * 图片数据服务器地址
	 */
	public static String getDevelopDataserver() {
		return getHttpRoot() + "data/";
	}

	/**
	 * 短网址服务器地址
	 */
	public static String getShorturlserver() {
		return getHttpRoot() + "s/";
	}

	/**
	 * 地址解析（逆地理编码）服务地址，参数 "?output=json&location=纬度,经度" 直接拼接在后面
	 */
	public static String getGeocoderUrl() {
		return getHttpRoot() + "geocoder";
	}

	/**
	 * 位置数据接收中心 IP
	 */
	public static String getNetCenterIP() {
		return getHost();
	}

	/**
	 * 位置数据接收中心端口
	 */
	public static int getNetCenterPort() {
		return Integer.getInteger("hhlt.netport", DEFAULT_NET_PORT);
	}
}
