/*
 * Shows the signed-in user's nickname and avatar, and lets them log out, change their password or
 * replace their avatar; signed-out users instead get login and register buttons. The avatar can
 * come from three sources. A preset from showSystemAvatarDialog is posted straight away through
 * AvatarEditTask. A camera shot or gallery pick goes through onActivityResult, which routes it
 * through a 64x64 crop and then posts the cropped bitmap as Base64. Password changes go through
 * RestGetAnswerTask, and the stored user is refreshed from UserService/GetLoginUser after any
 * successful change.
 */
package com.prirevan.hhlt.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.prirevan.hhlt.R;
import com.prirevan.hhlt.common.ActivityHelper;
import com.prirevan.hhlt.common.BroadcastManager;
import com.prirevan.hhlt.common.ImageUtil;
import com.prirevan.hhlt.common.JsonHelper;
import com.prirevan.hhlt.common.RestGetAnswerTask;
import com.prirevan.hhlt.common.RestHelper;
import com.prirevan.hhlt.common.UtilTools;
import com.prirevan.hhlt.common.ViewUtils;
import com.prirevan.hhlt.data.UserHelper;
import com.prirevan.hhlt.models.MUser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONException;

/**
 * 帐号主显示，进行帐号的管理
 */
public class AccountActivity extends BaseActivity {

	private ImageView mUseravatar;// 头像控件
	/**
	 * Set just before the camera is launched, read when the camera result arrives to start the
	 * crop, and deleted and set back to null once the crop result is handled.
	 */
	private File mCameraPictureFile;// 相机拍照保存到sd卡上的文件

	/**
	 * Request codes that onActivityResult switches on; the three values must stay distinct.
	 */
	private static final int PHOTO_CAMERA = 1;// 相机照片
	private static final int PHOTO_ZOOM = 2;// 裁剪
	private static final int PHOTO_RESULT = 3;// 结果

	private Activity mActivity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		baseSetContentView(R.layout.account, "个人中心", R.drawable.user_toptitle);
		init();
	}

	/**
	 * 初始化控件，界面处理
	 */
	private void init() {
		// Kept so the anonymous listeners below can refer to this activity.
		mActivity = this;
		// 获取当前用户信息
		TextView mUserNickName = (TextView) this.findViewById(R.id.txt_username);
		mUserNickName.setText(UserHelper.getUserInfo(mActivity).getUserNickName());
		// 头像
		mUseravatar = (ImageView) this.findViewById(R.id.useravatar);

		ImageUtil.setUserAvatar(mUseravatar, UserHelper.getUserInfo(mActivity).getUserAvatar(), UserHelper.getUserInfo(mActivity)
				.getIsCustomAvatar());

		Button btnLogout = (Button) this.findViewById(R.id.btn_loginout);
		// The login state is read once here to pick the layout; the logout button's handler reads
		// it again at click time.
		if (UserHelper.isLogin(mActivity)) {
			btnLogout.setText("注销登录");
			View userConfigLayout = findViewById(R.id.userConfig_layout);
			userConfigLayout.setVisibility(View.VISIBLE);
			// 更换用户头像
			findViewById(R.id.btn_userPortrait).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showAvatarEditDialog();
				}
			});

			// 重置密码
			findViewById(R.id.btn_userPassword).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					resetPassword();
				}
			});

		} else {
			// When signed out, the same button becomes a login button with a different background.
			btnLogout.setText("登录");
			//登录、注册布局:显示，个人帐号操作布局:不显示
			findViewById(R.id.loginout_layout).setVisibility(View.GONE);
			View loginUserRegisterLayout = findViewById(R.id.login_userRegister_layout);
			loginUserRegisterLayout.setVisibility(View.VISIBLE);
			btnLogout.setBackgroundResource(R.drawable.login_btn_x);
			// 去登录或注册
			ImageButton userLogin = (ImageButton) this.findViewById(R.id.btn_userLogin);
			userLogin.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ActivityHelper.startLoginActivity(mActivity);
				}
			});
			ImageButton userRegister = (ImageButton) this.findViewById(R.id.btn_userRegister);
			userRegister.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(mActivity, RegisterActivity.class);
					mActivity.startActivity(intent);
				}
			});

		}
		btnLogout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Confirmation is asked only when signed in; otherwise the click goes straight to
				// the login screen.
				if (UserHelper.isLogin(mActivity)) {
					String message = "确定要注销帐户" + UserHelper.getUserInfo(mActivity).getUserNickName() + "吗?";

					ViewUtils.showOkCancelAlertDialog(new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							exitLogin();
						}
					}, null, mActivity, message, "注销");
				} else {
					ActivityHelper.startLoginActivity(mActivity);
				}
			}
		});
	}

	/**
	 * 退出登录，注销用户信息
	 */
	private void exitLogin() {
		// 清除已经登录的记录
		UserHelper.clearUserInfo(mActivity);
		// Receivers are told the user logged out before the login screen opens.
		BroadcastManager.sendLoginStateBroadcast(mActivity, false);
		ActivityHelper.startLoginActivity(mActivity);
		// Finishing removes this screen, so going back from the login screen does not return to
		// the account page.
		this.finish();
	}

	/**
	 * 重置用户密码
	 */
	private void resetPassword() {
		final View view = super.getLayoutInflater().inflate(R.layout.account_reset_password, null);
		AlertDialog.Builder adb = ViewUtils.genOkCancelAlertDialogBuilder(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The dialog is stored on the view so the asynchronous result handler below can
				// find and dismiss it later.
				view.setTag(dialog);
				// Called with false on every confirm; it is called with true only after result 1
				// or on cancel, so failed checks and non-success replies go through that false
				// call alone.
				ViewUtils.setDialogShowing(dialog, false);
				//点击确认按钮之后进行修改密码操作
				String oldPassword = ((EditText) view.findViewById(R.id.account_old_password)).getText().toString().trim();
				if (oldPassword.isEmpty()) {
					ViewUtils.toastShowShort(mActivity, "请输入旧密码");
					return;
				}

				String newPassword = ((EditText) view.findViewById(R.id.account_new_password)).getText().toString().trim();
				// Both values are trimmed first. An empty new password gets the "enter a new
				// password" prompt, while a five-character one such as "abc12" gets the
				// minimum-length message.
				if (newPassword.length() < 6) {
					ViewUtils.toastShowShort(mActivity, newPassword.isEmpty() ? "请输入新密码" : "新密码长度不能少于6位");
					return;
				}
				String newPasswordConfirm = ((EditText) view.findViewById(R.id.account_new_password2)).getText().toString().trim();
				if (!newPassword.equals(newPasswordConfirm)) {
					ViewUtils.toastShowShort(mActivity, "两次输入的新密码不一致");
					return;
				}
				// 调用服务接口，传递的参数是Get，返回的是数字，1表示成功，其它的参考后台返回的值对应的意义
				String serviceUrl = "UserService/ResetPassword/%d/%s/%s";
				final int userId = UserHelper.getLoginedUserId(mActivity);
				// For user 42 this gives "UserService/ResetPassword/42/<old>/<new>"; URLEncoder
				// turns spaces into "+" and escapes reserved characters so each password stays a
				// single path segment.
				serviceUrl = String.format(serviceUrl, userId, URLEncoder.encode(oldPassword), URLEncoder.encode(newPassword));

				RestGetAnswerTask task = new RestGetAnswerTask(mActivity, serviceUrl, "密码修改") {
					@Override
					protected void onExecuted(int result) {
						super.onExecuted(result);
						// Retrieves the dialog saved by setTag at the start of the confirm
						// handler.
						DialogInterface dialog = (DialogInterface) view.getTag();
						// 1 means success, -1 a wrong old password and -2 an unknown user. For 0
						// or any other value nothing is done here beyond super.onExecuted.
						switch (result) {
						case 1:
							ViewUtils.setDialogShowing(dialog, true);
							dialog.dismiss();
							// 更新登录成功的用户信息
							String jsonResult = new RestHelper(mActivity).getRestGetResult("UserService/GetLoginUser/" + userId);
							if (!UtilTools.isNullOrEmpty(jsonResult)) {
								try {
									MUser user = JsonHelper.parseObject(jsonResult, MUser.class);
									UserHelper.setUserInfo(mActivity, user);
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
							break;
						case -1:
							ViewUtils.toastShowShort(mActivity, "旧密码输入错误，请重新输入。");
							break;
						case -2:
							ViewUtils.toastShowShort(mActivity, "用户不存在");
							break;
						case 0:
							break;
						}
					}
				};
				task.execute();
			}
		}, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Cancelling calls setDialogShowing with true, pairing with the false call made on
				// every confirm.
				ViewUtils.setDialogShowing(dialog, true);
			}
		}, mActivity);
		adb.setTitle("修改密码").setView(view).show();
	}

	/**
	 * 显示编辑头像选择的菜单项
	 */
	private void showAvatarEditDialog() {
		//获取资源文件中 poi_img_upload_select_item 对应返回文本数组
		String[] array = getResources().getStringArray(R.array.poi_img_upload_select_item);
		
		// The click handler's "which" is the position in this list, not the index in the string
		// array. Entries are added as system avatar (array[2]), camera (array[0]) and gallery
		// (array[1]), so the switch cases must follow this order.
		ArrayList<ViewUtils.ImageWithText> menuList = new ArrayList<ViewUtils.ImageWithText>();
		
		//添加系统头像按钮
		menuList.add(new ViewUtils.ImageWithText(R.drawable.menu_icon_imgbrowse, array[2]));
		//添加拍照按钮
		menuList.add(new ViewUtils.ImageWithText(R.drawable.menu_icon_camera, array[0]));
		//添加本地选取按钮
		menuList.add(new ViewUtils.ImageWithText(R.drawable.menu_icon_imgbrowse, array[1]));
		
		BaseAdapter mBaseAdapter = new ViewUtils.WithImageMenuAdapter(menuList, this);
		new AlertDialog.Builder(this).setTitle("设置")
				.setAdapter(mBaseAdapter, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// 0 is a preset avatar, 1 is the camera and 2 is the gallery. The last two
						// both come back through onActivityResult.
						switch (which) {
						case 0:// 选择系统头像
							showSystemAvatarDialog();
							break;
						case 1:// 拍照
						{
							if (UtilTools.existSDCard()) {
								// "Images/Camera" is appended to the app's external path without
								// adding a separator.
								String saveDir = new StringBuilder(String.valueOf(UtilTools.getAppExternalPath())).append("Images/Camera").toString();
								UtilTools.createDirectory(saveDir);
								// The name is the current time in milliseconds plus ".jpg", which
								// gives each shot its own file.
								mCameraPictureFile = new File(saveDir, new StringBuilder(String.valueOf(System.currentTimeMillis())).append(".jpg")
										.toString());
								Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
								// The camera writes the full image to this file instead of
								// returning it in the result Intent, which is why the result
								// handler reads the file and not the Intent.
								intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mCameraPictureFile));
								AccountActivity.this.startActivityForResult(intent, PHOTO_CAMERA);
							} else
								// 提示请插入内存卡
								ViewUtils.toastShowShort(mActivity, "请插入内存卡");
						} 
						break;
						case 2:// 本地相册
						{
							Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
							// The picked image comes back under PHOTO_ZOOM, where its Uri is
							// passed on to the crop.
							AccountActivity.this.startActivityForResult(intent, PHOTO_ZOOM);
						}
							break;
						}
					}
				}).setNegativeButton("取消", null).show();

	}

	/*
	 * 结果处理
	 * 
	 * @see
	 * android.app.Activity#onActivityResult(int, int,
	 * android.content.Intent)
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// resultCode is not checked. Each branch decides only on whether the file or the returned
		// Intent is present.
		switch (requestCode) {
		case PHOTO_CAMERA: {// 拍照
			// Crops the file saved by the camera; it stays on disk until the crop result arrives.
			if (mCameraPictureFile != null) {
				AccountActivity.this.startPhotoZoomActivity(Uri.fromFile(mCameraPictureFile));
			}
		}
			break;
		case PHOTO_ZOOM: {// 裁剪
			if (data != null) {
				Uri myUri = data.getData();
				AccountActivity.this.startPhotoZoomActivity(myUri);
			}
		}
			break;
		case PHOTO_RESULT: {// 结果
			// The crop was asked to return its bitmap in the "data" extra (return-data), which is
			// read here.
			if (data != null && data.getExtras() != null) {
				Bitmap photo = data.getExtras().getParcelable("data");

				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				photo.compress(Bitmap.CompressFormat.JPEG, 75, stream);

				//对头像进行编码，并且传递到服务器上进行处理
				MUser loginUser = UserHelper.getUserInfo(mActivity);
				loginUser.setIsCustomAvatar(true);
				// The Base64 form of the cropped bitmap's bytes is carried in the user's question
				// field, and the whole user object is posted.
				loginUser.setUserQuestion(Base64.encodeToString(ImageUtil.getBitmapBytes(photo), Base64.DEFAULT));
				new AvatarEditTask(mActivity, loginUser).execute();
			}
			// Removes the temporary camera shot after a crop result of any kind; after a gallery
			// pick the field is already null.
			if (mCameraPictureFile != null) {
				mCameraPictureFile.delete();
				mCameraPictureFile = null;
			}
			break;
		}
		}
	}

	/**
	 * 裁剪图片方法实现
	 * 
	 * @param uri
	 */
	private void startPhotoZoomActivity(Uri uri) {
		// Asks for a square (1:1) crop scaled to 64x64 and returned inline as a bitmap, which the
		// PHOTO_RESULT branch depends on.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 64);
		intent.putExtra("outputY", 64);
		intent.putExtra("return-data", true);
		startActivityForResult(intent, PHOTO_RESULT);
	}

	/**
	 * An inner class, so onPostExecute can update this activity's mUseravatar directly.
	 */
	private class AvatarEditTask extends AsyncTask<Void, Void, Integer> {
		private ProgressDialog _progressDialog;
		private Context _context;
		private MUser _user;
		private MUser _newUser;
		
		public AvatarEditTask(Context mContext, MUser mUser) {
			_context = mContext;
			_user = mUser;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The dialog can be cancelled by the user (last argument true), but the request keeps
			// running.
			_progressDialog = ProgressDialog.show(_context, null, "用户头像修改中，请稍候...", true, true);
		}
		
		@Override
		protected Integer doInBackground(Void... params) {
			int result = 0;
			try {
				String jsonResult = new RestHelper(_context).getRestPostResult("UserService/EditUserAvatar", _user);
				
				if (!UtilTools.isNullOrEmpty(jsonResult)) {
					// A non-numeric reply throws and is caught below, leaving result at 0, which
					// is reported as failure.
					result = Integer.parseInt(jsonResult);
				}
				// On success the user is refetched. If that fetch throws, result stays 1 but
				// _newUser stays null.
				if (result == 1) {
					String userJson = new RestHelper(_context).getRestGetResult("UserService/GetLoginUser/" + _user.getUserId());
					if (!UtilTools.isNullOrEmpty(userJson)) {
						_newUser = JsonHelper.parseObject(userJson, MUser.class);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			if (_progressDialog != null) {
				_progressDialog.dismiss();;
			}
			String msg = "未知结果";
			// -1, 0 and 1 have their own messages; any other value shows "unknown result".
			switch (result) {
			case -1:
				msg = "修改头像出错";
				break;
			case 0:
				msg = "修改头像失败";
				break;
			case 1:
				msg = "修改头像成功";
				// Success without a refetched user still shows the success toast but leaves the
				// avatar view and the stored user as they were.
				if (_newUser != null) {
					ImageUtil.setUserAvatar(mUseravatar, _newUser.getUserAvatar(), _newUser.getIsCustomAvatar());
					UserHelper.setUserInfo(_context, _newUser);
				}
				break;
			}
			ViewUtils.toastShowShort(_context, msg);
		}
	}
	
	/**
	 * 设置系统头像
	 */
	private void showSystemAvatarDialog() {		
		// The user is switched to a non-custom avatar with the default path before the dialog
		// opens, so that path is sent if OK is pressed without changing the selection.
		final MUser loginUser = UserHelper.getUserInfo(mActivity);
		loginUser.setIsCustomAvatar(false);
		loginUser.setUserAvatar("Avatar/UserDefault.png");
		
		View view = getLayoutInflater().inflate(R.layout.account_system_portrait, null);
		RadioGroup avatarGroup = (RadioGroup) view.findViewById(R.id.rgUserSystemAvatar);
		RadioButton btnFirst = (RadioButton) avatarGroup.getChildAt(0);
		// Checked before the listener is attached, so this initial check does not replace the
		// default path set above.
		btnFirst.setChecked(true);
		
		avatarGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Each radio button's tag holds the avatar path that is sent to the server.
				loginUser.setUserAvatar(group.findViewById(checkedId).getTag().toString());
			}
		});
		
		new AlertDialog.Builder(mActivity)
        .setTitle("选择头像")
        .setView(view)
        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            	dialog.dismiss();
            	// Posts the preset choice directly; unlike the camera and gallery paths, no crop
            	// or Base64 step is involved.
            	new AvatarEditTask(mActivity, loginUser).execute();
            }
        })
        .setNegativeButton(android.R.string.cancel, null)
        .show();
	}
}
