/*
 * Shows the users who follow one device, loaded from a REST service, and lets the owner change a
 * follower's time span or cancel the share. onCreate reads the device from the "Terminal" extra,
 * builds the views and starts DeviceConcernerLoadTask. It then registers a receiver that reloads
 * the list or swaps in a new device and title. Each row's menu button opens showItemMenuDialog.
 * That menu leads either to selectTime, which sends a PUT through TerminalController, or to
 * deleteConcern, which runs DeviceCancelShareTask and removes the row on success. The shared
 * fields mDevice, mProgressDialog and the two date strings are written by callbacks and read later
 * by the dialog handlers.
 */
package com.prirevan.hhlt.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.prirevan.hhlt.R;
import com.prirevan.hhlt.common.ActivityHelper;
import com.prirevan.hhlt.common.BroadcastManager;
import com.prirevan.hhlt.common.ImageUtil;
import com.prirevan.hhlt.common.JsonHelper;
import com.prirevan.hhlt.common.ListViewAdapter;
import com.prirevan.hhlt.common.RestHelper;
import com.prirevan.hhlt.common.TimeUtils;
import com.prirevan.hhlt.common.UtilTools;
import com.prirevan.hhlt.common.ViewUtils;
import com.prirevan.hhlt.controllers.TerminalController;
import com.prirevan.hhlt.data.MessageType;
import com.prirevan.hhlt.data.SendAction;
import com.prirevan.hhlt.data.TerminalShareTimeType;
import com.prirevan.hhlt.models.MDevice;
import com.prirevan.hhlt.models.MDeviceConcerner;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

public class DeviceConcernerActivity extends BaseActivity {
	/**
	 * Senders must use this exact action, the class's canonical name, or the receiver registered
	 * in onCreate never matches.
	 */
	public static final String BROADCAST_ACTION = DeviceConcernerActivity.class.getCanonicalName();
	
	/**
	 * 广播定义
	 */
	public static final int BROADCAST_SYNC_LIST = 10;
	/**
	 * These values travel in the "BroadcastType" extra. SYNC_LIST reruns the load task, and
	 * SYNC_DETAIL expects a serialized MDevice under "Device".
	 */
	public static final int BROADCAST_SYNC_DETAIL = 11;
	
	/**
	 * Holds a row's child views in the row's tag, so a recycled row skips the findViewById
	 * lookups.
	 */
	private static class ListViewHolder {
		TextView mMainTitle;
		TextView mSubTitle;
		TextView mSubTitle2;
		ImageView mPic;
		Button mMenu;
	}

	private Activity mActivity;
	private BroadcastReceiver mBroadcastReceiver;
	private ListView mListView;
	private ListViewAdapter<MDeviceConcerner> mListViewAdapter;
	private DeviceConcernerLoadTask mListViewLoadTask;
	private RestHelper mRestHelper;
	private ProgressDialog mProgressDialog = null;
	private TextView mShareLevelTextView;
	private Button mBtnEmptyShare;
	private MDevice mDevice;
	/**
	 * Set from the grid in selectTime; its ordinal equals the grid position and is sent as
	 * TimeSpanType.
	 */
	private TerminalShareTimeType selShareTimeType;
	private Calendar calendar = null;
	private GridView mGridView;
	/**
	 * Filled by the date-picker callbacks as year-month-day without zero padding. For example,
	 * month index 2 and day 7 give a string ending in "-3-7"; an empty string means no date was
	 * picked.
	 */
	private String strStartTime, strEndTime;
	TextView startTime;
	TextView endTime;
	/**
	 * Dialog ids passed to showDialog and switched on in onCreateDialog.
	 */
	private final static int STARTIME = 0;
	private final static int ENDTIME = 1;


	public DeviceConcernerActivity() {
		// Created here, before onCreate runs, so the load and cancel tasks can use it as soon as
		// they start.
		mRestHelper = new RestHelper(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mActivity = this;
		// Most methods dereference mDevice, so the launching intent is expected to carry it.
		mDevice = (MDevice) this.getIntent().getSerializableExtra("Terminal");

		// The layout must be in place before initView looks up its views.
		super.baseSetContentView(R.layout.showshareuser, null, R.drawable.user_toptitle);

		initView();
		loadDataAsync();

		// 注册一个操作完成的事件接收器
		mBroadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				int broadcastType = 0;
				try {
					// The default of 0 matches no case, so an intent without a type is ignored.
					broadcastType = intent.getIntExtra("BroadcastType", broadcastType);
					switch (broadcastType) {
					case BROADCAST_SYNC_LIST:
						loadDataAsync();
						break;
					case BROADCAST_SYNC_DETAIL:
						MDevice newDevice = (MDevice) intent.getSerializableExtra("Device");
						// A SYNC_DETAIL broadcast without a device leaves the current device and
						// title unchanged.
						if (newDevice != null) {
							mDevice = newDevice;
							updateTitleDetail();
						}
						break;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		super.registerReceiver(mBroadcastReceiver, new IntentFilter(BROADCAST_ACTION));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registerReceiver call in onCreate.
		unregisterReceiver(mBroadcastReceiver);
	}

	private void initView() {
		mListView = (ListView) findViewById(R.id.list);
		// The ListView shows this view when the adapter is null or empty, which the load task
		// relies on after an empty result.
		mListView.setEmptyView(findViewById(R.id.txt_noresult));

		mShareLevelTextView = (TextView) findViewById(R.id.txt_sharelevel);
		View btnShare = findViewById(R.id.btn_share);
		btnShare.setVisibility(View.VISIBLE);
		btnShare.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				TerminalActivity.shareTerminal(mActivity, mDevice);
			}
		});

		findViewById(R.id.btn_edit).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ActivityHelper.showDeviceEditDialog(mActivity, mDevice);
			}
		});

		mBtnEmptyShare = (Button) findViewById(R.id.btn_noresult);

		// The click action for this button is attached only when a load returns no followers.
		mBtnEmptyShare.setText("点击选择用户分享");

		updateTitleDetail();
	}


	/**
	 * 加载关注者列表数据
	 */
	private void loadDataAsync() {
		// A new task is built on each call because an AsyncTask can execute only once; when the
		// check fails, no load is started.
		if (!ViewUtils.isAsyncTaskCompleted(mActivity, mListViewLoadTask, "关注者列表加载中，请稍后再试。")) {
			return;
		}
		mListViewLoadTask = new DeviceConcernerLoadTask();
		mListViewLoadTask.execute();
	}


	public void selectTime(final MDeviceConcerner item) {

		View view = LayoutInflater.from(mActivity).inflate(R.layout.seltime, null);
		// Reset so dates picked in an earlier dialog cannot pass the validation in this one.
		strStartTime = "";
		strEndTime = "";
		mGridView = (GridView) view.findViewById(R.id.gridview);

		startTime = (TextView) view.findViewById(R.id.sel_starttime);
		startTime.setOnClickListener(new View.OnClickListener() {
			@SuppressWarnings("deprecation")
			@Override
			public void onClick(View v) {
				showDialog(STARTIME);
			}
		});
		endTime = (TextView) view.findViewById(R.id.sel_endtime);
		endTime.setOnClickListener(new View.OnClickListener() {
			@SuppressWarnings("deprecation")
			@Override
			public void onClick(View v) {
				showDialog(ENDTIME);
			}
		});

		final SimpleAdapter adapter =
				ViewUtils.getRadioButtonAdapter(R.drawable.btn_radio_off, this.getResources().getStringArray(R.array.concern_time), mActivity);

		mGridView.setAdapter(adapter);
		mGridView.requestFocus();

		final LinearLayout costomTimePanel = (LinearLayout) view.findViewById(R.id.costomTimePanel);

		// Forever starts checked and selected, so pressing OK without a choice sends a permanent
		// span.
		ViewUtils.changeButtonCheckState(adapter, TerminalShareTimeType.Forever.ordinal(), true);
		selShareTimeType = TerminalShareTimeType.Forever;

		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
				int childCount = parent.getCount();
				// Every row is unchecked before the clicked one is checked, leaving exactly one
				// marked.
				for (int i = 0; i < childCount; i++) {
					ViewUtils.changeButtonCheckState(adapter, i, false);
				}
				ViewUtils.changeButtonCheckState(adapter, position, true);
				selShareTimeType = TerminalShareTimeType.values()[position];
				// The custom date panel is visible only for SpecifiedSpan; the other types need no
				// dates.
				if (position == TerminalShareTimeType.SpecifiedSpan.ordinal()) {
					costomTimePanel.setVisibility(View.VISIBLE);
				} else {
					costomTimePanel.setVisibility(View.GONE);
				}
			}
		});

		new AlertDialog.Builder(mActivity).setTitle("重新选择时间段").setView(view).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialoginterface, int i) {

				// 时间比较
				if (selShareTimeType.equals(TerminalShareTimeType.SpecifiedSpan)) {
					// Returning here skips the request; the toast tells the user which date is
					// missing.
					if (strStartTime.equals("")) {
						Toast.makeText(mActivity, "开始时间不能为空", 0).show();
						return;
					}
					if (strEndTime.equals("")) {
						Toast.makeText(mActivity, "结束时间不能为空", 0).show();
						return;
					}

					Date d1 = TimeUtils.string2date(strStartTime);
					Date d2 = TimeUtils.string2date(strEndTime);
					// Only a start later than the end is rejected, so equal dates pass.
					int temp = TimeUtils.compareDate(d1, d2);
					if (temp > 0) {
						Toast.makeText(mActivity, "开始时间不能大于结束时间，请重新选择", 0).show();
						return;
					}
				}

				// "Redo" is always true here. BeginDate and EndDate are added only for a specified
				// span, using the unpadded strings.
				HashMap<String, Object> params = new HashMap<String, Object>();
				params.put("ReceiverId", item.getUserId());
				params.put("ReceiverName", item.getUserNickName());
				params.put("RelatedId", mDevice.getTerminalId());
				params.put("Redo", true);
				params.put("Type", MessageType.DeviceShare.getId());
				params.put("TimeSpanType", selShareTimeType.ordinal());
				if (selShareTimeType.equals(TerminalShareTimeType.SpecifiedSpan)) {
					params.put("BeginDate", strStartTime);
					params.put("EndDate", strEndTime);
				}
				// The PUT request is sent through TerminalController's task; this screen does not
				// reload on its own afterwards.
				TerminalController.TerminalTask task = new TerminalController.TerminalTask(mActivity, params, SendAction.PUT);
				task.execute();

			}
		}).setNegativeButton(android.R.string.cancel, null).show();
	}


	/**
	 * Called through showDialog for STARTIME or ENDTIME. Each picker opens on the current date,
	 * and its callback writes both the visible label and the string used for validation; any other
	 * id yields null.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case STARTIME:// 开始时间
			calendar = Calendar.getInstance();
			dialog =
					new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
						public void onDateSet(DatePicker dp, int year, int month, int dayOfMonth) {
							// DatePicker months are zero-based, hence the +1 for both the label
							// and the hyphenated string that TimeUtils.string2date later parses.
							startTime.setText(year + "年" + (month + 1) + "月" + dayOfMonth + "日");
							strStartTime = year + "-" + (month + 1) + "-" + dayOfMonth;
						}
					}, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
			break;

		case ENDTIME:// 结束时间

			calendar = Calendar.getInstance();
			dialog =
					new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
						public void onDateSet(DatePicker dp, int year, int month, int dayOfMonth) {
							endTime.setText(year + "年" + (month + 1) + "月" + dayOfMonth + "日");
							strEndTime = year + "-" + (month + 1) + "-" + dayOfMonth;
						}
					}, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
			break;
		default:
			break;
		}
		return dialog;
	}

	private void deleteConcern(MDeviceConcerner item) {
		// A fresh task per cancel, because each AsyncTask executes only once.
		DeviceCancelShareTask task = new DeviceCancelShareTask(item);
		task.execute();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean blnDefault = true;

		// Back always finishes the activity and reports the key as handled.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			blnDefault = true;
			mActivity.finish();
		} else {
			blnDefault = super.onKeyDown(keyCode, event);
		}

		return blnDefault;
	}


	/**
	 * Opens ShareDeviceTabActivity with the device's id and name and the return name
	 * "ShowShareUserActivity". It then finishes this activity, so it is not left underneath.
	 */
	private void shareDevice(int terminalId, String terminalName) {
		Intent i = new Intent(mActivity, ShareDeviceTabActivity.class);
		i.putExtra("TerminalId", terminalId);
		i.putExtra("TerminalName", terminalName);
		i.putExtra("ReturnActivity", "ShowShareUserActivity");
		startActivity(i);
		mActivity.finish();
	}

	/**
	 * 显示列表菜单
	 * 
	 * @param item 菜单所针对的关注者。
	 */
	private void showItemMenuDialog(final MDeviceConcerner item) {
		ArrayList<ViewUtils.ImageWithText> list = new ArrayList<ViewUtils.ImageWithText>();

		list.add(new ViewUtils.ImageWithText(R.drawable.menu_icon_editdate, this.getResources().getStringArray(R.array.editShareUser)[0]));
		list.add(new ViewUtils.ImageWithText(R.drawable.menu_icon_cancelfollower, getResources().getStringArray(R.array.editShareUser)[1]));

		BaseAdapter mBaseAdapter = new ViewUtils.WithImageMenuAdapter(list, mActivity);
		new AlertDialog.Builder(mActivity).setAdapter(mBaseAdapter, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (which >= 0) {
					switch (which) {
					case 0: // 重选关注时间段
						selectTime(item);
						break;

					case 1: // 取消关注
						deleteConcern(item);
						break;
					}
				}
			}
		}).setNegativeButton(android.R.string.cancel, null).setTitle("选择").show();
	}


	/**
	 * The share-level icon and text are updated only when the level id is 0 or more. The nickname
	 * is cut to 10 characters plus "...", so a 12-character name shows its first 10 characters and
	 * then the ellipsis.
	 */
	private void updateTitleDetail() {

		if (mDevice != null && mDevice.getShareLevel().getId() >= 0) {
			mShareLevelTextView.setCompoundDrawablesWithIntrinsicBounds(mDevice.getShareLevel().getTerminalIconResId(), 0, 0, 0);
			mShareLevelTextView.setText(mDevice.getShareLevel().getTitle());
		}

		String sNickName = mDevice.getNickName();
		if (sNickName.length() > 10) {
			sNickName = sNickName.substring(0, 10) + "...";
		}

		super.setTitleText("[" + sNickName + "]的关注者 ", 17);
	}


	/**
	 * 从网络加载关注者列表的任务类。
	 */
	private class DeviceConcernerLoadTask extends AsyncTask<Void, Void, List<MDeviceConcerner>> {
		private TextView _emptyTextView;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The empty view is hidden while loading so "no followers" does not show before the
			// result arrives; its text is set for when the list ends up empty.
			_emptyTextView = (TextView) mListView.getEmptyView();
			_emptyTextView.setVisibility(View.GONE);
			_emptyTextView.setText("没有关注者");
			// The progress dialog can be cancelled by the user; it is dismissed in onPostExecute.
			mProgressDialog = ProgressDialog.show(mActivity, null, "关注者列表加载中 …", true, true);
		}

		@Override
		protected List<MDeviceConcerner> doInBackground(Void... nothing) {
			// Returns an empty list, never null, when the response is empty or fails to parse, so
			// onPostExecute can call isEmpty directly.
			List<MDeviceConcerner> result = new ArrayList<MDeviceConcerner>();
			String jsonResult = mRestHelper.getRestGetResult("UserService/GetDeviceConcerners/" + mDevice.getTerminalId());
			if (!UtilTools.isNullOrEmpty(jsonResult)) {
				try {
					result.addAll(JsonHelper.parseList(jsonResult, MDeviceConcerner.class));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return result;
		}

		@Override
		protected void onPostExecute(List<MDeviceConcerner> result) {
			super.onPostExecute(result);
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
			}
			// With no followers, the empty-view button offers to share the device, and the adapter
			// is set to null.
			if (result.isEmpty()) {
				mBtnEmptyShare.setVisibility(View.VISIBLE);
				mBtnEmptyShare.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						shareDevice(mDevice.getTerminalId(), mDevice.getNickName());
					}
				});
				mListViewAdapter = null;
			} else {
				mBtnEmptyShare.setVisibility(View.GONE);

				mListViewAdapter = new ListViewAdapter<MDeviceConcerner>(result) {
					@Override
					public View getView(int position, View convertView, ViewGroup parent) {
						ListViewHolder holder;
						// A new row is inflated only when there is no view to recycle; otherwise
						// the cached holder is reused.
						if (convertView == null) {
							convertView = LayoutInflater.from(mActivity).inflate(R.layout.shareuser_item, null);

							holder = new ListViewHolder();
							holder.mMainTitle = (TextView) convertView.findViewById(R.id.mainTitle);
							holder.mSubTitle = (TextView) convertView.findViewById(R.id.subTitle);
							holder.mSubTitle2 = (TextView) convertView.findViewById(R.id.subTitle2);
							holder.mMenu = (Button) convertView.findViewById(R.id.btn_menu);
							holder.mPic = (ImageView) convertView.findViewById(R.id.icon);

							convertView.setTag(holder);
						} else {
							holder = (ListViewHolder) convertView.getTag();
						}


						final MDeviceConcerner item = getItem(position);
						if (item != null) {
							ImageUtil.setUserAvatar(holder.mPic, item.getUserAvatar(), item.getIsCustomAvatar());
							holder.mMainTitle.setText(item.getUserNickName());
							boolean isForever = item.getIsForever();
							boolean isExpired = item.getIsExpired();
							// Permanent follows show a fixed label. Timed follows show their begin
							// and end times, and the name is marked when the follow has expired.
							if (isForever) {
								String subTitle = "长期关注";
								holder.mSubTitle.setText(subTitle);
								holder.mSubTitle.setVisibility(View.VISIBLE);
								holder.mSubTitle2.setVisibility(View.GONE);
							} else {
								if (isExpired) {
									holder.mMainTitle.setText(item.getUserNickName() + "[已过期]");
								}
								String subTitle = "开始：" + item.getConcernBeginTime() + "\n结束：" + item.getConcernEndTime();
								holder.mSubTitle.setText(subTitle);
								holder.mSubTitle.setVisibility(View.VISIBLE);
								holder.mSubTitle2.setVisibility(View.GONE);
							}
							// The listener is set on every bind, so a recycled row opens the menu
							// for its current item.
							holder.mMenu.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									showItemMenuDialog(item);
								}
							});

						}

						return convertView;
					}
				};
			}
			// Runs for both outcomes; a null adapter clears the list and lets the empty view
			// appear.
			mListView.setAdapter(mListViewAdapter);
		}
	}


	/**
	 * 从网络取消关注的任务类。
	 */
	private class DeviceCancelShareTask extends AsyncTask<Void, Void, Integer> {
		private MDeviceConcerner _concerner;

		public DeviceCancelShareTask(MDeviceConcerner concerner) {
			_concerner = concerner;
		}

		@Override
		protected Integer doInBackground(Void... params) {
			int result = 0;
			// The request names the device and the follower's user id in the path.
			String serviceUrl = "TerminalService/CancelShare/" + mDevice.getTerminalId() + "/" + _concerner.getUserId();
			String jsonResult = mRestHelper.getRestGetResult(serviceUrl);
			// The response is read as an integer count; an empty response, or one that is no
			// integer, is treated as 0, a failure.
			if (!UtilTools.isNullOrEmpty(jsonResult)) {
				try {
					result = Integer.parseInt(jsonResult);
				} catch (NumberFormatException e) {
					result = 0;
				}
			}

			return result;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mProgressDialog = ProgressDialog.show(mActivity, null, "正在取消关注 …", true, true);
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
			}
			// Any positive count counts as success: the row is removed locally and a device-list
			// sync is broadcast with 0.
			if (result > 0) {
				ViewUtils.toastShowShort(mActivity, "取消关注成功");
				mListViewAdapter.removeItem(_concerner);
				BroadcastManager.syncDeviceList(mActivity, 0);
			} else {
				ViewUtils.toastShowShort(mActivity, "取消关注失败，请刷新列表后重试。");
			}
		}
	}
}
