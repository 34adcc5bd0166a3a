package com.prirevan.hhlt.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.hardware.SensorEventListener;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;
import com.baidu.mapapi.map.MapController;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.map.OverlayItem;
import com.baidu.mapapi.map.RouteOverlay;
import com.baidu.mapapi.map.TransitOverlay;
import com.baidu.mapapi.search.MKAddrInfo;
import com.baidu.mapapi.search.MKPlanNode;
import com.baidu.mapapi.search.MKRoute;
import com.baidu.mapapi.search.MKSearch;
import com.baidu.mapapi.search.MKStep;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.prirevan.hhlt.R;
import com.prirevan.hhlt.common.ClickViewShowDialog;
import com.prirevan.hhlt.common.ListViewAdapter;
import com.prirevan.hhlt.common.MapHelper;
import com.prirevan.hhlt.common.ViewUtils;
import com.prirevan.hhlt.common.ZXingHelper;
import com.prirevan.hhlt.common.net.NetManager;
import com.prirevan.hhlt.data.DBHelper;
import com.prirevan.hhlt.data.ShortUrlType;
import com.prirevan.hhlt.map.PoiOverlayManager;
import com.prirevan.hhlt.models.MDevice;
import com.prirevan.hhlt.models.MPoi;
import com.prirevan.hhlt.models.MRoute;
import com.prirevan.hhlt.models.MUser;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class BaiduMapActivity extends BaseActivity implements
		SensorEventListener {

	private TextView mGuideStartTextView;

	private int mGuideType;
	/**
	 * Compared against 500 before a transit search, matching the "500米" hint, so it is in metres.
	 */
	private double mDistance;
	private MapController mMapController;
	// for transit and route guide search
	private MKSearch mMKSearch;
	private RouteOverlay mRouteOverlay;

	private View mRouteGuidePanel;
	private View mPlanView;
	private ListView mRoutePlanListView;
	private ImageButton mBtnJourney;
	private AsyncTask<Void, Void, Integer> mQrCodeTask;
	private MPoi mPoi;
	private PoiOverlayManager mPoiOverlayManager;

	private MDevice mDevice; // 显示device位置
	private List<Overlay> mMapOverlays;
	private TransitOverlay mTransitOverlay;
	private Activity mActivity;
	private ProgressDialog mProgressDialog;
	private MKAddrInfo mMKAddrInfo;
	private int mCurrentStepIndex = -1;
	private boolean mIsRoutePlanDetailMode;
	private MRoute mRoute;
	private MUser mMyUser;

	/**
	 * Caches the row views of list_item so recycled rows skip repeated findViewById lookups.
	 */
	private static class ListViewHolder {
		Button btnAction;
		Button btnIcon;
		TextView txtMainTitle;
		TextView txtSubTitle;
	}

	private void showMoreMenuDialog(final MRoute route) {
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

						// Selections are matched by label text, not by position, because the edit
						// and upload entries appear only for the route's creator and shift the
						// indices. The labels must therefore stay distinct.
						if (array[0].equals(temp)) {
							loadView4Route(route);
						} else if (array[1].equals(temp)) {
							ViewUtils.showRouteDetail(mActivity, route);
						} else if ("编辑路线".equals(temp)) {

							// The route is reloaded by id from the local database before editing
							// rather than using the instance the menu was opened with.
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

						// Menu rows are built in poiList order, so which indexes poiList directly.
						int poiId = poiList.get(which).getPoiId();
						PoiOverlayManager.PoiOverlayItem poiItem = mPoiOverlayManager
								.updatePoiMarkerSelected(poiId);

						mMapController.animateTo(poiItem.getPoint());
					}
				}).setNegativeButton("取消", null).show();
	}

	/**
	 * Only one QR code task runs at a time, since it shares mQrCodeTask with the route QR dialog.
	 * The method returns false and starts nothing while the previous task is still running.
	 */
	public boolean showPoiQrCodeDialog(MPoi poiLocation, boolean isShowAlertMsg) {
		boolean flag = false;

		if (isShowAlertMsg) {
			// 任务未完成时输出提示信息
			flag = ViewUtils.isAsyncTaskCompleted(mActivity, mQrCodeTask,
					"地址点二维码正在生成中，请稍后再试。");
		} else {
			flag = ViewUtils.isAsyncTaskCompleted(mQrCodeTask);
		}

		if (flag) {
			// Category POIs and single locations get different short URL types.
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
		// The field starts at -1 until a step is chosen. It is clamped to the first step here, and
		// an index past the last step shows nothing.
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
		mRouteGuidePanel.setVisibility(View.VISIBLE);

		TextView txtTitle = (TextView) findViewById(R.id.routeGuide_txtTitle);
		ImageView imgIcon = (ImageView) findViewById(R.id.routeGuide_ivIcon);
		// A null routeGuide means transit mode. The title and distance then come from the first
		// plan of mTransitOverlay, which must already hold at least one plan.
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
				if (routeGuide != null) {
					showRouteGuideOnMap(routeGuide);
				} else {
					showTransitRouteOnMap(
							mTransitOverlay.mPlan.get(0), -1);
				}

			}
		});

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
		// Same formatting rule as the plan detail list: 2500 -> "2.5公里", 800 -> "800米".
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
		removeCurrentStepRemark();
		closePoiGuides();

		// Both the old route overlay and the old transit overlay are dropped, so only one guide is
		// drawn at a time.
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

		List<GeoPoint> gpList = new ArrayList<GeoPoint>();
		for (int i = 0; i < routeGuide.getNumSteps(); ++i) {
			MKStep step = routeGuide.getStep(i);
			gpList.add(step.getPoint());
		}

		// The viewport is fitted to the step points only. A route with no steps passes an empty
		// list.
		MapHelper.setViewport(mMapController, gpList);
		// Guidance always starts at the first step.
		enterRouteGuideMode(routeGuide, 0);

		mBtnJourney.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showRoutePlanDetail(routeGuide);
			}
		});
	}

	private void showRoutePlanDetail(final MKRoute routeGuide) {
		mIsRoutePlanDetailMode = true;
		setPlanViewVisibility(true);

		// Route type 2 is titled as walking; every other type is titled as driving.
		boolean isWalkingType = routeGuide.getRouteType() == 2;

		// set title
		TextView txtPlanTitle = (TextView) mPlanView
				.findViewById(R.id.map_planTitle);
		txtPlanTitle.setText((isWalkingType ? "步行" : "驾乘") + "方案详细");

		mRoutePlanListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int pos,
					long arg3) {
				// Row 0 is the route summary, so list position pos maps to step pos - 1, e.g.
				// tapping the third row guides step 1.
				if (pos > 0) {
					int planNum = pos - 1;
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
		// Distances of 1000 m or more show in km with one decimal, e.g. 1234 -> "1.2公里". Shorter
		// ones show in metres, e.g. 999 -> "999米".
		if (totalDistance >= 1000) {
			double totalDistanceInKM = totalDistance / 1000.0;
			subTitle = new DecimalFormat("0.0").format(totalDistanceInKM) + "公里";
		} else {
			subTitle = totalDistance + "米";
		}
		// 首行为路线概要，其余为各步骤
		newDataList.add(0, new String[] { name, subTitle });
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

				holder.btnAction.setVisibility(View.GONE);
				// Row 0 holds a String[] {title, distance} and every other row holds an MKStep, so
				// the casts below depend on that layout of newDataList.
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

	/**
	 * Returns false and starts nothing while another QR code task in mQrCodeTask is still running.
	 */
	private boolean showRouteQrCodeDialog(MRoute route, boolean isShowAlertMsg) {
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
		// Walking is preselected, and mGuideType must match that initial selection.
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
						// The search runs only when this call returns true.
						if (NetManager.showNetworkErrorToast(mActivity)) {
							mProgressDialog = ProgressDialog.show(mActivity,
									"路线导航", "正在搜索路线导航方案，请稍候 …",
									true, true);
							// Without resolved address info the search falls back to a fixed city.
							// Both ends are always searched in the same city.
							String myCity = mMKAddrInfo == null ? "广州"
									: mMKAddrInfo.addressComponents.city;

							String otherCity = myCity;
							int searchResult = 0;
							// The cases follow the adapter order above: 0 walk, 1 bus (transit), 2
							// drive. Reordering the labels without changing these cases would run
							// the wrong search.
							switch (mGuideType) {
							case 0:
								searchResult = mMKSearch.walkingSearch(myCity,
										startNode, otherCity, endNode);
								break;
							case 1:
								// A distance of 0 means not yet known, so the transit search still
								// runs. Only a known distance under 500 m stops it, and then
								// searchResult stays 0, so the failure toast below does not also
								// appear.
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

							// A nonzero return from MKSearch means the request was not sent, so
							// the user is asked to check the network.
							if (searchResult != 0) {
								Toast.makeText(mActivity,
										"路线导航搜索失败，请检查网络后再重试。",
										Toast.LENGTH_SHORT).show();
							}
						}
					}
				}).setNegativeButton("关闭", null).show();
	}

}
