/*
 * Lets the user pick a time window and a filter in a dialog, then loads a device's history track
 * in the background and opens it on the map screen. Confirming the dialog builds a
 * HistoryTrackParameters, and HistoryTrackLoadTask posts it to the server. The parsed TrackData is
 * then handed to BaiduMapActivity, either the one already showing or a newly started one. Two
 * static tasks do the same kind of server round trip. MobileDeviceAddTask registers the phone and
 * stores the returned ids on the saved user. TerminalTask sends share or follow messages and then
 * refreshes the owned-terminal cache in the database.
 */
package com.prirevan.hhlt.controllers;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.prirevan.hhlt.R;
import com.prirevan.hhlt.common.BroadcastManager;
import com.prirevan.hhlt.common.JsonHelper;
import com.prirevan.hhlt.common.RestHelper;
import com.prirevan.hhlt.common.TimeUtils;
import com.prirevan.hhlt.common.UtilTools;
import com.prirevan.hhlt.common.ViewUtils;
import com.prirevan.hhlt.data.DBHelper;
import com.prirevan.hhlt.data.MessageType;
import com.prirevan.hhlt.data.SendAction;
import com.prirevan.hhlt.data.TerminalShareTimeType;
import com.prirevan.hhlt.data.TrackData;
import com.prirevan.hhlt.data.UserHelper;
import com.prirevan.hhlt.models.HistoryTrackParameters;
import com.prirevan.hhlt.models.MDevice;
import com.prirevan.hhlt.models.MMessage;
import com.prirevan.hhlt.models.MUser;
import com.prirevan.hhlt.views.BaiduMapActivity;
import com.prirevan.hhlt.views.DateTimePicker;
import com.prirevan.hhlt.views.UpMapActivity;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

/**
 * Every dialog, toast and progress dialog here is built on mContext, so the context passed in must
 * be able to show windows; the RestHelper is shared by every history load from this controller.
 */
public class TerminalController {

	private Context mContext;
	/**
	 * Holds the most recently started history load, so the confirm handler can refuse a new load
	 * while this one is still running.
	 */
	private HistoryTrackLoadTask mHistoryLoadTask;
	private RestHelper mRestHelper;

	public TerminalController(Context context) {
		mContext = context;
		mRestHelper = new RestHelper(context);
	}

	@SuppressWarnings("deprecation")
	private DateTimePicker initDateTimePicker(final TextView textView) {
		DateTimePicker dateTimePicker = new DateTimePicker(mContext) {

			@Override
			public void onOkButtonClick(Calendar calendar) {
				Date date = calendar.getTime();
				textView.setText(TimeUtils.date2string(date,
						"yyyy-MM-dd HH:mm"));
			}
		};
		return dateTimePicker;
	}

	/**
	 * 点击显示历史轨迹对话框 执行者：根据参数加载历史轨迹
	 */
	@SuppressLint("InflateParams")
	public void showHistoryTrackDialog(final MDevice device,
			final boolean isOwened) {
		// If checkLogin returns false, no dialog is built and nothing else happens here.
		if (UserHelper.checkLogin(mContext)) {
			final HistoryTrackParameters parameters = new HistoryTrackParameters();
			// The value 1 matches the checkbox pre-selected at index 0 just below; toggling stores
			// 1 when checked and 2 when unchecked, and the load task later turns 2 into a
			// StateFilter extra of 0.
			parameters.setStateFilter(1);
			View view = LayoutInflater.from(mContext).inflate(
					R.layout.history_dialog, null);
			GridView mAdvancedGrid = (GridView) view
					.findViewById(R.id.grid_statefilter);
			String[] argAdvanced = new String[] { "过滤基站定位" };
			final SimpleAdapter mAdvancedAdapter = ViewUtils
					.getRadioButtonAdapter(R.drawable.btn_radio_off,
							argAdvanced, mContext);
			mAdvancedGrid.setAdapter(mAdvancedAdapter);
			ViewUtils.selectedCheckBox(mAdvancedAdapter, 0);
			mAdvancedGrid
					.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						public void onItemClick(AdapterView<?> parent,
								View itemView, int position, long id) {
							final boolean isChecked = ViewUtils.selectedCheckBox(mAdvancedAdapter, position);
							parameters.setStateFilter(isChecked ? 1 : 2);
						}
					});

			final TextView txtSelectTime = (TextView) view
					.findViewById(R.id.sel_time);
			final TextView txtStartTime = (TextView) view
					.findViewById(R.id.sel_starttime);
			final TextView txtEndTime = (TextView) view
					.findViewById(R.id.sel_endtime);
			// The default window is the last hour, both ends at minute precision: opened at 14:30,
			// start shows 13:30 and end 14:30 of the same day.
			txtStartTime.setText(TimeUtils.date2string(TimeUtils.reportGetDate(
					new Date(), "HOUR", -1), "yyyy-MM-dd HH:mm"));
			txtEndTime.setText(TimeUtils
					.getStringDataNow("yyyy-MM-dd HH:mm"));

			txtSelectTime.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					// The position picked in this list is the switch index below, so the order of
					// the string array has to match the cases; an index with no case only changes
					// the label.
					final String[] items = mContext.getResources()
							.getStringArray(R.array.menu_historytrack);
					AlertDialog.Builder builder = new AlertDialog.Builder(
							mContext);
					builder.setTitle("选择")
							.setItems(items,
									new DialogInterface.OnClickListener() {
										@SuppressLint("DefaultLocale")
										public void onClick(
												DialogInterface dialog,
												int which) {
											txtSelectTime.setText(items[which]);
											// All four reference times are computed on every pick,
											// whichever case is chosen.
											String today = TimeUtils
													.getStringDataNow("yyyy-MM-dd");
											String yesterday = TimeUtils
													.date2string(
															TimeUtils
																	.reportGetDate(
																			new Date(),
																			"DAY",
																			-1),
															"yyyy-MM-dd");
											String prev_yesterday = TimeUtils
													.date2string(
															TimeUtils
																	.reportGetDate(
																			new Date(),
																			"DAY",
																			-2),
															"yyyy-MM-dd");
											String prev_hour = TimeUtils
													.date2string(
															TimeUtils
																	.reportGetDate(
																			new Date(),
																			"HOUR",
																			-1),
															"yyyy-MM-dd HH:mm");
											// Cases 1 to 9 write whole-day slices with seconds,
											// for example case 2 gives "<today> 12:00:00" to
											// "<today> 18:59:59", while case 0 keeps minute
											// precision; case 10 sets a fixed range that does not
											// depend on the current time.
											switch (which) {
											case 0:// 一小时内
												txtStartTime
														.setText(prev_hour);
												txtEndTime.setText(TimeUtils
														.getStringDataNow("yyyy-MM-dd HH:mm"));
												break;
											case 1:// 今天上午
												txtStartTime
														.setText(today
																+ " 00:00:00");
												txtEndTime
														.setText(today
																+ " 11:59:59");
												break;
											case 2:// 今天下午
												txtStartTime
														.setText(today
																+ " 12:00:00");
												txtEndTime
														.setText(today
																+ " 18:59:59");
												break;
											case 3:// 今天晚上
												txtStartTime
														.setText(today
																+ " 19:00:00");
												txtEndTime
														.setText(today
																+ " 23:59:59");
												break;
											case 4:// 今天全天
												txtStartTime
														.setText(today
																+ " 00:00:00");
												txtEndTime
														.setText(today
																+ " 23:59:59");
												break;
											case 5:// 昨天上午
												txtStartTime
														.setText(yesterday
																+ " 00:00:00");
												txtEndTime
														.setText(yesterday
																+ " 11:59:59");
												break;
											case 6:// 昨天下午
												txtStartTime
														.setText(yesterday
																+ " 12:00:00");
												txtEndTime
														.setText(yesterday
																+ " 18:59:59");
												break;
											case 7:// 昨天晚上
												txtStartTime
														.setText(yesterday
																+ " 19:00:00");
												txtEndTime
														.setText(yesterday
																+ " 23:59:59");
												break;
											case 8:// 昨日全天
												txtStartTime
														.setText(yesterday
																+ " 00:00:00");
												txtEndTime
														.setText(yesterday
																+ " 23:59:59");
												break;
											case 9:
												txtStartTime
														.setText(prev_yesterday
																+ " 00:00:00");
												txtEndTime
														.setText(prev_yesterday
																+ " 23:59:59");
												break;
											case 10:
												txtStartTime
														.setText("2012-08-08 17:00:00");
												txtEndTime
														.setText("2012-08-08 19:00:00");
												break;
											}
										}
									});
					builder.setNegativeButton("取消",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							});
					builder.show();
				}
			});

			txtStartTime.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The current text is parsed back so the picker opens at the time already
					// shown.
					Date date = TimeUtils.string2date(txtStartTime.getText()
							.toString(), "yyyy-MM-dd HH:mm");
					DateTimePicker dtp = initDateTimePicker(txtStartTime);
					dtp.set24HourFormat(true);
					dtp.setDate(date);
					dtp.showDialog();
				}
			});
			txtEndTime.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Date _time = TimeUtils.string2date(txtEndTime.getText()
							.toString(), "yyyy-MM-dd HH:mm");
					DateTimePicker dtp = initDateTimePicker(txtEndTime);
					dtp.set24HourFormat(true);
					dtp.setDate(_time);
					dtp.showDialog();
				}
			});
			new AlertDialog.Builder(mContext).setTitle("历史轨迹").setView(view)
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// The dialog is dismissed before any check, so a failed check leaves
							// only a toast and the user has to reopen the dialog.
							dialog.dismiss();
							// 开始时间
							String _startTime = txtStartTime.getText()
									.toString();
							if (_startTime == null
									|| "".equals(_startTime)) {
								ViewUtils.toastShowShort(mContext,"开始时间不能为空");
								return;
							}
							// 结束时间
							String _endTime = txtEndTime.getText().toString();
							if (_endTime == null
									|| "".equals(_endTime)) {
								ViewUtils.toastShowShort(mContext,"结束时间不能为空");
								return;
							}
							// Only a start strictly earlier than the end passes; equal times
							// (result 0) or a later start are rejected.
							if (TimeUtils.compareTo(_startTime, _endTime) > -1) {
								ViewUtils.toastShowShort(mContext,"结束时间必须大于开始时间");
								return;
							}
							// A confirm while the previous load is still running shows the given
							// toast and starts nothing.
							if (!ViewUtils.isAsyncTaskCompleted(mContext,mHistoryLoadTask,"历史轨迹还在加载中,请稍候再试")) {
								return;
							}
							parameters.setBeginTime(_startTime);
							parameters.setEndTime(_endTime);
							// The owner flag is written twice, and the value that stays is
							// isOwened.
							parameters.setIsTerminalOwner(true);
							parameters.setTerminalId(device.getTerminalId());
							parameters.setIsTerminalOwner(isOwened);
							// An owner sends concerner id 0; a follower sends the logged-in user's
							// id, which lets the server tell the two apart.
							if (isOwened) {
								parameters.setConcernerId(0);
							} else {
								parameters.setConcernerId(UserHelper
										.getUserInfo(mContext).getUserId());
							}
							// A new task is created each time because an AsyncTask instance can
							// run only once.
							mHistoryLoadTask = new HistoryTrackLoadTask(
									parameters, device);
							mHistoryLoadTask.execute();
						}
					}).setNegativeButton("取消", null).show();
		}
	}

	/**
	 * 执行者：根据参数加载历史轨迹
	 */
	private class HistoryTrackLoadTask extends AsyncTask<Void, Void, TrackData> {
		private HistoryTrackParameters _parameters;
		private ProgressDialog _progressDialog;
		private MDevice _device;

		public HistoryTrackLoadTask(HistoryTrackParameters parameters,
				MDevice device) {
			_parameters = parameters;
			_device = device;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The dialog is cancelable, so Back can hide it while the request keeps running;
			// onPostExecute still dismisses it.
			_progressDialog = ProgressDialog.show(mContext, "",
					"正在下载历史轨迹 …", true, true);
		}

		@Override
		protected TrackData doInBackground(Void... params) {
			TrackData result = null;
			// A null or empty reply, or a JSONException while parsing, leaves result null, which
			// onPostExecute reports as "no track data".
			String jsonResult = mRestHelper.getRestPostResult(
					"TerminalService/GetHistoryTrack", _parameters);
			if (!UtilTools.isNullOrEmpty(jsonResult)) {
				try {
					result = JsonHelper.parseObject(jsonResult,
							TrackData.class);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return result;
		}

		@Override
		protected void onPostExecute(TrackData result) {
			super.onPostExecute(result);
			_progressDialog.dismiss();
			if (result != null) {
				// Terminal id and name come from the request and the device, not from the server
				// reply.
				result.setTerminalId(_parameters.getTerminalId());
				result.setTerminalName(_device.getNickName());
				// When the caller is already the map screen, the extras are written into its
				// current intent and initHistoryTrack reloads from them; otherwise a new map
				// activity is started with MapType 3 and the same extras.
				if (mContext instanceof BaiduMapActivity) {
					BaiduMapActivity mapActivity = (BaiduMapActivity) mContext;
					Intent intent = mapActivity.getIntent();
					intent.putExtra("Terminal", _device);
					intent.putExtra("TrackData", result);
					// The StateFilter extra is 0 when the filter is 2 (checkbox cleared) and 1
					// otherwise.
					intent.putExtra("StateFilter", (_parameters
							.getStateFilter() == 2) ? 0 : 1);
					mapActivity.initHistoryTrack();
				} else {
					Intent intent = new Intent(mContext,
							BaiduMapActivity.class);
					intent.putExtra("MapType", 3);
					intent.putExtra("Terminal", _device);
					intent.putExtra("TrackData", result);
					intent.putExtra("StateFilter", (_parameters
							.getStateFilter() == 2) ? 0 : 1);
					mContext.startActivity(intent);
				}
			} else {
				Toast.makeText(mContext, "找不到轨迹数据", Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	/**
	 * 执行者：提交设备信息
	 */
	public abstract static class MobileDeviceAddTask extends
			AsyncTask<Void, Void, MDevice> {
		/**
		 * This static task carries its own context; subclasses supply onExecuted, which runs on
		 * the UI thread after success and failure alike.
		 */
		private MDevice mDevice;
		private ProgressDialog mProgressDialog;
		private Context mContext;

		public MobileDeviceAddTask(Context context, MDevice device) {
			mDevice = device;
			mContext = context;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mProgressDialog = ProgressDialog.show(mContext, "添加", "正在提交你的数据",
					true, true);
		}

		@Override
		protected MDevice doInBackground(Void... params) {
			MDevice result = null;
			// A RestHelper is made per run because a static nested class cannot reach the
			// controller's mRestHelper.
			RestHelper restHelper = new RestHelper(mContext);
			String jsonResult = restHelper.getRestPostResult(
					"UserService/RegisterMobile", mDevice);
			if (!UtilTools.isNullOrEmpty(jsonResult)) {
				try {
					result = JsonHelper.parseObject(jsonResult,
							MDevice.class);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return result;
		}

		@Override
		protected void onPostExecute(MDevice result) {
			super.onPostExecute(result);
			mProgressDialog.dismiss();
			if (result != null) {
				// On success the stored user gets the mobile id, code and name from the reply and
				// is saved back before the device-list sync broadcast with argument 0.
				MUser user = UserHelper.getUserInfo(mContext);
				user.setMobileId(result.getTerminalId());
				user.setMobileCode(result.getTerminalCode());
				user.setMobileName(result.getNickName());
				UserHelper.setUserInfo(mContext, user);
				BroadcastManager.syncDeviceList(mContext, 0);
			} else {
				Toast.makeText(mContext, "添加失败", Toast.LENGTH_LONG).show();
			}
			// Called with null after a failure, so implementations must handle a null result.
			onExecuted(result);
		}

		public abstract void onExecuted(MDevice result);
	}
	
	/**
	 * 执行者：发送分享或关注消息或修改关注
	 */
	public static class TerminalTask extends AsyncTask<Void, Void, Integer> {

		/**
		 * Expects map keys "TimeSpanType", "RelatedId" and "Type" for every action, plus
		 * "BeginDate"/"EndDate" for SpecifiedSpan and "ReceiverId", "ReceiverName", "Redo" for
		 * PUT; a missing key makes get return null and toString throw.
		 */
		Activity _activity;
		private HashMap<String, Object> _params;
		private SendAction _sendAction;
		private RestHelper _restHelper;
		private ProgressDialog _progressDialog;

		public TerminalTask(Activity activity, HashMap<String, Object> params,
				SendAction sendAction) {
			_activity = activity;
			_restHelper = new RestHelper(activity);
			_params = params;
			_sendAction = sendAction;
		}

		@Override
		protected Integer doInBackground(Void... params) {
			int returnVal = 0;
			// Each value is read through toString and parsed, so the map may hold numbers or their
			// string forms alike.
			TerminalShareTimeType timeSpanType = TerminalShareTimeType
					.getById(Integer.parseInt(_params.get("TimeSpanType")
							.toString()));
			MMessage model = new MMessage();
			model.setTimeSpanType(timeSpanType);
			model.setRelatedId(Integer.parseInt(_params.get("RelatedId")
					.toString()));
			if (timeSpanType == TerminalShareTimeType.SpecifiedSpan) {
				model.setBeginDate(_params.get("BeginDate").toString());
				model.setEndDate(_params.get("EndDate").toString());
			}
			// ADD and REPUT share one path: the current user, who asks to follow, is the
			// receiver, and the caller's type is sent. The server's reply is read as an integer,
			// an empty one (a failed call) as 0.
			String reply = null;
			// PUT takes the receiver from the caller's map; any action other than PUT, ADD or
			// REPUT leaves reply null, which counts as 0.
			switch (_sendAction) {
			case PUT:
				model.setType(MessageType.getById(Integer.parseInt(_params.get(
						"Type").toString())));
				model.setReceiverId(Integer.parseInt(_params.get("ReceiverId")
						.toString()));
				model.setReceiverName(_params.get("ReceiverName").toString());
				model.setRedo(Boolean.parseBoolean(_params.get("Redo")
						.toString()));
				reply = _restHelper.getRestPostResult(
						"TerminalService/SubmitShareMessage", model);
				break;
			case ADD:
			case REPUT:
				MUser user = UserHelper.getUserInfo(_activity);
				model.setReceiverId(user.getUserId());
				model.setReceiverName(user.getUserNickName());
				model.setType(MessageType.getById(Integer.parseInt(_params.get(
						"Type").toString())));
				reply = _restHelper.getRestPostResult(
						"TerminalService/SubmitConcernMessage", model);
			}
			try {
				// The reply is trimmed before parsing, so " 3\n" gives 3; a non-numeric body such
				// as an error page also gives 0 through the catch.
				returnVal = UtilTools.isNullOrEmpty(reply) ? 0 : Integer.parseInt(reply.trim());
			} catch (NumberFormatException e) {
				returnVal = 0;
			}
			// The owned-terminal refresh runs after every send, even one that returned 0, and a
			// parse failure is only logged, leaving the database as it was.
			String jsonResult = _restHelper
					.getRestGetResult("TerminalService/GetOwnedTerminals/"
							+ UserHelper.getLoginedUserId(_activity));
			if (!UtilTools.isNullOrEmpty(jsonResult)) {
				try {
					List<MDevice> list = JsonHelper.parseList(jsonResult,
							MDevice.class);
					DBHelper.getInstance(_activity).addDevices(list, 0, -1);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return returnVal;
		}

		@Override
		protected void onPreExecute() {
			// Actions with no message here get no progress dialog, which is why onPostExecute
			// checks it for null.
			String msg = null;
			switch (_sendAction) {
			case PUT:
				msg = "正在分享设备 …";
				break;
			case ADD:
				msg = "正在发送关注请求 …";
				break;
			case REPUT:
				msg = "正在修改关注期 …";
				break;
			}
			if (msg != null) {
				_progressDialog = ProgressDialog.show(_activity, null, msg,
						true, true);
			}
		}

		@Override
		protected void onPostExecute(Integer result) {
			if (_progressDialog != null) {
				_progressDialog.dismiss();
			}
			// Only a positive server value counts as success; 0 or a negative value shows the
			// failure toast.
			if (result > 0) {
				// The sync argument is 0 after a share and 1 after a follow request or follow
				// change.
				BroadcastManager.syncDeviceList(_activity, _sendAction == SendAction.PUT ? 0 : 1);
				if (_sendAction.equals(SendAction.PUT)) {
					// A share or re-share also refreshes the concerners list.
					BroadcastManager.syncDeviceConcernersList(_activity);
					MUser user = UserHelper.getUserInfo(_activity);
					// When the shared terminal is the user's own phone (RelatedId equals the
					// stored mobile id), the user is offered UpMapActivity so followers can see a
					// current position; any other terminal gets a plain success toast.
					if (Integer.parseInt(_params.get("RelatedId").toString()) != user
							.getMobileId()) {
						Toast.makeText(_activity, "分享成功", Toast.LENGTH_SHORT)
								.show();
					} else {
						new AlertDialog.Builder(_activity)
								.setPositiveButton(
										"上传当前位置",
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
												Intent intent = new Intent(
														_activity,
														UpMapActivity.class);
												_activity.startActivity(intent);
											}
										})
								.setNegativeButton("取消", null)
								.setTitle(R.string.prompt)
								.setMessage(
										"分享成功，关注者还不能看到你的最新位置，是否现在分享位置？")
								.show();
					}
				} else if (_sendAction.equals(SendAction.ADD)) {
					Toast.makeText(_activity, "发送关注请求成功，等待对方应答",
							Toast.LENGTH_SHORT).show();
				} else if (_sendAction.equals(SendAction.REPUT)) {
					Toast.makeText(_activity, "修改成功，等待对方应答",
							Toast.LENGTH_SHORT).show();
					// A follow change also refreshes the concerners list, which a plain follow
					// request does not.
					BroadcastManager.syncDeviceConcernersList(_activity);
				}
			} else {
				Toast.makeText(_activity, "操作失败", Toast.LENGTH_SHORT).show();
			}
		}
	}	
}
