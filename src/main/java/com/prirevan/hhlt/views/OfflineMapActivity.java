/*
 * Shows one stored offline GPS track, or one passed-in position, on a map with a collapsible info
 * box. onCreate picks the mode from the "offlineGPSId" extra. A positive id loads the record
 * through OfflineGPSController and wires the upload, delete and filter buttons; otherwise the
 * record and device come from the intent and only a save-point button appears. Both modes then
 * fill the info box and call showLocation, which centres on the first point and draws either one
 * labelled marker (type "1") or a polyline through PolylineOverlayManager. The reverse-geocode
 * callback fills mAddress later, and showSavePoiDialog waits for it; showOfflineInfo reuses the
 * speed strings built in showOfflineInfoBox.
 */
package com.prirevan.hhlt.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.map.GraphicsOverlay;
import com.baidu.mapapi.map.ItemizedOverlay;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.OverlayItem;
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
import com.prirevan.hhlt.common.ImageUtil;
import com.prirevan.hhlt.common.MapHelper;
import com.prirevan.hhlt.common.ViewUtils;
import com.prirevan.hhlt.controllers.OfflineGPSController;
import com.prirevan.hhlt.data.UserHelper;
import com.prirevan.hhlt.map.CustomOverlay;
import com.prirevan.hhlt.map.PolylineOverlayManager;
import com.prirevan.hhlt.models.MDevice;
import com.prirevan.hhlt.models.MPoi;
import com.prirevan.hhlt.models.OfflineGPS;
import com.prirevan.hhlt.models.OfflineGPSData;
import com.prirevan.hhlt.rest.PoiManager;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class OfflineMapActivity extends BaseActivity {

	/**
	 * Shared with PolylineOverlayManager; onPause empties it and onResume asks the manager to
	 * restore its graphics.
	 */
	private GraphicsOverlay mGraphicsOverlay;
	private CustomOverlay mCustomOverlay;
	/**
	 * Created lazily by the first drawPolyline call and stays null for type "1" records, so
	 * clearOverlays and onResume check for null before using it.
	 */
	private PolylineOverlayManager mPolylineOverlayManager;
	/**
	 * Mode switch: a value above zero means a stored record loaded by id; the -1 default means the
	 * record was passed in the intent.
	 */
	private long mOfflineGPSId = 0;
	private OfflineGPS mOfflineGPS;
	private ImageView mImgUpload;
	private ImageView mImgDelete;
	private MDevice mDevice;

	private MKSearch mMKSearch;
	private PoiOverlay mPoiOverlay;
	private Drawable mPoiMarker;
	/**
	 * Set only when reverse geocoding succeeds; while it is null, showSavePoiDialog refuses to
	 * save.
	 */
	private String mAddress;
	private Activity mActivity;
	/**
	 * Filled only for non-"1" records in showOfflineInfoBox; otherwise both stay empty and
	 * showOfflineInfo shows blank speeds.
	 */
	private String speedMaxString = "";
	private String averageSpeedString = "";
   
	/**
	 * Label views that PoiOverlay adds to the map; clearOverlays removes them from the MapView and
	 * then drops the list.
	 */
	ArrayList<MapIconText> poiMapIconTexts;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Starts the map engine before the layout holding mMapView is set; onDestroy releases it
        // in reverse order.
        MainApp.getInstance().initBMapManager(this);
        
        super.baseSetContentView(R.layout.map_offline, "离线轨迹", R.drawable.map_toptitle);

		mActivity = this;
        mOfflineGPSId = getIntent().getLongExtra("offlineGPSId", -1);

        mMapView.setBuiltInZoomControls(true);

		mGraphicsOverlay = new GraphicsOverlay(mMapView);
		mMapView.getOverlays().add(mGraphicsOverlay);
		
		// Both overlays are later handed to PolylineOverlayManager in drawPolyline; the item click
		// here does nothing.
		mCustomOverlay = new CustomOverlay(mMapView) {
			//设置移动路线点监听
			@Override
			protected void onItemClick(OverlayItem item) {
			}
		};
		mMapView.getOverlays().add(mCustomOverlay);
		
		final OfflineGPSController controller = new OfflineGPSController(mActivity);
		if (mOfflineGPSId > 0) {
			mOfflineGPS = controller.getOfflineGPSById(mOfflineGPSId, true);

			mImgUpload = (ImageView) findViewById(R.id.btn_offline_upload);
			mImgUpload.setVisibility(View.VISIBLE);			
			// Only state 0, which showOfflineInfo shows as offline_updateNo, gets an upload
			// listener; other states just show the visited background.
			if (mOfflineGPS.getState() == 0) {
				mImgUpload.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						controller.uploadShowBox(mOfflineGPS);
					}
				});
			} else {
				mImgUpload.setBackgroundResource(R.drawable.offline_map_upload_visited);
			}
			
			mImgDelete = (ImageView) findViewById(R.id.btn_offline_del);
			mImgDelete.setVisibility(View.VISIBLE);
			mImgDelete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					controller.showDelDateBox(mOfflineGPS);
				}
			});
			//点击过滤监听
			ImageView filter = (ImageView) findViewById(R.id.btn_offline_filter);
			//点时调用
			filter.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {	            	

	            	// Rebuilds the view from scratch: clears every overlay, puts the marker and
	            	// label back at the first point, then redraws the line without points of info
	            	// type 1.
	            	clearOverlays();
	            	//获得坐标点
	            	mPoiMarker = getResources().getDrawable(R.drawable.red_loc);
	        		// A resource drawable has empty bounds until set, so the overlay needs this to
	        		// know the marker's size.
	        		mPoiMarker.setBounds(0, 0, mPoiMarker.getIntrinsicWidth(), mPoiMarker.getIntrinsicHeight());
	    			//加入坐标点
	    			mPoiOverlay = new PoiOverlay(mMapView, mPoiMarker);
	        		mMapView.getOverlays().add(mPoiOverlay);
	    			//过滤,画线
	            	drawPolyline(true);
				}
			});
		} else {
			// Here both extras must be present: mDevice supplies the info box title, and
			// mOfflineGPS is used unchecked from this point.
			mOfflineGPS = (OfflineGPS) getIntent().getSerializableExtra(
					"OfflineGps");
			mDevice = (MDevice) getIntent().getSerializableExtra("Terminal");
			
			View imgSave = findViewById(R.id.btn_offline_savePoi);
			imgSave.setVisibility(View.VISIBLE);
			imgSave.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					showSavePoiDialog();
				}
			});
		}
		  
		
		//显示离线信息
		showOfflineInfoBox(mOfflineGPS);				
		//以图标的形式显示在地图上
		showLocation();
		
    }

    @Override
    protected void onDestroy() {
        // The map view is torn down before the map engine it depends on is released.
        super.destroyMapView();
        
        MainApp.getInstance().destroyBMapManager(mActivity);
        
        super.onDestroy();
    }

	
	
	/**
	 * Removes the marker overlay, the label views and the polylines (clear(true)); drawPolyline
	 * uses clear(false) only to replace the previous line.
	 */
	private void clearOverlays() {
		if (mPoiOverlay != null) {
			mMapView.getOverlays().remove(mPoiOverlay);
			mPoiOverlay = null;
		}
		//获取前点集合非空，移除点。
		if (poiMapIconTexts != null && !poiMapIconTexts.isEmpty()) {
			for (MapIconText remark : poiMapIconTexts) {
				mMapView.removeView(remark.views);
			}
			// Nulling the list, after its views are removed, lets the next PoiOverlay start a
			// fresh one and stops the views being removed twice.
			poiMapIconTexts = null;
		}
		mPoiMarker = null;
		if (mPolylineOverlayManager != null) {
			mPolylineOverlayManager.clear(true);
		}
	}

	/**
	 * Converts each point from degrees to integer microdegrees for GeoPoint, e.g. 31.2304 gives
	 * 31230400; the cast truncates toward zero.
	 */
	private void drawPolyline(boolean filterBaseStation) { //参数为是否过滤基站
		List<GeoPoint> polylinePoints = new ArrayList<GeoPoint>();
		
		for (OfflineGPSData model : mOfflineGPS.getGpsData()) {//遍历绘画离线轨迹点
			// Only when filtering, skips points of info type 1, the same type that the address
			// text tags as a base-station fix.
			if (filterBaseStation && model.getInfoType() == 1) {//filterBaseStation true并且 getInfotype为1
				continue;//continue只是终止本次循环开始下次循环
			}
			int poiLat = (int) (model.getLatitude() * 1E6);
			int poiLng = (int) (model.getLongitude() * 1E6);
			polylinePoints.add(new GeoPoint(poiLat, poiLng));
		}
		

		// The first call creates the manager; later calls clear its old line first so lines do not
		// pile up on each redraw.
		if (mPolylineOverlayManager == null) {
			mPolylineOverlayManager = new PolylineOverlayManager(mMapView, mGraphicsOverlay, mCustomOverlay);	
			
		} else {
			mPolylineOverlayManager.clear(false);
		}
		mPolylineOverlayManager.addPolyline(polylinePoints, false, true, true);
		mMapView.refresh();
		
		// The same point list is passed on so the viewport can be fitted to the drawn line.
		MapHelper.setViewportDelayed(mMapView.getController(), polylinePoints);
	}

	private void showLocation() {

		flowPoi();// 定位到第一个点位

		// Type "1" is a single position: only a labelled marker at the first point, with no line.
		// Other types return early when there are no points, add a start marker only when there
		// are two or more, and then draw the unfiltered line.
		if ("1".equals(mOfflineGPS.getType())) {
			Drawable poiMarker = getResources().getDrawable(R.drawable.red_loc);
			poiMarker.setBounds(0, 0, poiMarker.getIntrinsicWidth(),
					poiMarker.getIntrinsicHeight());
			mPoiOverlay = new PoiOverlay(mMapView, poiMarker);
			mMapView.getOverlays().add(mPoiOverlay);
		} else {
			List<OfflineGPSData> offlineDataList = mOfflineGPS.getGpsData();
			if (offlineDataList == null || offlineDataList.isEmpty()) {
				return;
			}
			if (mOfflineGPS.getGpsData() != null
					&& mOfflineGPS.getGpsData().size() > 1) {// 大于一个点的时候再加起点图标

				Drawable poiMarker = getResources().getDrawable(
						R.drawable.icon_begin);
				
				// With exactly one point this branch is skipped, but drawPolyline below still runs
				// with that single point.
				int poiLat = (int) (mOfflineGPS.getGpsData().get(0).getLatitude() * 1E6);
				int poiLng = (int) (mOfflineGPS.getGpsData().get(0).getLongitude() * 1E6);
				GeoPoint mPoiPoint = new GeoPoint(poiLat, poiLng); 
				MapHelper.addMapRemarkMarker(mMapView, mOfflineGPS.getName(),
						mOfflineGPS.getId().intValue(), mPoiPoint,
						4, poiMarker.getIntrinsicHeight(), false);
			}

			drawPolyline(false);//画原始点集合，不过滤基站
		}
	}

	/**
	 * Centres the map on the first recorded point at zoom 16. It does nothing when the list is
	 * null or empty, and is reused by both "locate" actions in the info box.
	 */
	private void flowPoi() {// 把地图的中心设为首个点位并设置缩放级别
		List<OfflineGPSData> offlineDataList = mOfflineGPS.getGpsData();
		if (offlineDataList == null || offlineDataList.isEmpty()
				|| offlineDataList.size() < 1) {
			return;
		}
		OfflineGPSData point = offlineDataList.get(0);

		GeoPoint geoPoint = new GeoPoint((int) (point.getLatitude() * 1E6),
				(int) (point.getLongitude() * 1E6));
		mMapView.getController().setCenter(geoPoint);
		mMapView.getController().setZoom(16.0F);
	}

	private void showOfflineInfoBox(final OfflineGPS offline) {
		
		//控制离线框
		final LinearLayout infoBox = (LinearLayout) findViewById(R.id.offline_map_box);
		//定位类型文字
		TextView title = (TextView) infoBox.findViewById(R.id.offline_box_title);
		// In intent mode mDevice must not be null, because its nickname becomes the title.
		title.setText(mOfflineGPSId > 0 ? "轨迹记录" : mDevice.getNickName());
		//个人图片
		ImageView useravatar =(ImageView) infoBox.findViewById(R.id.useravatar);
        ImageUtil.setUserAvatar(useravatar, 
				UserHelper.getUserInfo(mActivity).getUserAvatar(), 
				UserHelper.getUserInfo(mActivity).getIsCustomAvatar());
        //轨迹名字
		final TextView offlineName = (TextView) infoBox.findViewById(R.id.offline_name);		
		offlineName.setText(offline.getName());//获得名字
		//点击监听打开一框。
		offlineName.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The menu order matters: the dialog's which index 0 maps to locate and 1 to the
				// detail dialog.
				String[] BoxClickArr = getResources().getStringArray(R.array.box_click_item);
				ArrayList<ViewUtils.ImageWithText> menuList = new ArrayList<ViewUtils.ImageWithText>();
				menuList.add(new ViewUtils.ImageWithText(R.drawable.menu_icon_location, BoxClickArr[0]));
				menuList.add(new ViewUtils.ImageWithText(R.drawable.menu_icon_info, BoxClickArr[1]));
				
				BaseAdapter mBaseAdapter = new ViewUtils.WithImageMenuAdapter(menuList, OfflineMapActivity.this);
				new AlertDialog.Builder(OfflineMapActivity.this)
				.setTitle("提示")
				.setAdapter(mBaseAdapter, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						switch (which) {
						case 0:
							flowPoi();
							break;
						case 1:
							showOfflineInfo();
							break;
						default:
							break;
						}
					}
				})
				.setNegativeButton("取消", null)
				.create()
				.show();
			}
		});

		//放大与缩小
		ImageView offlineBoxResize = (ImageView) infoBox.findViewById(R.id.offline_box_resize);
		offlineBoxResize.setOnClickListener(new OfflineBoxResizeListenerImpl());
		//定位一次。
		ImageView location = (ImageView) infoBox.findViewById(R.id.offline_box_location);
		location.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				flowPoi(); // 定位离线到第一个点位
			}
		});
		
		TextView offlineLength = (TextView) infoBox.findViewById(R.id.offline_length);
		TextView offlineCreateTime = (TextView) infoBox.findViewById(R.id.offline_createTime);
		offlineCreateTime.setText(offline.getCreateTime());
		TextView offlineTime = (TextView) infoBox.findViewById(R.id.offline_time);
		TextView offlineSpeedMax = (TextView) infoBox.findViewById(R.id.offline_speed_max);
		TextView offlineSpeedAvg = (TextView) infoBox.findViewById(R.id.offline_speed_avg);
		final TextView offilneAddress = (TextView) infoBox.findViewById(R.id.offline_address);
		

		// Track records: max and average speed over every point. Speeds 10, 30 and 20 give a max
		// of 30 and an average of 60/3 = 20. speedMax starts at 0, so negative speeds never raise
		// it.
		if (!"1".equals(offline.getType())) {

			double speedMax = 0;
			double averageSpeed = 0;
			int i = 0;
			for (final OfflineGPSData model : offline.getGpsData()) {
				double speed = offline.getGpsData().get(i).getSpeed();
				if (speed > speedMax) {
					speedMax = speed;
				}
				averageSpeed += speed;
				i++;
			}
			// i counts the points, so an empty list leaves the average at 0 instead of dividing by
			// zero.
			if (i > 0) {
				averageSpeed = averageSpeed / i;
			}
			
			offlineLength.setText(offline.getLengForStr());
			new DecimalFormat("#0.00km");
			offlineTime.setText(offline.getTotleTimeForStr());

			// The pattern prints at least one integer digit, two decimals and a literal "km/h"
			// suffix, e.g. 5.456 gives "5.46km/h".
			DecimalFormat df = new DecimalFormat("#0.00km/h");
			speedMaxString = df.format(speedMax);
			offlineSpeedMax.setText(speedMaxString);
			averageSpeedString = df.format(averageSpeed);
			offlineSpeedAvg.setText(averageSpeedString);
			
		} else {
			
			// Single positions have no length, duration or speed, so those titles and values are
			// hidden and the address row is shown instead.
			View lengthTile = infoBox.findViewById(R.id.offline_length_title);
			lengthTile.setVisibility(View.GONE);
			View timeTile = infoBox.findViewById(R.id.offline_time_title);
			timeTile.setVisibility(View.GONE);			
			View speedMaxTile = infoBox.findViewById(R.id.offline_speed_max_title);
			speedMaxTile.setVisibility(View.GONE);
			View speedAvgTitle = infoBox.findViewById(R.id.offline_speed_avg_title);
			speedAvgTitle.setVisibility(View.GONE);
			
			offlineSpeedMax.setVisibility(View.GONE);
			offlineSpeedAvg.setVisibility(View.GONE);
			offlineLength.setVisibility(View.GONE);
			offlineTime.setVisibility(View.GONE);

			offilneAddress.setVisibility(View.VISIBLE);
			// Assumes at least one point; this first point is reverse geocoded.
			final OfflineGPSData model = offline.getGpsData().get(0); //离线轨迹点（地址）。
			
			GeoPoint geoPion = new GeoPoint((int) (model.getLatitude() * 1E6), (int) (model.getLongitude() * 1E6));
			mMKSearch = new MKSearch();
			// Only the address callback does anything. A non-zero error shows the failure text and
			// leaves mAddress null, so saving stays blocked.
			mMKSearch.init(MainApp.getInstance().getBMapManager(), new MKSearchListener() {
				@Override
				public void onGetAddrResult(MKAddrInfo res, int error) {
					if (error != 0) {
						String str = "位置：未能获取到地址";
						offilneAddress.setText(str);
					} else {
						// 转换点类型
						String type = "";
						// Stored mode tags the address by the point's info type, 0 as satellite
						// and anything else as base station; intent mode uses a plain location
						// prefix.
						if (mOfflineGPSId > 0) {
							if (model.getInfoType() == 0) {
								type = "[卫星]";
							} else {
								type = "[基站]";
							}
						} else {
							type = "位置：";
						}
						mAddress = res.strAddr;
						String str = type + mAddress;
						offilneAddress.setText(str);
					}
				}
				@Override
				public void onGetBusDetailResult(MKBusLineResult arg0,
						int arg1) {
				}
				@Override
				public void onGetDrivingRouteResult(
						MKDrivingRouteResult arg0, int arg1) {
				}
				@Override
				public void onGetPoiDetailSearchResult(int arg0,
						int arg1) {
				}
				@Override
				public void onGetPoiResult(MKPoiResult res, int type,
						int error) {
				}
				@Override
				public void onGetShareUrlResult(MKShareUrlResult arg0,
						int arg1, int arg2) {
				}
				@Override
				public void onGetSuggestionResult(
						MKSuggestionResult arg0, int arg1) {
				}
				@Override
				public void onGetTransitRouteResult(
						MKTransitRouteResult arg0, int arg1) {
				}
				@Override
				public void onGetWalkingRouteResult(
						MKWalkingRouteResult arg0, int arg1) {
				}
			});
			// The lookup runs asynchronously; the text and mAddress change only when the listener
			// fires.
			mMKSearch.reverseGeocode(geoPion);
		}
	}

	/**
	 * Item overlay with one item at the first point, plus a floating label view. The constructor
	 * replaces poiMapIconTexts, so clearOverlays must run first or earlier labels stay on the map
	 * without a reference.
	 */
	public class PoiOverlay extends ItemizedOverlay<OverlayItem> {

		public PoiOverlay(MapView mapView, Drawable defaultMarker) {
			super(defaultMarker, mapView);
			
			poiMapIconTexts = new ArrayList<MapIconText>();

			final List<OfflineGPSData> offlineDataList = mOfflineGPS.getGpsData();
			setIconTitle(offlineDataList.get(0), true);

			for (int i = 0; i < poiMapIconTexts.size(); i++) {
				// The label is added without a position, then moved to its GeoPoint with
				// BOTTOM_CENTER alignment so it sits above the point instead of at the top-left.
				mMapView.addView(poiMapIconTexts.get(i).getViews(),new MapView.LayoutParams(
						MapView.LayoutParams.WRAP_CONTENT,MapView.LayoutParams.WRAP_CONTENT, null,MapView.LayoutParams.TOP_LEFT));
				mMapView.updateViewLayout(poiMapIconTexts.get(i).getViews(),new MapView.LayoutParams(
						MapView.LayoutParams.WRAP_CONTENT, MapView.LayoutParams.WRAP_CONTENT,poiMapIconTexts.get(i).getGeoPoint(),MapView.LayoutParams.BOTTOM_CENTER));
				poiMapIconTexts.get(i).getViews().setVisibility(View.VISIBLE);
				
			}
		
		}
		
		// 初始化点图标	
		private void setIconTitle(final OfflineGPSData poi, boolean isSelect) {
			// The item uses the record id as its title and the record name as its snippet; the
			// label view is inflated separately and tracked in poiMapIconTexts for later removal.
			int poiLat = (int) (poi.getLatitude() * 1E6);
			int poiLng = (int) (poi.getLongitude() * 1E6);
			String poiId = String.valueOf(mOfflineGPS.getId());
			String poiName = mOfflineGPS.getName();
			
			GeoPoint mPoiPoint = new GeoPoint(poiLat, poiLng);
			final OverlayItem overlayItem = new OverlayItem(mPoiPoint, poiId,
					poiName);
			addItem(overlayItem);
			
			View view = getLayoutInflater().inflate(
					R.layout.map_marker_label, null);
			TextView mTextView = (TextView) view.findViewById(R.id.txtLabelTitle);
			mTextView.setText(poiName);
			
			MapIconText poiView = new MapIconText();
			poiView.setViewId(10);
			poiView.setGeoPoint(mPoiPoint);
			// Sets the label text again and loads the current user's avatar into the label icon.
			setPoiView(poiName,view);
			poiView.setViews(view);
			poiMapIconTexts.add(poiView);
		}
		
		private void setPoiView(String poiName,View mSelPopView) {
			TextView mTextView = (TextView) mSelPopView
					.findViewById(R.id.txtLabelTitle);
			mTextView.setText(poiName);
			ImageView mTerminalIcon = (ImageView) mSelPopView.findViewById(R.id.imgLableIcon);
			ImageUtil.setUserAvatar(mTerminalIcon, 
					UserHelper.getUserInfo(mActivity).getUserAvatar(), 
					UserHelper.getUserInfo(mActivity).getIsCustomAvatar());
		}

	}
	/**
	 * Pairs a label view with the geographic point it is anchored to, so the views can be
	 * positioned and later removed.
	 */
	public class MapIconText {
		private GeoPoint geoPoint;// 地理位置信息
		private View views;// 图标要标识的图片信息
		private int viewId;// 图标id

		public GeoPoint getGeoPoint() {
			return geoPoint;
		}

		public void setGeoPoint(GeoPoint geoPoint) {
			this.geoPoint = geoPoint;
		}

		public View getViews() {
			return views;
		}

		public void setViews(View views) {
			this.views = views;
		}

		public int getViewId() {
			return viewId;
		}

		public void setViewId(int viewId) {
			this.viewId = viewId;
		}
	}
    //框大小改变
	private class OfflineBoxResizeListenerImpl implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			// Toggles the info panel. Collapsing hides it, shows the record name on one line and
			// fixes the box at 50 pixels; expanding restores wrap_content and a fixed title. The
			// cast needs the box's parent to be a RelativeLayout.
			final LinearLayout layout = (LinearLayout) findViewById(R.id.offline_map_box);
			final RelativeLayout.LayoutParams linearParams = (RelativeLayout.LayoutParams) layout.getLayoutParams(); // 取控件x当前的布局参数
			final LinearLayout confflinePanel = (LinearLayout) findViewById(R.id.offline_info_panel);
			final TextView txtTitle = (TextView) findViewById(R.id.offline_box_title);
			if (confflinePanel.getVisibility() == View.VISIBLE) {
				confflinePanel.setVisibility(View.GONE);
				view.setBackgroundResource(R.drawable.btn_maxsize);
				txtTitle.setText(mOfflineGPS.getName());
				txtTitle.setSingleLine(true);
				linearParams.height = 50;
			} else {
				confflinePanel.setVisibility(View.VISIBLE);
				view.setBackgroundResource(R.drawable.btn_minisize);
				txtTitle.setText("我的路线");
				linearParams.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
			}
			// The changed height takes effect only once the params are set back on the view.
			layout.setLayoutParams(linearParams);
		}	
	}
	//回退
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		boolean flag;
		// Back always finishes the activity and consumes the key; other keys go to the default
		// handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			flag = true;
		} else {
			flag = super.onKeyDown(keyCode, event);
		}
		
		return flag;
	}

	@Override
	protected void onPause() {
		// Graphics are cleared on pause and rebuilt by resumeGraphics in onResume when a polyline
		// manager exists.
		mGraphicsOverlay.removeAll();
		super.onPause();
	}

	@Override
	protected void onResume() {		
		super.onResume();
		if (mPolylineOverlayManager != null) {
			mPolylineOverlayManager.resumeGraphics();
		}		
	}

	/**
	 * mImgUpload exists only in stored mode, hence the null check; this disables it and shows the
	 * visited background.
	 */
	public void setOfflineUpdateButVisited() {
		if (mImgUpload != null) {
			mImgUpload.setClickable(false);
			mImgUpload.setBackgroundResource(R.drawable.offline_map_upload_visited);
		}
	}

	/**
	 * Disables the delete button and also disables and hides upload. Only mImgDelete is checked,
	 * and both buttons are set together in stored mode.
	 */
	public void setOfflineDelButVisited() {
		if (mImgDelete != null) {
			mImgDelete.setClickable(false);
			mImgDelete.setBackgroundResource(R.drawable.offline_map_del_pressed);
			mImgUpload.setClickable(false);
			mImgUpload.setVisibility(View.GONE);
		}
	}

	/**
	 * Saves the first point with the geocoded address and an empty name through PoiManager. If no
	 * address has arrived yet it only shows a short toast (duration 0 is LENGTH_SHORT).
	 */
	private boolean showSavePoiDialog() {

		if (mAddress != null) {
			MPoi poi = new MPoi();
			poi.setPoiName("");
			poi.setPoiAddress(mAddress);
			poi.setPoiLat(mOfflineGPS.getGpsData().get(0).getLatitude());
			poi.setPoiLng(mOfflineGPS.getGpsData().get(0).getLongitude());
			
			PoiManager poiManger = new PoiManager(this);
			poiManger.addPoi(poi, false);// 添加标注地址
			
		} else {
			Toast.makeText(this, "请等待解析地址", 0).show();
		}
		return false;
	}

	/**
	 * Fills a detail dialog from mOfflineGPS and the cached speed strings; a remark equal to the
	 * literal text "null" is shown as empty.
	 */
	private void showOfflineInfo() {
		
		final View view = getLayoutInflater().inflate(R.layout.offline_info,
				null);
		TextView speedAvgView = (TextView) view
				.findViewById(R.id.offline_info_speed_avg);
		TextView speedMaxView = (TextView) view
				.findViewById(R.id.offline_info_speed_max);
		TextView totalTimeView = (TextView) view
				.findViewById(R.id.offline_info_time);
		TextView creatTimeView = (TextView) view
				.findViewById(R.id.offline_info_createTime);
		TextView endTimeView = (TextView) view
				.findViewById(R.id.offline_info_endTime);
		TextView stateView = (TextView) view
				.findViewById(R.id.offline_info_state);
		TextView lengthView = (TextView) view
				.findViewById(R.id.offline_info_length);
		TextView typeView = (TextView) view
				.findViewById(R.id.offline_info_type);
		TextView nameView = (TextView) view
				.findViewById(R.id.offline_info_name);
		TextView remarkView = (TextView) view
				.findViewById(R.id.offline_info_remark);
		nameView.setText(mOfflineGPS.getName());
		lengthView.setText(mOfflineGPS.getLengForStr());
		typeView.setText(mOfflineGPS.getTypeName());
		stateView.setText(mOfflineGPS.getState() == 0 ? getString(R.string.offline_updateNo)
				: getString(R.string.offline_updateVisited));
		speedAvgView.setText(averageSpeedString);
		speedMaxView.setText(speedMaxString);
		totalTimeView.setText(mOfflineGPS.getTotleTimeForStr());
		creatTimeView.setText(mOfflineGPS.getCreateTime());
		endTimeView.setText(mOfflineGPS.getEndTime());
		remarkView.setText("null".equals(mOfflineGPS.getRemark()) ? "" : mOfflineGPS
				.getRemark());
		
		int titleContextId = R.string.offline_info_title;
		// Type "1" hides the track-only rows; in intent mode, where mDevice is set, it also hides
		// the upload state and switches the dialog title.
		if ("1".equals(mOfflineGPS.getType())) {

			view.findViewById(R.id.offline_info_length_row)
					.setVisibility(View.GONE);
			view.findViewById(R.id.offline_info_speed_max_row).setVisibility(
					View.GONE);
			view.findViewById(R.id.offline_info_speed_avg_row).setVisibility(
					View.GONE);
			view.findViewById(R.id.offline_info_endTime_row).setVisibility(
					View.GONE);
			view.findViewById(R.id.offline_info_time_row)
					.setVisibility(View.GONE);
			if (mDevice != null) {
				view.findViewById(R.id.offline_info_state_row).setVisibility(
						View.GONE);
				titleContextId = R.string.trackRecord_info_title;
			}
		}
		
		new AlertDialog.Builder(mActivity)
			.setTitle(titleContextId)
			.setView(view)
			.setNegativeButton("取消",null)
			.create()
			.show();
	}
}
