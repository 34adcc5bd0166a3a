package com.prirevan.hhlt.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.hardware.SensorEventListener;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import com.baidu.mapapi.map.GraphicsOverlay;
import com.baidu.mapapi.map.LocationData;
import com.baidu.mapapi.map.MapController;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MyLocationOverlay;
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
import com.baidu.mapapi.utils.CoordinateConvert;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.prirevan.hhlt.R;
import com.prirevan.hhlt.common.ClickViewShowDialog;
import com.prirevan.hhlt.common.CodeUtils;
import com.prirevan.hhlt.common.JsonHelper;
import com.prirevan.hhlt.common.MapHelper;
import com.prirevan.hhlt.common.RestHelper;
import com.prirevan.hhlt.common.UtilTools;
import com.prirevan.hhlt.common.ViewUtils;
import com.prirevan.hhlt.common.net.NetManager;
import com.prirevan.hhlt.data.DBHelper;
import com.prirevan.hhlt.data.TrackData;
import com.prirevan.hhlt.map.PoiOverlayManager;
import com.prirevan.hhlt.map.PolylineOverlayManager;
import com.prirevan.hhlt.models.HistoryTrackParameters;
import com.prirevan.hhlt.models.MDevice;
import com.prirevan.hhlt.models.MPoi;
import com.prirevan.hhlt.models.MPoiLine;
import com.prirevan.hhlt.models.MPoiLineMarkerList;
import com.prirevan.hhlt.models.MPoiMarker;
import com.prirevan.hhlt.models.MRoute;
import com.prirevan.hhlt.models.MTrackRecord;
import com.prirevan.hhlt.models.MUser;
import java.util.ArrayList;
import java.util.List;

public class BaiduMapActivity extends BaseActivity implements SensorEventListener { 
	private static final String TAG = BaiduMapActivity.class
			.getSimpleName();
	private View mBtnMyLocation;
	private ImageView mImgPoiGuide;
	private View mDrawEnclosurePopup;
	private MapController mMapController;
	private MyLocationOverlay mLocationOverlay;
	private LocationData mLocationData = new LocationData();
	private GraphicsOverlay mGraphicsOverlay;// 画线图层
	private MKSearch mSearch;
	private Activity mActivity;
	private MUser mMyUser;
	private PoiOverlayManager mPoiOverlayManager;
	private boolean mIsExistsPoiGuide;
	private MPoiLineMarkerList mPoiGuideModel;
	private MPoi mPoi;
	private RestHelper mRestHelper = new RestHelper(this);
	private PolylineOverlayManager mHistoryTrackOverlayManager;
	private ArrayList<GeoPoint> mDrawEnclosurePoints = new ArrayList<GeoPoint>();
	private PolylineOverlayManager mRecentPathOverlayManager;
	private MDevice mDevice;
	private int mRecentPathMode = -1;

	private void updatePopupViewPoint(View btnOk, GeoPoint point) {
		if (mDrawEnclosurePopup != null) {
			MapView.LayoutParams layoutParams = (MapView.LayoutParams) mDrawEnclosurePopup
					.getLayoutParams();
			layoutParams.point = point;
			mMapView.updateViewLayout(mDrawEnclosurePopup, layoutParams);
			// The OK button stays hidden while exactly one enclosure point has been placed.
			btnOk.setVisibility(mDrawEnclosurePoints.size() == 1 ? View.GONE
					: View.VISIBLE);

		}
	}

	private static class ListViewHolder {
		Button btnAction;
		Button btnIcon;
		TextView txtMainTitle;
		TextView txtSubTitle;
	}

	/**
	 * 从地址坐标获取详细地址
	 * */
	private String mStartAddress = null;
	private String mEndAddress = null;
	private EditText mTxtTrackEnd;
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
				// Start and end addresses come from the first and last points of the history
				// track, so the list must hold at least one point or get() throws.
				List<GeoPoint> points = mHistoryTrackOverlayManager.getPoints();
				// Flag mode fills mStartAddress and then mEndAddress: the first result is taken as
				// the start and chains a second lookup for the end. A null mStartAddress is what
				// marks the start lookup, so it must be cleared before a new pair.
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
					// View mode writes each result into its EditText. The end box is recognised by
					// its view id, and only then is the remark built from both addresses.
					_view.setText(result.strAddr);
					// 结束
					if (_view.getId() == mTxtTrackEnd.getId()) {
						mSearch = null;
						mEndAddress = result.strAddr;
						setTrackRemark(_remark, mStartAddress, mEndAddress);
					} else {
						mStartAddress = result.strAddr;
						// The start box was filled, so chain the lookup for the last track point
						// into mTxtTrackEnd with the same remark box.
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
			// 1 means the server answered "true", 0 means any other answer or a null record, and
			// -1 means an exception. Only 1 shows the success toast.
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
			// Same result codes as the track save: 1 saved, 0 not confirmed or null route, -1
			// exception.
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
			String msg = null;
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
				msg = "\u8def\u7ebf\u8bb0\u5f55\u4fdd\u5b58\u6210\u529f";
			}
			// Any result other than 1, including -1, replaces the message with the failure text.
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
		private boolean _showTips;
		private MPoi _poi;

		public PoiGuideLoadTask(MPoi poi, boolean showTips) {
			this._poi = poi;
			this._showTips = showTips;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Clear the previous guide and its overlay first, so a failed load never leaves the
			// old guide drawn for this POI.
			mPoiGuideModel = null;
			removePoiGuideOverlay();
		}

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
				// Online, the server copy is fetched and cached in the database for this user and
				// POI type. Offline, the cached copy is read back instead.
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
			// True only when a model was parsed or built. An empty reply or an exception leaves it
			// null, so nothing is drawn.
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
					// The image's tag is true only while a guide exists, and null otherwise.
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
				// A latitude of 0 is read as "no fix yet". Polling stops after 20 tries of 500 ms,
				// so the dialog waits about 10 seconds at most.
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
			MapHelper.toggleMyLocationClick(mMapView, mLocationOverlay,
					mLocationData, mBtnMyLocation);
			// 移到我的位置
			if (mLocationData != null) {
				// GeoPoint takes integer microdegrees, so 39.915 becomes 39915000.
				GeoPoint point = new GeoPoint((int) (mLocationData.latitude * 1E6),
						(int) (mLocationData.longitude * 1E6));
				mMapView.getController().animateTo(point);
			}

			showSaveLocation();

			ViewUtils.showSaveLocation(mActivity,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							// Item 0 saves the spot as a POI, and item 1 saves it as a track
							// record.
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
			// Clear the previous recent path before loading, so an empty result leaves no old path
			// on the map.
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
					// The track string is an encoded coordinate list, and its decoded points are
					// appended to _geoPoints.
					_geoPoints.addAll(CodeUtils.decodelinearCoordinates(trackData.getTrack()));
					// WGS84 坐标转为百度坐标
					if (mDevice.isWGS84Coordinate()) {
						for (int i = 0; i < _geoPoints.size(); i++) {
							GeoPoint newPoint = CoordinateConvert
									.fromWgs84ToBaidu(_geoPoints.get(i));
							_geoPoints.set(i, newPoint);
						}
					}
				}
				// The result is the number of points. 0 covers an empty reply, an unparsable reply
				// and an empty track.
				return _geoPoints.size();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// After an exception, the count is whatever was added to _geoPoints before the
			// failure.
			return _geoPoints.size();
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			if (_progressDialog != null)
				_progressDialog.dismiss();
			if (result == 0) {
				// When no points come back, mode 3 is kept. Any other mode is reset to -1, and the
				// toast is shown only for a load that showed the progress dialog.
				if(mRecentPathMode!=3){
					mRecentPathMode=-1;
					if(_showProgressDialog)
						ViewUtils.toastShowShort(mActivity,"\u627e\u4e0d\u5230\u6700\u8fd1\u8f68\u8ff9\u6570\u636e");
				}
			} else {
				addRecentPathOverlay(_geoPoints);
			}
		}
	}

}
