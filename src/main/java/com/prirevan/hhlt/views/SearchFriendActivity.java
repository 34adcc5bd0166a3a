/*
 * Lets the logged-in user search other users by keyword and send friend requests from the results.
 * The search button rejects a blank key; otherwise it starts a SearchFriendTask that queries the
 * user service off the UI thread. When the task finishes, it builds an adapter whose rows show
 * each user's avatar, nickname and an add button that opens the add-friend dialog. An empty result
 * leaves the adapter null, so the list's empty view appears instead.
 */
package com.prirevan.hhlt.views;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.prirevan.hhlt.R;
import com.prirevan.hhlt.common.ImageUtil;
import com.prirevan.hhlt.common.JsonHelper;
import com.prirevan.hhlt.common.ListViewAdapter;
import com.prirevan.hhlt.common.RestHelper;
import com.prirevan.hhlt.common.UtilTools;
import com.prirevan.hhlt.data.UserHelper;
import com.prirevan.hhlt.models.MPoiUser;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class SearchFriendActivity extends BaseActivity {
	private Activity mActivity;

	private ListView mListView;

	/**
	 * Caches the three row views on each inflated row's tag, so recycled rows skip findViewById.
	 */
	private static class ListViewHolder {
		public ImageView imgAvatar;
		public Button btnAdd;
		public TextView txtName;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		baseSetContentView(R.layout.searchfriend_main, "搜索好友",
				R.drawable.user_toptitle);

		mActivity = this;

		mListView = (ListView) findViewById(R.id.searchlist);
		// The ListView shows this view whenever its adapter is null or empty, and onPostExecute
		// relies on that for searches with no results.
		mListView.setEmptyView(findViewById(R.id.txt_noresult));
		
		final EditText txtSearchKey = (EditText) findViewById(R.id.txt_searchKey);
		findViewById(R.id.btn_search).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String searchKey = txtSearchKey.getText().toString().trim();
						// The key is trimmed before the check, so a key of only spaces counts as
						// blank and no task starts.
						if (searchKey.equals("")) {
							Toast.makeText(mActivity, "请输入搜索的关键字", Toast.LENGTH_SHORT).show();
						} else {
							new SearchFriendTask(searchKey).execute();
						}
					}
				});
	}

	private class SearchFriendTask extends AsyncTask<Void, Void, List<MPoiUser>> { 
		private ProgressDialog _progressDialog;
		private TextView _emptyView;
		private String _searchKey;

		public SearchFriendTask(String searchKey) { 
			_searchKey = searchKey;
			
			// Runs on the UI thread when the task is built and replaces the empty view's text.
			// onPreExecute hides the view, and the ListView shows it again once an empty adapter
			// is set.
			_emptyView = (TextView) mListView.getEmptyView();
			_emptyView.setText("搜索不到用户，请输入关键字重新搜索");
		}

		@Override
		protected void onPreExecute() {
			_emptyView.setVisibility(View.GONE);
			_progressDialog = ProgressDialog.show(mActivity, null, "搜索数据中，请稍等 …", true, true);
		}

		@Override
		protected List<MPoiUser> doInBackground(Void... params) {
			// Starts as an empty list, so an empty reply or bad JSON gives no rows rather than
			// null.
			List<MPoiUser> result = new ArrayList<MPoiUser>();

			// The key is URL-encoded into a path segment after the logged-in user's id, followed
			// by the fixed segments 1 and 50. URLEncoder.encode without a charset uses the
			// platform default encoding.
			String serviceUrl = "UserService/QueryPoiUsersPaged/" + UserHelper.getLoginedUserId(mActivity)
					+ "/" + URLEncoder.encode(_searchKey) + "/1/50";
			String jsonResult = new RestHelper(mActivity).getRestGetResult(serviceUrl);
			if (!UtilTools.isNullOrEmpty(jsonResult)) {
				try {
					result.addAll(JsonHelper.parseList(jsonResult, MPoiUser.class));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return result;
		}

		@Override
		protected void onPostExecute(List<MPoiUser> result) {
			super.onPostExecute(result);

			_progressDialog.dismiss();

			ListViewAdapter<MPoiUser> adapter = null;
			// With no results the adapter stays null, so the empty view appears.
			if (!result.isEmpty()) {
				adapter = new ListViewAdapter<MPoiUser>(result) {
					@Override
					public View getView(int position, View convertView,
							ViewGroup parent) {
						final MPoiUser item = getItem(position);
						
						ListViewHolder holder;
						if (convertView == null) {
							holder = new ListViewHolder();
							convertView = LayoutInflater.from(mActivity).inflate(
									R.layout.poi_item1, null);
							holder.btnAdd = (Button) convertView.findViewById(R.id.btn_att); 
							holder.imgAvatar = (ImageView) convertView.findViewById(R.id.userAvatar);
							holder.txtName = (TextView) convertView.findViewById(R.id.nickName);
							convertView.setTag(holder);
						} else {
							holder = (ListViewHolder) convertView.getTag();
						}
						
						ImageUtil.setUserAvatar(holder.imgAvatar, item.getUserAvatar(), item.getIsCustomAvatar());
						holder.txtName.setText(item.getUserNickName());
						// The text and listener are set again on every bind, because a recycled
						// row still carries those of the user it showed before.
						holder.btnAdd.setText(getResources().getString(R.string.friend_add));
						holder.btnAdd.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// The final item captured here ties the click to this row's user,
								// not to whatever user the recycled view shows later.
								AddFriendTask task = new AddFriendTask(mActivity, item.getUserId(), item.getUserNickName());
								task.showValidateDialogAndExecute(mActivity);
							}
						});
						return convertView;
					}
				};
			}
			mListView.setAdapter(adapter);
		}
	}
}
