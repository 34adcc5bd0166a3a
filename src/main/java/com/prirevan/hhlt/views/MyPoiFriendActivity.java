/*
 * Shows the logged-in user's POI friends in a list. onCreate reads the intent extras and wires the
 * refresh button. The first load and every refresh start a new FriendTask, which fetches and
 * parses the friends into mFriends off the UI thread. onPostExecute then wraps that list in a
 * PoiManager.FriendAdapter along with the extras, and shows a no-record message when the list is
 * empty.
 */
package com.prirevan.hhlt.views;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.prirevan.hhlt.R;
import com.prirevan.hhlt.common.JsonHelper;
import com.prirevan.hhlt.common.RestHelper;
import com.prirevan.hhlt.common.UtilTools;
import com.prirevan.hhlt.data.UserHelper;
import com.prirevan.hhlt.models.MPoiUser;
import com.prirevan.hhlt.rest.PoiManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class MyPoiFriendActivity extends Activity {
	ProgressDialog dialog;
	/**
	 * Default mode handed to the adapter; init overwrites it with the DoIt extra.
	 */
	private String doit = "PUT";
	private TextView mAmount;
	private Button mRefurbish;

	public ProgressDialog mProgressDialog = null;
	private ListView myFriendList;
	private int parentCategoryId;
	private int poiId;

	private ArrayList<MPoiUser> mFriends;
	private Context mContext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.myfriend);

		init();
	}

	private void init() {
		mContext = this;
		Intent intent = getIntent();
		// Missing int extras fall back to 0, here and for PoiId.
		parentCategoryId = intent.getIntExtra("ParentCategoryId", 0);
		myFriendList = (ListView) findViewById(R.id.list_myfriend);
		// getStringExtra returns null when DoIt is absent, and that replaces the PUT default.
		doit = getIntent().getStringExtra("DoIt");
		poiId = getIntent().getIntExtra("PoiId", 0);

		mAmount = (TextView) findViewById(R.id.txt_amount);
		mRefurbish = (Button) findViewById(R.id.myfriend_btnRefresh);
		mRefurbish.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				loadMyFriends();
			}
		});

		// Initial load; the refresh button repeats the same call, starting a fresh task each time.
		loadMyFriends();
	}

	private void loadMyFriends() {
		FriendTask task = new FriendTask();
		task.execute();
	}

	private class FriendTask extends AsyncTask<Void, Void, Integer> {

		@Override
		protected Integer doInBackground(Void... arg0) {
			int returnVal = 0;
			try {
				// A new list for each run, so a refresh never appends to earlier results, and a
				// failed request or parse leaves it empty.
				mFriends = new ArrayList<MPoiUser>();
				String serviceUrl = "UserService/GetPoiFirends/" + UserHelper.getLoginedUserId(mContext);
				RestHelper helper = new RestHelper(mContext);
				String jsonResult = helper.getRestGetResult(serviceUrl);

				// A null or empty response is not parsed and leaves the list empty.
				if (!UtilTools.isNullOrEmpty(jsonResult)) {
					List<MPoiUser> list = JsonHelper.parseList(jsonResult, MPoiUser.class);
					if (list != null)
						mFriends.addAll(list);
				}
			} catch (JSONException e) {
				// 0 marks success and -2 a parse failure; onPostExecute builds the adapter either
				// way.
				returnVal = -2;
				e.printStackTrace();
			}

			return returnVal;
		}

		@Override
		protected void onPreExecute() {
			// The loading dialog is indeterminate and the user can cancel it; onPostExecute
			// dismisses it.
			dialog = ProgressDialog
					.show(MyPoiFriendActivity.this, "", "正在加载好友，请稍等 …", true, true);
		}

		@Override
		protected void onPostExecute(Integer result) {
			if (dialog != null)
				dialog.dismiss();

			PoiManager poiManager = new PoiManager(mContext);
			PoiManager.FriendAdapter friendAdapter = poiManager.new FriendAdapter(mContext,
					mFriends, doit, poiId, parentCategoryId, true);
			myFriendList.setAdapter(friendAdapter);

			// An empty result, whether there are no friends or the load failed, shows the
			// no-record text; otherwise the text view is hidden.
			if (friendAdapter.getCount() == 0) {
				mAmount.setVisibility(View.VISIBLE);
				mAmount.setText(getResources().getString(R.string.myfriend_norecord));
			} else
				mAmount.setVisibility(View.GONE);
		}

	}
}
