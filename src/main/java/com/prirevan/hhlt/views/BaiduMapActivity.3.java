package com.prirevan.hhlt.views;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.SensorEventListener;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.mapapi.map.GraphicsOverlay;
import com.baidu.mapapi.map.LocationData;
import com.baidu.mapapi.map.MapController;
import com.baidu.mapapi.map.MyLocationOverlay;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.map.OverlayItem;
import com.baidu.mapapi.search.MKAddrInfo;
import com.baidu.mapapi.search.MKBusLineResult;
import com.baidu.mapapi.search.MKDrivingRouteResult;
import com.baidu.mapapi.search.MKPoiResult;
import com.baidu.mapapi.search.MKSearch;
import com.baidu.mapapi.search.MKSearchListener;
import com.baidu.mapapi.search.MKShareUrlResult;
import com.baidu.mapapi.search.MKSuggestionResult;
import com.baidu.mapapi.search.MKTransitRoutePlan;
import com.baidu.mapapi.search.MKTransitRouteResult;
import com.baidu.mapapi.search.MKWalkingRouteResult;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.prirevan.hhlt.R;
import com.prirevan.hhlt.common.MapHelper;
import com.prirevan.hhlt.controllers.PoiController;
import com.prirevan.hhlt.data.TrackData;
import com.prirevan.hhlt.data.UserHelper;
import com.prirevan.hhlt.map.CustomOverlay;
import com.prirevan.hhlt.models.MDevice;
import com.prirevan.hhlt.models.MEnclosure;
import com.prirevan.hhlt.models.MPoi;
import com.prirevan.hhlt.models.MUser;
import java.util.ArrayList;
import java.util.List;

public class BaiduMapActivity extends BaseActivity implements SensorEventListener {
	private Activity mActivity = null; // 当前Activity对象
	private MEnclosure mEnclosure; // 当前电子围栏
	private boolean mIsDrawEnclosure = false; // 是否画围栏
	// 定位相关
	private LocationClient mLocationClient;// 定位客户端
	private BDLocation mMyLocation;// 本机当前位置
	private MKSearchListener mMKSearchListener; // 地图搜索监听
	private MKSearch mMKSearch;// 百度地图搜索服务
	private GraphicsOverlay mGraphicsOverlay;// 点图层
	private View mBtnMyLocation; // 我的位置按钮
	private MKAddrInfo mMKAddrInfo; // 当前定位地址信息
	private MUser mMyUser; // 当前登录用户
	private MDevice mDevice;// 当前终端
	private MDevice mTrackTerminal;// 轨迹回放的终端
	private TrackData mTrackData; // 当前轨迹回放轨迹
	private MPoi mPoi; // 当前POI
	private TextView mTxtDistance; // 距离
	private ImageView mImgPoiGuide;// 路线
	private TextView mGuideStartTextView;
	
	private ImageButton mBtnRecentPath, mBtnNearest, mBtnShare, mBtnFavorite, mBtnQrCode, mBtnPoiUploadImg, mBtnPois; // 终端或POI地图按钮
	
	private ImageButton mBtnDrawRoute, mBtnCollectPoint, mBtnMore, mBtnToggleHistoricalTrace; // 交通地图按钮
	/**
	 * This single instance is changed in place on every fix and is the same object handed to the
	 * overlay and the location button.
	 */
	private LocationData mLocationData = new LocationData(); // 当前定位
	private GeoPoint mCurrentPoint; // 当前位置坐标
	private int mMapType; // 1:终端，2:周边POI，3:轨迹回放
	private ImageButton mBtnLayer;
	
	private boolean mIsCenterMyLocation; // 是否自动居中我的定位位置
	
	private boolean mShowAllDevicesLayer; // 是否显示所有终端
	private boolean mShowAllPoisLayer; // 是否显示所有POI
	private MapController mMapController; // 地图控制
	private List<Overlay> mMapOverlays; // 地图物标
	private CustomOverlay mCustomOverlay;// 自定义图层
	private MyLocationOverlay mLocationOverlay;// 定位图层
	private PoiController mPoiController;
	private LinearLayout mMiniPanel;//最小化菜单
	private LinearLayout mLeftTopPanel;//左上面板
	private View.OnClickListener mPoiMoreOnClickListener;
	private ProgressDialog mProgressDialog;

	private void hideLeftTopPanel(boolean isMiniPanel) {
		mLeftTopPanel.setVisibility(View.GONE);
		// With true both panels are hidden. With false the minimized menu is shown in place of the
		// left-top panel.
		mMiniPanel.setVisibility(isMiniPanel ? View.GONE : View.VISIBLE);
	}

	/**
	 * 设置是否显示所有终端和POI图层，可从设置中读取
	 */
	private void initAllDevicePoiLayer(boolean isInit) {
		// Only the init path reads user settings, which default to true; otherwise both layers are
		// forced on regardless of the settings.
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
				// Every launch button requires a login and does nothing further when the check
				// fails.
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
				// Same target as the POI search button; only the IsShare extra differs.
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
		mDevice = (MDevice) this.getIntent().getSerializableExtra("Terminal");
		if (mDevice != null) {
			findRouteGuideViews();// 路线规划按钮
			setBtnRouteGuideVisibility(true);
			
			mBtnShare = (ImageButton) findViewById(R.id.btn_share);
			// mMyUser must be set before this runs. Sharing is offered only when the logged-in
			// user owns the terminal.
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

			initAllDevicePoiLayer(true);
		}
	}
	
	/**
	 * 初始化电子围栏
	 */
	private void initEnclosure() {
		// Defaults to false when the extra is absent.
		mIsDrawEnclosure = this.getIntent().getBooleanExtra("DrawEnclosure", false);
		mEnclosure = (MEnclosure) getIntent().getSerializableExtra("Enclosure");
		
		// The enclosure panel is appended without clearing, so it sits after any panel already
		// present.
		mLeftTopPanel.addView(LayoutInflater.from(mActivity).inflate(
				R.layout.map_enclosure_panel, null));
	}
	
	/**
	 * 初始化轨迹回放：终端、轨迹
	 */
	public void initHistoryTrack() {
		// mDevice and mTrackTerminal are both read from the same "Terminal" extra.
		mDevice = (MDevice) this.getIntent().getSerializableExtra("Terminal");
		mTrackData = (TrackData) this.getIntent().getSerializableExtra(
				"TrackData");
		mTrackTerminal = (MDevice) this.getIntent().getSerializableExtra(
				"Terminal");
		
		// Any panel already added, such as the enclosure panel, is removed so only the track panel
		// remains.
		mLeftTopPanel.removeAllViews();// 删除上面的panel
		mLeftTopPanel.addView(LayoutInflater.from(mActivity).inflate(
				R.layout.map_track_panel, null));
		showHistoryTrackPanel(mTrackData);
		// 更多按钮
		if (mBtnMore != null && mMapType == 3) {
			mBtnMore.setVisibility(View.GONE);
		}
		
		// 显示或不显示路线保存
		if (mTrackTerminal.getUserId() == UserHelper
				.getLoginedUserId(mActivity)) {
			showSaveRouteButton();
		}
		// 显示或不显示轨迹保存
		int trackRecordFlag = getIntent().getIntExtra(
				TrackRecordActivity.TRACK_RECORD_FLAG, -1);
		// -1 is the default for a missing flag, so the save-track button appears only when the
		// flag was not passed and the current user owns the terminal.
		if ((trackRecordFlag == -1) && (mTrackTerminal.getUserId() == mMyUser.getUserId())) {
			showSaveTrackButton();
		}

		// The terminal overlay is added only in track playback mode.
		if (mMapType == 3) {
			// 显示终端图层
			addDeviceOverlay();
		}
		
		setHistoricalTraceButton();//历史轨迹按钮
		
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
		mMapOverlays.add(mGraphicsOverlay);

		// 自定义覆盖物图层
		mCustomOverlay = new CustomOverlay(mMapView) {
			@Override
			protected void onItemClick(OverlayItem item) {
			}
		};
		mMapOverlays.add(mCustomOverlay);

		// Location and search are set up after mMapOverlays and mMapController exist, because the
		// location listener uses both.
		initMapLocation();
		initMapSearch();
	}

	/**
	 * 初始化地图定位
	 */
	private void initMapLocation() {
		// 定位图层初始化
		mLocationOverlay = new MyLocationOverlay(mMapView);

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

					// The location overlay gets new data only while it is in the overlay list.
					// initMap never adds it, so fixes are just stored in mLocationData until it is
					// on the map.
					if (mMapOverlays.contains(mLocationOverlay)) {
						mLocationOverlay.setData(mLocationData);
						MapHelper.refreshMap(mMapView, true);
						// 居中到我的位置
						if (mIsCenterMyLocation) {
							mMapController.animateTo(newPoint);
							// Centering happens once per request; the flag is reset so later fixes
							// do not keep panning the map.
							mIsCenterMyLocation = false;
						}
					}

					// 坐标发生改变，重新计算距离
					if (mCurrentPoint == null
							|| mCurrentPoint.getLatitudeE6() != newPoint
									.getLatitudeE6()
							|| mCurrentPoint.getLongitudeE6() != newPoint
									.getLongitudeE6()) {

						mCurrentPoint = newPoint;
						// 清空定位地址
						mMKAddrInfo = null;
						// 地图终端距离
						if (mMapType == 1 && mDevice != null) {
							// The distance view is looked up once and then cached, so it stays
							// bound to whichever id was found first.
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
							// POI coordinates are in degrees and GeoPoint takes microdegrees, e.g.
							// 39.915 becomes 39915000. The cast truncates toward zero.
							GeoPoint tmpp = new GeoPoint(
									(int) (mPoi.getPoiLat() * 1e6),
									(int) (mPoi.getPoiLng() * 1e6));
							calcDistance(tmpp, mTxtDistance);
						}
					}
				} else {
					// A null fix, or a fix after the map is gone, resets the point so the next
					// valid fix always counts as a change.
					mCurrentPoint = null;
				}
			}
		};
		mLocationClient = MapHelper.startLocationClient(mActivity, listener);

		// 地图控件
		mBtnMyLocation = this.findViewById(R.id.btn_locations);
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
			mMKSearchListener = new MKSearchListener() {
				@Override
				public void onGetAddrResult(MKAddrInfo result, int iError) {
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
					// The dialog is closed before any branch, so every error path also closes it.
					if (mProgressDialog != null) {
						mProgressDialog.dismiss();// 关闭dialog
					}
					// 错误号 4：起点或终点地址错误
					if (iError == 4) {
						Toast.makeText(mActivity, "驾乘路线搜索时起点或终点错误，请重新选择。",
								Toast.LENGTH_SHORT).show();
						return;
					}
					if (iError != 0 || result == null) {
						Toast.makeText(mActivity, "未搜索到驾乘路线。", Toast.LENGTH_SHORT)
								.show();
						return;
					}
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
					int nPlanNum = result.getNumPlan();
					if (nPlanNum == 0) {
						Toast.makeText(mActivity, "抱歉，未找到公交路线方案。",
								Toast.LENGTH_SHORT).show();
					} else if (nPlanNum == 1) {
						// 显示第一路线
						showRouteGuideOnMap(result.getPlan(0).getRoute(0));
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
			mMKSearch = new MKSearch();
			mMKSearch.init(MainApp.getInstance().getBMapManager(),
					mMKSearchListener);
		}
	}

	/**
	 * 界面初始化：POI地图
	 */
	private void initPoi() {
		mPoi = (MPoi) getIntent().getSerializableExtra("Poi");
		// The controller is created even when no POI was passed; the panel and buttons are set up
		// only when one was.
		mPoiController = new PoiController(this);
		if (mPoi != null) {
			mLeftTopPanel.addView(LayoutInflater.from(mActivity).inflate(
					R.layout.map_poi_panel, null));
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
}
