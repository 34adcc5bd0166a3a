/*
 * Exercises offline recording, stored tracks and map packages by clicking through the app's
 * screens, while a shadowed LocationManager feeds positions and a stub server takes uploads.
 * Positions come from fix(), which advances the app's clock 5 s before each one. The recording
 * service is not run on its own: startedService() takes the start Intent that the screen queued,
 * runs it on a ServiceController and checks its saveFlag. Across the tests the flag is 1 when a
 * series starts, 2 when it is stopped and -1 when its track is dropped. Results are read back from
 * the app's SQLite through DBHelper, from the screens' text and map overlays, and from the stub
 * server's store through reflection.
 */
package com.prirevan.hhlt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Method;
import java.util.List;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import com.baidu.mapapi.map.GraphicsOverlay;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Overlay;
import com.prirevan.hhlt.common.JsonHelper;
import com.prirevan.hhlt.common.LoginTask;
import com.prirevan.hhlt.common.RestHelper;
import com.prirevan.hhlt.controllers.OfflineGPSController;
import com.prirevan.hhlt.data.DBHelper;
import com.prirevan.hhlt.models.MUser;
import com.prirevan.hhlt.models.OfflineGPS;
import com.prirevan.hhlt.models.OfflineGPSData;
import com.prirevan.hhlt.services.OfflineService;
import com.prirevan.hhlt.views.OfflineActivity;
import com.prirevan.hhlt.views.OfflineDataActivity;
import com.prirevan.hhlt.views.OfflineMapActivity;
import com.prirevan.hhlt.views.OfflinePackageActivity;

/**
 * Offline recording, offline data and offline map packages (J27, J28, J29), from the app's start,
 * with the phone's position set through Android's LocationManager and the stub server running.
 */
@RunWith(RobolectricTestRunner.class)
public class OfflineTest {
	private Application app;
	/** The time of the last fix, 5 s apart. */
	private long fixTime = System.currentTimeMillis();

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// Both location permissions are granted on the shadow application before any screen asks
		// for location updates.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION);
		AppDriver.startServer();
	}

	/**
	 * J27 and J28: a series of fixes is recorded every 5 s by the service, with the filter off so
	 * that a cell fix is kept beside a GPS fix, and stopped early from the status button; it is
	 * listed, drawn on the map with its length, time and speeds, and uploaded to
	 * OfflineService/SaveOfflineData; the list then shows it as uploaded.
	 */
	@Test
	public void seriesRecordedListedDrawnUploaded() throws Exception {
		MUser amy = registerOnServer("amy", "secret1");
		OfflineActivity rec = openRecorder(loginToHome("amy", "secret1"));
		// This fix arrives before the series starts. The track later holds only the two points
		// that follow the series' GPS fix, so this fix is not part of it.
		fix(LocationManager.GPS_PROVIDER, 39.900, 116.400, 1f);
		AlertDialog setting = openSerialDialog(rec, "晨跑");
		((TextView) setting.findViewById(R.id.txt_titlesplite)).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		((CheckBox) setting.findViewById(R.id.offlineFilter)).setChecked(false);
		press(setting, DialogInterface.BUTTON_POSITIVE);
		AppDriver.idleFor(100);
		// A saveFlag of 1 starts the series, and the track's header id is taken from the
		// OfflineGPS carried in that start Intent.
		ServiceController<OfflineService> service = startedService(null, 1);
		long id = ((OfflineGPS) service.getIntent().getSerializableExtra("offlineGPS")).getId();
		// A GPS fix follows this cell fix before the first point is saved, so this fix never
		// reaches the track. The stored length matches only the two later points.
		fix(LocationManager.NETWORK_PROVIDER, 39.890, 116.390, 0f);
		fix(LocationManager.GPS_PROVIDER, 39.901, 116.401, 3.5f);
		waitForPoints(id, 1);
		fix(LocationManager.NETWORK_PROVIDER, 39.911, 116.411, 5f);
		waitForPoints(id, 2);

		// The status button stops the series early and queues a start with saveFlag 2.
		rec.findViewById(R.id.offline_saveMsg).performClick();
		startedService(service, 2);
		// The length is written when the series is saved, so waiting for it waits for the save.
		AppDriver.waitFor(() -> header(id).getLength() > 0);
		AppDriver.idleFor(100);
		assertEquals("记录已保存", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(View.VISIBLE, rec.findViewById(R.id.offline_history).getVisibility());

		OfflineDataActivity list = openList(rec);
		String row = AppDriver.screenText(list);
		assertTrue(row, row.contains("晨跑"));
		OfflineGPS stored = header(id);
		assertTrue(row, row.contains("驾车/" + stored.getTotleTimeForStr() + "/" + stored.getLengForStr()));
		// Worked example: from 39.901,116.401 to 39.911,116.411 the steps are about 1.11 km north
		// and 0.85 km east, giving about 1.40 km.
		assertEquals(1.40, stored.getLength(), 0.05);

		OfflineMapActivity map = openRow(list, 0);
		assertEquals(stored.getLengForStr(), text(map, R.id.offline_length));
		assertEquals(stored.getTotleTimeForStr(), text(map, R.id.offline_time));
		// Speeds are shown in km/h from the fixes' m/s: the maximum is 5 m/s × 3.6 = 18.00, and
		// the average of 3.5 and 5 m/s is 4.25 × 3.6 = 15.30.
		assertEquals("18.00km/h", text(map, R.id.offline_speed_max));
		assertEquals("15.30km/h", text(map, R.id.offline_speed_avg));
		assertEquals(2, polylinePoints(map));

		map.findViewById(R.id.btn_offline_upload).performClick();
		// The upload passes two dialogs: the negative button of the first and then the positive
		// button of the second.
		press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
		press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		AppDriver.waitFor(() -> "上传成功".equals(ShadowToast.getTextOfLatestToast()));
		List<JSONObject> uploaded = stored("Offline");
		assertEquals(1, uploaded.size());
		assertEquals("晨跑", uploaded.get(0).optString("Name"));
		assertEquals(amy.getUserId(), uploaded.get(0).optInt("UserId"));
		JSONArray points = uploaded.get(0).optJSONArray("GpsData");
		assertEquals(2, points.length());
		// Point types follow the providers, 0 for the GPS fix and 1 for the cell fix. Speed is
		// stored in km/h, so 5 m/s becomes 18.0.
		assertEquals(0, points.getJSONObject(0).optInt("InfoType"));
		assertEquals(1, points.getJSONObject(1).optInt("InfoType"));
		assertEquals(18.0, points.getJSONObject(1).optDouble("Speed"), 0.001);
		// After the upload the button is no longer clickable and the header's state is 1, which
		// the list shows as uploaded after a refresh.
		assertFalse(map.findViewById(R.id.btn_offline_upload).isClickable());
		assertEquals(1, header(id).getState());

		list.findViewById(R.id.offline_btnOwnedRefresh).performClick();
		AppDriver.waitFor(() -> AppDriver.screenText(list).contains("已上传"));
		// The controller is destroyed explicitly because the test, not the app, created the
		// service.
		service.destroy();
	}

	/**
	 * J27 one point: the point is saved with its name and remark; the map shows it as a point with
	 * its address, and its details hide the rows that only a track has.
	 */
	@Test
	public void onePointWithItsName() {
		OfflineActivity rec = openRecorder(AppDriver.launchToHome());
		fix(LocationManager.GPS_PROVIDER, 39.915, 116.404, 0f);
		rec.findViewById(R.id.offline_point).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.offline_succession_name)).setText("公司门口");
		((EditText) dialog.findViewById(R.id.offline_remark)).setText("三号门");
		press(dialog, DialogInterface.BUTTON_POSITIVE);
		// A single point is saved when its dialog is confirmed; no service start is delivered
		// here.
		assertEquals("记录已保存", ShadowToast.getTextOfLatestToast());

		OfflineDataActivity list = openList(rec);
		assertTrue(AppDriver.screenText(list).contains("公司门口"));
		OfflineMapActivity map = openRow(list, 0);
		// The address is filled in after the map opens, so the looper runs before the address is
		// read.
		AppDriver.idleFor(100);
		assertTrue(text(map, R.id.offline_address).startsWith("[卫星]"));
		assertTrue(text(map, R.id.offline_address).contains("北京"));
		map.findViewById(R.id.offline_name).performClick();
		// The name opens a menu, and its item 1 shows the details dialog read below.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("公司门口", ((TextView) info.findViewById(R.id.offline_info_name)).getText().toString());
		assertEquals("三号门", ((TextView) info.findViewById(R.id.offline_info_remark)).getText().toString());
		assertEquals("点", ((TextView) info.findViewById(R.id.offline_info_type)).getText().toString());
		// Length and maximum-speed rows are hidden for a point, while the state row stays visible.
		assertEquals(View.GONE, info.findViewById(R.id.offline_info_length_row).getVisibility());
		assertEquals(View.GONE, info.findViewById(R.id.offline_info_speed_max_row).getVisibility());
		assertEquals(View.VISIBLE, info.findViewById(R.id.offline_info_state_row).getVisibility());
	}

	/**
	 * A point asked for before any fix is refused with a toast; an empty name keeps the dialog
	 * open with "名称必填" and saves nothing.
	 */
	@Test
	public void pointWithoutFixOrNameIsNotSaved() {
		OfflineActivity rec = openRecorder(AppDriver.launchToHome());
		rec.findViewById(R.id.offline_point).performClick();
		// With no fix yet, the point button only shows a toast and opens no dialog.
		assertEquals("未获取最新位置信息请稍等", ShadowToast.getTextOfLatestToast());

		fix(LocationManager.GPS_PROVIDER, 39.915, 116.404, 0f);
		rec.findViewById(R.id.offline_point).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.offline_succession_name)).setText("");
		press(dialog, DialogInterface.BUTTON_POSITIVE);
		AppDriver.idleFor(100);
		assertEquals("名称必填", ShadowToast.getTextOfLatestToast());
		assertTrue(dialog.isShowing());
		// Nothing was written: the database counts no track.
		assertEquals(0, DBHelper.getInstance(app).getOfflineGPSCount(-1, 0));
	}

	/**
	 * Backing out of a series asks first and keeps the screen; OK deletes the track, and the
	 * service keeps a single location client. A new series not set otherwise runs 30 minutes, also
	 * after a cancelled dialog where a longer time was picked, and stopping it before any point is
	 * saved deletes it too.
	 */
	@Test
	public void backingOutOrStoppingBeforeAnyPointDeletesTheTrack() {
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		OfflineActivity rec = openRecorder(AppDriver.launchToHome());
		AlertDialog setting = openSerialDialog(rec, "散步");
		press(setting, DialogInterface.BUTTON_POSITIVE);
		AppDriver.idleFor(100);
		// The dialog was confirmed without picking a time, and the start carries saveFlag 1.
		ServiceController<OfflineService> service = startedService(null, 1);
		long first = ((OfflineGPS) service.getIntent().getSerializableExtra("offlineGPS")).getId();
		assertNotNull(header(first));

		// Both the down and up events of the back key are sent, as a real key press would send
		// them.
		rec.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		rec.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("是否停止记录？", shadowOf(ask).getMessage().toString());
		// The back press only asks; the screen stays open until the answer.
		assertFalse(rec.isFinishing());
		press(ask, DialogInterface.BUTTON_POSITIVE);
		// Accepting queues a start with saveFlag -1, and delivering it deletes the header row.
		startedService(service, -1);
		assertNull(header(first));
		// This count is taken while the service is still alive. After the service is destroyed one
		// listener remains, so across both series the service held exactly one listener.
		assertEquals(2, shadowOf(lm).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());

		setting = openSerialDialog(rec, "不记");
		((GridView) setting.findViewById(R.id.offline_gridbox)).performItemClick(null, 1, 0);
		press(setting, DialogInterface.BUTTON_NEGATIVE);
		setting = openSerialDialog(rec, "再走");
		press(setting, DialogInterface.BUTTON_POSITIVE);
		AppDriver.idleFor(100);
		startedService(service, 1);
		// The next series shows the default 30 minutes in the status text.
		assertTrue(text(rec, R.id.offline_saveMsg), text(rec, R.id.offline_saveMsg).contains("[30分"));
		long second = ((OfflineGPS) service.getIntent().getSerializableExtra("offlineGPS")).getId();
		rec.findViewById(R.id.offline_saveMsg).performClick();
		// Stopping with no point saved queues flag 2; the app then reports that no track was saved
		// and queues flag -1, which deletes the header.
		startedService(service, 2);
		AppDriver.idleFor(100);
		assertEquals("地理位置未更新，未保存轨迹",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		startedService(service, -1);
		assertNull(header(second));
		service.destroy();
		assertEquals(1, shadowOf(lm).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
	}

	/** J28: a track is deleted from the list after its confirmation, points and all. */
	@Test
	public void deleteTrackFromList() {
		// Each point is given as lat, lng and info type; type 0 here means the track has no cell
		// points.
		long id = saveTrack("旧轨迹", new double[][] { { 39.90, 116.40, 0 }, { 39.91, 116.41, 0 } });
		OfflineDataActivity list = openList(openRecorder(AppDriver.launchToHome()));
		assertTrue(AppDriver.screenText(list).contains("旧轨迹"));
		row(list, 0).findViewById(R.id.btn_offline_del).performClick();
		press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		// The toast appears right after confirmation, and the list then reloads until it shows the
		// empty text.
		assertEquals("旧轨迹删除成功", ShadowToast.getTextOfLatestToast());
		AppDriver.waitFor(() -> AppDriver.screenText(list).contains(app.getString(R.string.common_empty)));
		assertNull(header(id));
		// The track's points are deleted along with its header.
		assertTrue(DBHelper.getInstance(app).getOfflineGPSDataListForPId(id).isEmpty());
	}

	/** The map's filter redraws the track without its cell (type 1) points. */
	@Test
	public void filterHidesCellPoints() {
		// One cell point (type 1) sits among four points.
		saveTrack("混合", new double[][] { { 39.90, 116.40, 0 }, { 39.95, 116.45, 1 }, { 39.91, 116.41, 0 },
				{ 39.92, 116.42, 0 } });
		OfflineMapActivity map = openRow(openList(openRecorder(AppDriver.launchToHome())), 0);
		assertEquals(4, polylinePoints(map));
		map.findViewById(R.id.btn_offline_filter).performClick();
		// The filter removes the single cell point, so the line drops from 4 to 3 points.
		assertEquals(3, polylinePoints(map));
	}

	/**
	 * J29: a hot city's package is downloaded from the city list, paused, resumed to 100 % and
	 * deleted; a province opens onto its cities.
	 */
	@Test
	public void cityPackageDownloadedAndDeleted() {
		Activity home = AppDriver.launchToHome();
		home.findViewById(R.id.menu_more).performClick();
		// Item 1 of the home screen's "more" menu opens the package screen.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		OfflinePackageActivity pkg = (OfflinePackageActivity) AppDriver.next(home);
		TabHost tabs = pkg.getTabHost();
		// Tab 1 holds the hot cities and the province list; tab 0 holds the local packages.
		tabs.setCurrentTab(1);
		AppDriver.idleFor(100);
		ListView provinces = (ListView) tabs.getCurrentView().findViewById(R.id.lstPackage2);
		int before = provinces.getAdapter().getCount();
		View guangdong = rowNamed(provinces, "广东省");
		guangdong.findViewById(R.id.btnAction).performClick();
		AppDriver.idleFor(100);
		// Expanding the province inserts its cities into the same list, two more rows here.
		assertEquals(before + 2, provinces.getAdapter().getCount());

		ListView hot = (ListView) tabs.getCurrentView().findViewById(R.id.lstPackage);
		rowNamed(hot, "北京市").findViewById(R.id.btnAction).performClick();
		assertEquals("开始下载[北京市]离线地图", ShadowToast.getTextOfLatestToast());
		// Starting a download switches the screen to the local tab.
		assertEquals(0, tabs.getCurrentTab());
		ListView local = (ListView) tabs.getCurrentView().findViewById(R.id.lstPackage);
		// Going by the app's clock, 450 ms of downloading shows 20 %. After the pause the rate
		// stays at 20 % through 1000 ms more, and after resuming it is complete within 2000 ms.
		AppDriver.idleFor(450);
		assertEquals("下载中：20%", sub(local));
		firstRow(local).findViewById(R.id.btnAction).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		AppDriver.idleFor(1000);
		assertEquals("已暂停，下载率：20%", sub(local));
		firstRow(local).findViewById(R.id.btnAction).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		AppDriver.idleFor(2000);
		assertEquals("已下载", sub(local));

		firstRow(local).findViewById(R.id.btnAction).performClick();
		// Item 1 of the row's menu deletes the package, after the confirmation that follows.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		AppDriver.idleFor(100);
		assertEquals(0, local.getAdapter().getCount());
		assertEquals(View.VISIBLE, local.getEmptyView().getVisibility());
	}

	// ---- helpers ----

	private static MUser registerOnServer(String name, String pwd) {
		MUser u = new MUser();
		u.setUserNickName(name);
		u.setUserPassword(pwd);
		u.setUserState("1");
		String reply = new RestHelper(RuntimeEnvironment.getApplication()).getRestPostResult("UserService/RegisterUser", u);
		try {
			return JsonHelper.parseObject(reply, MUser.class);
		} catch (Exception e) {
			// A reply that doesn't parse fails the test, with the raw reply as its message.
			throw new AssertionError(reply, e);
		}
	}

	/** Logs in through the app's LoginTask from the home screen, and follows it home. */
	private static Activity loginToHome(String name, String pwd) {
		Activity home = AppDriver.launchToHome();
		LoginTask task = new LoginTask(home, name, pwd, null);
		task.execute();
		// The task runs asynchronously; once it has finished, next() follows the screen it
		// started.
		AppDriver.waitFor(() -> task.getStatus() == AsyncTask.Status.FINISHED);
		return AppDriver.next(home);
	}

	private static OfflineActivity openRecorder(Activity home) {
		// menu9 is the home screen's tile for the offline recorder.
		home.findViewById(R.id.menu9).performClick();
		return (OfflineActivity) AppDriver.next(home);
	}

	private static OfflineDataActivity openList(Activity rec) {
		rec.findViewById(R.id.offline_history).performClick();
		OfflineDataActivity list = (OfflineDataActivity) AppDriver.next(rec);
		// The list counts as ready once its loading view is gone or its loading text no longer
		// shows.
		AppDriver.waitFor(() -> list.findViewById(R.id.offline_loading).getVisibility() == View.GONE
				|| !AppDriver.screenText(list).contains(list.getString(R.string.common_loading)));
		return list;
	}

	private static View row(OfflineDataActivity list, int position) {
		ListView lv = (ListView) list.findViewById(R.id.offlineList);
		// getChildAt needs the list laid out, so the looper runs first; the index counts from the
		// first visible child.
		AppDriver.idleFor(100);
		return lv.getChildAt(position);
	}

	private static OfflineMapActivity openRow(OfflineDataActivity list, int position) {
		ListView lv = (ListView) list.findViewById(R.id.offlineList);
		// The position is passed both as the row position and as its id.
		lv.performItemClick(row(list, position), position, position);
		return (OfflineMapActivity) AppDriver.next(list);
	}

	private static AlertDialog openSerialDialog(OfflineActivity rec, String name) {
		rec.findViewById(R.id.offline_succession).performClick();
		AlertDialog setting = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) setting.findViewById(R.id.offline_succession_name)).setText(name);
		return setting;
	}

	/**
	 * Delivers the service start that the screen asked for last, to a new service or to the
	 * running one, and checks its saveFlag.
	 */
	private ServiceController<OfflineService> startedService(ServiceController<OfflineService> running, int flag) {
		// The screen's last queued start is taken here; the test fails if none was queued.
		Intent intent = shadowOf(app).getNextStartedService();
		assertNotNull("no service start", intent);
		assertEquals(flag, intent.getIntExtra("saveFlag", 0));
		// A first start builds and creates a new service, and later starts go to the same
		// controller so the service keeps its state between them.
		ServiceController<OfflineService> c = running == null
				? Robolectric.buildService(OfflineService.class, intent).create()
				: running.withIntent(intent);
		c.startCommand(0, 1);
		// Running the main looper lets work that the service posted during its start command take
		// place before the test checks it.
		shadowOf(Looper.getMainLooper()).idle();
		return c;
	}

	/**
	 * The phone's position from the given provider, 5 s of the app's clock after the last one (the
	 * location client asks for a fix at most every 5 s). Speed in m/s.
	 */
	private void fix(String provider, double lat, double lng, float speed) {
		// The app's clock moves 5 s first so the location client's minimum interval has passed,
		// and fixTime stays in step with it.
		AppDriver.idleFor(5000);
		Location l = new Location(provider);
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setSpeed(speed);
		l.setBearing(90);
		l.setAltitude(50);
		l.setAccuracy(10);
		fixTime += 5000;
		l.setTime(fixTime);
		// Elapsed time comes from the app's clock, so it is consistent with the 5 s steps taken
		// above.
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
		// Running the looper delivers the location to the listeners before the method returns.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets the service's timer run until the track holds the given number of points. */
	private void waitForPoints(long id, int count) {
		// The service saves on its own timer, so the loop gives it real time as well as running
		// the main looper. It fails after 15 s of wall time.
		long end = System.currentTimeMillis() + 15000;
		while (DBHelper.getInstance(app).getOfflineGPSDataListForPId(id).size() < count) {
			assertTrue("points not saved in time", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				// The interrupt flag is restored so that an interrupted thread still shows as
				// interrupted.
				Thread.currentThread().interrupt();
			}
		}
	}

	/** The track's header row in the app's SQLite, or null when there is none. */
	private OfflineGPS header(long id) {
		OfflineGPS g = DBHelper.getInstance(app).getOfflineGPSForId(id, false);
		// The lookup returns an object even for a missing id, so a null name is taken to mean
		// there is no row.
		return g.getName() == null ? null : g;
	}

	/** A track of the given points (lat, lng, info type) saved through the app's controller. */
	private long saveTrack(String name, double[][] points) {
		OfflineGPSController c = new OfflineGPSController(app);
		OfflineGPS g = new OfflineGPS();
		// The current time in ms becomes the track's id and also serves as the parent id of its
		// points.
		long id = System.currentTimeMillis();
		g.setId(id);
		g.setType("2");
		g.setName(name);
		g.setCreateTime("2024-05-01 08:00:00");
		assertTrue(c.saveOfflineGPSInfo(g));
		int s = 0;
		for (double[] p : points) {
			OfflineGPSData d = new OfflineGPSData();
			d.setPId(id);
			d.setLatitude(p[0]);
			d.setLongitude(p[1]);
			d.setInfoType((int) p[2]);
			// Each point's time is one minute after the previous point's, so the points keep their
			// given order.
			d.setGpsTime(String.format("2024-05-01 08:%02d:00", s++));
			assertTrue(c.saveOfflineGPSDataInfo(d));
		}
		return id;
	}

	/** Presses a dialog button; the dialog hands the click on through its handler. */
	private static void press(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The number of points of the line drawn on the screen's map, 0 when none is drawn. */
	private static int polylinePoints(Activity a) {
		MapView mapView = (MapView) a.findViewById(R.id.bmapView);
		// The first GraphicsOverlay found is taken, and its first graphic is read as the track
		// line.
		for (Overlay o : mapView.getOverlays()) {
			if (o instanceof GraphicsOverlay) {
				List<com.baidu.mapapi.map.Graphic> graphics = ((GraphicsOverlay) o).getAllGraphics();
				return graphics.isEmpty() ? 0 : graphics.get(0).getGeometry().getPoints().length;
			}
		}
		return 0;
	}

	/** The row of the list's adapter that shows the name (the tab's lists are not laid out). */
	private static View rowNamed(ListView lv, String name) {
		AppDriver.idleFor(10);
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			View v = lv.getAdapter().getView(i, null, lv);
			if (name.equals(((TextView) v.findViewById(R.id.txtMainTitle)).getText().toString())) {
				return v;
			}
		}
		throw new AssertionError("no row " + name);
	}

	private static View firstRow(ListView lv) {
		AppDriver.idleFor(10);
		return lv.getAdapter().getView(0, null, lv);
	}

	private static String sub(ListView lv) {
		return ((TextView) firstRow(lv).findViewById(R.id.txtSubTitle)).getText().toString();
	}

	/** The rows of a table of the stub server's store. */
	@SuppressWarnings("unchecked")
	private static List<JSONObject> stored(String table) {
		try {
			// Store is reached by reflection, so this class compiles without a direct reference to
			// the stub server, and the method is made accessible.
			Method where = Class.forName("stubserver.Store").getDeclaredMethod("where", String.class,
					java.util.function.Predicate.class);
			where.setAccessible(true);
			// The where method is called statically with the table name and no predicate.
			return (List<JSONObject>) where.invoke(null, table, null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
