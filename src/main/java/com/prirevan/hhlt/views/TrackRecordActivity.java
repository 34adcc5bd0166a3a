/*
 * Lists a device's track records and lets the user open one on a map or delete it.
 * PageMyListViewTask loads the records on a background thread, from the local database or from the
 * server, and shows the first page of ten. The shared mBtnMore footer then loads further pages
 * from the database. TrackRecordAdapter builds each row, and a row's delete button runs
 * TrackRecordDeleteTask, which reloads the list from the server when it finishes. Clicking a row
 * goes through showTrackRecordOnMap, which opens OfflineMapActivity for type 1 records and
 * BaiduMapActivity for every other type.
 */
package com.prirevan.hhlt.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.prirevan.hhlt.R;
import com.prirevan.hhlt.common.CodeUtils;
import com.prirevan.hhlt.common.JsonHelper;
import com.prirevan.hhlt.common.MyListView;
import com.prirevan.hhlt.common.RestHelper;
import com.prirevan.hhlt.common.UtilTools;
import com.prirevan.hhlt.common.ViewUtils;
import com.prirevan.hhlt.data.DBHelper;
import com.prirevan.hhlt.data.TrackData;
import com.prirevan.hhlt.data.UserHelper;
import com.prirevan.hhlt.models.MDevice;
import com.prirevan.hhlt.models.MTrackRecord;
import com.prirevan.hhlt.models.OfflineGPS;
import com.prirevan.hhlt.models.OfflineGPSData;

import java.util.ArrayList;
import java.util.List;

public class TrackRecordActivity extends BaseActivity {
	private MyListView mTrackRecordListView;

	private MDevice mDevice;

	private Activity mActivity;

	private TrackRecordAdapter mListViewAdapter;

	public static final String BROADCAST_ACTION = TrackRecordActivity.class
			.getCanonicalName();

	/**
	 * Used as an extra key, with value 1, so the map screen can tell that it was opened from this
	 * list.
	 */
	public static final String TRACK_RECORD_FLAG = TrackRecordActivity.class
			.getSimpleName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		baseSetContentView(R.layout.trackrecord, "轨迹记录",
				R.drawable.route_toptitle);
		initView();
		// Created here, before the first load, because PageMyListViewTask adds and removes this
		// one button as the list footer on every load.
		mBtnMore = new Button(this);
		asyncLoadData(false);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	private void initView() {
		mActivity = this;

		// The device comes from the "Terminal" extra, and its nickname and terminal id are read
		// without a null check, so the caller must supply it.
		mDevice = (MDevice) getIntent().getSerializableExtra("Terminal");
		mTrackRecordListView = (MyListView) findViewById(R.id.trackRecordListView);
		final TextView txtTitle = (TextView) findViewById(R.id.txt_myTrackRecord);
		txtTitle.setText("[" + mDevice.getNickName() + "]的轨迹记录");
		txtTitle.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ViewUtils.onViewToggleClick(mTrackRecordListView, v);
				
			}
		});
		mTxtTrackRecordAmount = (TextView) findViewById(R.id.trackRecord_amount);

		findViewById(R.id.btn_refurbish_myTrackRecord)
				.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// A refresh expands the title and then fetches fresh records from the
						// server rather than reading the local copy.
						ViewUtils.setTitleExpanded(txtTitle);
						asyncLoadData(true);
					}
				});
	}

	/**
	 * When loadCache is false the records come only from the local database. When it is true they
	 * are fetched from the server and saved locally first. Each call replaces the item click
	 * listener and starts a new task.
	 */
	private void asyncLoadData(boolean loadCache) {
		mTrackRecordListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				MTrackRecord model = (MTrackRecord) arg0
						.getItemAtPosition(arg2);
				showTrackRecordOnMap(model);
			}
		});

		PageMyListViewTask task = new PageMyListViewTask(mTrackRecordListView,
				mTxtTrackRecordAmount, loadCache);

		task.execute(new Void[0]);
	}

	private class TrackRecordDeleteTask extends AsyncTask<Void, Integer, Integer> {
		private ProgressDialog pDialog;

		private String text = "";

		private int trackRecordId;

		public TrackRecordDeleteTask(int trackRecordId) {
			this.trackRecordId = trackRecordId;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pDialog = new ProgressDialog(TrackRecordActivity.this);
			pDialog.setMessage("正在上传数据...");
			pDialog.show();
		}

		@Override
		protected Integer doInBackground(Void... params) {
			int result = 1;

			// The server path ends in the record id, so a record with id 42 gives the path
			// OfflineService/DelTrackRecordById/42.
			String serviceUrl = "OfflineService/DelTrackRecordById/"
					+ trackRecordId;

			try {
				String json = new RestHelper(TrackRecordActivity.this)
						.getRestGetResult(serviceUrl);

				// Any non-empty response counts as success, and the local row is then deleted as
				// well. An empty response leaves the local data untouched and reports failure, but
				// result stays 1.
				if (!UtilTools.isNullOrEmpty(json)) {
					DBHelper.getInstance(TrackRecordActivity.this)
							.delTrackRecordById(trackRecordId);
					text = "删除成功";
				} else {
					text = "删除失败";
				}

			} catch (Exception ex) {
				text = "删除失败：" + ex.getMessage();
				result = -1;
				ex.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);

			// 重新保存到本地并读取显示列表
			asyncLoadData(true);

			if (pDialog != null) {
				pDialog.dismiss();
			}

			ViewUtils.toastShowShort(TrackRecordActivity.this, text);
		}

	}

	private TextView mTxtTrackRecordAmount;
	private Button mBtnMore;

	/**
	 * 轨迹记录异步绑定
	 */
	private class PageMyListViewTask extends
			AsyncTask<Void, Integer, Integer> {

		private TextView loading = null;

		private MyListView myListView = null;

		private List<MTrackRecord> list = null;

		private boolean loadCache;

		public PageMyListViewTask(MyListView myListView, TextView loading,
				boolean loadCache) {
			this.myListView = myListView;
			this.loading = loading;
			this.loadCache = loadCache;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			loading.setText(R.string.common_loading);
			loading.setVisibility(View.VISIBLE);
		}

		/**
		 * Paging state shared by doInBackground, onPostExecute and loadMoreData; pageNo is the
		 * last page already shown.
		 */
		int pageNo;
		int pageSize = 10;
		int count;
		int totalPage;

		@Override
		protected Integer doInBackground(Void... params) {

			int result = 0;
			try {
				DBHelper db = DBHelper.getInstance(mActivity);

				// The server branch keeps every returned record in list. The local branch reads
				// only the first page from the database, and count is the total number of records
				// stored there.
				if (loadCache) {
					// 轨迹记录手工更新需要实时从服务器更新
					String serviceUrl = "OfflineService/GetTrackRecords/"
							+ UserHelper.getLoginedUserId(mActivity) + "/"
							+ mDevice.getTerminalId();
					String json = new RestHelper(mActivity)
							.getRestGetResult(serviceUrl);

					// If the response is empty, list stays null and result stays 0, so
					// onPostExecute shows the empty message.
					if (!UtilTools.isNullOrEmpty(json)) {
						list = JsonHelper.parseList(json,
								MTrackRecord.class);
						// 保存到本地
						db.addTrackRecords(list, UserHelper.getLoginedUserId(mActivity),mDevice.getTerminalId());
						count = list.size();
						// Pages are rounded up and there is always at least one. For example, 25
						// records give 25 / 10 + 1 = 3 pages, 20 records give 2, and 0 records
						// give 1.
						if (count % pageSize == 0) {
							totalPage = count / pageSize;
							if (totalPage == 0)
								totalPage = 1;
						} else {
							totalPage = count / pageSize + 1;
						}
						pageNo = 1;
						result = list.size(); // 轨迹记录数量
					}
				} else {

					// Records are stored per logged-in user and terminal, so the count and page
					// queries filter on both.
					count = db.getTrackRecordCount(UserHelper.getLoginedUserId(mActivity),mDevice.getTerminalId());
					if (count % pageSize == 0) {
						totalPage = count / pageSize; // 计算总页数
						if (totalPage == 0)
							totalPage = 1;
					} else {
						totalPage = count / pageSize + 1;
					}
					pageNo = 1; // 默认显示第一页
					// 从本地数据库分页读取数据
					list = DBHelper.getInstance(mActivity)
							.getTrackRecordsPage(UserHelper.getLoginedUserId(mActivity),mDevice.getTerminalId(), pageNo, pageSize);
					result = count;
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				result = -1; // 出现异常，则返回-1
			}
			return result;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);

			// -1 is returned only when an exception was caught, which sets it apart from 0, an
			// empty result.
			if (-1 == result) {
				loading.setText("查询失败");
				loading.setVisibility(View.VISIBLE);
				myListView.setVisibility(View.GONE);
			} else {
				// 如果总页数大于1则显示查看更多...按钮
				if (list != null && !list.isEmpty()) {
					if (totalPage == 1)
						myListView.removeFooterView(mBtnMore);

					// The footer is removed before it is added so that repeated loads never stack
					// two copies of the same button.
					if (totalPage > 1) {
						mBtnMore.setText("查看更多...");
						myListView.removeFooterView(mBtnMore);
						myListView.addFooterView(mBtnMore);
						mBtnMore.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								mBtnMore.setText("正在加载中...");
								// The next page is loaded after a 2-second delay on the UI thread.
								// The footer is removed once pageNo reaches totalPage; with 3
								// pages, the second click loads page 3 and removes it.
								new Handler().postDelayed(new Runnable() {
									@Override
									public void run() {
										loadMoreData();
										mListViewAdapter
												.notifyDataSetChanged();

										if (pageNo == totalPage) {
											myListView.removeFooterView(mBtnMore);
										} else {
											mBtnMore.setText("查看更多...");
										}
									}
								}, 2000);
							}
						});
					}

					// Only the first page is bound: 25 records show items 0 to 9, and 7 records
					// show items 0 to 6.
					mListViewAdapter = new TrackRecordAdapter(list.subList(0, count >= pageSize ? pageSize : count));

					myListView.setAdapter(mListViewAdapter);

					loading.setVisibility(View.GONE);
					myListView.setVisibility(View.VISIBLE);
				} else {
					loading.setText(R.string.common_empty);
					loading.setVisibility(View.VISIBLE);
					myListView.setVisibility(View.GONE);
				}
			}
		}

		// 加载更多页数据
		private void loadMoreData() {
			pageNo++;
			List<MTrackRecord> pageList = DBHelper.getInstance(mActivity)
					.getTrackRecordsPage(UserHelper.getLoginedUserId(mActivity),mDevice.getTerminalId(), pageNo, pageSize);

			mListViewAdapter.addList(pageList);
		}
	}// class

	private class TrackRecordAdapter extends BaseAdapter {

		private List<MTrackRecord> _dataList;

		public TrackRecordAdapter(List<MTrackRecord> dataList) {
			_dataList = dataList;
		}

		@Override
		public int getCount() {
			return _dataList != null ? _dataList.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return _dataList != null ? _dataList.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			// Positions double as ids, so ids are not stable when rows are added.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row view is inflated for every call instead of reusing convertView.
			MTrackRecord model = _dataList.get(position);
			LayoutInflater inflater = LayoutInflater.from(mActivity);
			return setTrackRecordItemView(inflater, model);
		}

		/**
		 * 设置轨迹记录项
		 * 
		 * @param inflater
		 * @param item
		 * @return
		 */
		private View setTrackRecordItemView(LayoutInflater inflater,
				final MTrackRecord item) {

			View convertView = inflater
					.inflate(R.layout.trackrecord_item, null);
			ImageView Ico = (ImageView) convertView
					.findViewById(R.id.trackRecordIoc);
			TextView TrackRecordName = (TextView) convertView
					.findViewById(R.id.trackRecordName);
			TextView TrackRecordCreateTime = (TextView) convertView
					.findViewById(R.id.trackRecordCreateTime);
			TextView TrackRecordTypeTimeLength = (TextView) convertView
					.findViewById(R.id.trackRecordTypeTimeLength);
			Button DelButton = (Button) convertView
					.findViewById(R.id.btn_trackRecord_del);

			// Type 1 records get the point icon and no time/length line; every other type gets the
			// line icon and the type/time/length summary.
			Ico.setBackgroundResource(item.getType() == 1 ? R.drawable.offlinedata_point
					: R.drawable.offlinedata_line);
			TrackRecordName.setText(item.getName());

			TrackRecordCreateTime.setText(item.getCreateTime());
			if (item.getType() != 1) {
				TrackRecordTypeTimeLength.setVisibility(View.VISIBLE);
				TrackRecordTypeTimeLength.setText(item.getTypeName() + "/"
						+ item.getTotleTimeForStr() + "/" + item.getLengForStr());
			}
			DelButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Deletion only starts after the user confirms in this dialog; "取消" just
					// closes it.
					new AlertDialog.Builder(TrackRecordActivity.this)
							.setPositiveButton("确定",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											new TrackRecordDeleteTask(item
													.getId()).execute();
										}
									}).setNegativeButton("取消", null)
							.setIcon(android.R.drawable.ic_menu_delete)
							.setTitle("删除提示")
							.setMessage("确定删除" + item.getName() + "？").show();
				}
			});

			if (convertView.getVisibility() != View.VISIBLE) {
				convertView.setVisibility(View.VISIBLE);
			}
			return convertView;
		}

		/**
		 * Null or empty pages are ignored. Other pages are appended in place, so the adapter's
		 * list must accept additions.
		 */
		public void addList(List<MTrackRecord> temp) {
			if (temp == null || temp.isEmpty())
				return;

			for (MTrackRecord model : temp) {
				_dataList.add(model);
			}
		}
	}

	private void showTrackRecordOnMap(MTrackRecord model) {
		// Records with no track data, or with an empty track string, never leave this screen; the
		// user gets a short toast instead.
		if (model == null || model.getTrackData() == null) {
			ViewUtils.toastShowShort(mActivity, "轨迹记录为空");
			return;
		}

		TrackData trackData = model.getTrackData();

		if (UtilTools.isNullOrEmpty(trackData.getTrack())) {
			ViewUtils.toastShowShort(mActivity, "轨迹记录点为空");
			return;
		}

		// A type 1 record is shown as a single offline point. It is built from the first decoded
		// coordinate, with the track's terminal id and begin time. If decoding yields no points,
		// the point is sent without coordinates.
		if (model.getType() == 1) {
			OfflineGPS offlineGPS = new OfflineGPS();
			offlineGPS.setId(model.getId());
			offlineGPS.setName(model.getName());
			offlineGPS.setRemark(model.getRemark());
			offlineGPS.setState(1);
			offlineGPS.setType(Integer.toString(model.getType()));
			offlineGPS.setCreateTime(model.getCreateTime());
			offlineGPS.setUserId(model.getUserId());
			List<OfflineGPSData> list = new ArrayList<OfflineGPSData>();
			OfflineGPSData offlineGPSData = new OfflineGPSData();
			offlineGPSData.setTerminalId(trackData.getTerminalId());
			offlineGPSData.setGpsTime(trackData.getBeginTime());
			List<GeoPoint> geoPointList = CodeUtils
					.decodelinearCoordinates(trackData.getTrack());
			if (geoPointList != null && !geoPointList.isEmpty()) {
				GeoPoint geoPoint = geoPointList.get(0);
				// The E6 values are integer micro-degrees, so 39900000 becomes 39.9.
				offlineGPSData.setLatitude(geoPoint.getLatitudeE6() / 1e6);
				offlineGPSData.setLongitude(geoPoint.getLongitudeE6() / 1e6);
			}

			list.add(offlineGPSData);
			offlineGPS.setGpsData(list);

			Intent intent = new Intent(mActivity, OfflineMapActivity.class);
			// base
			intent.putExtra("Terminal", mDevice);
			// 参数
			intent.putExtra("OfflineGps", offlineGPS);

			startActivity(intent);
		} else { // 其他
			// intent到MapActivity
			trackData.setTerminalId(mDevice.getTerminalId());
			trackData.setTerminalName(mDevice.getNickName());
			trackData.setDuration(model.getTotleTimeForStr());
			// The record length is scaled by 1000 and truncated to an int, so 2.5 becomes 2500.
			trackData.setTotalDistance((int) (model.getLength() * 1000.0));

			Intent mapIntent = new Intent(mActivity, BaiduMapActivity.class);
			// MapType 3 and TRACK_RECORD_FLAG tell BaiduMapActivity that it is showing a stored
			// track.
			mapIntent.putExtra("MapType", 3);
			// 参数
			mapIntent.putExtra("TrackRecord", model);
			// base
			mapIntent.putExtra("Terminal", mDevice);
			mapIntent.putExtra("TrackName", model.getName());
			mapIntent.putExtra("TrackData", trackData);
			mapIntent.putExtra(TRACK_RECORD_FLAG, 1);
			startActivity(mapIntent);
		}
	}
}
