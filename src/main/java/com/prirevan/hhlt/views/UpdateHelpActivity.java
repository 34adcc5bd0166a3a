/*
 * Drops the title bar, inflates the step00 layout and sets the step00 drawable as the image view's
 * background rather than its source. The activity then finishes when that view is tapped; no other
 * input or state is involved.
 */
package com.prirevan.hhlt.views;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.prirevan.hhlt.R;

/**
 * 升级后首次进入时的新功能提示：整屏显示一张提示图片，点击后关闭。由 MainActivity.showUpdateHelper 打开。
 */
public class UpdateHelpActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The no-title feature must be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.step00);

		ImageView imgStep = (ImageView) findViewById(R.id.img_step);
		imgStep.setBackgroundResource(R.drawable.step00);
		imgStep.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
