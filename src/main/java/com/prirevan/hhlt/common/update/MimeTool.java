/*
 * Maps a file's extension to a MIME type through the platform MimeTypeMap.
 */
package com.prirevan.hhlt.common.update;

import java.io.File;

import android.webkit.MimeTypeMap;

public class MimeTool {

	/**
	 * 按扩展名取文件的 MIME 类型，.apk 为安装包类型，未知扩展名返回通配类型
	 */
	public static String getMIMEType(File file) {
		String name = file.getName();
		int dot = name.lastIndexOf('.');
		// "Update.APK" yields "apk" after lowercasing, while a name without a dot or ending in a
		// dot yields an empty extension.
		String ext = dot < 0 ? "" : name.substring(dot + 1).toLowerCase();
		if ("apk".equals(ext)) {
			return "application/vnd.android.package-archive";
		}
		String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
		return type == null ? "*/*" : type;
	}
}
