/*
 * Screen for the user's enclosures, with a ListView filled by a background load, a menu on each
 * item and a two-step add flow that ends on the map screen. The map screen reports back only
 * through broadcasts, which the receiver routes to reload, replace or save. The adapter, load task
 * and save task are fields shared by those paths, and each task starts only when
 * ViewUtils.isAsyncTaskCompleted returns true for the previous one. The receiver is registered in
 * onCreate and removed in onDestroy.
 */
package com.prirevan.hhlt.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.prirevan.hhlt.R;
import com.prirevan.hhlt.common.JsonHelper;
import com.prirevan.hhlt.common.ListViewAdapter;
import com.prirevan.hhlt.common.ListViewLoadTask;
import com.prirevan.hhlt.common.RestHelper;
import com.prirevan.hhlt.common.TimeUtils;
import com.prirevan.hhlt.common.UtilTools;
import com.prirevan.hhlt.common.ViewUtils;
import com.prirevan.hhlt.common.ViewUtils.ImageWithText;
import com.prirevan.hhlt.data.DBHelper;
import com.prirevan.hhlt.data.UserHelper;
import com.prirevan.hhlt.models.MEnclosure;
import com.prirevan.hhlt.models.MUser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * 我的电子围栏：列出服务器上用户的围栏（EnclosureService/GetOwnedEnclosures，本地 Enclosure 表存一份），
 * 在地图上查看（BaiduMapActivity，MapType 5），在地图上画新围栏（MapType 5 + DrawEnclosure），以及围栏的监控
 * （EnclosureAppsActivity）。
 * 
 * 监听 BROADCAST_ACTION 上的三种广播（BroadcastManager）：BroadcastType 0 重新加载列表（LoadCache），
 * 1 更新列表中的一项（Enclosure），2 地图上画好的围栏（Enclosure），保存到服务器和本地后加入列表。
 */
public class EnclosureActivity extends BaseActivity {

	/**
	 * The class's canonical name serves as the action string, so senders must use this constant to
	 * reach the receiver.
	 */
	public static final String BROADCAST_ACTION = EnclosureActivity.class.getCanonicalName();

	/**
	 * MapType value sent to BaiduMapActivity both for viewing and for drawing an enclosure.
	 */
	private static final int MAP_TYPE_ENCLOSURE = 5;

	/** 按 ShapeType 取图标：0 未知，1 矩形，2 圆形 */
	private static final int[] SHAPE_ICONS = { R.drawable.icon_enclosure_shape0,
			R.drawable.icon_enclosure_shape1, R.drawable.icon_enclosure_shape2 };

	private Activity mActivity;
	/**
	 * Created during field initialization with the activity as its context, before onCreate runs.
	 */
	private RestHelper mRestHelper = new RestHelper(this);
	/**
	 * Read once in onCreate; it is used in the list request path and set as the owner of new
	 * enclosures.
	 */
	private int mMyUserId;
	private ListView mListView;
	/**
	 * Replaced by every completed load, so inserts and replacements always go to the list
	 * currently shown; null until the first load finishes.
	 */
	private ListViewAdapter<MEnclosure> mAdapter;
	private ListViewLoadTask<MEnclosure> mLoadTask;
	private AsyncTask<Void, Void, Integer> mSaveTask;

	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				// A missing BroadcastType counts as 0, a reload. Every branch runs on the UI
				// thread, and any exception, such as a failed cast of the extra, is only printed.
				switch (intent.getIntExtra("BroadcastType", 0)) {
				case 0:// 重新加载列表
					// LoadCache defaults to false when the extra is absent.
					loadEnclosuresAsync(intent.getBooleanExtra("LoadCache", false), false);
					break;
				case 1:// 更新列表中的一项
					updateEnclosureItem((MEnclosure) intent.getSerializableExtra("Enclosure"));
					break;
				case 2:// 地图上画好的新围栏
					saveEnclosureAsync((MEnclosure) intent.getSerializableExtra("Enclosure"));
					break;
				default:
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.baseSetContentView(R.layout.enclosure, "电子围栏", R.drawable.enclosure_toptitle);

		mActivity = this;
		mMyUserId = UserHelper.getLoginedUserId(mActivity);

		mListView = (ListView) findViewById(R.id.enclosure_list);
		mListView.setEmptyView(findViewById(R.id.txtEmptyTips));
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				showEnclosureOnMap(mAdapter.getItem(position));
			}
		});

		findViewById(R.id.enclosure_btnRefresh).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadEnclosuresAsync(false, true);
			}
		});

		findViewById(R.id.enclosure_btnAdd).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showShapeMenu();
			}
		});

		// The first load passes loadCache true and showTips false, while the refresh button passes
		// false and true.
		loadEnclosuresAsync(true, false);

		// Undone in onDestroy.
		registerReceiver(mReceiver, new IntentFilter(BROADCAST_ACTION));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mReceiver);
	}

	/**
	 * 加载围栏列表：问服务器（EnclosureService/GetOwnedEnclosures，带范围、简介和监控的定位器），并以结果替换本地表。
	 */
	private void loadEnclosuresAsync(final boolean loadCache, boolean showTips) {
		// A new task is built only when isAsyncTaskCompleted returns true for mLoadTask; showTips
		// decides whether it receives a busy message or null.
		if (ViewUtils.isAsyncTaskCompleted(mActivity, mLoadTask, showTips ? "围栏加载中，请稍后再试。" : null)) {
			mLoadTask = new ListViewLoadTask<MEnclosure>(mListView, loadCache) {
				@Override
				protected List<MEnclosure> onExcuting() {
					List<MEnclosure> result = new ArrayList<MEnclosure>();
					// The user id becomes the last path segment of the GET.
					String jsonResult = mRestHelper.getRestGetResult("EnclosureService/GetOwnedEnclosures/" + mMyUserId);
					// An empty reply returns an empty list and leaves the local table untouched.
					if (UtilTools.isNullOrEmpty(jsonResult)) {
						return result;
					}
					try {
						result = JsonHelper.parseList(jsonResult, MEnclosure.class);
					} catch (JSONException e) {
						e.printStackTrace();
						return result;
					}
					// The local table is written only after a successful parse, with the parsed
					// list.
					DBHelper.getInstance(mActivity).addEnclosures(result);
					return result;
				}

				@Override
				protected void onExecuted(List<MEnclosure> result) {
					super.getEmptyTextView().setText("没有围栏，请单击添加按钮添加。");
					// A new adapter is built per load; its getView delegates to setListItemView,
					// so row binding lives in one place.
					mAdapter = new ListViewAdapter<MEnclosure>(result) {
						@Override
						public View getView(int position, View convertView, ViewGroup parent) {
							return setListItemView(convertView, getItem(position));
						}
					};
					mListView.setAdapter(mAdapter);
				}
			};
			mLoadTask.execute();
		}
	}

	/**
	 * 填充列表项：形状图标、名称、简介、监控的定位器、菜单按钮
	 */
	private View setListItemView(View convertView, final MEnclosure item) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mActivity).inflate(R.layout.enclosure_item, null);
		}

		// Only 1 and 2 select their own icon; 0, negatives and values from 3 up fall back to
		// SHAPE_ICONS[0].
		int shapeType = item.getShapeType();
		((ImageView) convertView.findViewById(R.id.enclosureItem_enclosureIcon))
				.setImageResource(shapeType > 0 && shapeType < SHAPE_ICONS.length ? SHAPE_ICONS[shapeType]
						: SHAPE_ICONS[0]);

		((TextView) convertView.findViewById(R.id.enclosureItem_enclosureName)).setText(item.getEnclosureName());

		TextView txtDesc = (TextView) convertView.findViewById(R.id.enclosureItem_enclosureDesc);
		txtDesc.setText(item.getDescription());
		// An empty description or device text hides its row with GONE, and a recycled row becomes
		// VISIBLE again when the new item has text.
		txtDesc.setVisibility(UtilTools.isNullOrEmpty(item.getDescription()) ? View.GONE : View.VISIBLE);

		TextView txtDevices = (TextView) convertView.findViewById(R.id.enclosureItem_devices);
		txtDevices.setText(item.getDeviceNames());
		txtDevices.setVisibility(UtilTools.isNullOrEmpty(item.getDeviceNames()) ? View.GONE : View.VISIBLE);

		// The listener is set on every bind, so the button of a recycled row opens the menu for
		// its current item rather than the one it was first built for.
		convertView.findViewById(R.id.enclosureItem_menuButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showItemMenu(item);
			}
		});
		return convertView;
	}

	/**
	 * 列表项菜单：0 地图查看，1 围栏监控，2 详细信息
	 */
	private void showItemMenu(final MEnclosure item) {
		ArrayList<ImageWithText> items = new ArrayList<ImageWithText>();
		items.add(new ImageWithText(R.drawable.menu_icon_location, "地图查看"));
		items.add(new ImageWithText(R.drawable.menu_icon_enclosure_control, "围栏监控"));
		items.add(new ImageWithText(R.drawable.menu_icon_info, "详细信息"));
		ViewUtils.showImageTextDialogMenu(mActivity, items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// which is the position in the items list above, so the order of the adds must
				// match these cases.
				switch (which) {
				case 0:
					showEnclosureOnMap(item);
					break;
				case 1:
					showEnclosureApps(item);
					break;
				case 2:
					showEnclosureInfo(item);
					break;
				default:
					break;
				}
			}
		});
	}

	/**
	 * 在地图上查看围栏。只有编号和名称的围栏（本地没有它的范围）无法显示。
	 */
	private void showEnclosureOnMap(MEnclosure enclosure) {
		if (enclosure == null) {
			return;
		}
		// An item without coordinates gets a toast instead of opening the map, since the map needs
		// them to draw the shape.
		if (UtilTools.isNullOrEmpty(enclosure.getCoordinates())) {
			ViewUtils.toastShowShort(mActivity, "本机没有该围栏的范围，无法在地图上显示");
			return;
		}
		Intent intent = new Intent(mActivity, BaiduMapActivity.class);
		intent.putExtra("MapType", MAP_TYPE_ENCLOSURE);
		intent.putExtra("Enclosure", enclosure);
		startActivity(intent);
	}

	/**
	 * 围栏的监控
	 */
	private void showEnclosureApps(MEnclosure enclosure) {
		Intent intent = new Intent(mActivity, EnclosureAppsActivity.class);
		intent.putExtra("Initiator", enclosure);
		startActivity(intent);
	}

	/**
	 * 围栏的详细信息
	 */
	private void showEnclosureInfo(MEnclosure enclosure) {
		View view = LayoutInflater.from(mActivity).inflate(R.layout.enclosure_info, null);
		((TextView) view.findViewById(R.id.enclosureInfo_enclosureName)).setText(enclosure.getEnclosureName());
		((TextView) view.findViewById(R.id.enclosureInfo_description)).setText(enclosure.getDescription());
		((TextView) view.findViewById(R.id.enclosureInfo_createTime)).setText(enclosure.getCreateTime());
		((TextView) view.findViewById(R.id.enclosureInfo_updateTime)).setText(enclosure.getUpdateTime());
		new AlertDialog.Builder(mActivity).setTitle("围栏信息").setView(view)
				.setPositiveButton(android.R.string.ok, null).show();
	}

	/**
	 * 添加围栏第一步：选择形状（1 矩形，2 圆形）
	 */
	private void showShapeMenu() {
		ArrayList<ImageWithText> items = new ArrayList<ImageWithText>();
		items.add(new ImageWithText(R.drawable.icon_enclosure_shape1, "矩形围栏"));
		items.add(new ImageWithText(R.drawable.icon_enclosure_shape2, "圆形围栏"));
		ViewUtils.showImageTextDialogMenu(mActivity, items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Menu position 0 becomes shape 1 (rectangle) and position 1 becomes shape 2
				// (circle), matching SHAPE_ICONS.
				showAddDialog(which + 1);
			}
		});
	}

	/**
	 * 添加围栏第二步：填写名称（必填）和简介，然后到地图上画出围栏
	 */
	private void showAddDialog(final int shapeType) {
		View view = LayoutInflater.from(mActivity).inflate(R.layout.enclosure_add_edit, null);
		final EditText txtName = (EditText) view.findViewById(R.id.txtName);
		final EditText txtDesc = (EditText) view.findViewById(R.id.txtDescription);
		new AlertDialog.Builder(mActivity).setTitle("添加围栏").setView(view)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String name = txtName.getText().toString().trim();
						// A blank name, including one of only spaces, shows a toast and draws
						// nothing; the dialog still closes, so the user must start again from the
						// shape menu.
						if (name.length() == 0) {
							ViewUtils.toastShowShort(mActivity, "请输入围栏名称");
							return;
						}
						// The enclosure built here has no coordinates or id yet; it returns with
						// its shape from the map, and the server assigns the id in
						// saveEnclosureAsync.
						MEnclosure enclosure = new MEnclosure();
						enclosure.setUserId(mMyUserId);
						// the owner's avatar, which the enclosure map shows
						MUser user = UserHelper.getUserInfo(mActivity);
						enclosure.setUserAvatar(user.getUserAvatar());
						enclosure.setIsCustomAvatar(user.getIsCustomAvatar());
						enclosure.setShapeType(shapeType);
						enclosure.setEnclosureName(name);
						enclosure.setDescription(txtDesc.getText().toString().trim());
						drawEnclosure(enclosure);
					}
				}).setNegativeButton(android.R.string.cancel, null).show();
	}

	/**
	 * 在地图上画围栏。画好后地图以 BroadcastType 2 把围栏发回本界面（saveEnclosureAsync）。
	 */
	private void drawEnclosure(MEnclosure enclosure) {
		Intent intent = new Intent(mActivity, BaiduMapActivity.class);
		intent.putExtra("MapType", MAP_TYPE_ENCLOSURE);
		// DrawEnclosure true switches the same map type from viewing to drawing.
		intent.putExtra("DrawEnclosure", true);
		intent.putExtra("Enclosure", enclosure);
		startActivity(intent);
	}

	/**
	 * 保存画好的新围栏：POST EnclosureService/AddEnclosure，应答为新围栏的编号（大于 0 为成功），
	 * 成功后存入本地 Enclosure 表并加到列表最前。
	 */
	private void saveEnclosureAsync(final MEnclosure enclosure) {
		// The map sends the enclosure back only after two points, but an undo can clear the shape.
		if (enclosure == null || UtilTools.isNullOrEmpty(enclosure.getCoordinates())) {
			return;
		}
		// A save starts only when isAsyncTaskCompleted returns true for mSaveTask; otherwise the
		// incoming enclosure is dropped, not queued.
		if (ViewUtils.isAsyncTaskCompleted(mActivity, mSaveTask, "围栏保存中，请稍候...")) {
			mSaveTask = new AsyncTask<Void, Void, Integer>() {
				private ProgressDialog mProgressDialog;

				@Override
				protected void onPreExecute() {
					super.onPreExecute();
					// Not cancelable (last argument false), so the user waits for the server
					// reply.
					mProgressDialog = ProgressDialog.show(mActivity, null, "正在保存围栏，请稍候...", true, false);
				}

				@Override
				protected Integer doInBackground(Void... params) {
					// Both timestamps are set to the same moment before posting, so the server and
					// the local row receive them.
					String now = TimeUtils.getStringDataNow();
					enclosure.setCreateTime(now);
					enclosure.setUpdateTime(now);

					int enclosureId = 0;
					String jsonResult = mRestHelper.getRestPostResult("EnclosureService/AddEnclosure", enclosure);
					if (!UtilTools.isNullOrEmpty(jsonResult)) {
						try {
							// A reply that is not an integer leaves the id at 0; for example, 42
							// gives 42 and empty text gives 0.
							enclosureId = Integer.parseInt(jsonResult.trim());
						} catch (NumberFormatException e) {
							e.printStackTrace();
						}
					}
					// Only a positive id is written to the local table, so a failed save leaves no
					// local row.
					if (enclosureId > 0) {
						enclosure.setEnclosureId(enclosureId);
						DBHelper.getInstance(mActivity).addMEnclosure(enclosure, null);
					}
					return enclosureId;
				}

				@Override
				protected void onPostExecute(Integer result) {
					super.onPostExecute(result);
					// mProgressDialog was set in onPreExecute, which always runs before
					// onPostExecute.
					mProgressDialog.dismiss();
					if (result > 0) {
						// With an adapter, the new item goes to the top without a network call.
						// Before any load has finished there is no list to insert into, so a full
						// load runs instead.
						if (mAdapter != null) {
							mAdapter.insertItem(0, enclosure);
						} else {
							loadEnclosuresAsync(true, false);
						}
						ViewUtils.toastShowShort(mActivity, "围栏保存成功");
					} else {
						ViewUtils.toastShowShort(mActivity, "围栏保存失败");
					}
				}
			};
			mSaveTask.execute();
		}
	}

	/**
	 * 用广播来的围栏替换列表和本地表中同编号的一项
	 */
	private void updateEnclosureItem(MEnclosure enclosure) {
		if (enclosure == null) {
			return;
		}
		// The local table is written even when the enclosure is not in the list or the list has
		// not loaded.
		DBHelper.getInstance(mActivity).addMEnclosure(enclosure, null);
		if (mAdapter != null) {
			int position = 0;
			// Linear search by EnclosureId; only the first match is replaced, and no match leaves
			// the list unchanged.
			for (MEnclosure item : mAdapter.getDataList()) {
				if (item.getEnclosureId() == enclosure.getEnclosureId()) {
					mAdapter.replaceItem(position, enclosure);
					break;
				}
				position++;
			}
		}
	}
}
