/*
 * Exercises the device map, the track map, the full map and the point picker end to end against
 * the stub server. Each test registers a user through MapTest and, where it needs one, creates a
 * device on the server. addDevice pushes that device's positions over TCP to the net centre and
 * waits until the server reports the last one. The screens are then opened by clicks, following
 * the same path a user takes. Results are checked on screen text, on the intents the screens
 * start, and on the server's REST replies about track records, routes and points. The phone's own
 * fix comes from MapTest.setPhoneFix, and expected map positions are converted to Baidu
 * coordinates with shown.
 */
package com.prirevan.hhlt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import com.baidu.location.BDLocation;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.utils.CoordinateConvert;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.prirevan.hhlt.common.DatagramHelper;
import com.prirevan.hhlt.common.RestHelper;
import com.prirevan.hhlt.data.ShareSecurityLevel;
import com.prirevan.hhlt.models.MDevice;
import com.prirevan.hhlt.rest.HostServer;
import com.prirevan.hhlt.views.DeviceConcernerActivity;
import com.prirevan.hhlt.views.EnclosureAppsActivity;
import com.prirevan.hhlt.views.TrackRecordActivity;

/**
 * The map screen's paths that MapTest leaves out (J10, J34): the device map's "more" menu and
 * distance, the device refresh broadcast, the track map opened from outside with its saves, the
 * historical trace over a picked time range, my location and the collect-point entry.
 */
@RunWith(RobolectricTestRunner.class)
public class MapMoreTest {
	/**
	 * A REST client bound to the application context. It is created anew in setUp for each test
	 * and used by the helpers and the assertions.
	 */
	private RestHelper mRest;

	@Before
	public void setUp() {
		// A fresh stub server per test, so the server's data never carries over between tests.
		AppDriver.startServer();
		mRest = new RestHelper(RuntimeEnvironment.getApplication());
	}

	// ---- helpers ----

	/** A device of the user on the server, with the positions {lat, lng[, type]} it reported. */
	private void addDevice(int uid, String code, String name, double[]... latLngs) throws Exception {
		// Creates the device on the server, then reports each fix in the given order over a single
		// TCP connection.
		MDevice d = new MDevice();
		d.setUserId(uid);
		d.setTerminalCode(code);
		d.setNickName(name);
		d.setShareLevel(ShareSecurityLevel.OnlyMyself);
		mRest.getRestPostResult("TerminalService/AddTerminal", d);
		// DatagramHelper packets over TCP to the net centre, in order on one connection
		SocketChannel client = SocketChannel.open(new InetSocketAddress(HostServer.getNetCenterIP(),
				HostServer.getNetCenterPort()));
		for (double[] ll : latLngs) {
			BDLocation loc = new BDLocation();
			loc.setLatitude(ll[0]);
			loc.setLongitude(ll[1]);
			// A third array element, if present, sets the fix's location type (for example a
			// network fix). Otherwise the fix counts as GPS.
			loc.setLocType(ll.length > 2 ? (int) ll[2] : BDLocation.TypeGpsLocation);
			ByteBuffer buf = ByteBuffer.wrap(DatagramHelper.getLocationDataBytes(loc, code, true, null, -1));
			// A SocketChannel write may send only part of the buffer, so the loop repeats until
			// every byte of the packet is out.
			while (buf.hasRemaining()) {
				client.write(buf);
			}
		}
		client.close();
		// The last fix's latitude as Java prints it, for example 31.2400 becomes "31.24". Waiting
		// until that text appears in the owned-devices reply ensures every packet was processed.
		String last = String.valueOf(latLngs[latLngs.length - 1][0]);
		AppDriver.waitFor(() -> mRest.getRestGetResult("TerminalService/GetOwnedTerminals/" + uid).contains(last));
	}

	/** The device list, opened from the home screen, once it shows the user's devices. */
	private static Activity openDevices(Activity home) {
		// The device list loads asynchronously, so the list is returned only once its adapter has
		// at least one row.
		home.findViewById(R.id.menu1).performClick();
		Activity devices = AppDriver.next(home);
		ListView owned = (ListView) devices.findViewById(R.id.ownedDevices);
		AppDriver.waitFor(() -> owned.getAdapter() != null && owned.getAdapter().getCount() > 0);
		return devices;
	}

	/** The map of the device list's first own device. */
	private static Activity openDeviceMap(Activity devices) {
		ListView owned = (ListView) devices.findViewById(R.id.ownedDevices);
		// Builds row 0's view from the adapter and clicks it at position 0 with id 0, as a tap on
		// the first owned device would.
		owned.performItemClick(owned.getAdapter().getView(0, null, owned), 0, 0);
		return AppDriver.next(devices);
	}

	/** The item of the map's "more" menu with that text. */
	private static void moreMenu(Activity map, String item) {
		map.findViewById(R.id.btn_mapMore).performClick();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(menu).clickOnItem(indexOf(menu, item));
		AppDriver.idleFor(100);
	}

	/**
	 * Inflates each menu row and compares its item_text, so items are found by label rather than
	 * by a fixed position. An unknown label fails the test.
	 */
	private static int indexOf(AlertDialog menu, String item) {
		ListView list = menu.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (item.equals(((TextView) row.findViewById(R.id.item_text)).getText().toString())) {
				return i;
			}
		}
		throw new AssertionError("no menu item " + item);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Degrees are scaled to integer micro-degrees, for example 31.2304 becomes 31230400, and then
	 * converted from WGS84 to Baidu coordinates, the form the map itself shows.
	 */
	private static GeoPoint shown(double lat, double lng) {
		return CoordinateConvert.fromWgs84ToBaidu(new GeoPoint((int) Math.round(lat * 1e6), (int) Math.round(lng * 1e6)));
	}

	// ---- J10: the device map ----

	/** The "more" menu of an own device: each entry, and the panel's distance to the phone. */
	@Test
	public void deviceMoreMenuEntriesAndDistanceToThePhone() throws Exception {
		int uid = MapTest.register("morer");
		addDevice(uid, "1390000011", "cart", new double[] { 31.2304, 121.4737 });
		Activity map = openDeviceMap(openDevices(MapTest.loginToHome("morer")));
		// With no phone fix yet, the panel says the distance cannot be computed.
		assertEquals("距离：无法计算", text(map, R.id.terminal_distance));
		MapTest.setPhoneFix(31.2404, 121.4737);
		// The phone is put 0.01° of latitude north of the device. At about 111 km per degree that
		// is roughly 1.11 km, so the regex accepts 1.1x km.
		assertTrue(text(map, R.id.terminal_distance), text(map, R.id.terminal_distance).matches("距离：大约1\\.1\\d公里"));

		map.findViewById(R.id.btn_mapMore).performClick();
		// The device's "more" menu must offer exactly five entries.
		assertEquals(5, ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter().getCount());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		// locate: back on the device after the map moved away
		MapTest.mapView(map).getController().setCenter(new GeoPoint(39900000, 116400000));
		moreMenu(map, "定位到地图");
		// Only the latitude of the new centre is compared with the device's converted position.
		assertEquals(shown(31.2304, 121.4737).getLatitudeE6(), MapTest.mapView(map).getMapCenter().getLatitudeE6());
		moreMenu(map, "图层");
		assertNotNull(ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.grid_layer));
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		moreMenu(map, "轨迹记录");
		// assertOpened consumes each started intent, so every later check reads only the screen
		// opened by its own click.
		assertOpened(map, TrackRecordActivity.class, "Terminal", "cart");
		moreMenu(map, "围栏监控");
		assertOpened(map, EnclosureAppsActivity.class, "Initiator", "cart");
		moreMenu(map, "关注者");
		assertOpened(map, DeviceConcernerActivity.class, "Terminal", "cart");
	}

	/**
	 * Checks the class the intent targets, and reads the named serializable extra as an MDevice to
	 * compare the device's nickname.
	 */
	private static void assertOpened(Activity from, Class<?> screen, String extra, String deviceName) {
		Intent i = shadowOf(from).getNextStartedActivity();
		assertEquals(screen.getName(), i.getComponent().getClassName());
		assertEquals(deviceName, ((MDevice) i.getSerializableExtra(extra)).getNickName());
	}

	/** Broadcast 10: renaming the device on its followers' screen refreshes the open map's panel. */
	@Test
	public void renameOnFollowersScreenRefreshesTheDevicePanel() throws Exception {
		int uid = MapTest.register("renamer");
		addDevice(uid, "1390000012", "old name", new double[] { 31.2304, 121.4737 });
		Activity map = openDeviceMap(openDevices(MapTest.loginToHome("renamer")));
		assertEquals("old name", text(map, R.id.terminal_info_title));
		moreMenu(map, "关注者");
		Activity followers = AppDriver.next(map);
		followers.findViewById(R.id.btn_edit).performClick();
		AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) edit.findViewById(R.id.txt_terminalName)).setText("new name");
		edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The new name reaches the open map only through a broadcast, so the panel title is polled
		// until it changes.
		AppDriver.waitFor(() -> "new name".equals(text(map, R.id.terminal_info_title)));
	}

	/** The picker's dialog (DateTimePicker): set to the given time, then OK. */
	private static void pickTime(View field, java.util.Calendar at) {
		field.performClick();
		AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
		android.view.ViewGroup layout = (android.view.ViewGroup) shadowOf(picker).getView();
		((android.widget.DatePicker) layout.getChildAt(0)).updateDate(at.get(java.util.Calendar.YEAR),
				at.get(java.util.Calendar.MONTH), at.get(java.util.Calendar.DAY_OF_MONTH));
		android.widget.TimePicker time = (android.widget.TimePicker) layout.getChildAt(1);
		time.setCurrentHour(at.get(java.util.Calendar.HOUR_OF_DAY));
		time.setCurrentMinute(at.get(java.util.Calendar.MINUTE));
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppDriver.idleFor(100);
	}

	/**
	 * A negative count moves back in time, for example -3 gives three hours before now.
	 */
	private static java.util.Calendar hoursFromNow(int hours) {
		java.util.Calendar c = java.util.Calendar.getInstance();
		c.add(java.util.Calendar.HOUR_OF_DAY, hours);
		return c;
	}

	/**
	 * The device list's historical trace over a range picked with the date-time picker opens the
	 * track map (mode 3), whose panel shows the trace, and the trace is saved as a track record.
	 */
	@Test
	public void pickedRangeTraceSavedAsTrackRecord() throws Exception {
		int uid = MapTest.register("recorder");
		addDevice(uid, "1390000013", "jeep", new double[] { 31.2300, 121.4700 }, new double[] { 31.2400, 121.4800 });
		Activity devices = openDevices(MapTest.loginToHome("recorder"));
		ListView owned = (ListView) devices.findViewById(R.id.ownedDevices);
		owned.getAdapter().getView(0, null, owned).findViewById(R.id.menu).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // 历史轨迹
		AlertDialog history = ShadowAlertDialog.getLatestAlertDialog();
		TextView start = (TextView) history.findViewById(R.id.sel_starttime);
		TextView end = (TextView) history.findViewById(R.id.sel_endtime);
		// an end before the start is refused
		pickTime(end, hoursFromNow(-2));
		history.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppDriver.idleFor(100);
		assertEquals("结束时间必须大于开始时间", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(devices).getNextStartedActivity());

		// The refused dialog is not reused. The device menu is opened again, and fresh start and
		// end views are read from the new dialog.
		owned.getAdapter().getView(0, null, owned).findViewById(R.id.menu).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		history = ShadowAlertDialog.getLatestAlertDialog();
		start = (TextView) history.findViewById(R.id.sel_starttime);
		end = (TextView) history.findViewById(R.id.sel_endtime);
		java.util.Calendar from = hoursFromNow(-3);
		pickTime(start, from);
		pickTime(end, hoursFromNow(1));
		// The start field must show the picked time in yyyy-MM-dd HH:mm form.
		assertEquals(new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm").format(from.getTime()), start.getText().toString());
		history.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppDriver.waitFor(() -> shadowOf(devices).peekNextStartedActivity() != null);
		Intent opened = shadowOf(devices).peekNextStartedActivity();
		// The intent is only peeked, so AppDriver.next can still start it. MapType 3 is the
		// track-map mode.
		assertEquals(3, opened.getIntExtra("MapType", 0));
		Activity map = AppDriver.next(devices);
		assertEquals("jeep", text(map, R.id.track_info_title));
		// The two fixes differ by 0.01° in both latitude and longitude. That is about 1.11 km
		// north and 0.95 km east at this latitude, about 1.46 km in all, within the 1.4x range.
		assertTrue(text(map, R.id.track_line3), text(map, R.id.track_line3).matches("总长：1\\.4\\d km"));

		map.findViewById(R.id.btn_saveTrackRecord).performClick();
		AlertDialog save = ShadowAlertDialog.getLatestAlertDialog();
		save.findViewById(R.id.offline_dataType).performClick();
		// Item 1 of the type list is picked, and the record saved below must carry Type 3.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // 单车
		((EditText) save.findViewById(R.id.offline_succession_name)).setText("ride");
		save.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Saving is asynchronous, so the user's track records are polled until the name appears.
		AppDriver.waitFor(() -> mRest.getRestGetResult("OfflineService/GetTrackRecords/" + uid + "/0").contains("ride"));
		JSONObject record = new JSONArray(mRest.getRestGetResult("OfflineService/GetTrackRecords/" + uid + "/0")).getJSONObject(0);
		assertEquals(3, record.getInt("Type"));
		assertEquals(1, record.getInt("State")); // base-station fixes filtered out
		assertTrue(record.getDouble("Length") > 1.4 && record.getDouble("Length") < 1.5);
		org.json.JSONObject device = new JSONArray(mRest.getRestGetResult("TerminalService/GetOwnedTerminals/" + uid)).getJSONObject(0);
		assertEquals(device.getInt("TerminalId"), record.getInt("TerminalId"));
		// The record ends at the device's last reported time, as the server stores it.
		assertEquals(device.getJSONObject("GpsInfo").getString("LastTime"), record.getString("EndTime"));
	}

	/** The address that the map's geocoder gives for a reported position. */
	private static String addressNear(double lat, double lng) {
		// Formats the converted coordinates to five decimals in the CHINA locale, which keeps '.'
		// as the decimal mark. That is the text expected inside a saved address.
		GeoPoint p = shown(lat, lng);
		return String.format(java.util.Locale.CHINA, "北纬%.5f度东经%.5f度", p.getLatitudeE6() / 1e6, p.getLongitudeE6() / 1e6);
	}

	/**
	 * A track record opened from the device map's "more" menu shows on the track map (mode 3)
	 * with its panel and info, and is saved as a route with the addresses of its ends.
	 */
	@Test
	public void trackRecordOpenedOnTrackMapSavedAsRoute() throws Exception {
		int uid = MapTest.register("router");
		addDevice(uid, "1390000014", "bus", new double[] { 31.2300, 121.4700 }, new double[] { 31.2400, 121.4800 });
		JSONObject device = new JSONArray(mRest.getRestGetResult("TerminalService/GetOwnedTerminals/" + uid)).getJSONObject(0);
		// as the track map's SaveTrackRecordTask posts a record: the device and the time span
		JSONObject record = new JSONObject().put("UserId", uid).put("TerminalId", device.getInt("TerminalId"))
				.put("Type", 4).put("Name", "commute").put("State", 1).put("Length", 1.4)
				.put("StartTime", "2000-01-01 00:00:00").put("EndTime", device.getJSONObject("GpsInfo").getString("LastTime"));
		assertEquals("true", mRest.getRestPostResult("OfflineService/SaveTrackRecord", record.toString().getBytes()));

		Activity deviceMap = openDeviceMap(openDevices(MapTest.loginToHome("router")));
		moreMenu(deviceMap, "轨迹记录");
		Activity records = AppDriver.next(deviceMap);
		ListView list = (ListView) records.findViewById(R.id.trackRecordListView);
		// The records list fills only after refresh is pressed, and then only asynchronously.
		records.findViewById(R.id.btn_refurbish_myTrackRecord).performClick();
		AppDriver.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
		// Header views come before the data in the adapter, so the first record sits at the header
		// count.
		int row = list.getHeaderViewsCount();
		list.performItemClick(list.getAdapter().getView(row, null, list), row, 0);
		Activity map = AppDriver.next(records);
		assertEquals("bus", text(map, R.id.track_info_title));
		assertTrue(text(map, R.id.track_line3), text(map, R.id.track_line3).matches("总长：1\\.4\\d km"));
		// a record's map offers no second save as a record
		assertTrue(map.findViewById(R.id.btn_saveTrackRecord).getVisibility() != View.VISIBLE);
		// the panel's info: the record's own name
		View panel = map.findViewById(R.id.map_leftTopPanel);
		// Item 1 of the panel's menu opens the info dialog, whose name field must hold the
		// record's own name.
		panel.performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		AppDriver.idleFor(100);
		assertEquals("commute", ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.offline_info_name))
				.getText().toString());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();

		map.findViewById(R.id.btn_saveRoute).performClick();
		AppDriver.idleFor(100);
		AlertDialog save = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) save.findViewById(R.id.trackRecord_name)).setText("daily");
		save.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppDriver.waitFor(() -> mRest.getRestGetResult("RouteService/GetOwnedRoutes/" + uid).contains("daily"));
		JSONObject route = new JSONArray(mRest.getRestGetResult("RouteService/GetOwnedRoutes/" + uid)).getJSONObject(0);
		// The route's origin and destination text must contain the addresses of the trace's first
		// and last fixes.
		assertTrue(route.getString("OriginName"), route.getString("OriginName").contains(addressNear(31.2300, 121.4700)));
		assertTrue(route.getString("DestinationName"),
				route.getString("DestinationName").contains(addressNear(31.2400, 121.4800)));
	}

	/** The historical trace dialog of the device map, with the base-station filter as given. */
	private static void showTrace(Activity map, boolean gpsOnly) {
		// Without gpsOnly, item 0 of the state-filter grid is clicked so that base-station fixes
		// are included. The wait ends once track_line3 exists and the trace button's tag is
		// Boolean.TRUE.
		map.findViewById(R.id.btn_showOldHistoryTrack).performClick();
		AlertDialog history = ShadowAlertDialog.getLatestAlertDialog();
		if (!gpsOnly) {
			((GridView) history.findViewById(R.id.grid_statefilter)).performItemClick(null, 0, 0);
		}
		history.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppDriver.waitFor(() -> map.findViewById(R.id.track_line3) != null
				&& Boolean.TRUE.equals(map.findViewById(R.id.btn_showOldHistoryTrack).getTag()));
	}

	/** The device map's save-route dialog, given time to look up the addresses, then OK. */
	private JSONObject saveRoute(Activity map, int uid, String name) throws Exception {
		// The short idle gives the address lookup time to run before OK is pressed. The route is
		// then found by RouteName, because the user may already own earlier routes.
		map.findViewById(R.id.btn_saveRoute).performClick();
		AppDriver.idleFor(100);
		AlertDialog save = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) save.findViewById(R.id.trackRecord_name)).setText(name);
		save.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppDriver.waitFor(() -> mRest.getRestGetResult("RouteService/GetOwnedRoutes/" + uid).contains(name));
		JSONArray routes = new JSONArray(mRest.getRestGetResult("RouteService/GetOwnedRoutes/" + uid));
		for (int i = 0; i < routes.length(); i++) {
			if (name.equals(routes.getJSONObject(i).getString("RouteName"))) {
				return routes.getJSONObject(i);
			}
		}
		throw new AssertionError(name);
	}

	/** A second trace on the same device map is saved as a route with its own ends' addresses. */
	@Test
	public void secondTraceSavedAsRouteHasItsOwnAddresses() throws Exception {
		int uid = MapTest.register("twice");
		addDevice(uid, "1390000015", "taxi", new double[] { 31.2300, 121.4700 }, new double[] { 31.2400, 121.4800 },
				new double[] { 31.2500, 121.4900, BDLocation.TypeNetWorkLocation });
		Activity map = openDeviceMap(openDevices(MapTest.loginToHome("twice")));
		showTrace(map, true);
		JSONObject first = saveRoute(map, uid, "gps only");
		// The first route ends at the second fix, since the network fix was filtered out.
		assertTrue(first.getString("DestinationName"), first.getString("DestinationName").contains(addressNear(31.2400, 121.4800)));
		// the trace off, then all fixes: it ends at the base-station fix
		map.findViewById(R.id.btn_showOldHistoryTrack).performClick();
		showTrace(map, false);
		JSONObject second = saveRoute(map, uid, "all fixes");
		assertTrue(second.getString("OriginName"), second.getString("OriginName").contains(addressNear(31.2300, 121.4700)));
		assertTrue(second.getString("DestinationName"), second.getString("DestinationName").contains(addressNear(31.2500, 121.4900)));
	}

	// ---- J34: the full map ----

	private static com.baidu.mapapi.map.MyLocationOverlay myLocationOverlay(Activity map) {
		// Returns the first my-location overlay on the map, or null when none is attached.
		for (com.baidu.mapapi.map.Overlay o : MapTest.mapView(map).getOverlays()) {
			if (o instanceof com.baidu.mapapi.map.MyLocationOverlay) {
				return (com.baidu.mapapi.map.MyLocationOverlay) o;
			}
		}
		return null;
	}

	/** The my-location button shows the phone's fix on the map and centres it; again, hides it. */
	@Test
	public void myLocationButtonShowsAndHidesThePhonesFix() throws Exception {
		MapTest.register("finder");
		Activity map = MapTest.openFullMap("finder");
		MapTest.setPhoneFix(39.9000, 116.4000);
		// Before the button is pressed, the map has no my-location overlay.
		assertNull(myLocationOverlay(map));
		View button = map.findViewById(R.id.btn_locations);
		button.performClick();
		GeoPoint here = shown(39.9000, 116.4000);
		// The overlay's latitude is compared in degrees to within 1e-6. The map centre is compared
		// exactly, in micro-degrees.
		assertEquals(here.getLatitudeE6() / 1e6, myLocationOverlay(map).getMyLocation().latitude, 1e-6);
		assertEquals(here.getLatitudeE6(), MapTest.mapView(map).getMapCenter().getLatitudeE6());
		assertEquals(here.getLongitudeE6(), MapTest.mapView(map).getMapCenter().getLongitudeE6());
		// the overlay follows the next fix (the location client reports every 5 s)
		MapTest.setPhoneFix(39.9100, 116.4000);
		// Advancing the clock by 5 s gives the location client its next report, carrying the new
		// fix.
		AppDriver.idleFor(5000);
		assertEquals(shown(39.9100, 116.4000).getLatitudeE6() / 1e6, myLocationOverlay(map).getMyLocation().latitude, 1e-6);
		button.performClick();
		// A second press removes the overlay altogether.
		assertNull(myLocationOverlay(map));
	}

	/** Collect a point: a long press on the picker, its address, then the POI saved and shared. */
	@Test
	public void collectPointSavesThePickedPlaceAndOpensItsSharing() throws Exception {
		int uid = MapTest.register("collector");
		Activity map = MapTest.openFullMap("collector");
		map.findViewById(R.id.btn_mapCollectPoint).performClick();
		Activity picker = AppDriver.next(map);
		MapView mv = (MapView) picker.findViewById(R.id.bmapView);
		// A long press is simulated as a down event, 1.5 s of idle time, then an up event at the
		// same point. Both events share the down time t, so they form one gesture.
		long t = android.os.SystemClock.uptimeMillis();
		mv.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 120, 140, 0));
		AppDriver.idleFor(1500);
		mv.dispatchTouchEvent(android.view.MotionEvent.obtain(t, android.os.SystemClock.uptimeMillis(),
				android.view.MotionEvent.ACTION_UP, 120, 140, 0));
		AppDriver.idleFor(100);
		TextView bubble = (TextView) picker.findViewById(R.id.map_bubbleText);
		assertEquals("点击分享", bubble.getText().toString());
		((View) bubble.getParent()).performClick();
		AppDriver.idleFor(100);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // 解析地址后分享
		// The address is resolved asynchronously, so the test waits for the share dialog's address
		// field to appear.
		AppDriver.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.txt_address) != null);
		AlertDialog share = ShadowAlertDialog.getLatestAlertDialog();
		// The name field must start with the picker's default place name.
		assertEquals("在这里", ((EditText) share.findViewById(R.id.txt_poiName)).getText().toString());
		((EditText) share.findViewById(R.id.txt_poiName)).setText("meeting point");
		share.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Peeking leaves the sharing intent queued for the checks below. By the time it appears,
		// the point has been saved on the server.
		AppDriver.waitFor(() -> shadowOf(picker).peekNextStartedActivity() != null);

		JSONObject poi = new JSONArray(mRest.getRestGetResult("PoiService/GetMyPoi/" + uid)).getJSONObject(0);
		assertEquals("meeting point", poi.getString("PoiName"));
		// The saved address must contain the point's own stored coordinates, formatted the same
		// way as in addressNear.
		assertTrue(poi.getString("PoiAddress"), poi.getString("PoiAddress").contains(
				String.format(java.util.Locale.CHINA, "北纬%.5f度东经%.5f度", poi.getDouble("PoiLat"), poi.getDouble("PoiLng"))));
		Intent sharing = shadowOf(picker).getNextStartedActivity();
		assertEquals(com.prirevan.hhlt.views.SharePoiTabActivity.class.getName(), sharing.getComponent().getClassName());
		assertEquals(poi.getInt("PoiId"), sharing.getIntExtra("PoiId", 0));
		// The sharing screen receives the new PoiId and a DoIt extra of "PUT".
		assertEquals("PUT", sharing.getStringExtra("DoIt"));
	}
}
