package com.prirevan.hhlt.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.baidu.location.LocationClient;
import com.baidu.mapapi.map.MapController;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.prirevan.hhlt.R;
import com.prirevan.hhlt.common.ImageUtil;
import com.prirevan.hhlt.common.MapHelper;
import com.prirevan.hhlt.common.StringTrimUtils;
import com.prirevan.hhlt.common.UtilTools;
import com.prirevan.hhlt.common.ViewUtils;
import com.prirevan.hhlt.data.GlobalPreferences;
import com.prirevan.hhlt.data.UserHelper;
import com.prirevan.hhlt.map.CustomOverlay;
import com.prirevan.hhlt.map.DeviceOverlayManager;
import com.prirevan.hhlt.map.EnclosureOverlayManager;
import com.prirevan.hhlt.map.PoiOverlayManager;
import com.prirevan.hhlt.map.PolylineOverlayManager;
import com.prirevan.hhlt.models.MDevice;
import com.prirevan.hhlt.models.MEnclosure;
import com.prirevan.hhlt.models.MGpsInfo;
import com.prirevan.hhlt.models.MPoi;
import com.prirevan.hhlt.models.MRoute;
import com.prirevan.hhlt.models.MUser;
import com.prirevan.hhlt.rest.PoiManager;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class BaiduMapActivity extends BaseActivity implements SensorEventListener {

	private LocationClient mLocationClient;

	private MapController mMapController;
	private PolylineOverlayManager mRouteOverlayManager;
	private DeviceOverlayManager mDeviceOverlayManager;
	private PoiOverlayManager mPoiOverlayManager;
	private EnclosureOverlayManager mEnclosureOverlayManager;

	private Vibrator mVibrator;
	private SensorManager mSensorManager;

	private GeoPoint mCurrentPoint;

	private LinearLayout mLeftTopPanel;

	private MPoi mPoi;
	private MDevice mDevice;
	private MRoute mRoute;
	private TextView mTxtDistance;// 要展示的距离
	private MUser mMyUser;

	private Dialog mQrHelperDialog;
	private SharedPreferences mSharedPreferences;

	private ImageButton mBtnMore;
	private ImageButton mBtnQrCode;
	private ImageButton mBtnFavorite;
	private ImageButton mBtnShare;
	private ImageButton mBtnRecentPath;
	private ImageButton mBtnToggleHistoricalTrace;

	// 当前展示路轨模式
	private int mRecentPathMode = -1;

	private Activity mActivity;

	private OnClickListener mRouteMoreOnClickListener;
	private OnClickListener mPoiMoreOnClickListener;

	private CustomOverlay mCustomOverlay;


	/**
	 * 展示路线图
	 */
	private void initRoute() {
		// The "Route" extra must be present, because mRoute is used below without a null check.
		// The favourite button is shown only for routes that came from a QR code.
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
		// The system services are fetched only once. Repeated calls reuse the fields that are
		// already set.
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
		mLocationClient.requestLocation();

		// 分享的小工具有数据，执行后台访问。
		if (UserHelper.checkLogin(this)){
			// For a logged-in user the More button is hidden and WidgetTask is started. Logged-out
			// users keep the button and do not start the task.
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
		// The historical trace mode is stored as a non-null tag on the toggle button, not in a
		// separate field.
		return mBtnToggleHistoricalTrace != null && mBtnToggleHistoricalTrace.getTag() != null;
	}

	/**
	 * 判断是否处于最近路径展示的状态
	 * 
	 * @return
	 */
	private boolean isRecentPathShown() {
		// mRecentPathMode starts at -1, which means no recent path is shown. Any value of 0 or
		// more is an active mode.
		return mBtnRecentPath != null && mRecentPathMode >= 0;
	}


	/**
	 * 载入设备。
	 * 
	 * @param setZoom
	 */
	private void loadDevice(boolean setZoom) {
		// addDeviceOverlay below runs even when no device is selected.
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
		initAllDevicePoiLayer(false);

		// A default centre and zoom 12 are applied first. The delayed viewport call at the end of
		// this method then replaces them once points are known.
		mMapController.setCenter(GlobalPreferences.DEFAULT_MAP_POINT);
		mMapController.setZoom(12);

		// 载入设备。
		loadDevice(false);

		// 载入POI。
		loadView4Poi(mPoi, true, true);

		List<GeoPoint> points = new ArrayList<GeoPoint>();
		// Device and POI points are collected only when mCustomOverlay is set. Otherwise the
		// delayed viewport call receives an empty list.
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
		// While the historical trace is shown, the device panel is not built or updated.
		if (device != null && !isHistoricalTraceButtonPressed()) {
			// The device layout is inflated only when asked to or when the panel is empty.
			// Otherwise the views already in the panel are reused and only refilled.
			if (addView || mLeftTopPanel.getChildCount() == 0) {
				mLeftTopPanel.removeAllViews();
				mLeftTopPanel.addView(LayoutInflater.from(mActivity).inflate(R.layout.map_device_panel, null));
			}

			// The distance view is looked up only once. After that it keeps whichever view was
			// found first, terminal_distance here or poi_distance in loadView4Poi.
			if (mTxtDistance == null) {
				mTxtDistance = (TextView) findViewById(R.id.terminal_distance);
			}

			mLeftTopPanel.findViewById(R.id.btn_savepoi).setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// 将设备地址另存为POI设备地址
					if (mDevice != null && UserHelper.checkLogin(mActivity)) {
						MGpsInfo gpsInfo = mDevice.getGpsInfo();
						// A device position is saved as a POI with an empty name, and only when
						// its coordinates pass MapHelper.isValidCoordinate.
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
			txtState.setText(MGpsInfo.getOnlineStateName(device.getLastState(), device.getOnline()));

			// 设备名称
			String nickName = StringTrimUtils.trim(device.getNickName(), 14);
			txtName.setText(nickName);

			// 更新设备距离
			MGpsInfo gpsInfo = device.getGpsInfo();
			if (gpsInfo != null) {
				// 设备地址点
				GeoPoint devicePoint = getDeivcePoint(device);

				// 更新距离
				if (devicePoint != null) {
					if (mCurrentPoint != null) {
						calcDistance(devicePoint, mTxtDistance);
					} else {
						mTxtDistance.setText("距离：无法计算");
					}
				}

				// 日期、时间
				txtDate.setText(gpsInfo.getUpTime().split(" ")[0]);
				txtTime.setText(gpsInfo.getUpTime().split(" ")[1]);
				txtSpeed.setText(String.valueOf(gpsInfo.getSpeed()));

				if (!UtilTools.isNullOrEmpty(gpsInfo.getAddress())) {
					// Terminal mode type 0 labels the address with the previous state name. Any
					// other mode uses the current state name.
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

	/**
	 * Fills the left-top panel for an enclosure, then fits the map to the enclosure together with
	 * any devices inside it.
	 */
	private void loadView4Enclosure(final MEnclosure enclosure) {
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
			// The enclosure overlay is added just above, and its points are read here, so that
			// call must stay before this line.
			points.addAll(mEnclosureOverlayManager.getPoints());

			// 围栏内的设备。
			List<MDevice> devices = enclosure.getValidDevices();
			// The device overlay is added, and its points are merged in, only when the enclosure
			// has valid devices.
			if (devices != null && !devices.isEmpty()) {
				addDeviceOverlay();
				points.addAll(mDeviceOverlayManager.getPoints());
			}

			// 按照PIN地址集合中的点设置地图的缩放级别和中心点
			MapHelper.setViewportDelayed(mMapController, points);
		}
	}

	/**
	 * 显示地图上的POI.
	 * 
	 * @param poi
	 */
	private void loadView4Poi(MPoi poi, boolean fillView) {
		// locatedOnMap defaults to true, so the map is centred on the POI.
		loadView4Poi(poi, fillView, true);
	}

	/**
	 * The POI overlay is added at the end of this method even when poi is null.
	 */
	private void loadView4Poi(final MPoi poi, boolean fillView, boolean locatedOnMap) {
		if (poi != null) {
			// The field is reassigned only when a different POI object is passed in.
			if (mPoi != poi) {
				mPoi = poi;
			}
			if (mTxtDistance == null)
				mTxtDistance = (TextView) findViewById(R.id.poi_distance);

			showLeftTopPanel();

			LinearLayout container = mLeftTopPanel;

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
				// The distance is calculated only for a single POI, because categories hide the
				// distance view, and only once the phone's position is known.
				if (mCurrentPoint != null && mTxtDistance.getVisibility() == View.VISIBLE) {
					// Degrees are scaled to integer microdegrees for GeoPoint, so 39.915 becomes
					// 39915000. The int cast drops any digits past the sixth decimal.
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
		// The route image marker depends on mRoute, while all other fields come from the route
		// parameter.
		if (route != null) {
			showLeftTopPanel();

			LinearLayout container = mLeftTopPanel;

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
			// Values under 1000 are shown in metres with float formatting, so 850 gives "850.0 m".
			// Larger values become kilometres with two decimals, so 1500 gives "1.50 km".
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
			// Both a null description and the literal text "null" are shown as an empty
			// description.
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

	/**
	 * The category must contain POIs and the phone must have a position. Either failure only shows
	 * a toast and leaves the map unchanged.
	 */
	private void locatePoiNearest(MPoi categoryPoi) {
		List<MPoi> poiList = categoryPoi.getPoiList();
		if (!categoryPoi.isCategory() || poiList == null || poiList.isEmpty()) {
			Toast.makeText(mActivity, "不是地址分类或分类下没有地址,无法定位离我最近的地址。", Toast.LENGTH_SHORT).show();
			return;
		}

		if (mCurrentPoint != null) {
			MPoi nearestPoi = null;
			// -1 means no distance has been recorded yet, so the first POI always becomes the
			// current nearest.
			double minDistance = -1;

			for (MPoi poi : poiList) {
				// Each POI is converted to microdegrees the same way as in loadView4Poi, so its
				// distance is measured against mCurrentPoint on the same scale.
				GeoPoint currentPoint = new GeoPoint((int) (poi.getPoiLat() * 1E6), (int) (poi.getPoiLng() * 1E6));
				double tempDistance = calcDistance(currentPoint);
				// A result of -1 ends the whole search, not just this POI. The nearest POI found
				// so far is still the one selected below.
				if (tempDistance == -1)
					break;
				if (minDistance == -1 || minDistance > tempDistance) {
					minDistance = tempDistance;
					nearestPoi = poi;
				}
			}

			if (nearestPoi != null) {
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
		// The help flag is stored before the dialog is closed. dismiss is skipped when the dialog
		// was never created.
		mSharedPreferences.edit().putBoolean("IKnowQrcodehelper", true).commit();
		if (mQrHelperDialog != null) {
			mQrHelperDialog.dismiss();
		}
	}
}
