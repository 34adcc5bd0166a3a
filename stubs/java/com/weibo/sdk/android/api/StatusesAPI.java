/*
 * Stand-in for the Sina Weibo Android SDK's com.weibo.sdk.android.api.StatusesAPI (an outside SDK
 * that no registry serves). upload() posts nothing to a server: it checks the post the way the
 * service does (valid token, text present and at most 140 characters, picture readable and at
 * most 5 MB), reads the picture, keeps the last accepted post in static fields a test can read
 * (lastText, lastPicture), and answers the listener on the caller's thread.
 */
package com.weibo.sdk.android.api;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.WeiboException;
import com.weibo.sdk.android.net.RequestListener;

public class StatusesAPI extends WeiboAPI {
	private static final int MAX_TEXT_LENGTH = 140;
	private static final long MAX_PIC_SIZE = 5 * 1024 * 1024;

	/** Text of the last accepted post, or null. */
	public static volatile String lastText;
	/** Bytes of its picture as read when it was posted, or null. */
	public static volatile byte[] lastPicture;

	public StatusesAPI(Oauth2AccessToken accessToken) {
		super(accessToken);
	}

	/**
	 * Posts a status with a picture. lat and lon are optional coordinates; the stand-in's answer
	 * does not carry them.
	 */
	public void upload(String content, String file, String lat, String lon, RequestListener listener) {
		if (!checkToken(listener)) {
			return;
		}
		if (content == null || content.trim().length() == 0) {
			listener.onError(new WeiboException("{\"error_code\":20008,\"error\":\"content is null!\"}"));
			return;
		}
		if (content.length() > MAX_TEXT_LENGTH) {
			listener.onError(new WeiboException("{\"error_code\":20012,\"error\":\"Text too long, please input text less than 140 characters!\"}"));
			return;
		}
		File pic = new File(file == null ? "" : file);
		if (!pic.isFile()) {
			listener.onIOException(new FileNotFoundException(file));
			return;
		}
		if (pic.length() > MAX_PIC_SIZE) {
			listener.onError(new WeiboException("{\"error_code\":20006,\"error\":\"Image size too large.\"}"));
			return;
		}
		byte[] bytes;
		try {
			bytes = readFile(pic);
		} catch (IOException e) {
			listener.onIOException(e);
			return;
		}
		lastText = content;
		lastPicture = bytes;
		try {
			// Only id, idstr, created_at, text and uid are set; the service answers with a full
			// status that also holds the author's user object and the uploaded picture's URLs.
			JSONObject status = new JSONObject();
			long id = System.currentTimeMillis();
			status.put("id", id);
			status.put("idstr", String.valueOf(id));
			status.put("created_at", new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US).format(new Date(id)));
			status.put("text", content);
			status.put("uid", uidOf(mAccessToken));
			listener.onComplete(status.toString());
		} catch (JSONException e) {
			listener.onError(new WeiboException(e.getMessage()));
		}
	}

	private static byte[] readFile(File file) throws IOException {
		InputStream in = new FileInputStream(file);
		try {
			byte[] bytes = new byte[(int) file.length()];
			int off = 0;
			while (off < bytes.length) {
				int n = in.read(bytes, off, bytes.length - off);
				if (n < 0) {
					throw new IOException("short read: " + file);
				}
				off += n;
			}
			return bytes;
		} finally {
			in.close();
		}
	}
}
