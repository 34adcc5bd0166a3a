/*
 * Lists the current user's offline GPS tracks from the local database, page by page, and handles
 * deleting and uploading each track. Listing runs in an AsyncTask that counts the records, works
 * out the page count and loads page 1. A "load more" footer then adds later pages to the same
 * adapter. Upload fills in missing totals from the points, may show a one-time tip, asks for
 * confirmation, then posts JSON from a worker thread. A second AsyncTask polls that thread and
 * drives a progress dialog. pageNo, totalPage, adapter and checkUpload are shared across these
 * steps, so getOfflineGPSList must run before any load-more click.
 */
package com.prirevan.hhlt.controllers;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.prirevan.hhlt.R;
import com.prirevan.hhlt.common.JsonHelper;
import com.prirevan.hhlt.common.LatLonUtil;
import com.prirevan.hhlt.common.MyListView;
import com.prirevan.hhlt.common.RestHelper;
import com.prirevan.hhlt.data.DBHelper;
import com.prirevan.hhlt.data.UserHelper;
import com.prirevan.hhlt.models.MUser;
import com.prirevan.hhlt.models.OfflineGPS;
import com.prirevan.hhlt.models.OfflineGPSData;
import com.prirevan.hhlt.views.OfflineDataActivity;
import com.prirevan.hhlt.views.OfflineMapActivity;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OfflineGPSController {
	private Context mContext;
	private MUser user;
	/**
	 * The list handed to the adapter; later pages are appended to this same object.
	 */
	private List<OfflineGPS> offlineGPSList;
	private MyListView offlineListView;
	private TextView offlineLoading;
	/**
	 * The row button clicked last for upload; it is restyled after a successful upload from
	 * OfflineDataActivity.
	 */
	private Button checkUpload;
	private Button loadMoreBut = null;
	private OfflienAdapter adapter;
	/**
	 * Created on the constructing thread, so delayed load-more work runs on that thread.
	 */
	private Handler handler = new Handler();
	private SharedPreferences settings = null;
	/**
	 * Paging state: pageNo is the last page loaded, counting from 1; totalPage and count are set
	 * in the list task.
	 */
	int pageNo = 1;
	int pageSize = 10;
	int totalPage = 0;
	int count = 0;

	/**
	 * Builds an instance without list widgets, which is enough for the save, delete and query
	 * helpers; offlineLoading, offlineListView and loadMoreBut stay null here, so the list task
	 * must not be used.
	 */
	public OfflineGPSController(Context context) {
		this.mContext = context;
		this.user = UserHelper.getUserInfo(mContext);
		settings = mContext.getSharedPreferences("global.preferences",
				Context.MODE_PRIVATE);
	}

	public OfflineGPSController(Context context, TextView offlineLoading,
			MyListView offlineListView) {
		this.mContext = context;
		this.offlineLoading = offlineLoading;
		this.offlineListView = offlineListView;
		this.user = UserHelper.getUserInfo(mContext);
		settings = mContext.getSharedPreferences("global.preferences",
				Context.MODE_PRIVATE);
		// The footer exists only through this constructor, so paging depends on it.
		loadMoreBut = new Button(mContext);
		loadMoreBut.setId(1);
		offlineListView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// Tapping a row assumes the context is an OfflineDataActivity and opens
						// the map for that track's id.
						OfflineGPS model = (OfflineGPS) parent
								.getItemAtPosition(position);
						Intent intent = new Intent(mContext,
								OfflineMapActivity.class);
						intent.putExtra("offlineGPSId", model.getId());
						((OfflineDataActivity) mContext).startActivityForResult(intent, -1);
					}
				});
	}

	/**
	 * 查询离线数据列表
	 */
	public void getOfflineGPSList() {
		// Each call starts a new task, which resets pageNo to 1 and builds a new adapter; deletion
		// reuses this to refresh the list.
		OfflineGPSTask offlineGPSTask = new OfflineGPSTask();
		offlineGPSTask.execute();
	}

	/**
	 * 查询数据库 得到离线数据
	 * 
	 */
	private class OfflineGPSTask extends AsyncTask<Void, Integer, Integer> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			offlineLoading.setText(R.string.common_loading);
			offlineLoading.setVisibility(View.VISIBLE);
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			// -1 comes from doInBackground when any exception is thrown.
			if (-1 == result) {
				offlineLoading.setText("查询失败");
				offlineLoading.setVisibility(View.VISIBLE);
				offlineListView.setVisibility(View.GONE);
			} else if (offlineGPSList == null || offlineGPSList.isEmpty()) {
				offlineLoading.setText(R.string.common_empty);
				offlineLoading.setVisibility(View.VISIBLE);
				offlineListView.setVisibility(View.GONE);
			} else {
				// With a single page, a footer left over from an earlier, longer listing is
				// removed.
				if (totalPage == 1) {
					offlineListView.removeFooterView(loadMoreBut);
				}
				if (totalPage > 1) {
					loadMoreBut.setText("查看更多...");
					// Removing before adding keeps repeated refreshes from stacking footers.
					offlineListView.removeFooterView(loadMoreBut);
					offlineListView.addFooterView(loadMoreBut);
					loadMoreBut
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							loadMoreBut
							.setText("正在加载中...");
							// The next page loads after a 2-second delay on the handler's thread,
							// and loadMoreData's database read runs there as well.
							handler.postDelayed(
									new Runnable() {
										@Override
										public void run() {
											loadMoreData();
											adapter.notifyDataSetChanged();
											// Example: with count 25 there are 3 pages, so the
											// second click reaches pageNo 3 and the footer is
											// removed.
											if (pageNo == totalPage) {
												offlineListView.removeFooterView(loadMoreBut);
											} else {
												loadMoreBut.setText("查看更多...");
											}
										}
									}, 2000);
						}
					});
				}

				// The adapter wraps offlineGPSList itself, so addList grows that list.
				adapter = new OfflienAdapter(offlineGPSList);
				offlineListView.setAdapter(adapter);
				offlineLoading.setVisibility(View.GONE);
				offlineListView.setVisibility(View.VISIBLE);
			}
		}

		@Override
		protected Integer doInBackground(Void... params) {
			// Page count example: 25 records with pageSize 10 leave a remainder of 5, giving 2 + 1
			// = 3 pages. 20 records give 2 pages. 0 records give 0, which is raised to 1.
			int flag = 0;
			try {
				count = getOfflineCount(-1, user.getUserId());
				if (count % pageSize == 0) {
					totalPage = count / pageSize;
					totalPage = totalPage == 0 ? 1 : totalPage;
				} else {
					totalPage = (count / pageSize) + 1;
				}
				// The task always reloads from the first page. The -1 state is passed to the
				// database helper unchanged, as in loadMoreData.
				pageNo = 1;
				offlineGPSList = DBHelper.getInstance(mContext)
						.getOfflineGPSPage(-1, user.getUserId(), pageNo,
								pageSize);
			} catch (Exception e) {
				e.printStackTrace();
				flag = -1;
			}
			return flag;
		}
	}

	// 加载更多
	private void loadMoreData() {
		// The counter is incremented before the read, so the first click fetches page 2; there is
		// no bound check here, because the caller removes the footer on the last page.
		pageNo++;
		List<OfflineGPS> gpsList = DBHelper.getInstance(mContext)
				.getOfflineGPSPage(-1, user.getUserId(), pageNo, pageSize);
		adapter.addList(gpsList);
	}

	/**
	 * Each getView call inflates a fresh row and ignores convertView, so every row gets listeners
	 * bound to its own model; the holder is set as a tag but never read back.
	 */
	private class OfflienAdapter extends BaseAdapter {

		private LayoutInflater mInflater;
		private List<OfflineGPS> gpsList;
		private buttonViewHolder holder;

		public OfflienAdapter(List<OfflineGPS> list) {
			this.gpsList = list;
			mInflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return gpsList != null ? gpsList.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return gpsList != null ? gpsList.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A null model returns the incoming convertView unchanged.
			OfflineGPS model = gpsList.get(position);
			if (model != null) {
				holder = new buttonViewHolder();
				convertView = mInflater.inflate(R.layout.offline_item, null);
				holder.mPic = (ImageView) convertView
						.findViewById(R.id.offlineIoc);
				holder.offlineName = (TextView) convertView
						.findViewById(R.id.offlineName);
				holder.offlineCreateTime = (TextView) convertView
						.findViewById(R.id.offlineCreateTime);
				holder.offlineTypeTimeLength = (TextView) convertView
						.findViewById(R.id.offlineTypeTimeLength);
				holder.offlineUploadBut = (Button) convertView
						.findViewById(R.id.btn_offline_upload);
				holder.offlineUploadBut
						.setOnClickListener(new OfflineUploadListenerImpl(model));

				holder.offlineDelBut = (Button) convertView
						.findViewById(R.id.btn_offline_del);
				holder.offlineDelBut
						.setOnClickListener(new OfflineDelListenerImpl(model));
				convertView.setTag(holder);
				holder.offlineName.setText(model.getName());
				holder.offlineCreateTime.setText(model.getCreateTime());
				// Type "1" shows only the point icon; other types show the line icon plus a
				// "type/time/length" line.
				if ("1".equals(model.getType())) {
					holder.mPic
							.setBackgroundResource(R.drawable.offlinedata_point);
				} else {
					holder.mPic
							.setBackgroundResource(R.drawable.offlinedata_line);
					String message = model.getTypeName() + "/"
							+ model.getTotleTimeForStr() + "/"
							+ model.getLengForStr();
					holder.offlineTypeTimeLength.setVisibility(View.VISIBLE);
					holder.offlineTypeTimeLength.setText(message);
				}
				convertView.setVisibility(View.VISIBLE);
				// State 1 marks an uploaded track: its upload button is restyled and made
				// unclickable.
				if (1 == model.getState()) {
					holder.offlineUploadBut
							.setBackgroundResource(R.drawable.offlinedata_but_visited);
					holder.offlineUploadBut
							.setText(R.string.offline_updateVisited);
					holder.offlineUploadBut.setClickable(false);
				}
			}
			return convertView;
		}

		/**
		 * Appends into the list object the adapter was built with, which is offlineGPSList.
		 */
		public void addList(List<OfflineGPS> list) {
			for (OfflineGPS model : list) {
				gpsList.add(model);
			}
		}

		private class buttonViewHolder {
			private ImageView mPic;
			private TextView offlineName;
			private TextView offlineCreateTime;
			private TextView offlineTypeTimeLength;
			private Button offlineUploadBut;
			private Button offlineDelBut;
		}
	}

	private class OfflineDelListenerImpl implements View.OnClickListener {
		private OfflineGPS model;

		public OfflineDelListenerImpl(OfflineGPS model) {
			this.model = model;
		}

		@Override
		public void onClick(View v) {
			showDelDateBox(model);
		}
	}

	/**
	 * 显示删除提示框
	 * 
	 * @param model
	 */
	public void showDelDateBox(final OfflineGPS model) {
		// After a confirmed delete, refreshes the list in OfflineDataActivity or updates
		// OfflineMapActivity. The checks compare exact classes, so a subclass matches neither
		// branch.
		new AlertDialog.Builder(mContext)
				.setIcon(android.R.drawable.ic_menu_delete).setTitle("删除提示")
				.setMessage("确定删除" + model.getName() + "？")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (delOfflineForId(model.getId())) {
							showMyToast(model.getName() + "删除成功");
							if(mContext.getClass() == OfflineDataActivity.class){
								getOfflineGPSList();
							}else if(mContext.getClass() == OfflineMapActivity.class){
								((OfflineMapActivity)mContext).setOfflineDelButVisited();
							}
						} else {
							showMyToast(model.getName() + "删除失败");
						}
					}
				}).setNegativeButton("取消", null).show();
	}

	class OfflineUploadListenerImpl implements View.OnClickListener {
		private OfflineGPS model;

		public OfflineUploadListenerImpl(OfflineGPS model) {
			this.model = model;
		}

		@Override
		public void onClick(View v) {
			// Remembers which button to restyle once the upload succeeds.
			checkUpload = (Button) v;
			// Reloads the record with its points (true flag) and replaces this row's model with it
			// before uploading.
			model = getOfflineGPSById(model.getId(),true);
			uploadShowBox(model);
		}
	}

	public void uploadShowBox(final OfflineGPS offline) {
		// Nothing happens when the user is not logged in.
		if (UserHelper.checkLogin(mContext)) {
			// Totals are recomputed only when both time and length are zero and points exist;
			// length is cast to int first, so any length below 1 counts as zero.
			if(offline.getTotalTime() == 0 && (int)offline.getLength() == 0 && offline.getGpsData()!=null && !offline.getGpsData().isEmpty()){
				int i = 0;
				double sumLen = 0;
				double len = 0;
				for(OfflineGPSData point:offline.getGpsData()){
					// Each step pairs point i with point i+1 through ++i and stops before the last
					// point, so 3 points give 2 segments.
					if(i >= offline.getGpsData().size()-1){
						break;
					}
					// Each segment's getDistance result is divided by 1000 before it is added to
					// the sum.
					len =LatLonUtil.getDistance(point.getLongitude(), point.getLatitude(), offline.getGpsData().get(++i).getLongitude(), offline.getGpsData().get(i).getLatitude())/1000;
					sumLen+=len;
				}
				String endTime = offline.getGpsData().get(offline.getGpsData().size()-1).getGpsTime();
				String startTime = offline.getGpsData().get(0).getGpsTime();
				// Elapsed seconds between the first and last point times.
				long diff = getTimeForS(endTime, startTime);
				offline.setEndTime(endTime);
				offline.setTotalTime(diff);
				offline.setLength(sumLen);

				// Saves the recomputed totals to the database on a separate thread while the
				// dialogs continue.
				new Thread(){
					public void run(){
						uploadOfflineGPSById(offline);
					}
				}.start();
			}
			
			// The tip dialog appears until the user ticks its checkbox. Every change to the box is
			// saved, and its button continues to uploadData.
			if(!settings.getBoolean("IKnowOfflineUpload", false)) {
				View loadingView = LayoutInflater.from(mContext).inflate(R.layout.youknow, null); 
				TextView txtInfo = (TextView)loadingView.findViewById(R.id.txt_message);
				txtInfo.setText(mContext.getResources().getText(R.string.offline_tip_usegps));

				CheckBox mIKnow= (CheckBox) loadingView.findViewById(R.id.chk_iknow);
				mIKnow.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						SharedPreferences settings = mContext.getSharedPreferences("global.preferences", Context.MODE_PRIVATE);
						settings.edit().putBoolean("IKnowOfflineUpload", isChecked).commit();
					}
				});

				AlertDialog.Builder mAlertDialog = new AlertDialog.Builder(mContext);
				mAlertDialog.setTitle("上传提示").setView(loadingView); 
				mAlertDialog.setNegativeButton(R.string.iknown, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						uploadData(offline);
					}
				});
				mAlertDialog.create().show();
			}else{
				uploadData(offline);
			}
			
			
		}
	}

	public void uploadData(final OfflineGPS model) {
		// A size of zero means there are no points, so only a toast is shown.
		if (model.getSize() == 0) {
			Toast.makeText(mContext, "无轨迹记录，无法上传", Toast.LENGTH_LONG).show();
		} else {
			View textEntryView = LayoutInflater.from(mContext).inflate(
					R.layout.offline_uploadmsg, null);
			final CheckBox checkBox = (CheckBox) textEntryView.findViewById(R.id.offlineAttention);
			checkBox.setChecked(false);
			new AlertDialog.Builder(mContext).setTitle("确认上传")
					.setView(textEntryView)
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							boolean flagAttention = checkBox.isChecked();
							// The checkbox state is stored as attention 1 or 0 before the upload
							// task starts.
							model.setAttention(flagAttention?1:0);
							UploadOfflineTask uploadOfflineTask = new UploadOfflineTask();
							uploadOfflineTask.execute(model);
						}
					}).setNegativeButton("取消", null).create().show();
		}
	}
	/**
	 * Parses both times as "yyyy-MM-dd HH:mm:ss" and returns whole seconds. Example: 10:00:00 to
	 * 10:01:30 gives 90000 ms, which is 90 s. If parsing fails, diff stays 0.
	 */
	private long getTimeForS(String endTime,String startTime){  
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");  
        Date endDate = null,startDate = null;  
        long diff = 0;
        try {  
            endDate = df.parse(endTime);  
            startDate = df.parse(startTime);  
            diff = endDate.getTime() - startDate.getTime();
        } catch (ParseException e) {  
            e.printStackTrace();  
        }  
        long s = diff / 1000 ;
        return s;  
    }  

	/**
	 * 上传
	 * 
	 */
	private class UploadOfflineTask extends
			AsyncTask<Object, Integer, String> {

		private ProgressDialog dialog = null;
		private Map<String, String> map = null;

		@Override
		protected String doInBackground(Object... params) {
			// Reloads the user so ids reflect the current login.
			user = UserHelper.getUserInfo(mContext);
			String resultKey = "false";
			OfflineGPS model = (OfflineGPS) params[0];
			// A track saved without a user (userId 0) receives the current user's id and mobile
			// id, and every point gets the same terminal id.
			if(0 == model.getUserId()){
				model.setUserId(user.getUserId());
				model.setTerminalId(user.getMobileId());
				if(model.getGpsData() != null){
					for(OfflineGPSData data:model.getGpsData()){
						data.setTerminalId(user.getMobileId());
					}
				}
			}

			// The upload runs on its own thread, and this loop checks its result map once per
			// second.
			UploadDataThread uploadDataThread = new UploadDataThread(model);
			uploadDataThread.start();
			int i = 0;
			while (true) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				map = uploadDataThread.getResult();
				// getResult is null until run starts and empty until a flag is put, so both cases
				// count as still running.
				if (map != null && !map.isEmpty()) {
					if ("true".equals((String) map.get("flag"))) {
						this.publishProgress(100);
					}

					// On success the track is marked as state 1 and written back to the local
					// database.
					if ("true".equals((String) map.get("flag"))) {
						model.setState(1);
						uploadOfflineGPSById(model);
					}

					resultKey = ("true".equals((String) map.get("flag")) ? "1": "0");
					break;
				} else if (i <= 50) {
					this.publishProgress(++i);
					i++;
				} else if (i > 50 && i <= 99) {
					this.publishProgress(i++);
				}
			}

			return resultKey;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog = new ProgressDialog(mContext);
			dialog.setTitle("上传提示");
			dialog.setMessage("正在上传...");
			dialog.setIndeterminate(false);
			dialog.setMax(100);
			dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			dialog.setProgress(0);
			dialog.show();
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// The toast text and the success check both come from the last polled map.
			Toast.makeText(mContext, (String) map.get("msg"), Toast.LENGTH_LONG)
					.show();
			dialog.dismiss();
			if ("true".equals(map.get("flag").toString())) {
				if(mContext.getClass() == OfflineDataActivity.class){
					checkUpload.setBackgroundResource(R.drawable.offlinedata_but_visited);
					checkUpload.setText(mContext.getString(R.string.offline_updateVisited));
					checkUpload.setClickable(false);
					// Cleared after restyling, so the next upload click sets it again.
					checkUpload = null;
				}else if(mContext.getClass() == OfflineMapActivity.class){
					((OfflineMapActivity)mContext).setOfflineUpdateButVisited();
				}
			}
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			dialog.setProgress(values[0]);
		}

	}

	/**
	 * Runs one upload and exposes its outcome as a map with "flag" and "msg" keys.
	 */
	private class UploadDataThread extends Thread {
		private Map<String, String> result;
		private OfflineGPS model;

		public UploadDataThread(OfflineGPS model) {
			this.model = model;
		}

		@Override
		public void run() {
			// The map is created before the request, so pollers see an empty map while the request
			// is in flight.
			result = new HashMap<String, String>();
			try {
				String str = JsonHelper.toJSON(model);
				String returnFlag = new RestHelper(mContext).getRestPostResult(
						"OfflineService/SaveOfflineData", str.getBytes());
				// A null response becomes an empty string, which falls into the failure message.
				if(returnFlag != null){
					returnFlag = returnFlag.trim();
				}else{
					returnFlag = "";
				}
				result.put("flag", returnFlag);
				if ("true".equalsIgnoreCase(returnFlag)) {
					result.put(
							"msg",
							mContext.getString(R.string.trackRecord_update_success_msg));

				} else {
					result.put("msg", "上传失败");
				}
			} catch (Exception e) {
				e.printStackTrace();
				result.put("flag", "false");
				result.put("msg", "上传失败,原因：" + e.getMessage());
				Log.i("OfflineGPSController-->UploadDataThread", String.valueOf(e.getMessage()));
			}

		}

		public Map<String, String> getResult() {
			return result;
		}

	}

	/**
	 * 保存离线轨迹信息
	 */
	public boolean saveOnePoint(OfflineGPS model, OfflineGPSData pointData) {
		// Saves the track header and then its first point. If the point is rejected, the header is
		// deleted by id so it is not left without a point.
		if (saveOfflineGPSInfo(model)) {
			if (saveOfflineGPSDataInfo(pointData)) {
				return true;
			} else {// 删除离线信息
				delOfflineForId(model.getId());
			}
		}
		return false;

	}

	/**
	 * 删除离线信息
	 * 
	 * @param pOfflineId
	 * @return
	 */
	public boolean delOfflineForId(long pOfflineId) {
		return DBHelper.getInstance(mContext).deleteOfflineDataById(pOfflineId);
	}

	/**
	 * 保存离线轨迹信息
	 * 
	 * @return
	 */
	public boolean saveOfflineGPSInfo(OfflineGPS offlineGPS) {
		return DBHelper.getInstance(mContext).addOfflineGPSInfo(offlineGPS);
	}

	/**
	 * 保存离线轨迹点信息
	 * 
	 * @param pOfflineData
	 * @return
	 */
	public boolean saveOfflineGPSDataInfo(OfflineGPSData pOfflineData) {
		// A point at exactly 0,0 is rejected without touching the database; through saveOnePoint,
		// that also removes the header.
		if(pOfflineData.getLatitude() ==0 && pOfflineData.getLongitude() == 0){
			return false;
		}else{
			return DBHelper.getInstance(mContext).addOfflineGPSDateInfo(
					pOfflineData);
		}
	}

	/**
	 * 查询离线轨迹信息
	 * 
	 * @param pId
	 * @return
	 */
	public OfflineGPS getOfflineGPSById(long pId, boolean pHasMorePoint) {
		// pHasMorePoint is passed to the database helper unchanged; the upload path passes true to
		// get the full point list.
		return DBHelper.getInstance(mContext).getOfflineGPSForId(pId,pHasMorePoint);
	}
	
	/**
	 * 根据Id，修改状态
	 * @param offlineGPS
	 * @return
	 */
	public boolean uploadOfflineGPSById(OfflineGPS offlineGPS){
		// Writes the record's current fields back to the local database; the upload task uses this
		// to store state 1.
		return DBHelper.getInstance(mContext).updateOfflineGPSById(offlineGPS);
	}

	private void showMyToast(String msg) {
		Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
	}

	private int getOfflineCount(int state, int userId) {
		return DBHelper.getInstance(mContext).getOfflineGPSCount(state, userId);
	}
}
