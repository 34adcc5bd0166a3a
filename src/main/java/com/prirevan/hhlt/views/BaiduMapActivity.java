package com.prirevan.hhlt.views;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.baidu.mapapi.map.GraphicsOverlay;
import com.baidu.mapapi.map.LocationData;
import com.baidu.mapapi.map.MapController;
import com.baidu.mapapi.map.MyLocationOverlay;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.map.RouteOverlay;
import com.baidu.mapapi.map.TransitOverlay;
import com.baidu.mapapi.search.MKAddrInfo;
import com.baidu.mapapi.search.MKSearch;
import com.baidu.mapapi.search.MKSearchListener;
import com.baidu.mapapi.search.MKTransitRoutePlan;
import com.baidu.mapapi.utils.CoordinateConvert;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.prirevan.hhlt.R;
import com.prirevan.hhlt.common.CodeUtils;
import com.prirevan.hhlt.common.ImageUtil;
import com.prirevan.hhlt.common.ListViewAdapter;
import com.prirevan.hhlt.common.MapHelper;
import com.prirevan.hhlt.common.MarkerLabel;
import com.prirevan.hhlt.common.RestHelper;
import com.prirevan.hhlt.common.SMSUtils;
import com.prirevan.hhlt.common.UtilTools;
import com.prirevan.hhlt.common.ViewUtils;
import com.prirevan.hhlt.common.WeiboUtils;
import com.prirevan.hhlt.controllers.PoiController;
import com.prirevan.hhlt.data.GlobalPreferences;
import com.prirevan.hhlt.data.ShareSecurityLevel;
import com.prirevan.hhlt.data.TrackData;
import com.prirevan.hhlt.data.UserHelper;
import com.prirevan.hhlt.map.CustomOverlay;
import com.prirevan.hhlt.map.DeviceOverlayManager;
import com.prirevan.hhlt.map.EnclosureOverlayManager;
import com.prirevan.hhlt.map.PoiOverlayManager;
import com.prirevan.hhlt.map.PolylineOverlayManager;
import com.prirevan.hhlt.models.MDevice;
import com.prirevan.hhlt.models.MEnclosure;
import com.prirevan.hhlt.models.MPoi;
import com.prirevan.hhlt.models.MPoiLineMarkerList;
import com.prirevan.hhlt.models.MRoute;
import com.prirevan.hhlt.models.MUser;
import com.weibo.sdk.android.sso.SsoHandler;
import java.util.ArrayList;
import java.util.List;

public class BaiduMapActivity extends BaseActivity implements SensorEventListener {
    /**
     * 全部图层
     */
    public static final int MAP_TYPE_ALL = 0;
    /**
     * 定位器图层
     */
    public static final int MAP_TYPE_TERMINAL = 1;
    /**
     * Poi图层
     */
    public static final int MAP_TYPE_POI = 2;
    /**
     * 轨迹图层
     */
    public static final int MAP_TYPE_TRACK = 3;
    /**
     * 路线图层
     */
    public static final int MAP_TYPE_ROUTE = 4;
    /**
     * 围栏图层
     */
    public static final int MAP_TYPE_ENCLOSURE = 5;
    /**
     * 小组件图层
     */
    public static final int MAP_TYPE_WIDGET = 6;
    /**
     * The TRACE_MODE values are the possible states of mRecentPathMode.
     */
    private static final int MAX_AUTO_TRACK_POINTS = 20;
    private static final int TRACE_MODE_HALF_HOUR_GPS = 0;// 近半小时gps模式
    private static final int TRACE_MODE_HALF_HOUR_ALL = 1;// 近半小时全部模式
    private static final int TRACE_MODE_2DAYS_50GPS = 2;// 近2天50个点gps模式
    private static final int TRACE_MODE_10MINUTES_GPS = 3;// 10分钟gps模式
    /**
     * The fully qualified class name serves as a broadcast action unique to this screen. The
     * BROADCAST_SYNC codes identify which update is requested.
     */
    public static final String BROADCAST_ACTION = BaiduMapActivity.class.getCanonicalName();
    public static final int BROADCAST_SYNC_DEVICE = 10;// 更新设备信息
    public static final int BROADCAST_SYNC_DEVICES = 11;// 更新全部设备列表
    public static final int BROADCAST_SYNC_POI = 12;// 更新Poi
    public static final int BROADCAST_SYNC_POI_GUIDE = 13;// 到达指引
    public static final int BROADCAST_SYNC_ROUTE = 14;// 更新路线
    public static final int BROADCAST_SWITCH_ALL_POIS = 16;// 切换全部Poi图层
    private static final String TAG = BaiduMapActivity.class.getSimpleName();
    /**
     * Same object as this, assigned in onCreate. It is null before that.
     */
    private Activity mActivity;
    /**
     * 终端信息
     */
    private MDevice mDevice;
    /**
     * Poi信息
     */
    private MPoi mPoi;
    /**
     * 路线信息
     */
    private MRoute mRoute;
    /**
     * 围栏信息
     */
    private MEnclosure mEnclosure;
    /**
     * 地图类型，如：定位器地图、POI地图、路线地图、围栏地图
     */
    private int mMapType;
    private MapController mMapController;
    private List<Overlay> mMapOverlays;
    /**
     * 定位结果
     */
    private BDLocation mMyLocation;
    private GeoPoint mCurrentPoint;
    private View mMainView;
    private LinearLayout mLeftTopPanel;
    private LinearLayout mMiniPanel;
    private PoiController mPoiController;
    /**
     * 定位客户端
     */
    private LocationClient mLocationClient;
    private MyLocationOverlay mLocationOverlay;
    private LocationData mLocationData = new LocationData();
    private DeviceOverlayManager mDeviceOverlayManager;
    private PoiOverlayManager mPoiOverlayManager;
    private PoiGuideLoadTask mPoiGuideLoadTask;
    private PolylineOverlayManager mRecentPathOverlayManager;
    private boolean mIsRoutePlanDetailMode;
    private boolean mIsTransitRoutePlanDetailMode;
    // 轨迹终端
    private MDevice mTrackTerminal;
    // 轨迹数据
    private TrackData mTrackData;
    // 是否显示卫星图层
    private boolean mShowSatelliteLayer;
    // 是否显示交通图图层
    private boolean mShowTrafficLayer;
    // 显示全部Poi图层
    private boolean mShowAllPoisLayer;
    // 显示全部终端图层
    private boolean mShowAllDevicesLayer;
    // 显示全部围栏图层
    private boolean mShowAllEnclosuresLayer;
    private boolean mIsCenterMyLocation;
    private boolean mIsExistsPoiGuide;
    private String[] mAllMayLayers;
    private ImageView mImgPoiGuide;
    private MUser mMyUser;
    private SharedPreferences mSharedPreferences;
    private MKSearch mSearch;
    private MKSearch mMKSearch;
    private MKSearchListener mMKSearchListener;
    private MKAddrInfo mMKAddrInfo;
    private int mGuideType;
    private SsoHandler mSsoHandler;
    private SMSUtils.Action mWeiBoAction;

    private ImageButton mBtnMore;
    private ImageButton mBtnShare;
    private ImageButton mBtnQrCode;
    private ImageButton mBtnPrev;
    private ImageButton mBtnNext;
    private ImageButton mBtnLayer;
    private ImageButton mBtnFavorite;
    private ImageButton mBtnDrawRoute;
    private ImageButton mBtnCollectPoint;
    private ImageButton mBtnPoiUploadImg;
    private ImageButton mBtnRouteGuide;
    private ImageButton mBtnRecentPath;
    private ImageButton mBtnSaveLocation;
    private ImageButton mBtnExitGuide;
    private ImageButton mBtnJourney;
    private ImageButton mBtnToggleHistoricalTrace;// 历史轨迹开关
    private ImageButton mBtnPois;
    private ImageButton mBtnNearest;
    private View mBtnMyLocation;

    private BroadcastReceiver mBroadcastReceiver;
    private View.OnClickListener mPoiMoreOnClickListener;
    private View.OnClickListener mRouteMoreOnClickListener;
    private TransitOverlay mTransitOverlay;
    private RouteOverlay mRouteOverlay;

    private ListView mRoutePlanListView;
    private ListViewAdapter<MKTransitRoutePlan> mRoutePlanAdapter;
    private PolylineOverlayManager mHistoryTrackOverlayManager;
    private Dialog mQrHelperDialog;// 摇一摇二维码说明
    private View mPlanView;
    private TextView mTxtDistance;
    private EditText mTxtTrackEnd;
    private PolylineOverlayManager mRouteOverlayManager;
    private EnclosureOverlayManager mEnclosureOverlayManager;
    private boolean mIsDrawEnclosure;
    private View mDrawEnclosurePopup;
    private View mRouteGuidePanel;
    private ArrayList<GeoPoint> mDrawEnclosurePoints = new ArrayList<GeoPoint>();
    private AsyncTask<Void, Void, Integer> mQrCodeTask;
    private ProgressDialog mProgressDialog;
    private double mDistance;
    private View mStepView;
    /**
     * Starts at -1, before any step has been selected.
     */
    private int mCurrentStepIndex = -1;
    private MarkerLabel mCurrentStepMarker;
    private ImageButton mBtnBackList;
    private MPoiLineMarkerList mPoiGuideModel;
    private SensorManager mSensorManager;
    private Vibrator mVibrator;
    private RestHelper mRestHelper = new RestHelper(this);
    /**
     * -1 means no recent-path mode has been chosen yet.
     */
    private int mRecentPathMode = -1;
    private List<GeoPoint> mRecentPathPoints = new ArrayList<GeoPoint>();
    private TextView mGuideStartTextView;
    private RecentPathLoadTask mRecentPathLoadTask;
    private GraphicsOverlay mGraphicsOverlay;
    private String mStartAddress = null;
    private String mEndAddress = null;
    private CustomOverlay mCustomOverlay;

    public void setCameraSaveImgPath(String cameraSaveImgPath) {
        mCameraSaveImgPath = cameraSaveImgPath;
    }

    private String mCameraSaveImgPath = "";

    public void setSsoHandler(SsoHandler ssoHandler) {
        mSsoHandler = ssoHandler;
    }

    public void setWeiBoAction(SMSUtils.Action weiBoAction) {
        mWeiBoAction = weiBoAction;
    }

    /**
     * @see android.app.Activity#onActivityResult(int, int,
     *      android.content.Intent)
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 围脖使用
        WeiboUtils.weiboLoginResult(this, mWeiBoAction, mSsoHandler, requestCode, resultCode, data, mPoi, mRoute,
            mPoiController);

        // Request code 1 is a camera capture written to mCameraSaveImgPath, which must be set
        // through setCameraSaveImgPath beforehand. Request code 2 is a gallery pick. Weibo results
        // are passed on above for every request code before this switch runs.
        switch (requestCode) {
        case 1:// 相机拍摄完成
            if (resultCode == Activity.RESULT_OK) {// 拍摄图片成功
                startPoiImgUploadActivity(this, mPoi, mRoute, mCameraSaveImgPath, true);
            }
            break;
        case 2:// 相册图片选取完成
            if (resultCode == Activity.RESULT_OK && data != null) {
                Uri selectedImage = data.getData();
                String picturePath = selectedImage.getPath();
                // When the URI path already ends in an image suffix it is uploaded directly.
                // Otherwise the real file path is looked up through the MediaStore DATA column.
                if (PoiImgUploadActivity.subffixIsImg(picturePath)) {
                    // 是图片后缀才上传
                    startPoiImgUploadActivity(this, mPoi, mRoute, picturePath, false);
                    break;
                }
                String[] filePathColumn = {
                    MediaStore.Images.Media.DATA
                };
                Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
                if (cursor == null) {
                    ViewUtils.toastShowShort(mActivity, "图片获取失败");
                    break;
                }
                cursor.moveToFirst();
                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                picturePath = cursor.getString(columnIndex);
                cursor.close();
                startPoiImgUploadActivity(this, mPoi, mRoute, picturePath, false);
            }
            break;
        }
    }

    @Override
    protected void onBackButtonClicked() {
        // setBackEvent returns true when it handled the back press itself; only otherwise does the
        // screen close.
        if (!setBackEvent()) {// 后退
            super.onBackButtonClicked();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 使用地图sdk前需先初始化BMapManager.
        MainApp app = MainApp.getInstance();
        app.initBMapManager(this);
        String mainTitle = "地图";
        baseSetContentView(R.layout.map, mainTitle, R.drawable.map_toptitle);
        mActivity = this;
        mMyUser = UserHelper.getUserInfo(mActivity);
        // With no "MapType" extra, the full map with devices and POIs is shown.
        mMapType = getIntent().getIntExtra("MapType", MAP_TYPE_ALL);
        mSharedPreferences = getSharedPreferences("global.preferences", 0);
        mMainView = findViewById(R.id.map_mainView);
        mLeftTopPanel = (LinearLayout) findViewById(R.id.map_leftTopPanel);
        mMiniPanel = (LinearLayout) findViewById(R.id.map_mini_panel);
        mBtnMore = (ImageButton) findViewById(R.id.btn_mapMore);

        mAllMayLayers = getResources().getStringArray(R.array.menuLayer);

        // 初始化地图
        initMap();

        // Each branch may replace mainTitle. The title is applied after the switch, so the
        // all-layers and widget maps keep the default title.
        switch (mMapType) {
        case MAP_TYPE_ALL:
            initAllTypeButtons();
            initDevice();
            initPoi();
            loadDeviceAndPoi();
            if (mBtnRecentPath != null) {
                mBtnRecentPath.setVisibility(View.GONE);
            }
            showSaveLocation();
            break;
        case MAP_TYPE_TERMINAL:
            mainTitle = "定位器地图";
            initDevice();
            loadDevice(true);
            addPoiOverlay();
            // The recent path is shown unless the user turned the setting off. A missing setting
            // counts as on, and the 10-minute GPS mode is used.
            if (PreferenceManager.getDefaultSharedPreferences(mActivity).getBoolean(
                "settings_device_autoShowRecentPath", true)) {
                mRecentPathMode = TRACE_MODE_10MINUTES_GPS;
                showRecentPath(false);
            }
            break;
        case MAP_TYPE_POI:// Poi图层
            mainTitle = "地址点地图";
            initPoi();
            loadView4Poi(mPoi, true, true);
            break;
        case MAP_TYPE_TRACK:// 轨迹图层
            mainTitle = "轨迹地图";
            initHistoryTrack();
            break;
        case MAP_TYPE_ROUTE:// 路线图层
            mainTitle = "路线地图";
            initRoute();
            loadView4Route(mRoute);
            break;
        case MAP_TYPE_ENCLOSURE:// 围栏图层
            mainTitle = "围栏地图";
            initEnclosure();
            // While drawing an enclosure the "more" menu is hidden.
            if (mIsDrawEnclosure) {
                mBtnMore.setVisibility(View.GONE);
                drawEnclosure(mEnclosure);
            } else {
                loadView4Enclosure(mEnclosure);
            }
            break;
        case MAP_TYPE_WIDGET:// 小部件
            initWidget();
            break;
        default:
            break;
        }
        super.setTitleText(mainTitle, 0.0f);
        // 注册广播
        registerBroadcastReceiver();
        ImageUtil.resetGlobalPreferencesImgCache();
    }

    /**
     * The manager is created once and reused. Later calls clear the old device markers before
     * loading the current set, so markers do not pile up.
     */
    private void addDeviceOverlay() {
        if (mDeviceOverlayManager == null) {
            mDeviceOverlayManager = new DeviceOverlayManager(mMapView, mCustomOverlay);
        } else {
            mDeviceOverlayManager.clearDevices(false);
        }
        mDeviceOverlayManager.loadDeviceItems(mShowAllDevicesLayer, mDevice, mEnclosure);
        mMapView.refresh();
        mMapController.setCenter(mMapView.getMapCenter());
    }

    /**
     * The same reuse rule applies here. setViewport decides whether the map moves to fit the
     * enclosure.
     */
    private void addEnclosureOverlay(boolean setViewport) {
        if (mEnclosureOverlayManager == null) {
            mEnclosureOverlayManager = new EnclosureOverlayManager(mMapView, mGraphicsOverlay, mCustomOverlay);
        } else {
            mEnclosureOverlayManager.clear(false);
        }
        mEnclosureOverlayManager.addEnclosure(mEnclosure, setViewport, mShowAllEnclosuresLayer);
        mMapView.refresh();
    }

    private void addHistoryTrackOverlay(TrackData trackData) {
        final String strCoordinates = trackData.getTrack();
        if (!UtilTools.isNullOrEmpty(strCoordinates)) {
            final List<GeoPoint> coordinates = CodeUtils.decodelinearCoordinates(strCoordinates);
            // Walks backwards so that removing an invalid point never shifts the indices still to
            // be visited. Valid points are converted in place from WGS84 to Baidu coordinates when
            // the device reports WGS84.
            for (int idx = coordinates.size() - 1; idx >= 0; idx--) {
                if (!MapHelper.isValidCoordinate(coordinates.get(idx))) {
                    coordinates.remove(idx);
                } else if (mDevice.isWGS84Coordinate()) {
                    coordinates.set(idx, CoordinateConvert.fromWgs84ToBaidu(coordinates.get(idx)));
                }
            }
            // The emptiness check comes after filtering, so a track whose points were all invalid
            // still gets the toast and leaves the toggle button and overlays untouched.
            if (coordinates.isEmpty()) {
                ViewUtils.toastShowShort(mActivity, "历史轨迹数据为空");
                return;
            }
            if (mBtnToggleHistoricalTrace != null) {
                mBtnToggleHistoricalTrace.setBackgroundResource(R.drawable.btn_map_oid_history_track_pressed);
                mBtnToggleHistoricalTrace.setTag(true);
            }

            String trackName = getIntent().getStringExtra("TrackName");
            if (!UtilTools.isNullOrEmpty(trackName)) {
                Drawable startMarker = getResources().getDrawable(R.drawable.icon_begin);
                // The label is anchored at the first remaining point, which exists because the
                // list was checked non-empty above.
                MapHelper.addMapRemarkMarker(mMapView, trackName, trackName.length(), coordinates.get(0), 4,
                    startMarker.getIntrinsicHeight(), false);
            }
            if (mHistoryTrackOverlayManager == null) {
                mHistoryTrackOverlayManager = new PolylineOverlayManager(mMapView, mGraphicsOverlay, mCustomOverlay);
            } else {
                mHistoryTrackOverlayManager.clear(false);
            }
            if (!coordinates.isEmpty()) {
                // A single point cannot form a polyline, so it is drawn as a point and centered.
                // Two or more points become a polyline and the viewport is fitted to them.
                if (coordinates.size() == 1) {
                    mHistoryTrackOverlayManager.addPoint(coordinates.get(0));
                    mMapController.setCenter(coordinates.get(0));
                } else {
                    mHistoryTrackOverlayManager.addPolyline(coordinates, true, true, true);
                    MapHelper.setViewportDelayed(mMapController, mHistoryTrackOverlayManager.getPoints());
                }
                mMapView.refresh();
            }
        } else {
            ViewUtils.toastShowShort(mActivity, "无历史轨迹数据");
        }
    }

    /**
     * The manager is reused across reloads and cleared before POIs are re-added.
     */
    private void addPoiOverlay() {
        if (mPoiOverlayManager == null) {
            mPoiOverlayManager = new PoiOverlayManager(mMapView, mCustomOverlay);
        } else {
            mPoiOverlayManager.clearPois(false);
        }
        mPoiOverlayManager.addPoiMarkers(mPoi, mShowAllPoisLayer);
        mMapView.refresh();
        mMapController.setCenter(mMapView.getMapCenter());
    }

    /**
     * Only one guide load runs at a time. If a previous task is still running, the user is shown a
     * wait message and nothing new starts. Nothing happens at all without a POI.
     */
    private void addPoiGuideOverlay(boolean showTips) {
        if (mPoi == null
            || !ViewUtils.isAsyncTaskCompleted(mActivity, mPoiGuideLoadTask, "到达指引正在加载中，请稍候...")) {
            return;
        }
        mPoiGuideLoadTask = new PoiGuideLoadTask(mPoi, showTips);
        mPoiGuideLoadTask.execute();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Same back handling as the title-bar button. A back press consumed by setBackEvent never
        // reaches the default handler.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (setBackEvent()) {
                return true;
            }
            return super.onKeyDown(keyCode, event);
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Teardown runs in reverse of onCreate: receiver and location client first, then the map view,
     * and only then the map manager that the map view depends on, all before super.onDestroy.
     */
    @Override
    protected void onDestroy() {
        // 关闭广播监听
        if (mBroadcastReceiver != null) {
            unregisterReceiver(mBroadcastReceiver);
        }
        // 关闭定位SDK
        if (mLocationClient != null) {
            mLocationClient.stop();
        }
        super.destroyMapView();
        MainApp app = MainApp.getInstance();
        app.destroyBMapManager(mActivity);
        ImageUtil.resetGlobalPreferencesImgCache();

        super.onDestroy();
    }

    /**
     * Graphics removed here are restored by the resumeGraphics calls in onResume. The
     * accelerometer is unregistered here and registered again there, so shakes only count while
     * the map is in the foreground.
     */
    @Override
    protected void onPause() {
        // 地图
        mGraphicsOverlay.removeAll();
        super.onPause();

        // 加速度传感器
        if (mSensorManager != null) {
            mSensorManager.unregisterListener(this);
        }
    }

    /**
     * @see android.app.Activity#onResume()
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (mSensorManager != null) {
            mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                SensorManager.SENSOR_DELAY_NORMAL);
        }
        // Resume地图相关的OverLay
        if (mEnclosureOverlayManager != null) {
            mEnclosureOverlayManager.resumeGraphics();
        }
        if (mPoiOverlayManager != null) {
            mPoiOverlayManager.resumeGraphics(mGraphicsOverlay);
        }
        if (mRouteOverlayManager != null) {
            mRouteOverlayManager.resumeGraphics();
        }
        if (mHistoryTrackOverlayManager != null) {
            mHistoryTrackOverlayManager.resumeGraphics();
        }
        if (mRecentPathOverlayManager != null) {
            // Points can be appended to mRecentPathPoints while paused. If the list now holds more
            // points than the overlay, the path is redrawn; otherwise the graphics removed in
            // onPause are restored as they were.
            if (isRecentPathShown() && mRecentPathPoints.size() > mRecentPathOverlayManager.getPoints().size()) {
                redrawRecentPath(mRecentPathPoints, true);
            } else {
                mRecentPathOverlayManager.resumeGraphics();
            }
        }

        // These are static one-shot flags. Each is applied once and then reset to false so later
        // resumes do not apply it again. This branch dereferences mPoi and mRoute, so those must
        // be set whenever their flag is raised.
        if (GlobalPreferences.KEY_POI_UPLOADIMAGEFLAG) {
            TextView txtPoiName = (TextView) mLeftTopPanel.findViewById(R.id.poi_name);
            // 图片处理
            txtPoiName.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                GlobalPreferences.KEY_POI_SHOWUPLOADIMAGEFLAG ? R.drawable.poi_img : 0, 0);
            mPoi.setHasPhotos(GlobalPreferences.KEY_POI_SHOWUPLOADIMAGEFLAG);// 设置上传的照片状态
            GlobalPreferences.KEY_POI_UPLOADIMAGEFLAG = false;
            GlobalPreferences.KEY_POI_SHOWUPLOADIMAGEFLAG = false;
        }
        if (GlobalPreferences.KEY_ROUTE_UPLOADIMAGEFLAG) {
            findViewById(R.id.route_img).setVisibility(
                GlobalPreferences.KEY_ROUTE_SHOWUPLOADIMAGEFLAG ? View.VISIBLE : View.GONE);
            mRoute.setImg(GlobalPreferences.KEY_ROUTE_SHOWUPLOADIMAGEFLAG);// 设置上传的照片状态
            GlobalPreferences.KEY_ROUTE_UPLOADIMAGEFLAG = false;
            GlobalPreferences.KEY_ROUTE_SHOWUPLOADIMAGEFLAG = false;
            // Sends the route with its updated photo state to RouteActivity's broadcast action.
            Intent intent = new Intent(RouteActivity.BROADCAST_ACTION);
            intent.putExtra("Route", mRoute);
            sendBroadcast(intent);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Shakes are ignored when the launching intent says the QR code is already shown.
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER
            && !mActivity.getIntent().getBooleanExtra("QrCodeIsShown", false)) {
            boolean shakeQrcode = false;
            switch (mMapType) {
            case MAP_TYPE_POI:
                if (mPoi != null && (mPoi.getPoiType() != 1 || mPoi.getShareLevel() == ShareSecurityLevel.AllUser)) {
                }
                shakeQrcode = true;
                break;
            case MAP_TYPE_ROUTE:
                shakeQrcode = true;
                break;
            default:
                break;
            }

            if (shakeQrcode) {
                float values[] = event.values;
                // Threshold in m/s² on any single axis. Gravity alone gives about 9.8, so a shake
                // has to reach roughly twice that (above 18) on one axis to count.
                int maxValue = 18;
                if (Math.abs(values[0]) > maxValue || Math.abs(values[1]) > maxValue
                    || Math.abs(values[2]) > maxValue) {
                    boolean result = false;
                    // When both a POI and a route are set, the POI takes priority.
                    if (mPoi != null) {
                        result = showPoiQrCodeDialog(mPoi, false);
                    } else if (mRoute != null) {
                        result = showRouteQrCodeDialog(mRoute, false);
                    }
                    // Vibration and closing the QR help only happen when a dialog was actually
                    // shown.
                    if (result) {
                        mVibrator.vibrate(500); // 震动500ms
                        qrCodeHelpClose();
                    }
                }
            }
        }
    }
}
