package com.prirevan.hhlt.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.SensorEventListener;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.map.RouteOverlay;
import com.baidu.mapapi.map.TransitOverlay;
import com.baidu.mapapi.search.MKLine;
import com.baidu.mapapi.search.MKRoute;
import com.baidu.mapapi.search.MKSearch;
import com.baidu.mapapi.search.MKTransitRoutePlan;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.prirevan.hhlt.R;
import com.prirevan.hhlt.common.ListViewAdapter;
import com.prirevan.hhlt.common.SMSUtils;
import com.prirevan.hhlt.common.UtilTools;
import com.prirevan.hhlt.common.ViewUtils;
import com.prirevan.hhlt.controllers.PoiController;
import com.prirevan.hhlt.data.ShareSecurityLevel;
import com.prirevan.hhlt.data.ShortUrlTimeSpan;
import com.prirevan.hhlt.data.ShortUrlType;
import com.prirevan.hhlt.data.TrackData;
import com.prirevan.hhlt.data.UserHelper;
import com.prirevan.hhlt.map.PolylineOverlayManager;
import com.prirevan.hhlt.models.MPoi;
import com.prirevan.hhlt.models.MRoute;
import com.prirevan.hhlt.models.MShortUrl;
import com.prirevan.hhlt.models.MUser;
import com.weibo.sdk.android.sso.SsoHandler;

import java.io.File;
import java.lang.reflect.Field;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

@SuppressWarnings("deprecation")
public class BaiduMapActivity extends BaseActivity implements SensorEventListener {
	/**
	 * Row views are recycled, and the holder is read back from the view's tag instead of looking
	 * its children up again.
	 */
	private static class ListViewHolder {
		Button btnIcon;
		TextView txtMainTitle;
		TextView txtSubTitle;
		Button btnAction;
	}
	private Activity mActivity;
	private MUser mMyUser;
	private MRoute mRoute;
	private SsoHandler mSsoHandler;
	private List<Overlay> mMapOverlays;
	private PoiController mPoiController;
	private MKSearch mSearch = null;
	private RouteOverlay mRouteOverlay;
	private TransitOverlay mTransitOverlay;
	private TrackData mTrackData;
	private PolylineOverlayManager mHistoryTrackOverlayManager;
	private EditText mTxtTrackEnd;
	private String mStartAddress= null;
	private String mEndAddress = null;
	private ImageButton mBtnSaveLocation;
	/** 是否已经显示好某一方案的公交路线 **/
	private boolean mIsTransitRoutePlanDetailMode;
	private ImageButton mBtnJourney;
	private View mPlanView;
	/** 方案列表 **/
	private ListView mRoutePlanListView;
	private ListViewAdapter<MKTransitRoutePlan> mRoutePlanAdapter;
	
	private void showRouteShareMenuDialog(final MRoute route) {
		ViewUtils.showShareMenuDialog(this, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				mPoiController = new PoiController(mActivity);
				final MShortUrl shortUrl = new MShortUrl();
				shortUrl.setAddress("");
				shortUrl.setCreatorId(mMyUser.getUserId());
				shortUrl.setRelatedId(route.getRouteId());
				shortUrl.setShareTimeSpan(ShortUrlTimeSpan.OneMonth);
				shortUrl.setUrlType(ShortUrlType.Route);
				String desc = route.getDescription();
				String text = mRoute.getRouteName() + "," + mRoute.getOriginName() + "至" + mRoute.getDestinationName(); 
				// The share text takes the total-length part of the description only when "总长:"
				// appears after the start. It cuts from there up to and including the first "m".
				// For example, "...总长: 850 m\r\n耗时..." gives "总长: 850 m", and "总长: 2 km" gives
				// "总长: 2 km". If no "m" follows, nothing is appended.
				if(mRoute.getDescription().indexOf("总长:") > 0)
				{
					String _temp = mRoute.getDescription().substring(mRoute.getDescription().indexOf("总长:"));
					if(_temp.indexOf("m") > 0)
					{
						_temp = _temp.substring(0,_temp.indexOf("m")+1);
						text +=  "，" + _temp + "。";
					}
				}
				// An empty or null description is replaced by "" before it is handed to the share
				// helpers.
				if (UtilTools.isNullOrEmpty(desc)) {
					desc = "";
				}
				// Menu positions 0 to 4 map to route share, SMS, QR code, Sina Weibo and Tencent
				// Weibo. Any other position does nothing.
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
		removeCurrentStepRemark();
		closePoiGuides();
		// Old route and transit overlays are removed before the new one is added, so at most one
		// transit overlay is drawn.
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
		// -1 means no step was chosen, so guidance starts at step 0.
		enterRouteGuideMode(null, currentIndex == -1 ? 0 : currentIndex);
		// The journey button reopens this plan's detail with planIndex -1, so the header row gets
		// no plan number.
		mBtnJourney.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showTransitRoutePlanDetail(plan,-1);
			}
		});
	}
	
	private void showTransitRoutePlanDetail(final MKTransitRoutePlan plan, final int planIndex){
		mIsTransitRoutePlanDetailMode=true;
		setPlanViewVisibility(true);
		((TextView) mPlanView.findViewById(R.id.map_planTitle)).setText("公交方案详细");
		mRoutePlanListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int index, long arg3) {
				// Row 0 is the summary header inserted below, so step rows are shifted by one. A
				// click on the header passes -1, which showTransitRouteOnMap treats as "start from
				// the beginning".
				showTransitRouteOnMap(plan, index - 1);
			}
		});
		final ArrayList<Object> newDataList = getTransitRoutePlanItems(plan);
		int distance = plan.getDistance();
		// Example: 1234 m shows as "1.2公里", and 850 m shows as "850米".
		final String s = distance >= 1000 ? new DecimalFormat("0.0").format(distance / 1000.0) + "公里" : distance + "米";
		// The header must be a String[] of {title, distance} at index 0, because getView casts
		// position 0 to String[]. Every other entry must be an MKRoute or an MKLine.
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
				if (position == 0) {
					// planIndex is -1 when the detail is opened from the journey button. In that
					// case the header icon text is left unchanged.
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
							// The subtitle text is read by reflection from the declared field "i"
							// here, and from "g" for a line. If either field is missing, the
							// exception is caught and the row shows an empty title.
							_field = route.getClass().getDeclaredField("i");
							holder.btnIcon.setBackgroundResource(R.drawable.icon_walk);
						} else {
							final MKLine line = (MKLine) obj;
							_field = line.getClass().getDeclaredField("g");
							// A line of type 0 gets the bus icon; any other type gets the metro
							// icon.
							if(line.getType() == 0){
								holder.btnIcon.setBackgroundResource(R.drawable.icon_bus);
							}else{
								holder.btnIcon.setBackgroundResource(R.drawable.icon_metro);
							}
						}
						// Access is opened only for this one read and closed again afterwards.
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
		// Marks that the plan list, not a single plan's detail, is now showing.
		mIsTransitRoutePlanDetailMode=false;
		setPlanViewVisibility(true);
		((TextView) mPlanView.findViewById(R.id.map_planTitle)).setText("公交方案列表");
		mRoutePlanListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				// Guards against getItem returning null before the detail is opened.
				MKTransitRoutePlan model = (MKTransitRoutePlan) mRoutePlanAdapter.getItem(arg2);
				if(model != null){
					showTransitRoutePlanDetail(model,arg2);
				}
			}
		});
		// A null list reuses the last plan-list adapter, so returning from a plan's detail
		// restores the earlier plans. If no plans were ever shown, the list keeps whatever adapter
		// it already has.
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
		File uploadImg = new File(imgPath);
		// The upload screen opens only for a non-empty path to an existing file. Otherwise a "not
		// found" toast is shown.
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
		String remarkText = "原始轨迹";
		remarkText += "\r\n起止" + ": " + mTrackData.getBeginTime() + "-" + mTrackData.getEndTime();
		remarkText += "\r\n总长: " + mTrackData.getTotalDistance();
		remarkText += "\r\n耗时: " + mTrackData.getDuration();
		remarkText += "\r\n均速: " + mTrackData.getAverageSpeed();
		remarkText += "\r\n最高: " + mTrackData.getMaxSpeed();
		remark.setText(remarkText);
	}

	private void showSaveLocation() {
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
		// Starts reverse geocoding of the first track point as soon as the button is shown, so the
		// addresses may already be known when the dialog opens.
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
					// Cached addresses are used only when both start and end are known. Otherwise
					// a fresh lookup is started and the fields keep their placeholder text until
					// it returns.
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
				// The first option, OnlyMyself, is checked by default.
				ViewUtils.changeButtonCheckState(simpleAdapter, 0, true);
				mGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
						// All options are cleared first, so only one stays checked after a click.
						for (int i = 0; i < arg0.getCount(); i++) {
							ViewUtils.changeButtonCheckState(simpleAdapter, i, false);
						}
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
						// A name is required. With an empty name the route is not saved and only a
						// toast is shown.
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
							// Distances of 1000 and above are divided by 1000 and labelled km;
							// smaller ones keep m.
							if (mTrackData.getTotalDistance() >= 1000) {
								totalDistance = (mTrackData.getTotalDistance() / 1000) + " km";
							} else {
								totalDistance = mTrackData.getTotalDistance() + " m";
							}
							// This line layout, with "总长: " followed by a value and an m/km unit,
							// is what the share text in showRouteShareMenuDialog cuts out of the
							// description.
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
			
			// Returns the index of the first item whose radio image is btn_radio_on, or 0 if none
			// is on. Index order follows getPoiShareSecurityLevelItems, which is OnlyMyself,
			// OnlyFriend, AllUser.
			public int getIntSecurityLevelByAdapter(SimpleAdapter simpleAdapter) {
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
}
