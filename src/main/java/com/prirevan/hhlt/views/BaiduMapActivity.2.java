package com.prirevan.hhlt.views;

import android.app.Activity;
import android.hardware.SensorEventListener;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;
import com.baidu.mapapi.map.GraphicsOverlay;
import com.baidu.mapapi.map.LocationData;
import com.baidu.mapapi.map.MapController;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MyLocationOverlay;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.map.OverlayItem;
import com.baidu.mapapi.map.RouteOverlay;
import com.baidu.mapapi.map.TransitOverlay;
import com.baidu.mapapi.search.MKLine;
import com.baidu.mapapi.search.MKRoute;
import com.baidu.mapapi.search.MKTransitRoutePlan;
import com.baidu.mapapi.utils.CoordinateConvert;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.prirevan.hhlt.R;
import com.prirevan.hhlt.common.BroadcastManager;
import com.prirevan.hhlt.common.ClickViewShowDialog;
import com.prirevan.hhlt.common.CodeUtils;
import com.prirevan.hhlt.common.ListViewAdapter;
import com.prirevan.hhlt.common.MapHelper;
import com.prirevan.hhlt.common.UtilTools;
import com.prirevan.hhlt.common.ViewUtils;
import com.prirevan.hhlt.map.CustomOverlay;
import com.prirevan.hhlt.map.EnclosureOverlayManager;
import com.prirevan.hhlt.map.LongPressOverlay;
import com.prirevan.hhlt.map.PolylineOverlayManager;
import com.prirevan.hhlt.models.MDevice;
import com.prirevan.hhlt.models.MEnclosure;
import com.prirevan.hhlt.models.MGpsInfo;
import com.prirevan.hhlt.models.MPoi;
import com.prirevan.hhlt.models.MPoiMarker;
import com.prirevan.hhlt.models.MRoute;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class BaiduMapActivity extends BaseActivity implements SensorEventListener
{
	private Activity mActivity;

	private GeoPoint mCurrentPoint;

	private LocationData mLocationData = new LocationData();

	private MyLocationOverlay mLocationOverlay;

	private MapController mMapController;

	private MPoi mPoi;

	private EnclosureOverlayManager mEnclosureOverlayManager;

	private MEnclosure mEnclosure;

	private ImageButton mBtnBackList;

	private ImageButton mBtnExitGuide;

	private ImageButton mBtnRouteGuide;

	private ImageButton mBtnJourney;

	private ImageButton mBtnNext;

	private ImageButton mBtnPrev;

	private View mBtnMyLocation;

	private PolylineOverlayManager mRecentPathOverlayManager;// 最近轨迹图层

	private boolean mIsRoutePlanDetailMode = false;

	private boolean mIsTransitRoutePlanDetailMode = false;

	private View mPlanView;

	private View mStepView;

	private View mRouteGuidePanel;

	private ListView mRoutePlanListView;

	private boolean mIsCenterMyLocation;

	/**
	 * Caches the child views of one list item.
	 */
	private static class ListViewHolder
	{
		Button btnAction;

		Button btnIcon;

		TextView txtMainTitle;

		TextView txtSubTitle;
	}

	private ImageView mImgPoiGuide;

	private List<Overlay> mMapOverlays;

	private ListViewAdapter<MKTransitRoutePlan> mRoutePlanAdapter;

	private int mCurrentStepIndex = -1;

	private View mDrawEnclosurePopup;

	private ArrayList<GeoPoint> mDrawEnclosurePoints = new ArrayList<GeoPoint>();

	private CustomOverlay mCustomOverlay;

	private GraphicsOverlay mGraphicsOverlay;

	private TransitOverlay mTransitOverlay;

	private RouteOverlay mRouteOverlay;

	private PolylineOverlayManager mRouteOverlayManager;

	private double mDistance;

	private void addRecentPathOverlay(List<GeoPoint> points)
	{
		try
		{
			if (points == null || points.isEmpty())
			{
				ViewUtils.toastShowShort(mActivity, "最近轨迹不存在");
				return;
			}

			// The manager is created once and cleared on later calls, so only the latest path is
			// drawn.
			if (mRecentPathOverlayManager == null)
				mRecentPathOverlayManager = new PolylineOverlayManager(mMapView, mGraphicsOverlay, mCustomOverlay);
			else
				mRecentPathOverlayManager.clear(false);

			// A single point cannot form a line, so it is shown as a point and centred instead of
			// fitting the viewport.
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

		if (route == null)
		{
			ViewUtils.toastShowShort(mActivity, "路线不存在");
			return;
		}

		List<GeoPoint> points = CodeUtils.decodelinearCoordinates(route.getCoordinates());

		List<MPoiMarker> markers = route.getRouteMarkers();
		OnClickListener clickListener = null;
		// A click listener is attached only when the route has markers. A click opens a dialog
		// only for markers with an uploaded image.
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

		if (mRouteOverlayManager == null)
			mRouteOverlayManager = new PolylineOverlayManager(mMapView, mGraphicsOverlay, mCustomOverlay);
		else
			mRouteOverlayManager.clear(false);

		mRouteOverlayManager.addPolylineWithRemarks(points, true, markers, clickListener);

		mMapView.refresh();
		// The viewport is fitted to the points the manager now holds, not to the decoded list.
		MapHelper.setViewportDelayed(mMapController, mRouteOverlayManager.getPoints());

	}

	private void changeCheckBoxImg(SimpleAdapter adapter, int index)
	{
		@SuppressWarnings("unchecked")
		HashMap<String, Object> map = (HashMap<String, Object>) adapter.getItem(index);
		Object img = map.get("itemRadioImg");
		// Toggles the radio image. Any value other than "on" becomes "on".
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
		// Returns -1 as the "not located" value and shows a toast. The caller tests for exactly
		// -1.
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

		txtDistance.setText("距离：计算中...");

		// Without a location the text stays at "计算中..." and mDistance keeps its old value.
		double distance = calcDistance(point);
		if (distance == -1)
		{
			return;
		}

		mDistance = distance;
		String strDistance = "距离：大约";
		// 850.26 m shows as "850.3米"; 1234 m shows as "1.23公里".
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
		if (mPoi != null)
		{
			mImgPoiGuide.setImageDrawable(getResources().getDrawable(R.drawable.bg_settings_drag_off));
			mImgPoiGuide.setTag(null);

			removePoiGuideOverlay();
		}
	}

	private void drawEnclosure(MEnclosure enclosure)
	{
		// Drawing forces the map to follow the phone's location and shows the location overlay.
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

					// Only the first two presses count. Later presses are ignored until cancel
					// removes a point.
					if (mDrawEnclosurePoints.size() < 2)
					{
						final GeoPoint clickedPoint = (GeoPoint) msg.obj;

						mDrawEnclosurePoints.add(clickedPoint);

						// The popup is inflated once and then only moved. Its OK button starts
						// hidden.
						if (mDrawEnclosurePopup == null)
						{

							mDrawEnclosurePopup = getLayoutInflater().inflate(R.layout.map_overlay_popup, null);
							final View btnOk = mDrawEnclosurePopup.findViewById(R.id.btnOk);
							btnOk.setVisibility(View.GONE);
							btnOk.setOnClickListener(new OnClickListener()
							{
								public void onClick(View v)
								{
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
									// Cancel undoes one point at a time and clears the encoded
									// shape, so the enclosure is rebuilt when the second point is
									// placed again.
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

							mMapView.addView(mDrawEnclosurePopup, new MapView.LayoutParams(MapView.LayoutParams.WRAP_CONTENT, MapView.LayoutParams.WRAP_CONTENT, clickedPoint, 81));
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
								points.add(new GeoPoint((int) radius * 1000000, (int) radius * 1000000));
							}

							mEnclosure.setCoordinates(CodeUtils.encodeLinearCoordinates(points));
							addEnclosureOverlay(false);
						}
					}
				}
			}
		};

		LongPressOverlay canvasOverlay = new LongPressOverlay(mMapView, handler);
		mMapOverlays.add(canvasOverlay);
		mMapView.refresh();
	}

	private void enterRouteGuideMode(final MKRoute route, int currentIndex)
	{
		setPlanViewVisibility(false);
		hideLeftTopPanel(true);

		mStepView.setVisibility(View.VISIBLE);

		// Stored one below the requested index; the step display works from this field.
		mCurrentStepIndex = currentIndex - 1;

		int stepCount;

		final ArrayList<OverlayItem> items = new ArrayList<OverlayItem>();
		// A null route means transit guidance. Its steps are the transit overlay items that have a
		// title, and untitled items are skipped.
		if (route == null)
		{
			OverlayItem item;
			for (int i = 0; i < mTransitOverlay.size(); i++)
			{
				item = mTransitOverlay.getItem(i);
				if (item == null || UtilTools.isNullOrEmpty(item.getTitle()))
				{
					continue;
				}
				items.add(item);
			}
			stepCount = items.size() - 1;
		}
		else
		{
			stepCount = route.getNumSteps() - 1;
		}

		mBtnPrev.setEnabled(currentIndex > 0);
		// The last valid step index is stepCount. The next button is only enabled while the step
		// stays below stepCount - 1.
		mBtnNext.setEnabled(currentIndex < stepCount - 1);

		// 上一步
		final int step = stepCount;
		OnClickListener prevClickListener = new OnClickListener()
		{
			public void onClick(View v)
			{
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
		mIsRoutePlanDetailMode = false;
		mIsTransitRoutePlanDetailMode = false;

		// The flags are reset on every call. The panels, overlays and POI view are restored only
		// when the exit button is showing, so calling this again is harmless.
		if (mBtnExitGuide.getVisibility() == View.VISIBLE)
		{
			mBtnExitGuide.setVisibility(View.GONE);
			mBtnJourney.setVisibility(View.GONE);
			mBtnBackList.setVisibility(View.GONE);

			mStepView.setVisibility(View.GONE);
			mRouteGuidePanel.setVisibility(View.GONE);

			removeCurrentStepRemark();

			setBtnRouteGuideVisibility(true);

			mRoutePlanAdapter = null;
			mRoutePlanListView.setAdapter(null);

			if (mRouteOverlay != null)
				mMapOverlays.remove(mRouteOverlay);
			if (mTransitOverlay != null)
				mMapOverlays.remove(mTransitOverlay);

			loadView4Poi(mPoi, false);
			addPoiGuideOverlay(false);
		}
	}

	private void findRouteGuideViews()
	{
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
				// Null asks for the plan list to be shown again.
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
		// The holder is stored as the view's tag so a reused item view can fetch it. A null view
		// yields null.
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

		MGpsInfo gps = device.getGpsInfo();
		if (gps != null && MapHelper.isValidCoordinate(gps.getLat(), gps.getLng()))
		{
			// Degrees are scaled to integer E6 and truncated, so 30.5 becomes 30500000. WGS84
			// fixes are converted to Baidu coordinates. The result is null when there is no GPS
			// info or the coordinate is invalid.
			geoPoint = new GeoPoint((int) (gps.getLat() * 1e6), (int) (gps.getLng() * 1e6));
			if (device.isWGS84Coordinate())
				geoPoint = CoordinateConvert.fromWgs84ToBaidu(geoPoint);
		}

		return geoPoint;
	}

	/**
	 * Orders the plan's walking segments and transit lines into one chain: first the piece that
	 * begins at the plan start, then each piece that begins where the previous one ended. Pieces
	 * that never join the chain are dropped.
	 */
	private ArrayList<Object> getTransitRoutePlanItems(MKTransitRoutePlan plan)
	{
		ArrayList<Object> list = new ArrayList<Object>();

		int lat, lng;

		for (int i = 0; i < plan.getNumRoute(); i++)
		{
			list.add(plan.getRoute(i));
		}
		for (int i = 0; i < plan.getNumLines(); i++)
		{
			list.add(plan.getLine(i));
		}

		int endLat = 0, endLng = 0;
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
					// Removing while iterating is fine only because the loop breaks right after.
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

		// Zero here means no piece begins at the plan start, so the result is empty. A first piece
		// ending exactly on latitude or longitude zero also stops here.
		if (endLat == 0 || endLng == 0)
			return list2;

		// Each pass appends at most one piece. A pass that finds no match ends the chain, so the
		// loop always terminates.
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

}
