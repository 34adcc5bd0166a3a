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

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.widget.EditText;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import com.baidu.mapapi.utils.CoordinateConvert;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.prirevan.hhlt.common.LoginTask;
import com.prirevan.hhlt.common.RestHelper;
import com.prirevan.hhlt.data.DBHelper;
import com.prirevan.hhlt.data.UserHelper;
import com.prirevan.hhlt.models.MDevice;
import com.prirevan.hhlt.models.MUser;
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

	/** J12: one upload is seen by the server as this phone's position, and the local row follows. */
	@Test
	public void uploadOnceIsTheDevicePosition() throws Exception {
		long t0=System.currentTimeMillis();
		Activity up = openUpload("ann");
		System.out.println("T open " + (System.currentTimeMillis()-t0));
		fix(LAT, LNG);
		addPhone(up);
		System.out.println("T phone " + (System.currentTimeMillis()-t0));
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
		System.out.println("T list " + (System.currentTimeMillis()-t0));
		up.findViewById(R.id.btn_send_one).performClick();
		click(DialogInterface.BUTTON_NEGATIVE); // 分享本机: 下次再说
		click(DialogInterface.BUTTON_POSITIVE); // 确认上传位置
		System.out.println("T dialogs " + (System.currentTimeMillis()-t0));
		JSONObject gps = waitForValue(() -> serverPosition(mobileId));
		System.out.println("T pos " + (System.currentTimeMillis()-t0));
		GeoPoint bd = CoordinateConvert.fromWgs84ToBaidu(new GeoPoint((int) Math.round(LAT * 1e6), (int) Math.round(LNG * 1e6)));
		assertEquals(bd.getLatitudeE6() / 1e6, gps.getDouble("Lat"), 1e-6);
		assertEquals(bd.getLongitudeE6() / 1e6, gps.getDouble("Lng"), 1e-6);
		assertEquals(0, gps.getInt("State")); // a GPS fix
		MDevice row = waitForValue(() -> db.getDevice(mobileId, 0).getGpsInfo() != null ? db.getDevice(mobileId, 0) : null);
		assertEquals(gps.getDouble("Lat"), row.getGpsInfo().getLat(), 1e-6);
		assertEquals(gps.getDouble("Lng"), row.getGpsInfo().getLng(), 1e-6);
	}

	// ---- helpers ----

	/** Starts the app, registers and logs in a user through the app's own classes, opens the upload screen. */
	private static Activity openUpload(String name) throws Exception {
		AppDriver.startServer();
		long t0=System.currentTimeMillis();
		final Activity start = AppDriver.launchToHome();
		System.out.println("T home " + (System.currentTimeMillis()-t0));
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
		System.out.println("T login " + (System.currentTimeMillis()-t0));
		home.findViewById(R.id.menu2).performClick();
		Activity up = AppDriver.next(home);
		assertTrue(up instanceof UpMapActivity);
		return up;
	}

	/** The phone's GPS reports this position (WGS84). */
	private static void fix(double lat, double lng) {
		LocationManager lm = (LocationManager) org.robolectric.RuntimeEnvironment.getApplication()
				.getSystemService(Context.LOCATION_SERVICE);
		Location loc = new Location(LocationManager.GPS_PROVIDER);
		loc.setLatitude(lat);
		loc.setLongitude(lng);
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

	private static String get(String path) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + System.getProperty("hhlt.port", "18080")
				+ "/" + path).openConnection();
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
