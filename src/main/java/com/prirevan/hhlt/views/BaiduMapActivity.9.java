package com.prirevan.hhlt.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.SensorEventListener;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.prirevan.hhlt.R;
import com.prirevan.hhlt.common.JsonHelper;
import com.prirevan.hhlt.common.MapHelper;
import com.prirevan.hhlt.common.RestHelper;
import com.prirevan.hhlt.common.TimeUtils;
import com.prirevan.hhlt.common.UploadTrackRecordTask;
import com.prirevan.hhlt.common.UtilTools;
import com.prirevan.hhlt.common.ViewUtils;
import com.prirevan.hhlt.common.net.RemoteDataHelper;
import com.prirevan.hhlt.data.DBHelper;
import com.prirevan.hhlt.data.TrackData;
import com.prirevan.hhlt.data.UserHelper;
import com.prirevan.hhlt.map.DeviceOverlayManager;
import com.prirevan.hhlt.map.PolylineOverlayManager;
import com.prirevan.hhlt.models.MDevice;
import com.prirevan.hhlt.models.MEnclosure;
import com.prirevan.hhlt.models.MGpsInfo;
import com.prirevan.hhlt.models.MPoi;
import com.prirevan.hhlt.models.MTrackRecord;
import com.prirevan.hhlt.models.MUser;
import com.prirevan.hhlt.models.OfflineGPS;
import com.prirevan.hhlt.models.OfflineGPSData;
import com.prirevan.hhlt.rest.PoiManager;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;

/**
 * 地图界面
 * 
 */
public class BaiduMapActivity extends BaseActivity implements SensorEventListener {

	private static final String TAG = BaiduMapActivity.class.getSimpleName();

	//当前轨迹数据
	private TrackData mTrackData;	
	private Activity mActivity;
	private MDevice mDevice;
	private MUser mMyUser; // 我
	private DeviceOverlayManager mDeviceOverlayManager; // 定位器设备叠加层管理器
	private PolylineOverlayManager mRecentPathOverlayManager; // 最新轨迹叠加层管理器
	private BDLocation mMyLocation; // 我的位置
	private RestHelper mRestHelper = new RestHelper(this); // RESTful服务帮助类

	private boolean mShowAllDevicesLayer; //是否显示全部定位器
	private int mRecentPathMode = -1; // 最新轨迹模式
	private List<GeoPoint> mRecentPathPoints = new ArrayList<GeoPoint>(); // 最新轨迹点的列表
	
	private ProgressDialog mProgressDialog;

	/**
	 * 显示存储上传轨迹按钮
	 */
	private void showSaveTrackButton() {

		final View btnSaveTrack = findViewById(R.id.btn_saveTrackRecord);
		btnSaveTrack.setVisibility(View.VISIBLE);
		final MTrackRecord trackRecord = new MTrackRecord();
		trackRecord.setType(4);
		btnSaveTrack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// 存为轨迹
				final View view = LayoutInflater.from(mActivity).inflate(R.layout.offline_save_setting,
						null);

				// 隐藏“类型”下拉框，以达到UI美化修改
				view.findViewById(R.id.offline_gridbox_text).setVisibility(View.GONE);
				view.findViewById(R.id.offline_gridbox).setVisibility(View.GONE);
				view.findViewById(R.id.txt_titlesplite_text).setVisibility(View.GONE);
				
				final TextView txtOfflineDataType = (TextView) view.findViewById(R.id.offline_dataType);
				txtOfflineDataType.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						final String[] offline_dataTypes = getResources().getStringArray(R.array.offline_dataType);
						new AlertDialog.Builder(mActivity)
							.setItems(offline_dataTypes, new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {

									dialog.dismiss();
									
									// Maps the picked list index to a type number: index 0 gives
									// 2, index 1 gives 3. If nothing is picked, the type stays at
									// the 4 set below.
									trackRecord.setType(which + 2);
									txtOfflineDataType.setText(offline_dataTypes[which]);
								}
							})
							.setNegativeButton("取消", new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									
								}
							})
							.setTitle(R.string.offline_dataType).show();
					}
					
				});

				// 名称
				final EditText offlineSuccessionName = (EditText) view.findViewById(R.id.offline_succession_name);
				// The default name is the time span, e.g. "03月05日08:00-03月05日09:30". selectAll
				// below lets typing replace it at once.
				offlineSuccessionName.setText(
						// 开始时间
						TimeUtils.string2String(mTrackData.getBeginTime(), "MM月dd日HH:mm") + "-"
						// 结束时间
						+ TimeUtils.string2String(mTrackData.getEndTime(), "MM月dd日HH:mm"));
				offlineSuccessionName.selectAll();
				offlineSuccessionName.requestFocus();

				// 备注
				final EditText remark = (EditText) view.findViewById(R.id.offline_remark);

				// 离线类型和过滤隐藏
				view.findViewById(R.id.offlineFilter_layout).setVisibility(View.GONE);

				new AlertDialog.Builder(mActivity)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int i) {

								dialog.dismiss();
								String strSetName = offlineSuccessionName.getText().toString();
								// The dialog is already dismissed, so an empty name only shows a
								// toast; nothing is saved and the user must reopen the dialog.
								if (TextUtils.isEmpty(strSetName)) {
									ViewUtils.toastShowShort(mActivity, "名称必填");
								} else {
									String strRemark = "";
									if (remark.getText() != null) {
										strRemark = remark.getText().toString();
									}
									trackRecord.setCreateTime(TimeUtils.getStringDataNow());
									// 结束时间
									trackRecord.setEndTime(mTrackData.getEndTime());

									// 开始时间
									trackRecord.setStartTime(mTrackData.getBeginTime());
									// 轨迹长度
									trackRecord.setLength(mTrackData.getTotalDistance() / 1000.0);
									// 备注
									trackRecord.setRemark(strRemark);
									// 总共时间
									trackRecord.setTotalTime(TimeUtils.getDistanceTimeSec(mTrackData.getBeginTime(), mTrackData.getEndTime()));
									// State comes from the launching intent and is 0 when the
									// extra is absent.
									int StateFilter = getIntent().getIntExtra("StateFilter", 0);
									// 状态
									trackRecord.setState(StateFilter);
									// 定位器ID
									trackRecord.setTerminalId(mDevice.getTerminalId());
									trackRecord.setUserId(mDevice.getUserId());
									// 名称
									trackRecord.setName(strSetName);

									SaveTrackRecordTask track = new SaveTrackRecordTask();
									track.execute(trackRecord);
								}
							}
						}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							}).setTitle("存为轨迹").setView(view).show();
			}
		});

	}
	
	private void saveTrackRecordForSaveLoaction() {

		final MUser uInfo = UserHelper.getUserInfo(this);
		final View view = LayoutInflater.from(this).inflate(R.layout.offline_save_setting, null);
		final EditText succession_name = (EditText) view.findViewById(R.id.offline_succession_name);
		final EditText remark = (EditText) view.findViewById(R.id.offline_remark);
		// attention
		final CheckBox cBoxAttention = (CheckBox) view.findViewById(R.id.offlineAttention);
		// The attention box is shown and starts unchecked, so attention is 0 unless the user ticks
		// it.
		cBoxAttention.setChecked(false);
		view.findViewById(R.id.offlineAttention_layout).setVisibility(View.VISIBLE);
		view.findViewById(R.id.offline_gridbox_text).setVisibility(View.GONE);
		view.findViewById(R.id.offline_gridbox).setVisibility(View.GONE);
		view.findViewById(R.id.txt_titlesplite_text).setVisibility(View.GONE);
		view.findViewById(R.id.txt_offline_dataType).setVisibility(View.GONE);
		view.findViewById(R.id.offlineFilter_layout).setVisibility(View.GONE);
		new AlertDialog.Builder(this).setTitle("保存轨迹记录").setView(view)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						String sn = succession_name.getText().toString();
						if (!TextUtils.isEmpty(sn)) {

							OfflineGPS uploadData = new OfflineGPS();
							uploadData.setId(-1L);
							uploadData.setName(sn);
							uploadData.setRemark(remark.getText().toString());
							uploadData.setTerminalId(uInfo.getMobileId());
							// Create time and end time share one timestamp, so a single-point
							// record has no duration.
							String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
							uploadData.setCreateTime(date);
							uploadData.setEndTime(date);
							boolean checked = cBoxAttention.isChecked();
							uploadData.setAttention(checked ? 1 : 0);
							uploadData.setType("1");
							uploadData.setUserId(uInfo.getUserId());

							OfflineGPSData trackReocrdInfo = new OfflineGPSData();
							trackReocrdInfo.setId(-1L);
							trackReocrdInfo.setPId(-1L);

							// mMyLocation must be non-null here; this dialog does not check it.
							BigDecimal bLAT = new BigDecimal(mMyLocation.getLatitude());
							// A GPS fix gives info type 0. A network fix first fills in cell data,
							// then gives type 1. Any other location type leaves the info type
							// unset.
							switch (mMyLocation.getLocType()) {
							case BDLocation.TypeGpsLocation:
								trackReocrdInfo.setInfoType(0);
								break;
							case BDLocation.TypeNetWorkLocation:
								UploadTrackRecordTask.setGsmCell(mActivity, trackReocrdInfo);
								trackReocrdInfo.setInfoType(1);
								break;
							default:
								break;
							}
							// Rounds to 6 decimals, half up, so 31.2345676 becomes 31.234568.
							// BigDecimal(double) keeps the exact binary value, so ties are judged
							// on that value.
							trackReocrdInfo.setLatitude(bLAT.setScale(6, BigDecimal.ROUND_HALF_UP).doubleValue());
							BigDecimal bLNG = new BigDecimal(mMyLocation.getLongitude());
							trackReocrdInfo.setLongitude(bLNG.setScale(6, BigDecimal.ROUND_HALF_UP).doubleValue());

							trackReocrdInfo.setHigh(mMyLocation.getAltitude());
							BigDecimal bDerect = new BigDecimal(mMyLocation.getDerect());
							// Direction is rounded to whole degrees, so 179.5 becomes 180.
							trackReocrdInfo.setDirect(bDerect.setScale(0, BigDecimal.ROUND_HALF_UP).intValue());
							BigDecimal bSpeed = new BigDecimal(mMyLocation.getSpeed());
							// Speed keeps one decimal, so 3.26 becomes 3.3.
							trackReocrdInfo.setSpeed(bSpeed.setScale(1, BigDecimal.ROUND_HALF_UP).doubleValue());
							// A second timestamp is taken, so the GPS time can differ from the
							// record's create and end time by a clock tick.
							date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
							trackReocrdInfo.setGpsTime(date);
							trackReocrdInfo.setTerminalId(uInfo.getMobileId());
							List<OfflineGPSData> gData = new ArrayList<OfflineGPSData>();
							gData.add(trackReocrdInfo);
							uploadData.setGpsData(gData);

							UploadTrackRecordTask task = new UploadTrackRecordTask(mActivity);
							task.execute(uploadData);
						} else {
							dialog.dismiss();
							Toast.makeText(mActivity, "名称必填", Toast.LENGTH_SHORT).show();
						}
					}
				}).setNegativeButton("取消", null).create().show();
	}

	

	/**
	 * 保存新的兴趣点
	 */
	private void savePoi() {

		if (!UserHelper.checkLogin(this)) {
			return;
		}
		if (mMyLocation == null) {
			Toast.makeText(this, "你还没定位", Toast.LENGTH_SHORT).show();
			return;
		}
		AsyncTask<Void, Void, RemoteDataHelper.AddressResult> task = new AsyncTask<Void, Void, RemoteDataHelper.AddressResult>() {

			@Override
			protected void onPreExecute() {

				mProgressDialog = ProgressDialog.show(mActivity, null, "正在解析当前位置地址 …", true, true);
				super.onPreExecute();
			}

			@Override
			protected RemoteDataHelper.AddressResult doInBackground(Void... params) {
				// GeoPoint takes integer microdegrees, so 39.915123 becomes 39915123. The cast
				// truncates toward zero.
				GeoPoint gp = new GeoPoint((int)(mMyLocation.getLatitude() * 1E06), (int)(mMyLocation.getLongitude() * 1E06));
				return RemoteDataHelper.getBMapGeoCoderAddress(mActivity, gp);
			}

			/**
			 * 解析地址后 新建兴趣点
			 */
			@Override
			protected void onPostExecute(RemoteDataHelper.AddressResult result) {

				super.onPostExecute(result);
				// The dialog is held in a shared field, so another task started before this one
				// finishes replaces the reference dismissed here.
				mProgressDialog.dismiss();
				MPoi poi = new MPoi();
				poi.setPoiName("");
				poi.setPoiLat(mMyLocation.getLatitude());
				poi.setPoiLng(mMyLocation.getLongitude());
				// When address lookup fails, the POI is still added, with an empty address.
				if (result.ResultCode != 0) {
					poi.setPoiAddress("");
					Toast.makeText(mActivity, "地址解析失败", Toast.LENGTH_SHORT).show();
				} else {
					poi.setPoiAddress(result.AddresInfo);
				}
				new PoiManager(mActivity).addPoi(poi, false);
			}
		};
		task.execute();
	}

	
	/**
	 * 从网络获取新的定位器信息，并更新到地图上
	 * 
	 * @param device
	 */
	private void updateDevice(final MDevice device) {

		if (device != null) {
			AsyncTask<Void, Void, MDevice> task = new AsyncTask<Void, Void, MDevice>() {

				@Override
				protected MDevice doInBackground(Void... params) {

					MDevice resultDevice = null;
					String strServiceUrl = null;
					// Your own device and a device you follow are read from different endpoints;
					// the second also needs your user id.
					if (device.getUserId() == mMyUser.getUserId()) {
						strServiceUrl = "TerminalService/GetOwnedTerminal/" + device.getTerminalId();
					} else {
						strServiceUrl = "TerminalService/GetConcernTerminal/" + device.getTerminalId() + "/" + mMyUser.getUserId();
					}
					String result = mRestHelper.getRestGetResult(strServiceUrl);
					if (!UtilTools.isNullOrEmpty(result)) {
						try {
							resultDevice = JsonHelper.parseObject(result, MDevice.class);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					return resultDevice;
				}

				@Override
				protected void onPostExecute(MDevice result) {

					if (result != null) {
						try {
							String msg = "[" + device.getNickName() + "]的位置已更新";
							Log.i(TAG, msg );
							DeviceOverlayManager.fillDeviceInfo(result, device);
							// 更新后的定位器即为当前选中定位器
							if (device == mDevice) {
								loadView4Device(device, false);
								GeoPoint gp = mDeviceOverlayManager.updateDevice(device, true, true);
								if (gp != null && isRecentPathShown()) {
									MGpsInfo gpsInfo = device.getGpsInfo();
									// A point with state 1 is left out of the path when the mode
									// is 0 or 2. The device marker has already been moved above,
									// so only the line skips it.
									if (gpsInfo.getState() == 1
										&& (mRecentPathMode == 0
												|| mRecentPathMode == 2)) {
										
										msg = "[" + device.getNickName() + "]的基站轨迹已略过";
										Log.i(TAG, msg);
									} else {
										// Works on a copy so that trimming old points does not
										// change the list held by the overlay manager.
										List<GeoPoint> traceLine = new ArrayList<GeoPoint>(mRecentPathOverlayManager.getPoints());
										// 画线的最大点数
										int removePoints = traceLine.size() - 20;
										if (removePoints >= 0) {
											for (int i = 0; i <= removePoints; i++) {
												// Removing index 0 each time drops the oldest points
												// first and keeps the newest at the end.
												traceLine.remove(0);
											}
										}
										traceLine.add(gp);
										// 添加轨迹点
										mRecentPathPoints.clear();
										mRecentPathPoints.addAll(traceLine);
										// mRecentPathPoints is refreshed even without window
										// focus; only the redraw and its log are skipped.
										if (mActivity.hasWindowFocus()) {
											redrawRecentPath(mRecentPathPoints, false);
											Log.i(TAG, String.format("[%s]的轨迹已重绘(总点数: %d,,最近坐标: %d,%d)",
													device.getNickName(),
													traceLine.size(),
													gp.getLatitudeE6(),
													gp.getLongitudeE6()));
										}
									}
								} else {
									// A null gp means the position was rejected; otherwise the
									// path simply isn't shown.
									msg = "[" + device.getNickName() + "]" + (gp == null ? "的位置不合法" : "未显示轨迹");
									Log.i(TAG, msg);
								}
							} else if (mShowAllDevicesLayer) {
								mDeviceOverlayManager.updateDevice(device, false, false);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			};
			task.execute();
		}
	}

	/**
	 * 从网络获取全部新的定位器信息，并更新到地图上
	 */
	private void updateDevices(final Intent intent) {

		if (mShowAllDevicesLayer) {
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mActivity);
			boolean autoRefreshDeviceList = sp.getBoolean("settings_device_autoRefreshDeviceList", true);
			// 自动刷新定位器列表并且终端列表Activity存在时，直接更新定位器，否则重新从网络获取设备列表
			if (autoRefreshDeviceList && MainApp.getInstance().containsActivity(TerminalActivity.class)) {
				@SuppressWarnings("unchecked")
				List<MDevice> vDevices = (List<com.prirevan.hhlt.models.MDevice>) intent.getSerializableExtra("ValidDevices");
				if (vDevices != null) {
					for (MDevice d : vDevices) {
						// The selected device is skipped here because updateDevice handles it
						// separately, together with its path.
						if (mDevice == null || mDevice.getTerminalId() != d.getTerminalId()) {
							mDeviceOverlayManager.updateDevice(d, false, false);
						}
					}
				}
			} else {
				AsyncTask<Void, Void, List<MDevice>> task = new AsyncTask<Void, Void, List<MDevice>>() {

					private String debugMsg;

					@Override
					protected List<MDevice> doInBackground(Void... params) {

						List<MDevice> resutList = new ArrayList<MDevice>();
						// Without a TerminalModeType, or with any value other than 0 or 1, no
						// request is made and an empty list is returned.
						int iTerminalModeType = intent.getIntExtra("TerminalModeType", -1);
						if (iTerminalModeType != -1) {
							String serviceUrl = null;
							switch (iTerminalModeType) {
							case 0:
								serviceUrl = "TerminalService/GetOwnedTerminals/";
								debugMsg = "所属的定位器位置已更新";
								break;
							case 1:
								debugMsg = "关注中的定位器位置已更新";
								serviceUrl = "TerminalService/GetConcerningTerminals/";
								break;
							default:
								break;
							}
							if (serviceUrl != null) {
								serviceUrl += mMyUser.getUserId();
								String result = mRestHelper.getRestGetResult(serviceUrl);
								if (!UtilTools.isNullOrEmpty(result)) {
									try {
										resutList.addAll(JsonHelper.parseList(result, MDevice.class));
										int iTerminalVersion = intent.getIntExtra("TerminalVersion", -1);
										// Fetched devices are also written to the database under
										// this mode and version; a version of -1 is passed when
										// the intent has none.
										DBHelper.getInstance(mActivity).addDevices(resutList, iTerminalModeType, iTerminalVersion);
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
							}
						}
						return resutList;
					}

					@Override
					protected void onPostExecute(List<MDevice> result) {

						try {
							super.onPostExecute(result);
							// doInBackground always returns a list, so an empty one only means
							// nothing to draw.
							if (!result.isEmpty()) {
								for (MDevice d : result) {
									if (mDevice == null || mDevice.getTerminalId() != d.getTerminalId()) {
										MGpsInfo gpsInfo = d.getGpsInfo();
										// 定位数据正常，才绘制在地图上
										if (gpsInfo != null && MapHelper.isValidCoordinate(gpsInfo.getLat(), gpsInfo.getLng())) {
											mDeviceOverlayManager.updateDevice(d, false, false);
										}
									}
								}
								if (debugMsg != null) {
									Log.i(TAG, debugMsg);
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				};
				task.execute();
			}
		}
	}

	/**
	 * 更新围栏内的有效终端列表
	 * 
	 * @param enclosure
	 */
	private void updateEnclosureValidDevices(final MEnclosure enclosure) {

		if (enclosure != null) {
			AsyncTask<Void, Void, List<MDevice>> task = new AsyncTask<Void, Void, List<MDevice>>() {

				@Override
				protected List<MDevice> doInBackground(Void... params) {

					List<MDevice> resutList = new ArrayList<MDevice>();
					String serviceUrl = "EnclosureService/GetEnclosureValidDevices/" + enclosure.getEnclosureId();
					String result = mRestHelper.getRestGetResult(serviceUrl);
					if (!UtilTools.isNullOrEmpty(result)) {
						try {
							resutList.addAll(JsonHelper.parseList(result, MDevice.class));
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					return resutList;
				}

				@Override
				protected void onPostExecute(List<MDevice> result) {

					try {
						super.onPostExecute(result);
						// An empty or failed fetch keeps the enclosure's previous valid devices
						// instead of clearing them.
						if (!result.isEmpty()) {
							// 将从网络获取的结果保存在当前围栏
							enclosure.setValidDevices(result);
							for (MDevice d : result) {
								mDeviceOverlayManager.updateDevice(d, false, false);
							}
							Log.i(TAG, "围栏的有效定位器位置已更新");
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			};
			task.execute();
		}
	}
}
