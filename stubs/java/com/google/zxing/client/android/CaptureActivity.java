/*
 * Stand-in for zxing's Android scanner screen, com.google.zxing.client.android.CaptureActivity
 * (the camera app, which no registry serves as a library). The camera is a device and is not
 * rebuilt: instead of reading camera frames, this screen decodes a QR code, with the real
 * com.google.zxing:core (through the app's QRCodeActivity.decode), from an image file whose
 * path it is handed in the String extra "image_path" (EXTRA_IMAGE_PATH).
 *
 * A decoded text is returned the way the app reads a scan result: this screen sets it in the String
 * extra "lastResult" as its own RESULT_OK result and hands it to the app's
 * QRCodeActivity.openScanResult, which opens it (the app's short URLs on the map, other text in
 * QRCodeResultActivity) and finishes this screen. When there is no image, or no QR code is found in it, it
 * shows a toast and finishes with RESULT_CANCELED.
 */
package com.google.zxing.client.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.Toast;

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
		String text = bitmap == null ? null : QRCodeActivity.decode(bitmap);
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
}
