/*
 * Stand-in for zxing's Android scanner screen, com.google.zxing.client.android.CaptureActivity
 * (the camera app, which no registry serves as a library). The camera is a device and is not
 * rebuilt: instead of reading camera frames, this screen decodes a QR code, with the real
 * com.google.zxing:core (MultiFormatReader over an RGBLuminanceSource), from an image file whose
 * path it is handed in the String extra "image_path" (EXTRA_IMAGE_PATH).
 *
 * A decoded text is returned the way the app reads a scan result: this screen sets it in the String
 * extra "lastResult" as its own RESULT_OK result and hands it to the app's
 * QRCodeActivity.openScanResult, which opens it (the app's short URLs on the map, other text in
 * QRCodeResultActivity) and finishes this screen. When there is no image, or no QR code is found in it, it
 * shows a toast and finishes with RESULT_CANCELED.
 */
package com.google.zxing.client.android;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.prirevan.hhlt.views.QRCodeActivity;

public class CaptureActivity extends Activity {
	/** Extra holding the path of the image to scan. */
	public static final String EXTRA_IMAGE_PATH = "image_path";
	/** Extra the decoded text is returned in, read by QRCodeResultActivity. */
	public static final String EXTRA_LAST_RESULT = "lastResult";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String path = getIntent().getStringExtra(EXTRA_IMAGE_PATH);
		Bitmap bitmap = path == null ? null : BitmapFactory.decodeFile(path);
		String text = bitmap == null ? null : decode(bitmap);
		if (text == null) {
			Toast.makeText(this, bitmap == null ? "没有可扫描的图片" : "未发现二维码", Toast.LENGTH_SHORT).show();
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		Intent result = new Intent();
		result.putExtra(EXTRA_LAST_RESULT, text);
		setResult(RESULT_OK, result);
		QRCodeActivity.openScanResult(this, text);
	}

	/**
	 * Returns the text of the QR code in the bitmap, or null when none is found. Transparent
	 * pixels are read as lying over white, as on screen or paper (the app's own QR bitmaps have a
	 * transparent background).
	 */
	static String decode(Bitmap bitmap) {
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
