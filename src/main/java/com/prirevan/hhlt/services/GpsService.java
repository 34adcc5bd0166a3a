/*
 * Runs a background location uploader: a location client fills one shared location object, a Timer
 * queues a periodic send at the chosen upload interval, and a heading change of at least
 * TURN_DEGREES between GPS fixes queues an extra send. Each send runs on one single-thread
 * executor. It builds a datagram with DatagramHelper and writes it to a non-blocking TCP socket
 * channel, storing the datagram in the local database when connecting or writing fails and
 * retrying stored rows after each send. A Handler carries results back to update the foreground
 * notification. onStart must run before sends begin, since it reads the intent extras, starts
 * location updates and schedules the timer; when the loveMonitoring preference is set,
 * accelerometer movement gates sends.
 */
package com.prirevan.hhlt.services;

import android.annotation.SuppressLint;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.prirevan.hhlt.R;
import com.prirevan.hhlt.common.DatagramHelper;
import com.prirevan.hhlt.common.MapHelper;
import com.prirevan.hhlt.common.TimeUtils;
import com.prirevan.hhlt.common.net.NetManager;
import com.prirevan.hhlt.data.DBHelper;
import com.prirevan.hhlt.data.UpGpsEnum;
import com.prirevan.hhlt.data.UploadTimespan;
import com.prirevan.hhlt.data.UserHelper;
import com.prirevan.hhlt.models.MobileGps;
import com.prirevan.hhlt.rest.HostServer;
import com.prirevan.hhlt.views.UpMapActivity;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class GpsService extends Service {
	/**
	 * Action string for broadcasts to this service; the stop receiver registered in onCreate
	 * filters on it.
	 */
	public static final String BROADCAST_ACTION = GpsService.class.getCanonicalName();
	/**
	 * 停止服务的广播。
	 */
	public static final int BROADCAST_STOP_SERVICE = 0;
	/**
	 * 转弯时立即发送所需的最小角度差
	 */
	private static final int TURN_DEGREES = 30;

	private static final String TAG = GpsService.class
			.getSimpleName();
	/**
	 * 超时时间，单位为分钟，超时后停止发送
	 */
	private int mTimes = 0;
	private Context mContext;
	private Notification mNotification;
	/**
	 * 是否正在发送数据
	 */
	private boolean mIsRecording;
	/**
	 * 上传频率的索引
	 */
	private int mUploadTimespanIndex = 0;
	/**
	 * 用于定时发送定位数据
	 */
	private Timer mTimer = new Timer();

	private BroadcastReceiver mBroadcastReceiver;
	/**
	 * 要发送的定位数据
	 */
	private BDLocation mBDLocation;
	private ExecutorService mSyncService;
	/**
	 * 上次发送的基站定位
	 */
	private BDLocation mLastBaseStationLocation;
	/**
	 * 上次发送的GPS定位
	 */
	private BDLocation mLastGpsLocationVal;
	private ExecutorService mExecutorService;
	private LocationClient mLocationClient;
	public String mTerminalCode = "";
	private boolean mIsShare = false;
	public int mAllowGroupId = 0;
	private SensorManager mSensorManager;
	private MySensorEventListener mSensorEventListener;
	private SharedPreferences mSettings;
	private boolean mGpsOpened;
	/**
	 * One-byte array handed to every DatagramHelper call along with the terminal code, share flag
	 * and group id.
	 */
	byte[] dataIndex = new byte[1];
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		this.mContext = this;
		// Created before the branch below so checkSendCondition can always read isMove; when the
		// accelerometer is never registered, its mIsMove stays at its initial true.
		mSensorEventListener = new MySensorEventListener(this);
		init();
		
		// The loveMonitoring preference selects either the stop-broadcast receiver or the
		// accelerometer listener. onDestroy undoes the one that was registered.
		SharedPreferences settings = this.getSharedPreferences("global.preferences", MODE_PRIVATE);
		Boolean isRun = settings.getBoolean("loveMonitoring", false);
		if (!isRun) {
			mBroadcastReceiver = new BroadcastReceiver() {
	
				@Override
				public void onReceive(Context context, Intent intent) {
					try {
						// The -1 default means a broadcast without a BroadcastType extra falls to
						// the default case and is ignored.
						int broadcastType = intent.getIntExtra("BroadcastType", -1);
	
						switch (broadcastType) {
						case BROADCAST_STOP_SERVICE:
							stopSend();
							break;
						default:
							break;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			};
			registerReceiver(mBroadcastReceiver, new IntentFilter(BROADCAST_ACTION));
		}else{
			if (mSensorManager==null) {
				mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
				mSensorManager.registerListener(mSensorEventListener, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
			}
		}
	}
	
	/**
	 * 初始化线程池
	 */
	private void init() {

		// 初始化线程池
		mExecutorService = Executors.newSingleThreadScheduledExecutor();
		// mExecutorService serializes every send, resend and socket use, while mSyncService only
		// runs the turn check for each location callback.
		mSyncService = Executors.newSingleThreadScheduledExecutor();
		// 提示
		showNotification("初始化服务");
	}

	/**
	 * Cancels any earlier timer first, so a repeated onStart replaces the schedule instead of
	 * adding a second one. The periodic task first runs after 2000 ms and only submits work, so a
	 * slow send backs up the executor queue, not the timer.
	 */
	private void initTimer() {
		UploadTimespan timespan = UploadTimespan.getByIndex(mUploadTimespanIndex);
		
		Log.i(TAG, "定位数据发送频率为：" + timespan.getTitle());
		
		if (mTimer != null) {
			mTimer.cancel();
		}
		mTimer = new Timer();
		mTimer.scheduleAtFixedRate(new TimerTask() {
			public void run() {
				startSend(UpGpsEnum.Normal);
			}

		}, 2000, timespan.getMilliseconds());

	
		// 如果设置了超时时间，注册超时取消计时器
		if (mTimes > 0) {
			// The timeout task shares this Timer, so a cancel in stopSend or a later initTimer
			// drops it too; Times of 5 gives 5 * 60 * 1000 = 300000 ms.
			Log.i(TAG, "注册超时取消计时器");
			mTimer.schedule(new TimerTask() {
			    public void run() {  
			        stopSend(); 
			    }
			}, mTimes * 60 * 1000); 
		}
	}

	/**
	 * 是否正在发送数据
	 */
	public boolean isRecording() {
		return this.mIsRecording;
	}
	
	/**
	 * Whether the previous checkSendCondition cycle saw movement; starting true lets the first
	 * cycle send even when the phone is still.
	 */
	private boolean isPerMove=true;
	/**
	 * Chooses the notification text in loveMonitoring mode; false selects the paused message.
	 */
	private boolean moveState=true;

	/**
	 * 显示通知。
	 * 
	 * @param contentText
	 *            Notification内容。
	 */
	@SuppressWarnings("deprecation")
	private void showNotification(String contentText) {
		// mIsRecording is set only inside startSend and cleared by stopSend and onDestroy, so
		// calls made before the first send, such as the one in init, take the else branch and keep
		// the service out of the foreground.
		if (mIsRecording) {
			// The notification is created once and reused; each call sets its text.
			if (mNotification == null) {
				mNotification = new Notification(R.drawable.icon, null, System.currentTimeMillis());
				Intent intent = new Intent(this, UpMapActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
				PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
				mNotification.setLatestEventInfo(this, getString(R.string.app_name), contentText, contentIntent);
				mNotification.flags += Notification.FLAG_NO_CLEAR;
			}
			mNotification.setLatestEventInfo(this, getString(R.string.app_name), contentText, mNotification.contentIntent);
			// The foreground id is fixed at 1, so each call replaces the same notification.
			super.startForeground(1, mNotification);
		} else {
			super.stopForeground(true);
		}
	}

	/**
	 * 开始发送数据
	 */
	private void startSend(final UpGpsEnum upGpsEnum) {
		// Called from the timer thread or the turn-check thread; it only queues work, and once
		// onDestroy shuts the executor down, new sends are dropped without error.
		if (!mExecutorService.isShutdown() && !mExecutorService.isTerminated()) {
			mExecutorService.submit(new Runnable() {
				public void run() {
					// When checkSendCondition refuses, only a LocationSend request still goes
					// ahead; any other kind posts Empty so the notification can show the paused
					// state.
					if (!checkSendCondition()) {
						if(upGpsEnum!=UpGpsEnum.LocationSend) {
							mHandler.sendEmptyMessage(UpGpsEnum.Empty.ordinal());
							return;
						}
					}						
					// Set before sending so the Handler's showNotification call starts the
					// foreground notification; stored datagrams are retried after every send,
					// empty ones included.
					mIsRecording = true;
					// 没获取的到的时候发送空数据
					byte[] dataBytes;
					// Before the first location callback mBDLocation is null, so an empty datagram
					// is sent in its place.
					if(mBDLocation==null){						
						dataBytes = DatagramHelper.getEmptyDataBytes(mTerminalCode, mIsShare, dataIndex, mAllowGroupId);
						sendData(dataBytes, null, UpGpsEnum.Empty);
					}else{
						Log.i(TAG,"发送"+(mBDLocation.getLocType() == BDLocation.TypeGpsLocation ? "卫星定位数据":"基站定位数据"));
						// The location is sent unless it exactly matches the last recorded non-GPS
						// fix while the previous send was a GPS fix; then an empty datagram goes
						// out instead. The second branch needs both coordinates to differ, so a
						// fix that changed only one falls through to the later checks.
						dataBytes = DatagramHelper.getLocationDataBytes(mBDLocation, mTerminalCode, mIsShare, dataIndex, mAllowGroupId);
						// 上传定位数据
						if (mLastBaseStationLocation == null) {
							sendData(dataBytes, mBDLocation, upGpsEnum);
						} else if (mLastBaseStationLocation.getLongitude() != mBDLocation.getLongitude()
								&& mLastBaseStationLocation.getLatitude() != mBDLocation.getLatitude()) {
							sendData(dataBytes, mBDLocation, upGpsEnum);
						}else if(mPrevProvider.equals(LocationManager.GPS_PROVIDER)&&mLastBaseStationLocation.getLongitude() == mBDLocation.getLongitude()&&mLastBaseStationLocation.getLatitude() == mBDLocation.getLatitude()){
							dataBytes = DatagramHelper.getEmptyDataBytes(mTerminalCode,mIsShare, dataIndex, mAllowGroupId);
							sendData(dataBytes, null, UpGpsEnum.Empty);
						} else {
							sendData(dataBytes, mBDLocation, upGpsEnum);
						}
						
					}
					
					//补发数据
					checkResend();
				}
			});
		}
	}

	/**
	 * 将发送失败的数据保存到本地数据库
	 * @param data
	 */
	private void writeLocationData(byte[] data) {
		// Encodes each byte as its signed decimal value followed by a bar, so {5, -12} is stored
		// as 5|-12|; resendData parses this back with Byte.parseByte.
		MobileGps model = new MobileGps();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < data.length; ++i) {
			sb.append(String.valueOf(data[i]));
			sb.append("|");
		}
		model.setUpGpsData(sb.toString());
		model.setLostTime(TimeUtils.getStringDataNow());
		DBHelper.getInstance(mContext).insertMobileGps(mContext,model);

	}

	/**
	 * 
	 * @param data
	 * @param lastLocation
	 * @param upGpsEnum
	 */
	private void sendData(byte[] data, BDLocation lastLocation, UpGpsEnum upGpsEnum) {
		// A connection failure stores the datagram and posts SaveLocation without updating the
		// last-sent locations.
		if(!connectServer()) {
			Log.i(TAG, "服务器连接失败,无法发送数据");
			writeLocationData(data);
			mHandler.sendEmptyMessage(UpGpsEnum.SaveLocation.ordinal());
			return;
		}
		// On success the Handler receives the caller's kind, so the notification text follows that
		// kind.
		int what = upGpsEnum.ordinal();
		try {
			ByteBuffer.allocate(1024);
			// dataBytes为写入的数据
			ByteBuffer buf1 = ByteBuffer.wrap(data);
			// This is a non-blocking write. Once connected, only an IOException is treated as failure and stores
			// the datagram.
			mScoketClient.write(buf1);
			buf1.flip();
			// 记录最后一次提交的定位，用于判断是否满足上传条件
			if (lastLocation != null) {
				// A copy is kept because mBDLocation is one object that the location callback
				// overwrites in place. GPS fixes feed the turn check, other fixes feed the
				// duplicate comparison in startSend, and mPrevProvider records which kind was
				// written last.
				BDLocation location = new BDLocation();
				location.setLatitude(lastLocation.getLatitude());
				location.setLongitude(lastLocation.getLongitude());
				location.setRadius(lastLocation.getRadius());
				location.setDerect(lastLocation.getDerect());
				location.setLocType(lastLocation.getLocType());
				if (lastLocation.getLocType() == BDLocation.TypeGpsLocation) {
					mLastGpsLocationVal = location;
					mPrevProvider=LocationManager.GPS_PROVIDER;
				} else {
					mLastBaseStationLocation = location;
					mPrevProvider=LocationManager.NETWORK_PROVIDER;
				}
			}
		} catch (IOException e) {
			what = UpGpsEnum.SaveLocation.ordinal();
			writeLocationData(data);
			e.printStackTrace();
		}
		
		// 更新通知
		mHandler.sendEmptyMessage(what);
	}
	
  /**
   * 补发数据
   * */
	private void checkResend() {
		// Resends stored rows in order, then queries again. The LocationSend notice, with the
		// first query's count in msg.obj, is posted only if the table is empty afterwards, so a
		// single row left over suppresses it. With 3 rows all cleared, msg.obj is 3.
		ArrayList<MobileGps> mobileGpsList= DBHelper.getInstance(mContext).getMobileGps(mContext);
		int size =mobileGpsList.size();
		if(size>0){	
			for (int i=0;i<size;i++) {
				MobileGps model =mobileGpsList.get(i);
				resendData(model);
			}
			ArrayList<MobileGps> CheckMobileGpsList= DBHelper.getInstance(mContext).getMobileGps(mContext);
			if(CheckMobileGpsList.size()==0){
				Message msg = new Message();
				msg.what = UpGpsEnum.LocationSend.ordinal();
				msg.obj =size;
				mHandler.sendMessage(msg);
			}

		}else{
			return;
		}
	
	}
	
	/**
	 * 补发数据
	 * @param model
	 * */
	private void resendData(MobileGps model) {

		try {
			
		String mobileData = model.getUpGpsData();
		// Splitting 5|-12| yields two parts because String.split drops trailing empty strings, so
		// size equals the stored byte count.
		int size= mobileData.split("\\|").length;
		String[] args= mobileData.split("\\|");
		byte[] reSendGpsData = new byte[size];
		for (int i=0; i<(size);i++){
			reSendGpsData[i] = Byte.parseByte(args[i]);
		}			
		// Rows longer than 36 bytes are deleted without being sent. Shorter rows are deleted only
		// after the write returns. A connect failure or a parse exception leaves the row in place
		// for the next pass.
		if(size<=36){  
			if(!connectServer()) {	
			Log.i(TAG, "服务器连接失败,无法重发数据");
			return;
			}
			ByteBuffer.allocate(1024);
				// dataBytes为写入的数据
			ByteBuffer buf1 = ByteBuffer.wrap(reSendGpsData);
			mScoketClient.write(buf1);
			buf1.flip();
					
			DBHelper.getInstance(mContext).deleteMobileById(mContext,model.getId());
			}else{
			DBHelper.getInstance(mContext).deleteMobileById(mContext,model.getId());
			}
		
	} catch (Exception e) {
		e.printStackTrace();
	}
	}
	
	

	/**
	 * 停止发送数据
	 */
	private void stopSend() {
		// Reached from the stop broadcast or the timeout task. Clearing mIsRecording first makes
		// showNotification leave the foreground; the broadcast then tells UpMapActivity with
		// StopService set to true.
		Log.i(TAG, "停止发送定位数据");
		this.mIsRecording = false;
		if (mTimer != null) {
			mTimer.cancel();
		}
		// 提示
		showNotification("正在停止发送数据");
		Intent i = new Intent();
		i.putExtra("StopService",true);
		i.setAction(UpMapActivity.BROADCAST_ACTION);
		sendBroadcast(i);
		// 断开连接
		closeSocketServer();
	}

	/**
	 * Reused across sends; connectServer opens a fresh channel whenever this one is neither
	 * connected nor connecting.
	 */
	private SocketChannel mScoketClient;  
	/**
	 * 断开网络服务器连接
	 */
	private void closeSocketServer() {
		// A closed or never-connected channel is left alone; the reference stays non-null and
		// connectServer replaces it on the next send.
		if (mScoketClient!=null && (mScoketClient.isConnected() || mScoketClient.isConnectionPending())) {

			try {
				mScoketClient.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * Set by sendData to the GPS or network provider name after each location write; startSend
	 * compares it with GPS_PROVIDER.
	 */
	private String mPrevProvider;

	/**
	 * 连接网络服务器
	 * 
	 * @return
	 */
	private boolean connectServer() {
		// Connects without blocking, then polls finishConnect every 100 ms. After more than 100
		// failed polls, about 10 seconds, it closes the channel and returns false. A channel that
		// is already connected or pending is reused as it is. The result is isConnected at the
		// end, so a channel still pending counts as a failure.
		boolean blnSucess = false;
		try {
			// 处理服务器连接
			if (mScoketClient==null|| !mScoketClient.isConnected() && !mScoketClient.isConnectionPending()) {
				Log.i(TAG, "正在连接服务器...");
				mScoketClient=SocketChannel.open();
				mScoketClient.configureBlocking(false);
				// 连接
				InetSocketAddress inetSocketAddress = new InetSocketAddress(HostServer.getNetCenterIP(), HostServer.getNetCenterPort());
				if (!mScoketClient.connect(inetSocketAddress)) {
					int i = 0;
					while (!mScoketClient.finishConnect()) {
						i++;
						if (i > 100) {
							mScoketClient.close();
							mScoketClient = null;
							Log.e(TAG, "连接服务器失败，超过最大重试次数。");
							return blnSucess;
						}
						Thread.sleep(100);
					}
				}
				if (mScoketClient.isConnected()) {
					Log.i(TAG, "连接服务器成功");
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "连接服务器错误");
		}
		blnSucess = mScoketClient.isConnected();
		return blnSucess;
	}

	/**
	 * Returns true only for a turn between two GPS fixes. On a turn it also clears
	 * mLastGpsLocationVal, which keeps the check off until the next GPS send records a new fix.
	 */
	private boolean checkPreLastUpLocation(BDLocation currentlocation, BDLocation lastLocationVal) {
		if (currentlocation == null || lastLocationVal == null)
			return false;
		
		//转弯时发送数据
		boolean flag=false;
		
		if (currentlocation.getLocType() == BDLocation.TypeGpsLocation && lastLocationVal.getLocType() == BDLocation.TypeGpsLocation){
			
			if(currentlocation.getDerect()>0 && lastLocationVal.getDerect()>0){
				// A turn is detected only when both bearings are positive and differ by at least
				// TURN_DEGREES. For example, current 200 and last 100 give 100, so a turn is
				// reported.
				int directionSleep=Math.abs((int)currentlocation.getDerect() - (int)lastLocationVal.getDerect());
				// The difference does not wrap at 360, so bearings of 350 and 10 give 340, which
				// also counts as a turn.
				if(directionSleep >= TURN_DEGREES){
					mLastGpsLocationVal=null;
					flag=true;
				}
			}
		}

		return flag;
	}

	@Override
	public void onStart(Intent intent, int startId) {
		// Each start rereads the extras and then restarts the location client and the timer. Times
		// is in minutes, and UploadTimespanIndex defaults to the ThirtySecond ordinal. A null
		// intent leaves all settings unchanged.
		if (intent != null) {
			this.mTimes = intent.getIntExtra("Times", 0);
			mIsShare = intent.getBooleanExtra("IsShare", false);
			mUploadTimespanIndex = intent.getIntExtra("UploadTimespanIndex", UploadTimespan.ThirtySecond.ordinal());
			mAllowGroupId=intent.getIntExtra("AllowGroupId", 0);
			mTerminalCode = UserHelper.getUserInfo(mContext).getMobileCode();
			mSettings = getSharedPreferences("global.preferences", MODE_PRIVATE);
			//开启定位
			if (mLocationClient != null) {
				// The old client is stopped first so that only one listener writes into
				// mBDLocation.
				mLocationClient.stop();
			}
			mLocationClient = MapHelper.startLocationClient(mContext, new BDLocationListener() {
				
				@Override
				public void onReceivePoi(BDLocation location) {
					}
				
				@Override
				public void onReceiveLocation(BDLocation location) {
					// Fields are copied into one reused object rather than keeping the callback's
					// instance. The turn check then runs on mSyncService and, on a turn, queues a
					// MaxBearing send on the send executor.
					if (location != null && !mSyncService.isShutdown() && !mSyncService.isTerminated()) {
						if (mBDLocation == null) {
							mBDLocation = new BDLocation();
						}
						mBDLocation.setLatitude(location.getLatitude());
						mBDLocation.setLongitude(location.getLongitude());
						mBDLocation.setRadius(location.getRadius());
						mBDLocation.setDerect(location.getDerect());
						mBDLocation.setLocType(location.getLocType());
						mSyncService.submit(new Runnable() {

							@Override
							public void run() {
								// 与上次发送数据的位置比较
								if (checkPreLastUpLocation(mBDLocation, mLastGpsLocationVal)) {
									startSend(UpGpsEnum.MaxBearing);
								}
							}

						});

					}
				}
			});
			initTimer();
		}
	}

	/**
	 * Creates a new full wake lock that also turns the screen on and acquires it, then disables
	 * the keyguard when input is restricted. Only the latest lock is kept in mWakelock, which
	 * onDestroy releases.
	 */
	public void unlockScreen() {

	mWakelock = ( (PowerManager) mContext.getSystemService(mContext.POWER_SERVICE) ).newWakeLock(
	    PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE,
	    "SimpleTimer");

	if ( !mWakelock.isHeld() ) {
	    mWakelock.acquire();
	}
	km = (KeyguardManager) mContext.getSystemService( mContext.KEYGUARD_SERVICE );
	mKeyguardLock =  km.newKeyguardLock( "SimpleTimer" );
	if( km.inKeyguardRestrictedInputMode() ) {
	    mKeyguardLock.disableKeyguard();
	}
}

private PowerManager.WakeLock mWakelock;

private KeyguardManager.KeyguardLock mKeyguardLock;

private KeyguardManager km;

	@Override
	public void onDestroy() {
		// Clearing mIsRecording before showNotification makes it call stopForeground. The
		// registration to undo is chosen by whether mSensorManager is set, which onCreate does
		// only in the loveMonitoring branch.
		if(mLocationClient!=null)
			mLocationClient.stop();
		
		mExecutorService.shutdown();
		if (mTimer != null){
			mTimer.cancel();
			mTimer.purge();
		}
		mIsRecording = false;
		showNotification("");
		if (mSettings==null) {
			mSettings = getSharedPreferences("global.preferences", MODE_PRIVATE);
		}
		Boolean isRun = mSensorManager != null;
		if (!isRun){
			if(mBroadcastReceiver != null)
				unregisterReceiver(mBroadcastReceiver);
		} else{
			if(mSensorManager != null)
				mSensorManager.unregisterListener(mSensorEventListener);
		}
			
		if (mWakelock!=null && mWakelock.isHeld()) {
			mWakelock.release();
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	/**
	 * 爱心监控方法：上一周期手机是否处于移动的状态
	 * @return ,true为移动
	 */
	public boolean isPerRemove() {
		return isPerMove;
	}

	public void setPerRemove(boolean isPerRemove) {
		this.isPerMove = isPerRemove;
	}

	public boolean isMoveState() {
		return moveState;
	}

	public void setMoveState(boolean moveState) {
		this.moveState = moveState;
	}

	
	
	/**
	 * Classifies the phone as moving or still from accelerometer samples at least 200 ms apart. A
	 * moving sample also notifies the service through setMoveMsg. A still sample only clears
	 * mIsMove, which checkSendCondition reads on the next timer tick.
	 */
	private class MySensorEventListener implements SensorEventListener {
		private static final int UPTATE_INTERVAL_TIME = 200; 
		private static final int SPEED_SHRESHOLD = 50;    
		private long lastUpdateTime;
		/**
		 * The last readings and lastUpdateTime all start at zero, so the first event's interval is
		 * the whole epoch time, its computed speed is near zero and it reports still.
		 */
		float lastX = 0, lastY = 0, lastZ = 0;
		private boolean mIsMove = true;
		private  GpsService service;

		public MySensorEventListener(GpsService service) {
			this.service = service;
		}

		public boolean isMove() {
			return mIsMove;
		}

		public void setMove(boolean isRemove) {
			this.mIsMove = isRemove;
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		 }

		@Override
		public void onSensorChanged(SensorEvent event) {
			synchronized (this) {
				if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
					long currentUpdateTime = System.currentTimeMillis();
					//两次检测的时间间隔
					long timeInterval = currentUpdateTime - lastUpdateTime;
					//判断是否达到了检测时间间隔
					if (timeInterval < UPTATE_INTERVAL_TIME)  return;
					//现在的时间变成last时间
					lastUpdateTime = currentUpdateTime;
					//获得x,y,z坐标
					float x = event.values[0];
					float y = event.values[1];
					float z = event.values[2];
					//获得x,y,z的变化值
					float deltaX = x - lastX;
					float deltaY = y - lastY;
					float deltaZ = z - lastZ;
					//将现在的坐标变成last坐标
					lastX = x;
					lastY = y;
					lastZ = z;
					// Speed is the length of the change vector per millisecond, scaled by 10000; a
					// change of (1, 0, 0) over 200 ms gives 1 / 200 * 10000 = 50, exactly
					// SPEED_SHRESHOLD.
					double speed = Math.sqrt(deltaX * deltaX + deltaY * deltaY + deltaZ	* deltaZ)/ timeInterval * 10000;
					//达到速度阀值，发出提示
					if (speed >= SPEED_SHRESHOLD) {
						setMove(Boolean.TRUE);
						service.setMoveMsg(Boolean.TRUE);
					} else {
						setMove(Boolean.FALSE);
					}
				}
			}
		}
	}
	/**
	 * 发送数据条件：手机静止2个周期暂停发送数据
	 * @return 是否发送数据
	 */
	private boolean checkSendCondition() {
		// Sends pause only after two still cycles in a row, because isPerMove holds the previous
		// cycle's result. Starting from moving, the first still tick sees true, sends and records
		// false; the second still tick sees false with no movement and refuses. Any movement,
		// including a setMoveMsg call, resumes sending on the next tick.
		boolean isSend = true;
		Boolean isLoveMonitoring = mSettings.getBoolean("loveMonitoring", false);
		//是爱心监控模式
		if (isLoveMonitoring) {
			if (isPerRemove()){
				setPerRemove(mSensorEventListener.isMove());
				setMoveState(true);
			}else if(mSensorEventListener.isMove()){
				//检测到手机现在是移动的状态，可以发送数据
				setPerRemove(mSensorEventListener.isMove());
				setMoveState(true);
			}else{
				//只有在静止的时候(没有触发调速度阀值)不能发送数据
				setPerRemove(mSensorEventListener.isMove());
				setMoveState(false);
				isSend = false;
			}
		}
		if (!isSend) {
			Log.i(TAG, "手机已静止2个周期，爱心监控暂停发送数据。");
		}
		return isSend;
	}
	
	/**
	 * Called by the sensor listener on movement; along with both flags, it posts Empty so the
	 * notification drops the paused text right away.
	 */
	public void setMoveMsg(boolean isMove) {
		setPerRemove(isMove);
		setMoveState(isMove);
		this.mHandler.sendEmptyMessage(UpGpsEnum.Empty.ordinal());
	}
	
	
	

	@SuppressLint("HandlerLeak")
	private final Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			
			int what = msg.what;
			
			UpGpsEnum upGpsEnum = UpGpsEnum.getById(what);
			String title = "";
			mSettings = getSharedPreferences("global.preferences", MODE_PRIVATE);
			Boolean isLoveMonitoringMode = mSettings.getBoolean("loveMonitoring", false);
			UploadTimespan timespan=UploadTimespan.getByIndex(mUploadTimespanIndex);
			switch(upGpsEnum)
			{
			case LocationSend:	
				
					title = "补传了" + msg.obj + "条定位数据（" + TimeUtils.getStringDataNow() + "）";
					showNotification(title);
					break;
					
			case Empty:	
				if(isLoveMonitoringMode){
					if(!isMoveState()){
						title= String.format("爱心监控中，设备静止暂停发送数据");
					}else{
						title= String.format("爱心监控中，每%s分享一次位置，单击可停止",timespan.getTitle());
					}
				}else{
					title = String.format("位置上传中（%s/条）",timespan.getTitle());
				}
				showNotification(title);
				break;
			case MaxBearing:
				
				break;
			case Normal:	
				if(isLoveMonitoringMode){
					if(!isMoveState()){
						title= String.format("爱心监控中，设备静止暂停发送数据");
					}else{
						title= String.format("爱心监控中，每%s分享一次位置，单击可停止",timespan.getTitle());
					}
				}else{
					title = String.format("位置上传中（%s/条）",timespan.getTitle());
				}
				showNotification(title);
				break;
			case SaveLocation:
					title = "连接服务器失败，数据已经保存到本地，连接成功后再上传！";
					
					boolean isRun = mSettings.getBoolean("loveMonitoring", false);
					if (isRun){
						// Both warnings latch: isNotWIFI and mGpsOpened become true on the first
						// problem found and are never reset, so each shows at most once per
						// service instance. The GPS text is appended to whichever title is
						// current.
						if (!isNotWIFI) {
							if (!NetManager.showNetworkErrorToast(mContext)) {
								isNotWIFI=true;
								title = "网络未打开，无法上传数据";
							}
						}				
						if (!mGpsOpened) {
							// 判断GPS是否可用，如果不可用，就进行不开GPS的提醒
							LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
							if(!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
							{
								mGpsOpened = true;
								title += "GPS未打开，无法精确定位";
							}
						}
					}
					
					showNotification(title);
					break;
				}
			super.handleMessage(msg);
		
		}

	};
	
	private boolean isNotWIFI;
}
