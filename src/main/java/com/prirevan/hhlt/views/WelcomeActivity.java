/*
 * Shows a splash screen with the app version and, if no user is logged in, adds guest data to the
 * database. Each time the screen resumes, it starts a three-second countdown that appends a dot to
 * the loading text about every half second. When the countdown ends, the main activity opens.
 * Destroying the screen cancels the timer, so the main activity is not opened afterwards.
 */
package com.prirevan.hhlt.views;

import android.app.Activity;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.Window;
import android.widget.TextView;

import com.prirevan.hhlt.R;
import com.prirevan.hhlt.common.ActivityHelper;
import com.prirevan.hhlt.common.ViewUtils;
import com.prirevan.hhlt.data.DBHelper;
import com.prirevan.hhlt.data.UserHelper;

public class WelcomeActivity extends Activity {
	public Activity mActivity;
	protected CountDownTimer mCountDownTimer; // 定时器
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 必须在setContentView前调用
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.welcome);
		mActivity= this;
		ViewUtils.setVersionText((TextView) findViewById(R.id.txtVersion), mActivity);
		if (!UserHelper.isLogin(mActivity)) {
			DBHelper.getInstance(mActivity).addGuestData();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		loading();
	}
	
	private void loading() {
		final TextView txtLoading = (TextView)findViewById(R.id.login_state);
		txtLoading.setText("正在进入...");
		// 3000 ms total with a 500 ms interval adds about six dots before onFinish fires.
		mCountDownTimer = new CountDownTimer(3000, 500) { // 创建定时器
			@Override
			public void onFinish() { // 计时结束
				ActivityHelper.startMainActivity(mActivity);
			}

			@Override
			public void onTick(long millisUntilFinished) { // 计时进行
				txtLoading.setText(txtLoading.getText().toString() + ".");
			}
		};
		mCountDownTimer.start();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancelling here stops a pending countdown from opening the main activity after this
		// screen has been destroyed.
		if (mCountDownTimer != null)
			mCountDownTimer.cancel();
	}

}
