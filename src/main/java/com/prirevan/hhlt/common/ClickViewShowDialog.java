/*
 * Builds the app's pop-up dialogs. A chooser for a POI image's source launches the camera or the
 * image gallery for a result, using request codes the calling activity must handle. A menu
 * attached to a track view can center the map on the track's first point or open a statistics
 * dialog. A marker-image dialog gets its photo in a background task backed by a shared bitmap
 * cache. The class keeps no state of its own: the camera save path lives on the calling activity,
 * track details come from the activity's launch intent, and bitmaps live in the global cache.
 */
package com.prirevan.hhlt.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.prirevan.hhlt.R;
import com.prirevan.hhlt.common.net.RemoteDataHelper;
import com.prirevan.hhlt.data.GlobalPreferences;
import com.prirevan.hhlt.data.TrackData;
import com.prirevan.hhlt.data.UserHelper;
import com.prirevan.hhlt.models.MPoi;
import com.prirevan.hhlt.models.MPoiMarker;
import com.prirevan.hhlt.models.MPoiUploadImg;
import com.prirevan.hhlt.models.MTrackRecord;
import com.prirevan.hhlt.rest.HostServer;
import com.prirevan.hhlt.views.BaiduMapActivity;
import com.prirevan.hhlt.views.PoiDrawRouteMapActivity;
import com.prirevan.hhlt.views.PoiImgUploadActivity;
import com.prirevan.hhlt.views.PoiImgViewActivity;
import com.prirevan.hhlt.views.RouteDrawRouteMapActivity;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * 照相界面弹出对话框
 * */
public class ClickViewShowDialog {

	/**
	 * Request codes handed to startActivityForResult; the calling activity's result handler tells
	 * a camera capture from a gallery pick by these values.
	 */
	public static final int SHOW_CAMERA = 1;
	public static final int SHOW_PHOTO_BROWSER = 2;
	
	/**
	 * 从手机图库中选择POI图片或更换
	 * @param activity
	 * @param poiId
	 */
	public void showSelectUploadPoiImgDialog(final Activity activity, final int poiId) {
		// When the login check fails, return before any dialog is built; UserHelper decides what
		// the user sees in that case.
		if(!UserHelper.checkLogin(activity)) {
			return;
		}
		
		String[] arrays = activity.getResources().getStringArray(R.array.poi_img_upload_select_item);
		// List order fixes the dialog indices: entry 0 is the camera and entry 1 the gallery,
		// matching the switch below, so reordering one means reordering the other. The string
		// array needs at least two items.
		final ArrayList<ViewUtils.ImageWithText> menuList = new ArrayList<ViewUtils.ImageWithText>();
		menuList.add(new ViewUtils.ImageWithText(R.drawable.menu_icon_camera, arrays[0]));
		menuList.add(new ViewUtils.ImageWithText(R.drawable.menu_icon_imgbrowse, arrays[1]));
		BaseAdapter mBaseAdapter = new ViewUtils.WithImageMenuAdapter(menuList, activity);
		DialogInterface.OnClickListener mClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Dismissed first, so the chooser is closed whichever branch runs.
				dialog.dismiss();
				
				switch (which) {
				case 0:
					showCamera(activity, poiId);
					break;
				case 1:
					showPhotoBrowser(activity, poiId);
					break;
				default:
					break;
				}
			}
		};
		new AlertDialog.Builder(activity)
				.setAdapter(mBaseAdapter, mClickListener)
				.setNegativeButton(android.R.string.cancel, null)
				.setTitle("设置").show();
	}
	
	/**
	 * Creates an empty, timestamp-named JPEG file under the app's external Images/Camera folder,
	 * records its path on the calling activity and asks the camera app to write its picture there;
	 * without external storage it only shows a toast.
	 */
	private void showCamera(Activity activity, int poiId) {
		if(UtilTools.existSDCard()) {
			String cameraPath = UtilTools.getAppExternalPath() + "Images/Camera";
			UtilTools.createDirectory(cameraPath);
			File vFile = new File(cameraPath, System.currentTimeMillis() + ".jpg");
			// If the file cannot be created, a toast is shown and the camera is not launched.
			if(!vFile.exists()){
		    	try {
					vFile.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
					Toast.makeText(activity, "照片创建失败!", Toast.LENGTH_LONG).show();
					return;
				}
		    }
			
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);  
			// Only these four activity types receive the save path; any other caller still
			// launches the camera but has no stored path to read the photo from when the result
			// arrives.
			if(activity instanceof BaiduMapActivity) {
				((BaiduMapActivity) activity).setCameraSaveImgPath(vFile.getPath());
			} else if(activity instanceof PoiImgUploadActivity) {
				((PoiImgUploadActivity) activity).setCameraSaveImgPath(vFile.getPath());
			} else if(activity instanceof PoiDrawRouteMapActivity) {
				((PoiDrawRouteMapActivity) activity).setCameraSaveImgPath(vFile.getPath());
			} else if(activity instanceof RouteDrawRouteMapActivity) {
				((RouteDrawRouteMapActivity) activity).setCameraSaveImgPath(vFile.getPath());
			}
			// EXTRA_OUTPUT makes the camera app write the full image to this file instead of
			// returning it in the result intent.
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(vFile));    
			activity.startActivityForResult(intent, SHOW_CAMERA);
	    } else {
	    	Toast.makeText(activity, "sdcard无效或没有插入!", Toast.LENGTH_SHORT).show();
	    }
	}

	/**
	 * 从图库选取图片
	 * */
	private void showPhotoBrowser(Activity activity, int poiId) {
		// The picked image's content Uri comes back in the result intent under request code
		// SHOW_PHOTO_BROWSER.
		Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		activity.startActivityForResult(intent, SHOW_PHOTO_BROWSER);
	}
	
	/**
	 * 显示轨迹弹出对话框
	 * */
	public void showBaiduActivityTrackDialog(final BaiduMapActivity activity, View view, final TrackData trackData) {
		// The track is decoded and the adapter built once, when the listener is attached; each
		// click on the view reuses them to build a fresh dialog.
		final List<GeoPoint> mGeoPointLists = CodeUtils.decodelinearCoordinates(trackData.getTrack());
		String[] arrays = activity.getResources().getStringArray(R.array.box_click_item);
		final ArrayList<ViewUtils.ImageWithText> menuList = new ArrayList<ViewUtils.ImageWithText>();
		menuList.add(new ViewUtils.ImageWithText(R.drawable.menu_icon_location, arrays[0]));
		menuList.add(new ViewUtils.ImageWithText(R.drawable.menu_icon_info, arrays[1]));
		final BaseAdapter mBaseAdapter = new ViewUtils.WithImageMenuAdapter(menuList, activity);
		
		view.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(activity)
						.setTitle(R.string.prompt)
						.setAdapter(mBaseAdapter, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								switch (which) {
								case 0:
									// Centers the map on the first decoded point. GeoPoint keeps
									// micro-degrees as integers, so dividing by 1e6 gives degrees,
									// e.g. 39915000 becomes 39.915. A null or empty track does
									// nothing.
									if(mGeoPointLists != null && mGeoPointLists.size() > 0) {
										GeoPoint p = mGeoPointLists.get(0);
										MPoi poi = new MPoi();
										poi.setPoiLat(p.getLatitudeE6() / 1e6);
										poi.setPoiLng(p.getLongitudeE6() / 1e6);
										activity.setPoiCenter(poi);
									}
									break;
								case 1:
									showTrackInfoDialog(activity, trackData);
									break;
								default:
									break;
								}
							}
						}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						}).show();
			}
		});
		
	}
	
	/**
	 * 显示轨迹信息对话框
	 * @param activity
	 * @param mTrackData
	 */
	private void showTrackInfoDialog(final Activity activity, TrackData mTrackData) {
		LayoutInflater inflater = activity.getLayoutInflater();
		View view = inflater.inflate(R.layout.offline_info, null);
		TextView avg = (TextView) view.findViewById(R.id.offline_info_speed_avg);
		TextView speedMax = (TextView) view.findViewById(R.id.offline_info_speed_max);
		TextView time = (TextView) view.findViewById(R.id.offline_info_time);
		TextView creatTime = (TextView) view.findViewById(R.id.offline_info_createTime);
		TextView endTime = (TextView) view.findViewById(R.id.offline_info_endTime);
		TextView state = (TextView) view.findViewById(R.id.offline_info_state);
		TextView length = (TextView) view.findViewById(R.id.offline_info_length);
		TextView type = (TextView) view.findViewById(R.id.offline_info_type);
		TextView name = (TextView) view.findViewById(R.id.offline_info_name);
		TextView remark = (TextView) view.findViewById(R.id.offline_info_remark);
		
		// An MTrackRecord passed to the activity under "TrackRecord" takes priority for the
		// descriptive fields; without it they come from the TrackData.
		final MTrackRecord mTrackRecord = (MTrackRecord) activity.getIntent().getSerializableExtra("TrackRecord");
		if(mTrackRecord != null) {
			name.setText(mTrackRecord.getName());
			type.setText(mTrackRecord.getTypeName());
			state.setText(mTrackRecord.getState() == 0 ? activity.getString(R.string.offline_updateNo) : activity.getString(R.string.offline_updateVisited));
			time.setText(mTrackRecord.getTotleTimeForStr());
			creatTime.setText(mTrackRecord.getCreateTime());
			endTime.setText(mTrackRecord.getEndTime());
			// A remark stored as the literal text "null" is shown as empty.
			remark.setText("null".equals(mTrackRecord.getRemark()) ? "" : mTrackRecord.getRemark());
			length.setText(mTrackRecord.getLengForStr());
		} else {
			int dis = mTrackData.getTotalDistance();
			// Distances of 1000 m or more show in kilometres with two decimals, e.g. 1500 gives
			// "1.50 km"; shorter ones show in whole metres, e.g. 850 gives "850 m".
			length.setText(dis >= 1000 ? new DecimalFormat("#0.00 km").format(dis / 1000.0) : new DecimalFormat("#0 m").format(dis));
			type.setText("历史轨迹");
			name.setText(mTrackData.getTerminalName() + "的历史轨迹");
			creatTime.setText(mTrackData.getBeginTime());
			endTime.setText(mTrackData.getEndTime());
			time.setText(mTrackData.getDuration());
		}
		// Speeds always come from TrackData, in either branch.
		avg.setText(mTrackData.getAverageSpeed() + " km/h");
		speedMax.setText(mTrackData.getMaxSpeed() + " km/h");
		
		// The state row is hidden in both cases, so the state text set above is not visible.
		view.findViewById(R.id.offline_info_state_row).setVisibility(View.GONE);
		
		new AlertDialog.Builder(activity)
		.setTitle(R.string.trackRecord_info_title)
		.setView(view)
		.setNegativeButton(android.R.string.cancel, null)
		.show();
	}
	
	/**
	 * 显示POI点的图片
	 * @param context 上下文对象
	 * @param poiMarker POI点
	 */
	public void showMarkerImgDialog(Context context, MPoiMarker poiMarker) {
		// Returns immediately; the progress dialog, download and resulting image dialog or error
		// toast all happen in the task.
		ShowRemarkImgDialogForTask task = new ShowRemarkImgDialogForTask(context, poiMarker);
		task.execute();
	}

	/**
	 * Fetches the first uploaded photo of a marker off the UI thread and shows it in a dialog. The
	 * fields carry results from doInBackground to onPostExecute, and AsyncTask allows an instance
	 * to execute only once.
	 */
	private class ShowRemarkImgDialogForTask extends AsyncTask<Void, Integer, Boolean> {

		private Context mContext;
		private MPoiMarker poiMarker;
		private MPoiUploadImg loadPoiUploadImg;
		private ProgressDialog _progressDialog;
		private Bitmap bitmap;
		private String url;
		private ImageView imageView;
		
		public ShowRemarkImgDialogForTask(Context context, MPoiMarker poiMarker) {
			this.poiMarker = poiMarker;
			this.mContext = context;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The progress dialog is indeterminate and can be cancelled by the user; it is
			// dismissed in onPostExecute.
			_progressDialog = ProgressDialog.show(mContext, mContext.getString(R.string.prompt), "获取图片中...", true, true);
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {
			// Markers without uploaded images skip the network call and finish with a null bitmap,
			// so the error toast is shown.
			if(poiMarker != null && poiMarker.hasUploadImg()){
	        	loadPoiUploadImg = null;
	        	List<MPoiUploadImg> list = RemoteDataHelper.getPoiPhotos(mContext, poiMarker.getMarkerId(), poiMarker.getType());
	        	if(list != null && !list.isEmpty()) {
	        		// Only the first photo in the returned list is displayed.
	        		loadPoiUploadImg = list.get(0);
	        		url = HostServer.getDevelopDataserver() + loadPoiUploadImg.getPath();
	        		// The shared cache is keyed by full URL; a hit avoids another download, and
	        		// only successful downloads are stored, so a failed fetch is tried again next
	        		// time.
	        		if(GlobalPreferences.IMAGE_CACHE_POOL != null && GlobalPreferences.IMAGE_CACHE_POOL.containsKey(url)) {
	        			bitmap = GlobalPreferences.IMAGE_CACHE_POOL.get(url);
	        		} else {
	        			bitmap = ImageUtil.getBitmapForUrl(url);
	        			if(bitmap != null) {
	        				GlobalPreferences.IMAGE_CACHE_POOL.put(url, bitmap);
	        			}
	        		}
	        	} 
			}
			
			// True exactly when a bitmap was found in the cache or downloaded.
			return bitmap != null ? true : false;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if(_progressDialog != null) {
				_progressDialog.dismiss();
			}
			
			if(result) {
				showRemarkImgDialog();
			} else {
				ViewUtils.toastShowShort(mContext, "图片获取出错");
			}
		}
		
		private void showRemarkImgDialog(){
    		imageView = new ImageView(mContext);
    		imageView.setImageBitmap(bitmap);
    		
        	// The full-view button passes the same URL to PoiImgViewActivity under the "poiImgUrl"
        	// extra; the dialog title is the marker's description.
        	new AlertDialog.Builder(mContext)
        	.setPositiveButton("查看全图", new DialogInterface.OnClickListener(){

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					Intent intent = new Intent(mContext, PoiImgViewActivity.class);
					intent.putExtra("poiImgUrl", url);	
					mContext.startActivity(intent);
				}
        		
        	}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener(){

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
        		
        	}).setTitle(poiMarker.getDescription()).setView(imageView).show();
    	}
		
	}
	

}
