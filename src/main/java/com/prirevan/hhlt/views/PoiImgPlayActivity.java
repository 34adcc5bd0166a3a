/*
 * Shows a swipeable gallery of uploaded images, with a row of position dots, for the item
 * described by the launching intent. The image's creator can edit its remark or delete it.
 * onCreate reads the intent extras and builds full image URLs from each item's path. init then
 * wires the gallery adapter, the dot row and a dialog that opens when an image is tapped. Edits
 * and deletes run in UpdPoiUploadImgTask, which calls the server off the UI thread and then
 * updates mPoiImageList and urls. Those two lists must stay index-aligned with each other and with
 * the adapter.
 */
package com.prirevan.hhlt.views;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.prirevan.hhlt.R;
import com.prirevan.hhlt.common.EditTextUtils;
import com.prirevan.hhlt.common.JsonHelper;
import com.prirevan.hhlt.common.RestHelper;
import com.prirevan.hhlt.data.GlobalPreferences;
import com.prirevan.hhlt.data.UserHelper;
import com.prirevan.hhlt.models.MPoiUploadImg;
import com.prirevan.hhlt.models.MPoiUploadImg.MarkerOrUploadImgType;
import com.prirevan.hhlt.rest.HostServer;

import java.util.ArrayList;
import java.util.List;

/**
 * The launching intent should carry the extras named by the constants below; the image list extra
 * must be a serializable List of MPoiUploadImg.
 */
public class PoiImgPlayActivity extends BaseActivity {

	/** 该图集所属的作者id */
	public static final String POI_IMG_PLAY_ACTIVITY_CREATOR_ID = "PoiImgPlayActivity_creatorId";
	/** 标记或上传图片类型,该类init传值 */
	public static final String POI_IMG_PLAY_ACTIVITY_IMG_TYPE = "PoiImgPlayActivity_imgType";
	/** 该页title */
	public static final String POI_IMG_PLAY_ACTIVITY_TITLE = "PoiImgPlayActivity_title";
	/** 传值poi */
	public static final String POI_IMG_PLAY_ACTIVITY_POI = "PoiImgPlayActivity_poi";
	/** 传值mPoiUploadimg绘本的图片的信息 */
	public static final String POI_IMG_PLAY_ACTIVITY_POI_UPLOAD_IMG_LIST = "PoiImgPlayActivity_poiUploadImgList";

	/**
	 * Static, so the values written in onCreate are shared by every instance and are overwritten
	 * on each creation.
	 */
	public static int screenWidth;// 屏幕宽
	public static int screenHeight;// 屏幕高
	public GuideGallery images_ga;// 图集
	public List<String> urls = new ArrayList<String>();// urls
	/**
	 * Index of the dot currently highlighted; changePointView clears the dot at this index,
	 * highlights the new one and stores the new index here.
	 */
	private int positon = 0; // 图集点
	/**
	 * Public, and onResume sets it to false each time the activity resumes.
	 */
	public boolean timeFlag = true;// 是否轮播
	private List<MPoiUploadImg> mPoiImageList = null;// 该绘本的图片的信息
	private RestHelper mRestHelper = new RestHelper(this);
	/**
	 * Holds -1 when the extra is missing; the click handler compares it with the logged-in user id
	 * to decide whether the edit and delete buttons appear.
	 */
	private int creatorId = 0;// 该图集所属的作者id
	private ImageAdapter imageAdapter;
	/**
	 * Reassigned on every gallery click, so a successful remark update writes to the text view of
	 * the item clicked last.
	 */
	private TextView remarkTextView = null;// 当前用来显示备注的textView
	/**
	 * These two flags choose the branch in every phase of UpdPoiUploadImgTask.
	 */
	private static final int DEL_FLAG = 1;
	private static final int UPD_FLAG = 2;
	private MarkerOrUploadImgType imgType = null;// 标记或上传图片类型,该类init传值

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 获取当前窗口长宽
		screenWidth = this.getWindow().getWindowManager().getDefaultDisplay().getWidth();
		screenHeight = this.getWindow().getWindowManager().getDefaultDisplay().getHeight();
		String title = getIntent().getStringExtra(POI_IMG_PLAY_ACTIVITY_TITLE);
		creatorId = getIntent().getIntExtra(POI_IMG_PLAY_ACTIVITY_CREATOR_ID, -1);
		// Stays null if the extra is absent; in that case deleting the last image neither sets the
		// global flags nor finishes the activity.
		imgType = (MarkerOrUploadImgType) getIntent().getSerializableExtra(POI_IMG_PLAY_ACTIVITY_IMG_TYPE);
		// 标题
		super.baseSetContentView(R.layout.poi_img_play, title, R.drawable.poi_toptitle);
		// Unchecked cast of the serialized list; this must run before getPoiUploadImgInfo and
		// init, because both read it.
		mPoiImageList = (List<MPoiUploadImg>) getIntent().getSerializableExtra(POI_IMG_PLAY_ACTIVITY_POI_UPLOAD_IMG_LIST);
		getPoiUploadImgInfo();// 获取绘本的图片信息
		init();
	}

	/** 根据mPoiImageList给urls赋值 */
	private void getPoiUploadImgInfo() {
		if (mPoiImageList == null || mPoiImageList.isEmpty()) {
			return;
		}
		for (MPoiUploadImg mPoiUploadImg : mPoiImageList) {
			// URL i is the data server base plus the path of item i, so urls and mPoiImageList
			// share indexes.
			String url = HostServer.getDevelopDataserver() + mPoiUploadImg.getPath();
			urls.add(url);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	private void init() {
		// 背景
		Bitmap image_non_load = BitmapFactory.decodeResource(getResources(), R.drawable.no_img);
		// init stores the placeholder bitmap in the global image cache under this key each time it
		// runs.
		GlobalPreferences.IMAGE_CACHE_POOL.put("background_non_load", image_non_load);
		// 图集
		images_ga = (GuideGallery) findViewById(R.id.poi_img_play_image_wall_gallery);
		images_ga.setImageActivity(this);
		imageAdapter = new ImageAdapter(mPoiImageList, urls, PoiImgPlayActivity.this);
		images_ga.setAdapter(imageAdapter);
		// Builds one dot per URL, with the first dot highlighted.
		getImgNum();
		images_ga.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				// The gallery position is reduced modulo the list size to get a list index; for
				// example, with 3 images, position 7 maps to 7 % 3 = 1.
				final int num = arg2 % mPoiImageList.size();
				final MPoiUploadImg model = mPoiImageList.get(num);
				String msg = model.getRemark();
				// A null remark and the literal text "null" both show the placeholder.
				if (msg == null || "null".equals(msg)) {
					msg = "无备注";
				}
				remarkTextView = (TextView) arg1.findViewById(R.id.gallery_text);
				// 点击弹出操作对话框
				LayoutInflater mInflater = LayoutInflater.from(PoiImgPlayActivity.this);
				LinearLayout view = (LinearLayout) mInflater.inflate(R.layout.poi_img_play_item_edit, null);
				TextView remarkText = (TextView) view.findViewById(R.id.poi_img_remark);
				remarkText.setText(msg);
				Button poiImgLook = (Button) view.findViewById(R.id.poi_img_look);
				AlertDialog.Builder builder = new AlertDialog.Builder(PoiImgPlayActivity.this).setTitle("信息").setView(view);
				final AlertDialog dialog = builder.create();
				dialog.show();
				// The width is applied after show(), set to four fifths of the display; a 1080 px
				// display gives 864 px.
				int width = getWindowManager().getDefaultDisplay().getWidth();
				WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
				lp.width = (width * 4) / 5;
				dialog.getWindow().setAttributes(lp);
				// Only the album's creator gets visible, wired edit and delete buttons.
				if (creatorId == UserHelper.getLoginedUserId(PoiImgPlayActivity.this)) {// 修改删除备注
					Button poiImgEdit = (Button) view.findViewById(R.id.poi_img_edit);
					poiImgEdit.setVisibility(View.VISIBLE);
					poiImgEdit.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
							final EditText remarkEdit = new EditText(PoiImgPlayActivity.this);
							remarkEdit.setText(model.getRemark());
							// Limits the remark input to 20 characters, using the given string as
							// the message.
							EditTextUtils.lengthFilter(PoiImgPlayActivity.this, remarkEdit, 20, getString(R.string.poiImg_remark_msg));
							new AlertDialog.Builder(PoiImgPlayActivity.this).setTitle("修改备注").setView(remarkEdit)
									.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											String _remark = remarkEdit.getText().toString();
											// model is the same object held in mPoiImageList, so
											// the task's setRemark changes the list entry in
											// place.
											UpdPoiUploadImgTask task = new UpdPoiUploadImgTask(UPD_FLAG, num, _remark);
											task.execute(model);
										}
									}).setNegativeButton(R.string.button_cancel, null).create().show();
						}
					});
					Button poiImgDel = (Button) view.findViewById(R.id.poi_img_del);
					poiImgDel.setVisibility(View.VISIBLE);
					poiImgDel.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
							new AlertDialog.Builder(PoiImgPlayActivity.this).setTitle("提示").setMessage("确定删除吗？")
									.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											// Delete sends only the id; num is kept so that
											// onPostExecute can remove the same index from both
											// lists.
											UpdPoiUploadImgTask task = new UpdPoiUploadImgTask(DEL_FLAG, num, null);
											task.execute(model.getId());
										}
									}).setNegativeButton(R.string.button_cancel, null).create().show();
						}
					});
				}
				poiImgLook.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
						// Uses the wrapped index, so it picks the same image as the model.
						String url = urls.get(num);
						Intent intent = new Intent(PoiImgPlayActivity.this, PoiImgViewActivity.class);
						intent.putExtra("poiImgUrl", url);
						startActivity(intent);
					}
				});
				Button poiImgCancel = (Button) view.findViewById(R.id.poi_img_cancel);
				poiImgCancel.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});

			}
		});
		images_ga.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
	}

	// 生成图片集点
	public void getImgNum() {
		LinearLayout pointLinear = (LinearLayout) findViewById(R.id.poi_img_play_gallery_point_linear);
		// Clears the old dots first, so a rebuild after a delete does not append a second set.
		pointLinear.removeAllViewsInLayout();
		for (int i = 0; i < urls.size(); i++) {
			ImageView pointView = new ImageView(this);
			if (i == 0) {
				pointView.setBackgroundResource(R.drawable.poi_img_play_feature_point_cur);
			} else {
				pointView.setBackgroundResource(R.drawable.poi_img_play_feature_point);
			}
			pointLinear.addView(pointView);
		}
	}

	public void changePointView(int cur) {
		LinearLayout pointLinear = (LinearLayout) findViewById(R.id.poi_img_play_gallery_point_linear);
		View view = pointLinear.getChildAt(positon);
		View curView = pointLinear.getChildAt(cur);
		// If either index has no child, for example after the list shrank, nothing changes and
		// positon keeps its old value.
		if (view == null || curView == null) {
			return;
		}
		ImageView pointView = (ImageView) view;
		ImageView curPointView = (ImageView) curView;
		pointView.setBackgroundResource(R.drawable.poi_img_play_feature_point);
		curPointView.setBackgroundResource(R.drawable.poi_img_play_feature_point_cur);
		positon = cur;
	}

	@Override
	protected void onResume() {
		super.onResume();
		timeFlag = false;

	}

	/**
	 * 自动轮播的handler
	 */
	final Handler autoGalleryHandler = new Handler() {
		// Message code 1 moves the gallery selection to the int stored under "pos" in the message
		// data; any other code is ignored.
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				images_ga.setSelection(msg.getData().getInt("pos"));
				break;
			}
		};
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 *==================================以下为通用方法 以及内部类===================================================================
	 * ======================================================================================================================================
	 */

	/** 删除绘本图片 */
	private boolean delPoiImg(int id) {
		// Issues a GET with the id in the path; a null or empty body gives false, and any other
		// body counts as success only if Boolean.parseBoolean reads it as "true", ignoring case.
		String url = "PoiUploadImgService/DelPoiUploadImgById/" + id;
		String jsonResult = mRestHelper.getRestGetResult(url);
		if (jsonResult != null && !"".equals(jsonResult)) {
			return Boolean.parseBoolean(jsonResult);
		}
		return false;
	}

	/** 修改备注 */
	private boolean UpdPoiUploadImgByIdAndRemark(MPoiUploadImg poiImg) {
		// Sends the whole model as JSON in a POST body; getBytes uses the platform default
		// charset.
		String str = JsonHelper.toJSON(poiImg);
		String url = "PoiUploadImgService/UpdPoiUploadImgByIdAndRemark";
		String jsonResult = mRestHelper.getRestPostResult(url, str.getBytes());
		if (jsonResult != null && !"".equals(jsonResult)) {
			return Boolean.parseBoolean(jsonResult);
		}
		return false;
	}

	/**
	 * The parameter type is Object because delete passes an Integer id and update passes the
	 * model. The result is 1 for success, 0 for failure and -1 for an unknown flag.
	 */
	public class UpdPoiUploadImgTask extends AsyncTask<Object, Integer, Integer> {

		private MPoiUploadImg _model;
		private int flag = 0;
		private int num = 0;// position
		private String _remark = null;// 需要修改的remark
		/**
		 * Holds the remark from before the update, so that onPostExecute can restore it if the
		 * server call fails.
		 */
		private String oldRemarl = null;
		private String _msg = "";
		private ProgressDialog dialog = null;

		public UpdPoiUploadImgTask(int flag, int num, String _remark) {
			this.flag = flag;
			this.num = num;
			this._remark = _remark;
			// _msg prefixes both the progress text and the final toast.
			switch (flag) {
			case DEL_FLAG:
				_msg = "删除图片";
				break;
			case UPD_FLAG:
				_msg = "修改备注";
				break;
			default:
				break;
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog = new ProgressDialog(PoiImgPlayActivity.this);
			dialog.setTitle("提示");
			dialog.setMessage("正在处理" + _msg + "请求");
			dialog.show();
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			if (dialog != null) {
				dialog.dismiss();
			}
			String successOrFail = "失败";
			switch (flag) {
			case DEL_FLAG:
				// On success the same index is removed from both lists to keep them aligned; if
				// images remain, the adapter gets the lists again and the dots are rebuilt.
				if (result == 1) {
					successOrFail = "成功";
					mPoiImageList.remove(num);
					urls.remove(num);
					if (mPoiImageList.size() > 0) {
						imageAdapter.setImageUrls(urls);
						imageAdapter.setPoiImgList(mPoiImageList);
						imageAdapter.notifyDataSetChanged();
						getImgNum();
					} else {
						// With no images left, the upload flag is set true and the show flag false
						// for the matching type, Poi or Route, and the activity closes.
						if (imgType == MarkerOrUploadImgType.Poi) {
							GlobalPreferences.KEY_POI_UPLOADIMAGEFLAG = true;
							GlobalPreferences.KEY_POI_SHOWUPLOADIMAGEFLAG = false;
							PoiImgPlayActivity.this.finish();
						} else if(imgType == MarkerOrUploadImgType.Route){
							GlobalPreferences.KEY_ROUTE_UPLOADIMAGEFLAG = true;
							GlobalPreferences.KEY_ROUTE_SHOWUPLOADIMAGEFLAG = false;
							PoiImgPlayActivity.this.finish();
						}
					}
				}
				break;
			case UPD_FLAG:
				if (result == 1) {
					successOrFail = "成功";
					remarkTextView.setText(_remark);
				} else {
					// doInBackground changed the model before calling the server, so on failure
					// the in-memory remark is rolled back here.
					_model.setRemark(oldRemarl);
				}
				break;

			default:
				break;
			}
			// The toast text is the action label plus 成功 or 失败.
			Toast.makeText(PoiImgPlayActivity.this, _msg + successOrFail, Toast.LENGTH_LONG).show();
		}

		@Override
		protected Integer doInBackground(Object... params) {
			int result = -1;
			switch (flag) {
			case DEL_FLAG:
				// Delete tasks must be executed with an Integer id as their first argument.
				boolean temp = delPoiImg((Integer) params[0]);
				if (temp) {
					result = 1;
				} else {
					result = 0;
				}
				break;

			case UPD_FLAG:
				_model = (MPoiUploadImg) params[0];
				oldRemarl = _model.getRemark();
				// The new remark is set on the shared model before the POST because the JSON body
				// is built from the model; this write happens on the background thread.
				_model.setRemark(_remark);
				boolean _temp = UpdPoiUploadImgByIdAndRemark(_model);
				if (_temp) {
					result = 1;
				} else {
					result = 0;
				}
				break;
			default:
				break;
			}
			return result;
		}
	}
}
