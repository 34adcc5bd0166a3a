/*
 * Shows the text of a scanned QR code passed in the "lastResult" extra. One button starts the
 * scanning CaptureActivity again and closes this screen; the other only closes it.
 */
package com.prirevan.hhlt.views;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.prirevan.hhlt.R;
import com.google.zxing.client.android.CaptureActivity;

public class QRCodeResultActivity extends BaseActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.baseSetContentView(R.layout.qrcode_result, "扫描二维码", R.drawable.qrcode_toptitle);
		String lastResult = this.getIntent().getStringExtra("lastResult");
		TextView qrcodeResult = (TextView)super.findViewById(R.id.qrcodeResult);
		qrcodeResult.setText(lastResult);
		Button qrcodeErrorReset = (Button)super.findViewById(R.id.qrcode_error_reset);
		qrcodeErrorReset.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Calling finish after startActivity removes this result screen, so going back
				// from the new scan does not return here.
				Intent intent = new Intent(QRCodeResultActivity.this, CaptureActivity.class);
				startActivity(intent);
				finish();
			}
		});
		Button qrcodeErrorCancel = (Button)super.findViewById(R.id.qrcode_error_cancel);
		qrcodeErrorCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
