/*
 * Lets the logged-in user search other users by keyword and shows the matches in a list. onCreate
 * stores the logged-in user id and the ActionType from the "Action" extra in fields, then wires
 * the search button. Each valid click starts a fresh UserSearchTask. The task fetches JSON from
 * the REST service on a background thread and parses it into MUserBase items. Back on the UI
 * thread it fills the list through a MyListViewAdapter built with that ActionType, and shows a tip
 * when nothing came back.
 */
package com.prirevan.hhlt.views;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.prirevan.hhlt.R;
import com.prirevan.hhlt.common.JsonHelper;
import com.prirevan.hhlt.common.MyListViewAdapter;
import com.prirevan.hhlt.common.RestHelper;
import com.prirevan.hhlt.common.UtilTools;
import com.prirevan.hhlt.data.ActionType;
import com.prirevan.hhlt.data.UserHelper;
import com.prirevan.hhlt.models.MUserBase;

import java.net.URLEncoder;
import java.util.List;

import org.json.JSONException;

public class SearchUserTabActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 去除标题
		super.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.setContentView(R.layout.search_user);
		this._userId = UserHelper.getLoginedUserId(SearchUserTabActivity.this);

		// Is null when the intent carries no "Action" extra; it is passed unchanged to the adapter
		// on every search.
		this._actionType = (ActionType) super.getIntent()
				.getSerializableExtra("Action");

		Button btnSearch = (Button) super.findViewById(R.id.searchUser_btnSearch);
		btnSearch.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				TextView txtTips = (TextView) SearchUserTabActivity.this
						.findViewById(R.id.searchUser_txtTips);
				// Hides any no-result tip left by a previous search before the new one runs.
				txtTips.setVisibility(View.GONE);

				// A new task is built on each click because an AsyncTask instance can be executed
				// only once.
				UserSearchTask task = new UserSearchTask();

				EditText editSearch = (EditText) SearchUserTabActivity.this
						.findViewById(R.id.searchUser_txtSearch);
				String searchKey = editSearch.getText().toString().trim();
				// Input that trims to empty, such as "   ", only shows a toast and sends no
				// request.
				if (UtilTools.isNullOrEmpty(searchKey)) {
					Toast.makeText(SearchUserTabActivity.this, "请输入搜索的关键字",
							Toast.LENGTH_SHORT).show();
				} else {
					task.execute(searchKey);
				}
			}
		});
	}

	/**
	 * Both fields are set in onCreate and read by UserSearchTask when it builds the URI and the
	 * adapter.
	 */
	private int _userId;
	private ActionType _actionType;

	private class UserSearchTask extends AsyncTask<String, Void, Integer> {

		protected ProgressDialog mLoadingProgress;
		protected List<MUserBase> mDataList;

		@Override
		protected Integer doInBackground(String... params) {
			// The code is returned, but onPostExecute never reads it; only mDataList decides
			// whether the tip is shown.
			int result = 1; // 1 成功，2 无数据，3 数据解析出错
			try {
				String keyword = URLEncoder.encode(params[0]);

				// For example, user 7 searching "li" requests "UserService/QueryUserBases/7/li".
				String uri = "UserService/QueryUserBases/"
						+ SearchUserTabActivity.this._userId + "/" + keyword;
				String jsonData = new RestHelper(SearchUserTabActivity.this)
						.getRestGetResult(uri);
				// On an empty response mDataList stays null, which onPostExecute treats as no
				// result.
				if (UtilTools.isNullOrEmpty(jsonData)) {
					result = 2;
				} else {
					this.mDataList = JsonHelper.parseList(jsonData,
							MUserBase.class);
				}
			} catch (JSONException e) {
				result = 3;
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPreExecute() {
			if (this.mLoadingProgress == null) {
				// The last two arguments make the dialog indeterminate and cancelable by the user.
				this.mLoadingProgress = ProgressDialog.show(
						SearchUserTabActivity.this, "", "用户搜索中，请稍候 …", true, true);
			}
		}

		@Override
		protected void onPostExecute(Integer result) {
			if (this.mLoadingProgress != null) {
				this.mLoadingProgress.dismiss();
			}

			// The adapter is set even when mDataList is null or empty, so the previous results are
			// replaced.
			MyListViewAdapter adapter = new MyListViewAdapter(
					SearchUserTabActivity.this, this.mDataList,
					SearchUserTabActivity.this._actionType);
			ListView listUser = (ListView) SearchUserTabActivity.this
					.findViewById(R.id.searchUser_listUser);
			listUser.setAdapter(adapter);

			if (this.mDataList == null || this.mDataList.isEmpty()) {
				TextView txtTips = (TextView) SearchUserTabActivity.this
						.findViewById(R.id.searchUser_txtTips);
				txtTips.setVisibility(View.VISIBLE);
				txtTips.setText("搜索不到用户，请输入关键字重新搜索");
			}
		}
	}
}
