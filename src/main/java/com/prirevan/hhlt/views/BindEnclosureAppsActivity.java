/*
 * Lets the user create one enclosure monitoring binding and submit it. The "Initiator" extra picks
 * the mode. An MDevice means the user chooses enclosures from a single grid; otherwise it is
 * treated as an MEnclosure, and the user chooses devices from an owned grid and a concerned grid.
 * Listeners on the option grids (cross mode, base-station filter, time span) write straight into
 * mBindingApp, and target clicks rebuild its comma-separated applicant ids. Target lists load in
 * background tasks that fetch key-value pairs over REST. Submit asks for confirmation, posts
 * mBindingApp, and on success broadcasts list refreshes.
 */
package com.prirevan.hhlt.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.prirevan.hhlt.R;
import com.prirevan.hhlt.common.BroadcastManager;
import com.prirevan.hhlt.common.JsonHelper;
import com.prirevan.hhlt.common.RestHelper;
import com.prirevan.hhlt.common.UtilTools;
import com.prirevan.hhlt.common.ViewUtils;
import com.prirevan.hhlt.data.EnclosureAppTimeSpan;
import com.prirevan.hhlt.data.UserHelper;
import com.prirevan.hhlt.models.MDevice;
import com.prirevan.hhlt.models.MEnclosure;
import com.prirevan.hhlt.models.MEnclosureApps;
import com.prirevan.hhlt.models.MKeyValuePair;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;

public class BindEnclosureAppsActivity extends BaseActivity {

	/**
	 * Built during field initialisation with this activity, and used from the background threads
	 * of both tasks.
	 */
	private RestHelper mRestHelper = new RestHelper(this);

	private Activity mActivity;
	private int mMyUserId;
	private GridView mGridTarget1;
	private GridView mGridTarget2;
	private MDevice mDevice;
	private MEnclosure mEnclosure;

	/**
	 * The one model that every option listener changes and that submit sends as it stands. Creator
	 * and receiver are both the logged-in user.
	 */
	private MEnclosureApps mBindingApp;

	/**
	 * The last submit task; it is passed to ViewUtils.isAsyncTaskCompleted before a new submit may
	 * start.
	 */
	private AsyncTask<Void, Void, Boolean> mBindTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mActivity = this;
		mMyUserId = UserHelper.getLoginedUserId(mActivity);

		mBindingApp = new MEnclosureApps();
		mBindingApp.setCreatorId(mMyUserId);
		// The receiver list holds only the user's own id, for example 42 becomes "42".
		mBindingApp.setReceiverIds(String.valueOf(mMyUserId));

		String pageTitle = null;

		Serializable initiatorModel = getIntent()
				.getSerializableExtra("Initiator");

		// Any extra that is not an MDevice goes to the else branch and is cast to MEnclosure.
		if (initiatorModel instanceof MDevice) {
			mDevice = (MDevice) initiatorModel;

			mBindingApp.setInitiatorIsTerminal(true);
			mBindingApp.setInitiatorId(mDevice.getTerminalId());
			pageTitle = "[" + mDevice.getNickName() + "]监控围栏";

		} else {
			mEnclosure = (MEnclosure) initiatorModel;

			mBindingApp.setInitiatorIsTerminal(false);
			mBindingApp.setInitiatorId(mEnclosure.getEnclosureId());
			pageTitle = "[" + mEnclosure.getEnclosureName() + "]监控定位器";
		}

		// A null title leaves the header text alone here; the computed page title is set just
		// below at 17sp.
		super.baseSetContentView(R.layout.enclosure_apps_bind, null,
				R.drawable.enclosure_toptitle);

		if (pageTitle != null) {
			super.setTitleText(pageTitle, 17.0f);
		}

		// targets
		mGridTarget1 = (GridView) findViewById(R.id.gridTarget1);
		// The empty views double as loading indicators: fillTargetGridAsync writes the loading
		// text into them while a grid has no adapter.
		mGridTarget1.setEmptyView(findViewById(R.id.txtEmptyView1));
		mGridTarget2 = (GridView) findViewById(R.id.gridTarget2);
		mGridTarget2.setEmptyView(findViewById(R.id.txtEmptyView2));

		// submit
		View btnSubmit = findViewById(R.id.btnSubmit);
		btnSubmit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				bindEnclosureAppsAsync(mBindingApp);
			}
		});

		// cross-mode
		mBindingApp.setCrossMode(0);
		// Grid positions map straight to cross modes: 0 is the leave reminder and 1 the enter
		// reminder. The default of 0 matches the radio checked at index 0 below.
		GridView gridCrossMode = (GridView) findViewById(R.id.gridCrossMode);
		gridCrossMode
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						ViewUtils.selectRadioButton(
								(BaseAdapter) parent.getAdapter(), position);
						mBindingApp.setCrossMode(position);
					}
				});
		SimpleAdapter modeAdapter = ViewUtils.getRadioButtonAdapter(mActivity,
				R.drawable.btn_radio_off, new String[] { "离开提醒", "进入提醒" });
		gridCrossMode.setAdapter(modeAdapter);
		ViewUtils.changeButtonCheckState(modeAdapter, 0, true);

		// base-station
		mBindingApp.setExcludeBaseStation(false);
		// Position 0 (filter) sets excludeBaseStation true and position 1 sets it false. The
		// default false matches the radio checked at index 1.
		GridView gridBsFilter = (GridView) findViewById(R.id.gridBaseStationFilter);
		gridBsFilter
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						ViewUtils.selectRadioButton(
								(BaseAdapter) parent.getAdapter(), position);
						mBindingApp.setExcludeBaseStation(position == 0);
					}
				});
		SimpleAdapter bsFilterAdapter = ViewUtils.getRadioButtonAdapter(
				mActivity, R.drawable.btn_radio_off, new String[] { "过滤",
						"不过滤" });
		gridBsFilter.setAdapter(bsFilterAdapter);
		ViewUtils.changeButtonCheckState(bsFilterAdapter, 1, true);

		// time-span
		mBindingApp.setAppTimeSpan(EnclosureAppTimeSpan.OneDay);
		// The time span comes from the clicked item's itemRadioText label via getByTitle, not from
		// its position.
		GridView gridTimeSpan = (GridView) findViewById(R.id.gridTimeSpan);
		gridTimeSpan
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						ViewUtils.selectRadioButton(
								(BaseAdapter) parent.getAdapter(), position);
						Adapter adapter = (Adapter) parent.getAdapter();
						HashMap<?, ?> item = (HashMap<?, ?>) adapter
								.getItem(position);
						EnclosureAppTimeSpan timspan = EnclosureAppTimeSpan
								.getByTitle(item.get("itemRadioText")
										.toString());
						mBindingApp.setAppTimeSpan(timspan);
					}
				});
		// Only the first four titles are offered, so getAllTitles must return at least four
		// entries or subList throws.
		List<String> timespanTitles = EnclosureAppTimeSpan.getAllTitles()
				.subList(0, 4);
		SimpleAdapter timespanAdapter = ViewUtils.getRadioButtonAdapter(
				mActivity, R.drawable.btn_radio_off,
				(String[]) timespanTitles.toArray(new String[timespanTitles
						.size()]));
		gridTimeSpan.setAdapter(timespanAdapter);
		ViewUtils.changeButtonCheckState(timespanAdapter, 0, true);

		// 绑定目标
		TextView txtTargetTitle1 = (TextView) findViewById(R.id.txtTargetTitle1);
		// With an enclosure as initiator, both grids list devices. The second grid shows and hides
		// by tapping its title, and its clicks gather ids from both grids.
		if (mEnclosure != null) {
			txtTargetTitle1.setText("我的定位器");

			TextView txtTargetTitle2 = (TextView) findViewById(R.id.txtTargetTitle2);
			txtTargetTitle2.setText("关注的定位器");
			txtTargetTitle2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ViewUtils.onViewToggleClick(mGridTarget2, v);
				}
			});
			txtTargetTitle2.setVisibility(View.VISIBLE);

			// 关注定位器选择
			mGridTarget2
					.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						public void onItemClick(AdapterView<?> parent,
								View view, int position, long id) {
							ViewUtils.selectedCheckBox(
									(SimpleAdapter) parent.getAdapter(),
									position);
							// 更新申请人ID
							setApplicantIds(false);
						}
					});
			mGridTarget2.setVisibility(View.VISIBLE);
			// 加载我的及关注的定位器列表
			fillTargetGridAsync(true, true);
			// The two loads run as separate tasks; each picks its own grid in onPreExecute, so
			// they can finish in either order.
			fillTargetGridAsync(true, false);

		} else {
			txtTargetTitle1.setText("我的围栏");

			// With a device as initiator, only the first grid is used, filled with the user's
			// owned enclosures.
			fillTargetGridAsync(false, true);
		}

		// 我的定位器或围栏选择
		mGridTarget1
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					// With a device as initiator (mEnclosure null), ids come from grid 1 alone;
					// otherwise both grids are combined.
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						ViewUtils.selectedCheckBox(
								(SimpleAdapter) parent.getAdapter(), position);
						// 更新申请人ID
						setApplicantIds(mEnclosure == null);
					}
				});
		txtTargetTitle1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ViewUtils.onViewToggleClick(mGridTarget1, v);
			}
		});
	}

	private void bindEnclosureAppsAsync(final MEnclosureApps model) {
		// Nothing happens unless isAsyncTaskCompleted reports the previous submit as finished; the
		// wait message is handed to it.
		if (ViewUtils.isAsyncTaskCompleted(mActivity, mBindTask, "围栏监控保存中，请稍候...")) {
			// An empty applicant list shows a toast and sends nothing.
			if (UtilTools.isNullOrEmpty(model.getApplicantIds())) {
				Toast.makeText(mActivity, "请选择监控的定位器或围栏", Toast.LENGTH_SHORT)
						.show();
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(mActivity)
						.setPositiveButton("确定",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										// A new AsyncTask is built on each confirmation, because
										// one AsyncTask instance can run only once.
										mBindTask = new AsyncTask<Void, Void, Boolean>() {
											ProgressDialog _progressDialog;

											@Override
											protected void onPreExecute() {
												super.onPreExecute();

												// The progress dialog is indeterminate and
												// cancelable by the user.
												_progressDialog = ProgressDialog
														.show(mActivity, null,
																"围栏监控保存中...",
																true, true);
											}

											@Override
											protected Boolean doInBackground(
													Void... params) {
												boolean result = false;

												String restResult = mRestHelper
														.getRestPostResult(
																"EnclosureService/BindEnclosureApps",
																model);
												// Boolean.parseBoolean yields true only for "true",
												// ignoring case. Any other body, or an empty or null
												// one, counts as failure.
												if (!UtilTools
														.isNullOrEmpty(restResult)) {
													result = Boolean
															.parseBoolean(restResult);
												}

												return result;
											}

											@Override
											protected void onPostExecute(
													Boolean result) {
												super.onPostExecute(result);

												_progressDialog.dismiss();

												Toast.makeText(
														mActivity,
														new StringBuilder(
																"围栏监控保存")
																.append(result ? "成功"
																		: "失败")
																.toString(),
														Toast.LENGTH_SHORT)
														.show();

												// On success, broadcasts refresh the enclosure-apps
												// list and the enclosure list elsewhere in the app.
												if (result) {
													BroadcastManager
															.syncEnclosureAppsList(mActivity);
													// 更新围栏列表界面
													BroadcastManager
															.syncEnclosureList(
																	mActivity,
																	false);
												}
											}
										};

										mBindTask.execute();
									}
								}).setNegativeButton("取消", null);
				builder.setTitle("确定要保存围栏监控吗?").show();
			}
		}
	}

	/**
	 * The lock covers only building and starting the task; the background work runs after the
	 * method returns.
	 */
	private synchronized void fillTargetGridAsync(final boolean isDevice,
			final boolean isOwned) {
		AsyncTask<Void, Void, List<MKeyValuePair>> task = new AsyncTask<Void, Void, List<MKeyValuePair>>() {
			private GridView _gridView;
			private TextView _emptyView;

			@Override
			protected void onPreExecute() {
				super.onPreExecute();

				// Device and owned use grid 1, device and concerned use grid 2, and enclosures
				// always use grid 1.
				if (isDevice) {
					if (isOwned) {
						_gridView = mGridTarget1;
					} else {
						_gridView = mGridTarget2;
					}
				} else {
					_gridView = mGridTarget1;
				}

				// The grid's empty view is assumed to be a TextView; it shows the loading text
				// until onPostExecute.
				_emptyView = (TextView) _gridView.getEmptyView();
				_emptyView.setText(R.string.common_loading);
				_emptyView.setVisibility(View.VISIBLE);
			}

			@Override
			protected List<MKeyValuePair> doInBackground(Void... params) {
				String serviceUrl = null;

				if (isDevice) {
					if (isOwned) {
						// For user 42 this gives "TerminalService/GetOwnedTerminalPairs/42"; the
						// other two URLs are built the same way.
						serviceUrl = new StringBuilder(
								"TerminalService/GetOwnedTerminalPairs/")
								.append(mMyUserId).toString();

					} else {
						serviceUrl = new StringBuilder(
								"TerminalService/GetConcerningTerminalPairs/")
								.append(mMyUserId).toString();
					}
				} else {// 当前为定位器时，只能选中围栏
					serviceUrl = new StringBuilder(
							"EnclosureService/GetOwnedEnclosurePairs/")
							.append(mMyUserId).toString();
				}

				List<MKeyValuePair> pairs = null;

				// A null or empty response, or a JSON parse error, leaves pairs null.
				String restResult = mRestHelper.getRestGetResult(serviceUrl);

				if (!UtilTools.isNullOrEmpty(restResult)) {
					try {
						pairs = JsonHelper.parseList(restResult,
								MKeyValuePair.class);
					} catch (JSONException ex) {
						ex.printStackTrace();
					}
				}

				return pairs;
			}

			@Override
			protected void onPostExecute(List<MKeyValuePair> result) {
				super.onPostExecute(result);

				// The loading text is swapped for the empty text. A null or empty result gives a
				// null adapter, so the empty view stays visible.
				_emptyView.setText(R.string.common_empty);

				_gridView.setAdapter(getGridViewAdapter(result));
			}
		};

		task.execute();
	}

	/**
	 * 获取GridView的Adapter列表
	 * 
	 * @param pairs
	 *            键-值列表
	 * @return SimpleAdapter
	 */
	private synchronized SimpleAdapter getGridViewAdapter(
			List<MKeyValuePair> pairs) {
		SimpleAdapter adapter = null;
		// Returns null rather than an empty adapter when there are no pairs.
		if (pairs != null && !pairs.isEmpty()) {

			List<HashMap<String, Object>> adapterData = new ArrayList<HashMap<String, Object>>();
			for (MKeyValuePair pair : pairs) {
				HashMap<String, Object> dataItem = new HashMap<String, Object>();
				// Every item starts unchecked. itemRadioImg also serves as the selection state
				// that setApplicantIds reads, and itemId holds the key but is not bound to any
				// view.
				dataItem.put("itemRadioImg", R.drawable.btn_radio_off);
				dataItem.put("itemRadioText", pair.getValue());
				dataItem.put("itemId", pair.getKey());

				adapterData.add(dataItem);
			}

			String[] from = { "itemRadioImg", "itemRadioText" };

			adapter = new SimpleAdapter(mActivity, adapterData,
					R.layout.item_radiobutton2, from, new int[] {
							R.id.item_radioimg, R.id.item_radiotext });
		}
		return adapter;
	}

	/**
	 * 设置申请人ID
	 */
	private void setApplicantIds(boolean onlyGridTarget1) {
		ArrayList<String> applicantIds = new ArrayList<String>();

		// An item counts as selected when its itemRadioImg entry equals btn_radio_on.
		int radio_true = R.drawable.btn_radio_on;

		SimpleAdapter adapter = (SimpleAdapter) mGridTarget1.getAdapter();
		if (adapter != null) {
			for (int i = 0; i < adapter.getCount(); i++) {

				HashMap<?, ?> dataItem = (HashMap<?, ?>) adapter.getItem(i);
				if (dataItem.get("itemRadioImg").equals(radio_true)) {

					applicantIds.add(dataItem.get("itemId").toString());
				}
			}
		}

		// Grid 2 is skipped for device initiators, whose second grid never gets an adapter.
		if (!onlyGridTarget1) {
			adapter = (SimpleAdapter) mGridTarget2.getAdapter();
			if (adapter != null) {
				for (int i = 0; i < adapter.getCount(); i++) {
					HashMap<?, ?> dataItem = (HashMap<?, ?>) adapter.getItem(i);

					if (dataItem.get("itemRadioImg").equals(radio_true)) {

						applicantIds.add(dataItem.get("itemId").toString());
					}
				}
			}
		}

		// Selected ids are joined with commas, so ["3","7"] gives "3,7"; no selection gives "",
		// which submit rejects.
		StringBuilder builder = new StringBuilder();
		for (Iterator<String> iter = applicantIds.iterator(); iter.hasNext();) {
			builder.append(iter.next());
			if (iter.hasNext()) {
				builder.append(",");
			}
		}

		mBindingApp.setApplicantIds(builder.toString());
	}
}
