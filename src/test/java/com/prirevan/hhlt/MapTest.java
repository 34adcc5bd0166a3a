/*
 * Drives the app's map screens end to end under Robolectric, against the server that AppDriver
 * starts. Helpers register users and add devices and POIs through RestHelper, and they send device
 * positions over TCP to the net centre. Each test then walks from the app's start through login to
 * a map activity and inspects its MapView overlays, dialogs, toasts and started intents. Expected
 * map positions are computed with CoordinateConvert.fromWgs84ToBaidu, so they match what the map
 * draws. Server writes and map updates arrive asynchronously, so checks on them poll with
 * AppDriver.waitFor or pause with idleFor.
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
import java.util.ArrayList;
import java.util.List;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.content.Intent;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import com.baidu.location.BDLocation;
import com.baidu.mapapi.map.Geometry;
import com.baidu.mapapi.map.Graphic;
import com.baidu.mapapi.map.GraphicsOverlay;
import com.baidu.mapapi.map.ItemizedOverlay;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.map.OverlayItem;
import com.baidu.mapapi.utils.CoordinateConvert;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.prirevan.hhlt.common.DatagramHelper;
import com.prirevan.hhlt.common.LoginTask;
import com.prirevan.hhlt.common.RestHelper;
import com.prirevan.hhlt.data.ShareSecurityLevel;
import com.prirevan.hhlt.models.MDevice;
import com.prirevan.hhlt.models.MPoi;
import com.prirevan.hhlt.models.MUser;
import com.prirevan.hhlt.rest.HostServer;
import com.prirevan.hhlt.views.BaiduMapActivity;
import com.prirevan.hhlt.views.PoiMapActivity;
import com.prirevan.hhlt.views.RouteDrawRouteMapActivity;

/**
 * The map screen (J10, J34): the full map, the device map with its recent path, and saving my
 * location as a POI, driven from the app's start against the stub server.
 */
@RunWith(RobolectricTestRunner.class)
public class MapTest {
	/**
	 * The Robolectric application; it is used only to build mRest.
	 */
	private Context mApp;
	/**
	 * Seeds and reads server data directly, without the UI, for the instance helpers and the
	 * assertions.
	 */
	private RestHelper mRest;

	@Before
	public void setUp() {
		// Must come first: every REST call, socket connection and login in the helpers talks to
		// this server.
		AppDriver.startServer();
		mApp = RuntimeEnvironment.getApplication();
		mRest = new RestHelper(mApp);
	}

	// ---- helpers ----

	/** Registers a user through the server's UserService/RegisterUser and returns its id. */
	static int register(String name) throws Exception {
		MUser u = new MUser();
		u.setUserNickName(name);
		// The same fixed password that loginToHome sends, so users made here can log in only
		// through that helper.
		u.setUserPassword("pw123456");
		u.setUserState("1"); // as RegisterActivity sends it
		String reply = new RestHelper(RuntimeEnvironment.getApplication()).getRestPostResult("UserService/RegisterUser", u);
		// A reply without UserId makes getInt throw, which fails the calling test at setup rather
		// than later.
		return new org.json.JSONObject(reply).getInt("UserId");
	}

	/** From the app's start to the home screen of the logged-in user (LoginTask). */
	static Activity loginToHome(String name) {
		Activity guestHome = AppDriver.launchToHome();
		// getNextStartedActivity removes one pending intent per call, so this empty loop drains
		// the queue. Otherwise the waitFor below would see an old intent at once instead of the
		// login's home screen.
		while (shadowOf(guestHome).getNextStartedActivity() != null) {
			// screens the guest's home opened on its own (the upgrade help)
		}
		new LoginTask(guestHome, name, "pw123456", null).execute();
		// peek leaves the intent in place for AppDriver.next to consume.
		AppDriver.waitFor(() -> shadowOf(guestHome).peekNextStartedActivity() != null);
		Activity home = AppDriver.next(guestHome);
		// Drained again so that callers see only the intents their own clicks start.
		while (shadowOf(home).getNextStartedActivity() != null) {
			// the same for the user's home
		}
		return home;
	}

	/** A device of the user on the server; returns its id. */
	private int addDevice(int uid, String code, String name) throws Exception {
		MDevice d = new MDevice();
		d.setUserId(uid);
		d.setTerminalCode(code);
		d.setNickName(name);
		d.setShareLevel(ShareSecurityLevel.OnlyMyself);
		// The add reply is ignored; the id is read back from the owned list instead.
		mRest.getRestPostResult("TerminalService/AddTerminal", d);
		JSONArray owned = new JSONArray(mRest.getRestGetResult("TerminalService/GetOwnedTerminals/" + uid));
		// Takes the last entry, so this relies on the new device being listed last; an empty list
		// makes getJSONObject(-1) throw.
		return owned.getJSONObject(owned.length() - 1).getInt("TerminalId");
	}

	/**
	 * Sends the device's positions {lat, lng[, location type]} as the app does: DatagramHelper
	 * packets over TCP to the net centre, in order on one connection.
	 */
	private void sendPackets(String code, double[]... latLngs) throws Exception {
		// One connection carries all packets, so the server receives them in the order given.
		SocketChannel client = SocketChannel.open(new InetSocketAddress(HostServer.getNetCenterIP(),
				HostServer.getNetCenterPort()));
		for (double[] ll : latLngs) {
			BDLocation loc = new BDLocation();
			loc.setLatitude(ll[0]);
			loc.setLongitude(ll[1]);
			// An optional third element is cast to int as the location type. For example, {31.235,
			// 121.475, BDLocation.TypeNetWorkLocation} is a network fix, while two elements give a
			// GPS fix.
			loc.setLocType(ll.length > 2 ? (int) ll[2] : BDLocation.TypeGpsLocation);
			ByteBuffer buf = ByteBuffer.wrap(DatagramHelper.getLocationDataBytes(loc, code, true, null, -1));
			// A channel write may send only part of the buffer, so it loops until the whole packet
			// is written.
			while (buf.hasRemaining()) {
				client.write(buf);
			}
		}
		client.close();
	}

	/** A POI of the user on the server. */
	private void addPoi(int uid, String name, double lat, double lng) {
		MPoi p = new MPoi();
		p.setCreatorId(uid);
		p.setPoiName(name);
		p.setPoiLat(lat);
		p.setPoiLng(lng);
		// The address is just the name, since these tests never check it.
		p.setPoiAddress(name);
		mRest.getRestPostResult("PoiService/AddPoi", p);
	}

	/** The phone's GPS reports this position (WGS84), as the location stand-in reads it. */
	static void setPhoneFix(double lat, double lng) {
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		Location loc = new Location(LocationManager.GPS_PROVIDER);
		loc.setLatitude(lat);
		loc.setLongitude(lng);
		loc.setTime(System.currentTimeMillis());
		shadowOf(lm).simulateLocation(loc);
		// Idling lets the app's location listener receive the simulated fix before the caller
		// clicks anything.
		AppDriver.idleFor(100);
	}

	/** The POIs that the server holds for the user. */
	private JSONArray serverPois(int uid) throws Exception {
		return new JSONArray(mRest.getRestGetResult("PoiService/GetMyPoi/" + uid));
	}

	/** Opens the full map from the home screen of a freshly logged-in user. */
	static Activity openFullMap(String user) {
		Activity home = loginToHome(user);
		// menu6 opens the full map; AppDriver.next returns the activity the home screen started.
		home.findViewById(R.id.menu6).performClick();
		return AppDriver.next(home);
	}

	/** The map's "save my location" button, then the given item of its menu. */
	private static void saveLocationAs(Activity map, int item) {
		map.findViewById(R.id.btn_saveLocation).performClick();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		// In the tests, item 0 saves the fix as a POI and item 1 as a track record.
		shadowOf(menu).clickOnItem(item);
	}

	/** Fills the add-POI dialog that PoiManager.addPoi shows and presses OK. */
	private static void nameNewPoi(String name) {
		// The add dialog appears asynchronously. Requiring the txt_poiName field keeps this from
		// grabbing an earlier dialog, such as the save menu.
		AppDriver.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.txt_poiName) != null);
		AlertDialog add = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) add.findViewById(R.id.txt_poiName)).setText(name);
		add.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/** The polylines drawn on the map, as their points. */
	private static List<GeoPoint[]> polylines(Activity map) {
		List<GeoPoint[]> lines = new ArrayList<GeoPoint[]>();
		// Only polyline graphics on GraphicsOverlays count. The list follows overlay order, and
		// the tests read get(0) as the device's path.
		for (Overlay o : mapView(map).getOverlays()) {
			if (o instanceof GraphicsOverlay) {
				for (Graphic g : ((GraphicsOverlay) o).getAllGraphics()) {
					if (g.getGeometry().getType() == Geometry.TYPE_POLYLINE) {
						lines.add(g.getGeometry().getPoints());
					}
				}
			}
		}
		return lines;
	}

	/** From the home screen through the device list to the map of its first own device. */
	private Activity openDeviceMap(Activity home) {
		home.findViewById(R.id.menu1).performClick();
		Activity devices = AppDriver.next(home);
		ListView owned = (ListView) devices.findViewById(R.id.ownedDevices);
		// The adapter fills after the server replies, so it waits for a row before clicking row 0.
		AppDriver.waitFor(() -> owned.getAdapter() != null && owned.getAdapter().getCount() > 0);
		// The row view is built fresh from the adapter and clicked as position 0 with id 0.
		owned.performItemClick(owned.getAdapter().getView(0, null, owned), 0, 0);
		return AppDriver.next(devices);
	}

	static MapView mapView(Activity map) {
		return (MapView) map.findViewById(R.id.bmapView);
	}

	/** Every marker on the map's item overlays. */
	private static List<OverlayItem> markers(Activity map) {
		List<OverlayItem> items = new ArrayList<OverlayItem>();
		for (Overlay o : mapView(map).getOverlays()) {
			if (o instanceof ItemizedOverlay) {
				// A wildcard cast, since item overlays on the map may hold different item types.
				items.addAll(((ItemizedOverlay<?>) o).getAllItem());
			}
		}
		return items;
	}

	/** The route of the guidance drawn on the map, or null. */
	private static com.baidu.mapapi.search.MKRoute routeGuide(Activity map) {
		for (Overlay o : mapView(map).getOverlays()) {
			// Reads the overlay's mRoute list directly and returns the first route of the first
			// non-empty RouteOverlay.
			if (o instanceof com.baidu.mapapi.map.RouteOverlay && !((com.baidu.mapapi.map.RouteOverlay) o).mRoute.isEmpty()) {
				return ((com.baidu.mapapi.map.RouteOverlay) o).mRoute.get(0);
			}
		}
		return null;
	}

	/** The map's marker with that title, or null. */
	private static OverlayItem marker(Activity map, String title) {
		for (OverlayItem i : markers(map)) {
			// title.equals skips items with a null title; the first match wins.
			if (title.equals(i.getTitle())) {
				return i;
			}
		}
		return null;
	}

	// ---- J34: the full map ----

	@Test
	public void fullMapShowsTheUsersDevicesAndPois() throws Exception {
		int uid = register("mapuser");
		addDevice(uid, "1380013800", "car");
		sendPackets("1380013800", new double[] { 31.2304, 121.4737 });
		addPoi(uid, "office", 31.2400, 121.5000);
		// A POI of another user, which must not appear on this user's map.
		addPoi(register("someone"), "elsewhere", 30.0, 120.0);

		Activity home = loginToHome("mapuser");
		home.findViewById(R.id.menu6).performClick();
		Activity map = AppDriver.next(home);
		assertTrue(map instanceof BaiduMapActivity);
		// POIs show as soon as the map loads, but devices appear only after the sync below.
		AppDriver.waitFor(() -> marker(map, "office") != null);
		// The home screen's user sync (every 20 s) tells the open map that the devices changed.
		AppDriver.idleFor(20000);
		AppDriver.waitFor(() -> marker(map, "car") != null);
		assertNull(marker(map, "elsewhere"));
		// A GPS locator's position is drawn converted to map coordinates.
		assertEquals(CoordinateConvert.fromWgs84ToBaidu(new GeoPoint(31230400, 121473700)).getLatitudeE6(),
				marker(map, "car").getPoint().getLatitudeE6());
	}

	@Test
	public void saveMyLocationAsPoi() throws Exception {
		int uid = register("saver");
		Activity map = openFullMap("saver");
		setPhoneFix(39.9000, 116.4000);
		saveLocationAs(map, 0);
		nameNewPoi("here");
		// Polls the server; a failed request counts as "not saved yet" rather than failing the
		// test.
		AppDriver.waitFor(() -> {
			try {
				return serverPois(uid).length() == 1;
			} catch (Exception e) {
				return false;
			}
		});
		org.json.JSONObject poi = serverPois(uid).getJSONObject(0);
		assertEquals("here", poi.getString("PoiName"));
		// The fix as the map shows it (map coordinates), and its address from the geocoder.
		GeoPoint shown = CoordinateConvert.fromWgs84ToBaidu(new GeoPoint(39900000, 116400000));
		// The server holds degrees, so E6 is divided by 1e6; a 1e-6 tolerance allows one E6 unit
		// of rounding.
		assertEquals(shown.getLatitudeE6() / 1e6, poi.getDouble("PoiLat"), 1e-6);
		assertEquals(shown.getLongitudeE6() / 1e6, poi.getDouble("PoiLng"), 1e-6);
		assertTrue(poi.getString("PoiAddress"), poi.getString("PoiAddress").startsWith("北京市北纬39.9"));
	}

	@Test
	public void savingWithNoFixYetSavesNothing() throws Exception {
		int uid = register("nofix");
		Activity map = openFullMap("nofix");
		saveLocationAs(map, 0);
		// No fix has been simulated, so the save is refused with a toast.
		assertEquals("你还没定位", ShadowToast.getTextOfLatestToast());
		// The track-record item reads the same fix and is refused the same way.
		ShadowToast.reset();
		saveLocationAs(map, 1);
		assertEquals("你还没定位", ShadowToast.getTextOfLatestToast());
		// Waits a second before checking that nothing reached the server, because a save would
		// arrive asynchronously.
		AppDriver.idleFor(1000);
		assertEquals(0, serverPois(uid).length());
	}

	// ---- J10: a device on the map ----

	@Test
	public void deviceMapDrawsTheRecentPathFromReceivedPackets() throws Exception {
		int uid = register("owner");
		addDevice(uid, "1390000001", "bike");
		// Three GPS fixes, each 0.001 degrees apart in both axes.
		double[][] path = { { 31.2300, 121.4700 }, { 31.2310, 121.4710 }, { 31.2320, 121.4720 } };
		sendPackets("1390000001", path);
		// Waits until the server lists the last packet's latitude, so login sees the whole path.
		AppDriver.waitFor(() -> mRest.getRestGetResult("TerminalService/GetOwnedTerminals/" + uid).contains("31.232"));

		Activity map = openDeviceMap(loginToHome("owner"));
		assertTrue(map instanceof BaiduMapActivity);
		assertEquals("bike", ((TextView) map.findViewById(R.id.terminal_info_title)).getText().toString());
		AppDriver.waitFor(() -> !polylines(map).isEmpty());
		GeoPoint[] drawn = polylines(map).get(0);
		// One drawn point per packet sent.
		assertEquals(path.length, drawn.length);
		for (int i = 0; i < path.length; i++) {
			// Rounding avoids truncation errors: 31.2300 * 1e6 could come out just below 31230000
			// and be cast down by one.
			GeoPoint sent = CoordinateConvert.fromWgs84ToBaidu(
					new GeoPoint((int) Math.round(path[i][0] * 1e6), (int) Math.round(path[i][1] * 1e6)));
			assertEquals(sent.getLatitudeE6(), drawn[i].getLatitudeE6());
			assertEquals(sent.getLongitudeE6(), drawn[i].getLongitudeE6());
		}
	}

	/** J10: walking guidance from the phone to the device ends where the device's marker is drawn. */
	@Test
	public void guidanceToTheDeviceEndsAtItsMarker() throws Exception {
		int uid = register("guided");
		addDevice(uid, "1390000005", "cart");
		sendPackets("1390000005", new double[] { 31.2300, 121.4700 });
		AppDriver.waitFor(() -> mRest.getRestGetResult("TerminalService/GetOwnedTerminals/" + uid).contains("31.23"));
		Activity map = openDeviceMap(loginToHome("guided"));
		setPhoneFix(31.2200, 121.4600);
		map.findViewById(R.id.btn_guide).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // walking
		AppDriver.waitFor(() -> routeGuide(map) != null);
		// The route must end at the device's converted position, not the phone's position at
		// 31.22, 121.46.
		GeoPoint shown = CoordinateConvert.fromWgs84ToBaidu(new GeoPoint(31230000, 121470000));
		assertEquals(shown.getLatitudeE6(), routeGuide(map).getEnd().getLatitudeE6());
		assertEquals(shown.getLongitudeE6(), routeGuide(map).getEnd().getLongitudeE6());
	}

	@Test
	public void historicalTraceOfTheDeviceSavedAsRoute() throws Exception {
		int uid = register("tracer");
		addDevice(uid, "1390000002", "van");
		sendPackets("1390000002", new double[] { 31.2300, 121.4700 }, new double[] { 31.2400, 121.4800 });
		AppDriver.waitFor(() -> mRest.getRestGetResult("TerminalService/GetOwnedTerminals/" + uid).contains("31.24"));
		Activity map = openDeviceMap(loginToHome("tracer"));

		// The trace of the last hour (the dialog's default range) replaces the device panel.
		map.findViewById(R.id.btn_showOldHistoryTrack).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// track_line3 exists only once the trace panel has replaced the device panel.
		AppDriver.waitFor(() -> map.findViewById(R.id.track_line3) != null);

		map.findViewById(R.id.btn_saveRoute).performClick();
		AlertDialog save = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) save.findViewById(R.id.trackRecord_name)).setText("to work");
		save.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppDriver.waitFor(() -> mRest.getRestGetResult("RouteService/GetOwnedRoutes/" + uid).contains("to work"));
		org.json.JSONObject route = new JSONArray(mRest.getRestGetResult("RouteService/GetOwnedRoutes/" + uid)).getJSONObject(0);
		// The stored route keeps the raw reported positions as lng,lat E6 pairs joined by ';',
		// with no map conversion; for example, 121.47 becomes 121470000.
		assertEquals("121470000,31230000;121480000,31240000", route.getString("Coordinates"));
		// about 1.4 km between the two points, as the panel showed it
		int metres = route.getInt("TotalDistance");
		// The distance is not asserted exactly, only within a range.
		assertTrue(metres > 1400 && metres < 1500);
		// Rebuilds the panel text from the stored metres; for example, 1450 formats as "1.45 km"
		// with %.2f.
		assertEquals(String.format("总长：%.2f km", metres / 1000.0),
				((TextView) map.findViewById(R.id.track_line3)).getText().toString());
	}

	@Test
	public void layersDialogTurnsPoisOffAndSatelliteOn() throws Exception {
		addPoi(register("layers"), "park", 31.2400, 121.5000);
		Activity map = openFullMap("layers");
		AppDriver.waitFor(() -> marker(map, "park") != null);
		map.findViewById(R.id.btn_mapLayer).performClick();
		AlertDialog layers = ShadowAlertDialog.getLatestAlertDialog();
		GridView grid = (GridView) layers.findViewById(R.id.grid_layer);
		// Four layer items; index 1 toggles POIs and index 2 toggles satellite, clicked with no
		// view.
		assertEquals(4, grid.getAdapter().getCount());
		grid.performItemClick(null, 1, 1); // POIs
		grid.performItemClick(null, 2, 2); // satellite
		layers.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppDriver.idleFor(100);
		assertNull(marker(map, "park"));
		assertTrue(mapView(map).isSatellite());
		// Traffic was not clicked, so it must stay off.
		assertTrue(!mapView(map).isTraffic());
	}

	@Test
	public void fullMapEntriesNeedALogin() throws Exception {
		Activity guestHome = AppDriver.launchToHome();
		guestHome.findViewById(R.id.menu6).performClick();
		Activity map = AppDriver.next(guestHome);
		// Drains the intents the guest's map started on its own, so the next check sees only the
		// search click.
		while (shadowOf(map).getNextStartedActivity() != null) {
			// the guest's upgrade help
		}
		map.findViewById(R.id.btn_mapSearchPoi).performClick();
		// As a guest, the search button starts nothing.
		assertNull(shadowOf(map).getNextStartedActivity());

		register("entries");
		Activity userMap = openFullMap("entries");
		userMap.findViewById(R.id.btn_mapSearchPoi).performClick();
		Intent search = shadowOf(userMap).getNextStartedActivity();
		assertEquals(PoiMapActivity.class.getName(), search.getComponent().getClassName());
		// The search entry opens PoiMapActivity with IsShare false, while the collect-point entry
		// opens with IsShare true.
		assertTrue(!search.getBooleanExtra("IsShare", false));
		userMap.findViewById(R.id.btn_mapCollectPoint).performClick();
		assertTrue(shadowOf(userMap).getNextStartedActivity().getBooleanExtra("IsShare", false));
		userMap.findViewById(R.id.btn_mapDrawRoute).performClick();
		assertEquals(RouteDrawRouteMapActivity.class.getName(),
				shadowOf(userMap).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void devicePositionSavedAsPoi() throws Exception {
		int uid = register("keeper");
		addDevice(uid, "1390000003", "boat");
		sendPackets("1390000003", new double[] { 22.5430, 114.0580 });
		AppDriver.waitFor(() -> mRest.getRestGetResult("TerminalService/GetOwnedTerminals/" + uid).contains("22.543"));
		Activity map = openDeviceMap(loginToHome("keeper"));
		map.findViewById(R.id.btn_savepoi).performClick();
		nameNewPoi("harbour");
		AppDriver.waitFor(() -> mRest.getRestGetResult("PoiService/GetMyPoi/" + uid).contains("harbour"));
		org.json.JSONObject poi = serverPois(uid).getJSONObject(0);
		// the device's position as it reported it
		assertEquals(22.5430, poi.getDouble("PoiLat"), 1e-9);
		assertEquals(114.0580, poi.getDouble("PoiLng"), 1e-9);
	}

	@Test
	public void saveMyLocationAsTrackRecord() throws Exception {
		register("walker");
		Activity map = openFullMap("walker");
		setPhoneFix(30.2740, 120.1550);
		// A record needs a name.
		saveLocationAs(map, 1);
		// OK is pressed with the name left empty, which must give the name-required toast.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppDriver.idleFor(100);
		assertTrue(ShadowToast.showedToast("名称必填"));

		saveLocationAs(map, 1);
		AlertDialog save = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) save.findViewById(R.id.offline_succession_name)).setText("lake walk");
		save.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The success text is read from the app's resources, so the check follows the string
		// table.
		String done = map.getString(R.string.trackRecord_update_success_msg);
		AppDriver.waitFor(() -> ShadowToast.showedToast(done));
	}

	@Test
	public void recentPathMenuGpsOnlyLeavesOutNetworkFixes() throws Exception {
		int uid = register("pather");
		addDevice(uid, "1390000004", "kite");
		sendPackets("1390000004", new double[] { 31.2300, 121.4700 },
				new double[] { 31.2350, 121.4750, BDLocation.TypeNetWorkLocation }, new double[] { 31.2400, 121.4800 });
		AppDriver.waitFor(() -> mRest.getRestGetResult("TerminalService/GetOwnedTerminals/" + uid).contains("31.24"));
		Activity map = openDeviceMap(loginToHome("pather"));
		// shown at once: the last ten minutes, all fixes
		AppDriver.waitFor(() -> !polylines(map).isEmpty());
		// The default view keeps all three fixes, including the network one.
		assertEquals(3, polylines(map).get(0).length);

		map.findViewById(R.id.btn_showHistoryTrack).performClick();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		// The path menu offers three ranges.
		assertEquals(3, menu.getListView().getAdapter().getCount());
		shadowOf(menu).clickOnItem(0); // the last half hour, GPS only
		// GPS only leaves the two GPS fixes, so the redrawn line has two points.
		AppDriver.waitFor(() -> !polylines(map).isEmpty() && polylines(map).get(0).length == 2);
	}
}
