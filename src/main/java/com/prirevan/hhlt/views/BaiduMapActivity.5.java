package com.prirevan.hhlt.views;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;
import com.baidu.mapapi.map.GraphicsOverlay;
import com.baidu.mapapi.map.MapController;
import com.baidu.mapapi.search.MKAddrInfo;
import com.baidu.mapapi.search.MKPlanNode;
import com.baidu.mapapi.search.MKSearch;
import com.baidu.mapapi.search.MKTransitRoutePlan;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.prirevan.hhlt.R;
import com.prirevan.hhlt.common.BroadcastManager;
import com.prirevan.hhlt.common.ClickViewShowDialog;
import com.prirevan.hhlt.common.JsonHelper;
import com.prirevan.hhlt.common.ListViewAdapter;
import com.prirevan.hhlt.common.MapHelper;
import com.prirevan.hhlt.common.MarkerLabel;
import com.prirevan.hhlt.common.RestHelper;
import com.prirevan.hhlt.common.UtilTools;
import com.prirevan.hhlt.common.net.NetManager;
import com.prirevan.hhlt.controllers.PoiController;
import com.prirevan.hhlt.controllers.TerminalController;
import com.prirevan.hhlt.data.DBHelper;
import com.prirevan.hhlt.data.GlobalPreferences;
import com.prirevan.hhlt.data.UserHelper;
import com.prirevan.hhlt.map.CustomOverlay;
import com.prirevan.hhlt.map.PoiOverlayManager;
import com.prirevan.hhlt.map.PolylineOverlayManager;
import com.prirevan.hhlt.models.MDevice;
import com.prirevan.hhlt.models.MEnclosure;
import com.prirevan.hhlt.models.MGpsInfo;
import com.prirevan.hhlt.models.MPoi;
import com.prirevan.hhlt.models.MRoute;
import com.prirevan.hhlt.models.MUser;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

@SuppressWarnings({ "deprecation", "unused" })
public class BaiduMapActivity extends BaseActivity implements SensorEventListener {
	public final static String BROADCAST_ACTION = BaiduMapActivity.class.getCanonicalName();

	private Activity mActivity;

	private MapController mMapController;

	private MKSearch mMKSearch;

	private Dialog mQrHelperDialog;
	private SharedPreferences mSharedPreferences;
	private GraphicsOverlay mGraphicsOverlay;
	private CustomOverlay mCustomOverlay;
	private PoiOverlayManager mPoiOverlayManager;
	private PolylineOverlayManager mRecentPathOverlayManager;
	private PolylineOverlayManager mHistoryTrackOverlayManager;
	private RestHelper mRestHelper = new RestHelper(this);

	private GeoPoint mCurrentPoint;
	private MKAddrInfo mMKAddrInfo;
	private boolean mIsRoutePlanDetailMode;
	private boolean mIsTransitRoutePlanDetailMode;
	private MarkerLabel mCurrentStepMarker;
	private ListViewAdapter<MKTransitRoutePlan> mRoutePlanAdapter;
	private MDevice mDevice;
	private MEnclosure mEnclosure;
	private MRoute mRoute;
	private MUser mMyUser;
	private Vibrator mVibrator;
	private SensorManager mSensorManager;

	private int mMapType;
	private MPoi mPoi;

	private View mMainView;
	private View mPlanView;
	private ImageView mImgPoiGuide;
	private ImageButton mBtnQrCode;
	private ImageButton mBtnShare;
	private ImageButton mBtnMore;
	private ImageButton mBtnBackList;
	private ImageButton mBtnExitGuide;
	private ImageButton mBtnRouteGuide;
	private ImageButton mBtnFavorite;
	private ImageButton mBtnPoiUploadImg;
	private ImageButton mBtnNearest;
	private ImageButton mBtnPois;
	private ImageButton mBtnToggleHistoricalTrace;

	private OnClickListener mPoiMoreOnClickListener;

	private PoiController mPoiController;

	private BroadcastReceiver mBroadcastReceiver;

	private void qrCodeHelpOpen() {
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

	private void redrawRecentPath(List<GeoPoint> pathPoints, boolean centerLastPoint) {
		if (!pathPoints.isEmpty()) {
			if (mRecentPathOverlayManager == null) {
				mRecentPathOverlayManager = new PolylineOverlayManager(mMapView, mGraphicsOverlay, mCustomOverlay);
			} else {
				mRecentPathOverlayManager.clear(false);
			}

			removeRecentPathOverlay();

			if (pathPoints.size() == 1) {
				mRecentPathOverlayManager.addPoint(pathPoints.get(0));
			} else {
				mRecentPathOverlayManager.addPolyline(pathPoints, true, false, false);
			}

			mMapView.refresh();

			if (centerLastPoint) {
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
					if (UserHelper.isLogin(mActivity)) {
						int broadcastType = intent.getIntExtra("BroadcastType", -1);
						MPoi poi;
						MRoute route = null;
						String jsonResult;
						switch (broadcastType) {
							case 10:
								updateDevice(mDevice);
								updateEnclosureValidDevices(mEnclosure);
								break;
							case 11:
								updateDevices(intent);
								break;
							case 12:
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
								if (mPoi != null && mImgPoiGuide.getTag() == null) {
									addPoiGuideOverlay(false);
								}
								break;
							case 14:
								if (mRoute != null && NetManager.isNetworkAvailable(mActivity)) {
									jsonResult = mRestHelper.getRestGetResult("RouteService/GetRouteById/" + mRoute.getRouteId());

									if (!UtilTools.isNullOrEmpty(jsonResult)) {
										try {
											route = JsonHelper.parseObject(jsonResult, MRoute.class);
											DBHelper.getInstance(mActivity).addRoute(route, null);
										} catch (JSONException e) {
											e.printStackTrace();
										}
									}

									if (route != null) {
										mRoute = route;

										BroadcastManager.syncRouteItem(mActivity, route);

										loadView4Route(mRoute);
									}
								}
								break;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};

		IntentFilter filter = new IntentFilter(BROADCAST_ACTION);
		registerReceiver(mBroadcastReceiver, filter);
	}

	/**
	 * 删除站点标记
	 */
	private void removeCurrentStepRemark() {
		if (mCurrentStepMarker != null) {
			mMapView.removeView(mCurrentStepMarker.Views);
			mMapView.refresh();
		}
	}

	/**
	 * 删除地图上的历史轨迹标记
	 */
	private void removeHistoryTrackOverlay() {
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

						if (mMKAddrInfo != null) {
							startNode.name = mMKAddrInfo.strAddr;
						} else {
							startNode.name = "地址解析中...";
							mMKSearch.reverseGeocode(mCurrentPoint);
						}

						MKPlanNode endNode = new MKPlanNode();

						if (isPoiTarget) {
							endNode.name = mPoi.getPoiName();
							endNode.pt = new GeoPoint((int) (mPoi.getPoiLat() * 1E6), (int) (mPoi.getPoiLng() * 1E6));
						} else {
							endNode.name = mDevice.getNickName();

							MGpsInfo gpsInfo = mDevice.getGpsInfo();
							endNode.pt = new GeoPoint((int) (gpsInfo.getLat() * 1E6), (int) (gpsInfo.getLng() * 1E6));
						}

						showRouteSearchDialog(startNode, endNode);
					}
				}
			};
		}

		mBtnRouteGuide.setOnClickListener(ocl);
	}

	private void setDeviceCenter(MDevice device, boolean setZoom) {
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
}
