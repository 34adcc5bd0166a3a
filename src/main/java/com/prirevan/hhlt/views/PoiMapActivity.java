/*
 * Shows a Baidu map on which the user can search for places in the current city, or long-press a
 * point, and then save or share the chosen place through PoiManager. One MKSearch instance serves
 * both reverse geocoding and place search, so the shared field mSearchType records which kind of
 * reply the single listener should expect. mHandler carries the UI steps from one stage to the
 * next: long-press pick, choice dialog, address parsing, then saving. Location fixes keep
 * mLocationData and mCurrentCity up to date. Search results feed the marker overlay, the floating
 * name labels and the list adapter together.
 */
package com.prirevan.hhlt.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.mapapi.map.LocationData;
import com.baidu.mapapi.map.MapController;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MyLocationOverlay;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.map.OverlayItem;
import com.baidu.mapapi.search.MKAddrInfo;
import com.baidu.mapapi.search.MKBusLineResult;
import com.baidu.mapapi.search.MKDrivingRouteResult;
import com.baidu.mapapi.search.MKPoiInfo;
import com.baidu.mapapi.search.MKPoiResult;
import com.baidu.mapapi.search.MKSearch;
import com.baidu.mapapi.search.MKSearchListener;
import com.baidu.mapapi.search.MKShareUrlResult;
import com.baidu.mapapi.search.MKSuggestionResult;
import com.baidu.mapapi.search.MKTransitRouteResult;
import com.baidu.mapapi.search.MKWalkingRouteResult;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.prirevan.hhlt.R;
import com.prirevan.hhlt.common.MapHelper;
import com.prirevan.hhlt.common.MarkerLabel;
import com.prirevan.hhlt.common.ResourceUtils;
import com.prirevan.hhlt.data.UserHelper;
import com.prirevan.hhlt.map.CustomOverlay;
import com.prirevan.hhlt.map.LongPressOverlay;
import com.prirevan.hhlt.models.MPoi;
import com.prirevan.hhlt.rest.PoiManager;

import java.util.ArrayList;
import java.util.List;

public class PoiMapActivity extends BaseActivity {
	/**
	 * Search modes 0, 1 and 2 are stored in mSearchType. MODE_SEARCH_POIS (2) is also sent as a
	 * handler message code, so it must stay apart from the MSG_ values (10 to 13) and from the
	 * pick code 10000.
	 */
	private static final int MODE_PARSE_PICKED_ADDRESS = 0;
	private static final int MODE_PARSE_CITY = MODE_PARSE_PICKED_ADDRESS + 1;
	private static final int MODE_SEARCH_POIS = MODE_PARSE_CITY + 1;
	private static final int MSG_PARSING_ADDRESS = 10;
	private static final int MSG_PARSED_ADDRESS = MSG_PARSING_ADDRESS + 1;
	private static final int MSG_DIRECT_ACCESS = MSG_PARSED_ADDRESS + 1;
	private static final int MSG_ACTION_DIALOG = MSG_DIRECT_ACCESS + 1;
	public static final String BROADCAST_ACTION = BaiduMapActivity.class.getCanonicalName();	

	/**
	 * These three lists are filled side by side in addPoiResultOverlay, one entry per result, and
	 * clearMapOverlays empties all three.
	 */
	private List<GeoPoint> mPoiPoints = new ArrayList<GeoPoint>();
	private List<OverlayItem> mPoiOverlayItems = new ArrayList<OverlayItem>();
	private List<MarkerLabel> mPoiLabels = new ArrayList<MarkerLabel>();	

	private MapController mMapController;
	private LocationClient mLocationClient;
	private MyLocationOverlay mLocationOverlay;
	private List<Overlay> mMapOverlays;
	private LocationData mLocationData = new LocationData();

	private MKSearch mMKSearch;	
	private CustomOverlay mCustomOverlay;	
	private LongPressOverlay mLongPressOverlay;
	
	private String mCurrentCity; //当前定位到的城市
	private EditText mTxtSearch ;//搜索框
	private ArrayList<MPoi> mResultArrayList;
	
	private GeoPoint mLongPressPoint;
	/**
	 * Holds at most one pick marker; addPickMarker removes the old one before adding the next.
	 */
	private OverlayItem mLongPressOverlayItem; // 长按到地图上的图标
	private Drawable mPickIcon;
	private TextView mPopupTextView;
	private View mPopupView;
	private int mSearchType;
	private ProgressDialog mProgressDialog;
	private Activity mActivity;
	/**
	 * Index of the city chosen in the other-cities dialog of onGetPoiResult.
	 */
	private int mIndex = 0;
	private PoiManager mPoiManager;
	private boolean mIsShare = false;
	/**
	 * Read from the launching intent, defaults to 0, and is stamped on every place saved from a
	 * long-press.
	 */
	private int mParentCategoryId;
	
	/**
	 * Every message first dismisses any open progress dialog. A step that needs a new dialog, such
	 * as MSG_PARSING_ADDRESS, shows it again afterwards.
	 */
	private Handler mHandler = new Handler() {
		

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
			}
			switch (msg.what) {
			// 长按地图选点
			case 10000:
				// Code 10000 must carry the picked GeoPoint in obj; any other payload is ignored.
				if (msg.obj != null && msg.obj instanceof GeoPoint) {
					mLongPressPoint = (GeoPoint) msg.obj;
					updateLongPressView();
				}
				break;		
				
			// Reached because onGetPoiResult posts the current mSearchType as the message code; it
			// binds the newly built result list to the list view.
			case MODE_SEARCH_POIS:				

				PoiAdapter locItems = new PoiAdapter(getApplicationContext(), mResultArrayList);
				mResultList.setAdapter(locItems);
				break;
				
			case MSG_PARSING_ADDRESS:
				mProgressDialog = ProgressDialog.show(mActivity, null, "正在解析地址", true, true);
				mSearchType = MODE_PARSE_PICKED_ADDRESS;
				// The reply arrives in onGetAddrResult. That method posts MSG_PARSED_ADDRESS only
				// while mSearchType is still MODE_PARSE_PICKED_ADDRESS.
				mMKSearch.reverseGeocode(mLongPressPoint);
				break;
				
			case MSG_PARSED_ADDRESS:
			case MSG_DIRECT_ACCESS:
				if (mLongPressPoint != null) {
					MPoi savePoi = new MPoi();						

					// Only the parsed path sets an address; the direct path saves coordinates and
					// category alone.
					if (msg.what == MSG_PARSED_ADDRESS) {
						savePoi.setPoiAddress(msg.obj.toString());
					}
					
					savePoi.setPoiCategory(mParentCategoryId);
					// Converts microdegrees to degrees, for example 39915000 / 1e6 = 39.915.
					savePoi.setPoiLat(mLongPressPoint.getLatitudeE6() / 1e6);
					savePoi.setPoiLng(mLongPressPoint.getLongitudeE6() / 1e6);
					
					// Sharing goes through addSharePoi. In the else branch mIsShare is false, so
					// addPoi always receives false there.
					if (mIsShare) {
						mPoiManager.addSharePoi(savePoi);
					} else {
						mPoiManager.addPoi(savePoi, mIsShare);
					}						
					
				}
				break;				
				
			case MSG_ACTION_DIALOG:
				// The dialog opens only when UserHelper.checkLogin passes for this activity.
				if (UserHelper.checkLogin(mActivity)) {
					if (mIsShare) {
						selectSavePoiMethod(new String[] {"解析地址后分享", "直接分享"});
					} else {
						selectSavePoiMethod(new String[] {"解析地址后保存", "直接保存"});
					}						
				}						
				break;
			}
		}

		// Item 0 starts address parsing and item 1 saves at once. Each choice is posted back to
		// the handler rather than handled inline.
		private void selectSavePoiMethod(String[] actionsArray) {
			AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
			builder.setTitle("选择").setItems(actionsArray, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					switch (which) {
					case 0:
						mHandler.sendEmptyMessage(MSG_PARSING_ADDRESS);
						break;
					case 1:
						mHandler.sendEmptyMessage(MSG_DIRECT_ACCESS);
						break;
					}
				}
			});
			builder.setNegativeButton("取消", null);
			builder.show();
		}
	};

	private MKSearchListener mMKSearchListener = new MKSearchListener() {
		@Override
		public void onGetAddrResult(MKAddrInfo res, int error) {
			// On an error or a null result it shows a toast, closes the progress dialog and stops,
			// so mCurrentCity and the pending save are left unchanged.
			if (error != 0 || res == null) {
				Toast.makeText(mActivity, "地址解析出错", Toast.LENGTH_SHORT).show();
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
				}
				return;
			}			
			
			// Replies in MODE_SEARCH_POIS fall through both branches and are dropped.
			if (mSearchType == MODE_PARSE_PICKED_ADDRESS) {
				Message msg = new Message();
				msg.what = MSG_PARSED_ADDRESS;
				msg.obj = (error == 0 && res != null) ? res.strAddr : "";
				Log.i(mActivity.getClass().getSimpleName(), "发送消息 - MSG_PARSED_ADDRESS");
				mHandler.sendMessage(msg);
			} else  if (mSearchType == MODE_PARSE_CITY) {
				mCurrentCity = res.addressComponents.city;
			}		
		}

		@Override
		public void onGetBusDetailResult(MKBusLineResult res, int error) {
		}

		@Override
		public void onGetDrivingRouteResult(MKDrivingRouteResult res, int error) {
		}

		@Override
		public void onGetPoiDetailSearchResult(int type, int error) {
		}

		@Override
		public void onGetPoiResult(MKPoiResult res, int type, int error) {
			// Any error code or a null result ends with a toast, and nothing already on the map or
			// in the list is touched.
			if (error != 0 || res == null) {
				Toast.makeText(mActivity, "抱歉，未找到地点", Toast.LENGTH_SHORT).show();
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
				}
				return;
			}
			
			//如果是在相应的城市查询，直接把结果显示在表中
			mHandler.sendEmptyMessage(mSearchType);
			// When the current page has hits, each one becomes an MPoi whose id is its index (0,
			// 1, 2 and so on). Both the map markers and the list icons use that id as a marker
			// index.
			if (res.getCurrentNumPois() > 0) {
				mResult.setVisibility(View.VISIBLE);
				mResultArrayList = new ArrayList<MPoi>();
				for (int i = 0; i < res.getCurrentNumPois(); i++) {
					MPoi model = new MPoi();
					model.setPoiId(i);
					model.setPoiAddress(res.getAllPoi().get(i).address);
					model.setPoiName(res.getAllPoi().get(i).name);
					model.setPoiLat(res.getAllPoi().get(i).pt.getLatitudeE6() / 1E6);
					model.setPoiLng(res.getAllPoi().get(i).pt.getLongitudeE6() / 1E6);
					mResultArrayList.add(model);
				}
				mList.setVisibility(View.VISIBLE);
				addPoiResultOverlay();
			} else if (res.getCityListNum() > 0) {
				// 当在设置的城市中未找到结果，但在其他城市找到结果时，UI上进行相应的提示
				final String[] items = new String[res.getCityListNum()];
				final String[] cityItems = new String[res.getCityListNum()];
				for (int i = 0; i < res.getCityListNum(); i++) {
					items[i] = res.getCityListInfo(i).city + "有" + res.getCityListInfo(i).num + "个结果";
					cityItems[i] = res.getCityListInfo(i).city;
				}
				new AlertDialog.Builder(mActivity).setItems(items, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						mIndex = which;

						String loadingTips = "正在定位到" + cityItems[mIndex] + "重新搜索信息";
						searchPoisInCity(cityItems[mIndex], loadingTips);
					}
				}).setNegativeButton("取消", null).setTitle("选择").show();
			}
		}

		@Override
		public void onGetShareUrlResult(MKShareUrlResult result, int type, int error) {
		}

		@Override
		public void onGetSuggestionResult(MKSuggestionResult res, int error) {
		}

		@Override
		public void onGetTransitRouteResult(MKTransitRouteResult res, int error) {
		}

		@Override
		public void onGetWalkingRouteResult(MKWalkingRouteResult res, int error) {
		}
	};

	// 搜索结果显示在列表中，点击列表重新定位到该位置，并在图上进行相应的Marker提示
	private ImageButton mList;
	private LinearLayout mResult;
	private ImageButton mClearResult;
	private ListView mResultList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The shared map manager is set up before the layout is inflated, and onDestroy tears it
		// down again.
		MainApp.getInstance().initBMapManager(this);
		baseSetContentView(R.layout.map_poi, "地图", R.drawable.share_toptitle);
		init();
	}	

	@Override
	protected void onDestroy() {
		// Location updates stop first, then the map view and the manager are released, and only
		// then does the superclass finish.
		if (mLocationClient != null) {
			mLocationClient.stop();
		}
		super.destroyMapView();
		MainApp.getInstance().destroyBMapManager(mActivity);
		super.onDestroy();
	}

	private void init() {	
		
		mActivity = this;
		mPoiManager = new PoiManager(mActivity);
		
		// "IsShare" decides between share and save wording and calls, and defaults to false.
		mIsShare = getIntent().getBooleanExtra("IsShare", false);
		mParentCategoryId = getIntent().getIntExtra("ParentCategoryId", 0);
		
		mPickIcon = getResources().getDrawable(R.drawable.green_loc);
		mMapOverlays = mMapView.getOverlays();
		mMapController = MapHelper.initDefaultMap(mMapView);

		// 自定义覆盖物管理器
		mCustomOverlay = new com.prirevan.hhlt.map.CustomOverlay(mMapView) { // 点击响应
			@Override
			protected void onItemClick(OverlayItem overlayItem) {				
			}
		};
		mMapOverlays.add(mCustomOverlay);

		// 我的位置管理器
		mLocationOverlay = new MyLocationOverlay(mMapView);
		MapHelper.addMyLocationOverlay(mMapView, mLocationOverlay, mLocationData);
		initLocation();

		// 定位到定位到我的位置
		findViewById(R.id.btn_locations).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A 0,0 position means no fix has arrived yet. Clearing the tag makes the next fix
				// in onReceiveLocation recentre the map; otherwise the map animates to the last
				// fix at once.
				if (mLocationData.latitude == 0 && mLocationData.longitude == 0) {
					mMapView.setTag(null);
				} else {
					mMapController.animateTo(MapHelper.genGeoPoint(mLocationData));
				}
			}
		});


		mResult = (LinearLayout) findViewById(R.id.search_result);
		mResultList = (ListView) findViewById(R.id.searchList);
		mClearResult = (ImageButton) findViewById(R.id.btn_clearlist);
		mClearResult.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clearList();
			}

		});
		// The search listener must be registered before any search or reverse geocode is issued,
		// including the city lookup that a location fix may trigger.
		mResultList.setOnItemClickListener(new PoiItemClickListener());
		// 地址编码管理器
		mMKSearch = new MKSearch();
		mMKSearch.init(MainApp.getInstance().getBMapManager(), mMKSearchListener);


		// 点击搜索兴趣点信息
		findViewById(R.id.btn_search).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// An empty box only shows a toast. Otherwise it searches in mCurrentCity, the city
				// taken from location or reverse geocoding.
				if (mTxtSearch.length() > 0) {
					searchPoisInCity(mCurrentCity, "正在搜索地点...");
				} else {
					Toast.makeText(mActivity, "请输入搜索的关键字", Toast.LENGTH_SHORT).show();
				}

			}
		});

		// These views are looked up after the click listeners are attached, but still inside init,
		// so they are set before any click can arrive.
		mTxtSearch = (EditText) findViewById(R.id.txt_searchKey);
		mList = (ImageButton) findViewById(R.id.btn_showlist);
		mList.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Toggles the result panel. The panel is reopened only when the list already holds
				// rows.
				if (mResult.getVisibility() == View.VISIBLE) {
					mResult.setVisibility(View.GONE);
				} else if (mResultList.getCount() > 0) {
					mResult.setVisibility(View.VISIBLE);
				} else {
					Toast.makeText(mActivity, "没有搜索的信息，请输入关键字进行搜索", Toast.LENGTH_SHORT).show();
				}
			}
		});
		initPopupView();
	}

	private void initLocation() {
		BDLocationListener locationListener = new BDLocationListener() {

			@Override
			public void onReceivePoi(BDLocation arg0) {
			}

			@Override
			public void onReceiveLocation(BDLocation location) {
				if (location != null && mMapView != null) {

					// A new non-null city replaces the stored one. A null city with no stored city
					// starts a reverse geocode whose reply fills mCurrentCity through the
					// MODE_PARSE_CITY branch.
					if ((location.getCity() != null) && !location.getCity().equals(mCurrentCity)) {
						mCurrentCity = location.getCity();
					} else if (mCurrentCity == null) {
						// 如果定位出的城市为空，并且当前城市未初始化，则根据当前的坐标点解析出城市.
						GeoPoint geoPoint = new GeoPoint((int) (location.getLatitude() * 1e6),
								(int) (location.getLongitude() * 1e6));
						mSearchType = MODE_PARSE_CITY;
						mMKSearch.reverseGeocode(geoPoint);
					}					

					mLocationData.latitude = location.getLatitude();
					mLocationData.longitude = location.getLongitude();
					mLocationData.accuracy = location.getRadius();
					mLocationData.direction = location.getDerect();

					if (mLocationOverlay != null) {
						mLocationOverlay.setData(mLocationData);
						MapHelper.refreshMap(mMapView, true);
						// The map tag marks that the view has been centred once. After that, fixes
						// move only the location overlay, unless the location button clears the
						// tag.
						if (mMapView.getTag() == null) {
							mMapView.setTag(true);
							mMapController.animateTo(MapHelper.genGeoPoint(mLocationData));
						}
					}
				}
			}
		};
		mLocationClient = MapHelper.startLocationClient(mActivity, locationListener, true);
	}

	private void initPopupView() {
		// Both null checks make this build the popup and the long-press overlay only once; later
		// calls from clearMapOverlays leave them in place.
		if (mPopupView == null) {
			mPopupView = getLayoutInflater().inflate(R.layout.overlay_popup, null);
			// The popup starts with no anchor point. updateLongPressView gives it one on each
			// pick.
			mMapView.addView(mPopupView, new MapView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
					null, MapView.LayoutParams.BOTTOM_CENTER));
			mPopupView.setVisibility(View.GONE);
			mPopupView.setOnClickListener(new View.OnClickListener() { // 弹出泡泡图层点击响应
				@Override
				public void onClick(View v) {
					mHandler.sendEmptyMessage(MSG_ACTION_DIALOG);
				}
			});
		}
		if (mLongPressOverlay == null) {
			// The long-press overlay is given mHandler, which is how pick messages reach the
			// activity.
			mLongPressOverlay = new LongPressOverlay(mMapView, mHandler);
			mLongPressOverlay.addOnMap();
		}
	}

	private void addPickMarker() {
		if (mLongPressOverlayItem != null) {
			mCustomOverlay.removeItem(mLongPressOverlayItem);
		}
		mLongPressOverlayItem = new OverlayItem(mLongPressPoint, null, null);
		mLongPressOverlayItem.setMarker(mPickIcon);

		mCustomOverlay.addItem(mLongPressOverlayItem);
		mMapView.refresh();
	}

	private void addPoiResultOverlay() {
		// Clears the previous results first, so markers and labels never pile up across searches.
		clearMapOverlays();

		int i = 0;
		for (final MPoi poi : mResultArrayList) {
			String id = String.valueOf(poi.getPoiId());
			GeoPoint poiPoint = new GeoPoint((int) (poi.getPoiLat() * 1E6), (int) (poi.getPoiLng() * 1E6));
			mPoiPoints.add(poiPoint);
			OverlayItem poiOverlayItem = new OverlayItem(poiPoint, null, null);
			// The marker image follows the position in the loop, matching the icon the adapter
			// picks by poi id.
			poiOverlayItem.setMarker(getResources().getDrawable(ResourceUtils.getMarkerByIndex(i)));
			mCustomOverlay.addItem(poiOverlayItem);
			mPoiOverlayItems.add(poiOverlayItem);
			MarkerLabel label = new MarkerLabel();
			// The label id is the poi id, which showPoiOnMap later compares to pick the
			// highlighted label.
			label.setViewId(Integer.parseInt(id));
			label.setGeoPoint(poiPoint);
			View customView = getLayoutInflater().inflate(R.layout.popview, null);
			TextView txtTitle = (TextView) customView.findViewById(R.id.poptext);
			txtTitle.setText(poi.getPoiName());
			customView.setOnClickListener(new View.OnClickListener() { // 弹出泡泡图层点击响应
						@Override
						public void onClick(View v) {							
							// Tapping a floating name label saves that result as a normal place,
							// never as a share.
							mPoiManager.addPoi(poi, false);
						}
					});

			label.setViews(customView);
			mPoiLabels.add(label);
			mMapView.addView(customView,
					new MapView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, poiPoint,
							MapView.LayoutParams.BOTTOM_CENTER));

			i++;
		}
		// Fits the viewport to every result point gathered above.
		MapHelper.setViewportDelayed(mMapController, mPoiPoints);
	}

	private void clearList() {
		mTxtSearch.setText("");
		mResult.setVisibility(View.GONE);
		mList.setVisibility(View.GONE);
		clearMapOverlays();
	}

	private void clearMapOverlays() {
		for (OverlayItem oi : mPoiOverlayItems) {
			mCustomOverlay.removeItem(oi);
		}
		for (MarkerLabel label : mPoiLabels) {
			mMapView.removeView(label.getViews());	
		}		
		mPoiLabels.clear();		
		mPoiOverlayItems.clear();
		mPoiPoints.clear();		
		// Keeps the pick popup and long-press overlay in place after the result views are removed.
		initPopupView();
		mMapView.refresh();
	}

	private void searchPoisInCity(String cityName, String messageText){
		// Closes any earlier dialog before showing a new one, so at most one progress dialog is
		// open.
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}
		mProgressDialog = ProgressDialog.show(mActivity, null, messageText, true, true);							
		// Set before the request is sent, so the reply is routed to the list-filling handler case.
		mSearchType = MODE_SEARCH_POIS;
		// Uses the text currently in the search box. The other-cities dialog relies on this to
		// repeat the same keyword.
		mMKSearch.poiSearchInCity(cityName, mTxtSearch.getText().toString());
	}
	
	private void showPoiOnMap(GeoPoint poiPoint, int poiId) {			
		// The label whose id equals poiId gets the selected background and every other label gets
		// the plain one, so exactly one stays highlighted.
		for (MarkerLabel label : mPoiLabels) {
			TextView txtTitle = (TextView) label.getViews().findViewById(R.id.poptext);
			txtTitle.setBackgroundResource(((label.getViewId() == poiId) ? R.drawable.pop_select : R.drawable.pop));
		}
		mMapController.animateTo(poiPoint);
	}

	private void updateLongPressView() {
		if (mPopupTextView == null) {
			mPopupTextView = (TextView) mPopupView.findViewById(R.id.map_bubbleText);
		}
		mPopupTextView.setText(mIsShare ? "点击分享" : "点击保存");
		MapView.LayoutParams layoutParams = (MapView.LayoutParams) mPopupView.getLayoutParams();
		layoutParams.point = mLongPressPoint;
		// Moves the bubble up by the pick icon's height so it sits above the marker instead of
		// covering it.
		layoutParams.x = -7;
		// 泡泡显示在选点图标上方
		layoutParams.y = -mPickIcon.getIntrinsicHeight();
		mMapView.updateViewLayout(mPopupView, layoutParams);
		mPopupView.setVisibility(View.VISIBLE);
		// The pick marker is placed after the bubble, at the same mLongPressPoint.
		addPickMarker();
	}

	private class buttonViewHolder {
		TextView mName;
		TextView mAddress;
		ImageView mPic;
		Button mSel;
	}

	/**
	 * Wraps the search results for the list. Row positions match the poi ids given in
	 * onGetPoiResult.
	 */
	public class PoiAdapter extends BaseAdapter {
		private ArrayList<MPoi> mPoiList;
		private buttonViewHolder holder;

		public PoiAdapter(Context context,
				ArrayList<MPoi> appList) {
			mPoiList = appList;
		}

		@Override
		public int getCount() {
			// A null list counts as empty, so the list shows no rows.
			return mPoiList != null ? mPoiList.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return mPoiList != null ? mPoiList.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		public void removeItem(int position) {
			mPoiList.remove(position);
			notifyDataSetChanged();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup p) {
			// Inflates a fresh row on every call and ignores convertView; the holder is only a
			// local grouping of the row's views.
			View v = LayoutInflater.from(mActivity).inflate(R.layout.poi_item3, null);
			holder = new buttonViewHolder();
			holder.mAddress = (TextView) v.findViewById(R.id.subTitle);
			holder.mName = (TextView) v.findViewById(R.id.mainTitle);
			holder.mPic = (ImageView) v.findViewById(R.id.addrIcon);
			holder.mSel = (Button) v.findViewById(R.id.sel);
			final MPoi poi = mPoiList.get(position);
			if (poi != null) {
				holder.mAddress.setText(poi.getPoiAddress());
				holder.mName.setText(poi.getPoiName());
				// Uses the poi id as the marker index, so the row icon matches the numbered marker
				// on the map.
				holder.mPic.setBackgroundResource(ResourceUtils.getMarkerByIndex(poi.getPoiId()));				
				holder.mSel.setOnClickListener(new View.OnClickListener() {					
					@Override
					public void onClick(View v) {
						// The row's button saves the place as a normal, non-shared place.
						mPoiManager.addPoi(poi, false);
					}
				});
			}
			return v;
		}		
	}

	class PoiItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {			
			// Hides the panel, rebuilds the point from degrees, then highlights the matching label
			// and pans the map to it.
			mResult.setVisibility(View.GONE);
			MPoi poi = (MPoi) parent.getItemAtPosition(position);						
			GeoPoint pt = new GeoPoint((int) (poi.getPoiLat() * 1E6), (int) (poi.getPoiLng() * 1E6));				
			showPoiOnMap(pt, poi.getPoiId());
		}
	}
}
