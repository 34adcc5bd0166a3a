/*
 * Loads over REST the points of interest another user lets the logged-in user share, and lists
 * them grouped under category rows (category -1) that expand and collapse. UserPoiTask parses the
 * response into mPoiArrayList. Its onPostExecute marks every category as hidden, then flattens the
 * list into rows. Tapping a category toggles its id in mHideChild and rebuilds the adapter from
 * the cached list, with no new request. Each row's menu button starts PoiCopyConcernTask, which
 * either copies the point into the user's own data or records a concern, saving locally when the
 * user id is 0.
 */
package com.prirevan.hhlt.views;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.prirevan.hhlt.R;
import com.prirevan.hhlt.common.BroadcastManager;
import com.prirevan.hhlt.common.JsonHelper;
import com.prirevan.hhlt.common.RestHelper;
import com.prirevan.hhlt.common.UtilTools;
import com.prirevan.hhlt.common.ViewUtils;
import com.prirevan.hhlt.controllers.PoiController;
import com.prirevan.hhlt.data.DBHelper;
import com.prirevan.hhlt.data.ShareSecurityLevel;
import com.prirevan.hhlt.data.UserHelper;
import com.prirevan.hhlt.models.MPoi;
import com.prirevan.hhlt.models.MPoiConcern;
import com.prirevan.hhlt.models.MUser;
import com.prirevan.hhlt.rest.PoiManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class ShareablePoisActivity extends BaseActivity
{
	private ListView mFriendListView;

	private List<MPoi> mPoiArrayList;

	private TextView mResult;

	private PoiAdapter mPoiAdapter;

	/**
	 * Ids of categories whose children are collapsed. getOwenedPoiList reads it to skip children,
	 * and getView reads it to pick the open or closed icon.
	 */
	private ArrayList<Integer> mHideChild = new ArrayList<Integer>();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The title wraps the UserNickName extra; if the extra is absent, string concatenation
		// inserts "null".
		baseSetContentView(R.layout.friendinfo, "【"
				+ getIntent().getStringExtra("UserNickName")
				+ "】可分享的地址点", R.drawable.user_toptitle);
		mFriendListView = (ListView) findViewById(R.id.searchlist);
		mResult = (TextView) findViewById(R.id.txt_noresult);
		loadData();
	}

	/**
	 * Clears the list first so a reload keeps no stale ids, then adds every category id, so all
	 * categories start collapsed.
	 */
	private void setDefaultHideChild(List<MPoi> lists,
			ArrayList<Integer> hildLists)
	{
		hildLists.clear();
		for (int i = 0; i < lists.size(); i++)
		{
			MPoi poi = lists.get(i);
			int parentPoiId = poi.getPoiId();
			if (poi.getPoiCategory() == -1)
			{
				hildLists.add(Integer.valueOf(parentPoiId));
			}
		}
	}

	// Toggles whether the children of the given category are hidden.
	private void setHideChild(ArrayList<Integer> lists, int catepory)
	{
		// Only the first match is removed. For example, [5, 9] toggled with 9 becomes [5], and
		// toggled again becomes [5, 9].
		boolean haveId = false;
		for (int i = 0; i < lists.size(); i++)
		{
			int id = ((Integer) lists.get(i)).intValue();
			if (id == catepory)
			{
				haveId = true;
				lists.remove(i);
				break;
			}
		}
		if (!haveId)
			lists.add(Integer.valueOf(catepory));
	}

	/**
	 * The loop does not stop early, so this is a plain "not contained" check. An empty list means
	 * everything is shown.
	 */
	private boolean checkShow(ArrayList<Integer> lists, int parentPoiCategory)
	{
		boolean result = true;
		for (int j = 0; j < lists.size(); j++)
		{
			int id = ((Integer) lists.get(j)).intValue();
			if (id == parentPoiCategory)
			{
				result = false;
			}
		}
		return result;
	}

	private void loadData()
	{
		UserPoiTask task = new UserPoiTask();
		task.execute();
	}

	/**
	 * Counts every child of the category whether or not it is hidden, so a category's bracketed
	 * total stays the same while collapsed.
	 */
	private int getChildPoiSize(List<MPoi> lists, int parentPoiCategory)
	{
		int result = 0;
		for (int j = 0; j < lists.size(); j++)
		{
			MPoi child = lists.get(j);
			int childPoiCategory = child.getPoiCategory();

			if (childPoiCategory == parentPoiCategory)
				result++;
		}
		return result;
	}

	// Categories followed by their visible children, then uncategorized pois.
	private List<MPoi> getOwenedPoiList(List<MPoi> lists)
	{
		// Example: for [A(id 3, cat -1), B(cat 3), C(cat 0), D(cat 3)] with nothing hidden, the
		// result is [A, B, D, C] and A's count is 2. With 3 hidden it is [A, C] and the count is
		// still 2. Entries in other categories appear nowhere.
		List<MPoi> result = new ArrayList<MPoi>();
		for (int i = 0; i < lists.size(); i++)
		{
			MPoi info = lists.get(i);
			int parentPoiId = info.getPoiId();
			if (info.getPoiCategory() == -1)
			{
				// This writes the count onto the cached object itself, so it stays in
				// mPoiArrayList across rebuilds.
				info.setPoiCount(getChildPoiSize(lists, parentPoiId));
				result.add(info);
				for (int j = 0; j < lists.size(); j++)
				{
					MPoi child = lists.get(j);
					int childPoiCategory = child.getPoiCategory();

					if ((childPoiCategory == parentPoiId)
							&& (checkShow(mHideChild, childPoiCategory)))
						result.add(child);
				}
			}
		}
		for (int i = 0; i < lists.size(); i++)
		{
			MPoi info = lists.get(i);
			int parentPoiCategory = info.getPoiCategory();
			if (parentPoiCategory == 0)
			{
				// Uncategorized points go last with a zero count.
				info.setPoiCount(0);
				result.add(info);
			}
		}
		return result;
	}

	/**
	 * Runs the GET off the UI thread and stores the parsed list on the activity. It reports true
	 * only when the response was non-empty and parsed.
	 */
	private class UserPoiTask extends AsyncTask<Void, Void, Boolean>
	{
		private ProgressDialog mProgressDialog;

		/**
		 * When includePrivate is true, the logged-in user's own list is requested and userId is
		 * ignored. When false, userId's shareable list is requested as seen by the logged-in user.
		 */
		private String getOwnedPoiRestUrl(boolean includePrivate, int userId)
		{
			int myUserId = UserHelper
					.getLoginedUserId(ShareablePoisActivity.this);
			String resultUrl;
			if (includePrivate)
			{
				resultUrl = "PoiService/GetOwnedPoi/" + myUserId + "/true";
			} else
			{
				resultUrl = "PoiService/GetShareablePoiList/" + userId + "/"
						+ myUserId;
			}
			return resultUrl;
		}

		@Override
		protected Boolean doInBackground(Void... params)
		{
			// UserId falls back to 0 when the extra is missing.
			String serviceUrl = getOwnedPoiRestUrl(false,
					getIntent().getIntExtra("UserId", 0));

			RestHelper restHelper = new RestHelper(ShareablePoisActivity.this);
			String jsonResult = restHelper.getRestGetResult(serviceUrl);
			// An empty response and a JSON error both return false, and mPoiArrayList keeps its
			// old value.
			if (!UtilTools.isNullOrEmpty(jsonResult))
			{
				try
				{
					mPoiArrayList = JsonHelper.parseList(jsonResult,
							MPoi.class);
					return true;
				} catch (JSONException e)
				{
					e.printStackTrace();
				}
			}
			return false;
		}

		@Override
		protected void onPreExecute()
		{
			mProgressDialog = ProgressDialog.show(ShareablePoisActivity.this,
					"", "搜索数据中，请稍等 …", true, true);
		}

		@Override
		protected void onPostExecute(Boolean result)
		{
			super.onPostExecute(result);
			mProgressDialog.dismiss();
			String msg = null;
			if (result)
			{
				// The collapsed set must be seeded before the rows are built, or the first render
				// would show every category expanded.
				setDefaultHideChild(mPoiArrayList, mHideChild);
				PoiAdapter poiAdapter = new PoiAdapter(
						getOwenedPoiList(mPoiArrayList));
				// This adapter is a local; mPoiAdapter is assigned only by later category taps.
				mFriendListView.setAdapter(poiAdapter);
				mFriendListView.setOnItemClickListener(new PoiItemClickListener());
				// The "nothing found" text appears only after a successful load. A null message
				// hides the label instead.
				if (mPoiArrayList.size() == 0)
					msg = "查找不到用户公开的地址点";
			} else
			{
				msg = "查找用户公开的地址点失败";
			}
			if (UtilTools.isNullOrEmpty(msg))
			{
				mResult.setVisibility(View.GONE);
			} else
			{
				mResult.setText(msg);
				mResult.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Inflates a fresh row on each call without reusing convertView. Children (category > 0) use
	 * poi_item4, and categories and uncategorized points use poi_item.
	 */
	public class PoiAdapter extends BaseAdapter
	{
		private List<MPoi> mPoiConcernList;
		/**
		 * Overwritten on every getView call and read only within that call.
		 */
		private buttonViewHolder holder;

		public PoiAdapter(List<MPoi> poiList)
		{
			mPoiConcernList = poiList;
		}

		@Override
		public int getCount()
		{
			return (mPoiConcernList == null) ? 0 : mPoiConcernList.size();
		}

		@Override
		public Object getItem(int position)
		{
			return mPoiConcernList.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			final MPoi poi = mPoiConcernList.get(position);
			if (poi != null)
			{
				int poicategory = poi.getPoiCategory();
				int poiId = poi.getPoiId();
				if (poicategory > 0)
				{
					convertView = LayoutInflater.from(ShareablePoisActivity.this).inflate(
							R.layout.poi_item4, null);
				} else
				{
					convertView = LayoutInflater.from(ShareablePoisActivity.this).inflate(
							R.layout.poi_item, null);
				}
				holder = new buttonViewHolder();
				holder.mMainTitle = ((TextView) convertView
						.findViewById(R.id.mainTitle));
				holder.mSubTitle = ((TextView) convertView
						.findViewById(R.id.subTitle));
				holder.mRemark = ((TextView) convertView
						.findViewById(R.id.remark));
				holder.mMenu = ((Button) convertView
						.findViewById(R.id.btn_menu));
				holder.mPic = ((ImageView) convertView
						.findViewById(R.id.poiIcon));
				
				convertView.setTag(holder);

				// For a category row this is true when it is expanded. PoiManager combines it with
				// the share level to choose the icon.
				boolean isOpen = checkShow(mHideChild, poiId);
				PoiManager.setShareSecurityLevelImage(poi.getShareLevel()
						.getId(), holder.mPic, 0, poicategory, isOpen);
				// A description equal to the text "null" is blanked; any other value, including a
				// real null, goes straight to setText.
				if ((poi.getPoiDescription() != null)
						&& (poi.getPoiDescription().toString()
								.equals("null")))
					holder.mRemark.setText("");
				else
					holder.mRemark.setText(poi.getPoiDescription());

				// A category title shows its child total, e.g. "Home[2]", and hides the address
				// line.
				if (poicategory == -1)
				{
					holder.mMainTitle.setText(poi.getPoiName() + "["
							+ poi.getPoiCount() + "]");
					holder.mSubTitle.setVisibility(View.GONE);
				} else
				{
					holder.mSubTitle.setText(poi.getPoiAddress());
					holder.mMainTitle.setText(poi.getPoiName());
				}

				// The larger left padding indents children under their category.
				if (poicategory > 0)
					holder.mPic.setPadding(10, 2, 2, 2);
				else
					holder.mPic.setPadding(2, 2, 2, 2);

				holder.mMenu.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						showMenu(poi);
					}
				});

				convertView.setVisibility(View.VISIBLE);
			}

			return convertView;
		}

		private class buttonViewHolder
		{
			TextView mMainTitle;
			TextView mSubTitle;
			TextView mRemark;
			ImageView mPic;
			Button mMenu;
		}
	}

	/**
	 * Category rows get only the concern item; other rows get concern at index 0 and copy at index
	 * 1, matching the switch in the click listener.
	 */
	private void showMenu(final MPoi poi)
	{
		ArrayList<ViewUtils.ImageWithText> menuItems = new ArrayList<ViewUtils.ImageWithText>();
		if (poi.getPoiCategory() == -1)
		{
			menuItems.add(new ViewUtils.ImageWithText(R.drawable.menu_icon_concern,
					ShareablePoisActivity.this.getResources().getString(
							R.string.menu_concern)));
		} else
		{
			menuItems.add(new ViewUtils.ImageWithText(R.drawable.menu_icon_concern,
					ShareablePoisActivity.this.getResources().getString(
							R.string.menu_concern)));
			menuItems.add(new ViewUtils.ImageWithText(R.drawable.menu_icon_copyfriend,
					ShareablePoisActivity.this.getResources().getString(
							R.string.menu_copy)));
		}

		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				boolean isCopy = false;
				switch (which)
				{
					// Any index other than 1 leaves isCopy false and so records a concern.
					case 0:
						isCopy = false;
						break;
					case 1:
						isCopy = true;
						break;
				}

				PoiCopyConcernTask sharePoilTask = new PoiCopyConcernTask(
						ShareablePoisActivity.this, new PoiController(
								ShareablePoisActivity.this), poi, isCopy);
				sharePoilTask.execute();
			}
		};

		ViewUtils.showImageTextDialogMenu(this, menuItems, clickListener);
	}

	/**
	 * Only category rows react; the list is rebuilt from the cached data after toggling the
	 * category's collapsed state.
	 */
	class PoiItemClickListener implements AdapterView.OnItemClickListener
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id)
		{
			MPoi poi = (MPoi) parent.getItemAtPosition(position);
			if (poi != null)
			{
				int poicategory = poi.getPoiCategory();
				int poiId = poi.getPoiId();

				if (poicategory == -1)
				{
					setHideChild(mHideChild, poiId);
					mPoiAdapter = new PoiAdapter(getOwenedPoiList(mPoiArrayList));
					mFriendListView.setAdapter(mPoiAdapter);
				}
			}
		}
	}

	/**
	 * Static nested task; it reaches the screen only through the activity passed in, whose intent
	 * it also reads.
	 */
	public static class PoiCopyConcernTask extends
			AsyncTask<Void, Void, Integer>
	{
		private MPoi _poi;
		private boolean _isCopy;
		private Activity _activity;
		private ProgressDialog _progressDialog;
		private PoiController _poiController;

		public PoiCopyConcernTask(Activity activity,
				PoiController poiController, MPoi poi, boolean isCopy)
		{
			try
			{
				// The task works on the object parsed from the point's JSON rather than on the
				// row's instance. If parsing fails, _poi stays null and onPreExecute cancels the
				// task.
				_poi = JsonHelper.parseObject(JsonHelper.toJSON(poi),
						MPoi.class);
			} catch (JSONException e)
			{
				e.printStackTrace();
				Log.e("地址点复制关注", e.getMessage());
			}
			_isCopy = isCopy;
			_activity = activity;
			_poiController = new PoiController(activity);
		}

		@Override
		protected Integer doInBackground(Void... params)
		{
			MUser user = UserHelper.getUserInfo(_activity);
			int returnVal;
			// A copy becomes friends-only, goes into the ParentCategoryId extra's category (0 if
			// absent), and is credited to the current user.
			if (_isCopy)
			{
				_poi.setShareLevel(ShareSecurityLevel.OnlyFriend);
				_poi.setPoiCategory(_activity.getIntent().getIntExtra(
						"ParentCategoryId", 0));
				_poi.setCreatorId(user.getUserId());
				_poi.setCreatorName(user.getUserNickName());

				returnVal = _poiController.addPoiAndCopyLine(_poi, _activity);
			} else
			{
				// With user id 0 the point is stored locally with type 1. When it has sub-points,
				// parent and children are saved together as one list; otherwise a positive
				// category is reset to 0. The result is 1 on success and 0 on failure.
				if (user.getUserId() == 0)
				{
					int poiType = 1;
					_poi.setPoiType(poiType);
					if (_poi.getPoiList() != null)
					{
						List<MPoi> list = new ArrayList<MPoi>();
						list.add(_poi);
						for (MPoi poi : _poi.getPoiList())
						{
							poi.setPoiType(poiType);
							list.add(poi);
						}

						if (DBHelper.getInstance(_activity).addPois(list))
							returnVal = 1;
						else
							returnVal = 0;
					} else
					{
						if (_poi.getPoiCategory() > 0)
						{
							_poi.setPoiCategory(0);
						}

						if (DBHelper.getInstance(_activity).addPoi(_poi,
								poiType, null))
							returnVal = 1;
						else
							returnVal = 0;
					}
				} else
				{
					// The concern keeps the original creator and names the current user as the
					// concerner, and the controller's code is returned as is.
					MPoiConcern concern = new MPoiConcern();
					concern.setPoi(_poi);

					concern.setCreatorId(_poi.getCreatorId());
					concern.setCreatorName(_poi.getCreatorName());
					concern.setConcernerId(user.getUserId());
					concern.setConcernerName(user.getUserNickName());

					returnVal = _poiController.addPoiConcern(concern, _activity);
				}
			}
			return returnVal;
		}

		@Override
		protected void onPreExecute()
		{
			String msg = _isCopy ? "复制地址点" : "关注地址点";

			// Cancelling before the work starts means AsyncTask never calls onPostExecute, which
			// relies on the dialog that is only created in the else branch.
			if (_poi == null)
			{
				this.cancel(true);
				Toast.makeText(_activity, msg + "已取消，解析地址点失败。",
						Toast.LENGTH_SHORT).show();

			} else
			{
				_progressDialog = ProgressDialog.show(_activity, null, "正在" + msg
						+ "...", true, true);
			}
		}

		@Override
		protected void onPostExecute(Integer result)
		{
			_progressDialog.dismiss();

			String actionName;
			if (_isCopy)
			{
				actionName = "地址复制";
			} else
			{
				actionName = "地址关注";
			}

			String msg = null;
			// The codes are 0 for failure, 1 for success, 2 for already present and -1 for a
			// remote parse error. Any other value gets the fallback message.
			switch (result.intValue())
			{
				case 0:
					msg = actionName + "失败";
					break;
				case 1:
					msg = actionName + "成功，请在”地址点/我关注的地址点“中查看";
					// Only success triggers a list sync, passing 0 after a copy and 1 after a
					// concern.
					BroadcastManager.syncPoiActivityList(_activity, _isCopy ? 0 : 1, false);
					break;
				case 2:
					msg = actionName + "已存在";
					break;
				case -1:
					msg = actionName + "远程解析错误";
					break;
			}

			if (msg == null)
				msg = "未处理的返回结果";

			Toast.makeText(_activity, msg, Toast.LENGTH_SHORT).show();
		}
	}
}
