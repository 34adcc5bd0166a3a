/*
 * Shows the user's friends in a list. The first load is a background task that allows cached data;
 * the refresh button loads again without it. FriendLoadTask fills its own list through
 * ViewUtils.asyncLoadFriendExts, then builds a MyListViewAdapter with the ActionType from the
 * intent, and shows a no-record text when the list is empty.
 */
package com.prirevan.hhlt.views;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.prirevan.hhlt.R;
import com.prirevan.hhlt.common.MyListViewAdapter;
import com.prirevan.hhlt.common.ViewUtils;
import com.prirevan.hhlt.data.ActionType;
import com.prirevan.hhlt.models.MFriendExt;

import java.util.ArrayList;
import java.util.List;

public class FriendListTabActivity extends Activity {
	private ActionType _actionType;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The no-title feature must be requested before setContentView, or the window rejects it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.myfriend);

		_actionType = (ActionType) getIntent().getSerializableExtra("Action");
		Button rightBtn = (Button) findViewById(R.id.myfriend_btnRefresh);
		rightBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				asyncLoadFriends(false);
			}
		});

		// The first load passes true to permit cached data; the refresh button passes false.
		asyncLoadFriends(true);
	}

	private void asyncLoadFriends(boolean loadCache) {
		FriendLoadTask task = new FriendLoadTask(loadCache);
		task.execute();
	}

	private class FriendLoadTask extends AsyncTask<Void, Void, Integer> {
		private ProgressDialog mLoadingProgress;
		private boolean mLoadCache;
		/**
		 * Each task owns a fresh list, so a refresh never appends to earlier results.
		 */
		private List<MFriendExt> mDataList;

		private FriendLoadTask(boolean loadCache) {
			mLoadCache = loadCache;
			mDataList = new ArrayList<MFriendExt>();
		}

		@Override
		protected Integer doInBackground(Void... params) {
			int result = ViewUtils.asyncLoadFriendExts(FriendListTabActivity.this, mLoadCache, mDataList);
			return result;
		}

		@Override
		protected void onPostExecute(Integer result) {
			if (mLoadingProgress != null) {
				mLoadingProgress.dismiss();
			}
			MyListViewAdapter adapter = new MyListViewAdapter(FriendListTabActivity.this, mDataList, _actionType);
			ListView listView = (ListView) findViewById(R.id.list_myfriend);
			listView.setAdapter(adapter);

			TextView txt_amount = (TextView) findViewById(R.id.txt_amount);
			if (mDataList.isEmpty()) {
				txt_amount.setVisibility(View.VISIBLE);
				txt_amount.setText(getResources().getString(R.string.myfriend_norecord));
			} else {
				txt_amount.setVisibility(View.GONE);
	 		}
		}

		@Override
		protected void onPreExecute() {
			mLoadingProgress = ProgressDialog.show(FriendListTabActivity.this, "", getString(R.string.friend_loading), true, true);
		}
	}
}
