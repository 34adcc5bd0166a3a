/*
 * Sends a friend request on a background thread. The caller builds the task with the target's id
 * and name, then calls showValidateDialogAndExecute. That asks for a short message and starts the
 * task with it. doInBackground combines that message with the current user into an MFriendExt and
 * posts it to UserService/AddFriend, and onPostExecute turns the integer reply into a toast.
 */
package com.prirevan.hhlt.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.widget.EditText;
import android.widget.Toast;

import com.prirevan.hhlt.R;
import com.prirevan.hhlt.common.EditTextUtils;
import com.prirevan.hhlt.common.RestHelper;
import com.prirevan.hhlt.data.UserHelper;
import com.prirevan.hhlt.models.MFriendExt;
import com.prirevan.hhlt.models.MUser;

public class AddFriendTask extends AsyncTask<String, Void, Integer> {
	private ProgressDialog _progressDialog;
	private Activity _activity;
	private int _friendId;
	private String _friendName;
	
	public AddFriendTask(Activity activity, int friendId, String friendName) {
		_activity = activity;
		_friendId = friendId;
		_friendName = friendName;
	}

	@Override
	protected Integer doInBackground(String... params) {
		// The current user becomes the owner of the request, and the constructor's id and name
		// become the friend.
		MUser user = UserHelper.getUserInfo(_activity); //获取当前登录用户
		
		MFriendExt model = new MFriendExt();
		model.setOwnerId(user.getUserId());
		model.setOwnerName(user.getUserNickName());
		model.setFriendId(_friendId);
		model.setFriendName(_friendName);
		// The validation message is the first execute argument, so execute must be given at least
		// one string.
		model.setValidateMsg(params[0]);
		
		String jsonResult = new RestHelper(_activity).getRestPostResult("UserService/AddFriend", model);
		// The reply is reduced to an integer, which onPostExecute switches on.
		return RestHelper.getJsonIntResult(jsonResult);
	}
	
    @Override
    protected void onPreExecute() {
        _progressDialog = ProgressDialog.show(_activity, "", "正在发送申请…", true, true);
    }

    @Override
    protected void onPostExecute(Integer result) {
    	if (_progressDialog != null) {
    		_progressDialog.dismiss();
    	}
		// 1 means sent, 0 means failed, 2 means already a friend and 3 means added but
		// unconfirmed. Any other value dismisses the progress dialog with no message.
		switch (result) {
		case 1:
	        Toast.makeText(_activity, "好友请求消息发送成功", Toast.LENGTH_SHORT).show();
			break;
		case 0:
	        Toast.makeText(_activity, "好友请求消息发送失败", Toast.LENGTH_SHORT).show();
			break;
		case 2:
	        Toast.makeText(_activity, "好友已经存在", Toast.LENGTH_SHORT).show();
			break;
		case 3:
	        Toast.makeText(_activity, "好友已添加但未经确认", Toast.LENGTH_SHORT).show();
			break;
		}
    }
    
	/**
	 * An AsyncTask runs only once, so each friend request needs a new instance. The dialog uses
	 * the given activity, while progress and toasts use the one passed to the constructor.
	 */
	public void showValidateDialogAndExecute(Activity activity) {
		final EditText validateMsgEdit = new EditText(activity);
		validateMsgEdit.findFocus();
		// Caps the message at 20 characters and shows the length-error string when that is
		// exceeded.
		EditTextUtils.lengthFilter(activity, validateMsgEdit, 20, R.string.common_text_length_error);

		new AlertDialog.Builder(activity).setTitle(R.string.friend_validate_msg).setView(validateMsgEdit)
		.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String validateMsg = validateMsgEdit.getText().toString();
				execute(validateMsg);
			}
		}).setNegativeButton("取消", null).create().show();
	}
}
