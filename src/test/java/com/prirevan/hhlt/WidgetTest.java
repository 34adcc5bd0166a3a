/*
 * Tests the home-screen widget under Robolectric against the server that AppDriver starts. Each
 * test adds a widget through the shadow AppWidgetManager, then runs by hand the location service
 * that the provider's enable broadcast started. Phone fixes set through MapTest pass through that
 * service into the widget's text views, which the tests read back from the view the shadow keeps
 * for mWidgetId. Each button click is followed by idling, then draining or reading the
 * started-activity queue. The PartialUpdates shadow makes partial updates reach that view, so
 * these reads see them. setUp must clear GlobalPreferences.WIDGET_LOCATIONDATA, and tearDown must
 * destroy the service.
 */
package com.prirevan.hhlt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.view.View;
import android.widget.EditText;
import android.widget.RemoteViews;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import com.baidu.mapapi.utils.CoordinateConvert;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.prirevan.hhlt.common.LoginTask;
import com.prirevan.hhlt.common.RestHelper;
import com.prirevan.hhlt.data.GlobalPreferences;
import com.prirevan.hhlt.models.MUser;
import com.prirevan.hhlt.services.LocationListenerService;
import com.prirevan.hhlt.views.BaiduMapActivity;
import com.prirevan.hhlt.views.MainActivity;
import com.prirevan.hhlt.views.UpMapActivity;
import com.prirevan.hhlt.views.ZainaliWidgetProvider;

/**
 * The home-screen widget (J33): its location service, the location it shows, and saving that
 * location as a POI through the map in mode 6.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WidgetTest.PartialUpdates.class)
public class WidgetTest {
	/**
	 * Robolectric lacks the system's partial update: its actions apply to the widget's current
	 * views, and the views that the host rebuilds from stay those of the last full update.
	 */
	@Implements(AppWidgetManager.class)
	public static class PartialUpdates extends ShadowAppWidgetManager {
		/**
		 * Reapplies the actions onto the view that getViewFor returns, which is the view every
		 * test reads through widgetView.
		 */
		@Implementation
		protected void partiallyUpdateAppWidget(int[] appWidgetIds, RemoteViews views) {
			// The same RemoteViews is applied to each id in turn, and an empty id array changes
			// nothing.
			for (int id : appWidgetIds) {
				views.reapply(RuntimeEnvironment.getApplication(), getViewFor(id));
			}
		}
	}

	/**
	 * Set in setUp and used as the context for broadcasts, services and the started-activity and
	 * started-service queues.
	 */
	private Application mApp;
	private AppWidgetManager mWidgets;
	/**
	 * Assigned only by addWidget, so widgetView and widgetText need addWidget to run first.
	 */
	private int mWidgetId;
	/**
	 * Stays null in tests that never add a widget, and tearDown relies on that.
	 */
	private ServiceController<LocationListenerService> mService;

	@Before
	public void setUp() {
		// Registration, login and the POI lookups below all go through RestHelper to this server.
		AppDriver.startServer();
		mApp = RuntimeEnvironment.getApplication();
		mWidgets = AppWidgetManager.getInstance(mApp);
		// process-wide state of an earlier test
		GlobalPreferences.WIDGET_LOCATIONDATA = null;
	}

	@After
	public void tearDown() {
		// Destroying the service here keeps it from feeding later fixes into the next test.
		if (mService != null) {
			mService.destroy();
		}
	}

	/** The user puts the widget on the home screen: the system adds it and enables the provider. */
	private void addWidget() {
		// Builds the widget's views from R.layout.widget and returns the new id that widgetView
		// looks up later.
		mWidgetId = shadowOf(mWidgets).createWidget(ZainaliWidgetProvider.class, R.layout.widget);
		// The enable broadcast is sent explicitly to the provider class, so only
		// ZainaliWidgetProvider receives it.
		mApp.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED).setClass(mApp,
				ZainaliWidgetProvider.class));
		// Lets the queued broadcast run before the started-service queue is read.
		AppDriver.idleFor(100);
		// The system runs the service that the provider started.
		Intent started = shadowOf(mApp).getNextStartedService();
		// The first service the provider started must be LocationListenerService, or the test
		// fails here.
		assertEquals(LocationListenerService.class.getName(), started.getComponent().getClassName());
		// Robolectric does not run started services itself, so the service is built with the
		// provider's own intent and then created and started with flags 0 and start id 1. It is
		// kept for tearDown.
		mService = Robolectric.buildService(LocationListenerService.class, started).create().startCommand(0, 1);
	}

	private View widgetView() {
		return shadowOf(mWidgets).getViewFor(mWidgetId);
	}

	private String widgetText(int id) {
		// Fails with a ClassCastException if the id is not a TextView in the widget layout.
		return ((TextView) widgetView().findViewById(id)).getText().toString();
	}

	/** A user registered on the server and logged in through LoginTask; returns its id. */
	private int loginAs(String name) throws Exception {
		MUser u = new MUser();
		u.setUserNickName(name);
		u.setUserPassword("pw123456");
		u.setUserState("1");
		// Registers the user over REST and takes the new id from the UserId field of the JSON
		// reply.
		int uid = new JSONObject(new RestHelper(mApp).getRestPostResult("UserService/RegisterUser", u)).getInt("UserId");
		Activity home = AppDriver.launchToHome();
		// Emptying the queue here means the only activity left afterwards is the one the login
		// starts.
		while (shadowOf(home).getNextStartedActivity() != null) {
			// screens the guest's home opened on its own (the upgrade help)
		}
		new LoginTask(home, name, "pw123456", null).execute();
		// peek, not get, so the started activity is still queued when it is handed to
		// AppDriver.next.
		AppDriver.waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
		AppDriver.next(home);
		return uid;
	}

	// ---- J33 ----

	@Test
	public void enabledWidgetShowsThePhonesFix() {
		AppDriver.launchToHome();
		addWidget();
		// Before any fix, the latitude view is empty.
		assertEquals("", widgetText(R.id.txt_lat));
		MapTest.setPhoneFix(39.9000, 116.4000);
		// The expected value is the phone's fix converted from WGS84 to Baidu coordinates. 39.9
		// and 116.4 become the E6 integers 39900000 and 116400000.
		GeoPoint shown = CoordinateConvert.fromWgs84ToBaidu(new GeoPoint(39900000, 116400000));
		// The widget must show latitudeE6 / 1e6 formatted as String.valueOf of a double, not the
		// raw 39.9.
		assertEquals(String.valueOf(shown.getLatitudeE6() / 1e6), widgetText(R.id.txt_lat));
		assertEquals(String.valueOf(shown.getLongitudeE6() / 1e6), widgetText(R.id.txt_lng));
		// A fix from the GPS provider is labelled with this accuracy text.
		assertEquals("[卫星]", widgetText(R.id.txt_acc));
		assertEquals("北京市", widgetText(R.id.txt_address));
	}

	@Test
	public void savesTheWidgetsLocationAsPoi() throws Exception {
		int uid = loginAs("widgetuser");
		addWidget();
		MapTest.setPhoneFix(31.2304, 121.4737);
		// The shown, converted values are kept so the saved POI can be compared with them rather
		// than with the raw fix.
		String lat = widgetText(R.id.txt_lat), lng = widgetText(R.id.txt_lng);
		// The map's own location client has no fix yet: it saves the location that the widget shows.
		shadowOf((LocationManager) mApp.getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
		while (shadowOf(mApp).getNextStartedActivity() != null) {
			// screens opened before the click
		}
		// Clicking the save button on the widget's view runs the pending intent that the provider
		// set on it.
		widgetView().findViewById(R.id.btn_widget_save_poin).performClick();
		AppDriver.idleFor(100);
		Intent intent = shadowOf(mApp).getNextStartedActivity();
		assertEquals(BaiduMapActivity.class.getName(), intent.getComponent().getClassName());
		// The map must be opened in mode 6. The default of 0 makes a missing extra fail the check.
		assertEquals(6, intent.getIntExtra("MapType", 0));
		AppDriver.start(intent);
		// The map waits for the location, then offers to save it.
		AppDriver.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().getListView() != null);
		// Item 0 of the offered list leads to the add-POI dialog.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		// Waits until the newest dialog is the one holding the name field, not the list.
		AppDriver.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.txt_poiName) != null);
		AlertDialog add = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) add.findViewById(R.id.txt_poiName)).setText("from widget");
		// The positive button sends the POI to the server asynchronously, hence the wait that
		// follows.
		add.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		RestHelper rest = new RestHelper(mApp);
		AppDriver.waitFor(() -> rest.getRestGetResult("PoiService/GetMyPoi/" + uid).contains("from widget"));
		// Taking element 0 relies on this fresh user having no other POI.
		JSONObject poi = new JSONArray(rest.getRestGetResult("PoiService/GetMyPoi/" + uid)).getJSONObject(0);
		// The tolerance of 1e-9 only absorbs parsing, so the stored coordinates must be exactly
		// the ones the widget showed.
		assertEquals(Double.parseDouble(lat), poi.getDouble("PoiLat"), 1e-9);
		assertEquals(Double.parseDouble(lng), poi.getDouble("PoiLng"), 1e-9);
		assertTrue(poi.getString("PoiAddress").startsWith("上海市"));
	}

	@Test
	public void savingBeforeAnyFixOpensNothing() throws Exception {
		loginAs("early");
		addWidget();
		while (shadowOf(mApp).getNextStartedActivity() != null) {
			// screens opened before the click
		}
		widgetView().findViewById(R.id.btn_widget_save_poin).performClick();
		AppDriver.idleFor(100);
		// Without a fix, the click gives this exact toast instead of opening the map.
		assertEquals("位置未获取，请稍后再试", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(mApp).getNextStartedActivity());
	}

	@Test
	public void widgetButtonsStopAndStartLocatingAndOpenScreens() {
		AppDriver.launchToHome();
		addWidget();
		MapTest.setPhoneFix(39.9000, 116.4000);
		String first = widgetText(R.id.txt_lat);
		// Stop locating: a new fix leaves the widget as it was.
		widgetView().findViewById(R.id.btn_activate).performClick();
		AppDriver.idleFor(100);
		MapTest.setPhoneFix(31.2304, 121.4737);
		// The second fix must not reach the widget while locating is stopped.
		assertEquals(first, widgetText(R.id.txt_lat));
		// Start again: the widget follows the phone's current fix.
		widgetView().findViewById(R.id.btn_activate).performClick();
		AppDriver.idleFor(100);
		// Only the prefix is checked, because the shown value is the converted form of 31.2304.
		assertTrue(widgetText(R.id.txt_lat).startsWith("31.23"));

		while (shadowOf(mApp).getNextStartedActivity() != null) {
			// screens opened before the clicks
		}
		widgetView().findViewById(R.id.btn_widget_up_map).performClick();
		AppDriver.idleFor(100);
		// The up-map button starts UpMapActivity.
		assertEquals(UpMapActivity.class.getName(), shadowOf(mApp).getNextStartedActivity().getComponent().getClassName());
		// Opening the app stops the location service.
		widgetView().findViewById(R.id.btn_settings).performClick();
		AppDriver.idleFor(100);
		assertEquals(MainActivity.class.getName(), shadowOf(mApp).getNextStartedActivity().getComponent().getClassName());
		// The stop request is read from the stopped-service queue, separately from the started
		// activity.
		assertEquals(LocationListenerService.class.getName(),
				shadowOf(mApp).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void buttonsStillWorkWhenTheHostRebuildsTheWidgetAfterAnUpdate() {
		AppDriver.launchToHome();
		addWidget();
		// This click leads to a partial update, which PartialUpdates applies only to the shown
		// view.
		widgetView().findViewById(R.id.btn_activate).performClick();
		AppDriver.idleFor(100);
		// The rebuild discards the partial update's views, so the click handlers must come from
		// the last full update.
		shadowOf(mWidgets).reconstructWidgetViewAsIfPhoneWasRotated(mWidgetId);
		while (shadowOf(mApp).getNextStartedActivity() != null) {
			// screens opened before the click
		}
		widgetView().findViewById(R.id.btn_widget_up_map).performClick();
		AppDriver.idleFor(100);
		assertEquals(UpMapActivity.class.getName(), shadowOf(mApp).getNextStartedActivity().getComponent().getClassName());
	}

	/** The drawable resource that an image button of the widget shows. */
	private int imageOf(int id) {
		// Reads the resource id the ImageView's drawable was loaded from. The cast fails if the id
		// is not an ImageView.
		return shadowOf(((android.widget.ImageView) widgetView().findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void locationSettingsButtonOpensTheSettingsAndShowsGpsState() {
		LocationManager lm = (LocationManager) mApp.getSystemService(Context.LOCATION_SERVICE);
		// GPS is turned off before the widget is added, so its first update shows the off image.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		AppDriver.launchToHome();
		addWidget();
		assertEquals(R.drawable.btn_widget_gps_off, imageOf(R.id.btn_widget_gps));
		while (shadowOf(mApp).getNextStartedActivity() != null) {
			// screens opened before the click
		}
		widgetView().findViewById(R.id.btn_widget_gps).performClick();
		AppDriver.idleFor(100);
		assertEquals(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS,
				shadowOf(mApp).getNextStartedActivity().getAction());
		// the user turns GPS on there; the widget's next update shows it
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// Turning GPS on changes nothing by itself; the fix causes the widget update that shows
		// the new state.
		MapTest.setPhoneFix(39.9000, 116.4000);
		assertEquals(R.drawable.btn_widget_gps_on, imageOf(R.id.btn_widget_gps));
	}
}
