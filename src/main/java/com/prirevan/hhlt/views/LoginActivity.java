/*
 * Collects a user name and password and hands them to LoginTask, which runs asynchronously; the
 * register button opens the registration screen instead. login checks the fields in order, trimmed
 * user name first and then password, and moves focus to the first empty one. It starts a new task
 * only when ViewUtils.isAsyncTaskCompleted accepts the previous one.
 */
package com.prirevan.hhlt.views;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.prirevan.hhlt.R;
import com.prirevan.hhlt.common.ActivityHelper;
import com.prirevan.hhlt.common.LoginTask;
import com.prirevan.hhlt.common.ViewUtils;

/**
 * 用户登录：输入用户名和密码，由 LoginTask 验证。成功后 LoginTask 发送登录广播、把游客关注的地址点转给用户，
 * 并回到主界面；失败时提示 LoginEnum 的标题。
 */
public class LoginActivity extends BaseActivity {

	/**
	 * Kept so the anonymous click listeners can pass the activity on.
	 */
	private Activity mActivity;
	private EditText mUserName;
	private EditText mPassword;
	private LoginTask mLoginTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.baseSetContentView(R.layout.login, "用户登录", R.drawable.user_toptitle);

		mActivity = this;

		mUserName = (EditText) findViewById(R.id.username);
		mPassword = (EditText) findViewById(R.id.password);

		findViewById(R.id.login).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				login();
			}
		});

		// 注册新用户
		findViewById(R.id.reg).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ActivityHelper.startRegisterActivity(mActivity);
			}
		});
	}

	/**
	 * 登录。用户名和密码不能为空；上一次登录未完成时不重复提交。
	 */
	private void login() {
		String userName = mUserName.getText().toString().trim();
		// The password is not trimmed, so a password of only spaces passes the empty check.
		String password = mPassword.getText().toString();

		if (userName.length() == 0) {
			ViewUtils.toastShowShort(mActivity, "请输入用户名");
			mUserName.requestFocus();
			return;
		}
		if (password.length() == 0) {
			ViewUtils.toastShowShort(mActivity, "请输入密码");
			mPassword.requestFocus();
			return;
		}

		if (ViewUtils.isAsyncTaskCompleted(mActivity, mLoginTask, "正在登录中，请不要重复提交")) {
			// On success LoginTask opens the home screen, which finishes this activity.
			mLoginTask = new LoginTask(mActivity, userName, password, null);
			mLoginTask.execute();
		}
	}
}
