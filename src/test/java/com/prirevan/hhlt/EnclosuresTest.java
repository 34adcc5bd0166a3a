/*
 * Drives the app end to end under Robolectric against the stub server to check that enclosures are
 * drawn, stored, listed and shown, and that their device monitors fire and can be managed. Each
 * test starts the server, registers a user over REST, logs in with LoginTask and opens the
 * enclosure screen from the home tile. It then clicks through the real dialogs and screens. The
 * server state is checked through the same REST paths the app uses, and location packets reach the
 * net centre over a raw socket. Most helpers wait on toasts or adapter counts, because list loads
 * and saves finish asynchronously.
 */
package com.prirevan.hhlt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.OutputStream;
import java.net.Socket;
import java.util.List;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import com.baidu.location.BDLocation;
import com.baidu.mapapi.map.MapView;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.prirevan.hhlt.common.CodeUtils;
import com.prirevan.hhlt.common.DatagramHelper;
import com.prirevan.hhlt.common.LoginTask;
import com.prirevan.hhlt.common.MapHelper;
import com.prirevan.hhlt.common.RestHelper;
import com.prirevan.hhlt.models.MDevice;
import com.prirevan.hhlt.models.MEnclosure;
import com.prirevan.hhlt.models.MUser;
import com.prirevan.hhlt.rest.HostServer;
import com.prirevan.hhlt.views.BaiduMapActivity;
import com.prirevan.hhlt.views.BindEnclosureAppsActivity;
import com.prirevan.hhlt.views.EnclosureActivity;
import com.prirevan.hhlt.views.EnclosureAppsActivity;

/**
 * Enclosures and their monitors (J24, J25), from the app's start against the stub server: an
 * enclosure drawn on the map is kept, listed and shown; a device bound to it is monitored, and a
 * location packet inside it becomes the owner's message; monitors are disabled, edited, deleted.
 */
@RunWith(RobolectricTestRunner.class)
public class EnclosuresTest {

	/** J24: draw a circle on the map; it is kept on the server with its shape, and listed. */
	@Test
	public void drawCircleEnclosureKeepsAndListsIt() {
		Activity enclosures = loggedInEnclosures("alice");
		drawCircle(enclosures, "Home", 20);

		// Reads straight from the server rather than from the list. This proves the enclosure was
		// persisted, and that the coordinates string the list adapter holds is the one the server
		// stored.
		JSONArray kept = json("EnclosureService/GetOwnedEnclosures/" + uid(enclosures));
		assertEquals(1, kept.length());
		assertEquals("Home", kept.optJSONObject(0).optString("EnclosureName"));
		// A circle is expected to be stored with ShapeType 2.
		assertEquals(2, kept.optJSONObject(0).optInt("ShapeType"));
		assertEquals(listed(enclosures).getCoordinates(), kept.optJSONObject(0).optString("Coordinates"));
		assertTrue(AppDriver.screenText(enclosures).contains("Home"));
	}

	/** A circle of more than 2147 m keeps its radius (an int of micro-metres would overflow). */
	@Test
	public void aWideCircleKeepsItsRadius() {
		Activity enclosures = loggedInEnclosures("dora");
		drawCircle(enclosures, "Lake", 40, 10);
		// The decoded coordinate list carries the centre in point 0 and the radius in point 1's
		// latitude field. Dividing by 1E3 gives metres, so a radius in (2148, 100000) shows that
		// the value neither wrapped past the int range nor came out absurdly large. Zoom level 10
		// makes the 40-pixel drag span kilometres.
		List<GeoPoint> points = CodeUtils.decodelinearCoordinates(listed(enclosures).getCoordinates());
		double radius = points.get(1).getLatitudeE6() / 1E3;
		assertTrue("radius " + radius, radius > 2148 && radius < 100000);
	}

	/**
	 * J24: an enclosure drawn on one install is listed on a new install of the same user with the
	 * device it monitors, and opens on the map from the list with that device.
	 */
	@Test
	public void enclosureFromTheServerShowsOnMapWithItsMonitoredDevice() throws Exception {
		Activity first = loggedInEnclosures("bob");
		drawCircle(first, "School", 20);
		addDevice(first, "1390000001", "Bike");
		bindFirstDevice(first);
		GeoPoint centre = centreOf(first);
		// The first packet places the device 0.1 degrees north of the centre, outside the circle,
		// so it has a known location that the map can later draw.
		sendPacket("1390000001", centre.getLatitudeE6() / 1E6 + 0.1, centre.getLongitudeE6() / 1E6);

		// Clearing the local database stands in for a new install: everything listed after this
		// has to come back from the server.
		AppDriver.dropDatabase();
		Activity enclosures = openEnclosures("bob");
		ListView list = (ListView) enclosures.findViewById(R.id.enclosure_list);
		AppDriver.waitFor(() -> list.getAdapter().getCount() == 1);
		assertEquals("Bike", rowText(list, 0, R.id.enclosureItem_devices));
		list.performItemClick(null, 0, 0);
		Activity map = AppDriver.next(enclosures);
		assertTrue(map instanceof BaiduMapActivity);
		assertEquals("School", ((TextView) map.findViewById(R.id.txtEnclosureName)).getText().toString());
		// The overlay manager is read by reflection and may still be null while the map loads. The
		// wait holds until it exists and carries exactly the one bound device.
		AppDriver.waitFor(() -> field(map, "mDeviceOverlayManager") != null
				&& ((com.prirevan.hhlt.map.DeviceOverlayManager) field(map, "mDeviceOverlayManager")).getPoints().size() == 1);
	}

	/**
	 * J25 and the stub server: a bound locator entering the circle, where the map draws its GPS
	 * point, becomes the owner's enter message.
	 */
	@Test
	public void boundDeviceEnteringCircleGivesOwnerEnterMessage() throws Exception {
		Activity enclosures = loggedInEnclosures("carol");
		drawCircle(enclosures, "Office", 5);
		addDevice(enclosures, "1390000002", "Van");
		Activity apps = bindFirstDevice(enclosures);
		// the bind screen's default is a leave monitor; make it an enter monitor through the edit dialog
		editFirstMonitor(apps, 1, 0);
		GeoPoint centre = centreOf(enclosures);
		int me = uid(enclosures);
		// An outside point first: the test expects no message here. This establishes the device as
		// outside, so that the next packet is a crossing into the circle.
		sendPacket("1390000002", centre.getLatitudeE6() / 1E6 + 0.1, centre.getLongitudeE6() / 1E6);
		assertEquals(0, json("MessageService/GetMessagesByReceiverId/" + me + "/0").length());
		// The circle centre is stored in the map's own coordinates, so the GPS point that lands on
		// it has to be found by inverting the app's conversion.
		double[] gps = gpsDrawnAt(centre);
		sendPacket("1390000002", gps[0], gps[1]);
		JSONArray messages = json("MessageService/GetMessagesByReceiverId/" + me + "/0");
		assertEquals(1, messages.length());
		JSONObject m = messages.getJSONObject(0);
		assertEquals(com.prirevan.hhlt.data.MessageType.EnclosureIn.getId(), m.optInt("Type"));
		assertTrue(m.optString("Content"), m.optString("Content").contains("Van") && m.optString("Content").contains("Office"));
		// the monitor is done: its row says so after a refresh
		apps.findViewById(R.id.btnRefresh).performClick();
		ListView lv = (ListView) apps.findViewById(R.id.lvMain);
		// The row text only changes after the list is reloaded, so the wait polls the fresh row
		// view after the refresh click.
		AppDriver.waitFor(() -> rowText(lv, 0, R.id.txtValidity).startsWith("监控完成"));
	}

	/**
	 * J25: a monitor is disabled, its time span edited (the row follows; a cross mode picked in
	 * an edit left with Back is undone), and deleted.
	 */
	@Test
	public void monitorIsDisabledEditedAndDeleted() throws Exception {
		Activity enclosures = loggedInEnclosures("dave");
		drawCircle(enclosures, "Park", 20);
		addDevice(enclosures, "1390000003", "Dog");
		Activity apps = bindFirstDevice(enclosures);
		ListView lv = (ListView) apps.findViewById(R.id.lvMain);
		// The monitor's id is taken from the server listing for this enclosure and user. The later
		// checks can then query that monitor directly.
		int appId = json("EnclosureService/GetEnclosureAppsOfEnclosure/" + centreId(enclosures) + "/" + uid(enclosures))
				.getJSONObject(0).getInt("AppId");
		// A newly bound monitor is expected to show the one-day span.
		assertEquals("一天", rowText(lv, 0, R.id.txtTimeSpan));

		rowMenu(lv, 0, 0); // 停用
		// Both the toast and a changed validity text are awaited, so the assertion on the server's
		// IsValid flag runs only after the list has reloaded.
		AppDriver.waitFor(() -> "围栏监控停用成功".equals(ShadowToast.getTextOfLatestToast())
				&& !rowText(lv, 0, R.id.txtValidity).equals("监控中"));
		assertFalse(app(appId).getBoolean("IsValid"));

		rowMenu(lv, 0, 1);
		AlertDialog left = ShadowAlertDialog.getLatestAlertDialog();
		((GridView) left.findViewById(R.id.gridCrossMode)).performItemClick(null, 1, 0); // 进入提醒
		// Cancelling the edit dialog after picking a cross mode must leave the row's mode label as
		// it was, the leave label.
		left.cancel();
		AppDriver.idleFor(100);
		assertTrue(rowText(lv, 0, R.id.txtAppName).endsWith("[离开提醒]"));

		editFirstMonitor(apps, 0, 2); // 一月
		assertEquals("一月", rowText(lv, 0, R.id.txtTimeSpan));
		assertEquals(com.prirevan.hhlt.data.EnclosureAppTimeSpan.OneMonth.getId(), app(appId).getInt("AppTimeSpan"));

		rowMenu(lv, 0, 2); // 删除
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppDriver.waitFor(() -> lv.getAdapter().getCount() == 0);
		assertEquals("围栏监控删除成功", ShadowToast.getTextOfLatestToast());
		// After deletion the server is expected to answer the by-id query with an empty body.
		assertEquals("", new RestHelper(apps).getRestGetResult("EnclosureService/GetEnclosureAppsById/" + appId).trim());
	}

	/** An enclosure without a name is refused before the map opens. */
	@Test
	public void enclosureWithoutNameIsRefused() {
		Activity enclosures = loggedInEnclosures("erin");
		enclosures.findViewById(R.id.enclosure_btnAdd).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		AlertDialog add = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) add.findViewById(R.id.txtName)).setText("  ");
		add.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppDriver.idleFor(100);
		assertEquals("请输入围栏名称", ShadowToast.getTextOfLatestToast());
		// No map intent was queued, which shows the refusal came before the draw screen.
		assertNull(shadowOf(enclosures).getNextStartedActivity());
	}

	// ---- helpers ----

	private static void register(String name, String pwd) {
		// State "1" matches what the registration screen sends. The reply must carry a UserId
		// field, or the user was not created.
		MUser u = new MUser();
		u.setUserNickName(name);
		u.setUserPassword(pwd);
		u.setUserState("1"); // as RegisterActivity sends it
		String reply = new RestHelper(RuntimeEnvironment.getApplication()).getRestPostResult("UserService/RegisterUser", u);
		assertTrue(reply, reply.contains("\"UserId\""));
	}

	/** A registered user logged in through the app's LoginTask; the enclosure screen from the home tile. */
	private static Activity loggedInEnclosures(String name) {
		// Each test starts the server itself, so users and enclosures never leak between tests.
		AppDriver.startServer();
		register(name, "pw1");
		return openEnclosures(name);
	}

	private static Activity openEnclosures(String name) {
		Activity home = AppDriver.launchToHome();
		// Runs the app's own login task and blocks until it finishes, so the logged-in user id is
		// stored before any screen reads it.
		LoginTask task = new LoginTask(home, name, "pw1", null);
		task.execute();
		AppDriver.waitFor(() -> task.getStatus() == AsyncTask.Status.FINISHED);
		// Drains every activity the login queued, so that AppDriver.next afterwards picks up the
		// enclosure screen and not a leftover.
		while (shadowOf(home).getNextStartedActivity() != null) {
			// screens the login asked for
		}
		home.findViewById(R.id.menu11).performClick();
		Activity enclosures = AppDriver.next(home);
		assertTrue(enclosures instanceof EnclosureActivity);
		ListView list = (ListView) enclosures.findViewById(R.id.enclosure_list);
		// The adapter is set once the list's first load completes. Until then, row and count
		// lookups would fail.
		AppDriver.waitFor(() -> list.getAdapter() != null);
		return enclosures;
	}

	private static int uid(Activity a) {
		return com.prirevan.hhlt.data.UserHelper.getLoginedUserId(a);
	}

	private static JSONArray json(String path) {
		try {
			// Any network or parse failure becomes an assertion error tagged with the path, so a
			// bad server reply fails the test with its query in view.
			return new JSONArray(new RestHelper(RuntimeEnvironment.getApplication()).getRestGetResult(path));
		} catch (Exception e) {
			throw new AssertionError(path, e);
		}
	}

	/** Add → circle → name → the map in draw mode; returns the map. */
	private static Activity openDrawMap(Activity enclosures, String name) {
		enclosures.findViewById(R.id.enclosure_btnAdd).performClick();
		// Item 1 of the shape menu is the circle. The name-check test uses item 0.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		AlertDialog add = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) add.findViewById(R.id.txtName)).setText(name);
		add.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppDriver.idleFor(100);
		// The map is only queued as an intent; AppDriver.start has to create it before it can be
		// driven.
		Intent intent = shadowOf(enclosures).getNextStartedActivity();
		assertNotNull("no map was started", intent);
		Activity map = AppDriver.start(intent);
		assertTrue(map instanceof BaiduMapActivity);
		return map;
	}

	/** Draws a circle (centre, then a point dx pixels to its right) and confirms it; waits until it is listed. */
	private static void drawCircle(Activity enclosures, String name, int dx) {
		drawCircle(enclosures, name, dx, 0);
	}

	/** The same at the given zoom level (0 keeps the map's own). */
	private static void drawCircle(Activity enclosures, String name, int dx, int zoom) {
		Activity map = openDrawMap(enclosures, name);
		MapView mapView = find(map.getWindow().getDecorView(), MapView.class);
		if (zoom > 0) {
			mapView.getController().setZoom(zoom);
		}
		// The first long press sets the centre in the middle of the map view, and the second sets
		// the rim dx pixels to its right. At the default zoom, dx of 5 to 20 pixels gives a small
		// circle, and at zoom 10 a 40-pixel drag gives kilometres.
		int x = mapView.getWidth() / 2, y = mapView.getHeight() / 2;
		longPress(mapView, x, y);
		longPress(mapView, x + dx, y);
		View ok = map.findViewById(R.id.btnOk);
		// The OK button only becomes visible once both points are set, so this checks that the two
		// presses were taken as a complete circle.
		assertEquals(View.VISIBLE, ok.getVisibility());
		ok.performClick();
		// Confirming finishes the map. The new enclosure then appears only after the enclosure
		// list reloads, which the wait below covers.
		assertTrue(map.isFinishing());
		ListView list = (ListView) enclosures.findViewById(R.id.enclosure_list);
		AppDriver.waitFor(() -> list.getAdapter() != null && AppDriver.screenText(enclosures).contains(name));
	}

	private static void addDevice(Activity a, String code, String name) {
		MDevice d = new MDevice();
		d.setUserId(uid(a));
		d.setTerminalCode(code);
		d.setNickName(name);
		// The server is expected to reply "1" to a successful add.
		assertEquals("1", new RestHelper(a).getRestPostResult("TerminalService/AddTerminal", d).trim());
	}

	/** The list row's menu → 围栏监控 → 添加 → first owned device → 保存; returns the monitors screen listing it. */
	private static Activity bindFirstDevice(Activity enclosures) {
		ListView list = (ListView) enclosures.findViewById(R.id.enclosure_list);
		// Row views are built fresh from the adapter so their buttons can be clicked without a
		// laid-out list. Item 1 of the row menu opens the monitors screen.
		list.getAdapter().getView(0, null, list).findViewById(R.id.enclosureItem_menuButton).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Activity apps = AppDriver.next(enclosures);
		assertTrue(apps instanceof EnclosureAppsActivity);
		ListView lv = (ListView) apps.findViewById(R.id.lvMain);
		AppDriver.waitFor(() -> lv.getAdapter() != null);
		apps.findViewById(R.id.btnBind).performClick();
		Activity bind = AppDriver.next(apps);
		assertTrue(bind instanceof BindEnclosureAppsActivity);
		GridView owned = (GridView) bind.findViewById(R.id.gridTarget1);
		// Waits until the owned-device grid holds exactly the one device the test added, then
		// picks it as the target.
		AppDriver.waitFor(() -> owned.getAdapter() != null && owned.getAdapter().getCount() == 1);
		owned.performItemClick(null, 0, 0);
		bind.findViewById(R.id.btnSubmit).performClick();
		// Saving asks for confirmation. After the success toast, the monitors list must reload to
		// one row before the screen is returned.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppDriver.waitFor(() -> "围栏监控保存成功".equals(ShadowToast.getTextOfLatestToast()));
		AppDriver.waitFor(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == 1);
		return apps;
	}

	/** The first monitor's menu → 编辑: picks a cross mode and a time span (grid positions) and confirms. */
	private static void editFirstMonitor(Activity apps, int crossMode, int timeSpan) {
		ListView lv = (ListView) apps.findViewById(R.id.lvMain);
		rowMenu(lv, 0, 1);
		AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();
		((GridView) edit.findViewById(R.id.gridCrossMode)).performItemClick(null, crossMode, 0);
		((GridView) edit.findViewById(R.id.gridTimeSpan)).performItemClick(null, timeSpan, 0);
		edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppDriver.waitFor(() -> "围栏监控编辑成功".equals(ShadowToast.getTextOfLatestToast()));
	}

	/** Opens the menu of a monitor row and picks an item (0 enable/disable, 1 edit, 2 delete). */
	private static void rowMenu(ListView lv, int row, int item) {
		lv.getAdapter().getView(row, null, lv).findViewById(R.id.btnMenu).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		// The short idle lets the chosen menu action start before the caller inspects dialogs or
		// toasts.
		AppDriver.idleFor(100);
	}

	private static String rowText(ListView lv, int row, int id) {
		return ((TextView) lv.getAdapter().getView(row, null, lv).findViewById(id)).getText().toString();
	}

	private static JSONObject app(int appId) throws Exception {
		return new JSONObject(new RestHelper(RuntimeEnvironment.getApplication())
				.getRestGetResult("EnclosureService/GetEnclosureAppsById/" + appId));
	}

	/** The first enclosure of the list. */
	private static MEnclosure listed(Activity enclosures) {
		return (MEnclosure) ((ListView) enclosures.findViewById(R.id.enclosure_list)).getAdapter().getItem(0);
	}

	/** The centre of the first listed circle. */
	private static GeoPoint centreOf(Activity a) {
		return CodeUtils.decodelinearCoordinates(listed(a).getCoordinates()).get(0);
	}

	private static int centreId(Activity a) {
		return listed(a).getEnclosureId();
	}

	/** The GPS point that the map draws at the given point (MapHelper.convertWgs84ToBaidu, inverted step by step). */
	private static double[] gpsDrawnAt(GeoPoint target) {
		// Iterates towards the GPS point. Each round converts the current guess to map coordinates
		// and moves the guess by the remaining error. Since the conversion's offset changes little
		// over such a short distance, the first round removes almost all of it, and three rounds
		// bring the result within the rounding of the E6 values.
		double lat = target.getLatitudeE6() / 1E6, lng = target.getLongitudeE6() / 1E6;
		for (int i = 0; i < 3; i++) {
			GeoPoint p = MapHelper.convertWgs84ToBaidu(lat, lng);
			lat += (target.getLatitudeE6() - p.getLatitudeE6()) / 1E6;
			lng += (target.getLongitudeE6() - p.getLongitudeE6()) / 1E6;
		}
		return new double[] { lat, lng };
	}

	/** A GPS location packet of the device, as the app builds it, sent to the net centre; waits until it is stored. */
	private static void sendPacket(String code, double lat, double lng) throws Exception {
		BDLocation loc = new BDLocation();
		loc.setLatitude(lat);
		loc.setLongitude(lng);
		loc.setLocType(BDLocation.TypeGpsLocation);
		// The packet is built by the app's own datagram helper and marked as a GPS fix, so the
		// server parses it the same way as a device report.
		byte[] packet = DatagramHelper.getLocationDataBytes(loc, code, true, new byte[1], -1);
		Socket s = new Socket(HostServer.getNetCenterIP(), HostServer.getNetCenterPort());
		OutputStream out = s.getOutputStream();
		out.write(packet);
		out.flush();
		s.close();
		// There is no acknowledgement on the socket. The fixed pause gives the server time to
		// store the location and evaluate monitors before the caller queries messages.
		Thread.sleep(500);
	}

	private static Object field(Object o, String name) {
		try {
			// The field is always looked up on BaiduMapActivity, whatever the class of o is.
			// Reflective failures become unchecked exceptions so the lambdas calling this can use
			// it.
			java.lang.reflect.Field f = BaiduMapActivity.class.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(o);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void longPress(View v, int x, int y) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// Holding past the long-press and tap timeouts, plus a margin, makes the map see a long
		// press rather than a tap. The up event reuses the down time so both belong to one
		// gesture.
		AppDriver.idleFor(ViewConfiguration.getLongPressTimeout() + ViewConfiguration.getTapTimeout() + 100);
		v.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
		AppDriver.idleFor(100);
	}

	private static <T> T find(View v, Class<T> type) {
		// Depth-first search through the view tree. It returns the first match in pre-order, or
		// null when no view of the type exists.
		if (type.isInstance(v)) {
			return type.cast(v);
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T t = find(((ViewGroup) v).getChildAt(i), type);
				if (t != null) {
					return t;
				}
			}
		}
		return null;
	}
}
