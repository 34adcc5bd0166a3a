/*
 * Stand-in for zxing's Android scanner screen, com.google.zxing.client.android.CaptureActivity
 * (the camera app, which no registry serves as a library). It is the app's own camera scanner,
 * QRCodeActivity: it reads the camera's preview frames, decodes them with the real
 * com.google.zxing:core through the app's code, and hands the first text it finds to
 * QRCodeActivity.openScanResult, which opens it (the app's short URLs on the map, other text in
 * QRCodeResultActivity, in the String extra "lastResult") and finishes this screen.
 */
package com.google.zxing.client.android;

import com.prirevan.hhlt.views.QRCodeActivity;

public class CaptureActivity extends QRCodeActivity {
	/** Extra the decoded text is handed on in, read by QRCodeResultActivity. */
	public static final String EXTRA_LAST_RESULT = "lastResult";
}
