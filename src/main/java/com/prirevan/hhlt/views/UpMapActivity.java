/*
 * Shows the phone's own position on a Baidu map and offers several ways to send it on. It can
 * upload the current fix once over a socket, start a timed upload service, keep a long-running
 * monitoring service going, save the point as a POI or one-point track record, or share it by SMS.
 * The location listener fills mCurrentLocation, mLocationData and, through reverse geocoding,
 * mTerminalInfoAddr, and every later action reads these. Upload state lives in fields shared by
 * the dialogs, the broadcast receiver and SendDataTask: mIsRun, mTimes, mUploadTimespanIndex,
 * mIsShare and selFriends. The private "global.preferences" file holds tutorial and tip flags plus
 * the loveMonitoring and UploadTimespanIndex entries that onResume uses to restart the service.
 */
package com.prirevan.hhlt.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.mapapi.map.LocationData;
import com.baidu.mapapi.map.MapController;
import com.baidu.mapapi.map.MyLocationOverlay;
import com.baidu.mapapi.search.MKAddrInfo;
import com.baidu.mapapi.search.MKBusLineResult;
import com.baidu.mapapi.search.MKDrivingRouteResult;
import com.baidu.mapapi.search.MKPoiResult;
import com.baidu.mapapi.search.MKSearch;
import com.baidu.mapapi.search.MKSearchListener;
import com.baidu.mapapi.search.MKShareUrlResult;
import com.baidu.mapapi.search.MKSuggestionResult;
import com.baidu.mapapi.search.MKTransitRouteResult;
import com.baidu.mapapi.search.MKWalkingRouteResult;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.prirevan.hhlt.R;
import com.prirevan.hhlt.common.ActivityHelper;
import com.prirevan.hhlt.common.DatagramHelper;
import com.prirevan.hhlt.common.JsonHelper;
import com.prirevan.hhlt.common.MapHelper;
import com.prirevan.hhlt.common.RestHelper;
import com.prirevan.hhlt.common.SMSUtils;
import com.prirevan.hhlt.common.ServiceManager;
import com.prirevan.hhlt.common.StringTrimUtils;
import com.prirevan.hhlt.common.TimeUtils;
import com.prirevan.hhlt.common.UploadTrackRecordTask;
import com.prirevan.hhlt.common.UtilTools;
import com.prirevan.hhlt.common.ViewUtils;
import com.prirevan.hhlt.common.net.NetManager;
import com.prirevan.hhlt.controllers.GpsController;
import com.prirevan.hhlt.controllers.TerminalController;
import com.prirevan.hhlt.data.DBHelper;
import com.prirevan.hhlt.data.GlobalPreferences;
import com.prirevan.hhlt.data.ShareSecurityLevel;
import com.prirevan.hhlt.data.ShortUrlTimeSpan;
import com.prirevan.hhlt.data.ShortUrlType;
import com.prirevan.hhlt.data.TerminalType;
import com.prirevan.hhlt.data.UploadTimespan;
import com.prirevan.hhlt.data.UploadType;
import com.prirevan.hhlt.data.UserHelper;
import com.prirevan.hhlt.models.MDevice;
import com.prirevan.hhlt.models.MDeviceConcerner;
import com.prirevan.hhlt.models.MDeviceUser;
import com.prirevan.hhlt.models.MGpsInfo;
import com.prirevan.hhlt.models.MPoi;
import com.prirevan.hhlt.models.MShortUrl;
import com.prirevan.hhlt.models.MUser;
import com.prirevan.hhlt.models.OfflineGPS;
import com.prirevan.hhlt.models.OfflineGPSData;
import com.prirevan.hhlt.rest.HostServer;
import com.prirevan.hhlt.rest.PoiManager;
import com.prirevan.hhlt.services.GpsService;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

public class UpMapActivity extends BaseActivity {
	/**
	 * The first %s takes the interval description and the second the remaining time.
	 * setUploadingButtons passes two empty strings, and the countdown tick fills both once per
	 * second.
	 */
	private final static String UPLOADING_MSG_FORMAT = "位置分享中%s，单击可取消%s";
	/**
	 * The receiver registered in registerBroadcastReceiver listens only for this action. The work
	 * to do is chosen by the boolean extras SyncService, StopService, SendOnceService and
	 * SendManyService.
	 */
	public final static String BROADCAST_ACTION = UpMapActivity.class.getCanonicalName();

	/**
	 * A new channel is opened by connectToServer for each one-shot upload and closed again at the
	 * end of sendData, so no connection outlives a single SendDataTask.
	 */
	private SocketChannel client;
	private InetSocketAddress isa;
	private MKSearch mMKSearch;
	private Activity mActivity;
	private ImageButton mShareLoc;
	private ImageButton mConcern;
	private ImageButton mGetPoiShare;
	private TextView mSpliteTime;
	private ImageView mImgOpenGPS;
	private ImageView mImgSavePoi;
	private LocationClient mLocationClient;

	private MapController mMapController;
	private MyLocationOverlay mLocationOverlay;
	private SimpleAdapter mAdapter;
	private SimpleAdapter mConcernAdapter;
	private SimpleAdapter mMyFriendsAdapter;
	/**
	 * Holds the BDLocation type code of the latest fix. setGpsInfo reads it to store state 1 for a
	 * network fix and 0 for anything else.
	 */
	private int mLoctionType = 0;
	/**
	 * This one instance is handed to the overlay in initMap and then changed in place by the
	 * location listener. Replacing the object would leave the overlay drawing stale data.
	 */
	private LocationData mLocationData = new LocationData();
	private Button mOneSend;
	private Button mSmsSend;
	private Button mBtnLoveMonitor;
	private Button mBtnGPS;
	private Button mBtnGPRS;
	/**
	 * The order must match the switch in the grid click handler of showShareLocationDialog:
	 * position 0 sets mTimes 0, 1 sets 10, 2 sets 30, 3 sets 60 and 4 sets -1.
	 */
	private String[] mItems = { "上传当前位置", "连续上传十分钟", "连续上传半小时", "连续上传一小时", "手动停止" };
	private GridView mGrid;
	private GridView mConcernGrid;
	private GridView mFriendGrid;
	private LinearLayout mFriendPanel;
	/**
	 * Set only by a successful reverse-geocode result, so a failed lookup keeps the previous
	 * address. shareLocationSms may store a placeholder here when it is still empty.
	 */
	private String mTerminalInfoAddr;
	/**
	 * An empty value means the user has no registered phone device; sendByType and the monitoring
	 * dialog then offer to add one. setDefaultVal reloads it from the stored user info.
	 */
	private String mMyMobileCode;
	private TextView mFriends;
	private TextView mSelFriends;
	private TextView mConcernNum;
	private TextView terminal_info_time_val;
	private TextView terminal_info_time;
	private TextView terminal_info_state_val;
	private TextView terminal_info_speed_val;
	private TextView terminal_info_title;
	private TextView terminal_info_addr;
	private BDLocation mCurrentLocation;
	private LinearLayout mShowFriendsPanel;
	/**
	 * Starts true in initMap and is cleared after the first fix has animated the map, so only that
	 * first fix recentres the view.
	 */
	private boolean mIsCenterMyLocation;
	private GeoPoint mCurrentPoint;
	/**
	 * Comma-separated nicknames picked in the concerner dialog. When it is not empty, SendDataTask
	 * builds an allow group from the checked rows; showShareLocationDialog replaces it with an
	 * empty builder each time it opens.
	 */
	private StringBuilder selFriends = new StringBuilder();
	/**
	 * The same one-byte array is passed to DatagramHelper on every one-shot upload, so whatever
	 * that helper keeps in it carries over between uploads.
	 */
	private byte[] dataIndex = new byte[1];
	private String mMyMobileName = "";

	private TerminalController.MobileDeviceAddTask mMobileDeviceAddtask;
	/**
	 * True while a one-shot upload is in flight or an upload service is running. sendByType uses
	 * it as a toggle: the send button starts an upload when false and cancels when true.
	 */
	private boolean mIsRun;
	/**
	 * An ordinal of UploadTimespan, also used as a position in the splite_time string array.
	 * selectTimespan and the two dialogs set it, and cancelAutoSendData puts it back to the
	 * thirty-second default.
	 */
	private int mUploadTimespanIndex = UploadTimespan.ThirtySecond.ordinal();

	/**
	 * Upload duration in minutes from the share dialog: 0 means a single upload, 10/30/60 a timed
	 * run, and -1 the manual-stop item. Any non-zero value is passed unchanged to the GPS service
	 * and to the countdown length.
	 */
	private int mTimes = 0;
	private MGpsInfo mGpsInfo;
	private int mConcernerCount = 0;
	/**
	 * When false, SendDataTask forces the group id to -1. sendData and cancelAutoSendData set it
	 * back to true, so a "don't share" choice lasts for one upload only.
	 */
	private boolean mIsShare = true;
	private BroadcastReceiver mBroadcastReceiver;
	private SharedPreferences mSharedPreferences;
	/**
	 * Non-null only while a countdown is running. startCountDownTimer refuses to create a second
	 * one, and cancelAutoSendData cancels it and clears the field.
	 */
	protected CountDownTimer mCountDownTimer;

	private MKSearchListener mMKSearchListener = new MKSearchListener() {

		@Override
		public void onGetAddrResult(MKAddrInfo result, int iError) {

			if (iError == 0 && result != null) {
				terminal_info_addr.setText("位置：" + result.strAddr);
				mTerminalInfoAddr = result.strAddr;
			} else {
				terminal_info_addr.setText("位置：未能获取到地址");
			}

		}

		// The route, POI, bus, suggestion and share callbacks are empty because this screen only
		// issues reverse-geocode requests; they exist because the listener interface requires
		// them.
		@Override
		public void onGetDrivingRouteResult(MKDrivingRouteResult result, int iError) {

		}

		@Override
		public void onGetPoiDetailSearchResult(int type, int iError) {

		}

		@Override
		public void onGetPoiResult(MKPoiResult result, int type, int iError) {

		}

		@Override
		public void onGetTransitRouteResult(MKTransitRouteResult result, int iError) {

		}

		@Override
		public void onGetWalkingRouteResult(MKWalkingRouteResult result, int iError) {

		}

		@Override
		public void onGetBusDetailResult(MKBusLineResult result, int iError) {

		}

		@Override
		public void onGetSuggestionResult(MKSuggestionResult result, int iError) {

		}

		@Override
		public void onGetShareUrlResult(MKShareUrlResult result, int type, int iError) {

		}

	};

	/**
	 * Asks the system LocationManager about the GPS provider only, so network location being on
	 * does not count. The result drives the labels of the GPS buttons.
	 */
	public boolean isGPSEnabled() {
		LocationManager alm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

		return alm.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The map manager is initialised before baseSetContentView, which inflates the layout
		// holding mMapView that initMap then uses.
		MainApp.getInstance().initBMapManager(this);
		super.baseSetContentView(R.layout.map_uplocation, this.getString(R.string.upload_location), R.drawable.share_toptitle);
		mActivity = this;
		// Preferences are loaded before initView and showStep, because both read tutorial and
		// monitoring flags from them straight away.
		mSharedPreferences = this.getSharedPreferences("global.preferences",
				Context.MODE_PRIVATE);
		initMap();
		initView();
		showStep(1);

	}

	/**
	 * 显示新手教程或使用帮助
	 */
	private void showStep(int step) {
		// The tutorial shows while either flag is unset. onCreate always asks for step 1, so if
		// only IKnowStep01 is true the first image still appears again on the next launch. Tapping
		// step 1 stores its flag and opens step 2; tapping step 2 stores the second flag.
		if (!mSharedPreferences.getBoolean("IKnowStep01", false)
				|| !mSharedPreferences.getBoolean("IKnowStep02", false)) {
			// A translucent dialog that is filled with the inflated step image at full width and
			// height. It is created per call, so each step gets its own dialog.
			final Dialog mDialog = new Dialog(UpMapActivity.this,
					R.style.Theme_Translucent);
			LayoutInflater inflater = LayoutInflater.from(this);
			View view = null;
			switch (step) {
			case 1:
				view = inflater.inflate(R.layout.step01, null);
				ImageView mStep = (ImageView) view.findViewById(R.id.img_step);
				mStep.setBackgroundResource(R.drawable.step01);
				mStep.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mSharedPreferences.edit()
								.putBoolean("IKnowStep01", true)
								.commit();
						mDialog.dismiss();
						showStep(2);
					}
				});
				break;
			case 2:
				view = inflater.inflate(R.layout.step02, null);
				ImageView mStep2 = (ImageView) view.findViewById(R.id.img_step);
				mStep2.setBackgroundResource(R.drawable.step02);
				mStep2.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mDialog.dismiss();
						mSharedPreferences.edit()
								.putBoolean("IKnowStep02", true)
								.commit();
					}
				});
				break;
			default:
				break;
			}
			// For any step other than 1 or 2 the view stays null and no dialog is shown.
			if (view != null) {
				ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.FILL_PARENT,
						ViewGroup.LayoutParams.FILL_PARENT);
				mDialog.addContentView(view, params);
				mDialog.show();
			}
		}
	}

	@Override
	protected void onDestroy() {

		// Undoes the registration made in initView. The location client is stopped before the map
		// view and map manager are torn down, so a late callback cannot reach a destroyed map.
		this.unregisterReceiver(mBroadcastReceiver);

		if (mLocationClient != null) {
			mLocationClient.stop();
		}
		super.destroyMapView();
		MainApp.getInstance().destroyBMapManager(this);
		super.onDestroy();
	}

	private void initMap() {
		mIsCenterMyLocation = true;
		mMapController = MapHelper.initDefaultMap(mMapView);
		mMKSearch = new MKSearch();
		mMKSearch.init(MainApp.getInstance().getBMapManager(), mMKSearchListener);
		mLocationOverlay = new MyLocationOverlay(mMapView);
		// The overlay is bound to the shared mLocationData, so later listener updates only need
		// setData and a refresh.
		MapHelper.addMyLocationOverlay(mMapView, mLocationOverlay, mLocationData);
		BDLocationListener locationListener = new BDLocationListener() {
			@Override
			public void onReceiveLocation(BDLocation location) {
				// A null location is ignored, and so is a callback after the map view has gone,
				// which keeps the fields below from being written after teardown.
				if (location == null || mMapView == null) {
					return;
				}
				mCurrentLocation = location;
				mLoctionType = location.getLocType();

				// Copies the fix into the shared LocationData and then derives mCurrentPoint from
				// it. Uploads, recentring and reverse geocoding all use that point.
				mLocationData.latitude = location.getLatitude();
				mLocationData.longitude = location.getLongitude();
				mLocationData.accuracy = location.getRadius();
				mLocationData.direction = location.getDerect();
				mCurrentPoint = MapHelper.genGeoPoint(mLocationData);

				// The overlay is refreshed and the map recentred only while the overlay is in the
				// map's overlay list.
				if (mMapView.getOverlays().contains(mLocationOverlay)) {
					mLocationOverlay.setData(mLocationData);
					MapHelper.refreshMap(mMapView, true);
					if (mIsCenterMyLocation) {
						mMapController.animateTo(mCurrentPoint);
						mIsCenterMyLocation = false;
					}
				}

				// Speed is shown with two decimals; for example 3.456 becomes "3.46". setGpsInfo
				// later parses this text back into a double.
				DecimalFormat dcmFmt = new DecimalFormat("0.00");
				terminal_info_speed_val.setText(dcmFmt.format(location.getSpeed()));
				// The time shown is the device clock at callback time, not the fix time. It is
				// split on the single space into a date part and a time part.
				String date = TimeUtils.date2string(new Date(), "yyyy-MM-dd HH:mm:ss");
				terminal_info_time.setText(date.split(" ")[0]);
				terminal_info_time_val.setText(date.split(" ")[1]);

				// Reverse geocoding runs only for a GPS or network fix, and only while the window
				// has focus. Without focus the state label keeps its previous text; every other
				// location type shows the cannot-locate text.
				switch (mLoctionType) {
				case BDLocation.TypeGpsLocation:
				case BDLocation.TypeNetWorkLocation:
					if (mActivity.hasWindowFocus()) {
						mMKSearch.reverseGeocode(mCurrentPoint);
						terminal_info_state_val.setText((mLoctionType == BDLocation.TypeGpsLocation) ? "卫星定位"
								: "基站定位");
					}
					break;
				default:
					terminal_info_state_val.setText("无法定位");
					break;
				}

			}

			@Override
			public void onReceivePoi(BDLocation poilocation) {
			}
		};
		mLocationClient = MapHelper.startLocationClient(mActivity, locationListener);

		View btn_location = this.findViewById(R.id.btn_location);
		btn_location.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The toggle receives the same overlay and data the listener uses, so both work on
				// one overlay state.
				MapHelper.toggleMyLocationClick(mMapView, mLocationOverlay, mLocationData, v);
			}
		});
	}

	/**
	 * 初始化按钮;
	 */
	private void initView() {
		mImgOpenGPS = (ImageView) super.findViewById(R.id.btn_open_gps);

		mImgSavePoi = (ImageView) findViewById(R.id.btn_savepoi);
		mImgSavePoi.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The braces-free nesting means each else belongs to the inner if. Saving needs
				// login, a fix and a resolved address; in the chooser, item 0 saves a POI and item
				// 1 saves a one-point track record.
				if (UserHelper.checkLogin(mActivity))
					if (mCurrentLocation == null)
						Toast.makeText(mActivity, "你还没定位", Toast.LENGTH_SHORT).show();
					else if (!TextUtils.isEmpty(mTerminalInfoAddr)) {
						ViewUtils.showSaveLocation(mActivity, new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								switch (which) {
								case 0:
									savePoi();
									break;
								case 1:
									saveTrackRecord();
									break;
								default:
									break;
								}
							}
						});
					} else
						Toast.makeText(mActivity, "请等待解析地址", Toast.LENGTH_SHORT).show();
			}

		});

		mShareLoc = (ImageButton) findViewById(R.id.btn_shareloc);
		mShareLoc.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				shareTerminal(UploadType.GpsHelper);
			}
		});

		mConcern = (ImageButton) findViewById(R.id.btn_concern);
		mConcern.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showConcern();
			}
		});

		mGetPoiShare = (ImageButton) findViewById(R.id.btn_getpoishare);
		mGetPoiShare.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				startPoiShareActivity();
			}
		});

		// The count comes from the local database's mobile device, with 0 when none exists.
		// onResume and the SyncService broadcast refresh it.
		mConcernerCount = getMobileConcernerCount();
		mConcernNum = (TextView) findViewById(R.id.txt_concern_num);
		mConcernNum.setText(String.valueOf(mConcernerCount));
		terminal_info_title = (TextView) findViewById(R.id.terminal_info_title);
		terminal_info_time = (TextView) findViewById(R.id.terminal_info_time);
		terminal_info_time_val = (TextView) findViewById(R.id.terminal_info_time_val);
		terminal_info_speed_val = (TextView) findViewById(R.id.terminal_info_speed_val);
		terminal_info_state_val = (TextView) findViewById(R.id.terminal_info_state_val);
		terminal_info_addr = (TextView) findViewById(R.id.terminal_info_addr);
		mBtnLoveMonitor = (Button) findViewById(R.id.btn_send);

		mOneSend = (Button) findViewById(R.id.btn_send_one);
		mSmsSend = (Button) findViewById(R.id.btn_smssend);
		mOneSend.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				sendByType(); // 即时上传;
			}
		});

		mBtnLoveMonitor.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// A stored loveMonitoring flag skips the login check through short-circuiting. The
				// button text decides the action: the default text opens the settings dialog, and
				// any other text, such as the uploading message, cancels uploads and removes both
				// monitoring preferences.
				if (mSharedPreferences.getBoolean("loveMonitoring", false)
						|| UserHelper.checkLogin(mActivity)) {
					String text = ((Button) v).getText().toString();
					if (mActivity.getString(R.string.upload_default).equals(text)) {
						showLoveMonitorDialog();
					} else {
						cancelAutoSendData();
						mSharedPreferences.edit().remove("loveMonitoring")
								.commit();
						mSharedPreferences.edit().remove("UploadTimespanIndex")
								.commit();
					}

				}
			}
		});

		mSmsSend.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// SMS sharing needs a fix first, because the message is built from
				// mCurrentLocation.
				if (mCurrentLocation != null) {
					shareLocationSms();
				} else {
					Toast.makeText(mActivity, "请先定位", Toast.LENGTH_SHORT).show();
				}
			}
		});

		// setDefaultVal must run after the terminal_info views are looked up above, since it
		// writes to them. The receiver is registered last, once every view it touches exists.
		setDefaultVal();
		registerBroadcastReceiver();
	}

	/**
	 * 注册服务广播
	 */
	private void registerBroadcastReceiver() {
		// Extras are handled in a fixed order. SyncService reloads labels and the concerner count,
		// and StopService cancels uploads. SendOnceService wins over SendManyService. The
		// many-upload branch always resets the interval to thirty seconds, and a missing Times
		// extra gives 0, which makes SendDataTask do a single upload.
		this.mBroadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				try {
					boolean syncService = intent.getBooleanExtra("SyncService",
							false);
					if (syncService) {
						setDefaultVal();
						mConcernerCount = getMobileConcernerCount();
						mConcernNum.setText(String.valueOf(mConcernerCount));
					}
					boolean stopService = intent.getBooleanExtra("StopService",
							false);
					if (stopService) {
						cancelAutoSendData();
					}
					boolean sendOnceData = intent.getBooleanExtra("SendOnceService",
							false);
					if (sendOnceData) {
						mTimes = 0;
						mIsRun = true;
						new SendDataTask().execute();
					} else {
						boolean sendManyData = intent.getBooleanExtra("SendManyService", false);
						if (sendManyData) {
							mTimes = intent.getIntExtra("Times", 0);
							// IsShare defaults to false here, so a broadcast without it uploads
							// with group id -1.
							mIsShare = intent.getBooleanExtra("IsShare", false); // 是否分享本机;
							mUploadTimespanIndex = UploadTimespan.ThirtySecond.ordinal();
							mIsRun = true;
							new SendDataTask().execute();
						}
					}
				} catch (Exception e) {
					// Any exception from the extras or the task start is logged and swallowed, so
					// the receiver stays registered.
					e.printStackTrace();
				}
			}
		};
		this.registerReceiver(this.mBroadcastReceiver, new IntentFilter(BROADCAST_ACTION));
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		// Back finishes the activity directly instead of passing the key to the base class.
		if (keyCode == android.view.KeyEvent.KEYCODE_BACK) {
			finish();
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	@Override
	protected void onResume() {
		// Recentres on the last known fix at the default zoom when returning to the screen. Before
		// the first fix mCurrentPoint is null and the map is left alone.
		if (mCurrentPoint != null) {
			mMapView.getController().setCenter(mCurrentPoint);
			mMapController.setZoom(GlobalPreferences.DEFAULT_MAP_ZOOM);
		}
		setDefaultVal();
		mConcernerCount = getMobileConcernerCount();
		mConcernNum.setText(String.valueOf(mConcernerCount));

		// A pending upload type set elsewhere opens the share dialog once and is then cleared, so
		// the next resume does not open it again. The Nothing case inside the switch cannot be
		// reached because of the outer test.
		if (GlobalPreferences.UPLOAD_TYPE != UploadType.Nothing) {
			switch (GlobalPreferences.UPLOAD_TYPE) {
			case Nothing:
				break;
			case Once:
			case Many:
			case GpsHelper:
				showShareLocationDialog();
				break;
			}
			GlobalPreferences.UPLOAD_TYPE = UploadType.Nothing;
		}
		// mBtnGPS and mBtnGPRS exist only after showLoveMonitorDialog has run. They are refreshed
		// here so their labels reflect changes the user made in system settings.
		if (mBtnGPS != null) {
			mBtnGPS.setText(isGPSEnabled() ? R.string.love_monitoring_opened_gps
					: R.string.love_monitoring_open_gps);
		}
		if (mBtnGPRS != null) {
			if (!NetManager.showNetworkErrorToast(mActivity)) {
				mBtnGPRS.setText("点击开启网络");
				mBtnGPRS.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						NetManager.openWirelessSettings(mActivity);
					}
				});
			} else {
				mBtnGPRS.setText("网络已开启");
			}
		}
		// If monitoring was switched on but its service is no longer running, the service is
		// restarted with the saved interval; the FiveMinute ordinal is used when none was saved.
		if (mSharedPreferences.getBoolean("loveMonitoring", false)) {
			if (!ServiceManager.isServiceRunning(this, GpsService.class.getCanonicalName())) {
				ServiceManager.startLoveMonitorService(this, mSharedPreferences.getInt("UploadTimespanIndex", UploadTimespan.FiveMinute.ordinal()));
				setUploadingButtons();
			}
		}
		// Any running GpsService marks an upload as active, so the next tap on the send button
		// cancels instead of starting a new upload.
		if (ServiceManager.isServiceRunning(this, GpsService.class.getCanonicalName())) {
			mIsRun = true;
			setUploadingButtons();
		}
		setGPSButtonInfo();
		super.onResume();
	}

	/**
	 * 结束上传数据;
	 */
	private void cancelAutoSendData() {
		// Puts the upload fields back to the same values as their initialisers, restores the idle
		// buttons, stops the GPS service and drops any countdown.
		mIsRun = false;
		mTimes = 0;
		mUploadTimespanIndex = UploadTimespan.ThirtySecond.ordinal();
		mIsShare = true;
		resetUploadButtons();
		ServiceManager.stopGpsService(mActivity); // 停止GpsService;
		if (mCountDownTimer != null) {
			mCountDownTimer.cancel();
			mCountDownTimer = null;
		}
	}

	/**
	 * 开始倒计时;
	 */
	private void startCountDownTimer() {
		if (mCountDownTimer == null) {
			// Runs for mTimes minutes with a tick each second; for mTimes 10 that is 600000 ms. At
			// 125000 ms left, min is 2 and sec is 5, giving "[2分5秒]"; under one minute only the
			// seconds are shown. onFinish is empty, so the button keeps the last tick's text.
			mCountDownTimer = new CountDownTimer(mTimes * 60 * 1000, 1000) {
				@Override
				public void onTick(long millisUntilFinished) {
					int min = (int) millisUntilFinished / 1000 / 60;
					int sec = (int) (millisUntilFinished / 1000 % 60);
					String remainTime =min > 0 ? String.format("[%d分%d秒]", min, sec): String.format("[%d秒]", sec);
					String intervalDesc =String.format("(%s/条)", UploadTimespan.getByIndex(mUploadTimespanIndex).getTitle());
					mBtnLoveMonitor.setText(String.format(UPLOADING_MSG_FORMAT, intervalDesc, remainTime));
					mBtnLoveMonitor.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
				}
				@Override
				public void onFinish() {
				}
			};
			mCountDownTimer.start();
		}
	}

	/**
	 * 重置上传按扭;
	 */
	private void resetUploadButtons() {
		// The reverse of setUploadingButtons: green background, default text and icon, and the
		// one-shot and SMS buttons visible again.
		mBtnLoveMonitor.setBackgroundResource(R.drawable.btn_green);
		mBtnLoveMonitor.setText(R.string.upload_default);
		mBtnLoveMonitor.setCompoundDrawablesWithIntrinsicBounds(R.drawable.uplocation_love, 0, 0, 0);
		mOneSend.setVisibility(View.VISIBLE);
		mSmsSend.setVisibility(View.VISIBLE);
	}

	/**
	 * 收藏POI
	 */
	private void savePoi() {
		// Repeats the login, fix and address checks because it is reached from a dialog. The POI
		// gets an empty name and the cached address plus the fix coordinates.
		if (UserHelper.checkLogin(this)) {
			if (mCurrentLocation == null) {
				Toast.makeText(this, "你还没定位", Toast.LENGTH_SHORT).show();
			} else if (!TextUtils.isEmpty(mTerminalInfoAddr)) {
				MPoi poi = new MPoi();
				poi.setPoiName("");
				poi.setPoiAddress(mTerminalInfoAddr);
				poi.setPoiLat(mCurrentLocation.getLatitude());
				poi.setPoiLng(mCurrentLocation.getLongitude());
				PoiManager poiManger = new PoiManager(this);
				poiManger.addPoi(poi, false);
			} else {
				Toast.makeText(this, "请等待解析地址", Toast.LENGTH_SHORT).show();
			}
		}
	}

	@SuppressWarnings("deprecation")
	private void saveTrackRecord() {
		// Builds a one-point track record from the current fix. The user info is read once, when
		// the dialog is built, and the positive button uses that snapshot.
		MUser user = UserHelper.getUserInfo(this);
		View view = LayoutInflater.from(this).inflate(R.layout.offline_save_setting, null);
		final EditText saveName = (EditText) view.findViewById(R.id.offline_succession_name);
		final EditText remark = (EditText) view.findViewById(R.id.offline_remark);
		final CheckBox checkBox = (CheckBox) view.findViewById(R.id.offlineAttention);
		checkBox.setChecked(false);
		// The shared offline_save_setting layout is reduced to name, remark and the attention
		// checkbox by hiding its filter, grid and data-type parts.
		view.findViewById(R.id.offlineAttention_layout).setVisibility(View.VISIBLE);
		view.findViewById(R.id.offline_gridbox_text).setVisibility(View.GONE);
		view.findViewById(R.id.offline_gridbox).setVisibility(View.GONE);
		view.findViewById(R.id.txt_titlesplite_text).setVisibility(View.GONE);
		view.findViewById(R.id.txt_offline_dataType).setVisibility(View.GONE);
		view.findViewById(R.id.offlineFilter_layout).setVisibility(View.GONE);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("保存轨迹记录").setView(view)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						String offlineName = saveName.getText().toString();
						String msg = "名称必填";
						// An empty name closes the dialog with a toast and saves nothing; the user
						// has to reopen it.
						if (TextUtils.isEmpty(offlineName)) {
							dialog.dismiss();
							Toast.makeText(mActivity, msg, Toast.LENGTH_SHORT)
									.show();
							return;
						}
						OfflineGPS model = new OfflineGPS();
						// Both the record and its point use id -1, and the point's parent id is -1
						// as well.
						model.setId(-1);
						model.setName(offlineName);
						model.setRemark(remark.getText().toString());
						model.setTerminalId(user.getMobileId());
						String createTime = new SimpleDateFormat(
								"yyyy-MM-dd HH:mm:ss").format(new Date());
						// Creation and end time are the same moment because the record holds a
						// single point.
						model.setCreateTime(createTime);
						model.setEndTime(createTime);
						boolean isAttention = checkBox.isChecked();
						model.setAttention(isAttention ? 1 : 0);
						model.setType("1");
						model.setUserId(user.getUserId());

						OfflineGPSData data = new OfflineGPSData();
						data.setId(-1);
						data.setPId(-1);
						BigDecimal latitude = new BigDecimal(mCurrentLocation.getLatitude());
						// infoType is 0 for a GPS fix, and 1 for a network fix, which also gets
						// cell details from UploadTrackRecordTask. Other location types leave
						// infoType and cell data unset.
						if (mCurrentLocation.getLocType() == BDLocation.TypeGpsLocation) {
							data.setInfoType(0);
						} else if (mCurrentLocation.getLocType() == BDLocation.TypeNetWorkLocation) {
							UploadTrackRecordTask.setGsmCell(mActivity, data);
							data.setInfoType(1);
						}
						// Coordinates are rounded half-up to six decimals; for example 39.9087654
						// becomes 39.908765.
						data.setLatitude(latitude.setScale(6,
								BigDecimal.ROUND_HALF_UP).doubleValue());
						BigDecimal longitude = new BigDecimal(mCurrentLocation.getLongitude());
						data.setLongitude(longitude.setScale(6,
								BigDecimal.ROUND_HALF_UP).doubleValue());
						data.setHigh(mCurrentLocation.getAltitude());
						@SuppressWarnings("deprecation")
						// 保留0位小数取整
						BigDecimal angle = new BigDecimal(mCurrentLocation.getDerect());
						// Direction is rounded to a whole number (181.5 becomes 182), and speed to
						// one decimal (3.25 becomes 3.3).
						data.setDirect(angle.setScale(0, BigDecimal.ROUND_HALF_UP).intValue());
						@SuppressWarnings("deprecation")
						// 保留1位小数四舍五入
						BigDecimal speed = new BigDecimal(mCurrentLocation.getSpeed());
						data.setSpeed(speed.setScale(1, BigDecimal.ROUND_HALF_UP).doubleValue());
						data.setGpsTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
								.format(new Date()));
						data.setTerminalId(user.getMobileId());

						List<OfflineGPSData> list = new ArrayList<OfflineGPSData>();
						list.add(data);
						model.setGpsData(list);
						UploadTrackRecordTask task = new UploadTrackRecordTask(mActivity);
						task.execute(model);
					}
				}).setNegativeButton("取消", null);

		// 创建
		AlertDialog alerDialog = builder.create();
		alerDialog.show();
	}

	/**
	 * 选择关注者;
	 */
	private void selectConcerner(UploadType uploadType) {
		// The upload type decides which concerners the task keeps: all of them for Once, only
		// unexpired ones for Many.
		DeviceConcernerLoadTask task = new DeviceConcernerLoadTask(uploadType);
		task.execute();
	}

	/**
	 * 选择时间间隔;
	 */
	private void selectTimespan(boolean isLoveMonitor) {
		// Monitoring shows only array items 1 to 5, so the chosen position is shifted back by one
		// to stay aligned with the full array and the UploadTimespan ordinals. Picking the third
		// visible item (which 2) stores 3. The array needs at least six entries.
		List<String> timespans = Arrays.asList(mActivity.getResources().getStringArray(
			R.array.splite_time));
		if (isLoveMonitor) {
			timespans = timespans.subList(1, 6);
		}
		final String[] items = timespans.toArray(new String[0]);
		new AlertDialog.Builder(mActivity).setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				mUploadTimespanIndex = isLoveMonitor ? which + 1 : which;
				mSpliteTime.setText(items[which]);
				dialog.dismiss();
			}
		}).setNegativeButton(android.R.string.cancel, null).setTitle("选择时间间隔").show();
	}

	/**
	 * 开始上传数据 自动上传定位数据
	 * 1、GPS、GPRS未启用 提示
	 * 2、用户未登陆 提示
	 * 	  未添加该手机设备 提示
	 * 1、开启GPS 2、上传数据
	 */
	private void sendByType() { //直接上传当前位置数据;
		// Without a registered phone it offers to add one. Otherwise mIsRun toggles between
		// starting an upload and cancelling the running one.
		if (UserHelper.checkLogin(mActivity)) {
			if (UtilTools.isNullOrEmpty(mMyMobileCode)) {
				AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
				builder.setTitle("添加手机");
				builder.setMessage("你还没有添加你的手机作为设备，点击确定添加?");
				builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						showAddMobileDeviceDialog();
					}
				});
				builder.setNegativeButton("取消", null);
				builder.show();
			} else {
				if (!mIsRun) {
					// The GPS tip appears only when it has not been acknowledged and the current
					// fix is not from GPS. Without a fix yet, the tip is skipped and the share
					// dialog opens directly.
					if (!mSharedPreferences.getBoolean("IKnowUseGPS", false)
							&& mCurrentLocation != null
							&& mCurrentLocation.getLocType() != BDLocation.TypeGpsLocation) {
						View view = LayoutInflater.from(mActivity).inflate(R.layout.youknow, null);
						TextView tv = (TextView) view.findViewById(R.id.txt_message);
						tv.setText(getResources().getText(R.string.tip_usegps));
						CheckBox cbIKnow = (CheckBox) view.findViewById(R.id.chk_iknow);
						cbIKnow.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
							@Override
							public void onCheckedChanged(CompoundButton buttonView,
									boolean isChecked) {
								mSharedPreferences.edit()
										.putBoolean("IKnowUseGPS", isChecked)
										.commit();
							}
						});
						// performClick checks the box, and its listener immediately stores
						// IKnowUseGPS as true, so the tip shows once unless the user unchecks it.
						cbIKnow.performClick();
						new AlertDialog.Builder(mActivity)
								.setNegativeButton(R.string.iknown,
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												showShareDeviceDialog();
											}
										}).setTitle("提高“本机位置”的精确度").setView(view).show();
					} else {
						showShareDeviceDialog();
					}
				} else {
					cancelAutoSendData();
				}
			}
		}
	}

	private void setDefaultVal() {
		// Resets the info panel to its placeholder state and reloads the phone name and code from
		// stored user info. An empty trimmed name falls back to the default label.
		String date = TimeUtils.getStringDataNow();
		terminal_info_time.setText(date.split(" ")[0]);
		terminal_info_time_val.setText(date.split(" ")[1]);
		terminal_info_state_val.setText("正在定位");
		terminal_info_speed_val.setText("0");
		mMyMobileName = UserHelper.getUserInfo(this).getMobileName();
		mMyMobileCode = UserHelper.getUserInfo(this).getMobileCode();
		terminal_info_title.setText(StringTrimUtils.trim(mMyMobileName, 16).equals("") ? "我的手机"
				: StringTrimUtils.trim(mMyMobileName, 16));
	}

	/**
	 * 多人分享界面;
	 */
	private void shareTerminal(UploadType uploadType) {
		if (UserHelper.checkLogin(this)) {
			// Opens the multi-user share screen for the phone device with UploadType extra 0,
			// whatever uploadType is passed in.
			Intent i = new Intent(mActivity, ShareDeviceTabActivity.class);
			i.putExtra("TerminalId", UserHelper.getUserInfo(this).getMobileId()); // 当前设备;
			i.putExtra("TerminalName", UserHelper.getUserInfo(this).getMobileName()); // 当前设备名称;
			i.putExtra("UploadType", 0);
			startActivity(i);
		}
	}

	/**
	 * 添加手机;
	 */
	private void showAddMobileDeviceDialog() {
		View view = LayoutInflater.from(mActivity).inflate(R.layout.addmobile, null);
		final EditText terminalName = (EditText) view.findViewById(R.id.txt_terminalName);
		// The name field is prefilled with the user's nickname followed by a fixed suffix.
		terminalName.setText(UserHelper.getUserInfo(mActivity).getUserNickName() + "的手机"); // 默认名称;
		new AlertDialog.Builder(mActivity).setView(view).setTitle("添加手机")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialoginterface, int i) {
						if (UtilTools.isNullOrEmpty(terminalName.getText().toString())) {
							Toast.makeText(mActivity, "请输入你的名称", Toast.LENGTH_SHORT).show();
						} else if (ViewUtils.isAsyncTaskCompleted(mActivity, mMobileDeviceAddtask,"正在添加手机，不能重复提交")) {
							final CheckBox cbIsShare = (CheckBox) view.findViewById(R.id.chk_share);
							MDevice device=new MDevice();
							device.setNickName(terminalName.getText().toString());
							device.setUserId(UserHelper.getLoginedUserId(mActivity));
							// A checked share box gives the new device the AllUser share level;
							// otherwise it is OnlyMyself.
							device.setShareLevel(cbIsShare.isChecked() ? ShareSecurityLevel.AllUser:ShareSecurityLevel.OnlyMyself);
							mMobileDeviceAddtask = new TerminalController.MobileDeviceAddTask(mActivity,device) {
								@Override
								public void onExecuted(MDevice device) {
									// A null result leaves the screen unchanged. On success,
									// setDefaultVal reloads mMyMobileCode so that the offered
									// sendByType retry sees the new device.
									if (device != null) {
										setDefaultVal();
										AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
										builder.setTitle(R.string.prompt);
										builder.setMessage("添加成功！");
										builder.setPositiveButton("上传位置试试",
												new DialogInterface.OnClickListener() {
													@Override
													public void onClick(DialogInterface dialog,int which) {
														sendByType();
													}
												}).setNegativeButton("关闭", null).show();
									}
								}
							};
							mMobileDeviceAddtask.execute();
						}
					}
				}).setNegativeButton("取消", null).show();
	}

	/**
	 * 爱心监控设置对话框;
	 */
	private void showLoveMonitorDialog() {
		View view = LayoutInflater.from(mActivity).inflate(
			R.layout.upload_love_monitoring_setting, null);
		String tipsContent = String.format(getString(R.string.love_monitoring_tips),
			mConcernerCount);
		final TextView txtTips = (TextView) view.findViewById(R.id.love_monitoring_msg);
		txtTips.setText(tipsContent);
		// The GPS and network buttons are kept in fields so onResume can update their labels after
		// the user returns from system settings.
		mBtnGPS = (Button) view.findViewById(R.id.monitor_gps_on_off);
		mBtnGPS.setText(isGPSEnabled() ? R.string.love_monitoring_opened_gps
				: R.string.love_monitoring_open_gps);
		mBtnGPS.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showSysGpsSettings();
			}
		});
		mBtnGPRS = (Button) view.findViewById(R.id.monitor_gprs_on_off);
		if (!NetManager.showNetworkErrorToast(mActivity)) {
			mBtnGPRS.setText(R.string.love_monitoring_open_gprs);
			mBtnGPRS.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					NetManager.openWirelessSettings(mActivity);
				}
			});
		} else {
			mBtnGPRS.setText(R.string.love_monitoring_opened_gprs);
		}
		mSpliteTime = (TextView) view.findViewById(R.id.txt_titlesplite);
		// The default shown is array item 4, paired with the FiveMinute ordinal, so label and
		// index agree until selectTimespan changes both.
		mSpliteTime.setText(mActivity.getResources().getStringArray(R.array.splite_time)[4]);
		mUploadTimespanIndex = UploadTimespan.FiveMinute.ordinal();
		mSpliteTime.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				selectTimespan(true);
			}
		});
		// This local shadows the field and reads the stored monitoring flag. When monitoring is
		// already on, the positive button only removes the two preference entries.
		boolean mIsRun = mSharedPreferences.getBoolean("loveMonitoring", false);
		String s = !mIsRun ? "开启" : "关闭";
		new AlertDialog.Builder(mActivity).setPositiveButton(s,
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialoginterface, int i) {
					if (UserHelper.checkLogin(mActivity)) {
						if (UtilTools.isNullOrEmpty(mMyMobileCode)) {
							ViewUtils.showOkCancelAlertDialog(new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,int which) {
									showAddMobileDeviceDialog();
								}
							}, null, mActivity, "你还没有添加你的手机作为设备，点击确定添加?", "添加手机");
						} else if (mIsRun) {
							mSharedPreferences.edit().remove("loveMonitoring")
									.commit();
							mSharedPreferences.edit().remove("UploadTimespanIndex")
									.commit();

						} else if (!NetManager.showNetworkErrorToast(mActivity)) {
							ViewUtils.toastShowShort(mActivity, "请先开启网络");
						} else {
							mSharedPreferences.edit()
									.putBoolean("loveMonitoring", true)
									.commit();
							mSharedPreferences.edit().putInt("UploadTimespanIndex", mUploadTimespanIndex)
									.commit();
							
							ViewUtils.toastShowShort(mActivity, "爱心监控已开启");
							ServiceManager.startLoveMonitorService(mActivity, mUploadTimespanIndex);

							setUploadingButtons();
						}

					}
				}
			}).setNegativeButton(android.R.string.cancel, null).setTitle("爱心监控设置")
				.setView(view).show();
	}

	/**
	 * 设置是否分享本机;
	 */
	public void setIsShare(boolean isShare) {
		this.mIsShare = isShare;
	}

	private int getMobileConcernerCount() {
		// Returns 0 when the local database has no mobile-type device.
		MDevice mobile = getMobileDevice();
		return mobile != null ? mobile.getTerminalConcernNum() : 0;
	}

	/**
	 * 显示关注者;
	 */
	private void showConcern() {
		if (UserHelper.checkLogin(this)) {
			// A missing mobile device gives the no-concerners toast instead of opening the list.
			MDevice device = getMobileDevice();
			if(device!=null)
				ActivityHelper.startDeviceConcernersActivity(mActivity, device);
			else
				Toast.makeText(this, "没有关注者", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * 分享定位;
	 */
	private void shareLocationSms() {
		if (UserHelper.checkLogin(this)) {
			if (mCurrentLocation == null) {
				Toast.makeText(this, "你还没定位", Toast.LENGTH_SHORT).show();
			} else {
				// The placeholder is stored in mTerminalInfoAddr, so later emptiness checks on
				// that field treat it as a resolved address.
				if (TextUtils.isEmpty(mTerminalInfoAddr))
					mTerminalInfoAddr = "地址还未解析";

				MUser user = UserHelper.getUserInfo(this);
				MShortUrl shortUrl = new MShortUrl();
				shortUrl.setAddress(mTerminalInfoAddr);
				shortUrl.setCreatorId(user.getUserId());
				shortUrl.setRelatedId(user.getMobileId());
				// The shared link is a device-location short URL with a one-month span, owned by
				// the current user and tied to their phone device.
				shortUrl.setShareTimeSpan(ShortUrlTimeSpan.OneMonth);
				shortUrl.setUrlType(ShortUrlType.DeviceLocation);
				SMSUtils sms = new SMSUtils(this, SMSUtils.Action.SMS);

				sms.showShareSms(shortUrl, mTerminalInfoAddr, "", mCurrentLocation);
			}
		}
	}

	/**
	 * 显示分享对话框;
	 */
	private void showShareDeviceDialog() {
		// The tip appears only when it has not been acknowledged and the phone has no concerners.
		// "Share" opens the share screen, and "later" continues to the upload dialog. The same
		// performClick trick as in sendByType marks the tip as seen.
		if (!mSharedPreferences.getBoolean("IKnowShareMyTerminal", false)
				&& getMobileConcernerCount() == 0) {
			View view = LayoutInflater.from(mActivity).inflate(R.layout.youknow, null);
			TextView tv = (TextView) view.findViewById(R.id.txt_message);
			tv.setText(getResources().getText(R.string.tip_uploadsharemyterminal));
			CheckBox cbIKnow = (CheckBox) view.findViewById(R.id.chk_iknow);
			cbIKnow.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					mSharedPreferences.edit()
							.putBoolean("IKnowShareMyTerminal", isChecked)
							.commit();
				}
			});
			cbIKnow.performClick();
			new AlertDialog.Builder(mActivity)
					.setPositiveButton("分享本机", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							shareTerminal(UploadType.Nothing);
						}
					}).setNegativeButton("下次再说", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							showShareLocationDialog();
						}
					}).setTitle("分享本机").setView(view).show();
		} else {
			showShareLocationDialog();
		}
	}

	/**
	 * 显示分享对话框;
	 */
	private void showShareLocationDialog() {
		if (UserHelper.checkLogin(this)) {
			// Each opening starts a fresh single upload with no friends selected. mTimes changes
			// with the grid choice and selFriends with the concerner dialog.
			mTimes = 0;
			selFriends = new StringBuilder();
			View view = LayoutInflater.from(this).inflate(R.layout.upload_setting, null);
			final TextView mHelper = (TextView) view.findViewById(R.id.txt_help);
			final LinearLayout mAdvancedPanel = (LinearLayout) view.findViewById(R.id.advanced_panel);
			mHelper.setText("提示：有效期内的关注者(" + mConcernerCount + "位)可看到本次上传数据，单击高级查看更多选项。");
			mFriendPanel = (LinearLayout) view.findViewById(R.id.friends_panel);
			mFriends = (TextView) view.findViewById(R.id.txt_friends);
			mSelFriends = (TextView) view.findViewById(R.id.sel_friends);
			mShowFriendsPanel = (LinearLayout) view.findViewById(R.id.showfriends_pandel);
			mSelFriends.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Selecting concerners for a timed run (mTimes not 0) loads only unexpired
					// concerners.
					selectConcerner(mTimes == 0 ? UploadType.Once : UploadType.Many);
				}
			});
			view.findViewById(R.id.txt_advanced).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					ViewUtils.onViewToggleClick(mAdvancedPanel, v);
				}
			});
			new AlertDialog.Builder(this).setTitle("确认上传位置").setView(view).setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialoginterface, int i) {
						// OK marks an upload as running before the task starts, so a quick second
						// tap on the send button cancels rather than starting twice.
						mIsRun = true;
						new SendDataTask().execute();
					}
				}).setNegativeButton(android.R.string.cancel, null).show();
			final CheckBox mShare = (CheckBox) view.findViewById(R.id.btn_share);
			mShare.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// A checked box means "do not share": mIsShare becomes false and the friend
					// panel is hidden; unchecking reverses both.
					if (mShare.isChecked()) {
						mIsShare = false;
						mFriendPanel.setVisibility(View.GONE);
					} else {
						mIsShare = true;
						mFriendPanel.setVisibility(View.VISIBLE);
					}
				}
			});
			mAdapter = getRadioButtonAdapter(R.drawable.btn_radio_off, mItems);
			mGrid = (GridView) view.findViewById(R.id.gridview);
			final View titleSpliteLayout = view.findViewById(R.id.layout_titlesplite);

			titleSpliteLayout.setVisibility(View.VISIBLE);
			mSpliteTime = (TextView) view.findViewById(R.id.txt_titlesplite);
			// The label and the index are set together to the thirty-second default;
			// selectTimespan(false) replaces both.
			mSpliteTime.setText("每30秒");
			mUploadTimespanIndex = UploadTimespan.ThirtySecond.ordinal();
			mSpliteTime.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					selectTimespan(false);
				}
			});
			mFriends.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					selectConcerner(mTimes == 0 ? UploadType.Once : UploadType.Many);
				}
			});
			mGrid.setAdapter(mAdapter);
			mGrid.requestFocus();
			// The first item, a single upload, is preselected to match mTimes 0 set above.
			changeRadioImg(mAdapter, 0, true);
			mGrid.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Every row is cleared before the tapped row is set, so exactly one item stays
					// on.
					for (int i = 0; i < parent.getCount(); i++) {
						changeRadioImg(mAdapter, i, false);
					}
					changeRadioImg(mAdapter, position, true);
					switch (position) {
					case 0:
						mTimes = 0;
						titleSpliteLayout.setVisibility(View.VISIBLE);
						break;
					case 1:
						mTimes = 10;
						titleSpliteLayout.setVisibility(View.VISIBLE);
						break;
					case 2:
						mTimes = 30;
						titleSpliteLayout.setVisibility(View.VISIBLE);
						break;
					case 3:
						mTimes = 60;
						titleSpliteLayout.setVisibility(View.VISIBLE);
						break;
					case 4:
						mTimes = -1;
						titleSpliteLayout.setVisibility(View.VISIBLE);
						break;
					}
				}
			});

		}
	}

	/**
	 * 开始分享点;
	 */
	private void startPoiShareActivity() {
		if (UserHelper.checkLogin(this)) {
			Intent intent = new Intent(this, PoiMapActivity.class);
			intent.putExtra("ParentCategoryId", 0);
			intent.putExtra("IsShare", true);
			startActivity(intent);
		}
	}

	private void showSysGpsSettings() {
		Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		startActivity(intent);
	}

	/**
	 * The result codes are: 1 for one datagram sent, 2 for the upload service started, -1 for an
	 * exception during the send and -2 when connectToServer returned no new connection.
	 */
	private class SendDataTask extends AsyncTask<Void, Void, Integer> {
		@Override
		protected void onPreExecute() {
			setUploadingButtons();
		}

		@Override
		protected Integer doInBackground(Void... params) {
			int groupId = 0;
			// selFriends is filled only by the concerner dialog's OK button, which runs after both
			// adapters exist. The user ids of the checked rows from both grids are joined with
			// commas and sent to AddAllowGroup to get a group id.
			if (selFriends.length() > 0) { //对好友分享;
				StringBuilder sb = new StringBuilder();
				for (int i = 0; i < mConcernAdapter.getCount(); i++) {
					HashMap<String, Object> map = (HashMap<String, Object>) mConcernAdapter.getItem(i);
					if (map.get("itemRadioImg").equals(R.drawable.btn_radio_on)) {
						sb.append(map.get("UserId").toString()).append(",");
					}
				}
				for (int i = 0; i < mMyFriendsAdapter.getCount(); i++) {
					HashMap<String, Object> map = (HashMap<String, Object>) mMyFriendsAdapter.getItem(i);
					if (map.get("itemRadioImg").equals(R.drawable.btn_radio_on)) {
						sb.append(map.get("UserId").toString()).append(",");
					}
				}
				if (sb.toString().endsWith(",")) {
					sb.delete(sb.length() - 1, sb.length());
				}
				int relatedId = UserHelper.getUserInfo(mActivity).getMobileId();
				GpsController gpsController = new GpsController(mActivity);
				groupId = gpsController.AddAllowGroup(sb.toString(), relatedId, mActivity);
			}
			// Not sharing overrides any group id with -1, even after friends were picked.
			if (!mIsShare) {
				groupId = -1;
			}
			int result = 0;
			// A single upload is sent from this task; any other mTimes hands the duration,
			// interval, group and share flag to the GPS service.
			if (mTimes == 0) { // 上传数据;
				result = sendData(groupId);
			} else { //开启服务来上传数据;
				ServiceManager.startGpsService(mActivity, mTimes, mUploadTimespanIndex, groupId, mIsShare);
				result = 2;
			}
			return result;
		}

		/**
		 * 连接服务器;
		 */
		private int connectToServer() {
			// Returns 1 after opening a new channel and 0 when the condition finds nothing to
			// open; sendData treats 0 as a failure (-2). The connect blocks until done, and only
			// then is the channel switched to non-blocking mode.
			int returnVal = 0;
			try {
				if (client == null || !client.isConnected() || !client.isConnectionPending()) {
					client = SocketChannel.open();
					isa = new InetSocketAddress(HostServer.getNetCenterIP(), HostServer.getNetCenterPort());
					// 连接到主机
					client.connect(isa);
					// 将连接设置为非阻断模式
					client.configureBlocking(false);

					returnVal = 1;
				}
			} catch (IOException e) {
				returnVal = -1;
				e.printStackTrace();
			}
			return returnVal;
		}

		/**
		 * 关闭服务器连接;
		 */
		private void closeSocketServer() {
			// Closes only a channel that is connected or still connecting. Close errors are logged
			// and ignored.
			if (client != null && (client.isConnected() || client.isConnectionPending())) {
				try {
					client.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		/**
		 * 发送数据;
		 */
		private int sendData(int groupId) {
			int returnVal = 0;
			try {
				int result = connectToServer();
				if (result > 0) {
					// The datagram is built from the current fix, the phone code, the share flag,
					// the shared index byte and the group id. The device's cached GPS info in the
					// local database is updated only after a successful write.
					byte[] bytes = DatagramHelper.getLocationDataBytes(mCurrentLocation,
							mMyMobileCode, mIsShare, dataIndex, groupId);
					ByteBuffer buf = ByteBuffer.allocate(1024);
					buf = ByteBuffer.wrap(bytes);
					client.write(buf);
					buf.flip();
					returnVal = 1;

					updateGpsInfo();
				} else {
					returnVal = -2;
				}
			} catch (Exception e) {
				e.printStackTrace();
				returnVal = -1;
			}

			// The share flag is reset and the socket closed on every path, whether the send
			// succeeded or failed.
			mIsShare = true;
			closeSocketServer();
			return returnVal;
		}

		/**
		 * 赋MGpsInfo值;
		 */
		private void setGpsInfo() {
			// Fills mGpsInfo from the displayed labels rather than the fix itself: the date and
			// time labels are joined with a space, and the speed label is parsed back from its
			// "0.00" text. Battery level and offline time are stored as 0.
			if (!terminal_info_state_val.getText().toString().equals("无法定位 ")) {
				mGpsInfo = new MGpsInfo();
				mGpsInfo.setLat(mCurrentLocation.getLatitude());
				mGpsInfo.setLng(mCurrentLocation.getLongitude());
				mGpsInfo.setUpTime(terminal_info_time.getText().toString() + " " + terminal_info_time_val.getText().toString());
				mGpsInfo.setLastTime(terminal_info_time.getText().toString() + " " + terminal_info_time_val.getText().toString());
				mGpsInfo.setTerminalId(UserHelper.getUserInfo(mActivity).getMobileId());
				mGpsInfo.setSpeed(Double.parseDouble(terminal_info_speed_val.getText().toString()));
				if (mLoctionType == BDLocation.TypeNetWorkLocation) { // 基站定位;
					mGpsInfo.setState(1); // 1 为基站定位;
					mGpsInfo.setPrevState(1);
				} else {
					mGpsInfo.setState(0); // 为卫星定位;
					mGpsInfo.setPrevState(0);
				}
				mGpsInfo.setBatteryLevel(0);
				mGpsInfo.setOfflineTime(0);
				mGpsInfo.setAddress(mTerminalInfoAddr);
			}
		}

		/**
		 * 更新数据库gps信息.
		 */
		private void updateGpsInfo() {
			// If setGpsInfo skips its body, the previous mGpsInfo, or null, is written. The phone
			// device is looked up by its mobile id with 0 as the second argument.
			setGpsInfo();
			int terminalId = UserHelper.getUserInfo(mActivity).getMobileId();
			MDevice device = DBHelper.getInstance(mActivity).getDevice(terminalId, 0);
			if (device != null) {
				device.setGpsInfo(mGpsInfo);
				DBHelper.getInstance(mActivity).updateDevice(device);
			}

		}

		@Override
		protected void onPostExecute(Integer result) {
			try {
				super.onPostExecute(result);
				// Failures clear mIsRun and restore the buttons with a toast. Code 1 shows the
				// success tip once, using the performClick pattern, then falls back to a toast.
				// Code 2 keeps mIsRun true, keeps the screen on and starts the countdown.
				switch (result) {
				case -2:
					mIsRun = false;
					ViewUtils.toastShowShort(mActivity, "服务器忙，请稍后再上传");
					resetUploadButtons();
					break;
				case -1:
					mIsRun = false;
					ViewUtils.toastShowShort(mActivity, "设备未定位，请稍后再上传");
					resetUploadButtons();
					break;
				case 1:
					if (!mSharedPreferences.getBoolean("IKnowUploadSuccess", false)) {
						View view = LayoutInflater.from(mActivity).inflate(R.layout.youknow, null);
						TextView tv = (TextView) view.findViewById(R.id.txt_message);
						tv.setText(getResources().getText(R.string.tip_uploadsuccess));
						CheckBox cbIKnow = (CheckBox) view.findViewById(R.id.chk_iknow);

						cbIKnow.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
							@Override
							public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
								mSharedPreferences.edit().putBoolean("IKnowUploadSuccess",
									isChecked).commit();
							}
						});
						cbIKnow.performClick();
						new AlertDialog.Builder(mActivity).setTitle("上传成功").setView(view).setPositiveButton(
							android.R.string.ok, null).show();
					} else {
						Toast.makeText(mActivity, "上传了一条定位数据", Toast.LENGTH_SHORT)
								.show();
					}
					mIsRun = false;
					resetUploadButtons();
					break;
				case 2:
					getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					startCountDownTimer();
					break;
				default:
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private int setRadioImage(String select, String friendName) {
		// The selection is split on commas and the row is on if any part equals the name exactly.
		// With "A,B" and name "B" the result is the on drawable; an empty selection gives off.
		String[] strs = select.length() > 0 ? select.toString().split(",") : null;
		int drawable = R.drawable.btn_radio_off;
		if (strs != null) {
			for (int j = 0; j < strs.length; j++) {
				if (strs[j].equals(friendName)) {
					drawable = R.drawable.btn_radio_on;
				}
			}
		}
		return drawable;
	}

	private SimpleAdapter getFriendsAdapter(int drawable, List<MDeviceUser> shareUsers) {
		List<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
		for (MDeviceUser s : shareUsers) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("UserId", s.getUserId());
			map.put("UserNickName", s.getUserNickName());
			// Preselection matches by nickname against selFriends, so reopening the dialog
			// restores earlier choices. UserId is stored but not bound to a view; SendDataTask
			// reads it.
			int image = selFriends.toString().length() > 0 ? setRadioImage(selFriends.toString(), s.getUserNickName()) : drawable;
			map.put("itemRadioImg", image);
			map.put("UserAvatar", s.getUserAvatar());
			list.add(map);
		}
		SimpleAdapter adapter = new SimpleAdapter(this, list, R.layout.item_radiobutton,
				new String[] { "itemRadioImg", "UserNickName" }, new int[] { R.id.item_radioimg,
						R.id.item_radiotext });
		return adapter;
	}

	/**
	 * 单选Adatper
	 */
	private SimpleAdapter getRadioButtonAdapter(int drawable, String[] items) {
		// Every row starts with the given drawable. changeRadioImg later edits these same maps in
		// place.
		List<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
		for (int i = 0; i < items.length; i++) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("itemRadioImg", drawable);
			map.put("itemRadioText", items[i]);
			list.add(map);
		}
		SimpleAdapter adapter = new SimpleAdapter(this, list, R.layout.item_radiobutton,
				new String[] { "itemRadioImg", "itemRadioText" }, new int[] { R.id.item_radioimg,
						R.id.item_radiotext });
		return adapter;
	}

	private SimpleAdapter getConcernerAdapter(int drawable, List<MDeviceConcerner> concerners) {
		List<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();

		for (MDeviceConcerner concerner : concerners) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("UserId", concerner.getUserId());

			// Concerners are preselected the same way as friends, by nickname.
			int image = selFriends.toString().length() > 0 ? setRadioImage(selFriends.toString(), concerner.getUserNickName()) : drawable;
			map.put("itemRadioImg", image);
			// The subtitle says expired, long-term or temporary, checked in that order, and is
			// appended to the nickname shown. IsExpiredUser is always bound to an empty string.
			String subTitle = concerner.getIsExpired() ? "[关注已过期]" : (concerner.getIsForever() ? "[长期关注]" : "[临时关注]");
			map.put("IsExpiredUser", "");
			map.put("IsConcerningUser", concerner.getUserNickName() + subTitle);
			map.put("SharedUserNickName", concerner.getUserNickName());
			map.put("ShareUserAvatar", concerner.getUserAvatar());
			map.put("SubTitle", subTitle);
			list.add(map);
		}
		SimpleAdapter adapter = new SimpleAdapter(this, list, R.layout.item_radiobutton1,
				new String[] { "itemRadioImg", "IsConcerningUser", "IsExpiredUser",
						"SharedUserNickName" }, new int[] { R.id.item_radioimg,
						R.id.item_concerninguser, R.id.item_isexpireduser, R.id.item_radiotext });
		return adapter;
	}

	private MDevice getMobileDevice() {
		// Scans the devices DBHelper returns for argument 0 and takes the first one of the Mobile
		// terminal type; returns null when there is none.
		MDevice result = null;
		List<MDevice> deviceList = DBHelper.getInstance(this).getDevices(0);
		for (MDevice d : deviceList) {
			if (d.getTerminalType() == TerminalType.Mobile.ordinal()) {
				result = d;
				break;
			}
		}
		return result;
	}

	/**
	 * 改变选择项;
	 */
	private void changeCheckBoxImg(SimpleAdapter adapter, int position) {
		// Toggles one row for multi-select grids by editing its map in place. notifyDataSetChanged
		// redraws the grid.
		HashMap<String, Object> map = (HashMap<String, Object>) adapter.getItem(position);
		if (map.get("itemRadioImg").equals(R.drawable.btn_radio_on))
			map.put("itemRadioImg", R.drawable.btn_radio_off);
		else {
			map.put("itemRadioImg", R.drawable.btn_radio_on);
		}
		adapter.notifyDataSetChanged();
	}

	/**
	 * 修改单选图片;
	 */
	private void changeRadioImg(SimpleAdapter adapter, int position, boolean isChecked) {
		// Sets one row on or off without touching the others; the caller clears the rest first.
		HashMap<String, Object> map = (HashMap<String, Object>) adapter.getItem(position);
		if (isChecked)
			map.put("itemRadioImg", R.drawable.btn_radio_on);
		else
			map.put("itemRadioImg", R.drawable.btn_radio_off);
		adapter.notifyDataSetChanged();
	}

	private void setGPSButtonInfo() {
		// The background reflects the current GPS state, and a tap always opens the system
		// location settings, whether GPS is on or off.
		mImgOpenGPS.setVisibility(View.VISIBLE);
		if (!isGPSEnabled()) {
			mImgOpenGPS.setBackgroundResource(R.drawable.btn_open_gps);
		} else {
			mImgOpenGPS.setBackgroundResource(R.drawable.btn_close_gps);
		}
		mImgOpenGPS.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showSysGpsSettings();
			}
		});
	}

	/**
	 * 上传按扭改变
	 */
	private void setUploadingButtons() {
		// The one-shot and SMS buttons are hidden and the monitor button turns blue with an empty
		// interval and time. A countdown, if any, fills these in on its next tick.
		mOneSend.setVisibility(View.GONE);
		mSmsSend.setVisibility(View.GONE);
		mBtnLoveMonitor.setBackgroundResource(R.drawable.btn_blue);
		mBtnLoveMonitor.setText(String.format(UPLOADING_MSG_FORMAT, "", ""));
	}

	/**
	 * Loads concerners and friends for the selection dialog. For Once all concerners are kept, for
	 * Many only unexpired ones, and for any other type none. Friends who are already concerners,
	 * matched by user id, are left out so no one appears twice.
	 */
	private class DeviceConcernerLoadTask extends AsyncTask<Void, Void, Integer> {
		private ProgressDialog _progressDialog;
		private List<MDeviceUser> _friends = new ArrayList<MDeviceUser>();
		private List<MDeviceConcerner> _concerners = new ArrayList<MDeviceConcerner>();
		private UploadType _uploadType;

		public DeviceConcernerLoadTask(UploadType uploadType) {
			_uploadType = uploadType;
		}

		@Override
		protected void onPreExecute() {
			// An indeterminate progress dialog that the user can cancel. onPostExecute dismisses
			// it whatever the result.
			_progressDialog = ProgressDialog.show(mActivity, null, "正在加载关注的好友 …", true, true);
		}

		@Override
		protected Integer doInBackground(Void... params) {
			int result = 0;

			MUser user = UserHelper.getUserInfo(mActivity);
			try {
				String jsonResult = new RestHelper(mActivity).getRestGetResult("UserService/GetDeviceConcerners/" + user.getMobileId());
				if (!UtilTools.isNullOrEmpty(jsonResult)) {

					List<MDeviceConcerner> concerners = JsonHelper.parseList(jsonResult, MDeviceConcerner.class);
					if (concerners != null && !concerners.isEmpty()) {
						if (_uploadType == UploadType.Once) {
							_concerners.addAll(concerners);
						} else if (_uploadType == UploadType.Many) {
							for (MDeviceConcerner concerner : concerners) {
								if (!concerner.getIsExpired()) {
									_concerners.add(concerner);
								}
							}
						}
					}
				}
				// The friends request runs even when the concerner response was empty.
				jsonResult = new RestHelper(mActivity).getRestGetResult("UserService/GetDeviceFriends/" + user.getUserId());
				if (!UtilTools.isNullOrEmpty(jsonResult)) {
					List<MDeviceUser> friends = JsonHelper.parseList(jsonResult, MDeviceUser.class);
					if (friends != null && !friends.isEmpty()) {
						for (MDeviceUser friend : friends) {
							boolean existed = false;
							for (MDeviceConcerner concerner : _concerners) {
								if (friend.getUserId() == concerner.getUserId()) {
									existed = true;
									break;
								}
							}

							if (!existed) {
								_friends.add(friend);
							}
						}
					}
				}

				// Returns 1 even when both responses were empty, so the dialog still opens with
				// empty grids. Only a JSONException leads to 0 and the no-concerners toast.
				result = 1;
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(Integer result) {
			_progressDialog.dismiss();
			if (result > 0) {
				String title = "选择关注者";
				View view = LayoutInflater.from(mActivity).inflate(R.layout.upload_selconcern, null);
				final TextView txtHelp = (TextView) view.findViewById(R.id.txt_help);
				final TextView mHelpcontent = (TextView) view.findViewById(R.id.txt_helpcontent);
				final TextView mSelConcern = (TextView) view.findViewById(R.id.txt_selconcern);
				final TextView mGoodFriedns = (TextView) view.findViewById(R.id.txt_goodfriends);
				final TextView mNoResult = (TextView) view.findViewById(R.id.noresult);

				mFriendGrid = (GridView) view.findViewById(R.id.gridview_friends);
				mConcernGrid = (GridView) view.findViewById(R.id.gridview);
				// Single uploads show the friends tab and hide the help text. Timed uploads hide
				// the friends tab and label the concerners as within their validity period.
				if (_uploadType.equals(UploadType.Once)) {
					title = "选择";
					mSelConcern.setText("关注者");
					txtHelp.setVisibility(View.GONE);
					mHelpcontent.setVisibility(View.GONE);
					mGoodFriedns.setVisibility(View.VISIBLE);
				} else {
					title = "选择";
					mSelConcern.setText("关注者[有效期内]");
					mGoodFriedns.setVisibility(View.GONE);
				}
				// Both adapters are replaced each time the dialog opens. SendDataTask later reads
				// whichever adapters were created last.
				mConcernAdapter = getConcernerAdapter(R.drawable.btn_radio_off, _concerners);
				mMyFriendsAdapter = getFriendsAdapter(R.drawable.btn_radio_off, _friends);
				if (mConcernAdapter.getCount() == 0) {
					mNoResult.setText("没有关注者");
					mNoResult.setVisibility(View.VISIBLE);
				} else {
					mNoResult.setVisibility(View.GONE);
				}
				mGoodFriedns.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						mFriendGrid.setVisibility(View.VISIBLE);
						mConcernGrid.setVisibility(View.GONE);
						mGoodFriedns.setBackgroundResource(R.drawable.btn_bottom_selected);
						mSelConcern.setBackgroundResource(R.drawable.btn_bottom_normal);
						if (mMyFriendsAdapter.getCount() == 0) {
							mNoResult.setText("没有好友");
							mNoResult.setVisibility(View.VISIBLE);
						} else {
							mNoResult.setVisibility(View.GONE);
						}
					}
				});
				mSelConcern.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						mFriendGrid.setVisibility(View.GONE);
						mConcernGrid.setVisibility(View.VISIBLE);
						mSelConcern.setBackgroundResource(R.drawable.btn_bottom_selected);
						mGoodFriedns.setBackgroundResource(R.drawable.btn_bottom_normal);
						if (mConcernAdapter.getCount() == 0) {
							mNoResult.setText("没有关注者");
							mNoResult.setVisibility(View.VISIBLE);
						} else {
							mNoResult.setVisibility(View.GONE);
						}
					}
				});
				mFriendGrid.setAdapter(mMyFriendsAdapter);
				mConcernGrid.setAdapter(mConcernAdapter);
				mFriendGrid.requestFocus();
				mConcernGrid.requestFocus();
				mConcernGrid.setOnItemClickListener(new OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						changeCheckBoxImg(mConcernAdapter, position);
					}
				});
				mFriendGrid.setOnItemClickListener(new OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						changeCheckBoxImg(mMyFriendsAdapter, position);
					}
				});
				txtHelp.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						ViewUtils.onViewToggleClick(mHelpcontent, v);
					}
				});
				new AlertDialog.Builder(mActivity).setTitle(title).setView(view).setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialoginterface, int i) {
							// OK collects nicknames, not ids, from the checked rows of both grids
							// and strips the trailing comma. An empty selection hides the panel,
							// and a non-empty one shows the names in it.
							StringBuilder sb = new StringBuilder();
							for (int i1 = 0; i1 < mConcernAdapter.getCount(); i1++) {
								HashMap<String, Object> map = (HashMap<String, Object>) mConcernAdapter.getItem(i1);
								if (map.get("itemRadioImg").equals(R.drawable.btn_radio_on)) {
									sb.append(map.get("SharedUserNickName").toString()).append(",");
								}
							}
							for (int i1 = 0; i1 < mMyFriendsAdapter.getCount(); i1++) {
								HashMap<String, Object> map = (HashMap<String, Object>) mMyFriendsAdapter.getItem(i1);
								if (map.get("itemRadioImg").equals(R.drawable.btn_radio_on)) {
									sb.append(map.get("UserNickName").toString()).append(",");
								}
							}
							if (sb.toString().endsWith(",")) {
								sb.delete(sb.length() - 1, sb.length());
							}
							selFriends = sb;
							if (sb.toString().length() > 0) {
								mFriends.setText(sb.toString());
								mShowFriendsPanel.setVisibility(View.VISIBLE);
							} else {
								mShowFriendsPanel.setVisibility(View.GONE);
							}
						}
					}).setNegativeButton(android.R.string.cancel, null).show();
			} else {
				Toast.makeText(mActivity, "没有关注者", Toast.LENGTH_LONG).show();
			}
		}
	}
}
