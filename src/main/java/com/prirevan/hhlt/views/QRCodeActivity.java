package com.prirevan.hhlt.views;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;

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

/**
 * 扫描二维码（屏幕高度不超过 1000 像素时由主界面打开；更高的屏幕用 CaptureActivity）。
 * 识别的图片由意图参数 CaptureActivity.EXTRA_IMAGE_PATH 给出；识别出的文本以 "lastResult" 交给
 * QRCodeResultActivity。没有图片或图片中没有二维码时提示并关闭。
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
	 * 识别完成：有结果时打开结果界面，否则提示未发现二维码。两种情况都关闭本界面。
	 */
	private void onDecoded(String text) {
		if (text == null) {
			Toast.makeText(this, "未发现二维码", Toast.LENGTH_SHORT).show();
		} else {
			Intent intent = new Intent(this, QRCodeResultActivity.class);
			intent.putExtra(CaptureActivity.EXTRA_LAST_RESULT, text);
			startActivity(intent);
		}
		finish();
	}

	/**
	 * 用 zxing 识别图片中的二维码，返回其文本；没有二维码时返回 null。透明像素按白底处理，与屏幕或纸上看到的一致
	 * （本应用生成的二维码图片背景是透明的）。
	 */
	private static String decode(Bitmap bitmap) {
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
