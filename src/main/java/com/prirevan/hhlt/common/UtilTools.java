/*
 * Small app and device helpers: blank checks, the app's external storage folder, file and folder
 * creation, the clipboard, the version code and the main-thread network policy. The methods are
 * static and independent of each other.
 */
package com.prirevan.hhlt.common;

import java.io.File;
import java.io.IOException;

import android.content.Context;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Build;
import android.os.Environment;
import android.os.StrictMode;

import com.prirevan.hhlt.views.MainApp;

public class UtilTools {

	/**
	 * null 或 "" 为空
	 */
	public static boolean isNullOrEmpty(String str) {
		// Whitespace is not empty, so " " gives false.
		return str == null || str.length() == 0;
	}

	/**
	 * 应用在外部存储上的根目录（应用的 external files 目录），以 "/" 结尾
	 */
	public static String getAppExternalPath() {
		File dir = null;
		MainApp app = MainApp.getInstance();
		if (app != null) {
			dir = app.getExternalFilesDir(null);
		}
		// getExternalFilesDir returns null when external storage is unavailable, and the app
		// instance can also be missing. Both cases use the same folder, built by hand.
		if (dir == null) {
			dir = new File(Environment.getExternalStorageDirectory(),
					"Android/data/com.prirevan.hhlt/files");
		}
		return dir.getAbsolutePath() + "/";
	}

	/**
	 * 创建目录（包括上级目录）
	 */
	public static boolean createDirectory(String path) {
		File dir = new File(path);
		// Also true when the folder already exists. A plain file at the path makes mkdirs fail,
		// which gives false.
		return dir.isDirectory() || dir.mkdirs();
	}

	/**
	 * 外部存储是否可用
	 */
	public static boolean existSDCard() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * 创建文件，失败返回 null
	 */
	public static File createFile(String fullPath) {
		File file = new File(fullPath);
		try {
			// An existing file is returned as it is. A missing parent folder makes createNewFile
			// throw, which gives null.
			if (file.exists() || file.createNewFile()) {
				return file;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 复制文字到剪贴板
	 */
	@SuppressWarnings("deprecation")
	public static boolean copyText(String text, Context context) {
		try {
			android.text.ClipboardManager clipboard = (android.text.ClipboardManager) context
					.getSystemService(Context.CLIPBOARD_SERVICE);
			clipboard.setText(text);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * 应用的版本号 versionCode
	 */
	@SuppressWarnings("deprecation")
	public static int getVersion(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (NameNotFoundException e) {
			e.printStackTrace();
			return 0;
		}
	}

	/**
	 * 允许在主线程访问网络：应用在界面线程和广播接收器里直接调用 RestHelper
	 */
	public static void initStrictMode() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			// The thread policy belongs to one thread and is copied from the current one. Only
			// network access changes, and only for the calling thread.
			StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder(StrictMode
					.getThreadPolicy()).permitNetwork().build());
		}
	}
}
