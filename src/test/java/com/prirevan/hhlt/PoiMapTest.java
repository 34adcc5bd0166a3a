/*
 * Tests opening a POI on its map, drawing its guide and stepping through route guidance, each run
 * starting from the app's home. setUp logs alice in and posts one POI, "Tower" at 23.1, 113.3,
 * whose id the tests keep. The helpers here are also used by other test classes: login,
 * openPoiMap, started, setPhoneAt, press and waitForToast. setPhoneAt has to run before openPoiMap
 * wherever the phone's position matters, so the map screen starts with that location. Checks go
 * against the screens, the server's guide and the local guide cache.
 */
package com.prirevan.hhlt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.List;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import com.baidu.mapapi.map.MapView;
import com.prirevan.hhlt.common.JsonHelper;
import com.prirevan.hhlt.common.RestHelper;
import com.prirevan.hhlt.data.DBHelper;
import com.prirevan.hhlt.data.UserHelper;
import com.prirevan.hhlt.models.MPoi;
import com.prirevan.hhlt.models.MPoiLineMarkerList;
import com.prirevan.hhlt.models.MPoiMarker;
import com.prirevan.hhlt.models.MUser;
import com.prirevan.hhlt.views.BaiduMapActivity;
import com.prirevan.hhlt.views.PoiDrawRouteMapActivity;

/**
 * A POI on the map (J19) and its guide lines and remarks (J20), from the app's start: home, the
 * POI list, the POI's map, the guide drawing screen and the route guidance.
 */
@RunWith(RobolectricTestRunner.class)
public class PoiMapTest {
	private Context mCtx;
	private int mPoiId;

	@Before
	public void setUp() {
		AppDriver.startServer();
		mCtx = RuntimeEnvironment.getApplication();
		login(mCtx, "alice");
		MPoi p = new MPoi();
		p.setPoiName("Tower");
		p.setPoiLat(23.1);
		p.setPoiLng(113.3);
		p.setCreatorId(UserHelper.getLoginedUserId(mCtx));
		p.setShareLevel(com.prirevan.hhlt.data.ShareSecurityLevel.OnlyMyself);
		// The server's reply to AddPoi is the new POI's id.
		mPoiId = Integer.parseInt(new RestHelper(mCtx).getRestPostResult("PoiService/AddPoi", p));
	}

	/** J19: the POI opens from the list on the map; the panel shows its name and the distance to the phone. */
	@Test
	public void poiOpensOnMapWithPanelAndDistance() {
		// The phone is 0.01 degrees of longitude east of the POI, which is roughly a kilometre at
		// this latitude. The distance text must hold the unit the assert checks.
		setPhoneAt(23.1, 113.31);
		BaiduMapActivity map = openPoiMap();
		assertEquals("Tower", ((TextView) map.findViewById(R.id.poi_name)).getText().toString());
		String distance = ((TextView) map.findViewById(R.id.poi_distance)).getText().toString();
		assertTrue(distance, distance.contains("公里"));
	}

	/**
	 * J20: the owner, asked on the map to add a guide, draws a line of three points and saves it,
	 * then places two remarks; the drawing screen shows them, and so does the POI map afterwards.
	 */
	@Test
	public void guideLineWithTwoRemarksIsDrawnSavedAndShownOnThePoiMap() {
		BaiduMapActivity map = openPoiMap();
		// with no guide yet, the guide image asks the owner to add one
		map.findViewById(R.id.poi_linemarker).performClick();
		// The guide image is clicked again whenever the loading toast appears, because a click
		// made during the automatic load only shows that toast and no dialog.
		AppDriver.waitFor(() -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			if (d != null && d.isShowing() && "无到达指引，是否现在添加".equals(String.valueOf(shadowOf(d).getMessage())))
				return true;
			if ("到达指引正在加载中，请稍候...".equals(ShadowToast.getTextOfLatestToast())) { // the automatic load was still running
				// Resetting the toast stops the same loading toast from triggering another click
				// on the next check.
				ShadowToast.reset();
				map.findViewById(R.id.poi_linemarker).performClick();
			}
			return false;
		});
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		press(ask, DialogInterface.BUTTON_POSITIVE);
		Activity draw = started(map, PoiDrawRouteMapActivity.class);
		MapView mv = draw.findViewById(R.id.bmapView);

		// In draw mode each long press adds a point, so three presses give a line of three points.
		draw.findViewById(R.id.btn_poi_route_draw).performClick();
		longPress(mv, 100, 100);
		longPress(mv, 160, 200);
		longPress(mv, 220, 260);
		draw.findViewById(R.id.btnOk).performClick();
		AlertDialog save = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) save.findViewById(R.id.poi_draw_route_remark)).setText("From the gate");
		press(save, DialogInterface.BUTTON_POSITIVE);
		waitForToast("添加路线成功");

		// Remark mode turns each later long press into a remark bubble, which addRemark then
		// saves.
		draw.findViewById(R.id.btn_poi_route_remark).performClick();
		addRemark(draw, mv, 250, 120, "Turn at the shop", 1);
		addRemark(draw, mv, 80, 300, "Blue door", 4);

		MPoiLineMarkerList guide = serverGuide();
		assertEquals(1, guide.getPoiLines().size());
		assertEquals("From the gate", guide.getPoiLines().get(0).getName());
		// The stored line string must decode back to exactly the three pressed points.
		assertEquals(3, com.prirevan.hhlt.common.CodeUtils.decodelinearCoordinates(guide.getPoiLines().get(0)
				.getLatLngs()).size());
		assertEquals(2, guide.getLineMarkers().size());
		for (MPoiMarker m : guide.getLineMarkers()) // the blank icon slot keeps a real style
			assertTrue(m.getStyle() >= 0);
		String drawn = AppDriver.screenText(draw);
		assertTrue(drawn, drawn.contains("From the gate") && drawn.contains("Turn at the shop")
				&& drawn.contains("Blue door"));

		// Once the drawing screen is closed, the POI map can only show the new guide by reloading
		// it.
		draw.finish();
		AppDriver.idleFor(500);
		// the guide image toggles the guide off and on again, reloading it from the server
		map.findViewById(R.id.poi_linemarker).performClick();
		map.findViewById(R.id.poi_linemarker).performClick();
		AppDriver.waitFor(() -> AppDriver.screenText(map).contains("Blue door"));
		String shown = AppDriver.screenText(map);
		assertTrue(shown, shown.contains("From the gate") && shown.contains("Turn at the shop"));
		// After the reload, the local database holds both remarks for this user and POI.
		List<MPoiMarker> cached = DBHelper.getInstance(mCtx).getLineMarker(UserHelper.getLoginedUserId(mCtx), mPoiId, 0);
		assertEquals(2, cached.size());
	}

	/** J19: walking guidance from the phone's position, stepped through with next and previous and the journey list. */
	@Test
	public void walkingGuidanceStepsThroughNextAndPrevious() {
		setPhoneAt(23.09, 113.29);
		BaiduMapActivity map = openPoiMap();
		map.findViewById(R.id.btn_guide).performClick();
		AlertDialog query = ShadowAlertDialog.getLatestAlertDialog();
		press(query, DialogInterface.BUTTON_POSITIVE); // walking is preselected
		AppDriver.waitFor(() -> map.findViewById(R.id.map_routeGuidePanel).getVisibility() == View.VISIBLE);
		assertEquals("步行路线导航", ((TextView) map.findViewById(R.id.routeGuide_txtTitle)).getText().toString());
		assertTrue(AppDriver.screenText(map).contains("出发"));
		View prev = map.findViewById(R.id.btn_prevStep), next = map.findViewById(R.id.btn_nextStep);
		// At the first step there is nothing before it, so previous is disabled.
		assertFalse(prev.isEnabled());

		next.performClick();
		assertTrue(AppDriver.screenText(map).contains("转"));
		next.performClick();
		assertTrue(AppDriver.screenText(map).contains("到达Tower"));
		assertFalse(next.isEnabled());
		prev.performClick();
		assertTrue(AppDriver.screenText(map).contains("转"));

		// the journey list: row 0 is the summary, row 3 the third step
		map.findViewById(R.id.btn_journey).performClick();
		ListView plan = map.findViewById(R.id.map_lvPlanList);
		assertEquals(4, plan.getAdapter().getCount());
		shadowOf(plan).performItemClick(3);
		assertEquals(View.GONE, map.findViewById(R.id.map_planView).getVisibility());
		assertTrue(AppDriver.screenText(map).contains("到达Tower"));
	}

	/** Bus guidance for a POI less than 500 m away is refused with the code's advice to walk. */
	@Test
	public void busGuidanceUnder500MetresIsRefused() {
		// Here the phone sits just south-west of the POI, and the code refuses bus guidance for a
		// trip this short.
		setPhoneAt(23.0945, 113.294);
		BaiduMapActivity map = openPoiMap();
		map.findViewById(R.id.btn_guide).performClick();
		AlertDialog query = ShadowAlertDialog.getLatestAlertDialog();
		GridView types = query.findViewById(R.id.guideQuery_gvGuideType);
		shadowOf(types).performItemClick(1);
		press(query, DialogInterface.BUTTON_POSITIVE);
		AppDriver.idleFor(500);
		// The refusal comes as a toast, and the guidance panel never becomes visible.
		assertEquals("路程少于500米，倡导低碳出行，建议您步行。", ShadowToast.getTextOfLatestToast());
		assertFalse(map.findViewById(R.id.map_routeGuidePanel).getVisibility() == View.VISIBLE);
	}

	// ---- helpers ----

	/** Registers the user through the server's UserService/RegisterUser and logs in by UserHelper. */
	static void login(Context ctx, String name) {
		// The register reply is not checked, and the login runs after it whether or not the name
		// was new.
		MUser u = new MUser();
		u.setUserNickName(name);
		u.setUserPassword("pw1234");
		u.setUserState("1");
		new RestHelper(ctx).getRestPostResult("UserService/RegisterUser", u);
		UserHelper.loginUser(ctx, name, "pw1234");
	}

	/** Home, the POI tile, the first row of the owned POI list: the POI's map. */
	static BaiduMapActivity openPoiMap() {
		return openPoiMap(null);
	}

	/** Home, the POI tile, the row of the owned POI list with the given name (the first if null): its map. */
	static BaiduMapActivity openPoiMap(String name) {
		Activity home = AppDriver.launchToHome();
		// menu3 on home opens the POI list screen, a TabActivity.
		home.findViewById(R.id.menu3).performClick();
		TabActivity pois = (TabActivity) AppDriver.next(home);
		// Robolectric's TabActivity hands out a detached TabHost: measure it as the screen would
		// and run the pre-draw pass that loads the first page.
		TabHost tabs = pois.getTabHost();
		// The TabHost is measured at an exact 320 by 470 before the pre-draw pass is run.
		tabs.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(470, View.MeasureSpec.EXACTLY));
		tabs.getViewTreeObserver().dispatchOnPreDraw();
		ListView list = tabs.getCurrentView().findViewById(R.id.myloclist);
		// The wait holds until the owned list has at least one row from the server.
		AppDriver.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
		int row = 0;
		// Rows are compared by POI name from the top, so with a null name row 0 is chosen.
		while (name != null && !name.equals(((MPoi) list.getAdapter().getItem(row)).getPoiName()))
			row++;
		shadowOf(list).performItemClick(row);
		BaiduMapActivity map = started(pois, BaiduMapActivity.class);
		AppDriver.idleFor(500);
		AppDriver.waitFor(() -> true);
		return map;
	}

	/**
	 * Starts the screen of the given class that was asked for from the given one, once it is
	 * asked for (earlier requests are passed over).
	 */
	@SuppressWarnings("unchecked")
	static <T extends Activity> T started(Activity from, Class<T> cls) {
		// A one-slot array carries the found Intent out of the lambda, which cannot assign a local
		// variable.
		android.content.Intent[] found = new android.content.Intent[1];
		AppDriver.waitFor(() -> {
			android.content.Intent i;
			// Each recorded Intent is taken off the queue, so earlier requests for other screens
			// are dropped. A match ends the wait.
			while ((i = shadowOf(from).getNextStartedActivity()) != null)
				if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) {
					found[0] = i;
					return true;
				}
			return false;
		});
		return (T) AppDriver.start(found[0]);
	}

	static void setPhoneAt(double lat, double lng) {
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		// A GPS fix stamped with the current time is simulated after the provider is enabled, then
		// the main looper idles so listeners receive it.
		Location loc = new Location(LocationManager.GPS_PROVIDER);
		loc.setLatitude(lat);
		loc.setLongitude(lng);
		loc.setTime(System.currentTimeMillis());
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).simulateLocation(loc);
		AppDriver.idleFor(100);
	}

	/** A dialog button pressed; the dialog handles it through the main looper. */
	static void press(AlertDialog d, int which) {
		d.getButton(which).performClick();
		AppDriver.idleFor(100);
	}

	/**
	 * The negative button is pressed only when a latest dialog exists and is showing, so calling
	 * this with no dialog does nothing.
	 */
	static void dismissLatestDialog() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		if (d != null && d.isShowing())
			press(d, DialogInterface.BUTTON_NEGATIVE);
	}

	/** A finger held on the map until the long press fires. */
	static void longPress(MapView mv, int x, int y) {
		long t = SystemClock.uptimeMillis();
		mv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// Holding for 1000 ms is longer than Android's long-press timeout, so the long press fires
		// before the up event.
		AppDriver.idleFor(1000);
		mv.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
		AppDriver.idleFor(100);
	}

	static void waitForToast(String text) {
		AppDriver.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** In remark mode: a long press, the "save" bubble, the remark text and an icon, OK. */
	private void addRemark(Activity draw, MapView mv, int x, int y, String text, int iconSlot) {
		longPress(mv, x, y);
		View bubble = draw.findViewById(R.id.map_bubbleText);
		// The search climbs from the bubble text to the ancestor that is a direct child of the
		// MapView, and that view takes the click.
		while (!(bubble.getParent() instanceof MapView)) {
			ViewParent p = bubble.getParent();
			bubble = (View) p;
		}
		bubble.performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) d.findViewById(R.id.poi_draw_route_remark)).setText(text);
		GridView icons = d.findViewById(R.id.poi_draw_remark_gridview);
		// populateItems gives the icon grid child views, so the slot can be clicked.
		shadowOf(icons).populateItems();
		shadowOf(icons).performItemClick(iconSlot);
		press(d, DialogInterface.BUTTON_POSITIVE);
		waitForToast("添加备注成功");
		// Resetting the toast stops the next remark's wait from matching this remark's success
		// toast.
		ShadowToast.reset();
	}

	private MPoiLineMarkerList serverGuide() {
		try {
			// The guide is fetched for the setUp POI and the logged-in user, and a parse failure
			// fails the test.
			return JsonHelper.parseObject(new RestHelper(mCtx).getRestGetResult("PoiService/GetPoiLineMarkerByPoiId/"
					+ mPoiId + "/" + UserHelper.getLoginedUserId(mCtx)), MPoiLineMarkerList.class);
		} catch (org.json.JSONException e) {
			throw new AssertionError(e);
		}
	}
}
