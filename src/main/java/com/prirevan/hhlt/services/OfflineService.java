/*
 * Records a location track in the background. A Baidu LocationClient passes each fix to
 * getOfflineGPSData, which keeps the newest reading in model, and a Timer calls saveData at the
 * chosen interval to store that reading under the current OfflineGPS id. The saveFlag extra drives
 * it: 1 starts recording, 2 stops, recomputes the track totals and broadcasts the saved count, and
 * -1 stops and deletes the track. The callback and the timer share model and the last-saved
 * readings, so the two methods that touch them are synchronized.
 */
package com.prirevan.hhlt.services;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.util.Log;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.prirevan.hhlt.R;
import com.prirevan.hhlt.common.LatLonUtil;
import com.prirevan.hhlt.common.MapHelper;
import com.prirevan.hhlt.common.UtilTools;
import com.prirevan.hhlt.data.DBHelper;
import com.prirevan.hhlt.data.OfflineTimeSplitEnum;
import com.prirevan.hhlt.data.UserHelper;
import com.prirevan.hhlt.models.MUser;
import com.prirevan.hhlt.models.OfflineGPS;
import com.prirevan.hhlt.models.OfflineGPSData;
import com.prirevan.hhlt.views.OfflineActivity;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 离线数据保存服务类
 *
 *
 */
public class OfflineService extends Service {
	private static final String TAG = OfflineService.class.getSimpleName();
	
	private KeyguardManager km;
	/**
	 * Non-null only between unlockScreen and reenableKeyguard, so the lock screen is given back at
	 * most once.
	 */
	private KeyguardManager.KeyguardLock mKeyguardLock;
	
	//定时器
	private Timer timer;
	private TimerTask timerTask;
	private PowerManager.WakeLock mWakelock;
	
	/**
	 * When true, which is the default if the extra is missing, network readings are never saved;
	 * only GPS readings are stored.
	 */
	private boolean filter;
	/**
	 * Reset on each start; it is shown in the notification, sent in the stop broadcast, and
	 * decides whether the track totals are recomputed.
	 */
	private int saveSuccessNum = 0;
	
	private OfflineGPS offlineGPS;
	private NotificationManager nm;
	private Notification mNotification;
	/**
	 * Interval index: 0..3 maps to 5, 10, 30 or 60 seconds in getSplitIndex, and it also picks the
	 * notification title.
	 */
	private int mSplitIndex = 0;
	private MUser loginUser;
	
	//百度地图客户端
	private LocationClient mLocationClient;
	/**
	 * Newest reading, replaced on every callback; saveData clones it so it works on a snapshot.
	 */
	private OfflineGPSData model;
	
	/**
	 * Last saved reading for each source, seeded with the first reading received; a later reading
	 * equal to it is skipped.
	 */
	private OfflineGPSData mLastBaseStationVal;
	private OfflineGPSData mLastGpsLocationVal;
	
	/**
	 * 是否是第一次获区到基站
	 */
	private boolean mLastBaseStationValFirst = false;
	/**
	 * 是否是第一次获区到GPS
	 */
	private boolean mLastGpsLocationValFirst = false;

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported, so clients can only start the service.
		return null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Read once; its mobile id is put on every reading.
		loginUser = UserHelper.getUserInfo(this);
		
		Log.i(TAG, "离线数据服务已启动");
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		
		//初始化百度地图客户端
		if (mLocationClient == null)
		mLocationClient = MapHelper.startLocationClient(this, new BDLocationListener() {
			@Override
			public void onReceivePoi(BDLocation location) {
			}
			
			@Override
			public void onReceiveLocation(BDLocation location) {
				// Null fixes are ignored.
				if (location != null){
					getOfflineGPSData(location);
				}
			}
		});
		
		// Any exception while handling the flag stops the location client and releases the wake
		// lock.
		try {
			// saveFlag selects the action: 1 starts recording, 2 stops and finalises, -1 cancels
			// and deletes the track; any other value only ensures the location client runs.
			int saveFlag = intent.getIntExtra("saveFlag", 0);
			switch (saveFlag) {
				case 1://执行保存
					filter = intent.getBooleanExtra("filter", true);
					// A missing extra (-1) or any index outside 0..3 gives a period of 0, which
					// Timer.schedule rejects with IllegalArgumentException, so the catch below
					// releases resources.
					mSplitIndex = intent.getIntExtra("mSplitIndex", -1);
					offlineGPS = (OfflineGPS) intent.getSerializableExtra("offlineGPS");
					
					//解锁屏幕
					unlockScreen();
					saveSuccessNum = 0;
					// A timer is created only if none exists, so a second start while recording
					// keeps the first interval.
					saveOfflienDataMoreTask(mSplitIndex);
					Log.i(TAG, "执行保存离线数据");
					break;
				case 2://停止保存
					// Stops further saves before the totals are computed from the stored points.
					closeTimer();
					// 如果保存成功的条数大于0，保存离线状态，需要重新计算里程、总时长、结束时间
					if (saveSuccessNum > 0) {
						// Runs on its own thread because it reloads every point of the track from
						// the database.
						new Thread(new UpdateOfflineGPSRTaskImpl(offlineGPS.getId())).start();
					}
					if (nm != null){
						nm.cancel(R.string.app_name);
				        nm.cancelAll();
				        // Nulling the manager and notification makes showNotification build them
				        // again on the next recording.
				        nm = null;
				        mNotification = null;
					}
					//释放被占用的资源
					if (mWakelock != null && mWakelock.isHeld()) {
						mWakelock.release();
					}
					
					reenableKeyguard();
					// Tells OfflineActivity how many readings were saved. The location client
					// keeps running after a stop or cancel; only onDestroy or an exception stops
					// it.
					Intent resultIntent = new Intent(OfflineActivity.BROADCAST_ACTION);
	        	 	resultIntent.putExtra("SavedOfflineCount", saveSuccessNum);
					sendBroadcast(resultIntent);
					
					Log.i(TAG, "停止保存离线数据");
					break;
				case -1://取消保存(保存中(即轨迹记录中)取消)
					closeTimer();
					
					if (nm != null){
						nm.cancel(R.string.app_name);
				        nm.cancelAll();
				        nm = null;
				        mNotification = null;
					}
					//释放被占用的资源
					if (mWakelock != null && mWakelock.isHeld()) {
						mWakelock.release();
					}
					reenableKeyguard();
					// Cancelling removes the track record with this id through DBHelper.
					long id = offlineGPS.getId();
					delOfflineForId(id);
					
					Log.i(TAG, "取消保存离线数据");
					break;
			}
		} catch (Exception e){
			releaseResources();
			e.printStackTrace();
		}
	}
	
	@Override
	public void onDestroy() {
		releaseResources();
		super.onDestroy();
	}
	
	/**
	 * 释放被占用的资源<br/>
	 * 释放对象：百度地图客户端、屏幕唤醒服务
	 */
	private void releaseResources(){
		reenableKeyguard();
		if (mLocationClient != null){
			mLocationClient.stop();
			mLocationClient = null;
		}
		//释放被占用的资源
		if (mWakelock != null && mWakelock.isHeld()) {
			mWakelock.release();
		}
	}

/**
 * The first save runs 3 s after scheduling, then once per period. For example, index 1 gives 10000
 * ms. The parameter hides the field of the same name.
 */
public void saveOfflienDataMoreTask(int mSplitIndex) {
	if (timerTask == null) {
		timerTask = new TimerTask() {
			@Override
			public void run() {
				saveData();
			}
		};
		timer = new Timer();
		timer.schedule(timerTask, 3000, getSplitIndex(mSplitIndex));
	}
}

/**
 * Maps the index to milliseconds, for example 2 gives 30 * 1000 = 30000. Any other index leaves
 * result at 0.
 */
private long getSplitIndex(int mSplitIndex){
	long result = 0;
	switch (mSplitIndex) {
		case 0:
			result = 5L;
			break;
		case 1:
			result = 10L;
			break;
		case 2:
			result = 30L;
			break;
		case 3:
			result = 60L;
			break;
	}
	return result * 1000;
}

/**
 * Cancelling the Timer drops its task. Nulling timerTask lets saveOfflienDataMoreTask schedule a
 * fresh one on the next start.
 */
private void closeTimer(){
	if (timer != null){
		timer.cancel();
		timer = null;
	}
	if (timerTask != null){
		timerTask = null;
	}
	Log.i(TAG, "停止定时任务");
}

private void showNotification()
{
    String context = "轨迹数据记录中（" + OfflineTimeSplitEnum.getByIndex(mSplitIndex).getTitle() + "/条），已记录 " + saveSuccessNum + "条";
    // The first call creates the manager and notification; later calls only update the text.
    if (mNotification == null){
    	nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        mNotification = new Notification(R.drawable.icon, "轨迹记录保存中", System.currentTimeMillis());
        mNotification.flags = Notification.FLAG_AUTO_CANCEL;
    }
    Intent i = new Intent(this, OfflineActivity.class);
    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    // The request code and FLAG_UPDATE_CURRENT reuse one PendingIntent. Tapping the notification
    // brings OfflineActivity to the front.
    PendingIntent contentIntent = PendingIntent.getActivity(this, R.string.app_name, i, PendingIntent.FLAG_UPDATE_CURRENT);
 
    mNotification.setLatestEventInfo(this, getString(R.string.app_name), context, contentIntent);
    // Uses the same id that the stop and cancel paths pass to cancel.
    nm.notify(R.string.app_name, mNotification);
}

/**
 * 获取离线GPS数据对象
 * @param location
 */
private synchronized void getOfflineGPSData(BDLocation location) {
	if (location.getLocType() == BDLocation.TypeGpsLocation) {
		model = new OfflineGPSData();
		// gps信息
		model.setInfoType(0);

		// 纬度
		BigDecimal bdLatitude = new BigDecimal(location.getLatitude());
		model.setLatitude(bdLatitude.setScale(6, BigDecimal.ROUND_HALF_UP)
				.doubleValue());

		// 经度
		BigDecimal bdLongitude = new BigDecimal(location.getLongitude());
		model.setLongitude(bdLongitude.setScale(6, BigDecimal.ROUND_HALF_UP)
				.doubleValue());

		// 海拔高度
		model.setHigh(location.getAltitude());

		// 方向值
		BigDecimal bdDirect = new BigDecimal(location.getDerect());
		model.setDirect(bdDirect.setScale(0, BigDecimal.ROUND_HALF_UP)
				.intValue());

		// 计算速度值
		BigDecimal bdSpeed = new BigDecimal(location.getSpeed());
		model.setSpeed(bdSpeed.setScale(1, BigDecimal.ROUND_HALF_UP)
				.doubleValue());

		// 时间
		Date _date = new Date();
		model.setGpsTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
				.format(_date));

		model.setTerminalId(loginUser.getMobileId());

		// The first GPS reading becomes the comparison baseline.
		if (!mLastGpsLocationValFirst) {
			mLastGpsLocationVal = model.clone();
			mLastGpsLocationValFirst = true;
		}
	} else if (location.getLocType() == BDLocation.TypeNetWorkLocation) {
		model = new OfflineGPSData();
		// 基站信息
		model.setInfoType(1);

		// 纬度
		BigDecimal bdLatitude = new BigDecimal(location.getLatitude());
		model.setLatitude(bdLatitude.setScale(6, BigDecimal.ROUND_HALF_UP)
				.doubleValue());

		// 经度
		BigDecimal bdLongitude = new BigDecimal(location.getLongitude());
		model.setLongitude(bdLongitude.setScale(6, BigDecimal.ROUND_HALF_UP)
				.doubleValue());

		// 海拔高度
		model.setHigh(location.getAltitude());

		// 方向值
		BigDecimal bdDirect = new BigDecimal(location.getDerect());
		model.setDirect(bdDirect.setScale(0, BigDecimal.ROUND_HALF_UP)
				.intValue());

		// 计算速度值
		BigDecimal bdSpeed = new BigDecimal(location.getSpeed());
		model.setSpeed(bdSpeed.setScale(1, BigDecimal.ROUND_HALF_UP)
				.doubleValue());

		// 时间
		model.setGpsTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
				.format(new Date()));
		model.setTerminalId(loginUser.getMobileId());
		// Only network readings get operator and cell ids.
		setGsmCell(model);

		if (!mLastBaseStationValFirst) {
			mLastBaseStationVal = model.clone();
			mLastBaseStationValFirst = true;
		}
	}
}

/**
 * 保存离线GPS数据
 */
private synchronized void saveData(){
	if (model != null) {
		OfflineGPSData _temp = model.clone();
		if (_temp != null) {
			// GPS离线表ID
			_temp.setPId(offlineGPS.getId());

			// 判断经纬度是否为0
			int _lan = (int) _temp.getLatitude();
			int _lon = (int) _temp.getLongitude();
			if (_lon == 0 || _lan == 0 || _temp.getGpsTime() == null
					|| "".equals(_temp.getGpsTime())) {
			} else {
				// 如果新接收数据的纬度和经度和上次相同，则舍弃
				if (_temp.getInfoType() == 0
						&& mLastGpsLocationVal != null
						&& _temp.getLatitude() != mLastGpsLocationVal
								.getLatitude()
						&& _temp.getLongitude() != mLastGpsLocationVal
								.getLongitude()) {
					// 保存离线信息
					saveOfflineGPSDataInfo(_temp);
					// 保存过最后一条信息用于比较
					mLastGpsLocationVal = _temp;
					saveSuccessNum++;

					Log.i(TAG, "saveOfflienDataMoreTask,保存了一条GPS数据");
				}

				// Network readings are considered only when filtering is off.
				if (!filter) {
					// 如果新接收数据的纬度和经度和上次相同，则舍弃
					if (_temp.getInfoType() == 1
							&& mLastBaseStationVal != null
							&& _temp.getLatitude() != mLastBaseStationVal
									.getLatitude()
							&& _temp.getLongitude() != mLastBaseStationVal
									.getLongitude()) {
						// 保存离线信息
						saveOfflineGPSDataInfo(_temp);
						// 保存过最后一条信息用于比较
						mLastBaseStationVal = _temp;
						saveSuccessNum++;

						Log.i(TAG, "saveOfflienDataMoreTask,保存了一条network数据");
					}
				}

				showNotification();
			}
		}
	}
}

/**
 * Reloads the track with its points, sums the distance between consecutive points divided by 1000,
 * and sets the end time and the total seconds between the first and last point before writing the
 * track back.
 */
private class UpdateOfflineGPSRTaskImpl implements Runnable{
	private long id;

	public UpdateOfflineGPSRTaskImpl(long id){
		this.id = id;
	}

	@Override
	public void run() {
		double length = 0;
		OfflineGPS model = getOfflineGPSById(id, true);
		// A track with no points is left unchanged.
		if (model == null || model.getGpsData() == null || model.getGpsData().isEmpty()){
			return;
		}
		
		// i moves ahead each pass, so data_up is the point after data. Three points give the pairs
		// (0,1) and (1,2), and the loop ends at the last point.
		int i = 0;
		for (OfflineGPSData data : model.getGpsData()) {
			if (i < model.getGpsData().size() - 1){
				OfflineGPSData data_up = model.getGpsData().get(++i);
				length += LatLonUtil.getDistance(data.getLongitude(), data.getLatitude(), data_up.getLongitude(), data_up.getLatitude()) / 1000;
			} else {
				break;
			}
		}
		String startTime = model.getGpsData().get(0).getGpsTime();
		String endTime = model.getGpsData().get(model.getGpsData().size() - 1).getGpsTime();
		long totalTime = getTimeForS(endTime, startTime);
		model.setEndTime(endTime);
		model.setTotalTime(totalTime);
		model.setLength(length);
		
		uploadOfflineGPSById(model);
	}
	
	/**
	 * Both strings use the saving format. For example, 10:00:00 to 10:05:30 gives 330000 ms, so
	 * 330 is returned. If parsing fails, 0 is returned.
	 */
	private long getTimeForS(String endTime, String startTime){
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		long diff = 0;
		try {
			Date endDate = df.parse(endTime);
			Date startDate = df.parse(startTime);
			diff = endDate.getTime() - startDate.getTime();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return diff / 1000;
	}
}

/**
 * For example, the operator string "46001" gives MCC 460 from the first three characters and MNC 1
 * from the next two. Parse errors are printed and ignored.
 */
private void setGsmCell(OfflineGPSData model) {
	TelephonyManager telephonyManager = ((TelephonyManager) this
			.getSystemService(TELEPHONY_SERVICE));
	String countryAndNetworkCode = telephonyManager
			.getNetworkOperator();

	if (!UtilTools.isNullOrEmpty(countryAndNetworkCode)) {
		try {
			String mcc = countryAndNetworkCode.substring(0, 3);
			String mnc = countryAndNetworkCode.substring(3, 5);

			model.setMCC(Integer.parseInt(mcc));
			model.setMNC(Integer.parseInt(mnc));
		} catch (Exception ee) {
			ee.printStackTrace();
		}

		GsmCellLocation gsmCellLocation = null;
		try {
			// A cell location that is not GSM fails the cast and is caught, so LAC and cell id
			// stay unset. A value of -1 means unknown and is not stored.
			gsmCellLocation = ((GsmCellLocation) telephonyManager
					.getCellLocation());
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (gsmCellLocation != null) {
			int lac = gsmCellLocation.getLac();
			int cid = gsmCellLocation.getCid();
			if (lac != -1 && cid != -1) {
				model.setLAC(lac);
				model.setCellId(cid);
			}
		}
	}
}

	/**
	 * Gives the lock screen back, if this service disabled it.
	 */
	private void reenableKeyguard() {
		// Nulling the field makes a second call do nothing.
		if (mKeyguardLock != null) {
			mKeyguardLock.reenableKeyguard();
			mKeyguardLock = null;
		}
	}

	/**
	 * 如果设备处于锁屏状态或准备进入睡眠状态，解锁设备
	 */
	public void unlockScreen() {
		// Holds a full wake lock that turns the screen on. Any earlier keyguard lock is given back
		// before a new one is made, and the keyguard is disabled only while it is showing.
		PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);

		mWakelock = pm.newWakeLock(
				PowerManager.FULL_WAKE_LOCK
						| PowerManager.ACQUIRE_CAUSES_WAKEUP
						| PowerManager.ON_AFTER_RELEASE, "SimpleTimer");

		if (!mWakelock.isHeld()) {
			mWakelock.acquire();
		}
		km = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
		reenableKeyguard();
		mKeyguardLock = km.newKeyguardLock("SimpleTimer");
		if (km.inKeyguardRestrictedInputMode()) {
			mKeyguardLock.disableKeyguard();
		}
	}

	/**
	 * 保存离线信息
	 * @param offlineGPSData
	 */
	public boolean saveOfflineGPSDataInfo(OfflineGPSData offlineGPSData){
		// Only rejects a reading when both coordinates are exactly 0; the result is what the
		// database insert returns.
		if (offlineGPSData.getLatitude() == 0 && offlineGPSData.getLongitude() == 0){
			return false;
		}
		return DBHelper.getInstance(this).addOfflineGPSDateInfo(offlineGPSData);
   }
	
	/**
	 * 删除指定ID的离线数据信息
	 * @param id
	 * @return
	 */
	public boolean delOfflineForId(long id){
		return DBHelper.getInstance(this).deleteOfflineDataById(id);
	}
	
	/**
	 * 根据ID获取离线数据信息
	 * @return
	 */
	public OfflineGPS getOfflineGPSById(long id, boolean showPoint){
		// showPoint true also loads the track's points, which UpdateOfflineGPSRTaskImpl needs.
		return DBHelper.getInstance(this).getOfflineGPSForId(id, showPoint);
	}
	
	/**
	 * 根据ID修改离线GPS数据对象
	 * @param model
	 * @return
	 */
	public boolean uploadOfflineGPSById(OfflineGPS model){
		return DBHelper.getInstance(this).updateOfflineGPSById(model);
    }
}
