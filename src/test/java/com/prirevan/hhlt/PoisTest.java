package com.prirevan.hhlt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.List;
import java.util.function.BooleanSupplier;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TabHost;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.baidu.mapapi.map.MapView;
import com.prirevan.hhlt.common.LoginTask;
import com.prirevan.hhlt.common.RestHelper;
import com.prirevan.hhlt.data.ShareSecurityLevel;
import com.prirevan.hhlt.data.UserHelper;
import com.prirevan.hhlt.lazyLoad.LazyListAdapter;
import com.prirevan.hhlt.models.MPoi;
import com.prirevan.hhlt.models.MUser;
import com.prirevan.hhlt.views.PoiActivity;
import com.prirevan.hhlt.views.PoiMapActivity;

/**
 * POIs (issue 14): the list with its pages, categories and offline cache (J16), the map picker
 * (J17), sharing and following (J18).
 */
@RunWith(RobolectricTestRunner.class)
public class PoisTest {
	private Context mApp;

	@Before
	public void setUp() {
		AppDriver.startServer();
		mApp = RuntimeEnvironment.getApplication();
	}

	// ---- jobs ----

	/** J16 + J17: add a POI by a long press on the map picker, then see it in the own list. */
	@Test
	public void addPoiByLongPressThenSeeItInTheList() throws Exception {
		Activity home = homeAs("alice");
		PoiActivity pois = openPois(home);
		pois.findViewById(R.id.btn_addpoi).performClick();
		// the one-time tip, then the map picker
		AlertDialog tip = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("提示", String.valueOf(shadowOf(tip).getTitle()));
		press(tip, DialogInterface.BUTTON_POSITIVE);
		PoiMapActivity map = (PoiMapActivity) AppDriver.next(pois);

		longPress(map, 120, 140);
		View bubble = map.findViewById(R.id.map_bubbleText);
		assertEquals("点击保存", ((android.widget.TextView) bubble).getText().toString());
		((View) bubble.getParent()).performClick();
		AppDriver.idleFor(100);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // 直接保存
		AlertDialog add = waitForDialog("添加地址点");
		((EditText) add.findViewById(R.id.txt_poiName)).setText("家门口");
		press(add, DialogInterface.BUTTON_POSITIVE);

		until(() -> AppDriver.screenText(pois).contains("家门口"));
		JSONObject stored = ownedOnServer(home).getJSONObject(0);
		assertEquals("家门口", stored.optString("PoiName"));
		assertTrue(stored.optDouble("PoiLat") != 0);
	}

	// ---- helpers ----

	private static boolean sDone;

	/** Registers the user on the stub server through the app's RestHelper, then logs in with LoginTask. */
	private Activity homeAs(String name) {
		Activity home = AppDriver.launchToHome();
		register(home, name);
		login(home, name);
		return home;
	}

	private static void register(Context c, String name) {
		MUser u = new MUser();
		u.setUserNickName(name);
		u.setUserPassword("pw123456");
		u.setUserState("1"); // as RegisterActivity sends it
		String reply = new RestHelper(c).getRestPostResult("UserService/RegisterUser", u);
		assertTrue(reply, reply.contains("\"UserId\""));
	}

	private static void login(Activity home, String name) {
		while (shadowOf(home).getNextStartedActivity() != null)
			;
		new LoginTask(home, name, "pw123456", null).execute();
		until(() -> shadowOf(home).peekNextStartedActivity() != null);
		assertEquals(name, UserHelper.getUserInfo(home).getUserNickName());
		// LoginTask reopens the home screen; the test goes on from the one it has.
		while (shadowOf(home).getNextStartedActivity() != null)
			;
	}

	/** The POI tile of the home screen, then the POI screen with its tabs shown (see showTabs). */
	static PoiActivity openPois(Activity home) {
		home.findViewById(R.id.menu3).performClick();
		PoiActivity pois = (PoiActivity) AppDriver.next(home);
		showTabs(pois, "Tab1");
		AppDriver.idleFor(200);
		return pois;
	}

	/**
	 * Robolectric's TabActivity gives the screen a TabHost of its own that is not in the window,
	 * whose tab specs build their content but show it nowhere, and which is never drawn. This does
	 * what the real TabHost does: the tabs' content goes into the window's tabcontent frame, only
	 * the given tab's content is visible, and the TabHost, measured to the window's tab host,
	 * gets its pre-draw pass.
	 */
	static void showTabs(android.app.TabActivity screen, String currentTag) {
		TabHost host = screen.getTabHost();
		android.widget.FrameLayout frame = (android.widget.FrameLayout) screen.findViewById(android.R.id.tabcontent);
		View inWindow = screen.findViewById(android.R.id.tabhost);
		for (String tag : new String[] { "Tab1", "Tab2" }) {
			TabHost.TabSpec spec = shadowOf(host).getSpecByTag(tag);
			if (spec == null)
				continue;
			View content = ((org.robolectric.shadows.ShadowTabHost.ShadowTabSpec) org.robolectric.shadow.api.Shadow
					.extract(spec)).getContentView();
			if (content == null)
				continue;
			if (content.getParent() == null)
				frame.addView(content);
			content.setVisibility(tag.equals(currentTag) ? View.VISIBLE : View.GONE);
			if (tag.equals(currentTag))
				host.setCurrentTabByTag(tag);
		}
		AppDriver.idleFor(50);
		host.measure(View.MeasureSpec.makeMeasureSpec(inWindow.getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(inWindow.getHeight(), View.MeasureSpec.EXACTLY));
		host.getViewTreeObserver().dispatchOnPreDraw();
	}

	private static JSONArray ownedOnServer(Context c) {
		try {
			return new JSONArray(new RestHelper(c).getRestGetResult("PoiService/GetOwnedPoi/"
					+ UserHelper.getLoginedUserId(c) + "/true"));
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	private static void longPress(Activity map, float x, float y) {
		MapView mv = (MapView) map.findViewById(R.id.bmapView);
		long t = SystemClock.uptimeMillis();
		mv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		AppDriver.idleFor(1500);
		long u = SystemClock.uptimeMillis();
		mv.dispatchTouchEvent(MotionEvent.obtain(t, u, MotionEvent.ACTION_UP, x, y, 0));
		AppDriver.idleFor(100);
	}

	/** A dialog button, whose click the dialog hands on through its handler. */
	static void press(AlertDialog d, int which) {
		d.getButton(which).performClick();
		AppDriver.idleFor(100);
	}

	private static AlertDialog waitForDialog(String title) {
		until(() -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			return d != null && d.isShowing() && title.equals(String.valueOf(shadowOf(d).getTitle()));
		});
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Lets tasks, posted messages and frames run until the condition holds (10 s at most). */
	private static void until(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("condition not reached in time");
			AppDriver.idleFor(50);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		AppDriver.idleFor(50);
	}
}
