/*
 * Lists the devices another user shares with the logged-in user, and lets them request, renew or
 * change a follow on one of those devices. onCreate starts UserTerminalTask, whose background REST
 * call fills shareableDevices; its post-execute step binds that list through
 * FriendTerminalAdapter. A row's button stores its device in selectedDevice and opens selectTime.
 * That dialog picks a TerminalShareTimeType and, for a specified span, start and end dates from
 * the pickers built in onCreateDialog. Confirming it builds a parameter map from selectedDevice
 * and the choice, and hands it to a TerminalController task that adds or re-puts the follow.
 */
package com.prirevan.hhlt.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.prirevan.hhlt.R;
import com.prirevan.hhlt.common.ImageUtil;
import com.prirevan.hhlt.common.JsonHelper;
import com.prirevan.hhlt.common.RestHelper;
import com.prirevan.hhlt.common.StringTrimUtils;
import com.prirevan.hhlt.common.TimeUtils;
import com.prirevan.hhlt.common.UtilTools;
import com.prirevan.hhlt.common.ViewUtils;
import com.prirevan.hhlt.controllers.TerminalController;
import com.prirevan.hhlt.data.MessageType;
import com.prirevan.hhlt.data.SendAction;
import com.prirevan.hhlt.data.TerminalShareTimeType;
import com.prirevan.hhlt.data.UserHelper;
import com.prirevan.hhlt.models.MShareDevice;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

public class FriendInfoActivity extends BaseActivity {
	private int _ownerId;
	private String nickname;
	private Activity mActivity;
	private ListView searchFriendList;
	private ArrayList<MShareDevice> shareableDevices;

	/**
	 * Ids passed to showDialog and switched on in onCreateDialog; they must differ so that each
	 * date picker is its own managed dialog.
	 */
	private static final int STARTIME = 0;
	private static final int ENDTIME = 1;

	private GridView mGridView;
	private SimpleAdapter mAdapter;
	private Calendar c = null;
	TextView startTime;
	TextView endTime;
	/**
	 * Dates in unpadded Y-M-D form, written by the pickers; an empty string means no date has been
	 * picked yet, which the OK handler checks.
	 */
	private String strEndTime, strStartTime;

	/**
	 * The chosen span type; grid positions map to it by ordinal, so the order of
	 * R.array.concern_time must follow the enum order.
	 */
	private TerminalShareTimeType selShareTimeType;
	/**
	 * Set by a row's button just before selectTime opens, and read by the OK handler to fill the
	 * request.
	 */
	MShareDevice selectedDevice;

	ProgressDialog dialog;
	HashMap<String, Object> item;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The owner id defaults to 0 when the extra is absent; it becomes the first id in the REST
		// path.
		_ownerId = this.getIntent().getIntExtra("UserId", 0);
		nickname=this.getIntent().getStringExtra("UserNickName");

		baseSetContentView(R.layout.friendinfo, "【" + nickname + "】可关注的定位器 ", R.drawable.myfriend_toptitle);

		init();
		loadData();
	}

	private void init() {
		mActivity = this;
		searchFriendList = (ListView) findViewById(R.id.searchlist);
	}

	private void loadData() {
		UserTerminalTask task = new UserTerminalTask();
		task.execute(String.valueOf(_ownerId));
	}

	/**
	 * Rebuilds the dialog view on every call and repoints the startTime and endTime fields at it;
	 * the date listeners read those fields when they fire, so they write into the newest view.
	 */
	public void selectTime() {
		View view = LayoutInflater.from(mActivity).inflate(R.layout.seltime, null);
		// Clears dates picked during an earlier opening, so the span check cannot pass on stale
		// values.
		strStartTime = strEndTime = "";
		mGridView = (GridView) view.findViewById(R.id.gridview);
		startTime = (TextView) view.findViewById(R.id.sel_starttime);
		startTime.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog(STARTIME);
			}
		});
		endTime = (TextView) view.findViewById(R.id.sel_endtime);
		endTime.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog(ENDTIME);
			}
		});

		mAdapter = ViewUtils.getRadioButtonAdapter(R.drawable.btn_radio_off,
				getResources().getStringArray(R.array.concern_time), mActivity);
		mGridView.setAdapter(mAdapter);
		mGridView.requestFocus();

		final View costomTimePanel = view.findViewById(R.id.costomTimePanel);
		// Forever is pre-checked and stored, so pressing OK without touching the grid still sends
		// a valid type.
		ViewUtils.changeButtonCheckState(mAdapter, TerminalShareTimeType.Forever.ordinal(), true);
		selShareTimeType = TerminalShareTimeType.Forever;

		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				ViewUtils.selectRadioButton((android.widget.BaseAdapter) parent.getAdapter(), position);
				// The position indexes values() directly: tapping the SpecifiedSpan cell stores
				// SpecifiedSpan and shows the custom date panel, and any other cell hides it.
				selShareTimeType = TerminalShareTimeType.values()[position];
				if (position == TerminalShareTimeType.SpecifiedSpan.ordinal()) {
					costomTimePanel.setVisibility(View.VISIBLE);
				} else {
					costomTimePanel.setVisibility(View.GONE);
				}
			}
		});

		new AlertDialog.Builder(mActivity).setTitle("请选择时间段").setView(view)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialogInterface, int i) {
						// The date checks apply only to SpecifiedSpan; returning skips the
						// request, while the builder's dialog still closes on the positive button.
						if (selShareTimeType.equals(TerminalShareTimeType.SpecifiedSpan)) {
							if (strStartTime.equals("")) {
								Toast.makeText(FriendInfoActivity.this, "开始时间不能为空", Toast.LENGTH_SHORT).show();
								return;
							}
							if (strEndTime.equals("")) {
								Toast.makeText(FriendInfoActivity.this, "结束时间不能为空", Toast.LENGTH_SHORT).show();
								return;
							}
							Date startDate = TimeUtils.string2date(strStartTime);
							Date endDate = TimeUtils.string2date(strEndTime);
							int rscode = TimeUtils.compareDate(startDate, endDate);
							// Only a positive result from compareDate is refused; any other result
							// goes on to the request.
							if (rscode > 0) {
								Toast.makeText(FriendInfoActivity.this, "开始时间不能大于结束时间，请重新选择", Toast.LENGTH_SHORT).show();
								return;
							}
						}
						int msgType = MessageType.DeviceConcern.getId();
						// Share level 3 turns the request into a direct follow, matching the row's
						// direct-follow label.
						boolean directState = selectedDevice.getShareLevel() == 3 ? true : false;
						if(directState)
							msgType = MessageType.DeviceDirectConcern.getId();
						
						HashMap<String,Object> params = new HashMap<String,Object>();
						params.put("ReceiverId", selectedDevice.getUserId());
						params.put("ReceiverName", selectedDevice.getUserNickName());
						params.put("RelatedId", selectedDevice.getTerminalId());
						params.put("Type", msgType);
						params.put("TimeSpanType", selShareTimeType.ordinal());
						// Begin and end dates go out only with SpecifiedSpan, in the unpadded form
						// built in onCreateDialog.
						if (selShareTimeType.equals(TerminalShareTimeType.SpecifiedSpan)){
							params.put("BeginDate", strStartTime);
							params.put("EndDate", strEndTime);							
						}
						
						// State 1 is an active follow, so its period is re-put; state 0 and any
						// other state (shown as expired) add a new follow.
						if (selectedDevice.getConcernState() == 1) {
							TerminalController.TerminalTask task = new TerminalController.TerminalTask(mActivity,params,SendAction.REPUT);
							task.execute();
						} else {
							TerminalController.TerminalTask task = new TerminalController.TerminalTask(mActivity,params,SendAction.ADD);
							task.execute();
						}	
					}
				}).setNegativeButton(android.R.string.cancel, null).show();
	}

	/**
	 * Activity calls this only the first time showDialog gets an id and reuses that dialog
	 * afterwards, so each picker is created once and starts on the day of its first opening.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case STARTIME:
			c = Calendar.getInstance();
			dialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
				// DatePicker months count from 0, hence month + 1: month index 0 and day 7 show as
				// "1月7日" and store "-1-7" after the year.
				@Override
				public void onDateSet(DatePicker datePicker, int year, int month, int day) {
					startTime.setText(new StringBuilder().append(year).append("年").append(month + 1).append("月").append(day)
							.append("日").toString());
					strStartTime = new StringBuilder().append(year).append("-").append(month + 1).append("-").append(day).toString();
				}
			}, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE));
			break;
		case ENDTIME:
			c = Calendar.getInstance();
			dialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
				@Override
				public void onDateSet(DatePicker datePicker, int year, int month, int day) {
					endTime.setText(new StringBuilder().append(year).append("年").append(month + 1).append("月").append(day)
							.append("日").toString());
					strEndTime = new StringBuilder().append(year).append("-").append(month + 1).append("-").append(day).toString();
				}
			}, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE));
			break;
		}
		return dialog;
	}

	/**
	 * Binds shareableDevices to the list; each row's label and button text follow the device's
	 * concern state and share level.
	 */
	private class FriendTerminalAdapter extends BaseAdapter {
		private ArrayList<MShareDevice> mShareDevices;

		public FriendTerminalAdapter(ArrayList<MShareDevice> appList) {
			mShareDevices = appList;
		}

		public int getCount() {
			return mShareDevices.size();
		}

		public Object getItem(int position) {
			return mShareDevices.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// Inflates a fresh row on every call instead of reusing convertView.
			View view = LayoutInflater.from(mActivity).inflate(R.layout.friendinfo_item, null);
			ImageView mPic = (ImageView) view.findViewById(R.id.userAvatar);
			TextView mMainTitle = (TextView) view.findViewById(R.id.nickName);
			TextView mMessage = (TextView) view.findViewById(R.id.sharedDeviceCount);
			Button mDoit = (Button) view.findViewById(R.id.btn_attterminal);

			final MShareDevice device = mShareDevices.get(position);
			if (device != null) {
				ImageUtil.setUserAvatar(mPic, device.getUserAvatar(), device.getIsCustomAvatar());
				String mainTitle = StringTrimUtils.trim(device.getNickName(), 20);
				String btnTxt = "";
				int concernState = device.getConcernState();
				// State 0 means no follow yet and shows a request or direct-follow button; state 1
				// marks an active follow and any other value an expired one, and both show the
				// stored time span.
				if (concernState == 0) {
					btnTxt =device.getShareLevel()==3 ? "直接关注" : "请求关注";
					mMessage.setText("");
				} else {
                    mainTitle = mainTitle + (concernState==1?"[关注中]":  "[关注过期]");
                    btnTxt = concernState==1  ? "修改关注期" : "重新关注";
					mMessage.setText(device.getConcernTimeSpan());
				}
				mMainTitle.setText(mainTitle);
				mDoit.setText(btnTxt);
				// The final device is captured per row, so the click records this row's device
				// before the dialog opens.
				mDoit.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						selectedDevice = device;
						selectTime();
					}
				});
			}
			return view;
		}
	}

	/**
	 * Fetches the owner's shareable devices off the UI thread and binds them; it returns 0
	 * normally and -2 when JSON parsing fails.
	 */
	private class UserTerminalTask extends AsyncTask<String, Void, Integer> {
		@Override
		protected Integer doInBackground(String... params) {
			int returnVal = 0;
			// A fresh list each run means onPostExecute always has a non-null list, even when the
			// response is empty or fails to parse.
			shareableDevices = new ArrayList<MShareDevice>();
			try 
			{
				// The path carries the viewed owner's id first and the logged-in user's id second.
				String restUrl = "TerminalService/GetSharedDevices/" + _ownerId + "/" + UserHelper.getLoginedUserId(FriendInfoActivity.this);
				String jsonResult = new RestHelper(mActivity).getRestGetResult(restUrl);
				if (!UtilTools.isNullOrEmpty(jsonResult)) {
					List<MShareDevice> terminals = JsonHelper.parseList(jsonResult, MShareDevice.class);
					if (terminals != null) {
						shareableDevices.addAll(terminals);
					}
				}
			} catch (JSONException e) {
				returnVal = -2;
				e.printStackTrace();
			}
			return returnVal;
		}

		@Override
		protected void onPreExecute() {
			if (dialog == null) {
				// Shown only while the field is still null; the spinner is indeterminate and
				// cancelable.
				dialog = ProgressDialog.show(FriendInfoActivity.this, "", "搜索数据中，请稍等 …", true, true);
			}
		}

		@Override
		protected void onPostExecute(Integer result) {
			// The result code is not checked: a parse failure leaves the list empty and ends in
			// the same not-found toast.
			FriendTerminalAdapter simpleAdapter = new FriendTerminalAdapter(shareableDevices);
			searchFriendList.setAdapter(simpleAdapter);

			if (dialog != null) {
				dialog.dismiss();
			}
			if (shareableDevices.size() == 0) {
				Toast.makeText(FriendInfoActivity.this, "查找不到用户设备", Toast.LENGTH_SHORT).show();
			}
		}
	}
}
