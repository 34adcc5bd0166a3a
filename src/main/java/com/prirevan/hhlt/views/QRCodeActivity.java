package com.prirevan.hhlt.views;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.client.android.CaptureActivity;
import com.google.zxing.common.HybridBinarizer;
import com.prirevan.hhlt.R;
import com.prirevan.hhlt.common.JsonHelper;
import com.prirevan.hhlt.common.UtilTools;
import com.prirevan.hhlt.models.MDevice;
import com.prirevan.hhlt.models.MPoi;
import com.prirevan.hhlt.models.MRoute;
import com.prirevan.hhlt.models.MShortUrl;
import com.prirevan.hhlt.rest.HostServer;

import org.json.JSONException;

/**
 * 扫描二维码（屏幕高度不超过 1000 像素时由主界面打开；更高的屏幕用 CaptureActivity）。
 * 识别的图片由意图参数 CaptureActivity.EXTRA_IMAGE_PATH 给出；识别出的文本由 openScanResult 打开（本应用的短网址在
 * 地图上打开，其它文本以 "lastResult" 交给 QRCodeResultActivity）。没有图片或图片中没有二维码时提示并关闭。
 */
public class QRCodeActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.baseSetContentView(R.layout.qrcode, "扫描二维码", R.drawable.qrcode_toptitle);

		final String path = getIntent().getStringExtra(CaptureActivity.EXTRA_IMAGE_PATH);
		if (path == null) {
			Toast.makeText(this, "没有可扫描的图片", Toast.LENGTH_SHORT).show();
			finish();
			return;
		}

		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				Bitmap bitmap = BitmapFactory.decodeFile(path);
				return bitmap == null ? null : decode(bitmap);
			}

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				onDecoded(result);
			}
		}.execute();
	}

	/**
	 * 识别完成：有结果时打开它（openScanResult），否则提示未发现二维码并关闭本界面。
	 */
	private void onDecoded(String text) {
		if (text == null) {
			Toast.makeText(this, "未发现二维码", Toast.LENGTH_SHORT).show();
			finish();
		} else {
			openScanResult(this, text);
		}
	}

	/**
	 * 打开扫描结果，然后关闭扫描界面。本应用短网址服务器（HostServer.getShorturlserver()）的短网址在地图上打开它所指的
	 * 地址点（PoiType 为二维码地址点）、路线（来自二维码）或定位器；其它文本，以及已过期或找不到的短网址，交给
	 * QRCodeResultActivity 显示。CaptureActivity 识别出的文本也由这里打开。
	 */
	public static void openScanResult(final Activity activity, final String text) {
		if (!text.startsWith(HostServer.getShorturlserver())) {
			showResult(activity, text);
			return;
		}
		new AsyncTask<Void, Void, MShortUrl>() {
			@Override
			protected MShortUrl doInBackground(Void... params) {
				try {
					HttpURLConnection conn = (HttpURLConnection) new URL(text).openConnection();
					try {
						if (conn.getResponseCode() != 200) {
							return null;
						}
						BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
						StringBuilder sb = new StringBuilder();
						String line;
						while ((line = reader.readLine()) != null) {
							sb.append(line);
						}
						reader.close();
						return JsonHelper.parseObject(sb.toString(), MShortUrl.class);
					} finally {
						conn.disconnect();
					}
				} catch (Exception e) {
					e.printStackTrace();
					return null;
				}
			}

			@Override
			protected void onPostExecute(MShortUrl shortUrl) {
				super.onPostExecute(shortUrl);
				Intent intent = null;
				try {
					intent = shortUrl == null ? null : getMapIntent(activity, shortUrl);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if (intent == null) {
					showResult(activity, text);
				} else {
					activity.startActivity(intent);
					activity.finish();
				}
			}
		}.execute();
	}

	/** 短网址所指对象的地图界面；没有所指对象时为 null */
	private static Intent getMapIntent(Activity activity, MShortUrl shortUrl) throws JSONException {
		String detail = shortUrl.getRelatedDetailJson();
		if (UtilTools.isNullOrEmpty(detail) || shortUrl.getUrlType() == null) {
			return null;
		}
		Intent intent = new Intent(activity, BaiduMapActivity.class);
		switch (shortUrl.getUrlType()) {
		case PoiLocation:
		case PoiCategory:
			MPoi poi = JsonHelper.parseObject(detail, MPoi.class);
			poi.setPoiType(MPoi.POI_TYPE_QRCODE);
			intent.putExtra("MapType", BaiduMapActivity.MAP_TYPE_POI);
			intent.putExtra("Poi", poi);
			break;
		case Route:
			MRoute route = JsonHelper.parseObject(detail, MRoute.class);
			route.setFromQrCode(true);
			intent.putExtra("MapType", BaiduMapActivity.MAP_TYPE_ROUTE);
			intent.putExtra("Route", route);
			intent.putExtra("UserAvatar", route.getUserAvatar());
			intent.putExtra("IsCustomAvatar", route.getIsCustomAvatar());
			break;
		default:
			intent.putExtra("MapType", BaiduMapActivity.MAP_TYPE_TERMINAL);
			intent.putExtra("Terminal", JsonHelper.parseObject(detail, MDevice.class));
			break;
		}
		return intent;
	}

	private static void showResult(Activity activity, String text) {
		Intent intent = new Intent(activity, QRCodeResultActivity.class);
		intent.putExtra(CaptureActivity.EXTRA_LAST_RESULT, text);
		activity.startActivity(intent);
		activity.finish();
	}

	/**
	 * 用 zxing 识别图片中的二维码，返回其文本；没有二维码时返回 null。透明像素按白底处理，与屏幕或纸上看到的一致
	 * （本应用生成的二维码图片背景是透明的）。
	 */
	public static String decode(Bitmap bitmap) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int[] pixels = new int[width * height];
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
		for (int i = 0; i < pixels.length; i++) {
			int a = pixels[i] >>> 24;
			if (a != 0xff) {
				int r = ((pixels[i] >> 16) & 0xff) * a / 255 + 255 - a;
				int g = ((pixels[i] >> 8) & 0xff) * a / 255 + 255 - a;
				int b = (pixels[i] & 0xff) * a / 255 + 255 - a;
				pixels[i] = 0xff000000 | (r << 16) | (g << 8) | b;
			}
		}

		BinaryBitmap binaryBitmap = new BinaryBitmap(new HybridBinarizer(
				new RGBLuminanceSource(width, height, pixels)));
		Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
		hints.put(DecodeHintType.POSSIBLE_FORMATS, EnumSet.of(BarcodeFormat.QR_CODE));
		hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
		try {
			Result result = new MultiFormatReader().decode(binaryBitmap, hints);
			return result.getText();
		} catch (ReaderException e) {
			return null;
		}
	}
}
