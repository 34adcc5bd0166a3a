/*
 * Takes an image path and either a POI or a route from the launching intent. It writes a resized
 * copy into a temporary upload folder and shows that copy as a preview. When the upload button is
 * pressed, it sends the copy and a remark to the server. An AsyncTask builds the upload model and
 * its Base64 payload in the background, hands it to a worker thread that makes the REST call, and
 * polls that thread once a second to drive a progress dialog. The worker's result map is the state
 * they share: the task treats the upload as pending while the map is null or empty. A successful
 * upload clears the temporary folder, sets global refresh flags and broadcasts a sync for the POI
 * list or the route; either outcome ends with a toast and closes the activity.
 */
package com.prirevan.hhlt.views;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.prirevan.hhlt.R;
import com.prirevan.hhlt.common.BroadcastManager;
import com.prirevan.hhlt.common.EditTextUtils;
import com.prirevan.hhlt.common.FileUtils;
import com.prirevan.hhlt.common.ImageUtil;
import com.prirevan.hhlt.common.JsonHelper;
import com.prirevan.hhlt.common.RestHelper;
import com.prirevan.hhlt.common.UtilTools;
import com.prirevan.hhlt.data.GlobalPreferences;
import com.prirevan.hhlt.data.UserHelper;
import com.prirevan.hhlt.models.MPoi;
import com.prirevan.hhlt.models.MPoiUploadImg;
import com.prirevan.hhlt.models.MRoute;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * POI自定义图片上传
 */
public class PoiImgUploadActivity extends BaseActivity {
	/**
	 * Intent extra keys. When a POI extra is present the POI path is used; otherwise the route
	 * extra must be present, because the upload reads the route's id whenever no POI was passed.
	 */
	public static final String POI_IMGUPLOAD = "PoiImgUploadActivity_poi";
	public static final String ROUTE_IMGUPLOAD = "PoiImgUploadActivity_route";
	public static final String IMGPATH_IMGUPLOAD ="PoiImgUploadActivity_imgPath";
	public static final String DEL_IMGUPLOAD="PoiImgUploadActivity_rdel";
	/**
	 * Temporary folder for resized copies under the app's external path. Each copy is named by the
	 * current time in milliseconds, and the whole folder is deleted after a successful upload.
	 */
	private static final String IMG_PATH_SDCARD =UtilTools.getAppExternalPath()+"Images/UploadTemp/" ;
	private ImageView uploadImgLookImgView;// 上传文件预览
	private Button poiImgUploadBut;
	private String cameraSaveImgPathOrImgSelectPath="";// poiImg摄像头拍照和文件路径选择保存路径
	private Activity mActivity;
	private MPoi mPoi;
	private MRoute mRoute;
	private String mUploadImgPath;// 上传图片缓存路径
	private EditText poiImgRemark;
	private boolean del;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.baseSetContentView(R.layout.poi_img_upload, "上传图片",
				R.drawable.poi_toptitle);
		mActivity = this;
		initData();
		init();
	}
	
	/**
	 * Must run before init, because the preview step reads the source path and the del flag that
	 * are set here.
	 */
	private void initData(){
		mPoi = (MPoi) this.getIntent().getSerializableExtra(POI_IMGUPLOAD);
		mRoute = (MRoute) getIntent().getSerializableExtra(ROUTE_IMGUPLOAD);
		cameraSaveImgPathOrImgSelectPath = getIntent().getStringExtra(IMGPATH_IMGUPLOAD);
		del = getIntent().getBooleanExtra(DEL_IMGUPLOAD, false);
	}

	private void init() {
		uploadImgLookImgView = (ImageView) super.findViewById(R.id.poi_upload_img_look);
		this.setPoiLoadImgLookImgView();
		poiImgUploadBut = (Button) super
				.findViewById(R.id.poiImg_btnOwnedUpload);
		poiImgUploadBut.setOnClickListener(new PoiImgUploadListenerImpl());
		poiImgRemark = (EditText)super.findViewById(R.id.poiImg_remark);
		EditTextUtils.lengthFilter(this, poiImgRemark, 20, getString(R.string.poiImg_remark_msg));
	}
	
	/**
	 * 生成上传缓存图片并显示预览
	 */
	private void setPoiLoadImgLookImgView(){
		// The folder may be missing on first use, or because a successful upload deleted it.
		UtilTools.createDirectory(IMG_PATH_SDCARD);
        this.mUploadImgPath = IMG_PATH_SDCARD+System.currentTimeMillis()+".jpg";
		try {
			ImageUtil.zoomBitmap(cameraSaveImgPathOrImgSelectPath,mUploadImgPath,del);
		} catch (OutOfMemoryError e) {
			Toast.makeText(mActivity, R.string.poiImg_oom, Toast.LENGTH_LONG).show();
			return;
		}
        Bitmap bitmap=BitmapFactory.decodeFile(mUploadImgPath);
    	uploadImgLookImgView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        uploadImgLookImgView.setImageBitmap(bitmap);
        uploadImgLookImgView.setVisibility(View.VISIBLE);
	}
	public String getCameraSaveImgPath() {
		return cameraSaveImgPathOrImgSelectPath;
	}
	public void setCameraSaveImgPath(String cameraSaveImgPath) {
		this.cameraSaveImgPathOrImgSelectPath = cameraSaveImgPath;
	}
	
	/**
	 * poi图片上传事件实现类
	 */
	private class PoiImgUploadListenerImpl implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Preview visibility serves as the "image ready" check; onPostExecute hides the
			// preview again after every upload attempt.
			if (uploadImgLookImgView.getVisibility()==View.VISIBLE) {
				UploadLoadTask task = new UploadLoadTask();
				task.execute();
			} else {
				Toast.makeText(mActivity, R.string.poiImg_selectImg, Toast.LENGTH_LONG).show();
			}
		}
	}
	
	/**
	 * Serializes the model to JSON, posts it and reads the reply body as a boolean. An empty reply
	 * gives false, and Boolean.parseBoolean gives true only for "true" in any letter case.
	 */
	private boolean uploadPoiImgExc(MPoiUploadImg poiImg){
		String json = JsonHelper.toJSON(poiImg);
		boolean flag = false;
		String resultText = "";
		RestHelper restClient = new RestHelper(this);
		resultText = restClient.getRestPostResult("PoiUploadImgService/UploadPoiImgResume", json.getBytes());
		if (!TextUtils.isEmpty(resultText)) {
			flag = Boolean.parseBoolean(resultText);
		}
		return flag;
	}
	
	/**
	 * subffix是否为img格式
	 * @param path
	 * @return
	 */
	public static boolean subffixIsImg(String path) {
		// Takes the suffix from the last dot, dot included, and compares it without regard to
		// case. So "a/b.tar.PNG" gives ".PNG" and true, while null or a path with no dot gives
		// false.
		boolean flag = false;
		String subffix = "";
		if(path!=null){
			int perIndex = path.lastIndexOf(".");
			if (perIndex != -1) {
				subffix = path.substring(perIndex);
				if (".jpg".equalsIgnoreCase(subffix)|| ".jpeg".equalsIgnoreCase(subffix)|| ".png".equalsIgnoreCase(subffix)) {
					flag = true;
				}
			}
		}
		return flag;
	}
	
	/**
	 * 上传线程
	 */
	private  class UploadPoiImgThread extends Thread{
		private Map<String, String> result;
		private MPoiUploadImg poiImg = null;
		public UploadPoiImgThread(MPoiUploadImg poiImg){
			this.poiImg = poiImg;
		}
		@Override
		public void run() {
			// The map is assigned before its entries are put. The polling task treats a null or
			// empty map as still running, so it waits until at least the flag entry is present.
			result = new HashMap<String, String>();
			String flag = String.valueOf(uploadPoiImgExc(poiImg));
			result.put("flag", flag);
			if (Boolean.valueOf(flag)) {
				result.put("msg", "上传成功");
				FileUtils.deleteDirectory(new File(IMG_PATH_SDCARD));//删除上传缓存图片文件夹下所有文件
				if (mPoi != null) {
					GlobalPreferences.KEY_POI_UPLOADIMAGEFLAG = true;
					GlobalPreferences.KEY_POI_SHOWUPLOADIMAGEFLAG = true;
					BroadcastManager.syncPoiActivityList(PoiImgUploadActivity.this, 0, false);
				} else {
					GlobalPreferences.KEY_ROUTE_UPLOADIMAGEFLAG = true;
					GlobalPreferences.KEY_ROUTE_SHOWUPLOADIMAGEFLAG = true;
					BroadcastManager.syncRouteItem(mActivity, mRoute);
				}
			} else {
				result.put("msg", "上传失败");
			}
		}
		
		public Map<String, String> getResult(){
			return this.result;
		}
	}
		
	/**
	 * 上传进度条
	 */
	class UploadLoadTask extends AsyncTask<Object, Integer, String> {
        private ProgressDialog dialog;
        /**
         * Result map taken from the worker thread. It is assigned before the loop breaks, and
         * onPostExecute reads its flag.
         */
        private Map<String, String> map;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			this.init();
		}
		@Override
		protected String doInBackground(Object... params) {
			File file = new File(mUploadImgPath);
			MPoiUploadImg poiImg = new MPoiUploadImg();
			poiImg.setCreatorId(UserHelper.getLoginedUserId(mActivity));
			poiImg.setUploadName(file.getName());
			int temp ;
			// A route's id goes into the same id field as a POI id; the type set below tells the
			// two apart.
			if(mPoi != null){
				temp = mPoi.getPoiId();
			} else {
				temp = mRoute.getRouteId();
			}
			poiImg.setPoiId(temp);
			poiImg.setRemark(poiImgRemark.getText().toString());
			if(mPoi != null){
				temp = MPoiUploadImg.MarkerOrUploadImgType.Poi.getId();
			} else {
				temp = MPoiUploadImg.MarkerOrUploadImgType.Route.getId();
			}
			poiImg.setType(temp);
			FileInputStream input = null;
			try {
				input = new FileInputStream(file);
				if (null != input) {
					// available() is used as the file length, and a single read fills the buffer,
					// which is then Base64-encoded with the default flags.
					int len = input.available();
					byte[] b = new byte[len];
					input.read(b);
					String s = Base64.encodeToString(b, 0, len, Base64.DEFAULT);
					poiImg.setImgContext(s);
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (null != input) {
					try {
						input.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			int count = 0;
			UploadPoiImgThread uploadImgThread = new UploadPoiImgThread(poiImg);
			uploadImgThread.start();
			// Polls once a second. While no result is in and count is 50 or less, each pass
			// increments count twice and publishes the middle value, giving 1, 3, 5 … 51. After
			// that it advances one step per second from 52 to 99, and the bar then stays at 99
			// until the result arrives.
			while (true) {
		        try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				map = uploadImgThread.getResult();
				if (map == null || map.isEmpty()) {
					if (count <= 50) {
						count++;
						publishProgress(count++);
					} else {
						if (count <= 99) {
							publishProgress(count++);
						}
					}
				} else {
					// Only a successful upload pushes the bar to 100; a failure breaks out with
					// the bar at its current value.
					if("true".equals(map.get("flag"))){
						publishProgress(100);
					}
					break;
				}
			}
	        return "";
		}
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Hiding the preview makes the upload button refuse further clicks until a new preview
			// is shown.
			uploadImgLookImgView.setVisibility(View.GONE);
			poiImgRemark.setText("");
			if (dialog != null) {
				dialog.dismiss();
			}
			String s;
			if ("true".equals(map.get("flag"))) {
				s = "上传成功";
			} else {
				s = "上传失败";
			}
			Toast.makeText(mActivity, s, Toast.LENGTH_LONG).show();
			PoiImgUploadActivity.this.finish();
		}
		@Override
		protected void onProgressUpdate(Integer... progress) {
			super.onProgressUpdate(progress);
			dialog.setProgress(progress[0]);
		}
		private void init() {
			dialog = new ProgressDialog(PoiImgUploadActivity.this);
			dialog.setTitle("上传提示");
			dialog.setMessage("正在上传...");
			dialog.setIndeterminate(false);
			// The horizontal bar runs from 0 to 100, matching the values that doInBackground
			// publishes.
			dialog.setMax(100);
			dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			dialog.setProgress(0);
			dialog.show();
		}
	}
}
