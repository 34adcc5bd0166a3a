/*
 * Shows the signed-in user's friend list and lets the user add friends, refresh the list and act
 * on each friend through a per-row menu. init wires the add and refresh buttons and starts a
 * FriendLoadTask, which fills a list off the UI thread through ViewUtils.asyncLoadFriendExts and
 * then binds it to a new FriendAdapter. Row menu choices open dialogs that start FriendDeleteTask
 * or FriendRemarkEditTask. Both tasks share the activity-level mProgressDialog, and each reloads
 * the list without cache when it finishes. mNoRecord serves as the loading indicator and as the
 * empty or login message.
 */
package com.prirevan.hhlt.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.prirevan.hhlt.R;
import com.prirevan.hhlt.common.ActivityHelper;
import com.prirevan.hhlt.common.ImageUtil;
import com.prirevan.hhlt.common.ViewUtils;
import com.prirevan.hhlt.common.net.NetManager;
import com.prirevan.hhlt.controllers.FriendController;
import com.prirevan.hhlt.data.UserHelper;
import com.prirevan.hhlt.models.MFriendExt;
import com.prirevan.hhlt.models.MUserBase;

import java.util.ArrayList;
import java.util.List;

public class FriendActivity extends BaseActivity {
	/**
	 * Holds this activity so that listeners and inner tasks can use it as their Context.
	 */
	private Activity mActivity;
	private ListView mListView;
	/**
	 * Position of the last menu entry tapped; it is only read inside the same click handler that
	 * sets it.
	 */
	private int mIndex = 0;

	/**
	 * The txt_amount view; asyncLoadData also looks up this same id again when the user is not
	 * logged in.
	 */
	private TextView mNoRecord;

	/**
	 * Last list load started; it is passed to ViewUtils.isAsyncTaskCompleted before another load
	 * is created, so two loads are not started at once.
	 */
	private FriendLoadTask mLoadListTask;

	@Override
	protected void onCreate(final Bundle arg0) {
		super.onCreate(arg0);
		baseSetContentView(R.layout.friend, "我的好友",
				R.drawable.myfriend_toptitle);
		// The first load passes true so cached friends may be used; later loads from refresh,
		// delete and edit pass false.
		init();
	}

	/** 初始化 */
	private void init() {
		mActivity = this;

		mListView = (ListView) findViewById(R.id.lists);
		mNoRecord = ((TextView) findViewById(R.id.txt_amount));

		findViewById(R.id.btn_add).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(final View arg0) {
						// The search screen opens only after checkLogin returns true.
						if (UserHelper.checkLogin(mActivity)) {
							addFriend();
						}
					}
				});

		findViewById(R.id.btn_refurbish).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(final View v) {
						asyncLoadData(false);
					}
				});

		asyncLoadData(true);
	}

	/** 询问好友位置 */
	private void askFriendPoi(final MFriendExt poiFriend) {
		final String content = String.format(
				getString(R.string.sms_askfriend),
				UserHelper.getUserInfo(mActivity).getUserNickName());
		ViewUtils.sendSms(mActivity, content);
	}

	/** 加载列表 */
	private void asyncLoadData(final boolean loadCache) {
		// A user id of 0 takes the logged-out branch: the list is hidden, no task runs, and
		// tapping the tip goes to the login check.
		if (UserHelper.getLoginedUserId(mActivity) == 0) {
			mListView.setVisibility(View.GONE);
			final TextView txtTips = (TextView) super
					.findViewById(R.id.txt_amount);
			txtTips.setText("无好友，把你经常联系的用户添加为好友吧");
			txtTips.setVisibility(View.VISIBLE);
			txtTips.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					UserHelper.checkLogin(mActivity);
				}
			});
		} else if (ViewUtils.isAsyncTaskCompleted(mActivity, mLoadListTask, "好友列表加载中，请稍后再试。")) {
			// A fresh task is created for every load because an AsyncTask instance can be executed
			// only once.
			mLoadListTask = new FriendLoadTask(loadCache);
			mLoadListTask.execute();
		}
	}

	/** 添加好友 */
	private void addFriend() {
		final Intent intent = new Intent(mActivity, SearchFriendActivity.class);
		startActivity(intent);
	}

	/** 加载menu */
	private void showMenu(final MFriendExt poiFriend) {
		final ArrayList<ViewUtils.ImageWithText> menuList = new ArrayList<ViewUtils.ImageWithText>();
		// Unconfirmed friends get an extra resend-request entry at the top, which shifts every
		// other entry down by one; delete is which 3 for a confirmed friend but which 4 for an
		// unconfirmed one.
		final boolean confirmed = poiFriend.getConfirmed();

		if (!confirmed) {
			// Labels come from editFriend array indices 0 to 4, so that array must hold at least
			// five strings.
			menuList.add(new ViewUtils.ImageWithText(R.drawable.menu_icon_refollower,
					getResources().getStringArray(R.array.editFriend)[0]));
		}

		menuList.add(new ViewUtils.ImageWithText(R.drawable.menu_icon_showfriendpoi,
				getResources().getStringArray(R.array.editFriend)[1]));
		menuList.add(new ViewUtils.ImageWithText(R.drawable.menu_icon_askrequestpoi,
				getResources().getStringArray(R.array.editFriend)[2]));
		menuList.add(new ViewUtils.ImageWithText(R.drawable.menu_icon_edit,
				getResources().getStringArray(R.array.editFriend)[3]));
		menuList.add(new ViewUtils.ImageWithText(R.drawable.menu_icon_delete,
				getResources().getStringArray(R.array.editFriend)[4]));

		final AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		final BaseAdapter mBaseAdapter = new ViewUtils.WithImageMenuAdapter(menuList,
				mActivity);
		builder.setTitle("选择");

		builder.setAdapter(mBaseAdapter, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				mIndex = which;

				if (UserHelper.checkLogin(mActivity)) {
					// These switch cases must match the order of menuList above; reordering either
					// one without the other runs the wrong action.
					if (confirmed) {
						switch (mIndex) {
						case 0:
							// 显示好友兴趣点
							showFriendPoi(poiFriend);
							break;
						case 1:
							// 询问好友兴趣点
							askFriendPoi(poiFriend);
							break;
						case 2:
							// 编辑好友备注
							editFrinedRemark(poiFriend);
							break;
						case 3:
							// 删除好友
							deleteFriendDialog(poiFriend);
							break;
						default:
							break;
						}
					} else {
						switch (mIndex) {
						case 0:
							// 重新发送好友请求
							final AddFriendTask task = new AddFriendTask(
									mActivity, poiFriend.getFriendId(),
									poiFriend.getFriendName());
							// The request is only sent if it gets past the validation dialog that
							// this call shows first.
							task.showValidateDialogAndExecute(mActivity);

							break;
						case 1:
							// 显示好友兴趣点
							showFriendPoi(poiFriend);
							break;
						case 2:
							// 询问好友兴趣点
							askFriendPoi(poiFriend);
							break;
						case 3:
							// 编辑好友备注
							editFrinedRemark(poiFriend);
							break;
						case 4:
							// 删除好友
							deleteFriendDialog(poiFriend);
							break;
						default:
							break;
						}
					}
				}

				// The dialog closes whether or not the login check passed.
				dialog.dismiss();
			}

		});
		builder.setNegativeButton("取消", null);
		builder.show();
	}

	/** 编辑备注 */
	private void editFrinedRemark(final MFriendExt friendExt) {
		final LayoutInflater inflater = LayoutInflater.from(mActivity);
		final View view = inflater
				.inflate(R.layout.editfriendremark, null);
		final EditText txtRemark = (EditText) view
				.findViewById(R.id.txt_remark);

		// The box is prefilled only when a non-empty remark exists; otherwise it stays empty.
		if (friendExt.getRemark() != null && !friendExt.getRemark().equals("")) {
			txtRemark.setText(friendExt.getRemark());
		}

		new AlertDialog.Builder(mActivity)
				.setTitle("修改备注名称")
				.setView(view)
				.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(
									final DialogInterface dialoginterface,
									final int i) {
								// A blank or whitespace-only entry only shows a toast, so an
								// existing remark cannot be cleared through this dialog.
								if (txtRemark.getText().toString().trim()
										.equals("")) {

									Toast.makeText(mActivity, "请输入备注名称",
											Toast.LENGTH_SHORT).show();
								} else {

									// The trimmed remark is written into friendExt before the
									// request runs, so the in-memory object changes even if the
									// server rejects it.
									friendExt.setRemark(txtRemark.getText()
											.toString().trim());
									final FriendRemarkEditTask task = new FriendRemarkEditTask(
											friendExt);
									task.execute();
								}
							}
						}).setNegativeButton("取消", null).show();
	}

	/** 删除好友 */
	private void deleteFriendDialog(final MFriendExt poiFriend) {
		new AlertDialog.Builder(mActivity)
				.setTitle("你确定要删除吗？")
				.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog,
									final int which) {

								// Ids are passed as strings and parsed back with Integer.parseInt
								// in FriendDeleteTask, so both must fit in an int.
								final String[] prams = {
										String.valueOf(UserHelper.getUserInfo(
												mActivity).getUserId()),
										String.valueOf(poiFriend.getFriendId()) };
								final FriendDeleteTask task = new FriendDeleteTask();
								task.execute(prams);
							}
						}).setNegativeButton("取消", null).show();
	}

	private void showFriendPoi(final MFriendExt poiFriend) {
		ActivityHelper.startFriendPoiActivity(mActivity, poiFriend.getFriendId(),
				poiFriend.getFriendName(), 0);
	}

	private class FriendAdapter extends BaseAdapter {
		private class ViewItemHolder {
			TextView mMainTitle;
			TextView mSubTitle;
			Button mMenu;
			ImageView mPic;
		}

		private List<MFriendExt> mDataList;

		/**
		 * Overwritten on every getView call; it only ever refers to the most recently built row.
		 */
		private ViewItemHolder holder;

		public FriendAdapter(final List<MFriendExt> dataList) {
			mDataList = dataList;
		}

		@Override
		public int getCount() {
			return mDataList.size();
		}

		@Override
		public Object getItem(final int position) {
			return mDataList.get(position);
		}

		@Override
		public long getItemId(final int position) {
			return position;
		}

		/**
		 * Removes the item from the list the adapter was built on, which is the loading task's own
		 * list, and then redraws.
		 */
		public void removeItem(final int position) {
			mDataList.remove(position);
			notifyDataSetChanged();
		}

		@Override
		public View getView(final int position, final View convertView,
				final ViewGroup parent) {

			final LayoutInflater inflater = LayoutInflater.from(mActivity);
			// A new row is inflated on every call and convertView is never reused.
			final View view = inflater.inflate(R.layout.friend_item, null);

			holder = new ViewItemHolder();
			holder.mMainTitle = (TextView) view.findViewById(R.id.mainTitle);
			holder.mSubTitle = (TextView) view.findViewById(R.id.subTitle);
			holder.mMenu = (Button) view.findViewById(R.id.btn_menu);
			holder.mPic = (ImageView) view.findViewById(R.id.icon);
			view.setTag(holder);

			final MFriendExt friend = mDataList.get(position);

			// A null entry leaves the freshly inflated row blank and without a menu listener.
			if (friend != null) {

				final MUserBase user = friend.getUserDetail();
				ImageUtil.setUserAvatar(holder.mPic, user.getUserAvatar(),
						user.getIsCustomAvatar());

				String mainTitle = friend.getFriendName();
				final String remark = friend.getRemark();

				// The trimmed remark is appended in parentheses unless it is blank or the literal
				// text "null"; for example, name "Li" with remark " Bo " gives "Li(Bo)".
				if (remark != null && !remark.trim().equals("")
						&& !friend.getRemark().equals("null")) {
					mainTitle += "(" + remark.trim() + ")";
				}

				if (!friend.getConfirmed()) {
					final String confirmedText = " 等待对方确认";
					final SpannableStringBuilder style = new SpannableStringBuilder(
							mainTitle + confirmedText);
					// Only the pending suffix is red: for "Li(Bo)" the span runs from index 6 to
					// 13, covering the 7-character " 等待对方确认".
					style.setSpan(new ForegroundColorSpan(Color.RED),
							mainTitle.length(), style.length(),
							Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
					holder.mMainTitle.setText(style);
				} else {
					holder.mMainTitle.setText(mainTitle);
				}
				holder.mSubTitle.setText(friend.getCreateTime());
				holder.mMenu.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(final View arg0) {
						showMenu(friend);
					}
				});
			}
			return view;
		}
	}

	private class FriendLoadTask extends AsyncTask<Void, Void, Integer> {
		private List<MFriendExt> mDataList = new ArrayList<MFriendExt>();

		private boolean mLoadCache;

		public FriendLoadTask(final boolean loadCache) {
			mLoadCache = loadCache;
		}

		@Override
		protected Integer doInBackground(final Void... params) {
			return ViewUtils.asyncLoadFriendExts(mActivity, mLoadCache,
					mDataList);
		}

		@Override
		protected void onPreExecute() {

			// A cache load always proceeds. A network load proceeds only if showNetworkErrorToast
			// returns true; otherwise cancel(true) makes AsyncTask skip onPostExecute, so the
			// current list and message stay as they were.
			if (mLoadCache || NetManager.showNetworkErrorToast(mActivity)) {
				mNoRecord.setVisibility(View.VISIBLE);
				mNoRecord.setText("正在加载中……");
			} else {
				cancel(true);
			}
		}

		@Override
		protected void onPostExecute(final Integer result) {
			super.onPostExecute(result);

			// 加载列表
			final FriendAdapter adapter = new FriendAdapter(mDataList);
			mListView.setAdapter(adapter);

			// 调整适配器里面的子项目的高度
			ViewUtils.setListViewHeightBasedOnChildren(mListView, false);

			if (mDataList.isEmpty()) {
				mNoRecord.setVisibility(View.VISIBLE);
				// With no friends, logged-in users see a plain message, while logged-out users get
				// a tap target that runs the login check.
				if (UserHelper.isLogin(mActivity)) {
					mNoRecord.setText("暂无好友\n");
				} else {
					mNoRecord.setText("点击登录\n");
					mNoRecord
							.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(
										final View v) {
									UserHelper.checkLogin(mActivity);
								}
							});
				}
			} else {
				mNoRecord.setVisibility(View.GONE);
			}
		}
	}

	// 删除好友
	private class FriendDeleteTask extends AsyncTask<String, Void, Integer> {
		@Override
		protected Integer doInBackground(final String... params) {
			// params[0] is the owner id and params[1] is the friend id, in the order
			// deleteFriendDialog builds them.
			final int ownerId = Integer.parseInt(params[0].toString());
			final int friendId = Integer.parseInt(params[1].toString());
			final FriendController control = new FriendController(mActivity);
			final int result = control.DeleteFriend(ownerId, friendId, mActivity);
			return result;
		}

		@Override
		protected void onPreExecute() {
			mProgressDialog = ProgressDialog.show(mActivity, "", "正在删除好友…", true,
					true);
		}

		@Override
		protected void onPostExecute(final Integer result) {
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
			}
			// Only a result of exactly 1 counts as success here, whereas the remark task treats
			// any positive value as success.
			if (result == 1) {
				Toast.makeText(mActivity, "删除成功", Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(mActivity, "删除失败", Toast.LENGTH_SHORT).show();
			}

			// The list reloads without cache so it reflects the server state after the delete
			// attempt, whether it succeeded or failed.
			asyncLoadData(false);
		}

	}

	// 修改好友备注名称
	private class FriendRemarkEditTask extends AsyncTask<Void, Void, Integer> {
		private MFriendExt mFriendExt;

		public FriendRemarkEditTask(final MFriendExt friendExt) {
			mFriendExt = friendExt;
		}

		@Override
		protected Integer doInBackground(final Void... params) {
			final FriendController control = new FriendController(mActivity);
			final int result = control.EditFriendRemark(mFriendExt);
			return result;
		}

		@Override
		protected void onPreExecute() {
			mProgressDialog = ProgressDialog.show(mActivity, "", "正在提交修改…",
					true, true);
		}

		@Override
		protected void onPostExecute(final Integer result) {
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
			}

			// Any result above zero counts as success; zero or a negative value shows the failure
			// toast.
			if (result > 0) {
				Toast.makeText(mActivity, "修改成功", Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(mActivity, "修改失败", Toast.LENGTH_SHORT).show();
			}

			asyncLoadData(false);
		}
	}

	/**
	 * Shared by the delete and remark tasks; each onPreExecute replaces it, and each onPostExecute
	 * dismisses whatever dialog it refers to at that moment.
	 */
	public ProgressDialog mProgressDialog = null;

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		// Back closes the activity and reports the key as handled; every other key goes to the
		// default handling.
		boolean result = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK: {
			finish();
			break;
		}
		default:
			result = super.onKeyDown(keyCode, event);
			break;
		}
		return result;
	}

}
