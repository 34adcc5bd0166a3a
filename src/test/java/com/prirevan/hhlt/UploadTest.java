package com.prirevan.hhlt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.baidu.mapapi.utils.CoordinateConvert;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.prirevan.hhlt.common.LoginTask;
import com.prirevan.hhlt.common.RestHelper;
import com.prirevan.hhlt.data.DBHelper;
import com.prirevan.hhlt.data.MessageHandleAction;
import com.prirevan.hhlt.data.UploadTimespan;
import com.prirevan.hhlt.data.UserHelper;
import com.prirevan.hhlt.models.MDevice;
import com.prirevan.hhlt.models.MUser;
import com.prirevan.hhlt.services.GpsService;
import com.prirevan.hhlt.views.UpMapActivity;

/**
 * Uploading and sharing my location (J12, J13): from the app's start, a user registered at the stub
 * server logs in, opens the upload screen, adds this phone as a device and sends its position to the
 * stub server's packet port.
 */
@RunWith(RobolectricTestRunner.class)
public class UploadTest {
	private static Activity home;
	private static final double LAT = 39.9087, LNG = 116.3975;
	/** The fix as the map SDK reports it (Baidu coordinates), which the packets carry. */
	private static final GeoPoint BD = CoordinateConvert.fromWgs84ToBaidu(new GeoPoint((int) Math.round(LAT * 1e6),
			(int) Math.round(LNG * 1e6)));

	/** J12: one upload is seen by the server as this phone's position, and the local row follows. */
	@Test
	public void uploadOnceIsTheDevicePosition() throws Exception {
		Activity up = openUpload("ann");
		fix(LAT, LNG);
		addPhone(up);
		int mobileId = UserHelper.getUserInfo(up).getMobileId();
		assertTrue(mobileId > 0);
		click(DialogInterface.BUTTON_NEGATIVE); // 添加成功: 关闭
		// the device list, refreshed, brings the phone into the local Device table
		home.findViewById(R.id.menu1).performClick();
		Activity devices = AppDriver.next(home);
		AppDriver.waitFor(() -> true);
		devices.findViewById(R.id.btn_refurbish_myterminal).performClick();
		DBHelper db = DBHelper.getInstance(up);
		waitForValue(() -> db.getDevice(mobileId, 0));
		up.findViewById(R.id.btn_send_one).performClick();
		click(DialogInterface.BUTTON_NEGATIVE); // 分享本机: 下次再说
		click(DialogInterface.BUTTON_POSITIVE); // 确认上传位置
		JSONObject gps = waitForValue(() -> serverPosition(mobileId));
		assertEquals(BD.getLatitudeE6() / 1e6, gps.getDouble("Lat"), 1e-6);
		assertEquals(BD.getLongitudeE6() / 1e6, gps.getDouble("Lng"), 1e-6);
		assertEquals(0, gps.getInt("State")); // a GPS fix
		MDevice row = waitForValue(() -> db.getDevice(mobileId, 0).getGpsInfo() != null ? db.getDevice(mobileId, 0) : null);
		assertEquals(gps.getDouble("Lat"), row.getGpsInfo().getLat(), 1e-6);
		assertEquals(gps.getDouble("Lng"), row.getGpsInfo().getLng(), 1e-6);
	}

	/**
	 * A timed upload: ten minutes at 10 s. GpsService, started as the app asks, sends a packet at
	 * once and one each interval, shows the interval in its notification and the screen counts
	 * down; the button stops it, and the service's timer with it.
	 */
	@Test
	public void timedUploadSendsAtIntervalAndStops() throws Exception {
		Activity up = openUpload("bob");
		fix(LAT, LNG);
		addPhone(up);
		click(DialogInterface.BUTTON_NEGATIVE); // 添加成功: 关闭
		int mobileId = UserHelper.getUserInfo(up).getMobileId();
		Intent started = startTenMinuteUpload(up, 0); // 每10秒
		assertEquals(10, started.getIntExtra("Times", 0));
		assertEquals(UploadTimespan.TenSecond.ordinal(), started.getIntExtra("UploadTimespanIndex", -1));
		ServiceController<GpsService> service = Robolectric.buildService(GpsService.class, started).create().startCommand(0, 1);
		AppDriver.idleFor(1000);
		String button = ((TextView) up.findViewById(R.id.btn_send)).getText().toString();
		assertTrue(button, button.startsWith("位置分享中(10秒/条)，单击可取消[9分"));

		JSONObject track = waitForValue(() -> track(mobileId, 2), 15000);
		String[] points = track.getString("Track").split(";");
		assertEquals(2, points.length);
		long gap = seconds(track.getString("EndTime")) - seconds(track.getString("BeginTime"));
		assertTrue("gap " + gap, gap >= 9 && gap <= 11);
		Notification n = shadowOf(service.get()).getLastForegroundNotification();
		assertEquals("位置上传中（10秒/条）", String.valueOf(shadowOf(n).getContentText()));

		up.findViewById(R.id.btn_send).performClick(); // 单击可取消
		assertNotNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService());
		service.destroy();
		assertEquals(up.getString(R.string.upload_default), ((TextView) up.findViewById(R.id.btn_send)).getText().toString());
		assertEquals(View.VISIBLE, up.findViewById(R.id.btn_send_one).getVisibility());
		Thread.sleep(1500);
		assertEquals(2, track(mobileId, 0).getString("Track").split(";").length);
	}

	/** A timed upload sends at once when a GPS fix turns from the last one sent, before the interval ends. */
	@Test
	public void turnIsSentAtOnce() throws Exception {
		Activity up = openUpload("tim");
		fix(LAT, LNG, 350);
		addPhone(up);
		click(DialogInterface.BUTTON_NEGATIVE); // 添加成功: 关闭
		int mobileId = UserHelper.getUserInfo(up).getMobileId();
		Intent started = startTenMinuteUpload(up, 2); // 每1分钟
		ServiceController<GpsService> service = Robolectric.buildService(GpsService.class, started).create().startCommand(0, 1);
		waitForValue(() -> track(mobileId, 1), 15000);

		fix(LAT + 0.001, LNG, 30);
		String[] points = waitForValue(() -> track(mobileId, 2), 15000).getString("Track").split(";");
		assertEquals(2, points.length);

		fix(LAT + 0.002, LNG, 130); // a turn of 100 degrees, less than the new bearing
		assertEquals(3, waitForValue(() -> track(mobileId, 3), 15000).getString("Track").split(";").length);
		service.destroy();
	}

	/**
	 * J13: the SMS share of my location. Its text carries a short URL that the server resolves to
	 * the phone's position, which the share uploads; the "followers can't see this upload" box
	 * decides whether the packet is shared, and unticking it shares again.
	 */
	@Test
	public void smsShareCarriesShortUrlOfTheLocation() throws Exception {
		Activity up = openUpload("cat");
		fix(LAT, LNG);
		addPhone(up);
		click(DialogInterface.BUTTON_NEGATIVE); // 添加成功: 关闭
		int mobileId = UserHelper.getUserInfo(up).getMobileId();

		String text = shareSms(up, 1); // box ticked
		Matcher m = Pattern.compile("http://\\S+?/s/(\\w+)").matcher(text);
		assertTrue(text, m.find());
		assertTrue(text, text.startsWith("[cat]我在这里："));
		JSONObject pos = waitForValue(() -> serverPosition(mobileId));
		assertEquals(-1, pos.getInt("GroupId")); // not shared with the followers
		JSONObject url = new JSONObject(get("s/" + m.group(1)));
		assertEquals(mobileId, url.getInt("RelatedId"));
		// valid for the month that the dialog shows checked
		assertEquals(com.prirevan.hhlt.data.ShortUrlTimeSpan.OneMonth.getId(), url.getInt("ShareTimeSpan"));
		JSONObject where = new JSONObject(url.getString("RelatedDetailJson")).getJSONObject("GpsInfo");
		assertEquals(pos.getDouble("Lat"), where.getDouble("Lat"), 1e-6);
		assertEquals(pos.getDouble("Lng"), where.getDouble("Lng"), 1e-6);
		assertEquals(BD.getLatitudeE6() / 1e6, where.getDouble("Lat"), 1e-6);

		shareSms(up, 2); // ticked, then unticked
		waitForValue(() -> track(mobileId, 2));
		assertEquals(0, serverPosition(mobileId).getInt("GroupId"));
	}

	/**
	 * With no fix yet, the SMS share asks to locate first, and an upload reaches the server with
	 * no packet: the app says the device is not located and resets its buttons.
	 */
	@Test
	public void uploadWithNoFixIsRefused() throws Exception {
		Activity up = openUpload("dan");
		up.findViewById(R.id.btn_smssend).performClick();
		assertEquals("请先定位", ShadowToast.getTextOfLatestToast());
		addPhone(up);
		int mobileId = UserHelper.getUserInfo(up).getMobileId();
		click(DialogInterface.BUTTON_POSITIVE); // 上传位置试试
		click(DialogInterface.BUTTON_NEGATIVE); // 分享本机: 下次再说
		click(DialogInterface.BUTTON_POSITIVE); // 确认上传位置
		AppDriver.waitFor(() -> "设备未定位，请稍后再上传".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(View.VISIBLE, up.findViewById(R.id.btn_send_one).getVisibility());
		assertEquals(null, serverPosition(mobileId));
	}

	/**
	 * The love monitor: enabling it starts GpsService with no end, at the 5-minute default, which
	 * uploads the position; the button then disables it and stops the service.
	 */
	@Test
	public void loveMonitorStartsAndStopsTheUpload() throws Exception {
		Activity up = openUpload("eve");
		fix(LAT, LNG);
		addPhone(up);
		click(DialogInterface.BUTTON_NEGATIVE); // 添加成功: 关闭
		int mobileId = UserHelper.getUserInfo(up).getMobileId();
		up.findViewById(R.id.btn_send).performClick();
		click(DialogInterface.BUTTON_POSITIVE); // 开启
		Intent started = waitForValue(() -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
		assertEquals(-1, started.getIntExtra("Times", 0));
		assertEquals(UploadTimespan.FiveMinute.ordinal(), started.getIntExtra("UploadTimespanIndex", -1));
		ServiceController<GpsService> service = Robolectric.buildService(GpsService.class, started).create().startCommand(0, 1);
		JSONObject pos = waitForValue(() -> serverPosition(mobileId));
		assertEquals(0, pos.getInt("GroupId"));
		AppDriver.waitFor(() -> shadowOf(service.get()).getLastForegroundNotification() != null);
		assertEquals("爱心监控中，每5分钟分享一次位置，单击可停止",
				String.valueOf(shadowOf(shadowOf(service.get()).getLastForegroundNotification()).getContentText()));

		up.findViewById(R.id.btn_send).performClick(); // 单击可取消
		assertNotNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService());
		service.destroy();
		SharedPreferences prefs = up.getSharedPreferences("global.preferences", Context.MODE_PRIVATE);
		assertFalse(prefs.contains("loveMonitoring"));
		assertEquals(up.getString(R.string.upload_default), ((TextView) up.findViewById(R.id.btn_send)).getText().toString());
	}

	/**
	 * Recipients: the friend chosen in the share dialog (from GetDeviceFriends) gets a viewer group
	 * (AddAllowGroup), whose id the packet carries; the friend now follows the phone.
	 */
	@Test
	public void chosenFriendGetsTheUpload() throws Exception {
		Activity up = openUpload("gus");
		int gus = UserHelper.getLoginedUserId(up);
		int fay = befriend(up, gus, "fay");
		fix(LAT, LNG);
		addPhone(up);
		click(DialogInterface.BUTTON_NEGATIVE); // 添加成功: 关闭
		int mobileId = UserHelper.getUserInfo(up).getMobileId();
		up.findViewById(R.id.btn_send_one).performClick();
		click(DialogInterface.BUTTON_NEGATIVE); // 分享本机: 下次再说
		AlertDialog share = ShadowAlertDialog.getLatestAlertDialog();
		share.findViewById(R.id.sel_friends).performClick();
		AlertDialog choose = waitForValue(() -> ShadowAlertDialog.getLatestAlertDialog() != share
				&& "选择".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()))
						? ShadowAlertDialog.getLatestAlertDialog() : null, 10000);
		choose.findViewById(R.id.txt_goodfriends).performClick();
		GridView friends = (GridView) choose.findViewById(R.id.gridview_friends);
		assertEquals(1, friends.getAdapter().getCount());
		friends.performItemClick(null, 0, 0);
		choose.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppDriver.idleFor(10);
		assertEquals("fay", ((TextView) share.findViewById(R.id.txt_friends)).getText().toString());
		share.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		JSONObject pos = waitForValue(() -> serverPosition(mobileId));
		assertTrue(pos.getInt("GroupId") > 0);
		String concerning = get("rest/TerminalService/GetConcerningTerminals/" + fay);
		assertEquals(mobileId, new org.json.JSONArray(concerning).getJSONObject(0).getInt("TerminalId"));
	}

	/**
	 * Save my location as a POI, at its resolved address, or as a track record: a name is
	 * required; the record goes to OfflineService and its point joins the phone's track.
	 */
	@Test
	public void myLocationSavedAsTrackRecord() throws Exception {
		Activity up = openUpload("hal");
		fix(LAT, LNG);
		addPhone(up);
		click(DialogInterface.BUTTON_NEGATIVE); // 添加成功: 关闭
		int mobileId = UserHelper.getUserInfo(up).getMobileId();
		up.findViewById(R.id.btn_savepoi).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // 轨迹记录
		AlertDialog save = ShadowAlertDialog.getLatestAlertDialog();
		save.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppDriver.idleFor(10);
		assertEquals("名称必填", ShadowToast.getTextOfLatestToast());
		assertEquals(null, track(mobileId, 1));

		up.findViewById(R.id.btn_savepoi).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		save = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) save.findViewById(R.id.offline_succession_name)).setText("here");
		save.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppDriver.idleFor(10);
		waitForValue(() -> track(mobileId, 1), 10000);
		JSONObject pos = serverPosition(mobileId);
		assertEquals(BD.getLatitudeE6() / 1e6, pos.getDouble("Lat"), 1e-6);
		assertEquals(BD.getLongitudeE6() / 1e6, pos.getDouble("Lng"), 1e-6);

		up.findViewById(R.id.btn_savepoi).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // 兴趣点
		AlertDialog poi = waitForValue(() -> ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.txt_poiName) != null
				? ShadowAlertDialog.getLatestAlertDialog() : null, 10000);
		((EditText) poi.findViewById(R.id.txt_poiName)).setText("spot");
		poi.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		int uid = UserHelper.getLoginedUserId(up);
		JSONObject saved = waitForValue(() -> {
			try {
				org.json.JSONArray a = new org.json.JSONArray(get("rest/PoiService/GetOwnedPoi/" + uid));
				for (int i = 0; i < a.length(); i++)
					if ("spot".equals(a.getJSONObject(i).optString("PoiName")))
						return a.getJSONObject(i);
				return null;
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}, 10000);
		assertEquals(BD.getLatitudeE6() / 1e6, saved.getDouble("PoiLat"), 1e-6);
		assertTrue(saved.getString("PoiAddress"), saved.getString("PoiAddress").contains("北京"));
	}

	// ---- helpers ----

	/** Registers another user, who becomes a friend of the given one (request, then agreed). */
	private static int befriend(Activity up, int me, String name) throws Exception {
		MUser u = new MUser();
		u.setUserNickName(name);
		u.setUserPassword("secret");
		u.setUserState("1");
		int id = new JSONObject(new RestHelper(up).getRestPostResult("UserService/RegisterUser", u)).getInt("UserId");
		post("rest/UserService/AddFriend", "{\"OwnerId\":" + me + ",\"FriendId\":" + id + "}");
		int msg = new org.json.JSONArray(get("rest/MessageService/GetMessagesByReceiverId/" + id + "/0")).getJSONObject(0)
				.getInt("MessageId");
		get("rest/MessageService/UpdateHandled/" + msg + "/" + MessageHandleAction.AgreeAddFriend.getId());
		return id;
	}

	/**
	 * The SMS share of the current location with the "followers can't see" box clicked so many
	 * times; returns the text of the message that the app made.
	 */
	private static String shareSms(Activity up, int boxClicks) throws InterruptedException {
		up.findViewById(R.id.btn_smssend).performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		GridView box = (GridView) d.findViewById(R.id.grid_advanced);
		for (int i = 0; i < boxClicks; i++)
			box.performItemClick(null, 0, 0);
		java.util.List<android.app.Dialog> before = new java.util.ArrayList<>(ShadowDialog.getShownDialogs());
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // 生成短消息
		// the share's upload may show its own dialog after the message
		AlertDialog msg = waitForValue(() -> {
			for (android.app.Dialog x : ShadowDialog.getShownDialogs())
				if (!before.contains(x) && x instanceof AlertDialog
						&& "短消息分享".equals(String.valueOf(shadowOf((AlertDialog) x).getTitle())))
					return (AlertDialog) x;
			return null;
		}, 10000);
		return ((EditText) msg.findViewById(R.id.txt_message)).getText().toString();
	}

	/** The device's track at the server, once it has at least so many points; else null. */
	private static JSONObject track(int terminalId, int atLeast) {
		try {
			JSONObject in = new JSONObject();
			in.put("TerminalId", terminalId);
			in.put("IsTerminalOwner", true);
			in.put("BeginTime", "2000-01-01 00:00:00");
			in.put("EndTime", "2100-01-01 00:00:00");
			String s = post("rest/TerminalService/GetHistoryTrack", in.toString());
			JSONObject t = new JSONObject(s);
			String track = t.optString("Track");
			return (track.isEmpty() ? 0 : track.split(";").length) >= atLeast ? t : null;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static long seconds(String time) throws Exception {
		return new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(time).getTime() / 1000;
	}

	/** Starts the app, registers and logs in a user through the app's own classes, opens the upload screen. */
	private static Activity openUpload(String name) throws Exception {
		AppDriver.startServer();
		final Activity start = AppDriver.launchToHome();
		MUser u = new MUser();
		u.setUserNickName(name);
		u.setUserPassword("secret");
		u.setUserState("1"); // as RegisterActivity sends it
		new RestHelper(start).getRestPostResult("UserService/RegisterUser", u);
		// what the home screen started before the login (first-run help) is not followed
		while (shadowOf(start).getNextStartedActivity() != null)
			;
		new LoginTask(start, name, "secret", null).execute();
		AppDriver.waitFor(() -> UserHelper.isLogin(start) && shadowOf(start).peekNextStartedActivity() != null);
		home = AppDriver.next(start);
		home.findViewById(R.id.menu2).performClick();
		// followed as AppDriver.next does, and given the window focus that a shown screen has
		Intent open = shadowOf(home).getNextStartedActivity();
		Activity up = Robolectric.buildActivity(UpMapActivity.class, open).setup().windowFocusChanged(true).get();
		assertEquals(UpMapActivity.class.getName(), open.getComponent().getClassName());
		return up;
	}

	/** The phone's GPS reports this position (WGS84). */
	static void fix(double lat, double lng) {
		fix(lat, lng, 0);
	}

	/** A GPS fix heading the given bearing. */
	static void fix(double lat, double lng, float bearing) {
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.LOCATION_SERVICE);
		Location loc = new Location(LocationManager.GPS_PROVIDER);
		loc.setLatitude(lat);
		loc.setLongitude(lng);
		loc.setBearing(bearing);
		loc.setAccuracy(10);
		loc.setTime(System.currentTimeMillis());
		shadowOf(lm).simulateLocation(loc);
		AppDriver.idleFor(100);
	}

	/** Upload once with no phone yet: the app offers to add it; the name dialog is confirmed. */
	private static void addPhone(Activity up) {
		up.findViewById(R.id.btn_send_one).performClick();
		click(DialogInterface.BUTTON_POSITIVE); // 添加手机?
		click(DialogInterface.BUTTON_POSITIVE); // the name dialog
		AppDriver.waitFor(() -> UserHelper.getUserInfo(up).getMobileId() > 0
				&& "添加手机".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())) == false);
	}

	/** Lets the app run until the supplier gives a value. */
	private static <T> T waitForValue(java.util.function.Supplier<T> s) {
		Object[] v = new Object[1];
		AppDriver.waitFor(() -> (v[0] = s.get()) != null);
		@SuppressWarnings("unchecked")
		T t = (T) v[0];
		return t;
	}

	/** The same while the app's clock runs along (for its timers), for up to so many ms. */
	private static <T> T waitForValue(java.util.function.Supplier<T> s, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		Object[] v = new Object[1];
		while ((v[0] = s.get()) == null && System.currentTimeMillis() < end) {
			AppDriver.idleFor(20);
			Thread.sleep(20);
		}
		AppDriver.waitFor(() -> (v[0] = s.get()) != null);
		@SuppressWarnings("unchecked")
		T t = (T) v[0];
		return t;
	}

	/**
	 * Upload once, not sharing the phone, as a ten-minute upload at the interval of the given row;
	 * returns the service start that the app asks for.
	 */
	private static Intent startTenMinuteUpload(Activity up, int intervalRow) {
		up.findViewById(R.id.btn_send_one).performClick();
		click(DialogInterface.BUTTON_NEGATIVE); // 分享本机: 下次再说
		AlertDialog share = ShadowAlertDialog.getLatestAlertDialog();
		((GridView) share.findViewById(R.id.gridview)).performItemClick(null, 1, 1); // 连续上传十分钟
		share.findViewById(R.id.txt_titlesplite).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(intervalRow);
		share.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		return waitForValue(() -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
	}

	private static void click(int which) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull("no dialog", d);
		d.getButton(which).performClick();
		AppDriver.idleFor(10);
	}

	/** The server's latest position (MDevice.GpsInfo) of the device, or null. */
	private static JSONObject serverPosition(int terminalId) {
		try {
			String s = get("rest/TerminalService/GetOwnedTerminal/" + terminalId);
			JSONObject d = s.isEmpty() ? null : new JSONObject(s);
			return d == null ? null : d.optJSONObject("GpsInfo");
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static String post(String path, String body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + System.getProperty("hhlt.port", "18080")
				+ "/" + path).openConnection();
		c.setDoOutput(true);
		c.setRequestMethod("POST");
		c.getOutputStream().write(body.getBytes("UTF-8"));
		return read(c);
	}

	private static String get(String path) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + System.getProperty("hhlt.port", "18080")
				+ "/" + path).openConnection();
		return read(c);
	}

	private static String read(HttpURLConnection c) throws Exception {
		if (c.getResponseCode() != 200)
			return "";
		InputStream in = c.getInputStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		int n;
		while ((n = in.read(b)) > 0)
			out.write(b, 0, n);
		return out.toString("UTF-8");
	}
}
