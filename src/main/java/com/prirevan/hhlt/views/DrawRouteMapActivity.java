/*
 * Abstract map screen on which the user draws a guide route point by point and places a single
 * remark marker, then saves, edits or deletes them on a server. Map points reported by the
 * LongPressOverlay reach mHandler, and mCurrentAction sends each point either to drawRoute, which
 * appends it to MyGeoPoints and redraws the line, direction markers and confirm popup, or to
 * drawRemark. Route mode and remark mode exclude each other, and switching modes asks before
 * unsaved work is discarded. Saving runs in PoiLineTask, which calls the REST endpoints off the UI
 * thread, reloads data through resetPoiLineMarker, broadcasts a sync and then clears the drawn
 * state. Subclasses supply the data loading, the line dialog, the image preview, the title and the
 * relevance id and type.
 */
package com.prirevan.hhlt.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.baidu.mapapi.map.GraphicsOverlay;
import com.baidu.mapapi.map.MapController;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.map.OverlayItem;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.baidu.platform.comapi.map.Projection;
import com.prirevan.hhlt.R;
import com.prirevan.hhlt.common.AngleUtils;
import com.prirevan.hhlt.common.BroadcastManager;
import com.prirevan.hhlt.common.ClickViewShowDialog;
import com.prirevan.hhlt.common.FileUtils;
import com.prirevan.hhlt.common.ImageUtil;
import com.prirevan.hhlt.common.MapHelper;
import com.prirevan.hhlt.common.MarkerLabel;
import com.prirevan.hhlt.common.RUtils;
import com.prirevan.hhlt.common.ResourceUtils;
import com.prirevan.hhlt.common.RestHelper;
import com.prirevan.hhlt.common.UtilTools;
import com.prirevan.hhlt.common.ViewUtils;
import com.prirevan.hhlt.common.net.RemoteDataHelper;
import com.prirevan.hhlt.data.GlobalPreferences;
import com.prirevan.hhlt.data.UserHelper;
import com.prirevan.hhlt.map.CustomOverlay;
import com.prirevan.hhlt.map.LongPressOverlay;
import com.prirevan.hhlt.map.PolylineOverlayManager;
import com.prirevan.hhlt.models.MPoiLine;
import com.prirevan.hhlt.models.MPoiLineMarkerList;
import com.prirevan.hhlt.models.MPoiMarker;
import com.prirevan.hhlt.models.MPoiMarkerUploadImg;
import com.prirevan.hhlt.models.MPoiUploadImg;
import com.prirevan.hhlt.models.MRoute;
import com.prirevan.hhlt.rest.HostServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 地图路线和标注
 */
public abstract class DrawRouteMapActivity<T, E> extends BaseActivity {

	protected Drawable mDrawale;
	protected MPoiLineMarkerList MyPoiLineMarkerList;
	/**
	 * Set to this in onCreate and used as the context for every dialog, toast and task here, so it
	 * is null before onCreate runs.
	 */
	protected Activity MyActivity;
	/**
	 * Line layer added in initMap and handed to the PolylineOverlayManager. onPause empties it,
	 * and onResume asks the manager to restore its graphics.
	 */
	protected GraphicsOverlay MyGraphicsOverlay;
	/**
	 * Item layer that holds the pending remark pin and the direction markers along the route. Its
	 * item-click handler is empty, so tapping these markers does nothing.
	 */
	protected CustomOverlay MyCustomOverlay;
	/**
	 * Runs parallel to MyGeoPoints. Entry 0 is 0 and entry i is the screen angle from point i-1 to
	 * point i, rebuilt by resetAngleList on every redraw.
	 */
	protected List<Integer> MyAngles = new ArrayList<Integer>();
	/**
	 * The MapView's own overlay list, so adding or removing an overlay here changes what the map
	 * draws.
	 */
	protected List<Overlay> MyMapOverlays;
	protected MapController MyMapController;
	/**
	 * Cleared after a route is deleted successfully and not otherwise set here.
	 */
	protected GeoPoint MyCenterPoint;
	/**
	 * Position of the unsaved remark, or null when there is none. Saving a new remark reads it for
	 * latitude and longitude.
	 */
	protected GeoPoint MyRemarkPoint;
	/**
	 * The unsaved remark pin. A non-null value is what makes the mode-switch and cancel paths ask
	 * for confirmation before discarding it.
	 */
	private OverlayItem mRemarkItem;
	/**
	 * One overlay shared by route and remark modes, bound to mHandler. It is null while neither
	 * mode is active.
	 */
	private LongPressOverlay mLongPressOverlay;
	/**
	 * Its blocking calls are made only from PoiLineTask.doInBackground, so they stay off the UI
	 * thread.
	 */
	private RestHelper mRestHelper = new RestHelper(DrawRouteMapActivity.this);

	/**
	 * Inflated once on the first remark, then moved and hidden rather than removed, so later
	 * remarks reuse it.
	 */
	private View mRemarkPopupView;

	/**
	 * Read and written through getCameraSaveImgPath and setCameraSaveImgPath. rebuildLineMarker
	 * and the dialog's remove-image button reset it to empty.
	 */
	protected String mImagePath = ""; // 照片路径
	/**
	 * Stays false until the first icon click in the remark dialog, which swaps the grid back to
	 * the plain icon list once.
	 */
	protected boolean mCheckFlag = false;
	/**
	 * Grows by one point per route-mode map point and shrinks through drawLineBack. drawRoute with
	 * a null or empty list empties it.
	 */
	protected List<GeoPoint> MyGeoPoints = new ArrayList<GeoPoint>(); // 临时存储地图划出的点
	protected boolean isMax = false;
	/**
	 * Created lazily by the first non-empty drawRoute. While it is null, rebuildLineMarker skips
	 * the route wipe and onResume has nothing to restore.
	 */
	private PolylineOverlayManager mPolylineOverlayManager;

	/**
	 * True while route mode is active. okRoute sets it, and the cancel and switch paths clear it.
	 */
	private boolean mIsRouteFlag;
	protected ImageView mBtnFullScreen;
	protected FrameLayout mainHeader;
	protected ImageView poiRouteDrawBut;
	protected ImageView poiRouteRemarkBut;
	private View mPolylinePopupView;
	protected ArrayList<MarkerLabel> lineMarkerMapIconTexts = new ArrayList<MarkerLabel>();
	/**
	 * Snapshot of mImagePath taken before the image picker opens, so a cancelled camera capture
	 * can restore the earlier path in onActivityResult.
	 */
	protected String oldCameraSaveImgPath;
	protected ImageView poiRouteChangeEarthBtn;
	protected Button poiDrawRemarkCancleImgBut;
	protected ImageView poiDrawRemarkImg;
	/**
	 * 是否是卫星地图
	 */
	protected boolean isPoiRouteChangeEarth;
	/**
	 * First uploaded image record of the marker being edited, set by getBitmapForUrl. An update
	 * sends this existing record back instead of a new one.
	 */
	protected MPoiUploadImg loadPoiUploadImg = null;
	/**
	 * True while remark mode is active. okRemark sets it, and the cancel and switch paths clear
	 * it.
	 */
	private boolean mIsRemarkFlag;
	/**
	 * Shows the help text for the current mode and goes back to the general draw help when the
	 * long-press overlay is removed.
	 */
	protected TextView mTxtDrawTips;

	protected RelativeLayout titleHearder;

	/**获取图片样式
	 * @return
	 */
	public int getPicStyle() {
		// Returns the icon style last chosen in the remark dialog, which is stored on the marker
		// when it is saved.
		return picStyle;
	}
	


	/**
	 * Icons for the nine grid cells, indexed by grid position, and slot 4 holds 0 rather than a
	 * drawable id. pic_style gives the style number for each position, with -1 for slot 4. style
	 * is its inverse and maps a style number to its position. For example, position 8 shows
	 * icon_remark3, so pic_style[8] is 3 and style[3] is 8.
	 */
	protected int[] pic = { R.drawable.icon_remark1,R.drawable.icon_remark4,
			R.drawable.icon_remark0,R.drawable.icon_remark6, 0,
			R.drawable.icon_remark7, R.drawable.icon_remark2,
			R.drawable.icon_remark5,R.drawable.icon_remark3,
			};
	
	/**
	 * 初始化样式
	 */
	protected int[] pic_style = { 1, 4,0,6, -1, 7, 2, 5, 3 };
	/**
	 * 标注样式在图标列表中的位置
	 */
	protected int[] style = { 2, 0, 6, 8, 1, 7, 3, 5 };
	/**
	 * 地图路线标注图标类型
	 */
	protected int picStyle = 1;

	/**
	 * Image of the marker being edited, fetched in the background by
	 * ShowEditLineRemarkDialogForTask and shown in the edit dialog when the marker has an uploaded
	 * image.
	 */
	protected Bitmap poiDrawRemarkImgBitmap = null;

	/**
	 * 路线
	 */
	protected static final int POI_DRAW_ROUTE = 100;
	/**
	 * 备注
	 */
	protected static final int POI_DRAW_REMARK = 150;
	/**
	 * 添加路线
	 */
	protected static final int POI_LINE_ADD = 10;
	/**
	 * 修改路线
	 */
	protected static final int POI_LINE_UPDATE = 11;
	/**
	 * 删除路线
	 */
	protected static final int POI_LINE_DEL = 12;
	/**
	 * 添加备注
	 */
	protected static final int POI_LINE_REMARK_ADD = 20;
	/**
	 * 修改备注
	 */
	protected static final int POI_LINE_REMARK_UPDATE = 21;
	/**
	 * 删除备注
	 */
	protected static final int POI_LINE_REMARK_DEL = 22;
	/**
	 * 路线撤销一点
	 */
	protected static final int POI_LINE_BACK = 13;

	/**
	 * 添加路线
	 */
	protected static final int ROUTE_LINE_ADD = 140;
	/**
	 * 修改路线
	 */
	protected static final int ROUTE_LINE_UPDATE = 110;
	/**
	 * 删除路线
	 */
	protected static final int ROUTE_LINE_DEL = 120;
	/**
	 * 添加备注
	 */
	protected static final int ROUTE_LINE_REMARK_ADD = 200;
	/**
	 * 修改备注
	 */
	protected static final int ROUTE_LINE_REMARK_UPDATE = 210;
	/**
	 * 删除备注
	 */
	protected static final int ROUTE_LINE_REMARK_DEL = 220;
	/**
	 * 路线撤销一点
	 */
	protected static final int ROUTE_LINE_BACK = 130;

	/**
	 * 当前绘制动作
	 * */
	private int mCurrentAction;
	
	/**
	 * Read once in onCreate and passed to baseSetContentView as the header title, so a value set
	 * after onCreate does not reach the header.
	 */
	private String activityTitle;

	/**
	 * Pairs each request code with a Chinese label that builds the dialog title, progress text and
	 * result toast. The POI_ and ROUTE_ families share labels but take different server calls.
	 */
	enum Action {
		/**
		 * 添加路线
		 */
		ADD_LINE(POI_LINE_ADD, "添加路线"),
		/**
		 * 添加备注
		 */
		ADD_LINE_REMARK(POI_LINE_REMARK_ADD, "添加备注"),
		/**
		 * 路线撤销一点
		 */
		BACK_LINE(POI_LINE_BACK, "路线撤销一点"),
		/**
		 * 删除路线
		 */
		DEL_LINE(POI_LINE_DEL, "删除路线"),
		/**
		 * 删除备注
		 */
		DEL_LINE_REMARK(POI_LINE_REMARK_DEL, "删除备注"),
		/**
		 * 修改路线
		 */
		UPDATE_LINE(POI_LINE_UPDATE, "修改路线"),
		/**
		 * 修改备注
		 */
		UPDATE_LINE_REMARK(POI_LINE_REMARK_UPDATE, "修改备注"),
		/**
		 * 添加路线
		 */
		ADD_LINE_ROUTE(ROUTE_LINE_ADD, "添加路线"),
		/**
		 * 添加备注
		 */
		ADD_LINE_REMARK_ROUTE(ROUTE_LINE_REMARK_ADD, "添加备注"),
		/**
		 * 路线撤销一点
		 */
		BACK_LINE_ROUTE(ROUTE_LINE_BACK, "路线撤销一点"),
		/**
		 * 删除路线
		 */
		DEL_LINE_ROUTE(ROUTE_LINE_DEL, "删除路线"),
		/**
		 * 删除备注
		 */
		DEL_LINE_REMARK_ROUTE(ROUTE_LINE_REMARK_DEL, "删除备注"),
		/**
		 * 修改路线
		 */
		UPDATE_LINE_ROUTE(ROUTE_LINE_UPDATE, "修改路线"),
		/**
		 * 修改备注
		 */
		UPDATE_LINE_REMARK_ROUTE(ROUTE_LINE_REMARK_UPDATE, "修改备注");

		/**
		 * Request code matched by the switches in PoiLineTask and in the remark dialogs.
		 */
		private int id;
		private String context;

		private Action(int id, String context) {
			this.id = id;
			this.context = context;
		}

		public String getContext() {
			return context;
		}

		/**
		 * Label plus a suffix. For example, ADD_LINE gives "添加路线提示".
		 */
		public String getTitle() {
			return getContext() + "提示";
		}

		public String getErrorMsg() {
			return getContext() + "失败";
		}

		public String getSuccessMsg() {
			return getContext() + "成功";
		}

		/**
		 * Progress text shown while the task runs, for example "删除备注中...".
		 */
		public String getMessage() {
			return getContext() + "中...";
		}

		public int getId() {
			return id;
		}

		
	}



	/**
	 * Runs one server operation for its Action and reports the result. params[0] must be the model
	 * the switch casts for that id: MPoiLine, MRoute, MPoiMarkerUploadImg or MPoiMarker. The BACK
	 * ids have no case, so they leave result false and end in the failure toast.
	 */
	protected class PoiLineTask extends AsyncTask<Object, Integer, Integer> {

		private ProgressDialog pDialog;
		private Action _action;

		public PoiLineTask(Action action) {
			_action = action;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Needs MyActivity, so the task can only start after onCreate.
			pDialog = new ProgressDialog(MyActivity);
			pDialog.setTitle(_action.getTitle());
			pDialog.setMessage(_action.getMessage());
			pDialog.show();
		}

		@Override
		protected Integer doInBackground(Object... params) {
			boolean result = false;
			switch (_action.getId()) {
			case POI_LINE_ADD: /* 添加路线 */
				result = addPoiLine((MPoiLine) params[0]);
				break;
			case POI_LINE_UPDATE:/* 修改路线 */
				result = updatePoiLine((MPoiLine) params[0]);
				break;
			case POI_LINE_DEL: /* 删除路线 */
				result = deletePoiLineByLineIdAndUserId((MPoiLine) params[0]);
				break;
			case POI_LINE_REMARK_ADD: /* 添加备注 */
				result = addLineMarker((MPoiMarkerUploadImg) params[0]);
				break;
			case POI_LINE_REMARK_UPDATE: /* 修改备注 */
				result = updateLineMarker((MPoiMarkerUploadImg) params[0]);
				break;
			case POI_LINE_REMARK_DEL: /* 删除备注 */
				result = deleteLineMarker((MPoiMarker) params[0]);
				break;
			case ROUTE_LINE_ADD: /* 添加路线 */
				result = addPoiLine4MyRoute((MRoute) params[0]);
				break;
			case ROUTE_LINE_UPDATE:/* 修改路线 */
				result = updatePoiLine4MyRoute((MRoute) params[0]);
				break;
			case ROUTE_LINE_DEL: /* 删除路线 */
				result = deletePoiLineByLineIdAndUserIdByRoute((MRoute) params[0]);
				break;
			case ROUTE_LINE_REMARK_ADD: /* 添加备注 */
				result = addLineMarker((MPoiMarkerUploadImg) params[0]);
				break;
			case ROUTE_LINE_REMARK_UPDATE: /* 修改备注 */
				result = updateLineMarker((MPoiMarkerUploadImg) params[0]);
				break;
			case ROUTE_LINE_REMARK_DEL: /* 删除备注 */
				result = deleteLineMarker((MPoiMarker) params[0]);
				break;
			}

			// A success reloads the guide lines and remarks from the server, so that the redraw in
			// onPostExecute shows them.
			if (result)
				resetPoiLineMarker();
			// Turns the boolean into 1 or 0, which onPostExecute compares with 1.
			return result ? 1 : 0;
		}

		@Override
		protected void onPostExecute(Integer result) {
			// Runs on the UI thread, so it can touch views and the shared point lists.
			super.onPostExecute(result);
			if (null != pDialog) {
				pDialog.dismiss();
			}
			pDialog = null;
			boolean isSuccess = result == 1;
			ViewUtils.toastShowShort(MyActivity,
					isSuccess ? _action.getSuccessMsg() : _action.getErrorMsg());
			// Only a success broadcasts the sync and resets the drawing. A failure keeps the drawn
			// points so the user can retry.
			if (isSuccess) {// update ui
				// Both syncs are sent for every kind of success, whichever family the action
				// belongs to.
				BroadcastManager.syncMapPoiGuides(MyActivity);
				BroadcastManager.syncMapRoute(MyActivity);

				switch (_action.getId()) {
				// Clearing the points first matters. When route mode is active, the remark button
				// then goes through cancelRemarkAndDrawRoute, finds no points and enters remark
				// mode with no confirmation. The draw button is then hidden, so a route can be
				// saved only once.
				case ROUTE_LINE_ADD: /* 添加路线 */
					MyGeoPoints.clear();
					MyAngles.clear();
					poiRouteRemarkBut.performClick();
					poiRouteDrawBut.setVisibility(View.GONE);
					break;
				case POI_LINE_ADD:/* 添加路线 */
				case POI_LINE_UPDATE:
				case POI_LINE_DEL:
					MyGeoPoints.clear();
					MyAngles.clear();
					break;
				// Leaves remark mode first so that clicking the draw button enters route mode
				// through okRoute, which builds a new long-press overlay. The draw button is shown
				// again so a new route can be drawn.
				case ROUTE_LINE_DEL:
					MyGeoPoints.clear();
					MyAngles.clear();
					MyCenterPoint = null;
					poiRouteRemarkBut.setImageResource(R.drawable.btn_map_route_remark);
					removeRemarkLongPressListener();
					mIsRemarkFlag = false;
					poiRouteDrawBut.performClick();
					poiRouteDrawBut.setVisibility(View.VISIBLE);
					break;
				}
				
				// Clears the image paths, the pending remark and the drawn line after every
				// success, so the map shows only the reloaded data.
				rebuildLineMarker();
			}
		}
	}

	/**
	 * Called last in onCreate, after the views and both map layers exist.
	 */
	abstract void initData();

	/**
	 * 添加路线
	 * 
	 * @param poiLine
	 *            路线
	 * @return
	 */
	private boolean addPoiLine(MPoiLine poiLine) {
		// An empty response counts as failure. Any other text goes through Boolean.parseBoolean,
		// so only "true", in any case, succeeds.
		boolean result = false;
		String resultText = mRestHelper.getRestPostResult("PoiService/AddPoiLine", poiLine);
		if (!TextUtils.isEmpty(resultText)) {
			result = Boolean.parseBoolean(resultText);
		}
		return result;
	}

	/* *************************add point http****************************** */
	// 路线上标注信息添加
	protected boolean addLineMarker(MPoiMarkerUploadImg poiMarkerUploadImg) {
		boolean result = false;
		// Any non-empty response, even "false", deletes the local upload temp folder and sets
		// isMarker.
		String resultText = mRestHelper.getRestPostResult("PoiService/AddLineMarker", poiMarkerUploadImg);
		if (!TextUtils.isEmpty(resultText)) {
			result = Boolean.parseBoolean(resultText);
			FileUtils.deleteDirectory(new File(UtilTools.getAppExternalPath() + "Images/UploadTemp/"));
			isMarker = true;
		}
		return result;
	}

	/**
	 * Set true after add or update returns a response and false after a delete returns one.
	 */
	protected boolean isMarker = false;

	/**
	 * 修改路线标注信息,上传到服务器上/PoiService/UpdateLineMarker
	 * 
	 * @param poiMarkerUploadImg
	 * @return
	 */
	protected boolean updateLineMarker(MPoiMarkerUploadImg poiMarkerUploadImg) {
		boolean result = false;
		String resultText = mRestHelper.getRestPostResult("PoiService/UpdateLineMarker",
				poiMarkerUploadImg);
		if (!TextUtils.isEmpty(resultText)) {
			result = Boolean.parseBoolean(resultText);
			isMarker = true;
		}
		return result;
	}

	/**
	 * 删除路线标注信息
	 * 
	 * @param poiMarker
	 * @return
	 */
	protected boolean deleteLineMarker(MPoiMarker poiMarker) {
		boolean result = false;
		// Delete is a GET with the marker id in the path.
		String resultText = mRestHelper.getRestGetResult("PoiService/DeleteLineMarker/"
				+ poiMarker.getMarkerId());
		if (!TextUtils.isEmpty(resultText)) {
			result = Boolean.parseBoolean(resultText);
			isMarker = false;
		}
		return result;
	}

	/* *************************POILINE http end ****************************** */
	/**
	 * 修改路线
	 * 
	 * @param poiLine
	 *            路线
	 * @return
	 */
	protected boolean updatePoiLine(MPoiLine poiLine) {
		boolean result = false;
		String resultText = mRestHelper.getRestPostResult("PoiService/UpdatePoiLine", poiLine);
		if (!TextUtils.isEmpty(resultText)) {
			result = Boolean.parseBoolean(resultText);
		}
		return result;
	}
	
	/**
	 * 添加路线
	 * 
	 * @param route
	 *            路线
	 * @return
	 */
	protected boolean addPoiLine4MyRoute(MRoute route) {
		boolean result = false;
		// Posts the whole MRoute model. The response is parsed as a boolean like the POI calls.
		String resultText = mRestHelper.getRestPostResult("RouteService/AddRoute", route);
		if (!TextUtils.isEmpty(resultText)) {
			result = Boolean.parseBoolean(resultText);
		}
		return result;
	}
	
	/**
	 * 修改路线
	 * 
	 * @param route
	 *            路线
	 * @return
	 */
	protected boolean updatePoiLine4MyRoute(MRoute route) {
		boolean result = false;
		// Posts the whole MRoute model, read as a boolean like the POI calls.
		String resultText = mRestHelper.getRestPostResult("RouteService/UpdRouteAndResultList", route);
		if (!TextUtils.isEmpty(resultText)) {
			result = Boolean.parseBoolean(resultText);
		}
		return result;
	}
	
	/**
	 * 删除路线
	 * 
	 * @param route
	 *            路线
	 * @return
	 */
	protected boolean deletePoiLineByLineIdAndUserIdByRoute(MRoute route) {
		boolean result = false;
		// Unlike the other calls, success here needs the exact text "1", so "true" counts as
		// failure.
		String resultText = mRestHelper.getRestGetResult("RouteService/DeleteRoute/" + route.getRouteId());
		if (!TextUtils.isEmpty(resultText)) {
			result = "1".equals(resultText);
		}
		return result;
	}
	
	/**
	 * 删除路线标注信息并上传网络
	 * 
	 * @param poiLine
	 * @return
	 */
	protected boolean deletePoiLineByLineIdAndUserId(MPoiLine poiLine) {
		boolean result = false;
		// Both the line id and the user id go in the path of the GET request.
		String resultText = mRestHelper.getRestGetResult("PoiService/DeletePoiLineByLineIdAndUserId/"
				+ poiLine.getLineId() + "/" + poiLine.getUserId());
		if (!TextUtils.isEmpty(resultText)) {
			result = Boolean.parseBoolean(resultText);
		}
		return result;
	}

	/**
	 * @Title: initMap
	 * @Description: init BMap Overlay....
	 * @return: void
	 */
	protected void initMap() {
		// Creates both layers once, the line layer before the item layer. onPause and the drawing
		// code assume they are non-null afterwards.
		MyMapController = MapHelper.initDefaultMap(mMapView);
		MyMapOverlays = mMapView.getOverlays();

		// 图形层
		MyGraphicsOverlay = new GraphicsOverlay(mMapView);
		MyMapOverlays.add(MyGraphicsOverlay);
		// 标注层
		MyCustomOverlay = new CustomOverlay(mMapView) {
			// Left empty, so taps on route markers or the remark pin are ignored.
			@Override
			protected void onItemClick(OverlayItem overlayItem) {
			}
		};
		MyMapOverlays.add(MyCustomOverlay);
	}

	/**
	 * Receives map points as message 10000 with a GeoPoint as obj. In route mode the point is
	 * appended and the whole route is redrawn. In remark mode the single remark moves to the
	 * point. Other message codes are ignored, and so are points that arrive while mCurrentAction
	 * is still 0.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 10000:
				// instanceof is false for null, so this test alone also rejects a missing point.
				if (msg.obj != null && msg.obj instanceof GeoPoint) {
					GeoPoint point = (GeoPoint) msg.obj;
					switch (mCurrentAction) {
					case POI_DRAW_ROUTE:
						MyGeoPoints.add(point);
						drawRoute(MyGeoPoints);
						break;
					case POI_DRAW_REMARK: // 点地图事件回调
						drawRemark(point);
						break;
					}
				}
				break;
			default:
				break;
			}
		};
	};

	/**
	 * When non-empty at save time, this file is read, Base64-encoded and attached to the remark
	 * upload.
	 */
	protected String uploadImgPath;
	/**
	 * Sent as the new remark's poiId and passed to the image picker dialog.
	 */
	private int relevanceId;
	/**
	 * Sent as the remark type, the upload image type and the request type.
	 */
	private int type;

	/**
	 * The order matters. The map manager starts before the layout holding the map is set, initMap
	 * needs the map view, and initData runs last with everything ready.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MainApp.getInstance().initBMapManager(this);
		baseSetContentView(R.layout.map_poi_route, getActivityTitle(), R.drawable.map_toptitle);
		MyActivity = this;
		// 图标
		mDrawale = getResources().getDrawable(R.drawable.icon_remark);
		// 初始化视图
		initView();
		// 初始化地图
		initMap();
		// 初始化数据
		initData();
	}

	/**
	 * Drops the drawn graphics while paused. onResume asks the polyline manager to restore them.
	 */
	protected void onPause() {
		MyGraphicsOverlay.removeAll();
		super.onPause();
	}

	protected void onResume() {
		super.onResume();
		if (mPolylineOverlayManager != null) {
			mPolylineOverlayManager.resumeGraphics();
		}
	}

	/**
	 * Destroys the map view before the shared map manager it belongs to.
	 */
	protected void onDestroy() {
		super.destroyMapView();
		MainApp.getInstance().destroyBMapManager(MyActivity);
		super.onDestroy();
	}

	/**
	 * init extends Activity
	 * */
	private void initView() {
		// Finds the mode buttons and the help text and wires their listeners. The map layers are
		// set up separately in initMap.
		mainHeader = (FrameLayout) findViewById(R.id.main_header);

		poiRouteDrawBut = (ImageView) super
				.findViewById(R.id.btn_poi_route_draw);
		poiRouteDrawBut.setOnClickListener(new PoiRouteDrawListenerImpl());

		poiRouteRemarkBut = (ImageView) super
				.findViewById(R.id.btn_poi_route_remark);
		poiRouteRemarkBut
				.setOnClickListener(new PoiRouteRemarkClickListenerImpl());
		
		mTxtDrawTips = (TextView) super.findViewById(R.id.drawRouteOrRemarkHelp);

		poiRouteChangeEarthBtn = (ImageView) super
				.findViewById(R.id.btn_poi_route_change_earth);
		poiRouteChangeEarthBtn
				.setOnClickListener(new PoiRouteChangeEarthClickImpl());
	}

	/**
	 * 路线画线和撤销事件监听器
	 */
	private class PoiRouteDrawListenerImpl implements View.OnClickListener {
		/**
		 * While remark mode is on, pressing draw switches to route mode, asking first if a remark
		 * is pending. Otherwise it toggles route mode.
		 */
		public void onClick(View v) {
			if (mIsRemarkFlag) {// 如果已经有标注开始，并且地图可操作
				cancelRouteAndDrawRemark();
			} else {
				drawOrCancelRoute();
			}
		}
	}

	/**
	 * 备注画备注和撤销
	 * @ClassName: PoiRouteRemarkClickListenerImpl
	 */
	protected class PoiRouteRemarkClickListenerImpl implements View.OnClickListener {
		/**
		 * Mirror of the draw listener. While route mode is on, pressing remark switches to remark
		 * mode, asking first if points are drawn. Otherwise it toggles remark mode.
		 */
		public void onClick(View v) {
			if (mIsRouteFlag) {// 如果已经有画线开始，并且地图可操作
				cancelRemarkAndDrawRoute();
			} else {
				drawOrCancelRemark();
			}
		}
	}

	// 卫星地图和标准地图切换的监听
	private class PoiRouteChangeEarthClickImpl implements View.OnClickListener {
		/**
		 * isPoiRouteChangeEarth tracks the current map type, and each click flips the map and the
		 * button background together.
		 */
		public void onClick(View v) {
			if (isPoiRouteChangeEarth) {
				mMapView.setSatellite(false);
				isPoiRouteChangeEarth = false;
				v.setBackgroundResource(R.drawable.btn_map_route_earth_default);
			} else {
				mMapView.setSatellite(true);
				isPoiRouteChangeEarth = true;
				v.setBackgroundResource(R.drawable.btn_map_route_earth_pressed);
			}
		}
	}

	/**
	 * cancel route and then draw remark
	 */
	private void cancelRemarkAndDrawRoute() {
		// Leaves route mode and enters remark mode. With no points it switches at once. With
		// points it asks, and Cancel changes nothing. Removing the listener nulls the overlay, so
		// okRemark makes a new one.
		if (MyGeoPoints.size() == 0) {//未画线
			poiRouteDrawBut.setImageResource(R.drawable.btn_map_route_draw);
			removeRouteLongPressListener();
			mIsRouteFlag = false;
			// Throws away the drawn line, its points and angles before remark mode starts.
			rebuildLineMarker();
			okRemark();
		} else {
			new AlertDialog.Builder(MyActivity)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									poiRouteDrawBut
											.setImageResource(R.drawable.btn_map_route_draw);
									removeRouteLongPressListener();
									mIsRouteFlag = false;
									rebuildLineMarker();
									okRemark();
								}
							})
					.setNegativeButton(android.R.string.cancel, null)
					.setTitle(R.string.prompt)
					.setMessage(R.string.poiDrawRoute_cancel_save_text)
					.show();
		}
	}

	/**
	 * @Title: resetPoiLineMarker
	 * @Description: 标注更新
	 * @return: boolean
	 */
	abstract boolean resetPoiLineMarker();

	/**
	 * 显示路线编辑对话框
	 */
	abstract void showEditLineSelectDialog(Action action, T item);

	/**
	 * @Title: drawOrCancelRoute
	 * @Description: draw route click event
	 * @param:
	 * @return: void
	 */
	private void drawOrCancelRoute() {
		// Toggles route mode on the draw button.
		if (!mIsRouteFlag) {
			okRoute();
		} else {
			cancelRoute();
		}
	}

	/**
	 * @Title: drawOrCancelRemark
	 * @Description: draw remark click event
	 * @param:
	 * @return: void
	 */
	private void drawOrCancelRemark() {
		// Toggles remark mode on the remark button.
		if (!mIsRemarkFlag) {
			okRemark();
		} else {
			cancelRemark();
		}
	}

	/**
	 * cancel remark and then draw route
	 */
	private void cancelRouteAndDrawRemark() {
		// Leaves remark mode and enters route mode. It asks only when a remark pin is placed, and
		// on OK removes that pin before okRoute.
		if (mRemarkItem == null) {
			poiRouteRemarkBut.setImageResource(R.drawable.btn_map_route_remark);
			removeRemarkLongPressListener();
			mIsRemarkFlag = false;
			okRoute();
		} else {
			new AlertDialog.Builder(MyActivity)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									poiRouteRemarkBut
											.setImageResource(R.drawable.btn_map_route_remark);
									removeRemarkLongPressListener();
									mIsRemarkFlag = false;
									removeRemark();
									okRoute();
								}
							})
					.setNegativeButton(android.R.string.cancel, null)
					.setTitle(R.string.prompt)
					.setMessage(R.string.poiDrawRemark_cancel_save_text)
					.show();

		}
	}

	/**
	 * @Title: okRoute
	 * @Description: ready to draw route
	 * @param:
	 * @return: void
	 */
	private void okRoute() {
		// Setting mCurrentAction makes the handler append incoming points to the route.
		mIsRouteFlag = true;
		poiRouteDrawBut.setImageResource(R.drawable.btn_map_route_draw_pressed);
		mTxtDrawTips.setText(R.string.poiDrawRoute_help);
		mCurrentAction = POI_DRAW_ROUTE;
		// Route and remark modes share one long-press overlay. It is created and added when either
		// mode starts with none on the map.
		if (mLongPressOverlay == null) {
			mLongPressOverlay = new LongPressOverlay(mMapView, mHandler);
			// 路线人机交互事件层
			mLongPressOverlay.addOnMap();
		}
	}

	/**
	 * @Title: okRemark
	 * @Description: ready to draw remark
	 * @return: void
	 */
	private void okRemark() {
		// Setting mCurrentAction makes the handler move the remark pin to incoming points.
		mIsRemarkFlag = true;
		poiRouteRemarkBut
				.setImageResource(R.drawable.btn_map_route_remark_pressed);
		mTxtDrawTips.setText(R.string.poiDrawRoute_Remark_help);
		mCurrentAction = POI_DRAW_REMARK;
		if (mLongPressOverlay == null) {
			mLongPressOverlay = new LongPressOverlay(mMapView, mHandler);
			mLongPressOverlay.addOnMap();
		}
	}

	/**
	 * canel remark
	 */
	private void cancelRemark() {
		// Turns remark mode off, asking first when a pin is placed. Cancel keeps both the mode and
		// the pin.
		if (mRemarkItem == null) {
			poiRouteRemarkBut.setImageResource(R.drawable.btn_map_route_remark);
			removeRemarkLongPressListener();
			mIsRemarkFlag = false;
		} else {
			new AlertDialog.Builder(MyActivity)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									poiRouteRemarkBut
											.setImageResource(R.drawable.btn_map_route_remark);
									removeRemarkLongPressListener();
									mIsRemarkFlag = false;
									removeRemark();
								}
							})
					.setNegativeButton(android.R.string.cancel, null)
					.setTitle(R.string.prompt)
					.setMessage(R.string.poiDrawRemark_cancel_save_text)
					.show();

		}
	}

	/**
	 * cancel route
	 */
	private void cancelRoute() {
		// Turns route mode off, asking first when points exist. On OK the drawn route is thrown
		// away through rebuildLineMarker.
		if (MyGeoPoints.size() == 0) {
			poiRouteDrawBut.setImageResource(R.drawable.btn_map_route_draw);
			removeRouteLongPressListener();
			mIsRouteFlag = false;
			rebuildLineMarker();
		} else {
			new AlertDialog.Builder(MyActivity)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									poiRouteDrawBut
											.setImageResource(R.drawable.btn_map_route_draw);
									removeRouteLongPressListener();
									mIsRouteFlag = false;
									rebuildLineMarker();
								}
							})
					.setNegativeButton(android.R.string.cancel, null)
					.setTitle(R.string.prompt)
					.setMessage(R.string.poiDrawRoute_cancel_save_text)
					.show();
		}
	}

	/**
	 * remove remark's LongPressListener
	 */
	private void removeRemarkLongPressListener() {
		// Takes the overlay off the map and stops its long presses; the next mode makes a new one.
		MyMapOverlays.remove(mLongPressOverlay);
		mMapView.setOnTouchListener(null);
		mLongPressOverlay = null;
		// Redraws the map so the removed overlay disappears at once.
		mMapView.refresh();
		mTxtDrawTips.setText(R.string.poiDraw_help);
	}

	/**
	 * remove route's LongPressListener
	 */
	private void removeRouteLongPressListener() {
		// Same as removing the remark listener. The overlay is shared, so leaving either mode
		// removes it.
		MyMapOverlays.remove(mLongPressOverlay);
		mMapView.setOnTouchListener(null);
		mLongPressOverlay = null;
		mMapView.refresh();
		mTxtDrawTips.setText(R.string.poiDraw_help);
	}

	/**
	 * @Title: drawLineBack
	 * @Description: drawBack remove last geoPoint; void
	 */
	public void drawLineBack() {
		// Undoes the last route point. It needs route mode and at least one point, otherwise it
		// shows a "no route drawn" toast. For example, with three points, two remain, the line is
		// redrawn and the map centres on the second point. Removing the only point leaves an empty
		// list, so drawRoute clears the line and hides the confirm popup.
		if (mIsRouteFlag && MyGeoPoints.size() > 0) {
			MyGeoPoints.remove(MyGeoPoints.size() - 1);
			// Relies on MyAngles having one entry per point, which resetAngleList keeps after
			// every non-empty redraw.
			MyAngles.remove(MyAngles.size() - 1);
			drawRoute(MyGeoPoints);
			int index = MyGeoPoints.size() - 1;
			if (index >= 0) {
				MyMapController.animateTo(MyGeoPoints.get(index));
			}
		} else {
			ViewUtils.toastShowShort(MyActivity, "未绘制路线");
		}
	}

	/**
	 * @Title: resetAngleList
	 * @Description: repaint lines and angle
	 * @param:
	 * @return: void
	 */
	private void resetAngleList() {
		// Angles are measured between screen pixels of the current projection, so they reflect the
		// zoom in effect when the route is drawn. For three points the list becomes [0, angle 0 to
		// 1, angle 1 to 2].
		MyAngles.clear();
		// 计算所有路线角度点
		int count = MyGeoPoints.size();
		if (count > 0) {
			MyAngles.add(0);
			for (int i = 0; i < count; i++) {
				if (i != count - 1) {
					Point p1 = new Point();
					Point p2 = new Point();
					Projection pro = mMapView.getProjection();
					pro.toPixels(MyGeoPoints.get(i), p1);
					pro.toPixels(MyGeoPoints.get(i + 1), p2);
					MyAngles.add(AngleUtils.getAngle(p1, p2));
				}
			}
		}
	}

	/**
	 * @Title: removeRemark
	 * @Description: remove remarks.
	 * @param:
	 * @return: void
	 */
	private void removeRemark() {
		// Hides the bubble instead of removing it, so drawRemark can reuse it. Does nothing when
		// no pin is placed.
		if (mRemarkItem != null) {
			MyCustomOverlay.removeItem(mRemarkItem);
			mRemarkItem = null;
			MyRemarkPoint = null;
			if (mRemarkPopupView != null) {
				mRemarkPopupView.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * @Title: rebuildLineMarker
	 * @Description: 清空图片路径、标注和已绘制的路线
	 * @param:
	 * @return: void
	 */
	protected void rebuildLineMarker() {
		// Clears all three image paths so the next remark dialog starts with no image.
		oldCameraSaveImgPath = "";
		uploadImgPath = "";
		mImagePath = "";
		removeRemark();
		if (mPolylineOverlayManager != null) {
			// Only called once a route has been drawn. Before that the point lists are left as
			// they are.
			drawRoute(null);
		}
	}

	/**
	 * 绘制游览路线
	 */
	private void drawRoute(List<GeoPoint> linePoints) {
		// A null or empty list clears the drawn line and the shared MyGeoPoints and MyAngles, even
		// when a different list was passed in. This is how rebuildLineMarker wipes the route.
		if (linePoints != null && !linePoints.isEmpty()) {
			// Built with both layers so it can draw the line on the graphics layer and the markers
			// on the item layer.
			if (mPolylineOverlayManager == null) {
				mPolylineOverlayManager = new PolylineOverlayManager(mMapView, MyGraphicsOverlay,
						MyCustomOverlay);
			} else {
				// Each new point clears and redraws the whole line instead of adding one segment.
				mPolylineOverlayManager.clear(false);
			}

			mPolylineOverlayManager.addPolyline(linePoints, false, true, false);
			drawPolylineAngles(linePoints);
			// The confirm and undo popup follows the newest point.
			drawPolylinePopupView(linePoints.get(linePoints.size() - 1));

		} else {
			if (mPolylineOverlayManager != null) {
				mPolylineOverlayManager.clear(false);
			}
			MyGeoPoints.clear();
			MyAngles.clear();
			if (mPolylinePopupView != null) {
				mPolylinePopupView.setVisibility(View.GONE);
			}
		}
		// Refreshes in both branches so the change shows at once.
		mMapView.refresh();
	}

	/**
	 * @Title: drawRemark
	 * @Description: drawRemark, remarkPaint remark, calculate and draw remark.
	 * @param: @param geoPoint
	 * @return: void
	 */
	private void drawRemark(GeoPoint geoPoint) {
		// Only one unsaved remark exists at a time. The old pin and bubble are removed before the
		// new one is placed.
		removeRemark(); // 清除标注事件
		MyRemarkPoint = geoPoint;
		mRemarkItem = new OverlayItem(geoPoint, null, null);
		Drawable localMarker = getResources()
				.getDrawable(R.drawable.green_loc);
		mRemarkItem.setMarker(localMarker);
		MyCustomOverlay.addItem(mRemarkItem);
		if (mRemarkPopupView == null) {
			mRemarkPopupView = getLayoutInflater().inflate(
					R.layout.poi_draw_remark_overlay_popup, null);
			((TextView) mRemarkPopupView.findViewById(R.id.map_bubbleText))
					.setText("点击保存");
			mRemarkPopupView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Tapping the bubble opens the add-remark dialog, which saves at
					// MyRemarkPoint.
					showEditLineRemarkSelectDialog(Action.ADD_LINE_REMARK,
							null);
				}
			});
			MapView.LayoutParams layoutParam = null;
			layoutParam = new MapView.LayoutParams(LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT, geoPoint,
					MapView.LayoutParams.BOTTOM_CENTER);
			// Shifts the bubble sideways by 7 and vertically by the pin's intrinsic height. The
			// reuse branch sets the same offsets, so both branches place it alike.
			layoutParam.x = -7;
			layoutParam.y = -localMarker.getIntrinsicHeight();
			mMapView.addView(mRemarkPopupView, layoutParam);
		} else {
			MapView.LayoutParams layoutParam = (MapView.LayoutParams) mRemarkPopupView
					.getLayoutParams();
			layoutParam.x = -7;
			layoutParam.y = -localMarker.getIntrinsicHeight();
			layoutParam.point = geoPoint;
			mMapView.updateViewLayout(mRemarkPopupView, layoutParam);
		}
		mRemarkPopupView.setVisibility(View.VISIBLE);
		mMapView.refresh();
		// Centres the map on the new pin.
		MyMapController.animateTo(geoPoint);
	}

	/**
	 * 绘制路线标注
	 */
	private void drawPolylineAngles(List<GeoPoint> linePoints) {
		// Starts at 1, so the first point gets no marker and each later point i shows the angle
		// from i-1 to i. Angles come from MyGeoPoints and positions from linePoints. Every shown
		// caller passes MyGeoPoints itself.
		resetAngleList();
		for (int i = 1; i < MyAngles.size(); i++) {
			OverlayItem localOverlayItem = new OverlayItem(linePoints.get(i), null, null);
			Drawable localDrawable = ResourceUtils.getAngleMarker(MyActivity, MyAngles.get(i));
			localOverlayItem.setMarker(localDrawable);
			MyCustomOverlay.setBoundCenter(localOverlayItem);
			MyCustomOverlay.addItem(localOverlayItem);
			// Registers each marker with the manager as well as with the item layer.
			mPolylineOverlayManager.getOverlayItems().add(localOverlayItem);
		}
	}

	/**
	 * 绘制路线的PopupWindow
	 */
	private void drawPolylinePopupView(GeoPoint geoPoint) {
		// The popup's OK button opens the subclass's line dialog, and its cancel button undoes the
		// last point through drawLineBack.
		if (mPolylinePopupView == null) {
			mPolylinePopupView = getLayoutInflater().inflate(
					R.layout.map_overlay_popup, null);
			mPolylinePopupView.findViewById(R.id.btnOk).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							showEditLineSelectDialog(Action.ADD_LINE, null);
						}
					});
			mPolylinePopupView.findViewById(R.id.btnCancel).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							drawLineBack();
						}
					});
			mMapView.addView(mPolylinePopupView, new MapView.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
					geoPoint, MapView.LayoutParams.BOTTOM_CENTER));
		} else {
			MapView.LayoutParams layoutParam = (MapView.LayoutParams) mPolylinePopupView
					.getLayoutParams();
			layoutParam.point = geoPoint;
			mMapView.updateViewLayout(mPolylinePopupView, layoutParam);
		}
		mPolylinePopupView.setVisibility(View.VISIBLE);
	}

	/**
	 * 更新\显示修改点标注对话框
	 * 
	 * @Title: showEditLineRemarkDialog
	 * @Description: edit Remark
	 */
	private void showEditLineRemarkDialog(Action action,
			final MPoiMarker poiMarker) {
		// Each opening resets the style to 1 and the first-click flag, so an unsaved choice from
		// an earlier dialog does not carry over.
		picStyle = 1;
		mCheckFlag = false;

		View view = getLayoutInflater().inflate(
				R.layout.poi_draw_remark_save_setting, null);
		final EditText poiDrawRouteRemark = (EditText) view
				.findViewById(R.id.poi_draw_route_remark);
		GridView poiDrawRemarkGridView = (GridView) view
				.findViewById(R.id.poi_draw_remark_gridview);
		// Works on a copy, so swapping one slot's drawable leaves pic unchanged for the reset on
		// the first click.
		int[] pic1 = pic.clone();
		
		if (action == Action.UPDATE_LINE_REMARK) {
			poiDrawRouteRemark.setText(poiMarker.getDescription());

			// Pre-selects the marker's saved style, so saving without clicking an icon keeps it.
			setPicStyle(poiMarker.getStyle());
			String attrName = "icon_remark_" + poiMarker.getStyle();
			
			// For an update, the saved style's cell gets the icon_remark_<style> drawable. For
			// example, style 3 finds cell 8 through style[3] and shows icon_remark_3. The saved
			// style must be 0 to 7, the range style covers.
			pic1[style[poiMarker.getStyle()]] = RUtils.getRDrawableFiledIntValByAttr(attrName);
			mCheckFlag = false;
		} else if (action == Action.ADD_LINE_REMARK) {
			// For a new remark, cell 0 (style 1, the default set above) gets the icon_remark_1
			// drawable.
			pic1[0] = R.drawable.icon_remark_1;
		}

		poiDrawRouteRemark.selectAll();
		poiDrawRouteRemark.findFocus();

		final ArrayList<HashMap<String, Object>> lstImageItem = new ArrayList<HashMap<String, Object>>();

		for (int i = 0; i < pic1.length; i++) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("gridViewItemImage", pic1[i]);
			lstImageItem.add(map);
		}
		// 图标网格适配器
		final SimpleAdapter saImageItems = new SimpleAdapter(MyActivity,
				lstImageItem,
				// 数据源
				R.layout.poi_draw_remark_item,
				// 显示中每一个Item的XML文件layout
				new String[] { "gridViewItemImage" },
				// 数据源的属性字段
				new int[] { R.id.gridViewItemImage });

		// 添加并且显示
		poiDrawRemarkGridView.setAdapter(saImageItems);
		poiDrawRemarkGridView.setSelector(new ColorDrawable(Color.TRANSPARENT));// 去掉单击之后网格在框框外框出现的背景色显示
		// 添加消息处理

		poiDrawRemarkGridView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					// The first click puts the plain icons back, clearing the pre-selection look.
					// Then the clicked cell gets the selection background and every other child
					// loses it.
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						for (int i = 0; i < parent.getCount(); i++) {
							View v = parent.getChildAt(i);
							if (position == i) {
								if (!mCheckFlag) {
									lstImageItem.clear();
									for (int j = 0; j < pic.length; j++) {
										HashMap<String, Object> map = new HashMap<String, Object>();
										map.put("gridViewItemImage", pic[j]);
										lstImageItem.add(map);
									}
									saImageItems.notifyDataSetChanged();
									mCheckFlag = true;
								}
								view.setBackgroundResource(R.drawable.group_deliver);
								// The style comes from the clicked position through pic_style, so
								// the stored style matches the icon shown there. The blank slot
								// (style -1) keeps the style already chosen.
								if (pic_style[i] >= 0)
									setPicStyle(pic_style[i]);

							} else {
								v.setBackgroundResource(0);
							}
						}
					}

				});
		// poi draw remark load image
		poiDrawRemarkCancleImgBut = ((Button) view
				.findViewById(R.id.poi_draw_remark_cancle_img));
		// Removes the attached image. For an update, the hidden image view later makes the save
		// send image flag 3.
		poiDrawRemarkCancleImgBut.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				oldCameraSaveImgPath = "";
				uploadImgPath = "";
				mImagePath = "";
				poiDrawRemarkImg.setImageBitmap(null);
				poiDrawRemarkImg.setVisibility(View.GONE);
				poiDrawRemarkCancleImgBut.setVisibility(View.GONE);
			}
		});
		poiDrawRemarkImg = ((ImageView) view
				.findViewById(R.id.poi_draw_remark_img));
		// The fetched bitmap is shown only for a marker that has an uploaded image.
		if (poiMarker != null && poiMarker.hasUploadImg()
				&& null != poiDrawRemarkImgBitmap) {
			poiDrawRemarkImg.setImageBitmap(poiDrawRemarkImgBitmap);
			poiDrawRemarkImg.setVisibility(View.VISIBLE);
			poiDrawRemarkCancleImgBut.setVisibility(View.VISIBLE);
			
		}
		Button poiDrawRemarkSelectImgBut = ((Button) view
				.findViewById(R.id.poi_draw_remark_select_img));
		poiDrawRemarkSelectImgBut.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Saves the current path before the picker opens, so a cancelled camera capture
				// can restore it.
				oldCameraSaveImgPath = getCameraSaveImgPath();
				new ClickViewShowDialog().showSelectUploadPoiImgDialog(
						MyActivity, getRelevanceId());
			}
		});
		final Action final_action = action;
		final MPoiMarker final_poiMarker = poiMarker;
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(MyActivity);
		alertDialog
				.setTitle(action.getTitle())
				.setView(view)
				.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								// The dialog closes before the check, so an empty remark only
								// shows a toast and the user must reopen the dialog.
								dialog.dismiss();
								String _remark = poiDrawRouteRemark
										.getText().toString();
								if (TextUtils.isEmpty(_remark)) {
									ViewUtils.toastShowShort(MyActivity,
											"请填写备注内容");
								} else {
									MPoiMarkerUploadImg poiMarkerUploadImg = new MPoiMarkerUploadImg();
									MPoiMarker _poiMarker = null;
									MPoiUploadImg _poiUploadImg = null;
									int userId = UserHelper
											.getLoginedUserId(MyActivity);
									// Only the two POI remark ids are handled, and the shown
									// callers pass only ADD_LINE_REMARK or UPDATE_LINE_REMARK.
									switch (final_action.getId()) {
									case POI_LINE_REMARK_ADD: /* 添加备注 */
										_poiMarker = new MPoiMarker();
										// GeoPoint stores micro-degrees, so for example 39915000 /
										// 1E6 gives 39.915.
										_poiMarker
												.setLatitude(MyRemarkPoint
														.getLatitudeE6() / 1E6);
										_poiMarker.setLineId(0);
										_poiMarker
												.setLongitude(MyRemarkPoint
														.getLongitudeE6() / 1E6);
										_poiMarker
												.setPoiId(getRelevanceId());
										_poiMarker.setType(getType());
										_poiUploadImg = new MPoiUploadImg();
										break;
									case POI_LINE_REMARK_UPDATE: /* 修改备注 */
										_poiMarker = final_poiMarker;
										// Reuses the image record loaded for this marker when
										// there is one, so the existing upload is updated instead
										// of a new one being made.
										if (null != loadPoiUploadImg) {
											_poiUploadImg = loadPoiUploadImg;
										} else {
											_poiUploadImg = new MPoiUploadImg();
										}
										if (poiDrawRemarkImg
												.getVisibility() != View.VISIBLE) {
											// 标注删除图片
											poiMarkerUploadImg
													.setAddOrUpdOrDelImg(3);
										}
										break;
									}
									_poiMarker.setDescription(_remark);
									_poiMarker.setStyle(getPicStyle());
									// A newly chosen file sets flag 1, which replaces a delete
									// flag 3 set just above.
									if (uploadImgPath != null
											&& !"".equals(uploadImgPath)) {
										// 标注新增图片
										poiMarkerUploadImg
												.setAddOrUpdOrDelImg(1);
										File file = new File(uploadImgPath);
										_poiUploadImg.setCreatorId(userId);
										_poiUploadImg
												.setUploadName(file
														.getName());
										_poiUploadImg.setRemark(_remark);
										_poiUploadImg.setType(1);
										FileInputStream inputStream = null;
										try {
											inputStream = new FileInputStream(
													file);
											if (inputStream != null) {
												// Reads the whole file at once, using available() as
												// its length, and sends it as Base64 text. IO errors
												// are only logged, and the request is still sent.
												int len = inputStream
														.available();
												byte[] b = new byte[len];
												inputStream.read(b);
												String jason = Base64
														.encodeToString(b,
																0, len,
																Base64.DEFAULT);
												_poiUploadImg
														.setImgContext(jason);
											}
										} catch (FileNotFoundException e) {
											e.printStackTrace();
										} catch (IOException e) {
											e.printStackTrace();
										} finally {
											if (null != inputStream) {
												try {
													inputStream.close();
													inputStream = null;
												} catch (IOException e) {
													e.printStackTrace();
												}
											}
										}
									}
									_poiUploadImg.setType(getType());
									poiMarkerUploadImg
											.setPoiUploadImg(_poiUploadImg);
									poiMarkerUploadImg
											.setPoiMarker(_poiMarker);
									poiMarkerUploadImg.setType(getType());

									// Starts the upload on a worker thread. Success reloads the
									// remarks and clears the pending pin.
									PoiLineTask task = new PoiLineTask(
											final_action);
									task.execute(poiMarkerUploadImg);

								}
							}
						})
				.setNegativeButton(android.R.string.cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});
		alertDialog.create().show();
	}

	/**
	 * @Title: setPoiLoadImgLookImgView
	 * @Description: 选择或拍摄图片后的回调
	 * @return: void
	 */
	abstract void setPoiLoadImgLookImgView();

	/**
	 * @Title: showEditLineRemarkSelectDialog
	 * @Description: edit lineMarker and delete lineMarker by set post
	 * @param: @param poiMarker
	 * @return: void
	 */
	protected void showEditLineRemarkSelectDialog(final Action final_action,
			final MPoiMarker final_poiMarker) {
		// Add goes straight to the edit dialog. Update first shows a menu of edit, delete and,
		// only when the marker has an image, view image. Other action ids do nothing.
		switch (final_action.getId()) {
		case POI_LINE_REMARK_ADD: /* 添加备注 */
			showEditLineRemarkDialog(final_action, final_poiMarker);
			break;
		case POI_LINE_REMARK_UPDATE: /* 修改备注 */
			// Uses items 1 and 3 of the string array as the edit and delete labels.
			final String[] array = getResources().getStringArray(
					R.array.poi_draw_line_remark_select_item);
			// 获取并设置图标
			ArrayList<ViewUtils.ImageWithText> menuList = new ArrayList<ViewUtils.ImageWithText>();
			menuList.add(new ViewUtils.ImageWithText(
					R.drawable.menu_icon_edit, array[1]));
			menuList.add(new ViewUtils.ImageWithText(
					R.drawable.menu_icon_delete, array[3]));
			if (final_poiMarker.hasUploadImg()) {
				menuList.add(new ViewUtils.ImageWithText(R.drawable.menu_icon_imgbrowse, "查看图片"));
			}
			BaseAdapter mBaseAdapter = new ViewUtils.WithImageMenuAdapter(menuList, this);

			new AlertDialog.Builder(MyActivity)
					.setTitle(R.string.prompt)/* 设置标题 */
					.setAdapter(mBaseAdapter,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {

									switch (which) {
									case 0:
										// Fetches the marker's image in the background before the
										// edit dialog opens.
										ShowEditLineRemarkDialogForTask showDialogTask = new ShowEditLineRemarkDialogForTask(final_action, final_poiMarker);
										showDialogTask.execute();
										break;
									case 1:
										PoiLineTask task = new PoiLineTask(
												Action.DEL_LINE_REMARK);
										task.execute(final_poiMarker);
										break;
									case 2:
										new ClickViewShowDialog().showMarkerImgDialog(MyActivity, final_poiMarker);
										break;
									}
								}
							}).setNegativeButton(android.R.string.cancel, null)// 取消按钮
					.create().show();
			break;
		}
	}

	/**
	 * Shows a progress dialog, fetches the marker's first image and image record in the
	 * background, then opens the edit dialog on the UI thread.
	 */
	private class ShowEditLineRemarkDialogForTask extends AsyncTask<Void, Integer, Integer> {

		private Action action;
		private MPoiMarker poiMarker;
		private ProgressDialog pDialog;

		public ShowEditLineRemarkDialogForTask(Action action, MPoiMarker poiMarker) {
			this.action = action;
			this.poiMarker = poiMarker;
		}

		@Override
		protected Integer doInBackground(Void... params) {
			// Cleared first, so a marker without an image leaves it null and the update builds a
			// new image record.
			loadPoiUploadImg = null;
			if (null != poiMarker) {
				if (poiMarker.hasUploadImg()) {
					poiDrawRemarkImgBitmap = getBitmapForUrl(poiMarker);
				}
			}
			return 1;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			if (null != pDialog) {
				pDialog.dismiss();
			}

			showEditLineRemarkDialog(action, poiMarker);

		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pDialog = ProgressDialog.show(MyActivity, MyActivity.getString(R.string.prompt),
					"获取图片中...", true, true);
		}

	}

	/**
	 * @Title: getBitmapForUrl
	 * @Description: 获取标注的第一张图片
	 * @param: @param poiMarker
	 * @return: Bitmap
	 */
	protected synchronized Bitmap getBitmapForUrl(MPoiMarker poiMarker) {
		// Takes the marker's first photo from the server list and builds its URL from the server
		// base and the photo path. The bitmap is served from the shared cache keyed by that URL
		// when present. Otherwise it is downloaded and cached, and only non-null results are
		// cached. An empty or null list returns null with loadPoiUploadImg null.
		loadPoiUploadImg = null;
		Bitmap result = null;
		List<MPoiUploadImg> list = RemoteDataHelper.getPoiPhotos(MyActivity,
				poiMarker.getMarkerId(), poiMarker.getType());
		if (!((null == list) || list.isEmpty())) {
			loadPoiUploadImg = list.get(0);

			String url = HostServer.getDevelopDataserver()
					+ loadPoiUploadImg.getPath();
			if (GlobalPreferences.IMAGE_CACHE_POOL != null
					&& GlobalPreferences.IMAGE_CACHE_POOL
							.containsKey(url)) {
				result = GlobalPreferences.IMAGE_CACHE_POOL
						.get(url);
			} else {
				result = ImageUtil.getBitmapForUrl(url);
				if (result != null) {
					GlobalPreferences.IMAGE_CACHE_POOL
							.put(url, result);
				}
			}
		}
		return result;
	}

	public String getCameraSaveImgPath() {
		return mImagePath;
	}

	public void setCameraSaveImgPath(String cameraSaveImgPath) {
		this.mImagePath = cameraSaveImgPath;
	}

	public MapView getmMapView() {
		return mMapView;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 1: // 拍照
			if (resultCode == RESULT_OK) {
				setPoiLoadImgLookImgView();
			} else {
				setCameraSaveImgPath(oldCameraSaveImgPath);
			}
			break;
		case 2: // 相册
			if (resultCode == RESULT_OK && null != data) {
				Uri selectedImage = data.getData();
				String picturePath = selectedImage.getPath();
				if (PoiImgUploadActivity.subffixIsImg(picturePath)) {
					setCameraSaveImgPath(picturePath);
					setPoiLoadImgLookImgView();
				} else {
					String[] filePathColumn = { MediaStore.Images.Media.DATA };
					Cursor cursor = getContentResolver().query(selectedImage,
							filePathColumn, null, null, null);
					// A null cursor means the path cannot be found, so the user gets a toast and
					// the image stays unchanged.
					if (cursor == null) {
						ViewUtils.toastShowShort(MyActivity, "图片获取失败");
						return;
					}
					cursor.moveToFirst();
					int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
					picturePath = cursor.getString(columnIndex);
					cursor.close();
					setCameraSaveImgPath(picturePath);
					setPoiLoadImgLookImgView();
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Lets other components post point messages to the same handler the long-press overlay uses.
	 */
	public void sendMessage(Message message) {
		mHandler.sendMessage(message);
	}
	/**
	 * Stored style saved with the next remark.
	 */
	protected void setPicStyle(int i) {
		picStyle = i;
		
	}

	/**
	 * @return relevanceId The relevanceId
	 */
	public int getRelevanceId() {
		return relevanceId;
	}

	/**
	 * @param relevanceId The relevanceId
	 */
	public void setRelevanceId(int relevanceId) {
		this.relevanceId = relevanceId;
	}

	/**
	 * @return type The type
	 */
	public int getType() {
		return type;
	}

	/**
	 * @param type The type
	 */
	public void setType(int type) {
		this.type = type;
	}

	public String getActivityTitle() {
		return activityTitle;
	}

	protected void setActivityTitle(String activityTitle) {
		this.activityTitle = activityTitle;
	}
}
