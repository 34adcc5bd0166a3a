/*
 * Searches users by keyword and lists them in a PoiManager.FriendAdapter configured from intent
 * extras: a parent category id, a point id and an action string. Clicking search hides the
 * no-result text, rejects a blank key and runs SearchFriendTask. That task fills the shared
 * mPoiUsers list from the user service in the background. onPostExecute binds the list to the
 * adapter, dismisses the progress dialog and shows the no-result message when the list is empty.
 */
package com.prirevan.hhlt.views;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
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
import com.prirevan.hhlt.common.RestHelper;
import com.prirevan.hhlt.common.UtilTools;
import com.prirevan.hhlt.data.UserHelper;
import com.prirevan.hhlt.models.MPoiUser;
import com.prirevan.hhlt.rest.PoiManager;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class SearchPoiActivity extends Activity {
	private Context mContext;
	private ListView searchFriendList;
	private Button mSearch;
	private EditText mKey;
	private TextView mNoResult;
	private int parentCategoryId;
	private int poiId;
	private ArrayList<MPoiUser> mPoiUsers;
	ProgressDialog dialog;

	/**
	 * init replaces this with the DoIt extra, which is null if the intent does not carry it.
	 */
	private String doit = "PUT";
	public ProgressDialog mProgressDialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.searchpoifriend);
		init();
	}

	private void init() {
		mContext = this;
		mSearch = (Button) findViewById(R.id.btn_search);
		// A missing extra defaults to 0, as does PoiId below.
		parentCategoryId = getIntent().getIntExtra("ParentCategoryId", 0);
		doit = getIntent().getStringExtra("DoIt");
		poiId = getIntent().getIntExtra("PoiId", 0);
		mKey = (EditText) findViewById(R.id.txt_searchKey);
		searchFriendList = (ListView) findViewById(R.id.searchlist);
		mNoResult = (TextView) findViewById(R.id.txt_noresult);

		mSearch.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mNoResult.setVisibility(View.GONE);
				SearchFriendTask searchFriendTask = new SearchFriendTask();
				String key = mKey.getText().toString().trim();
				if (key.equals("")) {
					Toast.makeText(SearchPoiActivity.this, "请输入搜索的关键字",
							Toast.LENGTH_SHORT).show();
				} else {
					searchFriendTask.execute(key);
				}
			}
		});

	}

	private class SearchFriendTask extends AsyncTask<String, Void, Integer> {

		@Override
		protected Integer doInBackground(String... params) {
			String key = params[0];
			// Returns 0 on success and -2 when the reply cannot be parsed as JSON.
			int returnVal = 0;

			try {
				// A fresh list for each search, so results never pile up across searches. It stays
				// empty when the reply is empty, null or fails to parse.
				mPoiUsers = new ArrayList<MPoiUser>();

				String serviceUrl = "UserService/QueryPoiUsersPaged/"
						+ UserHelper.getLoginedUserId(mContext) + "/" + URLEncoder.encode(key)
						+ "/1/50";
				String jsonResult = new RestHelper(mContext)
						.getRestGetResult(serviceUrl);
				if (!UtilTools.isNullOrEmpty(jsonResult)) {
					List<MPoiUser> list = JsonHelper.parseList(jsonResult,
							MPoiUser.class);
					if (list != null)
						mPoiUsers.addAll(list);
				}
			} catch (JSONException e) {
				returnVal = -2;
				e.printStackTrace();
			}
			return returnVal;
		}

		@Override
		protected void onPreExecute() {

			// Shows a cancelable progress dialog only when the field holds none.
			if (dialog == null) {
				dialog = ProgressDialog.show(SearchPoiActivity.this, "",
						"搜索数据中，请稍等 …", true, true);
			}
		}

		@Override
		protected void onPostExecute(Integer result) {
			PoiManager poiManager = new PoiManager(mContext);
			// FriendAdapter is an inner class of PoiManager, so creating it needs a PoiManager
			// instance as its outer object.
			PoiManager.FriendAdapter adapter = poiManager.new FriendAdapter(mContext,
					mPoiUsers, doit, poiId, parentCategoryId, false);

			searchFriendList.setAdapter(adapter);
			if (dialog != null)
				dialog.dismiss();

			// The click handler hid the no-result text, so it reappears only when this search
			// found nobody.
			if (mPoiUsers.size() == 0) {
				mNoResult.setVisibility(View.VISIBLE);
				mNoResult.setText("搜索不到用户，请输入关键字重新搜索");
			}
		}
	}

}
