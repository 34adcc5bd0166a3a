/*
 * Collects a new account's nickname, password, security question and answer, checks them when the
 * register button is pressed, and posts them to the server in a background task. The register
 * click runs checkUserInput, which fills mUser only when every check passes. RegisterTask then
 * sends that mUser; on a Normal reply it stores the user, resets a set of tip flags in the shared
 * preferences and opens the main screen. The question picker sets mCostomIndex, which
 * checkUserInput reads to choose where the question text comes from. The back key always goes to
 * the main screen.
 */
package com.prirevan.hhlt.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prirevan.hhlt.R;
import com.prirevan.hhlt.common.ActivityHelper;
import com.prirevan.hhlt.common.CodeUtils;
import com.prirevan.hhlt.common.JsonHelper;
import com.prirevan.hhlt.common.RestHelper;
import com.prirevan.hhlt.common.UtilTools;
import com.prirevan.hhlt.common.ViewUtils;
import com.prirevan.hhlt.data.LoginEnum;
import com.prirevan.hhlt.data.UserHelper;
import com.prirevan.hhlt.models.MUser;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;

public class RegisterActivity extends Activity {
	private Activity mActivity;
	private EditText mUserNickName;
	private TextView mPasswordQuestion;
	private CheckBox mChkAgree;
	private EditText mPassword;
	private EditText mPassword2;
	private EditText mYourAnswer;
	private EditText mCustomQuestion;
	private LinearLayout mPanelCustomQuestion;
	/**
	 * Index of the picked security question. It is -1 until a choice is made, and index 13 makes
	 * the typed custom question the source of the question text.
	 */
	private int mCostomIndex = -1;
	/**
	 * Built only by a fully passing checkUserInput and read by RegisterTask, so the task must not
	 * run before validation succeeds.
	 */
	private MUser mUser;

	private RegisterTask mRegisterTask;

	private SharedPreferences mSharedPreferences;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.register);

		init();
	}

	private void init() {
		mSharedPreferences = getSharedPreferences("global.preferences",
				MODE_PRIVATE);

		mActivity = this;

		mUserNickName = (EditText) findViewById(R.id.username);
		mChkAgree = (CheckBox) findViewById(R.id.chk_agree);

		mPassword = (EditText) findViewById(R.id.password);
		mPassword2 = (EditText) findViewById(R.id.re_password);

		mPasswordQuestion = (TextView) findViewById(R.id.txt_passwordquestion);
		mYourAnswer = (EditText) findViewById(R.id.txt_youranswer);

		mPanelCustomQuestion = (LinearLayout) findViewById(R.id.panel_customquestion);
		mCustomQuestion = (EditText) findViewById(R.id.txt_customquestion);

		TextView txtPrivate = (TextView) findViewById(R.id.txt_private);
		txtPrivate.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		txtPrivate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ViewUtils.showPrivateDialog(mActivity);
			}
		});

		mPasswordQuestion.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selPasswordQuest();
			}
		});
		
		findViewById(R.id.reg).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) { 
				// A new task starts only when the input is valid and ViewUtils reports the
				// previous task finished; the helper is passed a message about repeated submits.
				if (checkUserInput() && ViewUtils.isAsyncTaskCompleted(mActivity, mRegisterTask, "正在注册中，请不要重复提交")) {
					mRegisterTask = new RegisterTask();
					mRegisterTask.execute();
				}
			}
		});
	}

	/**
	 * Checks run in a fixed order and stop at the first failure, which shows a short toast and
	 * returns false. Lengths go through strLen, so the nickname must weigh 3 to 20, the password 6
	 * to 16 and the answer 4 to 30. Only when every check passes is mUser replaced with the
	 * entered values and state "1".
	 */
	private boolean checkUserInput() {
		boolean result = true;

		String userNickName = mUserNickName.getText().toString().trim();
		if (strLen(userNickName) < 3) {
			ViewUtils.toastShowShort(mActivity, "用户名的长度少于3个字符");
			mUserNickName.requestFocus();
			result = false;
		} else if (strLen(userNickName) > 20) {
			ViewUtils.toastShowShort(mActivity, "用户名的长度大于20个字符");
			mUserNickName.requestFocus();
			result = false;
		} else {
			// The first character must be a letter, digit or CJK ideograph, and later ones may
			// also be underscores: "a_b" matches, "_ab" does not.
			Pattern p = Pattern.compile("[A-Za-z0-9\u4e00-\u9fa5][A-Za-z0-9\u4e00-\u9fa5_]*");
			Matcher m = p.matcher(userNickName);
			boolean isRight = m.matches();
			if (!isRight) {
				ViewUtils.toastShowShort(mActivity, "用户名只能使用字母、汉字、数字和下划线，且首字母禁用下划线");
				result = false;
			} else {
				// Both passwords are trimmed before they are compared, so leading and trailing
				// spaces are dropped from both the match and the saved value.
				String password = mPassword.getText().toString().trim();
				String confirmPassword = mPassword2.getText().toString().trim();

				if (!password.equals(confirmPassword)) {
					ViewUtils.toastShowShort(mActivity, "两次输入的密码不一样");
					mPassword2.requestFocus();
					result = false;
				} else if (strLen(password) < 6) {
					ViewUtils.toastShowShort(mActivity, "密码长度小于6位");
					mPassword.requestFocus();
					result = false;
				} else if (strLen(password) > 16) {
					ViewUtils.toastShowShort(mActivity, "密码长度大于16位");
					mPassword.requestFocus();
					result = false;
				} else if (mCostomIndex == -1) {
					ViewUtils.toastShowShort(mActivity, "请选择密码保护问题");
					result = false;
				} else {
					String userQuestion;

					// Index 13 takes the typed custom question; any other index takes the picked
					// label shown in mPasswordQuestion.
					if (mCostomIndex == 13) {
						userQuestion = mCustomQuestion.getText().toString();
					} else {
						userQuestion = mPasswordQuestion.getText().toString();
					}

					String userAnswer = mYourAnswer.getText().toString();
					if (strLen(userAnswer) < 4) {
						ViewUtils.toastShowShort(mActivity, "你的答案长度少于4个字符");
						result = false;
					} else if (strLen(userAnswer) > 30) {
						ViewUtils.toastShowShort(mActivity, "你的答案长度大于30个字符");
						result = false;
					} else if (!mChkAgree.isChecked()) {
						ViewUtils.toastShowShort(mActivity, "你还没有选择同意“隐私保护条例”");
						result = false;
					} else {
						// 数据合法，可以提交保存
						mUser = new MUser();
						mUser.setUserNickName(userNickName);
						mUser.setUserPassword(password);
						mUser.setUserQuestion(userQuestion);
						mUser.setUserAnswer(userAnswer);
						mUser.setUserState("1");
					}
				}

			}
		}
		return result;
	}

	/**
	 * 算字符的个数，一个汉字算两个字符，一个英文字算一个字符
	 * 
	 * @param str
	 *            传入字符串
	 * @return 返回计算后的字符串长度
	 */
	private int strLen(String str) {
		// Example: "ab" followed by one character that IsChinese accepts gives 1 + 1 + 2 = 4.
		int result = 0;

		char[] arg = str.toCharArray();
		for (int i = 0; i < arg.length; i++) {
			if (CodeUtils.IsChinese(arg[i]))
				result += 2;
			else
				result += 1;
		}
		return result;
	}

	private void selPasswordQuest() {
		final String[] items = this.getResources().getStringArray(
				R.array.menu_passwordquestion);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("选择").setItems(items,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The index is cleared first, so a negative which leaves no question
						// chosen. A real pick stores its index and shows its label, and only index
						// 13 shows the custom question panel.
						mCostomIndex = -1;
						if (which >= 0) {
							mCostomIndex = which;
							mPasswordQuestion.setText(items[which]);

							if (which == 13)
								mPanelCustomQuestion.setVisibility(View.VISIBLE);
							else
								mPanelCustomQuestion.setVisibility(View.GONE);
						}
					}
				});

		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.show();
	}

	/**
	 * Back is consumed and always opens the main screen instead of the default handling; other
	 * keys keep the default behaviour.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK: 
			ActivityHelper.startMainActivity(mActivity);
			return true;
		default:
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * Posts mUser to UserService/RegisterUser while a cancelable progress dialog shows, then turns
	 * the reply into either a toast or a stored login.
	 */
	public class RegisterTask extends AsyncTask<Void, Void, MUser> {
		private ProgressDialog _progressDialog;

		@Override
		protected MUser doInBackground(Void... params) {
			MUser result = null;

			String jsonResult = new RestHelper(mActivity).getRestPostResult(
					"UserService/RegisterUser", mUser);
			// An empty reply or unparsable JSON leaves result null, which onPostExecute reports
			// with a service-busy toast.
			if (!UtilTools.isNullOrEmpty(jsonResult)) {
				try {  
					result = JsonHelper.parseObject(jsonResult, MUser.class);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return result;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			_progressDialog = ProgressDialog.show(mActivity, "注册进行中",
					"正在提交你的信息", true, true);
		}

		@Override
		protected void onPostExecute(MUser result) {
			super.onPostExecute(result);

			_progressDialog.dismiss();
			
			if (result != null) {
				// Any check status other than Normal shows that status's title as a toast and
				// stays on this screen.
				switch (result.getCheckUser()) {
				case Normal:
					// 保存用户信息
					UserHelper.setUserInfo(mActivity, result);
					
					// 变更用户操作提示
					mSharedPreferences.edit().putBoolean("IKnowStep01", false).commit();
					// Like the line above, each flag gets its own editor and commit, and all seven
					// IKnow flags end up false after a successful registration.
					mSharedPreferences.edit().putBoolean("IKnowStep02", false).commit();
					mSharedPreferences.edit().putBoolean("IKnowUseGPS", false).commit();
					mSharedPreferences.edit().putBoolean("IKnowUploadSuccess", false).commit();
					mSharedPreferences.edit().putBoolean("IKnowShareMyTerminal", false).commit();
					mSharedPreferences.edit().putBoolean("IKnowAddPoiInSite", false).commit();
					mSharedPreferences.edit().putBoolean("IKnowMain", false).commit();
					
					// 打开注册成功提示
					_progressDialog = ProgressDialog.show(mActivity, "注册成功",
							"正在进入系统", true, false);

					// 启动主页
					ActivityHelper.startMainActivity(mActivity);
					break;
				default:
					ViewUtils.toastShowShort(mActivity, result.getCheckUser()
							.getTitle());
					break;
				}
			} else {
				ViewUtils.toastShowShort(mActivity, "服务忙，请稍候再注册");
			}
		}
	}
}
