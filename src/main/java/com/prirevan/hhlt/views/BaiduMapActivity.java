/*
 * Hosts one map screen that the caller configures through the MapType intent extra: all devices
 * and POIs, one tracker, one POI with its arrival guide, a replayed history track, a saved route,
 * an enclosure to view or draw, or a widget-driven save-my-location flow. onCreate builds the map
 * and its shared graphics and custom overlays first, then runs the init and load methods for the
 * chosen type. Those methods fill the top-left panel and pass points to overlay managers that draw
 * onto the shared overlays. A location client keeps mCurrentPoint and mLocationData current, and
 * distance labels, route search and the save actions read them. AsyncTasks fetch devices, routes,
 * guides and tracks over REST and redraw on the UI thread, while a broadcast receiver lets other
 * screens push refreshes.
 */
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
import android.os.Handler;
import android.os.Message;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.SimpleAdapter;
import android.widget.Toast;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.OverlayItem;
import com.baidu.mapapi.search.MKLine;
import com.baidu.mapapi.search.MKRoute;
import com.prirevan.hhlt.common.BroadcastManager;
import com.prirevan.hhlt.common.ClickViewShowDialog;
import com.prirevan.hhlt.map.LongPressOverlay;
import com.prirevan.hhlt.models.MGpsInfo;
import com.prirevan.hhlt.models.MPoiMarker;
import java.text.DecimalFormat;
import java.util.HashMap;
import android.view.LayoutInflater;
import com.baidu.location.BDLocationListener;
import com.baidu.mapapi.search.MKBusLineResult;
import com.baidu.mapapi.search.MKDrivingRouteResult;
import com.baidu.mapapi.search.MKPoiResult;
import com.baidu.mapapi.search.MKShareUrlResult;
import com.baidu.mapapi.search.MKSuggestionResult;
import com.baidu.mapapi.search.MKTransitRouteResult;
import com.baidu.mapapi.search.MKWalkingRouteResult;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import com.prirevan.hhlt.common.StringTrimUtils;
import com.prirevan.hhlt.rest.PoiManager;
import android.content.IntentFilter;
import android.view.ViewGroup.LayoutParams;
import com.baidu.mapapi.search.MKPlanNode;
import com.prirevan.hhlt.common.JsonHelper;
import com.prirevan.hhlt.common.net.NetManager;
import com.prirevan.hhlt.controllers.TerminalController;
import com.prirevan.hhlt.data.DBHelper;
import org.json.JSONException;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import com.baidu.mapapi.search.MKStep;
import com.prirevan.hhlt.common.ActivityHelper;
import com.prirevan.hhlt.common.TimeUtils;
import com.prirevan.hhlt.models.HistoryTrackParameters;
import android.view.ViewGroup;
import com.prirevan.hhlt.common.ZXingHelper;
import com.prirevan.hhlt.data.ShortUrlType;
import android.text.TextUtils;
import com.prirevan.hhlt.data.ShortUrlTimeSpan;
import com.prirevan.hhlt.models.MShortUrl;
import java.io.File;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import android.util.Log;
import android.widget.CheckBox;
import com.prirevan.hhlt.common.UploadTrackRecordTask;
import com.prirevan.hhlt.common.net.RemoteDataHelper;
import com.prirevan.hhlt.models.MTrackRecord;
import com.prirevan.hhlt.models.OfflineGPS;
import com.prirevan.hhlt.models.OfflineGPSData;
import java.math.BigDecimal;
import com.prirevan.hhlt.models.MPoiLine;

/**
 * SensorEventListener serves the shake-to-show-QR-code feature. onResume registers the listener
 * and onPause removes it, and both do so only when initVibrateSensor or setPoiMapButtons has
 * already created mSensorManager.
 */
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
     * Same value as the literal 20 in updateDevice, which keeps the live recent path at no more
     * than 20 points.
     */
    private static final int MAX_AUTO_TRACK_POINTS = 20;
    /**
     * Modes 0 to 2 are the positions of the three entries in the recent-path menu, and mode 3 is
     * set only by onCreate for the automatic ten-minute path. showRecentPath switches on these
     * numbers, and -1 in mRecentPathMode means no recent path is shown.
     */
    private static final int TRACE_MODE_HALF_HOUR_GPS = 0;// 近半小时gps模式
    private static final int TRACE_MODE_HALF_HOUR_ALL = 1;// 近半小时全部模式
    private static final int TRACE_MODE_2DAYS_50GPS = 2;// 近2天50个点gps模式
    private static final int TRACE_MODE_10MINUTES_GPS = 3;// 10分钟gps模式
    /**
     * The receiver registered in registerBroadcastReceiver filters on this action and reads the
     * BroadcastType extra. Its switch handles the literal values 10 to 14, and any other type does
     * nothing.
     */
    public static final String BROADCAST_ACTION = BaiduMapActivity.class.getCanonicalName();
    public static final int BROADCAST_SYNC_DEVICE = 10;// 更新设备信息
    public static final int BROADCAST_SYNC_DEVICES = 11;// 更新全部设备列表
    public static final int BROADCAST_SYNC_POI = 12;// 更新Poi
    public static final int BROADCAST_SYNC_POI_GUIDE = 13;// 到达指引
    public static final int BROADCAST_SYNC_ROUTE = 14;// 更新路线
    public static final int BROADCAST_SWITCH_ALL_POIS = 16;// 切换全部Poi图层
    private static final String TAG = BaiduMapActivity.class.getSimpleName();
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
    /**
     * Created by MapHelper.initDefaultMap in initMap; every centring, zooming and animateTo call
     * in this class goes through it.
     */
    private MapController mMapController;
    /**
     * The map view's own overlay list, cleared in initMap. Adding or removing an overlay here
     * changes what is drawn after the next refresh, which is how route and transit overlays are
     * swapped.
     */
    private List<Overlay> mMapOverlays;
    /**
     * 定位结果
     */
    private BDLocation mMyLocation;
    /**
     * Last fix in E6 integer coordinates. It stays null until the first location arrives and goes
     * back to null when the client reports a null location, and every distance and route-guide
     * action checks it before use.
     */
    private GeoPoint mCurrentPoint;
    /**
     * The normal map content. setPlanViewVisibility swaps it with mPlanView, so only one of the
     * two is visible at a time.
     */
    private View mMainView;
    private LinearLayout mLeftTopPanel;
    private LinearLayout mMiniPanel;
    private PoiController mPoiController;
    /**
     * 定位客户端
     */
    private LocationClient mLocationClient;
    private MyLocationOverlay mLocationOverlay;
    /**
     * Shared by the location listener, the my-location overlay and WidgetTask, which polls
     * latitude until it is no longer 0. initWidget can preload it from the widget's saved fix.
     */
    private LocationData mLocationData = new LocationData();
    /**
     * Created lazily by addDeviceOverlay. updateDevices and the enclosure refresh call
     * updateDevice on it directly.
     */
    private DeviceOverlayManager mDeviceOverlayManager;
    private PoiOverlayManager mPoiOverlayManager;
    private PoiGuideLoadTask mPoiGuideLoadTask;
    private PolylineOverlayManager mRecentPathOverlayManager;
    /**
     * Back-navigation state for the driving and walking step list. setBackEvent checks this flag
     * and mIsTransitRoutePlanDetailMode before falling back to closing views.
     */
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
    /**
     * One-shot request: the next location fix animates the map there and clears this flag, so
     * later fixes leave the camera alone.
     */
    private boolean mIsCenterMyLocation;
    /**
     * Set by PoiGuideLoadTask from whether guide points were drawn. The POI more-menu uses it to
     * pick between two labels for the guide entry.
     */
    private boolean mIsExistsPoiGuide;
    private String[] mAllMayLayers;
    private ImageView mImgPoiGuide;
    private MUser mMyUser;
    private SharedPreferences mSharedPreferences;
    /**
     * Reverse-geocodes the first and last history-track points for the save-route dialog. Each
     * MySearchListener step replaces it.
     */
    private MKSearch mSearch;
    /**
     * Route planning and reverse geocoding of the phone's position, bound to mMKSearchListener in
     * initMapSearch.
     */
    private MKSearch mMKSearch;
    private MKSearchListener mMKSearchListener;
    /**
     * Reverse-geocoded address of mCurrentPoint. The location listener clears it whenever the
     * point moves, so the next route request geocodes again.
     */
    private MKAddrInfo mMKAddrInfo;
    /**
     * Selected travel mode in the route-search dialog: 0 walking, 1 transit, 2 driving.
     */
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
    /**
     * Long-press points for the enclosure being drawn. The handler accepts at most two, and the
     * cancel button pops the last one.
     */
    private ArrayList<GeoPoint> mDrawEnclosurePoints = new ArrayList<GeoPoint>();
    private AsyncTask<Void, Void, Integer> mQrCodeTask;
    private ProgressDialog mProgressDialog;
    /**
     * Last distance in metres written by the TextView overload of calcDistance. The transit search
     * reads it to suggest walking when it is between 0 and 500.
     */
    private double mDistance;
    private View mStepView;
    /**
     * Index of the step being shown in route guidance, -1 before guidance starts. The prev and
     * next listeners move it and showRouteGuideCurrentStepOnMap clamps negatives to 0.
     */
    private int mCurrentStepIndex = -1;
    private MarkerLabel mCurrentStepMarker;
    private ImageButton mBtnBackList;
    private MPoiLineMarkerList mPoiGuideModel;
    private SensorManager mSensorManager;
    private Vibrator mVibrator;
    private RestHelper mRestHelper = new RestHelper(this);
    /**
     * Current recent-path mode from the TRACE_MODE values, or -1 when no recent path is requested.
     * isRecentPathShown reads it together with mBtnRecentPath.
     */
    private int mRecentPathMode = -1;
    /**
     * Buffer of points for the live recent path. updateDevice fills it, redrawRecentPath empties
     * it after drawing, and onResume redraws it when it holds more points than the overlay.
     */
    private List<GeoPoint> mRecentPathPoints = new ArrayList<GeoPoint>();
    private TextView mGuideStartTextView;
    private RecentPathLoadTask mRecentPathLoadTask;
    private GraphicsOverlay mGraphicsOverlay;
    /**
     * Cached reverse-geocoded start and end addresses of the history track. initHistoryTrack
     * resets both, and the save-route dialog fills its fields from them once both are known.
     */
    private String mStartAddress = null;
    private String mEndAddress = null;
    private CustomOverlay mCustomOverlay;

    /**
     * Records where the camera was asked to write its picture. onActivityResult hands this path to
     * the upload screen when request code 1 returns OK.
     */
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

        // Request code 1 is a camera capture saved to mCameraSaveImgPath. Request code 2 is a
        // gallery pick whose Uri may need a MediaStore lookup to become a file path.
        switch (requestCode) {
        case 1:// 相机拍摄完成
            if (resultCode == Activity.RESULT_OK) {// 拍摄图片成功
                startPoiImgUploadActivity(this, mPoi, mRoute, mCameraSaveImgPath, true);
            }
            break;
        case 2:// 相册图片选取完成
            if (resultCode == Activity.RESULT_OK && data != null) {
                Uri selectedImage = data.getData();
                // The Uri's own path is tried first. When it already ends in an image suffix it is
                // uploaded as is and the MediaStore query is skipped.
                String picturePath = selectedImage.getPath();
                if (PoiImgUploadActivity.subffixIsImg(picturePath)) {
                    // 是图片后缀才上传
                    startPoiImgUploadActivity(this, mPoi, mRoute, picturePath, false);
                    break;
                }
                String[] filePathColumn = {
                    MediaStore.Images.Media.DATA
                };
                // Content Uris without a usable path are resolved through the DATA column. A null
                // cursor, an empty cursor or a missing column each end in the failure toast with
                // nothing uploaded.
                Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
                if (cursor == null) {
                    ViewUtils.toastShowShort(mActivity, "图片获取失败");
                    break;
                }
                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                // Both checks are needed before getString: moveToFirst fails on an empty result
                // and getColumnIndex returns -1 when the provider lacks the column. The cursor is
                // closed on this path and on success.
                if (!cursor.moveToFirst() || columnIndex < 0) {
                    cursor.close();
                    ViewUtils.toastShowShort(mActivity, "图片获取失败");
                    break;
                }
                picturePath = cursor.getString(columnIndex);
                cursor.close();
                startPoiImgUploadActivity(this, mPoi, mRoute, picturePath, false);
            }
            break;
        }
    }

    @Override
    protected void onBackButtonClicked() {
        // setBackEvent returns true when it consumed the press by closing a plan list, leaving
        // guidance or returning to a POI category. Only otherwise does the base class handle the
        // back button.
        if (!setBackEvent()) {// 后退
            super.onBackButtonClicked();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 使用地图sdk前需先初始化BMapManager.
        MainApp app = MainApp.getInstance();
        // The map manager must exist before the layout with the map view is inflated. onDestroy
        // releases it through destroyBMapManager after the map view is destroyed.
        app.initBMapManager(this);
        String mainTitle = "地图";
        baseSetContentView(R.layout.map, mainTitle, R.drawable.map_toptitle);
        mActivity = this;
        mMyUser = UserHelper.getUserInfo(mActivity);
        // Missing MapType falls back to MAP_TYPE_ALL, which shows all devices and POIs with the
        // layer, search, share and draw-route buttons.
        mMapType = getIntent().getIntExtra("MapType", MAP_TYPE_ALL);
        mSharedPreferences = getSharedPreferences("global.preferences", 0);
        mMainView = findViewById(R.id.map_mainView);
        mLeftTopPanel = (LinearLayout) findViewById(R.id.map_leftTopPanel);
        mMiniPanel = (LinearLayout) findViewById(R.id.map_mini_panel);
        mBtnMore = (ImageButton) findViewById(R.id.btn_mapMore);

        // Layer names for showLoadLayersDiaglog. Positions 0 to 3 are devices, POIs, satellite and
        // traffic.
        mAllMayLayers = getResources().getStringArray(R.array.menuLayer);

        // 初始化地图
        initMap();

        // initMap has already created the shared overlays and started the location client, so each
        // case below can add markers and panels. Each case runs an init method that reads its
        // intent extras before the load method that draws them.
        switch (mMapType) {
        case MAP_TYPE_ALL:
            initAllTypeButtons();
            initDevice();
            initPoi();
            loadDeviceAndPoi();
            if (mBtnRecentPath != null) {
                mBtnRecentPath.setVisibility(View.GONE);
            }
            // The combined map also offers the save-my-location button, which saves either a POI
            // or a one-point track record.
            showSaveLocation();
            break;
        case MAP_TYPE_TERMINAL:
            mainTitle = "定位器地图";
            initDevice();
            loadDevice(true);
            addPoiOverlay();
            // The preference defaults to true, so a tracker map draws its last ten minutes of path
            // unless the user turned it off. showRecentPath(false) loads without a progress
            // dialog.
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
            // The DrawEnclosure extra decides between drawing by long press and showing an
            // existing enclosure. Drawing hides the more button.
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
        // The title is set only after the switch because the cases replace mainTitle. MAP_TYPE_ALL
        // and MAP_TYPE_WIDGET keep the default title.
        super.setTitleText(mainTitle, 0.0f);
        // 注册广播
        registerBroadcastReceiver();
        // Cleared here on create and again on destroy, so each map screen starts and ends with an
        // empty global image cache.
        ImageUtil.resetGlobalPreferencesImgCache();
    }

    private void addDeviceOverlay() {
        // The manager is created once. Later calls clear it without refreshing, reload the items
        // for the current layer flags and then refresh once, which avoids an extra redraw.
        if (mDeviceOverlayManager == null) {
            mDeviceOverlayManager = new DeviceOverlayManager(mMapView, mCustomOverlay);
        } else {
            mDeviceOverlayManager.clearDevices(false);
        }
        // With mShowAllDevicesLayer false the manager gets only mDevice and mEnclosure to work
        // from. The flag comes from initAllDevicePoiLayer or the layer dialog.
        mDeviceOverlayManager.loadDeviceItems(mShowAllDevicesLayer, mDevice, mEnclosure);
        mMapView.refresh();
        mMapController.setCenter(mMapView.getMapCenter());
    }

    private void addEnclosureOverlay(boolean setViewport) {
        // Same create-once-then-clear pattern as addDeviceOverlay. setViewport is passed through
        // to the manager, and the enclosure-drawing handler passes false so the camera stays where
        // the user is drawing.
        if (mEnclosureOverlayManager == null) {
            mEnclosureOverlayManager = new EnclosureOverlayManager(mMapView, mGraphicsOverlay, mCustomOverlay);
        } else {
            mEnclosureOverlayManager.clear(false);
        }
        mEnclosureOverlayManager.addEnclosure(mEnclosure, setViewport, mShowAllEnclosuresLayer);
        mMapView.refresh();
    }

    private void addHistoryTrackOverlay(TrackData trackData) {
        // Decodes the track string into points, drops invalid ones, converts WGS84 to map
        // coordinates when the device uses them, and then draws a single point or a polyline. It
        // marks the history-track toggle as pressed so loadView4Device stops overwriting the track
        // panel.
        final String strCoordinates = trackData.getTrack();
        if (!UtilTools.isNullOrEmpty(strCoordinates)) {
            final List<GeoPoint> coordinates = CodeUtils.decodelinearCoordinates(strCoordinates);
            // Walking from the end lets remove(idx) run without shifting entries not yet visited.
            // Conversion happens in place for the valid points, so the list holds only map
            // coordinates afterwards.
            for (int idx = coordinates.size() - 1; idx >= 0; idx--) {
                if (!MapHelper.isValidCoordinate(coordinates.get(idx))) {
                    coordinates.remove(idx);
                } else if (mDevice.isWGS84Coordinate()) {
                    coordinates.set(idx, CoordinateConvert.fromWgs84ToBaidu(coordinates.get(idx)));
                }
            }
            if (coordinates.isEmpty()) {
                ViewUtils.toastShowShort(mActivity, "历史轨迹数据为空");
                return;
            }
            if (mBtnToggleHistoricalTrace != null) {
                mBtnToggleHistoricalTrace.setBackgroundResource(R.drawable.btn_map_oid_history_track_pressed);
                mBtnToggleHistoricalTrace.setTag(true);
            }

            // An optional TrackName extra puts a text marker at the first point, offset upward by
            // the start icon's height.
            String trackName = getIntent().getStringExtra("TrackName");
            if (!UtilTools.isNullOrEmpty(trackName)) {
                Drawable startMarker = getResources().getDrawable(R.drawable.icon_begin);
                MapHelper.addMapRemarkMarker(mMapView, trackName, trackName.length(), coordinates.get(0), 4,
                    startMarker.getIntrinsicHeight(), false);
            }
            if (mHistoryTrackOverlayManager == null) {
                mHistoryTrackOverlayManager = new PolylineOverlayManager(mMapView, mGraphicsOverlay, mCustomOverlay);
            } else {
                mHistoryTrackOverlayManager.clear(false);
            }
            if (!coordinates.isEmpty()) {
                // A single point cannot form a polyline, so it becomes a point marker and the map
                // centres on it. Two or more points become a polyline and the viewport is fitted
                // to them.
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

    private void addPoiOverlay() {
        // Create once, then clear without refresh before reloading. addPoiMarkers gets mPoi and
        // whether all POIs should show, and the single refresh follows.
        if (mPoiOverlayManager == null) {
            mPoiOverlayManager = new PoiOverlayManager(mMapView, mCustomOverlay);
        } else {
            mPoiOverlayManager.clearPois(false);
        }
        mPoiOverlayManager.addPoiMarkers(mPoi, mShowAllPoisLayer);
        mMapView.refresh();
        mMapController.setCenter(mMapView.getMapCenter());
    }

    private void addPoiGuideOverlay(boolean showTips) {
        // No guide loads without a POI. A new PoiGuideLoadTask starts only when the previous one
        // has finished, as judged by ViewUtils.isAsyncTaskCompleted with its message text.
        if (mPoi == null
            || !ViewUtils.isAsyncTaskCompleted(mActivity, mPoiGuideLoadTask, "到达指引正在加载中，请稍候...")) {
            return;
        }
        mPoiGuideLoadTask = new PoiGuideLoadTask(mPoi, showTips);
        mPoiGuideLoadTask.execute();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The hardware back key follows the same rules as the title-bar back button, so both
            // close plan lists and guidance before leaving the screen.
            if (setBackEvent()) {
                return true;
            }
            return super.onKeyDown(keyCode, event);
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        // 关闭广播监听
        if (mBroadcastReceiver != null) {
            // The receiver was registered in onCreate and the location client started in
            // initMapLocation. Both are stopped before the map view and map manager are torn down.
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

        // The accelerometer is listened to only while resumed, and only when a shake-enabled
        // screen created mSensorManager.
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
            // updateDevice only redraws the live path while the window has focus, and otherwise
            // buffers points in mRecentPathPoints. A buffer longer than what is drawn is redrawn
            // here and centred on its newest point.
            if (isRecentPathShown() && mRecentPathPoints.size() > mRecentPathOverlayManager.getPoints().size()) {
                redrawRecentPath(mRecentPathPoints, true);
            } else {
                mRecentPathOverlayManager.resumeGraphics();
            }
        }

        // These are static one-shot flags. Each is applied only when its POI or route is on this
        // map, and both are reset on every resume so later resumes do not apply them again.
        if (GlobalPreferences.KEY_POI_UPLOADIMAGEFLAG && mPoi != null) {
            TextView txtPoiName = (TextView) mLeftTopPanel.findViewById(R.id.poi_name);
            // 图片处理
            txtPoiName.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                GlobalPreferences.KEY_POI_SHOWUPLOADIMAGEFLAG ? R.drawable.poi_img : 0, 0);
            mPoi.setHasPhotos(GlobalPreferences.KEY_POI_SHOWUPLOADIMAGEFLAG);// 设置上传的照片状态
            GlobalPreferences.KEY_POI_UPLOADIMAGEFLAG = false;
            GlobalPreferences.KEY_POI_SHOWUPLOADIMAGEFLAG = false;
        }
        if (GlobalPreferences.KEY_ROUTE_UPLOADIMAGEFLAG && mRoute != null) {
            findViewById(R.id.route_img).setVisibility(
                GlobalPreferences.KEY_ROUTE_SHOWUPLOADIMAGEFLAG ? View.VISIBLE : View.GONE);
            mRoute.setImg(GlobalPreferences.KEY_ROUTE_SHOWUPLOADIMAGEFLAG);// 设置上传的照片状态
            GlobalPreferences.KEY_ROUTE_UPLOADIMAGEFLAG = false;
            GlobalPreferences.KEY_ROUTE_SHOWUPLOADIMAGEFLAG = false;
            // RouteActivity is told about the changed photo flag through its own broadcast action,
            // with the updated route attached.
            Intent intent = new Intent(RouteActivity.BROADCAST_ACTION);
            intent.putExtra("Route", mRoute);
            sendBroadcast(intent);
        }
        GlobalPreferences.KEY_POI_UPLOADIMAGEFLAG = false;
        GlobalPreferences.KEY_ROUTE_UPLOADIMAGEFLAG = false;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // The QrCodeIsShown extra turns shake handling off for this screen. Only accelerometer
        // events are considered.
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER
            && !mActivity.getIntent().getBooleanExtra("QrCodeIsShown", false)) {
            boolean shakeQrcode = false;
            switch (mMapType) {
            case MAP_TYPE_POI:
                // A POI qualifies when its type is not 1, or when it is type 1 but shared with all
                // users. Every route map qualifies. Device, track, enclosure and other maps never
                // react to shaking.
                if (mPoi != null && (mPoi.getPoiType() != 1 || mPoi.getShareLevel() == ShareSecurityLevel.AllUser)) {
                    shakeQrcode = true;
                }
                break;
            case MAP_TYPE_ROUTE:
                shakeQrcode = true;
                break;
            default:
                break;
            }

            if (shakeQrcode) {
                float values[] = event.values;
                // The check fires when any axis exceeds 18 in absolute value. Resting gravity is
                // about 9.8 on one axis, so a still phone does not trigger it, while a firm shake
                // does.
                int maxValue = 18;
                if (Math.abs(values[0]) > maxValue || Math.abs(values[1]) > maxValue
                    || Math.abs(values[2]) > maxValue) {
                    boolean result = false;
                    // A POI takes precedence over a route. Passing false means no message is shown
                    // while an earlier QR task is still running; the call just returns false.
                    if (mPoi != null) {
                        result = showPoiQrCodeDialog(mPoi, false);
                    } else if (mRoute != null) {
                        result = showRouteQrCodeDialog(mRoute, false);
                    }
                    // Vibration and closing the help dialog follow only when a new QR dialog was
                    // started. qrCodeHelpClose also stores the flag that stops the help from
                    // appearing again.
                    if (result) {
                        mVibrator.vibrate(500); // 震动500ms
                        qrCodeHelpClose();
                    }
                }
            }
        }
    }

	/**
	 * Cached child views of list_item rows. genListViewHolder fills it and stores it as the row
	 * view's tag so recycled rows skip the findViewById calls.
	 */
	private static class ListViewHolder
	{
		Button btnAction;

		Button btnIcon;

		TextView txtMainTitle;

		TextView txtSubTitle;
	}

	private void addRecentPathOverlay(List<GeoPoint> points)
	{
		try
		{
			// A null or empty list only shows a toast, and any existing overlay is left untouched.
			if (points == null || points.isEmpty())
			{
				ViewUtils.toastShowShort(mActivity, "最近轨迹不存在");
				return;
			}

			// Reuses the manager when present. One point becomes a centred marker; more become a
			// polyline with the viewport fitted to them.
			if (mRecentPathOverlayManager == null)
				mRecentPathOverlayManager = new PolylineOverlayManager(mMapView, mGraphicsOverlay, mCustomOverlay);
			else
				mRecentPathOverlayManager.clear(false);

			if (points.size() == 1)
			{
				mRecentPathOverlayManager.addPoint(points.get(0));
				mMapController.setCenter(points.get(0));
			}
			else
			{
				mRecentPathOverlayManager.addPolyline(points, true, false, false);
				MapHelper.setViewportDelayed(mMapController, points);

			}
			mMapView.refresh();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private void addRouteOverlay(MRoute route)
	{

		// A null route shows a toast and draws nothing. Otherwise the coordinates are decoded and
		// drawn with the route's markers as remarks.
		if (route == null)
		{
			ViewUtils.toastShowShort(mActivity, "路线不存在");
			return;
		}

		List<GeoPoint> points = CodeUtils.decodelinearCoordinates(route.getCoordinates());

		List<MPoiMarker> markers = route.getRouteMarkers();
		// A click handler is attached only when the route has markers. It opens the image dialog
		// only for a marker that has an uploaded image, read from the clicked view's tag.
		OnClickListener clickListener = null;
		if (markers != null && !markers.isEmpty())
		{
			clickListener = new OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					Object tag = v.getTag();
					if (tag != null && tag instanceof MPoiMarker)
					{
						MPoiMarker marker = (MPoiMarker) tag;
						if (marker.hasUploadImg())
						{

							ClickViewShowDialog clickDialog = new ClickViewShowDialog();
							clickDialog.showMarkerImgDialog(mActivity, marker);
						}
					}
				}
			};
		}

		// Reuses one manager across calls by clearing it without refresh. The viewport is fitted
		// after the refresh to the points the manager now holds.
		if (mRouteOverlayManager == null)
			mRouteOverlayManager = new PolylineOverlayManager(mMapView, mGraphicsOverlay, mCustomOverlay);
		else
			mRouteOverlayManager.clear(false);

		mRouteOverlayManager.addPolylineWithRemarks(points, true, markers, clickListener);

		mMapView.refresh();
		MapHelper.setViewportDelayed(mMapController, mRouteOverlayManager.getPoints());

	}

	private void changeCheckBoxImg(SimpleAdapter adapter, int index)
	{
		@SuppressWarnings("unchecked")
		HashMap<String, Object> map = (HashMap<String, Object>) adapter.getItem(index);
		Object img = map.get("itemRadioImg");
		if (img.equals(R.drawable.btn_radio_on))
		{
			map.put("itemRadioImg", R.drawable.btn_radio_off);
		}
		else
		{
			map.put("itemRadioImg", R.drawable.btn_radio_on);
		}
		adapter.notifyDataSetChanged();
	}

	/**
	 * 计算当前点距离GPS的距离,单位米，手机未定位返回-1
	 */
	private double calcDistance(GeoPoint point)
	{
		// Returns -1 and shows a toast when there is no fix, otherwise the distance from
		// MapHelper.getDistance. locatePoiNearest and the TextView overload treat -1 as no fix,
		// which a real distance cannot be.
		if (mCurrentPoint == null)
		{
			Toast.makeText(mActivity, "手机未定位，请稍后再试。", Toast.LENGTH_SHORT).show();
			return -1;
		}
		else
		{
			return MapHelper.getDistance(point, mCurrentPoint);
		}

	}

	/**
	 * 显示详细信息里的距离，并计算距离
	 */
	private void calcDistance(GeoPoint point, final TextView txtDistance)
	{

		// 隐藏起来的，不需要计算距离
		if (txtDistance == null || txtDistance.getVisibility() != View.VISIBLE)
			return;

		// The placeholder text is shown first. It stays if there is no fix, because the -1 case
		// returns without overwriting it.
		txtDistance.setText("距离：计算中...");

		double distance = calcDistance(point);
		if (distance == -1)
		{
			return;
		}

		// mDistance is stored before formatting so the route-search dialog can read the last
		// distance. For example, 850.25 gives "距离：大约850.3米" and 1234 gives "距离：大约1.23公里".
		mDistance = distance;
		String strDistance = "距离：大约";
		if (mDistance < 1000)
		{
			strDistance += new DecimalFormat("0.0").format(mDistance) + "米";
		}
		else
		{
			strDistance += new DecimalFormat("0.00").format(mDistance / 1000) + "公里";
		}
		txtDistance.setText(strDistance);
	}

	private void closePoiGuides()
	{
		// Does nothing without a POI. Otherwise it resets the guide toggle image, clears its tag
		// so the next tap loads the guide again, and removes the guide graphics.
		if (mPoi != null)
		{
			mImgPoiGuide.setImageDrawable(getResources().getDrawable(R.drawable.bg_settings_drag_off));
			mImgPoiGuide.setTag(null);

			removePoiGuideOverlay();
		}
	}

	private void drawEnclosure(MEnclosure enclosure)
	{
		// Drawing turns on my-location centring so the first fix moves the map to the user. It
		// also shows the drawing tips and installs a long-press overlay whose handler collects
		// corner or centre points.
		mIsCenterMyLocation = true;
		mBtnMyLocation.setTag(mIsCenterMyLocation);
		mBtnMyLocation.setBackgroundResource(R.drawable.btn_location_selected);
		MapHelper.addMyLocationOverlay(mMapView, mLocationOverlay, mLocationData);

		TextView txtTips = (TextView) findViewById(R.id.txtTopTips);
		txtTips.setText(R.string.enclosure_draw_tips);
		txtTips.setVisibility(View.VISIBLE);

		Handler handler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				// 长按地图事件
				if (msg.what == 10000)
				{
					if (msg.obj == null || !(msg.obj instanceof GeoPoint))
						return;

					if (mDrawEnclosurePoints.size() < 2)
					{
						final GeoPoint clickedPoint = (GeoPoint) msg.obj;

						mDrawEnclosurePoints.add(clickedPoint);

						// The popup with OK and cancel is inflated and added to the map on the
						// first point only. Later points just move it through
						// updatePopupViewPoint.
						if (mDrawEnclosurePopup == null)
						{

							mDrawEnclosurePopup = getLayoutInflater().inflate(R.layout.map_overlay_popup, null);
							final View btnOk = mDrawEnclosurePopup.findViewById(R.id.btnOk);
							// OK starts hidden because one point cannot form a shape.
							// updatePopupViewPoint shows it once two points exist.
							btnOk.setVisibility(View.GONE);
							btnOk.setOnClickListener(new OnClickListener()
							{
								public void onClick(View v)
								{
									// OK closes this screen and broadcasts the enclosure, whose
									// coordinates were set when the second point was added.
									finish();
									// 通知主界面，绘制完成
									BroadcastManager.syncEnclosureEdit(mActivity, mEnclosure);
								}
							});

							View btnCancel = mDrawEnclosurePopup.findViewById(R.id.btnCancel);
							btnCancel.setOnClickListener(new OnClickListener()
							{
								public void onClick(View v)
								{
									// Cancel removes the newest point and wipes the encoded
									// coordinates. With one point left, the popup moves back to it
									// and the drawn shape is cleared. With none left, the popup
									// hides and drawing starts over.
									if (mDrawEnclosurePoints.isEmpty())
									{
										return;
									}
									// 删除上次绘图标识
									mEnclosure.setCoordinates(null);
									mDrawEnclosurePoints.remove(mDrawEnclosurePoints.size() - 1);
									if (!mDrawEnclosurePoints.isEmpty())
									{
										GeoPoint lastPoint = mDrawEnclosurePoints.get(mDrawEnclosurePoints.size() - 1);
										// 标识移动到上次绘图的位置
										updatePopupViewPoint(btnOk, lastPoint);
										mMapController.setCenter(lastPoint);

										if (mEnclosureOverlayManager != null)
											mEnclosureOverlayManager.clear(true);
									}
									else
									{
										// 回到绘制最开始的状态
										mDrawEnclosurePopup.setVisibility(View.GONE);
									}
								}
							});

							mMapView.addView(mDrawEnclosurePopup, new MapView.LayoutParams(MapView.LayoutParams.WRAP_CONTENT, MapView.LayoutParams.WRAP_CONTENT, clickedPoint, MapView.LayoutParams.BOTTOM_CENTER));
						}
						else
						{

							View btnOk = mDrawEnclosurePopup.findViewById(R.id.btnOk);
							updatePopupViewPoint(btnOk, clickedPoint);
						}
						
						mDrawEnclosurePopup.setVisibility(View.VISIBLE);

						// 显示围栏
						if (mDrawEnclosurePoints.size() == 2)
						{
							ArrayList<GeoPoint> points = new ArrayList<GeoPoint>();
							// 矩形4个点
							if (mEnclosure.getShapeType() == 1)
							{
								GeoPoint pt1 = mDrawEnclosurePoints.get(0);
								GeoPoint pt2 = mDrawEnclosurePoints.get(1);

								int rw = pt2.getLatitudeE6() - pt1.getLatitudeE6();
								int rh = pt2.getLongitudeE6() - pt1.getLongitudeE6();

								points.add(pt1);
								points.add(new GeoPoint(pt1.getLatitudeE6(), pt1.getLongitudeE6() + rh));
								points.add(pt2);
								points.add(new GeoPoint(pt1.getLatitudeE6() + rw, pt1.getLongitudeE6()));
							}
							else if (mEnclosure.getShapeType() == 2)
							{
								GeoPoint centerPoint = mDrawEnclosurePoints.get(0);
								GeoPoint edgePoint = mDrawEnclosurePoints.get(1);

								points.add(centerPoint);
								// 圆形
								double radius = MapHelper.getDistance(centerPoint, edgePoint);
								// 第二个点存放半径
								points.add(new GeoPoint((int) (radius * 1000), (int) (radius * 1000)));
							}

							// The encoded shape goes on mEnclosure and is drawn without moving the
							// viewport. The OK button later sends this enclosure back.
							mEnclosure.setCoordinates(CodeUtils.encodeLinearCoordinates(points));
							addEnclosureOverlay(false);
						}
					}
				}
			}
		};

		// The long-press overlay is added to the map's overlay list with the handler that collects
		// the points.
		LongPressOverlay canvasOverlay = new LongPressOverlay(mMapView, handler);
		mMapOverlays.add(canvasOverlay);
		mMapView.refresh();
	}

	private void enterRouteGuideMode(final MKRoute route, int currentIndex)
	{
		// The plan list is hidden and the top-left panels are collapsed before the step bar is
		// shown. A null route means transit guidance, whose steps are the titled items of
		// mTransitOverlay.
		setPlanViewVisibility(false);
		hideLeftTopPanel(true);

		mStepView.setVisibility(View.VISIBLE);

		// The step display works from this field.
		mCurrentStepIndex = currentIndex;

		int stepCount;

		final ArrayList<OverlayItem> items = new ArrayList<OverlayItem>();
		if (route == null)
		{
			OverlayItem item;
			// Transit steps are the overlay items that have a non-empty title. Untitled and null
			// items are skipped, so step indices count only titled items.
			for (int i = 0; i < mTransitOverlay.size(); i++)
			{
				item = mTransitOverlay.getItem(i);
				if (item == null || UtilTools.isNullOrEmpty(item.getTitle()))
				{
					continue;
				}
				items.add(item);
			}
			// stepCount is the last valid index, not the count. For example, 5 titled items give
			// 4, so the next button enables for indices 0 to 3.
			stepCount = items.size() - 1;
		}
		else
		{
			stepCount = route.getNumSteps() - 1;
		}

		// Initial button states come from the starting index. Starting at 0 disables prev, and
		// starting at stepCount disables next.
		mBtnPrev.setEnabled(currentIndex > 0);
		// The last valid step index is stepCount. The next button is only enabled below it.
		mBtnNext.setEnabled(currentIndex < stepCount);

		// 上一步
		final int step = stepCount;
		OnClickListener prevClickListener = new OnClickListener()
		{
			public void onClick(View v)
			{
				// Prev decrements first and only redraws when the result is still 0 or more. At 0
				// it disables itself, so normal use never goes below 0.
				mCurrentStepIndex--;

				if (mCurrentStepIndex >= 0)
				{
					if (mCurrentStepIndex == 0)
					{
						mBtnPrev.setEnabled(false);
						mBtnNext.setEnabled(true);
					}
					else
					{
						mBtnPrev.setEnabled(true);
						mBtnNext.setEnabled(true);
					}

					showRouteGuideCurrentStepOnMap(route, items);
				}
			}
		};
		// 下一步
		OnClickListener nextClickListener = new OnClickListener()
		{
			public void onClick(View v)
			{
				// Next increments first and redraws only while the index is within stepCount.
				// Reaching stepCount disables next.
				mCurrentStepIndex++;

				if (mCurrentStepIndex <= step)
				{
					if (mCurrentStepIndex == step)
					{
						mBtnPrev.setEnabled(true);
						mBtnNext.setEnabled(false);
					}
					else
					{
						mBtnPrev.setEnabled(true);
						mBtnNext.setEnabled(true);
					}

					showRouteGuideCurrentStepOnMap(route, items);
				}
			}
		};

		// 注册按钮事件
		mBtnPrev.setOnClickListener(prevClickListener);
		mBtnNext.setOnClickListener(nextClickListener);

		// The exit and itinerary buttons become visible here. exitRouteGuideMode uses the exit
		// button's visibility as its sign that guidance is active.
		mBtnExitGuide.setVisibility(View.VISIBLE);
		mBtnJourney.setVisibility(View.VISIBLE);

		setBtnRouteGuideVisibility(false);

		// 显示路线面板
		showRouteGuidePanel(route);
		// 显示当前步骤
		showRouteGuideCurrentStepOnMap(route, items);
	}

	private void exitRouteGuideMode()
	{
		// Both plan-detail flags are cleared even when guidance is not active. The rest runs only
		// when the exit button is showing.
		mIsRoutePlanDetailMode = false;
		mIsTransitRoutePlanDetailMode = false;

		if (mBtnExitGuide.getVisibility() == View.VISIBLE)
		{
			mBtnExitGuide.setVisibility(View.GONE);
			mBtnJourney.setVisibility(View.GONE);
			mBtnBackList.setVisibility(View.GONE);

			mStepView.setVisibility(View.GONE);
			mRouteGuidePanel.setVisibility(View.GONE);

			removeCurrentStepRemark();

			// Restores the route-guide button, drops the transit plan list so back no longer
			// returns to it, and removes the route or transit overlay.
			setBtnRouteGuideVisibility(true);

			mRoutePlanAdapter = null;
			mRoutePlanListView.setAdapter(null);

			if (mRouteOverlay != null)
				mMapOverlays.remove(mRouteOverlay);
			if (mTransitOverlay != null)
				mMapOverlays.remove(mTransitOverlay);

			// The POI panel is redrawn without refilling its text, and its arrival guide is
			// reloaded, because route guidance closed the guide graphics.
			loadView4Poi(mPoi, false);
			addPoiGuideOverlay(false);
		}
	}

	private void findRouteGuideViews()
	{
		// Shared by POI and device maps. The back-to-list button reopens the last transit plan
		// list and the exit button leaves guidance.
		mPlanView = (View) findViewById(R.id.map_planView);
		mStepView = (View) findViewById(R.id.map_stepView);
		mRouteGuidePanel = (View) findViewById(R.id.map_routeGuidePanel);

		mRoutePlanListView = (ListView) mPlanView.findViewById(R.id.map_lvPlanList);

		mBtnBackList = (ImageButton) findViewById(R.id.btn_returnList);
		mBtnExitGuide = (ImageButton) findViewById(R.id.btn_exitGuide);
		mBtnJourney = (ImageButton) findViewById(R.id.btn_journey);
		mBtnNext = (ImageButton) findViewById(R.id.btn_nextStep);
		mBtnPrev = (ImageButton) findViewById(R.id.btn_prevStep);
		mBtnRouteGuide = (ImageButton) findViewById(R.id.btn_guide);

		mBtnBackList.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showTransitRoutePlans(null);
			}
		});
		mBtnExitGuide.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				exitRouteGuideMode();
			}
		});

	}

	/**
	 * 绑定列表项的UI控件
	 * 
	 * @return 当前绑定UI控件的ViewHolder对象
	 */
	private BaiduMapActivity.ListViewHolder genListViewHolder(View itemView)
	{
		// Returns null for a null view. Otherwise the holder is also stored as the view's tag,
		// which the adapters read when a row is recycled.
		if (itemView == null)
			return null;

		BaiduMapActivity.ListViewHolder holder = new BaiduMapActivity.ListViewHolder();
		holder.btnAction = (Button) itemView.findViewById(R.id.listItem_btnAction);
		holder.btnIcon = (Button) itemView.findViewById(R.id.listItem_btnIcon);
		holder.txtMainTitle = (TextView) itemView.findViewById(R.id.listItem_txtMainTitle);
		holder.txtSubTitle = (TextView) itemView.findViewById(R.id.listItem_txtSubTitle);

		itemView.setTag(holder);

		return holder;
	}

	/**
	 * 
	 * 获取设备当前的位置
	 */
	private GeoPoint getDeivcePoint(MDevice device)
	{
		GeoPoint geoPoint = null;

		// Returns null when the device has no GPS info or invalid coordinates, so callers skip
		// distance and centring. Degrees become E6 integers, so latitude 23.5 becomes 23500000,
		// and WGS84 devices are converted after that.
		MGpsInfo gps = device.getGpsInfo();
		if (gps != null && MapHelper.isValidCoordinate(gps.getLat(), gps.getLng()))
		{
			geoPoint = new GeoPoint((int) (gps.getLat() * 1e6), (int) (gps.getLng() * 1e6));
			if (device.isWGS84Coordinate())
				geoPoint = CoordinateConvert.fromWgs84ToBaidu(geoPoint);
		}

		return geoPoint;
	}

	private ArrayList<Object> getTransitRoutePlanItems(MKTransitRoutePlan plan)
	{
		ArrayList<Object> list = new ArrayList<Object>();

		int lat, lng;

		// Walking segments and lines are first pooled together. Their order in the plan is not
		// relied on.
		for (int i = 0; i < plan.getNumRoute(); i++)
		{
			list.add(plan.getRoute(i));
		}
		for (int i = 0; i < plan.getNumLines(); i++)
		{
			list.add(plan.getLine(i));
		}

		int endLat = 0, endLng = 0;
		// The first item is the one whose start equals the plan start exactly in E6 units. A
		// walking segment starts at getStart, and a line starts at its boarding stop.
		lat = plan.getStart().getLatitudeE6();
		lng = plan.getStart().getLongitudeE6();

		ArrayList<Object> list2 = new ArrayList<Object>();
		for (int i = 0; i < list.size(); i++)
		{
			if (list.get(i) instanceof MKRoute)
			{
				MKRoute segment = (MKRoute) list.get(i);
				GeoPoint geoPoint = segment.getStart();

				// 起点
				if (geoPoint.getLatitudeE6() == lat && geoPoint.getLongitudeE6() == lng)
				{
					list2.add(segment);
					// Removing inside the loop is safe here only because the loop breaks right
					// after the removal.
					list.remove(segment);

					endLat = segment.getEnd().getLatitudeE6();
					endLng = segment.getEnd().getLongitudeE6();
					break;
				}
			}
			else
			{
				MKLine line = (MKLine) list.get(i);
				GeoPoint geoPoint = line.getGetOnStop().pt;

				// 起点
				if (geoPoint.getLatitudeE6() == lat && geoPoint.getLongitudeE6() == lng)
				{
					list2.add(line);
					list.remove(line);

					endLat = line.getGetOffStop().pt.getLatitudeE6();
					endLng = line.getGetOffStop().pt.getLongitudeE6();
					break;
				}
			}
		}

		// When no first item matched, endLat and endLng stay 0 and an empty list is returned. The
		// same happens when the first item ends at a latitude or longitude of exactly 0.
		if (endLat == 0 || endLng == 0)
			return list2;

		// Each round appends the item whose start equals the previous end. For example, a walk
		// ending at stop A, a line boarding at A and leaving at B, and a walk from B come out in
		// that order. A round without a match stops, and leftovers are dropped.
		while (list.size() > 0)
		{
			// 如果不能后继的跟着一段，则只能中断，因为正常的路线必定都是首尾相接的
			boolean found = false;
			for (int i = 0; i < list.size(); i++)
			{

				if (list.get(i) instanceof MKRoute)
				{
					MKRoute segment = (MKRoute) list.get(i);
					GeoPoint geoPoint = segment.getStart();
					if (geoPoint.getLatitudeE6() == endLat && geoPoint.getLongitudeE6() == endLng)
					{
						list2.add(segment);
						list.remove(segment);

						endLat = segment.getEnd().getLatitudeE6();
						endLng = segment.getEnd().getLongitudeE6();
						found = true;
						break;
					}
				}
				else
				{
					MKLine line = (MKLine) list.get(i);
					GeoPoint geoPoint = line.getGetOnStop().pt;
					if (geoPoint.getLatitudeE6() == endLat && geoPoint.getLongitudeE6() == endLng)
					{
						list2.add(line);
						list.remove(line);

						endLat = line.getGetOffStop().pt.getLatitudeE6();
						endLng = line.getGetOffStop().pt.getLongitudeE6();
						found = true;
						break;
					}
				}
			}
			if (!found)
				break;
		}

		return list2;
	}

	private void hideLeftTopPanel(boolean isMiniPanel) {
		// The full panel is always hidden. isMiniPanel true hides the mini bar too, and false
		// shows it, which is how showMiniPanel collapses the panel.
		mLeftTopPanel.setVisibility(View.GONE);
		mMiniPanel.setVisibility(isMiniPanel ? View.GONE : View.VISIBLE);
	}

	/**
	 * 设置是否显示所有终端和POI图层，可从设置中读取
	 */
	private void initAllDevicePoiLayer(boolean isInit) {
		// true reads the two show-all preferences, each defaulting to true, for a single-device
		// map. false forces both on, which the combined map uses.
		if (isInit) {
			SharedPreferences preferences = PreferenceManager
					.getDefaultSharedPreferences(mActivity);
			mShowAllDevicesLayer = preferences.getBoolean(
					"settings_device_showAllDevices", true);
			mShowAllPoisLayer = preferences.getBoolean(
					"settings_device_showAllPois", true);
		} else {
			mShowAllDevicesLayer = true;
			mShowAllPoisLayer = true;
		}
	}
	
	private void initAllTypeButtons() {
		// 更多按钮
		mBtnMore.setVisibility(View.GONE);

		mBtnLayer = (ImageButton) this.findViewById(R.id.btn_mapLayer);
		mBtnLayer.setVisibility(View.VISIBLE);
		mBtnLayer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showLoadLayersDiaglog();
			}
		});

		// 查询周边POI
		View btnSearchPois = this.findViewById(R.id.btn_mapSearchPoi);
		btnSearchPois.setVisibility(View.VISIBLE);
		btnSearchPois.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each launcher checks login first and does nothing when the user is not logged
				// in. ParentCategoryId 0 opens the POI map at the top category.
				if (!UserHelper.checkLogin(mActivity)) {
					return;
				}
				Intent intent = new Intent(mActivity, PoiMapActivity.class);
				intent.putExtra("ParentCategoryId", 0);
				startActivity(intent);
			}
		});

		// 分享标注
		mBtnCollectPoint = (ImageButton) this
				.findViewById(R.id.btn_mapCollectPoint);
		mBtnCollectPoint.setVisibility(View.VISIBLE);
		mBtnCollectPoint.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!UserHelper.checkLogin(mActivity)) {
					return;
				}
				Intent intent = new Intent(mActivity, PoiMapActivity.class);
				intent.putExtra("ParentCategoryId", 0);
				intent.putExtra("IsShare", true);
				startActivity(intent);
			}
		});

		// 路线绘制
		mBtnDrawRoute = (ImageButton) this.findViewById(R.id.btn_mapDrawRoute);
		mBtnDrawRoute.setVisibility(View.VISIBLE);
		mBtnDrawRoute.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!UserHelper.checkLogin(mActivity)) {
					return;
				}
				Intent intent = new Intent(mActivity,
						RouteDrawRouteMapActivity.class);
				startActivity(intent);
			}
		});
	}

	/**
	 * 界面初始化：地图、终端
	 */
	private void initDevice() {
		// Everything here needs the Terminal extra. Without it no device buttons are wired, and
		// setBtnRouteGuideVisibility returns early for lack of a POI or device.
		mDevice = (MDevice) this.getIntent().getSerializableExtra("Terminal");
		if (mDevice != null) {
			findRouteGuideViews();// 路线规划按钮
			setBtnRouteGuideVisibility(true);
			
			mBtnShare = (ImageButton) findViewById(R.id.btn_share);
			// Sharing is offered only to the device's owner, compared by user id.
			mBtnShare.setVisibility(mMyUser.getUserId() == mDevice.getUserId() ? View.VISIBLE
					: View.GONE);
			mBtnShare.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					TerminalActivity.shareTerminal(mActivity, mDevice);

				}
			});
			
			// 管理历史数据按钮
			mBtnToggleHistoricalTrace = (ImageButton) this.findViewById(R.id.btn_showOldHistoryTrack);
			setHistoricalTraceButton();

			mBtnMore.setVisibility(View.VISIBLE);
			mBtnMore.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showMoreMenuDialog(mDevice);
				}
			});

			mBtnRecentPath = (ImageButton) this
					.findViewById(R.id.btn_showHistoryTrack);
			mBtnRecentPath.setVisibility(View.VISIBLE);
			mBtnRecentPath.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showRecentPathDiaglog(mDevice);
				}
			});

			// Reads the show-all preferences so addDeviceOverlay and addPoiOverlay know whether
			// other devices and POIs join this one.
			initAllDevicePoiLayer(true);
		}
	}
	
	/**
	 * 初始化电子围栏
	 */
	private void initEnclosure() {
		// DrawEnclosure selects drawing mode in onCreate. The enclosure panel is inflated here so
		// loadView4Enclosure can find its views later.
		mIsDrawEnclosure = this.getIntent().getBooleanExtra("DrawEnclosure", false);
		mEnclosure = (MEnclosure) getIntent().getSerializableExtra("Enclosure");
		
		mLeftTopPanel.addView(LayoutInflater.from(mActivity).inflate(
				R.layout.map_enclosure_panel, null));
	}
	
	/**
	 * 初始化轨迹回放：终端、轨迹
	 */
	public void initHistoryTrack() {
		// The same Terminal extra is read into mDevice and mTrackTerminal. mDevice drives
		// coordinate conversion and saving, and mTrackTerminal drives the panel title and
		// ownership checks.
		mDevice = (MDevice) this.getIntent().getSerializableExtra("Terminal");
		mTrackData = (TrackData) this.getIntent().getSerializableExtra(
				"TrackData");
		mTrackTerminal = (MDevice) this.getIntent().getSerializableExtra(
				"Terminal");
		
		// The track panel replaces whatever the panel held before showHistoryTrackPanel fills it
		// from mTrackData.
		mLeftTopPanel.removeAllViews();// 删除上面的panel
		mLeftTopPanel.addView(LayoutInflater.from(mActivity).inflate(
				R.layout.map_track_panel, null));
		showHistoryTrackPanel(mTrackData);
		// 更多按钮
		if (mBtnMore != null && mMapType == 3) {
			mBtnMore.setVisibility(View.GONE);
		}
		
		// 显示或不显示路线保存
		mStartAddress = mEndAddress = null;
		// Saving the track as a route is offered when the tracked device belongs to the logged-in
		// user.
		if (mTrackTerminal.getUserId() == UserHelper
				.getLoginedUserId(mActivity)) {
			showSaveRouteButton();
		}
		// 显示或不显示轨迹保存
		int trackRecordFlag = getIntent().getIntExtra(
				TrackRecordActivity.TRACK_RECORD_FLAG, -1);
		// Saving as a track record is offered only without a TRACK_RECORD_FLAG extra, meaning the
		// track was not opened from a saved record, and only for the owner.
		if ((trackRecordFlag == -1) && (mTrackTerminal.getUserId() == mMyUser.getUserId())) {
			showSaveTrackButton();
		}

		// 3 is MAP_TYPE_TRACK. Only then is the device marker shown beside the track.
		if (mMapType == 3) {
			// 显示终端图层
			addDeviceOverlay();
		}
		
		setHistoricalTraceButton();//历史轨迹按钮
		
		// Drawn last, after the buttons exist, so addHistoryTrackOverlay can mark the history
		// toggle as pressed.
		addHistoryTrackOverlay(mTrackData);
	}

	/**
	 * 初始化地图
	 */
	private void initMap() {
		// 初始化地图
		mMapController = MapHelper.initDefaultMap(mMapView);

		// 获取地图物标列表
		mMapOverlays = mMapView.getOverlays();
		// 清空地图物标
		mMapOverlays.clear();

		// 点覆盖物图层
		mGraphicsOverlay = new GraphicsOverlay(mMapView);
		// One graphics overlay is shared by all polyline, enclosure and guide managers, which is
		// why onPause can clear them all with removeAll.
		mMapOverlays.add(mGraphicsOverlay);

		// 自定义覆盖物图层
		mCustomOverlay = new CustomOverlay(mMapView) {
			@Override
			protected void onItemClick(OverlayItem item) {
			}
		};
		mMapOverlays.add(mCustomOverlay);

		// Location must start before search. initMapSearch binds the listener that
		// reverse-geocodes the positions the location client produces.
		initMapLocation();
		initMapSearch();
	}

	/**
	 * 初始化地图定位
	 */
	private void initMapLocation() {
		// 定位图层初始化
		mLocationOverlay = new MyLocationOverlay(mMapView);

		// Each fix updates the shared location data and, when the my-location overlay is on the
		// map, refreshes it and performs any pending one-shot centring.
		BDLocationListener listener = new BDLocationListener() {
			@Override
			public void onReceivePoi(BDLocation poiLocation) {
			}

			@Override
			public void onReceiveLocation(BDLocation location) {
				if (location != null && mMapView != null) {
					mLocationData.latitude = location.getLatitude();
					mLocationData.longitude = location.getLongitude();
					mLocationData.accuracy = location.getRadius();
					mLocationData.direction = location.getDerect();
					mMyLocation = location;

					GeoPoint newPoint = MapHelper.genGeoPoint(mLocationData);

					// The overlay is on the map only while the user has toggled my location on or
					// enclosure drawing added it. Otherwise the data is kept but nothing is
					// redrawn.
					if (mMapOverlays.contains(mLocationOverlay)) {
						mLocationOverlay.setData(mLocationData);
						MapHelper.refreshMap(mMapView, true);
						// 居中到我的位置
						if (mIsCenterMyLocation) {
							mMapController.animateTo(newPoint);
							mIsCenterMyLocation = false;
						}
					}

					// 坐标发生改变，重新计算距离
					if (mCurrentPoint == null
							|| mCurrentPoint.getLatitudeE6() != newPoint
									.getLatitudeE6()
							|| mCurrentPoint.getLongitudeE6() != newPoint
									.getLongitudeE6()) {

						// Distances are recomputed only when the point moves in E6 units, so a fix
						// that rounds to the same point costs nothing. The cached address is
						// dropped because it described the old point.
						mCurrentPoint = newPoint;
						// 清空定位地址
						mMKAddrInfo = null;
						// 地图终端距离
						if (mMapType == 1 && mDevice != null) {
							// Device maps measure to the device's last fix and POI maps to the
							// POI. The label view is found lazily because its panel may be
							// inflated after this listener is created.
							if (mTxtDistance == null) {
								mTxtDistance = (TextView) findViewById(R.id.terminal_distance);
							}
							GeoPoint devicePoint = getDeivcePoint(mDevice);
							if (devicePoint != null) {
								calcDistance(devicePoint, mTxtDistance);
							}
						} else if (mMapType == 2 && mPoi != null) {
							if (mTxtDistance == null) {
								mTxtDistance = (TextView) findViewById(R.id.poi_distance);
							}
							GeoPoint tmpp = new GeoPoint(
									(int) (mPoi.getPoiLat() * 1e6),
									(int) (mPoi.getPoiLng() * 1e6));
							calcDistance(tmpp, mTxtDistance);
						}
					}
				} else {
					// A null location clears the current point, so distance and route actions
					// report no fix until a valid one arrives.
					mCurrentPoint = null;
				}
			}
		};
		// MapHelper starts the client with this listener, and onDestroy stops the returned client.
		mLocationClient = MapHelper.startLocationClient(mActivity, listener);

		// 地图控件
		mBtnMyLocation = this.findViewById(R.id.btn_locations);
		// Tapping my location passes the button to MapHelper.toggleMyLocationClick, which manages
		// the overlay and the button state.
		mBtnMyLocation.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MapHelper.toggleMyLocationClick(mMapView, mLocationOverlay,
						mLocationData, v);
			}
		});
	}

	/**
	 * 初始化地图服务：地址解析、路线规划
	 */
	private void initMapSearch() {
		// 初始化地图服务，用于地址解析和规划路线
		if (mMKSearchListener == null) {
			// Built once. The same listener serves reverse geocoding of the phone's position and
			// the driving, transit and walking searches from the route-search dialog.
			mMKSearchListener = new MKSearchListener() {
				@Override
				public void onGetAddrResult(MKAddrInfo result, int iError) {
					// A failed lookup clears the cached address. A successful one updates the open
					// search dialog's start line and caches the result for later searches.
					if (iError != 0 || result == null) {
						// 地址解析失败
						Toast.makeText(mActivity, "未能解析本机位置地址", Toast.LENGTH_SHORT).show();
						mMKAddrInfo = null;
					} else {
						if (mGuideStartTextView != null) {
							mGuideStartTextView.setText("起点：我的位置 - " + result.strAddr);
						}
						mMKAddrInfo = result;
					}
				}

				@Override
				public void onGetPoiResult(MKPoiResult result, int iError, int totalPoiNum) {
				}

				@Override
				public void onGetPoiDetailSearchResult(int type, int iError) {
				}

				@Override
				public void onGetDrivingRouteResult(MKDrivingRouteResult result,
						int iError) {
					// The progress dialog shown by the search button is dismissed first, so every
					// outcome below closes it.
					if (mProgressDialog != null) {
						mProgressDialog.dismiss();// 关闭dialog
					}
					// 错误号 4：起点或终点地址错误
					if (iError == 4) {
						// Error 4 gets its own message; other errors or a null result get a
						// generic one.
						Toast.makeText(mActivity, "驾乘路线搜索时起点或终点错误，请重新选择。",
								Toast.LENGTH_SHORT).show();
						return;
					}
					if (iError != 0 || result == null) {
						Toast.makeText(mActivity, "未搜索到驾乘路线。", Toast.LENGTH_SHORT)
								.show();
						return;
					}
					// Driving and walking guidance always use the first route of the first plan.
					// The count cannot be below 0, so the last message is not reached in practice.
					int nPlanNum = result.getNumPlan();
					if (nPlanNum == 0) {
						Toast.makeText(mActivity, "抱歉，未找到驾乘路线方案。",
								Toast.LENGTH_SHORT).show();
					} else if (nPlanNum > 0) {
						// 显示第一路线
						showRouteGuideOnMap(result.getPlan(0).getRoute(0));
					} else {
						Toast.makeText(mActivity, "无可用的驾乘路线方案。",
								Toast.LENGTH_SHORT).show();
					}
				}

				@Override
				public void onGetTransitRouteResult(MKTransitRouteResult result,
						int iError) {
					if (mProgressDialog != null) {
						mProgressDialog.dismiss();// 关闭dialog
					}
					// 错误号 4：起点或终点地址错误
					if (iError == 4) {
						Toast.makeText(mActivity, "公交路线搜索时起点或终点错误，请重新选择。",
								Toast.LENGTH_SHORT).show();
						return;
					}
					if (iError != 0 || result == null) {
						Toast.makeText(mActivity, "未搜索到公交路线。", Toast.LENGTH_SHORT)
								.show();
						return;
					}
					// A single transit plan opens straight into guidance. Several plans open the
					// plan list so the user can choose.
					int nPlanNum = result.getNumPlan();
					if (nPlanNum == 0) {
						Toast.makeText(mActivity, "抱歉，未找到公交路线方案。",
								Toast.LENGTH_SHORT).show();
					} else if (nPlanNum == 1) {
						// 显示第一路线
						showTransitRouteOnMap(result.getPlan(0), -1);
					} else {
						ArrayList<MKTransitRoutePlan> list = new ArrayList<MKTransitRoutePlan>();
						for (int i = 0; i < nPlanNum; i++) {
							list.add(result.getPlan(i));
						}
						showTransitRoutePlans(list);
					}
				}

				@Override
				public void onGetWalkingRouteResult(
						MKWalkingRouteResult result, int iError) {
					if (mProgressDialog != null) {
						mProgressDialog.dismiss();// 关闭dialog
					}
					// 错误号 4：起点或终点地址错误
					if (iError == 4) {
						Toast.makeText(mActivity, "步行路线搜索时起点或终点错误，请重新选择。",
								Toast.LENGTH_SHORT).show();
						return;
					}
					if (iError != 0 || result == null) {
						Toast.makeText(mActivity, "未搜索到步行路线。", Toast.LENGTH_SHORT)
								.show();
						return;
					}
					int nPlanNum = result.getNumPlan();
					if (nPlanNum == 0) {
						Toast.makeText(mActivity, "抱歉，未找到步行路线方案。",
								Toast.LENGTH_SHORT).show();
					} else if (nPlanNum > 0) {
						// 显示第一路线
						showRouteGuideOnMap(result.getPlan(0).getRoute(0));
					} else {
						Toast.makeText(mActivity, "无可用的步行路线方案。",
								Toast.LENGTH_SHORT).show();
					}
				}

				@Override
				public void onGetBusDetailResult(MKBusLineResult result,
						int iError) {
				}

				@Override
				public void onGetSuggestionResult(MKSuggestionResult res,
						int arg1) {
				}

				@Override
				public void onGetShareUrlResult(MKShareUrlResult result,
						int type, int error) {
				}

			};
			// Bound to the application's map manager, which onCreate initialised before this runs.
			mMKSearch = new MKSearch();
			mMKSearch.init(MainApp.getInstance().getBMapManager(),
					mMKSearchListener);
		}
	}

	/**
	 * 界面初始化：POI地图
	 */
	private void initPoi() {
		// The controller is created even without a POI, because the share and weibo paths use it.
		// Panel, buttons and guide views are set up only when the Poi extra is present.
		mPoi = (MPoi) getIntent().getSerializableExtra("Poi");
		mPoiController = new PoiController(this);
		if (mPoi != null) {
			mLeftTopPanel.addView(LayoutInflater.from(mActivity).inflate(
					R.layout.map_poi_panel, null));
			// The same listener is used by the more button and the panel's title and name, so all
			// three open the POI menu.
			mPoiMoreOnClickListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showMoreMenuDialog(mPoi);
				}
			};

			mBtnNearest = (ImageButton) findViewById(R.id.btn_nearest);
			mBtnShare = (ImageButton) findViewById(R.id.btn_share);
			mBtnQrCode = (ImageButton) findViewById(R.id.btn_qrcode);
			mBtnPoiUploadImg = (ImageButton) findViewById(R.id.btn_poiUploadImg);
			mBtnFavorite = (ImageButton) findViewById(R.id.btn_favorite);
			mBtnPois = (ImageButton) findViewById(R.id.btn_pois);
			mImgPoiGuide = (ImageView) findViewById(R.id.poi_linemarker);
			
			findRouteGuideViews();// 路线规划按钮
			setPoiMapButtons();
		}
	}


	/**
	 * 展示路线图
	 */
	private void initRoute() {
		// A route map always has share and QR buttons. Favourite is added only for a route that
		// came from a scanned QR code.
		mRoute = (MRoute) getIntent().getSerializableExtra("Route");
		mLeftTopPanel.addView(LayoutInflater.from(mActivity).inflate(R.layout.map_route_panel, null));

		// 分享
		mBtnShare = (ImageButton) findViewById(R.id.btn_share);
		mBtnShare.setVisibility(View.VISIBLE);
		mBtnShare.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showRouteShareMenuDialog(mRoute);
			}
		});

		// 二维码
		mBtnQrCode = (ImageButton) findViewById(R.id.btn_qrcode);
		mBtnQrCode.setVisibility(View.VISIBLE);
		mBtnQrCode.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showRouteQrCodeDialog(mRoute, true);
			}
		});

		// 扫描路线信息
		if (mRoute.isFromQrCode()) {
			// 收藏此路线
			mBtnFavorite = (ImageButton) findViewById(R.id.btn_favorite);
			// Favouriting asks for confirmation and login, then sends the route concern by route
			// id.
			mBtnFavorite.setVisibility(View.VISIBLE);
			mBtnFavorite.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (UserHelper.checkLogin(mActivity)) {
						new AlertDialog.Builder(mActivity)
							.setPositiveButton("确定", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									ViewUtils.sendRouteConcern(mActivity, mRoute.getRouteId());
								}
							})
							.setNegativeButton("取消", null)
							.setTitle(R.string.prompt)
							.setMessage("确定要收藏吗?")
							.show();
					}
				}
			});
		}

		// 更多
		mRouteMoreOnClickListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				showMoreMenuDialog(mRoute);
			}
		};
		mBtnMore.setVisibility(View.VISIBLE);
		mBtnMore.setOnClickListener(mRouteMoreOnClickListener);

		// 提示二维码怎么使用。
		qrCodeHelpOpen();

		// 初始化震动相关传感器
		initVibrateSensor();

		ImageUtil.resetGlobalPreferencesImgCache();
	}

	/**
	 * 初始化震动传感器
	 */
	private void initVibrateSensor() {
		// Both services are fetched once and reused. mSensorManager being non-null is what makes
		// onResume register the shake listener.
		if (mVibrator == null) {
			mVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		}

		if (mSensorManager == null) {
			mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		}
	}

	/**
	 * 初始化视图中的控件
	 */
	private void initWidget() {
		// A fresh fix is requested because WidgetTask waits for mLocationData to change.
		mLocationClient.requestLocation();
		// The widget hands over the location it shows; it is the fix that the save dialog saves.
		com.prirevan.hhlt.data.ISetData.MyLocationData widgetLocation = (com.prirevan.hhlt.data.ISetData.MyLocationData)
			getIntent().getSerializableExtra(ZainaliWidgetProvider.MY_LOCATION_DATA);
		if (widgetLocation != null) {
			mMyLocation = new BDLocation();
			mMyLocation.setLatitude(Double.parseDouble(widgetLocation.getLatitude()));
			mMyLocation.setLongitude(Double.parseDouble(widgetLocation.getLongitude()));
			mMyLocation.setLocType(widgetLocation.getLocType());
			mMyLocation.setAltitude(widgetLocation.getAltitude());
			mLocationData.latitude = mMyLocation.getLatitude();
			mLocationData.longitude = mMyLocation.getLongitude();
		}

		// 分享的小工具有数据，执行后台访问。
		if (UserHelper.checkLogin(this)){
			// Only a logged-in user gets the waiting task and the save dialog. Otherwise the map
			// is left without it.
			mBtnMore.setVisibility(View.GONE);
			new WidgetTask(this).execute();
		}
	}

	/**
	 * 判断是否处于历史轨迹展示状态
	 * 
	 * @return
	 */
	private boolean isHistoricalTraceButtonPressed() {
		// The toggle's tag is the state: addHistoryTrackOverlay sets it to true and
		// removeHistoryTrackOverlay clears it. A null button means the screen has no history
		// toggle.
		return mBtnToggleHistoricalTrace != null && mBtnToggleHistoricalTrace.getTag() != null;
	}

	/**
	 * 判断是否处于最近路径展示的状态
	 * 
	 * @return
	 */
	private boolean isRecentPathShown() {
		// True only on screens with the recent-path button and a mode of 0 or more. updateDevice
		// checks it before extending the live path.
		return mBtnRecentPath != null && mRecentPathMode >= 0;
	}


	/**
	 * 载入设备。
	 * 
	 * @param setZoom
	 */
	private void loadDevice(boolean setZoom) {
		// With no device this still builds an empty device layer, which may show all devices when
		// that layer is on.
		if (mDevice != null) {
			loadView4Device(mDevice, false);
			setDeviceCenter(mDevice, setZoom);
		}

		// 添加设备到地图。
		addDeviceOverlay();
	}

	/**
	 * 载入终端和POI.
	 */
	private void loadDeviceAndPoi() {
		// The combined map starts at the default point and zoom 12. Once devices and POIs are
		// drawn, the viewport is fitted to all their points.
		initAllDevicePoiLayer(false);

		mMapController.setCenter(GlobalPreferences.DEFAULT_MAP_POINT);
		mMapController.setZoom(12);

		// 载入设备。
		loadDevice(false);

		// 载入POI。
		loadView4Poi(mPoi, true, true);

		List<GeoPoint> points = new ArrayList<GeoPoint>();
		// mCustomOverlay is created in initMap before this runs, so both managers' points are
		// always collected. Both managers exist by then, because loadDevice and loadView4Poi each
		// add their overlay.
		if (mCustomOverlay != null) {
			points.addAll(mDeviceOverlayManager.getPoints());
			points.addAll(mPoiOverlayManager.getPoiPoints());
		}
		MapHelper.setViewportDelayed(mMapController, points);
	}

	/**
	 * 显示地图上圈中的设备。
	 * 
	 * @param device
	 */
	private void loadView4Device(final MDevice device, boolean addView) {
		// Skipped while a history track is shown, so the track panel is not replaced by the device
		// panel. The panel is inflated again when forced or when the container is empty.
		if (device != null && !isHistoricalTraceButtonPressed()) {
			if (addView || mLeftTopPanel.getChildCount() == 0) {
				mLeftTopPanel.removeAllViews();
				mLeftTopPanel.addView(LayoutInflater.from(mActivity).inflate(R.layout.map_device_panel, null));
			}

			if (mTxtDistance == null) {
				mTxtDistance = (TextView) findViewById(R.id.terminal_distance);
			}

			// Saving the device's position as a POI needs login and a valid fix. The new POI has
			// an empty name and the fix's address and coordinates.
			mLeftTopPanel.findViewById(R.id.btn_savepoi).setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// 将设备地址另存为POI设备地址
					if (mDevice != null && UserHelper.checkLogin(mActivity)) {
						MGpsInfo gpsInfo = mDevice.getGpsInfo();
						if (gpsInfo != null && MapHelper.isValidCoordinate(gpsInfo.getLat(), gpsInfo.getLng())) {
							MPoi poi = new MPoi();
							poi.setPoiName("");
							poi.setPoiAddress(gpsInfo.getAddress());
							poi.setPoiLat(gpsInfo.getLat());
							poi.setPoiLng(gpsInfo.getLng());

							new PoiManager(mActivity).addPoi(poi, false);
						} else {
							Toast.makeText(mActivity, "设备位置非法.不能存为地址点", Toast.LENGTH_SHORT).show();
						}
					}
				}
			});

			// 显示面板
			showLeftTopPanel();

			// 终端面板初始化
			final TextView txtName = (TextView) findViewById(R.id.terminal_info_title);
			TextView txtDate = (TextView) findViewById(R.id.terminal_info_time);
			TextView txtTime = (TextView) findViewById(R.id.terminal_info_time_val);
			TextView txtSpeed = (TextView) findViewById(R.id.terminal_info_speed_val);
			TextView txtAddress = (TextView) findViewById(R.id.terminal_info_addr);

			// 最小化
			findViewById(R.id.imgFullScreen).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					showMiniPanel(device.getNickName());
				}
			});

			// 设置居中
			txtName.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					setDeviceCenter(device, true);
				}
			});

			// 关闭按钮
			findViewById(R.id.terminal_info_close).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					hideLeftTopPanel(true);
				}
			});

			// 设备当前状态
			TextView txtState = (TextView) findViewById(R.id.terminal_info_state_val);
			// State text is built from the device's last state and online flag by
			// MGpsInfo.getOnlineStateName.
			txtState.setText(MGpsInfo.getOnlineStateName(device.getLastState(), device.getOnline()));

			// 设备名称
			String nickName = StringTrimUtils.trim(device.getNickName(), 14);
			// Names are trimmed to 14 by StringTrimUtils so they fit in the panel title.
			txtName.setText(nickName);

			// 更新设备距离
			MGpsInfo gpsInfo = device.getGpsInfo();
			if (gpsInfo != null) {
				// 设备地址点
				GeoPoint devicePoint = getDeivcePoint(device);

				// 更新距离
				if (devicePoint != null) {
					// No fix yet shows a fixed text instead of calling calcDistance, which would
					// otherwise toast. Later fixes fill it in through the location listener.
					if (mCurrentPoint != null) {
						calcDistance(devicePoint, mTxtDistance);
					} else {
						mTxtDistance.setText("距离：无法计算");
					}
				}

				// 日期、时间
				txtDate.setText(gpsInfo.getUpTime().split(" ")[0]);
				// The upload time is split on a space, so a value "date time" puts the date part
				// and the time part on separate labels. A value without a space would have no
				// second part.
				txtTime.setText(gpsInfo.getUpTime().split(" ")[1]);
				txtSpeed.setText(String.valueOf(gpsInfo.getSpeed()));

				if (!UtilTools.isNullOrEmpty(gpsInfo.getAddress())) {
					// Mode types other than 0 prefix the address with the current state name. Mode
					// type 0 uses the previous state name instead.
					if (device.getTerminalModeType() != 0) {
						txtAddress.setText("[" + MGpsInfo.getStateName(gpsInfo.getState()) + "]" + gpsInfo.getAddress());
					} else if (device.getGpsInfo() != null) {
						txtAddress.setText("[" + MGpsInfo.getPrevStateName(device.getGpsInfo().getPrevState())
								+ "]" + device.getGpsInfo().getAddress());
					}
				}
			}
		}
	}

	private void loadView4Enclosure(final MEnclosure enclosure) {
		// Fills the enclosure panel, draws the enclosure and any devices inside it, and fits the
		// view to all of them. Finally it asks the server for the current valid devices.
		if (enclosure != null) {
			mBtnMore.setVisibility(View.GONE);

			View btnEnclosureApps = findViewById(R.id.btnEnclosureApps);
			btnEnclosureApps.setVisibility(View.VISIBLE);
			btnEnclosureApps.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (UserHelper.checkLogin(mActivity)) {
						Intent intent = new Intent(mActivity, EnclosureAppsActivity.class);
						intent.putExtra("Initiator", enclosure);
						mActivity.startActivity(intent);
					}
				}
			});

			showLeftTopPanel();

			LinearLayout container = mLeftTopPanel;

			// 我的围栏
			TextView txtTitle = (TextView) container.findViewById(R.id.txtTopTitle);
			txtTitle.setText("我的围栏");

			// 用户头像
			ImageView imgUserAvatar = (ImageView) container.findViewById(R.id.imgUserAvatar);
			ImageUtil.setUserAvatar(imgUserAvatar, enclosure.getUserAvatar(), enclosure.getIsCustomAvatar());

			// 围栏名称
			TextView txtEnclosureName = (TextView) container.findViewById(R.id.txtEnclosureName);
			txtEnclosureName.setText(enclosure.getEnclosureName());

			// 围栏简介
			String desc = enclosure.getDescription();
			TextView txtDesc = (TextView) container.findViewById(R.id.txtDescription);
			if (!UtilTools.isNullOrEmpty(desc)) {
				txtDesc.setText(desc);
			} else {
				txtDesc.setVisibility(View.GONE);
			}

			// 关闭按钮
			container.findViewById(R.id.imgClose).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					hideLeftTopPanel(true);
				}
			});

			// 最小化
			container.findViewById(R.id.imgCollapse).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					showMiniPanel(enclosure.getEnclosureName());
				}
			});

			// 围栏
			addEnclosureOverlay(false);

			// 合并围栏和设备的集合
			List<GeoPoint> points = new ArrayList<GeoPoint>();
			// Enclosure points and device points are merged so one viewport covers both.
			points.addAll(mEnclosureOverlayManager.getPoints());

			// 围栏内的设备。
			List<MDevice> devices = enclosure.getValidDevices();
			if (devices != null && !devices.isEmpty()) {
				addDeviceOverlay();
				points.addAll(mDeviceOverlayManager.getPoints());
			}

			// 按照PIN地址集合中的点设置地图的缩放级别和中心点
			MapHelper.setViewportDelayed(mMapController, points);
			// the enclosure's valid devices as the server knows them now
			updateEnclosureValidDevices(enclosure);
		}
	}

	/**
	 * 显示地图上的POI.
	 * 
	 * @param poi
	 */
	private void loadView4Poi(MPoi poi, boolean fillView) {
		// Keeps the two-argument call sites, always centring on the POI.
		loadView4Poi(poi, fillView, true);
	}

	private void loadView4Poi(final MPoi poi, boolean fillView, boolean locatedOnMap) {
		// A new POI replaces mPoi before anything reads it. Whether or not the POI is null, the
		// POI layer is rebuilt at the end.
		if (poi != null) {
			if (mPoi != poi) {
				mPoi = poi;
			}
			if (mTxtDistance == null)
				mTxtDistance = (TextView) findViewById(R.id.poi_distance);

			showLeftTopPanel();

			LinearLayout container = mLeftTopPanel;

			// false is passed when a broadcast updated the POI's fields, so the map keeps its
			// position.
			if (locatedOnMap) {
				setPoiCenter(poi);
			}

			if (fillView) {
				// 地址类型(区分设备 还是 分享的点)
				TextView txtTitle = (TextView) container.findViewById(R.id.poi_info_title);

				// 地址名称
				TextView txtName = (TextView) container.findViewById(R.id.poi_name);

				// 地址
				TextView txtAddress = (TextView) container.findViewById(R.id.poi_info_addr);

				// 地址描述
				TextView txtDescription = (TextView) container.findViewById(R.id.poi_info_remark);

				// 关闭按键
				container.findViewById(R.id.poi_info_close).setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						hideLeftTopPanel(true);
					}
				});

				// 最小化按钮
				container.findViewById(R.id.poi_info_resize).setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						showMiniPanel(poi.getPoiName());
					}
				});

				// 距离
				mTxtDistance.setVisibility(poi.isCategory() ? View.GONE : View.VISIBLE);
				// Categories hide the distance. For a single POI it is computed only when a fix
				// exists; otherwise the location listener fills it in later.
				if (mCurrentPoint != null && mTxtDistance.getVisibility() == View.VISIBLE) {
					int poiLat = (int) (poi.getPoiLat() * 1E6);
					int poiLng = (int) (poi.getPoiLng() * 1E6);
					GeoPoint point = new GeoPoint(poiLat, poiLng);
					calcDistance(point, mTxtDistance);
				}

				// 描述信息
				String description = poi.getPoiDescription();
				if (UtilTools.isNullOrEmpty(description)) {
					txtDescription.setVisibility(View.GONE);
				} else {
					txtDescription.setVisibility(View.VISIBLE);
					txtDescription.setText(poi.getPoiDescription());
				}

				String poiTitle; // 地址分类
				// 我分享的地址
				if (poi.getCreatorId() == mMyUser.getUserId()) {
					// Own POIs show the user's avatar and title; others show the creator's name
					// and avatar.
					poiTitle = "我的地址点";
					ImageView imgUserAvatar = (ImageView) container.findViewById(R.id.useravatar);
					ImageUtil.setUserAvatar(imgUserAvatar, mMyUser.getUserAvatar(), mMyUser.getIsCustomAvatar());
				} else {
					poiTitle = poi.getCreatorName() + "分享的地址点";
					ImageView imgUserAvatar = (ImageView) container.findViewById(R.id.useravatar);
					ImageUtil.setUserAvatar(imgUserAvatar, poi.getUserAvatar(), poi.getIsCustomAvatar());
				}
				txtTitle.setText(poiTitle);
				txtTitle.setOnClickListener(mPoiMoreOnClickListener);

				// 地址
				String address = poi.getPoiAddress();
				if (UtilTools.isNullOrEmpty(address)) {
					txtAddress.setVisibility(View.GONE);
				} else {
					txtAddress.setText(address);
					txtAddress.setVisibility(View.VISIBLE);
				}

				// 地址名称
				txtName.setText(poi.getPoiName());
				txtName.setOnClickListener(mPoiMoreOnClickListener);
				// The photo icon is added here but never removed. onResume updates it after an
				// upload.
				if (poi.getHasPhotos()) {
					txtName.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.poi_img, 0);
				}
				
				// 设置定位、导航按钮
				setPoiGuideButton(poi);
			}
		}

		// 添加POI图层.
		addPoiOverlay();
	}

	/**
	 * 展示路线。
	 * 
	 * @param route
	 */
	private void loadView4Route(final MRoute route) {
		if (route != null) {
			// Fills the route panel from the route. The title tap refits the viewport to the drawn
			// route, and the route is drawn last.
			showLeftTopPanel();

			LinearLayout container = mLeftTopPanel;

			// Reads mRoute rather than the route argument. The two are the same object on the
			// onCreate and broadcast paths.
			if (mRoute.getImg()) {
				View route_img = container.findViewById(R.id.route_img);
				route_img.setVisibility(View.VISIBLE);
			}

			// 路线创建者名称
			TextView txtTitle = (TextView) container.findViewById(R.id.routeMapBox_txtTitle);
			ImageView imgUserAvatar = (ImageView) container.findViewById(R.id.routeMapBox_imgUserAvatar);
			if (route.getIsOwned()) {
				txtTitle.setText("我的路线");
			} else {
				txtTitle.setText(route.getCreatorName() + "分享的路线");
			}

			txtTitle.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mRouteOverlayManager != null) {
						MapHelper.setViewport(mMapController, mRouteOverlayManager.getPoints());
					}
				}
			});

			// 路线创建者头像
			String userAvatar = getIntent().getStringExtra("UserAvatar");
			boolean isCustomAvatar = getIntent().getBooleanExtra("IsCustomAvatar", false);
			ImageUtil.setUserAvatar(imgUserAvatar, userAvatar, isCustomAvatar);

			// 总长度
			float totalDistance = route.getTotalDistance();
			String sTotalDistance;
			// Shorter routes show the float as is, so 850 shows as "850.0 m". Longer ones show two
			// decimals in km, so 2500 shows as "2.50 km".
			if (totalDistance < 1000) {
				sTotalDistance = totalDistance + " m";
			} else {
				DecimalFormat df = new DecimalFormat("0.00");
				sTotalDistance = df.format(totalDistance / 1000) + " km";
			}
			TextView txtTotalDistance = (TextView) container.findViewById(R.id.routeMapBox_txtTotalDistance);
			txtTotalDistance.setText("总长：" + sTotalDistance);
			TextView txtRouteName = (TextView) container.findViewById(R.id.routeMapBox_routeName);
			txtRouteName.setText(route.getRouteName());
			txtRouteName.setOnClickListener(mRouteMoreOnClickListener);
			// 起点
			TextView txtOriginName = (TextView) container.findViewById(R.id.routeMapBox_txtOriginName);
			txtOriginName.setText("起点：" + route.getOriginName());

			// 终点
			TextView txtDestinationName = (TextView) container.findViewById(R.id.routeMapBox_txtDestinationName);
			txtDestinationName.setText("终点：" + route.getDestinationName());

			// 描述
			String description = route.getDescription();
			// A literal "null" description is blanked like a real null, so the panel never shows
			// that word.
			if (description == null || description.equals("null")) {
				description = "";
			}
			TextView txtDescription = (TextView) container.findViewById(R.id.routeMapBox_txtDescription);
			txtDescription.setText("描述：" + description);

			// 关闭吧
			container.findViewById(R.id.routeMapBox_imgClose).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					hideLeftTopPanel(true);
				}
			});

			// 缩小面板
			container.findViewById(R.id.routeMapBox_imgResize).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					showMiniPanel(route.getRouteName());
				}
			});

			// 添加路线覆盖物到地图。
			addRouteOverlay(route);
		}
	}

	private void locatePoiNearest(MPoi categoryPoi) {
		// Only a category with child POIs can be searched. The nearest child is found by a linear
		// scan of calcDistance values and selected on the POI layer.
		List<MPoi> poiList = categoryPoi.getPoiList();
		if (!categoryPoi.isCategory() || poiList == null || poiList.isEmpty()) {
			Toast.makeText(mActivity, "不是地址分类或分类下没有地址,无法定位离我最近的地址。", Toast.LENGTH_SHORT).show();
			return;
		}

		if (mCurrentPoint != null) {
			MPoi nearestPoi = null;
			double minDistance = -1;

			for (MPoi poi : poiList) {
				GeoPoint currentPoint = new GeoPoint((int) (poi.getPoiLat() * 1E6), (int) (poi.getPoiLng() * 1E6));
				double tempDistance = calcDistance(currentPoint);
				// -1 means calcDistance found no fix. The check on mCurrentPoint above makes that
				// unlikely, and the scan stops if it happens.
				if (tempDistance == -1)
					break;
				if (minDistance == -1 || minDistance > tempDistance) {
					minDistance = tempDistance;
					nearestPoi = poi;
				}
			}

			if (nearestPoi != null) {
				// The selected marker's point is used for the animation, so the map moves to where
				// the layer drew the POI.
				PoiOverlayManager.PoiOverlayItem poiItem = mPoiOverlayManager.updatePoiMarkerSelected(nearestPoi.getPoiId());
				mMapController.animateTo(poiItem.getPoint());
			}

		} else {
			Toast.makeText(mActivity, "手机未定位，请稍候再定位离我最近的地址。", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * 点击关闭，关闭Q &A.
	 */
	private void qrCodeHelpClose() {
		// The stored flag is checked by qrCodeHelpOpen, so once the user dismisses the help or a
		// shake succeeds it never opens again.
		mSharedPreferences.edit().putBoolean("IKnowQrcodehelper", true).commit();
		if (mQrHelperDialog != null) {
			mQrHelperDialog.dismiss();
		}
	}

	private void qrCodeHelpOpen() {
		// Shows a full-screen translucent dialog with the help image until the flag is stored.
		// Tapping the image closes it.
		if (!mSharedPreferences.getBoolean("IKnowQrcodehelper", false)) {
			mQrHelperDialog = new Dialog(BaiduMapActivity.this, R.style.Theme_Translucent);
			View view = LayoutInflater.from(BaiduMapActivity.this).inflate(R.layout.qrcode_helper, null);
			ImageView mQrhelper = (ImageView) view.findViewById(R.id.img);
			mQrhelper.setBackgroundResource(R.drawable.qrcode_helper);
			mQrhelper.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					qrCodeHelpClose();
				}
			});
			if (view != null) {
				LayoutParams params = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
				mQrHelperDialog.addContentView(view, params);
				mQrHelperDialog.show();
			}
		}
	}

	/**
	 * An empty list is ignored. Otherwise the path is drawn from scratch and the list is cleared
	 * afterwards, so onResume's size check sees an empty buffer once it has been drawn.
	 */
	private void redrawRecentPath(List<GeoPoint> pathPoints, boolean centerLastPoint) {
		if (!pathPoints.isEmpty()) {
			if (mRecentPathOverlayManager == null) {
				mRecentPathOverlayManager = new PolylineOverlayManager(mMapView, mGraphicsOverlay, mCustomOverlay);
			} else {
				mRecentPathOverlayManager.clear(false);
			}

			// Called after clear(false) so the overlay is also cleared with a refresh before the
			// new line is added.
			removeRecentPathOverlay();

			if (pathPoints.size() == 1) {
				mRecentPathOverlayManager.addPoint(pathPoints.get(0));
			} else {
				mRecentPathOverlayManager.addPolyline(pathPoints, true, false, false);
			}

			mMapView.refresh();

			if (centerLastPoint) {
				// onResume passes true to follow the newest point. updateDevice passes false
				// because it already moves the device marker.
				mMapController.setCenter(pathPoints.get(pathPoints.size() - 1));
			}

			pathPoints.clear();
		}
	}

	private void registerBroadcastReceiver() {
		mBroadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				try {
					// Broadcasts are ignored while logged out, and any exception inside is caught
					// and printed so a bad intent cannot crash the screen.
					if (UserHelper.isLogin(mActivity)) {
						int broadcastType = intent.getIntExtra("BroadcastType", -1);
						MPoi poi;
						switch (broadcastType) {
							// Type 10 refreshes the shown device and the enclosure's valid
							// devices; each call returns at once when its object is null.
							case 10:
								updateDevice(mDevice);
								updateEnclosureValidDevices(mEnclosure);
								break;
							case 11:
								updateDevices(intent);
								break;
							case 12:
								// Type 12 copies five editable fields from the broadcast POI into
								// mPoi, keeping the same object. It then redraws the panel without
								// recentring.
								if (mPoi != null) {
									poi = (MPoi) intent.getSerializableExtra("Poi");
									if (poi != null) {
										mPoi.setPoiAddress(poi.getPoiAddress());
										mPoi.setPoiCategory(poi.getPoiCategory());
										mPoi.setPoiDescription(poi.getPoiDescription());
										mPoi.setPoiName(poi.getPoiName());
										mPoi.setShareLevel(poi.getShareLevel());
										loadView4Poi(mPoi, true, false);
									}
								}
								break;
							case 13:
								// Type 13 reloads the arrival guide, for example after it was
								// edited on another screen.
								if (mPoi != null) {
									addPoiGuideOverlay(false);
								}
								break;
							case 14:
								// Type 14 fetches the route again by id on a background thread,
								// stores it in the database, then replaces mRoute and redraws on
								// the UI thread. It is skipped without a network.
								if (mRoute != null && NetManager.isNetworkAvailable(mActivity)) {
									final MRoute currentRoute = mRoute;
									new AsyncTask<Void, Void, MRoute>() {
										@Override
										protected MRoute doInBackground(Void... params) {
											MRoute fetched = null;
											try {
												String json = mRestHelper.getRestGetResult("RouteService/GetRouteById/" + currentRoute.getRouteId());

												if (!UtilTools.isNullOrEmpty(json)) {
													fetched = JsonHelper.parseObject(json, MRoute.class);
													DBHelper.getInstance(mActivity).addRoute(fetched, null);
												}
											} catch (Exception e) {
												e.printStackTrace();
											}
											return fetched;
										}

										@Override
										protected void onPostExecute(MRoute result) {
											try {
												if (result != null) {
													mRoute = result;

													BroadcastManager.syncRouteItem(mActivity, result);

													loadView4Route(mRoute);
												}
											} catch (Exception e) {
												e.printStackTrace();
											}
										}
									}.execute();
								}
								break;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};

		// Registered in onCreate and unregistered in onDestroy.
		IntentFilter filter = new IntentFilter(BROADCAST_ACTION);
		registerReceiver(mBroadcastReceiver, filter);
	}

	/**
	 * 删除站点标记
	 */
	private void removeCurrentStepRemark() {
		// The view is removed but the field keeps its value. Later removals of the same marker are
		// harmless repeats.
		if (mCurrentStepMarker != null) {
			mMapView.removeView(mCurrentStepMarker.Views);
			mMapView.refresh();
		}
	}

	/**
	 * 删除地图上的历史轨迹标记
	 */
	private void removeHistoryTrackOverlay() {
		// Clearing the tag returns isHistoricalTraceButtonPressed to false. That lets
		// loadView4Device, called with forced inflation, bring back the device panel the track
		// panel replaced.
		if (mBtnToggleHistoricalTrace != null) {
			mBtnToggleHistoricalTrace.setBackgroundResource(R.drawable.btn_map_oid_history_track_default);
			mBtnToggleHistoricalTrace.setTag(null);
		}

		if (mHistoryTrackOverlayManager != null) {
			mHistoryTrackOverlayManager.clear(true);
		}

		loadView4Device(mDevice, true);
	}

	/**
	 * 删除地图上POI的导航标记
	 */
	private void removePoiGuideOverlay() {
		if (mPoiOverlayManager != null) {
			mPoiOverlayManager.clearPoiGuide(mGraphicsOverlay, true);
		}
	}

	private void removeRecentPathOverlay() {
		if (mRecentPathOverlayManager != null) {
			mRecentPathOverlayManager.clear(true);
		}

	}

	private boolean setBackEvent() {
		// Only POI and device maps handle back. The checks run in order: transit detail, driving
		// or walking detail, open plan list, active guidance, and finally returning from a POI to
		// its category.
		boolean poiMapType = mMapType == 2;
		boolean deviceMapType = mMapType == 1;
		boolean handle = poiMapType || deviceMapType;

		if (handle) {
			if (mIsTransitRoutePlanDetailMode) {
				showTransitRoutePlans(null);
			} else if (mIsRoutePlanDetailMode) {
				mIsRoutePlanDetailMode = false;
				setPlanViewVisibility(false);
			} else if (mPlanView != null && mPlanView.getVisibility() == View.VISIBLE) {
				setPlanViewVisibility(false);
			} else if (mBtnExitGuide != null && mBtnExitGuide.getVisibility() == View.VISIBLE) {
				exitRouteGuideMode();
			} else if (poiMapType && mPoi.getPoiCategory() > 0) {
				MPoi category = (MPoi) getIntent().getSerializableExtra("Poi");

				if (category.isCategory()) {
					loadView4Poi(category, true);
					setPoiMapButtons();
				} else {
					handle = false;
				}
			} else {
				handle = false;
			}
		}

		return handle;
	}

	private void setBtnRouteGuideVisibility(boolean visible) {
		// Does nothing on maps with neither POI nor device. Categories never get the button, since
		// they have no single destination.
		boolean isPoi = mPoi != null;

		if (!isPoi && mDevice == null) {
			return;
		}

		if (isPoi && mPoi.isCategory()) {
			mBtnRouteGuide.setVisibility(View.GONE);
		} else {
			mBtnRouteGuide.setVisibility(visible ? View.VISIBLE : View.GONE);
		}

		OnClickListener ocl = null;
		// A listener is built only while the button is visible. A hidden button gets null, which
		// clears any earlier listener.
		if (mBtnRouteGuide.getVisibility() == View.VISIBLE) {
			final boolean isPoiTarget = isPoi;
			ocl = new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mCurrentPoint == null) {
						Toast.makeText(mActivity, "手机未定位，请稍后再试。", Toast.LENGTH_SHORT).show();
					} else {
						MKPlanNode startNode = new MKPlanNode();
						startNode.pt = mCurrentPoint;

						// Without a cached address the start is named by a placeholder and a
						// reverse geocode is started. Its result updates mGuideStartTextView once
						// the dialog is open.
						if (mMKAddrInfo != null) {
							startNode.name = mMKAddrInfo.strAddr;
						} else {
							startNode.name = "地址解析中...";
							mMKSearch.reverseGeocode(mCurrentPoint);
						}

						MKPlanNode endNode = new MKPlanNode();

						// The destination is the POI's coordinates, or the device's last fix for
						// device maps.
						if (isPoiTarget) {
							endNode.name = mPoi.getPoiName();
							endNode.pt = new GeoPoint((int) (mPoi.getPoiLat() * 1E6), (int) (mPoi.getPoiLng() * 1E6));
						} else {
							endNode.name = mDevice.getNickName();

							endNode.pt = getDeivcePoint(mDevice);
						}

						showRouteSearchDialog(startNode, endNode);
					}
				}
			};
		}

		mBtnRouteGuide.setOnClickListener(ocl);
	}

	private void setDeviceCenter(MDevice device, boolean setZoom) {
		// The point comes from mDevice rather than the device argument. Nothing moves when there
		// is no valid fix, and setZoom also sets DEFAULT_MAP_ZOOM.
		GeoPoint devicePoint = getDeivcePoint(mDevice);
		if (devicePoint != null) {
			mMapController.setCenter(devicePoint);

			if (setZoom) {
				mMapController.setZoom(GlobalPreferences.DEFAULT_MAP_ZOOM);
			}
		}
	}

	private void setHistoricalTraceButton() {
		if (mBtnToggleHistoricalTrace != null) {
			mBtnToggleHistoricalTrace.setVisibility(View.VISIBLE);
			// The button toggles by its tag: with a track shown it removes it, and otherwise it
			// opens the history-track dialog. Ownership is passed so the dialog can tell owners
			// from followers.
			mBtnToggleHistoricalTrace.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (v.getTag() != null) {
						removeHistoryTrackOverlay();
					} else {
						new TerminalController(mActivity).showHistoryTrackDialog(mDevice, mDevice.getUserId() == mMyUser.getUserId());
					}
				}
			});
		}
	}

	private void setPlanViewVisibility(boolean showPlanView) {
		// The main map and the plan list replace each other. Closing the list offers the
		// back-to-list button only when a transit plan list with entries exists.
		if (showPlanView) {
			mMainView.setVisibility(View.GONE);
			mPlanView.setVisibility(View.VISIBLE);
		} else {
			mPlanView.setVisibility(View.GONE);
			mMainView.setVisibility(View.VISIBLE);

			if (mRoutePlanAdapter != null && !mRoutePlanAdapter.isEmpty()) {
				mBtnBackList.setVisibility(View.VISIBLE);
			}
		}
	}

	public void setPoiCenter(MPoi poi) {
		// A category fits the viewport to its children's points, and an empty or null list leaves
		// the map unchanged. A single POI is centred without changing the zoom.
		if (poi.isCategory()) {
			List<MPoi> children = poi.getPoiList();

			if (children != null && !children.isEmpty()) {
				List<GeoPoint> points = new ArrayList<GeoPoint>();

				for (MPoi child : children) {
					points.add(new GeoPoint((int) (child.getPoiLat() * 1E6), (int) (child.getPoiLng() * 1E6)));
				}

				MapHelper.setViewportDelayed(mMapController, points);
			}
		} else {
			GeoPoint geoPoint = new GeoPoint((int) (poi.getPoiLat() * 1E6), (int) (poi.getPoiLng() * 1E6));
			mMapController.setCenter(geoPoint);
		}
	}

	private void setPoiGuideButton(MPoi poi) {
		// Categories hide the guide toggle. For a single POI the guide loads automatically unless
		// settings_poi_autoShowGuides is off, which defaults to on.
		int visibility = poi.isCategory() ? View.GONE : View.VISIBLE;
		mImgPoiGuide.setVisibility(visibility);

		if (visibility != View.GONE) {
			boolean autoShowGuide = PreferenceManager.getDefaultSharedPreferences(mActivity).getBoolean(
					"settings_poi_autoShowGuides", true);

			if (autoShowGuide) {
				addPoiGuideOverlay(false);
			}

			mImgPoiGuide.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The toggle's tag is set by PoiGuideLoadTask when guide points exist. With it
					// set, a tap closes the guide; otherwise it loads with tips on.
					if (mImgPoiGuide.getTag() != null) {
						closePoiGuides();
					} else {
						addPoiGuideOverlay(true);
					}
				}
			});
		}
	}

	private void setPoiMapButtons() {
		if (mPoi != null) {
			setBtnRouteGuideVisibility(true);

			mBtnMore.setVisibility(View.VISIBLE);
			mBtnMore.setOnClickListener(mPoiMoreOnClickListener);

			// The nearest and list buttons appear only for a category that has child POIs.
			boolean visible = mPoi.isCategory() && mPoi.getPoiList() != null && !mPoi.getPoiList().isEmpty();

			mBtnNearest.setVisibility(visible ? View.VISIBLE : View.GONE);
			mBtnPois.setVisibility(visible ? View.VISIBLE : View.GONE);

			if (visible) {
				mBtnNearest.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						locatePoiNearest(mPoi);
					}
				});
				mBtnPois.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						showPoiListMenu(mPoi.getPoiList());
					}
				});
			}

			// Photo upload is offered only to the POI's creator.
			visible = mPoi.getCreatorId() == mMyUser.getUserId();

			mBtnPoiUploadImg.setVisibility(visible ? View.VISIBLE : View.GONE);

			if (visible) {
				mBtnPoiUploadImg.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						new ClickViewShowDialog().showSelectUploadPoiImgDialog(mActivity, mPoi.getPoiId());
					}
				});
			}

			// Types 0 and 1 get share and QR with the help overlay and shake sensors. Type 2 adds
			// the favourite button, which copies the POI through PoiCopyConcernTask. Other types
			// leave those buttons as the layout has them.
			switch (mPoi.getPoiType()) {
				case 0:
				case 1:
					mBtnShare.setVisibility(View.VISIBLE);
					mBtnShare.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							if (UserHelper.checkLogin(mActivity)) {
								mPoiController.showPoiShareMenuDialog(mPoi);
							}
						}
					});

					visible = mPoi.getPoiType() == 0 || mPoi.getPoiType() == 1;
					mBtnQrCode.setVisibility(visible ? View.VISIBLE : View.GONE);

					if (visible) {
						mBtnQrCode.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								showPoiQrCodeDialog(mPoi, true);
							}
						});

						qrCodeHelpOpen();
						initVibrateSensor();
					}

					break;
				case 2:
					visible = true;
					mBtnShare.setVisibility(visible ? View.VISIBLE : View.GONE);

					if (visible) {
						mBtnShare.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								if (UserHelper.checkLogin(mActivity)) {
									mPoiController.showPoiShareMenuDialog(mPoi);
								}
							}
						});
					}

					visible = true;
					mBtnQrCode.setVisibility(visible ? View.VISIBLE : View.GONE);

					if (visible) {
						mBtnQrCode.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								showPoiQrCodeDialog(mPoi, true);
							}
						});

						qrCodeHelpOpen();

						if (mVibrator == null) {
							mVibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
						}

						if (mSensorManager == null) {
							mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
						}
					}

					mBtnFavorite.setVisibility(View.VISIBLE);

					mBtnFavorite.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							ShareablePoisActivity.PoiCopyConcernTask task = new ShareablePoisActivity.PoiCopyConcernTask(mActivity, mPoiController, mPoi, false);
							task.execute();
						}
					});
					break;
			}
		}
	}

    private void showLeftTopPanel() {
        mMiniPanel.setVisibility(View.GONE);
        mLeftTopPanel.setVisibility(View.VISIBLE);
    }

    @SuppressWarnings("deprecation")
    private void showHistoryTrackPanel(final TrackData trackData) {
        // Fills the track panel from trackData. The title recentres on the drawn track, and the
        // resize and close icons collapse or hide the panel.
        showLeftTopPanel();
        new ClickViewShowDialog().showBaiduActivityTrackDialog(this, mLeftTopPanel, mTrackData);
        TextView mLine1 = (TextView) findViewById(R.id.track_line1);
        TextView mLine2 = (TextView) findViewById(R.id.track_line2);
        TextView mLine3 = (TextView) findViewById(R.id.track_line3);
        TextView mLine4 = (TextView) findViewById(R.id.track_line4);
        TextView mLine5 = (TextView) findViewById(R.id.track_line5);
        TextView mTitle = (TextView) findViewById(R.id.track_info_title);
        String beginTime = trackData.getBeginTime();
        String endTime = trackData.getEndTime();
        String shortBeginTime = TimeUtils.date2string(TimeUtils.string2date(beginTime, "yyyy-MM-dd HH:mm:ss"), "HH:mm");
        String shortEndTime = TimeUtils.date2string(TimeUtils.string2date(endTime, "yyyy-MM-dd HH:mm:ss"), "HH:mm");
        // A track within one day shows that day once with both times. A multi-day track shows each
        // day with its time, and no space follows the first day.
        if (ViewUtils.getFormatDateTimeToDay(beginTime).equals(
                ViewUtils.getFormatDateTimeToDay(endTime))) {
            String showTime =
                    ViewUtils.getFormatDateTimeToDay(beginTime);
            mLine1.setText("起止："
                    + showTime + " "
                    + shortBeginTime + "-"
                    + shortEndTime);
        } else {
            mLine1.setText("起止："
                    + ViewUtils.getFormatDateTimeToDay(beginTime)
                    + shortBeginTime
                    + "-"
                    + ViewUtils.getFormatDateTimeToDay(endTime)
                    + " "
                    + shortEndTime);
        }

        mLine2.setText("耗时：" + trackData.getDuration());

        // Over 1000 is shown in km with two decimals, so 2500 becomes "2.50 km". Exactly 1000 and
        // below stays in metres.
        if (trackData.getTotalDistance() > 1000) {
            DecimalFormat dcmFmt = new DecimalFormat("0.00");
            mLine3.setText("总长："
                    + dcmFmt.format(Double.parseDouble(String.valueOf(trackData.getTotalDistance())) / 1000) + " km");
        } else {
            mLine3.setText("总长：" + trackData.getTotalDistance() + " m");
        }

        mLine4.setText("均速：" + trackData.getAverageSpeed() + " km/h");
        mLine5.setText("最高：" + trackData.getMaxSpeed() + " km/h");
        if (null != mTrackTerminal) {
            mTitle.setText(mTrackTerminal.getNickName());

            mTitle.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (mHistoryTrackOverlayManager != null) {
                        MapHelper.setViewport(mMapController, mHistoryTrackOverlayManager.getPoints());
                    }
                }
            });

            ImageView userAvatar = (ImageView) findViewById(R.id.track_useravatar);
            ImageUtil.setUserAvatar(userAvatar, mMyUser.getUserAvatar(),mMyUser.getIsCustomAvatar());
        }

        findViewById(R.id.imgFullScreen).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        hideLeftTopPanel(false);
                        showMiniPanel(trackData.getTerminalName());
                    }
                });

        findViewById(R.id.track_info_close).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        hideLeftTopPanel(true);
                    }
                });
        new ClickViewShowDialog().showBaiduActivityTrackDialog(this, mLeftTopPanel, trackData);
    }

    private ImageView showMiniPanel(String terminalName) {

        // Collapses to the mini bar titled with the given name. The resize button restores the
        // full panel and the close icon hides the bar. The close button is returned to the caller.
        hideLeftTopPanel(false);
        ((TextView) findViewById(R.id.mini_title)).setText(terminalName);

        mMiniPanel.findViewById(R.id.mini_btnSetSize).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showLeftTopPanel();
                    }
                });
        ImageView btnClose = (ImageView) mMiniPanel
                .findViewById(R.id.mini_close);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mMiniPanel.setVisibility(View.GONE);
            }

        });
        return btnClose;
    }

    private void showLoadLayersDiaglog() {
        View view = getLayoutInflater().inflate(R.layout.sellayer, null);
        GridView gv = (GridView) view.findViewById(R.id.grid_layer);
        ArrayList<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();
        int index = 0;
        // Only the first four layer names get icons and radio images, taken from the current
        // flags. The OK handler reads the same four positions back.
        for (String layerName : mAllMayLayers) {
            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("itemRadioText", layerName);
            switch (index) {
                case 0:
                    map.put("itemImg", R.drawable.da_layer_terminal);
                    map.put("itemRadioImg", mShowAllDevicesLayer ? R.drawable.btn_radio_on : R.drawable.btn_radio_off);
                    break;
                case 1:
                    map.put("itemImg", R.drawable.da_layer_poi);
                    map.put("itemRadioImg", mShowAllPoisLayer ? R.drawable.btn_radio_on : R.drawable.btn_radio_off);
                    break;
                case 2:
                    map.put("itemImg", R.drawable.da_layer_satellite);
                    map.put("itemRadioImg", mShowSatelliteLayer ? R.drawable.btn_radio_on : R.drawable.btn_radio_off);
                    break;
                case 3:
                    map.put("itemImg", R.drawable.da_layer_traffic);
                    map.put("itemRadioImg", mShowTrafficLayer ? R.drawable.btn_radio_on : R.drawable.btn_radio_off);
                    break;
                default:
                    break;

            }

            items.add(map);
            index++;
        }
        final String[] from_unit = {"itemRadioImg", "itemRadioText", "itemImg"};
        final int[] to_unit = {R.id.item_radioimg, R.id.item_radiotext, R.id.item_img};
        final SimpleAdapter adapter = new SimpleAdapter(mActivity, items, R.layout.item_layer, from_unit, to_unit);
        gv.setAdapter(adapter);
        gv.requestFocus();
        gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                changeCheckBoxImg(adapter, position);
            }
        });
        new AlertDialog.Builder(mActivity)
                .setTitle("图层")
                .setView(view)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The radio image of each row is the checked state. Positions 0 to 3 set
                        // the device, POI, satellite and traffic flags, and showMapLayers then
                        // applies all of them.
                        for (int i = 0; i < adapter.getCount(); i++) {
                            boolean isChecked = ((HashMap<String, Object>) adapter.getItem(i)).get("itemRadioImg").equals(R.drawable.btn_radio_on);
                            switch (i) {
                                case 0:
                                    mShowAllDevicesLayer = isChecked;
                                    break;
                                case 1:
                                    mShowAllPoisLayer = isChecked;
                                    break;
                                case 2:
                                    mShowSatelliteLayer = isChecked;
                                    break;
                                case 3:
                                    mShowTrafficLayer = isChecked;
                                    break;
                                default:
                                    break;
                            }
                        }
                        showMapLayers();

                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();

    }

    private void showMapLayers() {
        // Rebuilds the device and POI layers for the new show-all flags, then switches satellite
        // and traffic on the map view.
        addDeviceOverlay();
        addPoiOverlay();

        mMapView.setSatellite(mShowSatelliteLayer);
        mMapView.setTraffic(mShowTrafficLayer);
    }

    private void showRecentPathDiaglog(MDevice mDevice) {
        // The three menu entries map by position to modes 0 to 2. A clear option appears only
        // while some mode is active.
        if (UserHelper.checkLogin(mActivity)) {
            String[] items = getResources().getStringArray(R.array.device_track_history_select_item);
            final ArrayList<ViewUtils.ImageWithText> menuList = new ArrayList<ViewUtils.ImageWithText>();
            menuList.add(new ViewUtils.ImageWithText(R.drawable.menu_icon_history, items[0]));
            menuList.add(new ViewUtils.ImageWithText(R.drawable.menu_icon_history, items[1]));
            menuList.add(new ViewUtils.ImageWithText(R.drawable.menu_icon_history, items[2]));
            BaseAdapter mBaseAdapter = new ViewUtils.WithImageMenuAdapter(menuList, mActivity);

            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            builder.setTitle("显示轨迹")
                    .setAdapter(mBaseAdapter, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // The chosen position becomes mRecentPathMode directly, so the menu
                            // order must match the TRACE_MODE values.
                            mRecentPathMode = which;
                            showRecentPath(true);
                        }
                    })
                    .setNegativeButton("取消", null);

            if (mRecentPathMode >= 0) {
                builder.setPositiveButton("清除轨迹",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Clearing removes the drawn path and sets the mode to -1, which
                                // also stops updateDevice from extending the path.
                                removeRecentPathOverlay();
                                mRecentPathMode = -1;
                            }
                        });
            }
            builder.show();
        }
    }

    private void showRecentPath(boolean showDrawMsgDilag) {
        // The window ends at the device's last upload time, not at the current time, so an idle
        // device still shows its last movement.
        if (mDevice == null || mDevice.getGpsInfo() == null) return;

        String endTime = mDevice.getGpsInfo().getUpTime();
        long endTimeMS = TimeUtils.string2date(endTime, "yyyy-MM-dd HH:mm:ss").getTime();
        String beginTime = null;

        HistoryTrackParameters parameters = new HistoryTrackParameters();
        // Modes 0 and 2 use state filter 1 and modes 1 and 3 use filter 2. The windows are 30
        // minutes, 30 minutes, two days (172800000 ms) capped at the 50 newest points, and 10
        // minutes.
        switch (mRecentPathMode) {
            case 0://最近半小时
                parameters.setStateFilter(1);
                beginTime = TimeUtils.long2string(endTimeMS - 1000 * 60 * 30, null);
                break;
            case 1://最近半小时
                parameters.setStateFilter(2);
                beginTime = TimeUtils.long2string(endTimeMS - 1000 * 60 * 30, null);
                break;
            case 2://最近两天，只取最近50个点
                parameters.setStateFilter(1);
                parameters.setPickRecentPoints(50);
                beginTime = TimeUtils.long2string(endTimeMS - 1000 * 60 * 60 * 24 * 2, null);
                break;
            case 3://最近十分钟
                parameters.setStateFilter(2);
                beginTime = TimeUtils.long2string(endTimeMS - 1000 * 60 * 10, null);
                break;
            default:
                break;
        }

        // An unknown mode leaves beginTime null, so nothing is requested.
        if (beginTime == null) {
            ViewUtils.toastShowShort(mActivity, "轨迹下载的开始时间为空");
            return;
        }

        parameters.setBeginTime(beginTime);
        parameters.setEndTime(endTime);
        parameters.setIsTerminalOwner(true);
        parameters.setTerminalId(mDevice.getTerminalId());
        // The owner flag ends as mode type 0. Owned devices send concerner id 0, and followed
        // devices send the current user's id.
        parameters.setIsTerminalOwner(mDevice.getTerminalModeType() == 0);
        if (mDevice.getTerminalModeType() == 0) {
            parameters.setConcernerId(0);
        } else {
            parameters.setConcernerId(UserHelper
                    .getUserInfo(mActivity).getUserId());
        }

        // A new load starts only when the previous one has finished. The boolean decides whether
        // the task shows a progress dialog and the empty-result toast.
        if (ViewUtils.isAsyncTaskCompleted(mActivity, mRecentPathLoadTask,
                "轨迹下载未完成，请稍后再试。")) {
            mRecentPathLoadTask = new RecentPathLoadTask(parameters, showDrawMsgDilag);
            mRecentPathLoadTask.execute();
        }

    }

    private void showMKStepOnMap(MKStep step) {
        // The map centres on the step, and the single step marker is replaced with one labelled by
        // the step text and index. Tapping the marker removes it.
        mMapController.setCenter(step.getPoint());
        removeCurrentStepRemark();

        mCurrentStepMarker = MapHelper.addMapRemarkMarker(mMapView, step.getContent(), mCurrentStepIndex, step.getPoint(), 4, 0, false);

        mCurrentStepMarker.Views.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mMapView.removeView(v);
                mCurrentStepMarker = null;
            }
        });
    }

    private void showMKStepOnMap(OverlayItem item) {
        // Same as the step version, for a transit overlay item and its title.
        mMapController.setCenter(item.getPoint());
        removeCurrentStepRemark();
        mCurrentStepMarker = MapHelper.addMapRemarkMarker(mMapView, item.getTitle(), mCurrentStepIndex, item.getPoint(), 4, 0, false);

        mCurrentStepMarker.Views.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mMapView.removeView(v);
                mCurrentStepMarker = null;

            }
        });
    }

    private void showMoreMenuDialog(final MDevice device) {
        // Items are dispatched by their text, because the optional owner-only entries shift
        // positions. Entries 0 and 5 of box_click_item are always present.
        String[] items = getResources().getStringArray(R.array.box_click_item);
        final ArrayList<ViewUtils.ImageWithText> menuList = new ArrayList<ViewUtils.ImageWithText>();
        menuList.add(new ViewUtils.ImageWithText(R.drawable.menu_icon_location, items[0]));
        menuList.add(new ViewUtils.ImageWithText(R.drawable.menu_icon_imgbrowse, items[5]));
        // Track record and followers are owner-only, and enclosure monitoring is offered to
        // everyone.
        if (device.getUserId() == mMyUser.getUserId()) {
            menuList.add(new ViewUtils.ImageWithText(R.drawable.menu_icon_track, "轨迹记录"));
        }
        menuList.add(new ViewUtils.ImageWithText(R.drawable.menu_icon_enclosure_control, "围栏监控"));
        if (device.getUserId() == mMyUser.getUserId()) {
            menuList.add(new ViewUtils.ImageWithText(R.drawable.menu_icon_follower, "关注者"));
        }
        BaseAdapter mBaseAdapter = new ViewUtils.WithImageMenuAdapter(menuList, mActivity);
        new AlertDialog.Builder(mActivity)
                .setTitle(R.string.prompt)
                .setAdapter(mBaseAdapter, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                String selectedText = menuList.get(which).getImgText();
                                if (selectedText.equals(items[0])) {
                                    loadDevice(true);
                                } else if (selectedText.equals(items[5])) {
                                    showLoadLayersDiaglog();
                                } else if ("轨迹记录".equals(selectedText)) {
                                    if (UserHelper.checkLogin(mActivity)) {
                                        Intent intent = new Intent(mActivity, TrackRecordActivity.class);
                                        intent.putExtra("Terminal", device);
                                        startActivity(intent);
                                    }
                                } else if ("围栏监控".equals(selectedText)) {
                                    TerminalActivity.showEnclosureApps(mActivity, device);
                                } else if ("关注者".equals(selectedText)) {
                                    ActivityHelper.startDeviceConcernersActivity(mActivity, device);
                                }
                            }
                        }
                )
                .setNegativeButton("取消", null).show();
    }

    private void showMoreMenuDialog(final MPoi poi) {
        // Owners also get edit and upload, and photo viewing appears only when the POI has photos.
        // Owners of a single POI get the guide entry, labelled with item 6 when a guide exists and
        // item 4 when not.
        final boolean isOwned;

        if (poi.getCreatorId() == mMyUser.getUserId()) {
            isOwned = true;
        } else {
            isOwned = false;
        }

        String[] items = getResources().getStringArray(R.array.box_click_item);
        final ArrayList<ViewUtils.ImageWithText> menuList = new ArrayList<ViewUtils.ImageWithText>();
        menuList.add(new ViewUtils.ImageWithText(R.drawable.menu_icon_location, items[0]));
        menuList.add(new ViewUtils.ImageWithText(R.drawable.menu_icon_imgbrowse, items[5]));
        menuList.add(new ViewUtils.ImageWithText(R.drawable.menu_icon_info, items[1]));
        if (isOwned) {
            menuList.add(new ViewUtils.ImageWithText(R.drawable.menu_icon_edit, items[7]));
            menuList.add(new ViewUtils.ImageWithText(R.drawable.menu_icon_poi_img_upload, items[3]));
        }
        if (poi.getHasPhotos()) {
            menuList.add(new ViewUtils.ImageWithText(R.drawable.menu_icon_poi_img, items[2]));
        }
        if (isOwned && !poi.isCategory()) {
            menuList.add(new ViewUtils.ImageWithText(R.drawable.menu_icon_edit, mIsExistsPoiGuide ? items[6] : items[4]));
        }
        BaseAdapter mBaseAdapter = new ViewUtils.WithImageMenuAdapter(menuList, mActivity);
        new AlertDialog.Builder(mActivity)
                .setTitle(R.string.prompt)
                .setAdapter(mBaseAdapter, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        String selectedText = menuList.get(which).getImgText();
                        // Selected texts are compared with the array's own strings, matching the
                        // entries added above. Items 4 and 6 both open the guide-drawing screen.
                        if (selectedText == items[0]) {//定位到地图
                            loadView4Poi(poi, false);
                        } else if (selectedText == items[1]) {//POI详细信息
                            mPoiController.showConcernDetailDialog(poi);
                        } else if (selectedText == items[2]) {//显示POI图片
                            ViewUtils.startPhotoShowActivity(mActivity, poi);
                        } else if (selectedText == items[3]) {//上传POI图片
                            if (UserHelper.checkLogin(mActivity)) {
                                new ClickViewShowDialog().showSelectUploadPoiImgDialog(mActivity, poi.getPoiId());
                            }
                        } else if (selectedText == items[4] || selectedText == items[6]) {//导游图
                            startPoiDrawRouteMapActivity(poi);
                        } else if (selectedText == items[5]) {//图层
                            showLoadLayersDiaglog();
                        } else if (selectedText == items[7]) {
                            //编辑POI
                            mPoiController.editPoiDialog(poi);
                        }

                    }
                })
                .setNegativeButton("取消", null).show();
    }

	private void showMoreMenuDialog(final MRoute route) {
		// The creator gets edit and upload, and photo viewing appears only when the route has
		// images. Dispatch is by text.
		final String[] array = getResources().getStringArray(
				R.array.box_click_item);
		final ArrayList<ViewUtils.ImageWithText> menuList = new ArrayList<ViewUtils.ImageWithText>();
		menuList.add(new ViewUtils.ImageWithText(R.drawable.menu_icon_location, array[0]));
		menuList.add(new ViewUtils.ImageWithText(R.drawable.menu_icon_info, array[1]));

		if (route.getCreatorId() == mMyUser.getUserId()) {
			menuList.add(new ViewUtils.ImageWithText(R.drawable.menu_icon_edit, "编辑路线"));
		}

		if (route.getImg()) {
			menuList.add(new ViewUtils.ImageWithText(R.drawable.menu_icon_poi_img, "查看图片"));
		}

		if (route.getCreatorId() == mMyUser.getUserId()) {
			menuList.add(new ViewUtils.ImageWithText(R.drawable.menu_icon_poi_img_upload,
					"上传图片"));
		}

		final BaseAdapter mBaseAdapter = new ViewUtils.WithImageMenuAdapter(menuList,
				mActivity);
		new AlertDialog.Builder(mActivity)
				.setTitle(R.string.prompt)
				.setAdapter(mBaseAdapter, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						String temp = menuList.get(which).getImgText();

						if (array[0].equals(temp)) {
							loadView4Route(route);
						} else if (array[1].equals(temp)) {
							ViewUtils.showRouteDetail(mActivity, route);
						} else if ("编辑路线".equals(temp)) {

							// Editing loads the route from the local database by id and opens the
							// route-drawing screen with that copy.
							MRoute _model = DBHelper.getInstance(mActivity)
									.getRoute(route.getRouteId());
							RouteActivity.startAddRouteOfPoiDrawRouteMapActivity(
									mActivity, _model);

						} else if ("查看图片".equals(temp)) {
							ViewUtils.startPhotoShowActivity(mActivity, route);
						} else if ("上传图片".equals(temp)) {
							new ClickViewShowDialog()
									.showSelectUploadPoiImgDialog(mActivity,
											route.getRouteId());
						}
					}
				}).setNegativeButton("取消", null).show();
	}

	private void showPoiListMenu(final List<MPoi> poiList) {
		// Rows follow poiList order, so the clicked position picks the POI whose marker is
		// selected and animated to.
		int iconResId = R.drawable.menu_icon_showfriendpoi;
		ArrayList<ViewUtils.ImageWithText> menuList = new ArrayList<ViewUtils.ImageWithText>();
		for (MPoi poi : poiList) {
			menuList.add(new ViewUtils.ImageWithText(iconResId, poi.getPoiName()));
		}

		BaseAdapter mBaseAdapter = new ViewUtils.WithImageMenuAdapter(menuList, mActivity);

		new AlertDialog.Builder(mActivity)
				.setTitle("选择地址")
				.setAdapter(mBaseAdapter, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();

						int poiId = poiList.get(which).getPoiId();
						PoiOverlayManager.PoiOverlayItem poiItem = mPoiOverlayManager
								.updatePoiMarkerSelected(poiId);

						mMapController.animateTo(poiItem.getPoint());
					}
				}).setNegativeButton("取消", null).show();
	}

	public boolean showPoiQrCodeDialog(MPoi poiLocation, boolean isShowAlertMsg) {
		// true shows the in-progress message when a QR task is still running; false checks
		// silently, as the shake handler needs. The return value tells whether a new dialog was
		// started.
		boolean flag = false;

		if (isShowAlertMsg) {
			// 任务未完成时输出提示信息
			flag = ViewUtils.isAsyncTaskCompleted(mActivity, mQrCodeTask,
					"地址点二维码正在生成中，请稍后再试。");
		} else {
			flag = ViewUtils.isAsyncTaskCompleted(mQrCodeTask);
		}

		if (flag) {
			// The QR content is built from mPoi, not the argument, and categories and single
			// points get different short-URL types.
			ShortUrlType shortUrlType = mPoi.isCategory() ? ShortUrlType.PoiCategory
					: ShortUrlType.PoiLocation;

			mQrCodeTask = ZXingHelper.showQrCodeDialog(mActivity,
					shortUrlType, mPoi.getPoiId(), mPoi.getCreatorId(),
					mPoi.getPoiName());
		}

		return flag;
	}

	private void showRouteGuideCurrentStepOnMap(MKRoute routeGuide,
			ArrayList<OverlayItem> stepOverlays) {
		// A negative index is clamped to 0, so showTransitRouteOnMap's -1 starts at the first
		// step. Indices past the end draw nothing.
		if (mCurrentStepIndex < 0) {
			mCurrentStepIndex = 0;
		}

		// 在地图上显示currentStep
		if (routeGuide != null) {
			if (routeGuide.getNumSteps() > mCurrentStepIndex) {
				MKStep step = routeGuide.getStep(mCurrentStepIndex);
				showMKStepOnMap(step);
			}
		} else {
			if (stepOverlays.size() > mCurrentStepIndex) {
				OverlayItem item = stepOverlays.get(mCurrentStepIndex);
				showMKStepOnMap(item);
			}
		}
	}

	private void showRouteGuidePanel(final MKRoute routeGuide) {
		// A null route is transit guidance. For other routes, type 1 is driving and anything else
		// is walking.
		mRouteGuidePanel.setVisibility(View.VISIBLE);

		TextView txtTitle = (TextView) findViewById(R.id.routeGuide_txtTitle);
		ImageView imgIcon = (ImageView) findViewById(R.id.routeGuide_ivIcon);
		if (routeGuide == null) {
			txtTitle.setText("公交路线导航");
			imgIcon.setBackgroundResource(R.drawable.icon_bus);
		} else {
			// 1 为驾乘路线
			if (routeGuide.getRouteType() == 1) {
				txtTitle.setText("驾乘路线导航");
				imgIcon.setBackgroundResource(R.drawable.icon_car);
			} else {
				txtTitle.setText("步行路线导航");
				imgIcon.setBackgroundResource(R.drawable.icon_walk);
			}
		}

		txtTitle.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Tapping the title redraws the whole route. For transit it replays the first plan
				// held by the transit overlay from step 0.
				if (routeGuide != null) {
					showRouteGuideOnMap(routeGuide);
				} else {
					showTransitRouteOnMap(
							mTransitOverlay.mPlan.get(0), -1);
				}

			}
		});

		// Driving and walking name the route from the cached start address, or a placeholder, to
		// the POI or device. Transit uses the first line's title.
		int totalDistance = 0;
		String name = "";
		if (routeGuide != null) {
			totalDistance = routeGuide.getDistance();
			String name1 = mMKAddrInfo == null ? "当前位置"
					: mMKAddrInfo.strAddr;

			String name2 = "未知";
			if (mPoi != null) {
				name2 = mPoi.getPoiName();
			} else if (mDevice != null) {
				name2 = mDevice.getNickName();
			}
			name = "从[" + name1 + "]至[" + name2 + "]";
		} else {
			totalDistance = mTransitOverlay.mPlan.get(0).getDistance();
			name = mTransitOverlay.mPlan.get(0).getLine(0).getTitle();
		}
		TextView txtFullTitle = (TextView) findViewById(R.id.routeGuide_txtFullTitle);
		txtFullTitle.setText(name);

		TextView txtTotalDistance = (TextView) findViewById(R.id.routeGuide_txtTotalDistance);
		// 1000 and above shows one decimal in km, so 2340 becomes "2.3公里"; below that the metres
		// are shown as an integer.
		if (totalDistance >= 1000) {
			double totalDistanceInKM = totalDistance / 1000.0;
			txtTotalDistance.setText(new DecimalFormat("0.0")
					.format(totalDistanceInKM)
					+ "公里");
		} else {
			txtTotalDistance.setText(totalDistance + "米");
		}
	}

	private void showRouteGuideOnMap(final MKRoute routeGuide) {
		// Clears the step marker and the arrival guide, then swaps any previous route or transit
		// overlay for a new route overlay.
		removeCurrentStepRemark();
		closePoiGuides();

		if (mRouteOverlay != null) {
			mMapOverlays.remove(mRouteOverlay);
		}
		if (mTransitOverlay != null) {
			mMapOverlays.remove(mTransitOverlay);
		}

		mRouteOverlay = new RouteOverlay(mActivity, mMapView);
		mRouteOverlay.setData(routeGuide);
		mMapOverlays.add(mRouteOverlay);
		mMapView.refresh();

		// The viewport is fitted to the step points rather than the full polyline before guidance
		// starts at step 0.
		List<GeoPoint> gpList = new ArrayList<GeoPoint>();
		for (int i = 0; i < routeGuide.getNumSteps(); ++i) {
			MKStep step = routeGuide.getStep(i);
			gpList.add(step.getPoint());
		}

		MapHelper.setViewport(mMapController, gpList);
		enterRouteGuideMode(routeGuide, 0);

		// The itinerary button is rebound to this route each time, so it lists this route's steps.
		mBtnJourney.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showRoutePlanDetail(routeGuide);
			}
		});
	}

	private void showRoutePlanDetail(final MKRoute routeGuide) {
		// Opening the detail sets the flag so back returns to the map instead of leaving.
		mIsRoutePlanDetailMode = true;
		setPlanViewVisibility(true);

		boolean isWalkingType = routeGuide.getRouteType() == 2;

		// set title
		TextView txtPlanTitle = (TextView) mPlanView
				.findViewById(R.id.map_planTitle);
		txtPlanTitle.setText((isWalkingType ? "步行" : "驾乘") + "方案详细");

		mRoutePlanListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int pos,
					long arg3) {
				// Row 0 is the summary, so position n opens guidance at step n-1. Tapping the
				// summary does nothing.
				if (pos > 0) {
					int planNum = pos - 1;
					mIsRoutePlanDetailMode = false;// the detail list closes, so back exits the guidance next
					enterRouteGuideMode(routeGuide, planNum);
				}
			}
		});
		final List<Object> newDataList = new ArrayList<Object>();
		String name2 = "未知";
		if (mPoi != null) {
			name2 = mPoi.getPoiName();
		} else if (mDevice != null) {
			name2 = mDevice.getNickName();
		}
		String name = (isWalkingType ? "步行" : "驾乘") + "路线(我的位置-" + name2 + ")";
		String subTitle;
		int totalDistance = routeGuide.getDistance();
		if (totalDistance >= 1000) {
			double totalDistanceInKM = totalDistance / 1000.0;
			subTitle = new DecimalFormat("0.0").format(totalDistanceInKM) + "公里";
		} else {
			subTitle = totalDistance + "米";
		}
		// 首行为路线概要，其余为各步骤
		newDataList.add(0, new String[] { name, subTitle });
		// Row 0 holds a String pair and the later rows hold MKStep objects. getView casts by
		// position, so this layout must match.
		for (int i = 0; i < routeGuide.getNumSteps(); ++i) {
			MKStep step = routeGuide.getStep(i);
			newDataList.add(step);
		}

		final boolean _isWalkingType = isWalkingType;
		ListViewAdapter<Object> listViewAdapter = new ListViewAdapter<Object>(
				newDataList) {

			@Override
			public View getView(int position, View convertView,
					ViewGroup parent) {
				ListViewHolder holder = null;
				if (convertView == null) {
					convertView = LayoutInflater.from(mActivity).inflate(
							R.layout.list_item, null);
					holder = genListViewHolder(convertView);
				} else {
					holder = (ListViewHolder) convertView.getTag();
				}

				// The action button is hidden for every row. The summary hides the icon, and steps
				// hide the subtitle and show the walk or car icon.
				holder.btnAction.setVisibility(View.GONE);
				if (position == 0) {
					holder.btnIcon.setVisibility(View.GONE);

					String[] str = (String[]) newDataList.get(position);
					holder.txtMainTitle.setText(str[0]);
					holder.txtSubTitle.setText(str[1]);
				} else {
					holder.txtSubTitle.setVisibility(View.GONE);
					holder.btnIcon
							.setBackgroundResource(_isWalkingType ? R.drawable.icon_walk
									: R.drawable.icon_car);

					MKStep step = (MKStep) newDataList.get(position);
					if (step != null) {
						holder.txtMainTitle.setText(step.getContent());
					}
				}

				return convertView;
			}
		};

		mRoutePlanListView.setAdapter(listViewAdapter);
	}

	private boolean showRouteQrCodeDialog(MRoute route, boolean isShowAlertMsg) {
		// Same gating as showPoiQrCodeDialog. The QR content comes from mRoute, so the route
		// argument does not change what is encoded.
		boolean flag = false;
		if (isShowAlertMsg) {
			// 任务未完成时输出提示信息
			flag = ViewUtils.isAsyncTaskCompleted(mActivity, mQrCodeTask,
					"路线二维码正在生成中，请稍后再试。");
		} else {
			flag = ViewUtils.isAsyncTaskCompleted(mQrCodeTask);
		}

		if (flag) {
			mQrCodeTask = ZXingHelper.showQrCodeDialog(mActivity,
					ShortUrlType.Route, mRoute.getRouteId(),
					mRoute.getCreatorId(), mRoute.getRouteName());
		}

		return flag;
	}

	private void showRouteSearchDialog(final MKPlanNode startNode,
			final MKPlanNode endNode) {
		// 展示类型包括BUS, CAR, WALK
		SimpleAdapter adapter = ViewUtils.getRadioButtonAdapter(
				R.drawable.btn_radio_off, new String[] { "步行", "公交", "驾乘" },
				this);
		View dialogCustomView = LayoutInflater.from(this).inflate(
				R.layout.guide_query, null);
		TextView txtSelf = (TextView) dialogCustomView
				.findViewById(R.id.guideQuery_txtCurrentDetail);
		txtSelf.setText("导航起止点");

		mGuideStartTextView = (TextView) dialogCustomView
				.findViewById(R.id.guideQuery_txtStartNode);
		mGuideStartTextView.setText("起点：我的位置 - " + startNode.name);
		TextView txtEndPoint = (TextView) dialogCustomView
				.findViewById(R.id.guideQuery_txtEndNode);
		txtEndPoint.setText("终点：" + endNode.name);

		GridView gvGuideType = (GridView) dialogCustomView
				.findViewById(R.id.guideQuery_gvGuideType);
		gvGuideType.setAdapter(adapter);
		// Walking is preselected, and mGuideType follows the clicked radio position.
		ViewUtils.changeButtonCheckState(adapter, 0, true);
		mGuideType = 0;

		gvGuideType.requestFocus();
		gvGuideType.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				BaseAdapter ba = (BaseAdapter) parent.getAdapter();

				ViewUtils.selectRadioButton(ba, position);
				mGuideType = position;
			}
		});

		new AlertDialog.Builder(this).setTitle("路线导航")
				.setView(dialogCustomView)
				.setPositiveButton("搜索路线", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The search runs only when NetManager reports a network. Without a cached
						// address, a fixed default city is used for both ends.
						if (NetManager.showNetworkErrorToast(mActivity)) {
							mProgressDialog = ProgressDialog.show(mActivity,
									"路线导航", "正在搜索路线导航方案，请稍候 …",
									true, true);
							String myCity = mMKAddrInfo == null ? "广州"
									: mMKAddrInfo.addressComponents.city;

							String otherCity = myCity;
							int searchResult = 0;
							switch (mGuideType) {
							case 0:
								searchResult = mMKSearch.walkingSearch(myCity,
										startNode, otherCity, endNode);
								break;
							case 1:
								// Transit under 500 m is not searched; a suggestion toast is shown
								// and the progress dialog closed. searchResult stays 0 in that
								// case, so no failure toast follows.
								if (mDistance > 0 && mDistance < 500) {
									Toast.makeText(
											mActivity,
											"路程少于500米，倡导低碳出行，建议您步行。",
											Toast.LENGTH_SHORT).show();
									mProgressDialog.dismiss();
								} else {
									searchResult = mMKSearch.transitSearch(
											myCity, startNode, endNode);
								}
								break;
							case 2:
								searchResult = mMKSearch.drivingSearch(myCity,
										startNode, otherCity, endNode);
								break;
							default:
								break;
							}

							// A non-zero return means the request could not be sent. Results
							// otherwise arrive through mMKSearchListener, which closes the
							// progress dialog.
							if (searchResult != 0) {
								Toast.makeText(mActivity,
										"路线导航搜索失败，请检查网络后再重试。",
										Toast.LENGTH_SHORT).show();
							}
						}
					}
				}).setNegativeButton("关闭", null).show();
	}
	
	private void showRouteShareMenuDialog(final MRoute route) {
		ViewUtils.showShareMenuDialog(this, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// The short URL describes this route for a month. The text combines the route name
				// with its origin and destination.
				mPoiController = new PoiController(mActivity);
				final MShortUrl shortUrl = new MShortUrl();
				shortUrl.setAddress("");
				shortUrl.setCreatorId(mMyUser.getUserId());
				shortUrl.setRelatedId(route.getRouteId());
				shortUrl.setShareTimeSpan(ShortUrlTimeSpan.OneMonth);
				shortUrl.setUrlType(ShortUrlType.Route);
				String desc = route.getDescription();
				String text = mRoute.getRouteName() + "," + mRoute.getOriginName() + "至" + mRoute.getDestinationName(); 
				// The share text takes the total-length part of the track info (OriginTrackInfo) only
				// when "总长:" appears after the start. It cuts from there up to and including the
				// first "m". For example, "...总长: 850 m\r\n耗时..." gives "总长: 850 m", and
				// "总长: 2 km" gives "总长: 2 km". If no "m" follows, nothing is appended.
				String trackInfo = mRoute.getOriginTrackInfo() == null ? "" : mRoute.getOriginTrackInfo();
				if(trackInfo.indexOf("总长:") > 0)
				{
					String _temp = trackInfo.substring(trackInfo.indexOf("总长:"));
					if(_temp.indexOf("m") > 0)
					{
						_temp = _temp.substring(0,_temp.indexOf("m")+1);
						text +=  "，" + _temp + "。";
					}
				}
				if (UtilTools.isNullOrEmpty(desc)) {
					desc = "";
				}
				// 0 opens the route share screen, 1 sends an SMS with the short URL, 2 shows the
				// QR code, and 3 and 4 share through the two weibo actions.
				switch (which) {
				case 0:
					ViewUtils.showRouteShare(mActivity,mRoute);
					break;
				case 1:
					new SMSUtils(mActivity, SMSUtils.Action.SMS).showShareSms(shortUrl, text, desc, null);
					break;
				case 2:
					showRouteQrCodeDialog(mRoute, true);
					break;
				case 3:
					// The route id and route type are stored on the shared SINA_ROUTE action
					// before sharing, where the weibo login result handling in onActivityResult
					// can reach them.
					SMSUtils.Action.SINA_ROUTE.setRelevanceId(route.getRouteId());
					SMSUtils.Action.SINA_ROUTE.setRelevanceType(com.prirevan.hhlt.models.MPoiUploadImg.MarkerOrUploadImgType.Route.getId());
					mPoiController.shareSinaWeiBo(shortUrl, text, desc, SMSUtils.Action.SINA_ROUTE);
					break;
				case 4:
					mPoiController.shareTencentWeiBo(shortUrl, text, desc, SMSUtils.Action.TENCENT_ROUTE);
					break;
				}
			}
		});
	}

	/**
	 * @param currentIndex 如果-1则从头开始
	 */
	private void showTransitRouteOnMap(final MKTransitRoutePlan plan, int currentIndex) {
		// Clears the step marker and guide, swaps in a new transit overlay for the plan, and
		// starts guidance at the given index, with -1 meaning 0.
		removeCurrentStepRemark();
		closePoiGuides();
		if (mRouteOverlay != null) {
			mMapOverlays.remove(mRouteOverlay);
		}
		if(mTransitOverlay != null){
			mMapOverlays.remove(mTransitOverlay);
		}
		mTransitOverlay = new TransitOverlay(mActivity, mMapView);
		mTransitOverlay.setData(plan);
		mMapOverlays.add(mTransitOverlay);
		mMapView.refresh();
		enterRouteGuideMode(null, currentIndex == -1 ? 0 : currentIndex);
		// The itinerary button opens this plan's detail with no plan number shown.
		mBtnJourney.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showTransitRoutePlanDetail(plan,-1);
			}
		});
	}
	
	private void showTransitRoutePlanDetail(final MKTransitRoutePlan plan, final int planIndex){
		// The detail rows are the chained segments from getTransitRoutePlanItems after a summary
		// row. Row index minus one becomes the step index, so tapping the summary restarts at step
		// 0.
		mIsTransitRoutePlanDetailMode=true;
		setPlanViewVisibility(true);
		((TextView) mPlanView.findViewById(R.id.map_planTitle)).setText("公交方案详细");
		mRoutePlanListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int index, long arg3) {
				showTransitRouteOnMap(plan, index - 1);
			}
		});
		final ArrayList<Object> newDataList = getTransitRoutePlanItems(plan);
		int distance = plan.getDistance();
		final String s = distance >= 1000 ? new DecimalFormat("0.0").format(distance / 1000.0) + "公里" : distance + "米";
		// The summary is inserted at position 0, and getView reads it back as a String pair.
		newDataList.add(0, new String[] { plan.getLine(0).getTitle(), s });
		ListViewAdapter<Object> adapter = new ListViewAdapter<Object>(newDataList){
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				ListViewHolder holder;
				if (convertView == null) {
					convertView = LayoutInflater.from(mActivity).inflate(R.layout.list_item, null);
					holder = genListViewHolder(convertView);
				} else {
					holder = (ListViewHolder) convertView.getTag();
				}
				holder.btnAction.setVisibility(View.GONE);
				String subTitle;
				Field _field;
				// The summary row shows the plan number as planIndex+1 when known. For example,
				// the third plan in the list, index 2, shows 3.
				if (position == 0) {
					if(planIndex != -1){
						holder.btnIcon.setText(String.valueOf(planIndex+1));
					}
					String[] titles = (String[]) newDataList.get(position);
					holder.txtMainTitle.setText(titles[0]);
					holder.txtSubTitle.setText(titles[1]);
				} else {
					holder.txtSubTitle.setVisibility(View.GONE);
					subTitle = "";
					Object obj = newDataList.get(position);
					try {
						if (obj instanceof MKRoute) {
							final MKRoute route = (MKRoute) obj;
							// Each row's text comes from a declared field read by reflection, by
							// the literal name for walking segments or for lines. Line type 0 gets
							// the bus icon and other types the metro icon. On any failure the row
							// is left blank.
							_field = route.getClass().getDeclaredField("i");
							holder.btnIcon.setBackgroundResource(R.drawable.icon_walk);
						} else {
							final MKLine line = (MKLine) obj;
							_field = line.getClass().getDeclaredField("g");
							if(line.getType() == 0){
								holder.btnIcon.setBackgroundResource(R.drawable.icon_bus);
							}else{
								holder.btnIcon.setBackgroundResource(R.drawable.icon_metro);
							}
						}
						_field.setAccessible(true);
						subTitle = _field.get(obj).toString();
						_field.setAccessible(false);
					} catch (Exception e) {
						e.printStackTrace();
					}
					holder.txtMainTitle.setText(subTitle);
				}
				return convertView;
			};
		};
		mRoutePlanListView.setAdapter(adapter);
	}

	/**
	 * 有routePlans时候显示，否则跳转到它最后一次状态
	 */
	private void showTransitRoutePlans(final ArrayList<MKTransitRoutePlan> routePlans){
		// A null list shows the last plan list again, which is how back and the back-to-list
		// button return. A new list replaces the stored adapter.
		mIsTransitRoutePlanDetailMode=false;
		setPlanViewVisibility(true);
		((TextView) mPlanView.findViewById(R.id.map_planTitle)).setText("公交方案列表");
		mRoutePlanListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				// The clicked plan's position is passed on and becomes the number shown on its
				// detail summary.
				MKTransitRoutePlan model = (MKTransitRoutePlan) mRoutePlanAdapter.getItem(arg2);
				if(model != null){
					showTransitRoutePlanDetail(model,arg2);
				}
			}
		});
		if(routePlans==null){
			if(mRoutePlanAdapter!=null){
				mRoutePlanListView.setAdapter(mRoutePlanAdapter);
			}
		}else{
			mRoutePlanAdapter = new ListViewAdapter<MKTransitRoutePlan>(routePlans){
				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					ListViewHolder holder;
					if (convertView == null) {
						convertView = LayoutInflater.from(mActivity).inflate(R.layout.list_item, null);
						holder = genListViewHolder(convertView);
					} else {
						holder = (ListViewHolder) convertView.getTag();
					}
					final MKTransitRoutePlan plan = routePlans.get(position);
					// Rows are numbered from 1 and titled by the plan's first line. The action
					// button opens the plan straight on the map.
					holder.btnIcon.setText(String.valueOf(position+1));
					holder.txtMainTitle.setText(plan.getLine(0).getTitle());
					int distance = plan.getDistance();
					String s = distance >= 1000 ? new DecimalFormat("0.0").format(distance / 1000.0) + "公里" : distance + "米";
					holder.txtSubTitle.setText(s);
					holder.btnAction.setText("查看地图");
					holder.btnAction.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							showTransitRouteOnMap(plan, -1);
						}
					});
					return convertView;
				};
			};
			mRoutePlanListView.setAdapter(mRoutePlanAdapter);
		}
	}

	public SsoHandler getmSsoHandler() {
		return mSsoHandler;
	}

	private void startPoiDrawRouteMapActivity(MPoi poi) {
		if (UserHelper.checkLogin(mActivity)) {
			Intent intent = new Intent(mActivity, PoiDrawRouteMapActivity.class);
			intent.putExtra("Poi", poi);
			startActivity(intent);
		}
	}

	private void startPoiImgUploadActivity(BaiduMapActivity activity, MPoi poi , MRoute route ,  String imgPath,boolean del) {
		// The file must exist on disk, which catches gallery paths that resolve to nothing. The
		// POI, route, path and delete flag are passed to the upload screen.
		File uploadImg = TextUtils.isEmpty(imgPath) ? null : new File(imgPath);
		if (!TextUtils.isEmpty(imgPath) && uploadImg.exists()) {
			Intent intent = new Intent(activity, PoiImgUploadActivity.class);
			intent.putExtra("PoiImgUploadActivity_imgPath", imgPath);
			intent.putExtra("PoiImgUploadActivity_poi", poi);
			intent.putExtra("PoiImgUploadActivity_route", route);
			intent.putExtra("PoiImgUploadActivity_rdel", del);
			activity.startActivity(intent);
		} else {
			Toast.makeText(activity, "找不到图片", Toast.LENGTH_LONG).show();
		}
	}

	private void setTrackRemark(EditText remark, String startText, String endText) {
		// The remark lists the track's times, length, duration and speeds, one per line. The start
		// and end text arguments are not part of it.
		String remarkText = "原始轨迹";
		remarkText += "\r\n起止" + ": " + mTrackData.getBeginTime() + "-" + mTrackData.getEndTime();
		remarkText += "\r\n总长: " + mTrackData.getTotalDistance();
		remarkText += "\r\n耗时: " + mTrackData.getDuration();
		remarkText += "\r\n均速: " + mTrackData.getAverageSpeed();
		remarkText += "\r\n最高: " + mTrackData.getMaxSpeed();
		remark.setText(remarkText);
	}

	private void showSaveLocation() {
		// Offers saving the current fix as a POI (choice 0) or as a one-point track record (choice
		// 1), after a login check.
		mBtnSaveLocation = (ImageButton) super.findViewById(R.id.btn_saveLocation);
		mBtnSaveLocation.setVisibility(View.VISIBLE);
		mBtnSaveLocation.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (UserHelper.checkLogin(mActivity)) {
					ViewUtils.showSaveLocation(mActivity, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							switch (which) {
							case 0:
								savePoi();
								break;
							case 1:
								saveTrackRecordForSaveLoaction();
								break;
							}
						}
					});
				}
			}
		});

	}

	private void showSaveRouteButton() {
		View btnSaveRoute = findViewById(R.id.btn_saveRoute);
		btnSaveRoute.setVisibility(View.VISIBLE);
		// Reverse geocoding of the first point starts as soon as the button appears.
		// MySearchListener in flag mode then chains to the last point, so both addresses may be
		// ready before the dialog opens.
		if (mHistoryTrackOverlayManager != null && !mHistoryTrackOverlayManager.getPoints().isEmpty()) {
			mSearch = new MKSearch();
			mSearch.init(MainApp.getInstance().getBMapManager(), new MySearchListener(true));
			mSearch.reverseGeocode((GeoPoint) mHistoryTrackOverlayManager.getPoints().get(0));
		}
		btnSaveRoute.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				View view = LayoutInflater.from(mActivity).inflate(R.layout.trackrocord_save_setting, null);
				final EditText name = (EditText) view.findViewById(R.id.trackRecord_name);
				final EditText trackStart = (EditText) view.findViewById(R.id.trackRecord_trackStart);
				trackStart.setText(R.string.trackRecord_address_runing);
				mTxtTrackEnd = (EditText) view.findViewById(R.id.trackRecord_trackEnd);
				mTxtTrackEnd.setText(R.string.trackRecord_address_runing);
				final EditText remark = (EditText) view.findViewById(R.id.trackRecord_remark);
				if (mHistoryTrackOverlayManager != null && !mHistoryTrackOverlayManager.getPoints().isEmpty()) {
					// Cached addresses fill the fields at once. Otherwise a dialog-bound listener
					// chain fills the start field, then the end field and the remark.
					if(mStartAddress != null && mEndAddress != null){
						trackStart.setText(mStartAddress);
						mTxtTrackEnd.setText(mEndAddress);
						setTrackRemark(remark, mStartAddress, mEndAddress);
					}
					else{
						mSearch = new MKSearch();
						mSearch.init(MainApp.getInstance().getBMapManager(), new MySearchListener(trackStart, remark));
						mSearch.reverseGeocode((GeoPoint) mHistoryTrackOverlayManager.getPoints().get(0));
					}
					
				}
				GridView mGrid = (GridView) view.findViewById(R.id.gridview);
				final SimpleAdapter simpleAdapter = ViewUtils.getRadioButtonWithIconAdapter(R.drawable.btn_radio_off, getPoiShareSecurityLevelItems(), mActivity);
				mGrid.setAdapter(simpleAdapter);
				mGrid.requestFocus();
				// The first level is preselected. Every click clears all rows before checking one,
				// so exactly one stays on.
				ViewUtils.changeButtonCheckState(simpleAdapter, 0, true);
				mGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
						for (int i = 0; i < arg0.getCount(); i++) {
							ViewUtils.changeButtonCheckState(simpleAdapter, i, false);
						}
					    // A click at position 3 checks the FullPublic ordinal rather than the
					    // position itself.
					    if (arg2 == 3)
					    {
					      int ordinal = ShareSecurityLevel.FullPublic.ordinal();
					      ViewUtils.changeButtonCheckState(simpleAdapter, ordinal, true);
					    }
					    else
					    {
					      ViewUtils.changeButtonCheckState(simpleAdapter, arg2, true);
					    }
					}
				});

				new AlertDialog.Builder(mActivity).setTitle(R.string.trackRecord_saveTitle).setView(view).setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// A name is required. The saved route takes its coordinates from the raw
						// track string and its share level from the checked row.
						if (name.getText() != null && !"".equals(name.getText().toString())) {
							MRoute route = new MRoute();
							route.setCreateTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
							route.setCoordinates(mTrackData.getTrack());
							route.setCreatorId(mMyUser.getUserId());
							route.setCreatorName(mMyUser.getUserNickName());
							route.setDescription(remark.getText().toString());
							route.setDestinationName(mTxtTrackEnd.getText().toString());
							route.setOriginName(trackStart.getText().toString());
							String totalDistance;
							// Values of 1000 or more store the quotient by 1000 with " km";
							// smaller values keep metres.
							if (mTrackData.getTotalDistance() >= 1000) {
								totalDistance = (mTrackData.getTotalDistance() / 1000) + " km";
							} else {
								totalDistance = mTrackData.getTotalDistance() + " m";
							}
							// The info starts with "起止:" and contains "总长: ", which
							// showRouteShareMenuDialog later searches for to quote the length.
							String OriginTrackInfo = "起止" + ": " + mTrackData.getBeginTime() + " - " + mTrackData.getEndTime() + "\r\n总长: " + totalDistance + "\r\n耗时: " + mTrackData.getDuration() + "\r\n均速: " + mTrackData.getAverageSpeed() + "km/h\r\n最高: " + mTrackData.getMaxSpeed() + "km/h";
							route.setOriginTrackInfo(OriginTrackInfo);
							route.setRouteName(name.getText().toString());
							int _securityLevel =  getIntSecurityLevelByAdapter(simpleAdapter);
							route.setShareLevel(ShareSecurityLevel.getById(_securityLevel));
							route.setTotalDistance(mTrackData.getTotalDistance());
							UpdateRouteTask task = new UpdateRouteTask(mActivity);
							task.execute(route);
						} else {
							Toast.makeText(mActivity, "名称不能为空", Toast.LENGTH_SHORT).show();
						}
					}
				}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).show();
			}
			
			public ArrayList<ViewUtils.ImageWithText> getPoiShareSecurityLevelItems()
			{
			  ArrayList<ViewUtils.ImageWithText> result = new ArrayList<ViewUtils.ImageWithText>();
			  result.add(new ViewUtils.ImageWithText(ShareSecurityLevel.OnlyMyself.getRouteIconResId(), ShareSecurityLevel.OnlyMyself.getTitle()));
			  result.add(new ViewUtils.ImageWithText(ShareSecurityLevel.OnlyFriend.getRouteIconResId(), ShareSecurityLevel.OnlyFriend.getTitle()));
			  result.add(new ViewUtils.ImageWithText(ShareSecurityLevel.AllUser.getRouteIconResId(), ShareSecurityLevel.AllUser.getTitle()));
			  return result;
			}
			
			public int getIntSecurityLevelByAdapter(SimpleAdapter simpleAdapter) {
				// Returns the position of the first checked row, or 0 when none is checked.
				int result = 0;
				for (int i = 0; i < simpleAdapter.getCount(); i++) {
					if ((((HashMap<?, ?>) simpleAdapter.getItem(i)).get("itemRadioImg")).equals(R.drawable.btn_radio_on)) {
						result = i;
						break;
					}
				}
				return result;
			}
			
		});
	}

	/**
	 * 显示存储上传轨迹按钮
	 */
	private void showSaveTrackButton() {

		final View btnSaveTrack = findViewById(R.id.btn_saveTrackRecord);
		btnSaveTrack.setVisibility(View.VISIBLE);
		// One record object is shared by every open of the dialog, so a type picked once carries
		// into later saves. It starts as type 4.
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
									
									// The picked position is stored plus 2, so the first entry
									// becomes type 2.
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
				// The suggested name is the begin and end times in month-day-hour form, selected
				// so typing replaces it.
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
								if (TextUtils.isEmpty(strSetName)) {
									ViewUtils.toastShowShort(mActivity, "名称必填");
								} else {
									String strRemark = "";
									if (remark.getText() != null) {
										strRemark = remark.getText().toString();
									}
									// Times come from the track. The length is divided by 1000.0,
									// so 2500 becomes 2.5. The total time is the seconds between
									// begin and end, and the state comes from the StateFilter
									// extra, defaulting to 0.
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
		// The dialog needs a fix. The one-point record uses the user's mobile id as terminal and
		// the current time as creation and end time.
		if (mMyLocation == null) {
			Toast.makeText(this, "你还没定位", Toast.LENGTH_SHORT).show();
			return;
		}
		final MUser uInfo = UserHelper.getUserInfo(this);
		final View view = LayoutInflater.from(this).inflate(R.layout.offline_save_setting, null);
		final EditText succession_name = (EditText) view.findViewById(R.id.offline_succession_name);
		final EditText remark = (EditText) view.findViewById(R.id.offline_remark);
		// attention
		final CheckBox cBoxAttention = (CheckBox) view.findViewById(R.id.offlineAttention);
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
							// -1 ids mark the record and its point as new for the upload task.
							uploadData.setId(-1L);
							uploadData.setName(sn);
							uploadData.setRemark(remark.getText().toString());
							uploadData.setTerminalId(uInfo.getMobileId());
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

							// mMyLocation was checked before the dialog opened; fixes only replace it.
							BigDecimal bLAT = new BigDecimal(mMyLocation.getLatitude());
							// GPS fixes get info type 0 and network fixes type 1 plus the cell
							// data from UploadTrackRecordTask.setGsmCell. Other fix types leave
							// the info type unset.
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
							// Half-up rounding to 6 places for coordinates, 0 for direction and 1
							// for speed. So latitude 23.1234567 becomes 23.123457, direction 179.6
							// becomes 180 and speed 12.34 becomes 12.3.
							trackReocrdInfo.setLatitude(bLAT.setScale(6, BigDecimal.ROUND_HALF_UP).doubleValue());
							BigDecimal bLNG = new BigDecimal(mMyLocation.getLongitude());
							trackReocrdInfo.setLongitude(bLNG.setScale(6, BigDecimal.ROUND_HALF_UP).doubleValue());

							trackReocrdInfo.setHigh(mMyLocation.getAltitude());
							BigDecimal bDerect = new BigDecimal(mMyLocation.getDerect());
							trackReocrdInfo.setDirect(bDerect.setScale(0, BigDecimal.ROUND_HALF_UP).intValue());
							BigDecimal bSpeed = new BigDecimal(mMyLocation.getSpeed());
							trackReocrdInfo.setSpeed(bSpeed.setScale(1, BigDecimal.ROUND_HALF_UP).doubleValue());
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

		// Needs login and a fix. The address is looked up in the background, and the POI is added
		// even when the lookup fails, with an empty address.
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

				// The progress dialog is stored in the shared field. onPostExecute dismisses it
				// before adding the POI.
				mProgressDialog = ProgressDialog.show(mActivity, null, "正在解析当前位置地址 …", true, true);
				super.onPreExecute();
			}

			@Override
			protected RemoteDataHelper.AddressResult doInBackground(Void... params) {
				// Coordinates go to E6 integers for the geocoder, so latitude 23.5 becomes
				// 23500000.
				GeoPoint gp = new GeoPoint((int)(mMyLocation.getLatitude() * 1E06), (int)(mMyLocation.getLongitude() * 1E06));
				return RemoteDataHelper.getBMapGeoCoderAddress(mActivity, gp);
			}

			/**
			 * 解析地址后 新建兴趣点
			 */
			@Override
			protected void onPostExecute(RemoteDataHelper.AddressResult result) {

				super.onPostExecute(result);
				mProgressDialog.dismiss();
				MPoi poi = new MPoi();
				poi.setPoiName("");
				poi.setPoiLat(mMyLocation.getLatitude());
				poi.setPoiLng(mMyLocation.getLongitude());
				// A non-zero result code keeps the POI with an empty address and shows a toast.
				// Code 0 uses the returned address.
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
					// Owned devices are fetched by terminal id alone. Followed devices also send
					// the current user's id, on a different path.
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
							// The fetched copy and the held device both go to
							// DeviceOverlayManager.fillDeviceInfo before redrawing. The held
							// object, which other code references, is what gets redrawn.
							DeviceOverlayManager.fillDeviceInfo(result, device);
							// 更新后的定位器即为当前选中定位器
							if (device == mDevice) {
								// The selected device refreshes its panel and marker. Other
								// devices only move their marker, and only when all devices are
								// shown.
								loadView4Device(device, false);
								GeoPoint gp = mDeviceOverlayManager.updateDevice(device, true, true);
								// The path is extended only when the marker had a valid point and
								// a recent path is active.
								if (gp != null && isRecentPathShown()) {
									MGpsInfo gpsInfo = device.getGpsInfo();
									// State 1 fixes are skipped in the GPS-only modes 0 and 2,
									// which the log text calls base-station points.
									if (gpsInfo.getState() == 1
										&& (mRecentPathMode == 0
												|| mRecentPathMode == 2)) {
										
										msg = "[" + device.getNickName() + "]的基站轨迹已略过";
										Log.i(TAG, msg);
									} else {
										// At most 20 points are kept after adding the new one.
										// With 25 drawn, removePoints is 5 and six oldest are
										// removed, leaving 19 plus the new point. With 19 drawn
										// nothing is removed.
										List<GeoPoint> traceLine = new ArrayList<GeoPoint>(mRecentPathOverlayManager.getPoints());
										// 画线的最大点数
										int removePoints = traceLine.size() - 20;
										if (removePoints >= 0) {
											for (int i = 0; i <= removePoints; i++) {
												traceLine.remove(0);
											}
										}
										traceLine.add(gp);
										// 添加轨迹点
										mRecentPathPoints.clear();
										mRecentPathPoints.addAll(traceLine);
										// Without window focus the points wait in
										// mRecentPathPoints, and onResume draws them.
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

		// Only runs with all devices shown. When auto refresh is on and the terminal list screen
		// exists, the devices in the ValidDevices extra are used as they are; otherwise the list
		// is fetched again.
		if (mShowAllDevicesLayer) {
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mActivity);
			boolean autoRefreshDeviceList = sp.getBoolean("settings_device_autoRefreshDeviceList", true);
			// 自动刷新定位器列表并且终端列表Activity存在时，直接更新定位器，否则重新从网络获取设备列表
			if (autoRefreshDeviceList && MainApp.getInstance().containsActivity(TerminalActivity.class)) {
				@SuppressWarnings("unchecked")
				List<MDevice> vDevices = (List<com.prirevan.hhlt.models.MDevice>) intent.getSerializableExtra("ValidDevices");
				if (vDevices != null) {
					for (MDevice d : vDevices) {
						// The selected device is skipped here because updateDevice handles it with
						// its own panel and path logic.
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
						// Mode type 0 fetches owned terminals and 1 followed ones. The list is
						// also stored in the database with the TerminalVersion extra, and other
						// values fetch nothing.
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
							if (!result.isEmpty()) {
								for (MDevice d : result) {
									// Devices other than the selected one are drawn only when
									// their fix is valid.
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

		// The server's valid devices replace the enclosure's list. Each is drawn on the device
		// layer, which is created first when missing.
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
						// An empty result leaves the enclosure's old list and the map unchanged.
						if (!result.isEmpty()) {
							// 将从网络获取的结果保存在当前围栏
							enclosure.setValidDevices(result);
							if (mDeviceOverlayManager == null)
								addDeviceOverlay();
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

	/**
	 * Moves the popup to the given point and shows OK only when the stored point count is not 1,
	 * so a single point cannot be confirmed.
	 */
	private void updatePopupViewPoint(View btnOk, GeoPoint point) {
		if (mDrawEnclosurePopup != null) {
			MapView.LayoutParams layoutParams = (MapView.LayoutParams) mDrawEnclosurePopup
					.getLayoutParams();
			layoutParams.point = point;
			mMapView.updateViewLayout(mDrawEnclosurePopup, layoutParams);
			btnOk.setVisibility(mDrawEnclosurePoints.size() == 1 ? View.GONE
					: View.VISIBLE);

		}
	}
	/**
	 * Reverse-geocodes the history track's first and then last point in two chained steps. The
	 * boolean constructor only caches both addresses; the EditText constructor also writes them
	 * into the save dialog.
	 */
	private class MySearchListener implements MKSearchListener {
		private EditText _view;
		private EditText _remark;
		private boolean _flag;
		public MySearchListener(boolean flag){
			_flag=flag;
		}
		public MySearchListener(EditText view,EditText remark) {
			_view = view;
			_remark = remark;
		}

		@Override
		public void onGetAddrResult(MKAddrInfo result, int error) {
			// 详细地址
			if (error == 0 && result != null) {
				// Failures stop the chain silently, leaving the fields and cached addresses as
				// they were.
				List<GeoPoint> points = mHistoryTrackOverlayManager.getPoints();
				// In flag mode the first result is the start address and triggers the lookup of
				// the last point. The second result is the end address, and the chain then ends.
				if(_flag){
					if(mStartAddress==null){
						mStartAddress=result.strAddr;
						//end address
						mSearch = new MKSearch();
						mSearch.init(MainApp.getInstance().getBMapManager(),
								new MySearchListener(true));
						mSearch.reverseGeocode(points.get(points.size()-1));
					}else if(mEndAddress==null){
						mEndAddress=result.strAddr;
						mSearch = null;
					}
				}else{
					_view.setText(result.strAddr);
					// 结束
					if (_view.getId() == mTxtTrackEnd.getId()) {
						// The view's id tells the end field from the start field. The end result
						// completes the remark, while the start result starts the lookup for the
						// last point bound to the end field.
						mSearch = null;
						mEndAddress = result.strAddr;
						setTrackRemark(_remark, mStartAddress, mEndAddress);
					} else {
						mStartAddress = result.strAddr;
						mSearch = new MKSearch();
						mSearch.init(MainApp.getInstance().getBMapManager(),
								new MySearchListener(mTxtTrackEnd, _remark));
						mSearch.reverseGeocode(points.get(points.size()-1));
					}
				}
			}
		}

		@Override
		public void onGetBusDetailResult(MKBusLineResult arg0, int arg1) {
		}

		@Override
		public void onGetDrivingRouteResult(MKDrivingRouteResult arg0, int arg1) {
		}

		@Override
		public void onGetPoiDetailSearchResult(int arg0, int arg1) {
		}

		@Override
		public void onGetPoiResult(MKPoiResult arg0, int arg1, int arg2) {
		}

		@Override
		public void onGetShareUrlResult(MKShareUrlResult arg0, int arg1, int arg2) {
			
		}

		@Override
		public void onGetSuggestionResult(MKSuggestionResult arg0, int arg1) {
		}

		@Override
		public void onGetTransitRouteResult(MKTransitRouteResult arg0, int arg1) {
		}

		@Override
		public void onGetWalkingRouteResult(MKWalkingRouteResult arg0, int arg1) {
		}
	}

	/**
	 * 保存轨迹记录
	 */
	private class SaveTrackRecordTask extends
			AsyncTask<MTrackRecord, Integer, Integer> {
		/**
		 * Posts the record as JSON and treats a trimmed "true" reply as success.
		 */
		private ProgressDialog pDialog = null;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pDialog = ProgressDialog.show(mActivity,
					mActivity.getString(R.string.prompt), "\u4fdd\u5b58\u8f68\u8ff9\u8bb0\u5f55\u4e2d...", true,
					true);
		}

		@Override
		protected Integer doInBackground(MTrackRecord... params) {
			// 1 means success, 0 means a missing record or any other reply, and -1 means an
			// exception. onPostExecute shows the first escaped message only for 1.
			int result = 0;
			try {
				MTrackRecord route = params[0];
				if (route != null) {
					String json = JsonHelper.toJSON(route);
					String resultJson = mRestHelper.getRestPostResult(
							"OfflineService/SaveTrackRecord", json.getBytes());
					if ("true".equals(resultJson.trim()))
						result = 1;
				}
			} catch (Exception e) {
				e.printStackTrace();
				return -1;
			}
			return result;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			if (pDialog != null)
				pDialog.dismiss();
			ViewUtils.toastShowShort(mActivity, (result == 1) ? "\u4fdd\u5b58\u6210\u529f" : "\u4fdd\u5b58\u5931\u8d25");
		}
	}

	/**
	 * 保存线路
	 */
	private class UpdateRouteTask extends AsyncTask<MRoute, Void, Integer> {
		/**
		 * Posts the new route as JSON and reports the outcome with a toast.
		 */
		private ProgressDialog mProgressDialog;
		private Context mContext;

		public UpdateRouteTask(Context context) {
			this.mContext = context;
		}

		@Override
		protected void onPreExecute() {
			mProgressDialog = ProgressDialog.show(mContext, "",
					"\u6b63\u5728\u4fdd\u5b58\u8def\u7ebf\u6570\u636e \u2026", true, true);
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(MRoute... params) {
			int result = 0;
			try {
				// 调用接口把数据保存至服务器上
				MRoute route = params[0];
				if (route != null) {
					String json = JsonHelper.toJSON(route);
					String resultJson = mRestHelper.getRestPostResult(
							"RouteService/AddRoute", json.getBytes());
					if ("true".equals(resultJson.trim()))
						result = 1;
				}

			} catch (Exception e) {
				e.printStackTrace();
				result = -1;
			}
			return result;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			// msg is set to the first escaped text when a progress dialog was shown, and it
			// becomes the second text whenever the result is not 1.
			String msg = null;
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
				msg = "\u8def\u7ebf\u8bb0\u5f55\u4fdd\u5b58\u6210\u529f";
			}
			if (result != 1) {
				msg = "\u8def\u7ebf\u8bb0\u5f55\u4fdd\u5b58\u5931\u8d25";
			}
			Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
		}

	}

	/**
	 * 加载指引数据
	 */
	private class PoiGuideLoadTask extends AsyncTask<Void, Void, Boolean> {
		/**
		 * Loads the arrival guide for one POI, from the server when online and from the local
		 * database otherwise, then draws its lines and remarks.
		 */
		private boolean _showTips;
		private MPoi _poi;

		public PoiGuideLoadTask(MPoi poi, boolean showTips) {
			this._poi = poi;
			this._showTips = showTips;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Clearing the model and the drawn guide before loading keeps an old guide from
			// showing if this load fails.
			mPoiGuideModel = null;
			removePoiGuideOverlay();
		}

		/**
		 * Builds the offline model from locally stored lines and markers for this user, POI and
		 * type.
		 */
		private MPoiLineMarkerList loadPoiLineMarkerByDataBase(int poiId,
				int poiType) {
			MPoiLineMarkerList poiLineMarker = new MPoiLineMarkerList();
			poiLineMarker.setPoiId(poiId);
			List<MPoiLine> poiLines = DBHelper.getInstance(mActivity)
					.getPoiLines(mMyUser.getUserId(), poiLineMarker.getPoiId(),
							poiType);
			List<MPoiMarker> lineMarkers = DBHelper.getInstance(mActivity)
					.getLineMarker(mMyUser.getUserId(), poiLineMarker.getPoiId(),
							poiType);
			poiLineMarker.setPoiLines(poiLines);
			poiLineMarker.setLineMarkers(lineMarkers);
			return poiLineMarker;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			boolean result = false;		
			int poiType = _poi.getPoiType();

			try {
				// Online results are also saved to the database so the offline path can show them
				// later.
				if (NetManager.isNetworkAvailable(mActivity)) {
					String jsonResult = mRestHelper.getRestGetResult("PoiService/GetPoiLineMarkerByPoiId/"
									+ _poi.getPoiId() + "/" + _poi.getCreatorId());
					if (!UtilTools.isNullOrEmpty(jsonResult)) {
						mPoiGuideModel = JsonHelper.parseObject(jsonResult,
								MPoiLineMarkerList.class);// 解析接口数据
						// 添加线路与标注
						DBHelper.getInstance(mActivity)
								.addPoiMarkerLineByList(mPoiGuideModel,
										mMyUser.getUserId(), poiType);
					}
				} else {
					mPoiGuideModel = loadPoiLineMarkerByDataBase(_poi.getPoiId(),
							poiType);
				}		
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Success means a model exists, even when it has no lines; onPostExecute then judges
			// by the guide points drawn.
			result = mPoiGuideModel != null;
			return result;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			try {
				if (result) { // 有数据
					// 画线
					mPoiOverlayManager.addPoiLines(mPoiGuideModel.getPoiLines(),
							mGraphicsOverlay, null);
					// 画标注
					mPoiOverlayManager.addPoiRemarks(
							mPoiGuideModel.getLineMarkers(),
							new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									if (v.getTag() != null
											&& v.getTag() instanceof MPoiMarker) {
										MPoiMarker remark = (MPoiMarker) v
												.getTag();
										if (remark.hasUploadImg()) {// 有上传图片
											new ClickViewShowDialog()
													.showMarkerImgDialog(
															mActivity, remark);
										}
									}
								}
							});
					mMapView.refresh();

					// 地图视图范围移动到指引位置
					List<GeoPoint> guidePoints = mPoiOverlayManager
							.getPoiGuidePoints();
					// The toggle follows whether any guide point exists. With points the viewport
					// fits them; without points and with tips on, the creator is offered drawing
					// one and others see a toast.
					mIsExistsPoiGuide = !guidePoints.isEmpty();
					mImgPoiGuide
							.setImageResource(mIsExistsPoiGuide ? R.drawable.bg_settings_drag_on
									: R.drawable.bg_settings_drag_off);
					if (mIsExistsPoiGuide) {
						mImgPoiGuide.setTag(true);
					} else {
						mImgPoiGuide.setTag(null);
					}
					if (mIsExistsPoiGuide) {// 自动进行移动到指引位置
						MapHelper.setViewport(mMapController, guidePoints);
					} else if (_showTips) {
						// 是否弹出确认框,现在添加指引
						if (mPoi.getCreatorId() == mMyUser.getUserId()) {
							new AlertDialog.Builder(mActivity)
									.setPositiveButton("\u786e\u5b9a",
											new DialogInterface.OnClickListener() {// 跳转绘制指引界面

												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													startPoiDrawRouteMapActivity(mPoi);
												}
											}).setNegativeButton("\u53d6\u6d88", null)
									.setTitle(R.string.prompt)
									.setMessage("\u65e0\u5230\u8fbe\u6307\u5f15\uff0c\u662f\u5426\u73b0\u5728\u6dfb\u52a0")
									.show();
						} else {
							Toast.makeText(
									mActivity,
									mPoi.getCreatorName()
											+ " \u6ca1\u6709\u7ed8\u5236\u5230\u8fbe\u6307\u5f15\uff0c\u63d0\u9192Ta\u6dfb\u52a0\u5427\u3002",
									Toast.LENGTH_SHORT).show();
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Waits for a first fix, then shows my location and opens the save-location choice. Used only
	 * when the screen was opened from the widget.
	 */
	private class WidgetTask extends AsyncTask<Void, Void, Void> {
		private ProgressDialog _progressDialog;
		private Context _context;

		public WidgetTask(Context _context) {
			super();
			this._context = _context;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			_progressDialog = ProgressDialog.show(_context, "\u83b7\u53d6\u4f4d\u7f6e", "\u6b63\u5728\u83b7\u53d6\u4f60\u7684\u4f4d\u7f6e\u4fe1\u606f...",
					true, true);
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				// 等待定位结果,最多 20 次
				int i = 0;
				// Polls every 500 ms, at most 20 times, which bounds the wait at about 10 seconds.
				// A latitude of 0 is read as no fix yet.
				while (i < 20 && mLocationData.latitude == 0) {
					i++;
					Thread.sleep(500);
					Log.i(TAG, "\u83b7\u53d6\u5b9a\u4f4d\u4fe1\u606fi=" + i + " mLocationData.latitude="
							+ mLocationData.latitude);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (_progressDialog != null) {
				_progressDialog.dismiss();
			}
			// Runs even after a timeout. Then the map animates to the last location data, which
			// may be the widget's preloaded fix.
			MapHelper.toggleMyLocationClick(mMapView, mLocationOverlay,
					mLocationData, mBtnMyLocation);
			// 移到我的位置
			if (mLocationData != null) {
				GeoPoint point = new GeoPoint((int) (mLocationData.latitude * 1E6),
						(int) (mLocationData.longitude * 1E6));
				mMapView.getController().animateTo(point);
			}

			showSaveLocation();

			// The save choice opens straight away, with the same two options as the save-location
			// button.
			ViewUtils.showSaveLocation(mActivity,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							switch (which) {
							case 0:
								savePoi();
								break;
							case 1:
								saveTrackRecordForSaveLoaction();// 保存轨迹
								break;
							}
						}
					});
		}

	}

	/**
	 * 加载最近轨迹
	 */
	private class RecentPathLoadTask extends
			AsyncTask<String, Void, Integer> {
		/**
		 * Fetches the device's recent history, converts it to map coordinates, and draws it. The
		 * count of points is the result.
		 */
		private HistoryTrackParameters _parameters;
		private ProgressDialog _progressDialog;
		private boolean _showProgressDialog;
		private List<GeoPoint> _geoPoints = new ArrayList<GeoPoint>();
		
		public RecentPathLoadTask(HistoryTrackParameters parameters,boolean showDrawMsgDilag) {
			super();
			this._parameters = parameters;
			this._showProgressDialog=showDrawMsgDilag;
		}

		@Override
		protected void onPreExecute() {
			// The old path is cleared before loading so it does not stay while the new one
			// downloads.
			if (mRecentPathOverlayManager != null) {
				mRecentPathOverlayManager.clear(true);
			}
			if (_showProgressDialog) {
				_progressDialog = ProgressDialog.show(mActivity,
						mActivity.getString(R.string.prompt), "\u6b63\u5728\u4e0b\u8f7d\u8f68\u8ff9...",
						true, true);
			}
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(String... params) {
			try {
				// The parameters are posted to the history endpoint. A null response, a missing
				// track or an empty track gives 0 points.
				String resultJson = mRestHelper.getRestPostResult(
						"TerminalService/GetHistoryTrack", _parameters);
				if (!UtilTools.isNullOrEmpty(resultJson)) {
					TrackData trackData = JsonHelper.parseObject(resultJson,
							TrackData.class);
					if (trackData == null)
						return 0;
					String track = trackData.getTrack();
					if (UtilTools.isNullOrEmpty(track))
						return 0;
					_geoPoints.addAll(CodeUtils.decodelinearCoordinates(trackData.getTrack()));
					// WGS84 坐标转为百度坐标
					if (mDevice.isWGS84Coordinate()) {
						// WGS84 tracks are converted point by point in place, so everything drawn
						// is in map coordinates.
						for (int i = 0; i < _geoPoints.size(); i++) {
							GeoPoint newPoint = CoordinateConvert
									.fromWgs84ToBaidu(_geoPoints.get(i));
							_geoPoints.set(i, newPoint);
						}
					}
				}
				// Exceptions are printed and fall through to the same count, so a partial decode
				// still draws what was collected.
				return _geoPoints.size();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return _geoPoints.size();
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			if (_progressDialog != null)
				_progressDialog.dismiss();
			if (result == 0) {
				// When no points come back, mode 3 is kept, with an empty path that the device's
				// live updates then extend. Any other mode is reset to -1, and the toast is shown
				// only for a load that showed the progress dialog.
				if(mRecentPathMode!=3){
					mRecentPathMode=-1;
					if(_showProgressDialog)
						ViewUtils.toastShowShort(mActivity,"\u627e\u4e0d\u5230\u6700\u8fd1\u8f68\u8ff9\u6570\u636e");
				} else if (mRecentPathOverlayManager == null) {
					mRecentPathOverlayManager = new PolylineOverlayManager(mMapView, mGraphicsOverlay, mCustomOverlay);
				}
			} else {
				// A non-empty result replaces the path, fitting the viewport to a polyline or
				// centring on a single point.
				addRecentPathOverlay(_geoPoints);
			}
		}
	}
}
