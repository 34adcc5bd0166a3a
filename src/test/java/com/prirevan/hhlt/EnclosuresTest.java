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
import com.prirevan.hhlt.common.RestHelper;
import com.prirevan.hhlt.data.DBHelper;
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

	/** J24: draw a circle on the map; it is kept on the server and in SQLite, and listed. */
	@Test
	public void drawCircleEnclosureKeepsAndListsIt() {
		Activity enclosures = loggedInEnclosures("alice");
		drawCircle(enclosures, "Home", 20);

		JSONArray pairs = json("EnclosureService/GetOwnedEnclosurePairs/" + uid(enclosures));
		assertEquals(1, pairs.length());
		assertEquals("Home", pairs.optJSONObject(0).optString("Value"));
		List<MEnclosure> kept = DBHelper.getInstance(enclosures).getEnclosures();
		assertEquals(1, kept.size());
		assertEquals(2, kept.get(0).getShapeType());
		assertEquals(pairs.optJSONObject(0).optInt("Key"), kept.get(0).getEnclosureId());
		assertTrue(AppDriver.screenText(enclosures).contains("Home"));
	}

	// ---- helpers ----

	private static void register(String name, String pwd) {
		MUser u = new MUser();
		u.setUserNickName(name);
		u.setUserPassword(pwd);
		u.setUserState("1"); // as RegisterActivity sends it
		String reply = new RestHelper(RuntimeEnvironment.getApplication()).getRestPostResult("UserService/RegisterUser", u);
		assertTrue(reply, reply.contains("\"UserId\""));
	}

	/** A registered user logged in through the app's LoginTask; the enclosure screen from the home tile. */
	private static Activity loggedInEnclosures(String name) {
		AppDriver.startServer();
		register(name, "pw1");
		Activity home = AppDriver.launchToHome();
		LoginTask task = new LoginTask(home, name, "pw1", null);
		task.execute();
		AppDriver.waitFor(() -> task.getStatus() == AsyncTask.Status.FINISHED);
		while (shadowOf(home).getNextStartedActivity() != null) {
			// screens the login asked for
		}
		home.findViewById(R.id.menu11).performClick();
		Activity enclosures = AppDriver.next(home);
		assertTrue(enclosures instanceof EnclosureActivity);
		ListView list = (ListView) enclosures.findViewById(R.id.enclosure_list);
		AppDriver.waitFor(() -> list.getAdapter() != null);
		return enclosures;
	}

	private static int uid(Activity a) {
		return com.prirevan.hhlt.data.UserHelper.getLoginedUserId(a);
	}

	private static JSONArray json(String path) {
		try {
			return new JSONArray(new RestHelper(RuntimeEnvironment.getApplication()).getRestGetResult(path));
		} catch (Exception e) {
			throw new AssertionError(path, e);
		}
	}

	/** Add → circle → name → the map in draw mode; returns the map. */
	private static Activity openDrawMap(Activity enclosures, String name) {
		enclosures.findViewById(R.id.enclosure_btnAdd).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		AlertDialog add = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) add.findViewById(R.id.txtName)).setText(name);
		add.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppDriver.idleFor(100);
		Intent intent = shadowOf(enclosures).getNextStartedActivity();
		assertNotNull("no map was started", intent);
		Activity map = AppDriver.start(intent);
		assertTrue(map instanceof BaiduMapActivity);
		return map;
	}

	/** Draws a circle (centre, then a point dx pixels to its right) and confirms it; waits until it is listed. */
	private static void drawCircle(Activity enclosures, String name, int dx) {
		Activity map = openDrawMap(enclosures, name);
		MapView mapView = find(map.getWindow().getDecorView(), MapView.class);
		int x = mapView.getWidth() / 2, y = mapView.getHeight() / 2;
		longPress(mapView, x, y);
		longPress(mapView, x + dx, y);
		View ok = map.findViewById(R.id.btnOk);
		assertEquals(View.VISIBLE, ok.getVisibility());
		ok.performClick();
		assertTrue(map.isFinishing());
		ListView list = (ListView) enclosures.findViewById(R.id.enclosure_list);
		AppDriver.waitFor(() -> list.getAdapter() != null && AppDriver.screenText(enclosures).contains(name));
	}

	private static void longPress(View v, int x, int y) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		AppDriver.idleFor(ViewConfiguration.getLongPressTimeout() + ViewConfiguration.getTapTimeout() + 100);
		v.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
		AppDriver.idleFor(100);
	}

	private static <T> T find(View v, Class<T> type) {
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
