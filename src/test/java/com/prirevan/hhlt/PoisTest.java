/*
 * Drives the app's POI screens end to end under Robolectric against a stub server: adding POIs
 * through the map picker, searching by keyword, sharing, following and copying between users,
 * paging, the offline cache, and editing and deleting. Each test registers and logs in users
 * through the app's RestHelper and LoginTask, opens the POI screen from the home tile, and then
 * clicks views and dialog buttons. It checks both what the screen shows and what the server
 * stores. Every wait goes through until, which runs the main looper in small steps, because list
 * loads and saves finish on background tasks. showTabs must run whenever the shown tab changes,
 * because the test TabHost never draws its tab content by itself.
 */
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

	/**
	 * Runs before every test, so each test starts with the stub server up and holds the
	 * application context. The location and connectivity shadows are reached through that context.
	 */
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
		// The add button first shows a one-time tip dialog; its positive button is what opens the
		// map picker.
		assertEquals("提示", String.valueOf(shadowOf(tip).getTitle()));
		press(tip, DialogInterface.BUTTON_POSITIVE);
		PoiMapActivity map = (PoiMapActivity) AppDriver.next(pois);

		// 120, 140 is an arbitrary point inside the map view; the bubble that appears after the
		// press carries the save action.
		longPress(map, 120, 140);
		View bubble = map.findViewById(R.id.map_bubbleText);
		assertEquals("点击保存", ((android.widget.TextView) bubble).getText().toString());
		((View) bubble.getParent()).performClick();
		AppDriver.idleFor(100);
		// Item 1 of the save menu is the direct save that the trailing note names; it leads to the
		// naming dialog.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // 直接保存
		AlertDialog add = waitForDialog("添加地址点");
		((EditText) add.findViewById(R.id.txt_poiName)).setText("家门口");
		press(add, DialogInterface.BUTTON_POSITIVE);

		// The list updates after a background save, so the test waits for the row before it reads
		// the server copy.
		until(() -> AppDriver.screenText(pois).contains("家门口"));
		JSONObject stored = ownedOnServer(home).getJSONObject(0);
		assertEquals("家门口", stored.optString("PoiName"));
		// A nonzero latitude shows that the long-pressed map point was stored, not just the name.
		assertTrue(stored.optDouble("PoiLat") != 0);
	}


	/** J17: a keyword search in the current city, then one result saved as my POI. */
	@Test
	public void keywordSearchThenSaveAResult() throws Exception {
		Activity home = homeAs("alice");
		// The test plants a last known network location in central Beijing, so the picker's
		// keyword search runs in that city; the stored address is later expected to start with
		// 北京市.
		Location here = new Location(LocationManager.NETWORK_PROVIDER);
		here.setLatitude(39.915);
		here.setLongitude(116.404);
		here.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) mApp.getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);
		PoiActivity pois = openPois(home);
		pois.findViewById(R.id.btn_addpoi).performClick();
		press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		PoiMapActivity map = (PoiMapActivity) AppDriver.next(pois);
		// Gives the picker time to pick up the planted location before searching.
		AppDriver.idleFor(500);

		((EditText) map.findViewById(R.id.txt_searchKey)).setText("咖啡");
		map.findViewById(R.id.btn_search).performClick();
		ListView results = (ListView) map.findViewById(R.id.searchList);
		until(() -> results.getAdapter() != null && results.getChildCount() > 0);
		// The test expects exactly ten results, with the first titled 咖啡1; tapping its select
		// button prefills the add dialog with that title.
		assertEquals(10, results.getAdapter().getCount());
		View first = results.getChildAt(0);
		assertEquals("咖啡1", ((android.widget.TextView) first.findViewById(R.id.mainTitle)).getText().toString());
		first.findViewById(R.id.sel).performClick();
		AlertDialog add = waitForDialog("添加地址点");
		assertEquals("咖啡1", ((EditText) add.findViewById(R.id.txt_poiName)).getText().toString());
		press(add, DialogInterface.BUTTON_POSITIVE);

		until(() -> ownedOnServer(home).length() == 1);
		JSONObject stored = ownedOnServer(home).getJSONObject(0);
		assertEquals("咖啡1", stored.optString("PoiName"));
		assertTrue(stored.optString("PoiAddress").startsWith("北京市"));
	}

	/** J18: alice shares her POI with bob, who finds it among alice's POIs and follows it. */
	@Test
	public void shareWithASecondUserWhoSeesAndFollowsIt() throws Exception {
		Activity home = AppDriver.launchToHome();
		// Both users must exist before sharing, and the test stays logged in as alice for the
		// first half.
		register(home, "bob");
		register(home, "alice");
		login(home, "alice");
		addPoiOnServer(home, "湖边公园", 0, ShareSecurityLevel.AllUser);
		PoiActivity pois = openPois(home);
		until(() -> row(ownedList(pois), "湖边公园") != null);

		// Item 3 of the row menu is share, and item 0 of the next menu shares with a friend; this
		// opens the tabbed user search.
		menuOf(ownedList(pois), "湖边公园", 3); // 分享
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // 分享给好友
		AppDriver.idleFor(100);
		Activity search = userSearchTab((android.app.TabActivity) AppDriver.next(pois));
		ListView found = searchUser(search, "bob");
		found.getChildAt(0).findViewById(R.id.btn_att).performClick();
		// The share is sent on a background task, so only the toast shows that it has finished.
		until(() -> "发送分享成功".equals(ShadowToast.getTextOfLatestToast()));

		login(home, "bob");
		PoiActivity bobPois = openPois(home);
		// Tab2 holds bob's followed POIs and the button that opens the search for other users'
		// shareable POIs.
		showTabs(bobPois, "Tab2");
		bobPois.findViewById(R.id.btn_addatt).performClick();
		Activity bobSearch = userSearchTab((android.app.TabActivity) AppDriver.next(bobPois));
		searchUser(bobSearch, "alice").getChildAt(0).findViewById(R.id.btn_att).performClick();
		Activity shareable = AppDriver.next(bobSearch);
		ListView list = (ListView) shareable.findViewById(R.id.searchlist);
		until(() -> row(list, "湖边公园") != null);
		row(list, "湖边公园").findViewById(R.id.btn_menu).performClick();
		AppDriver.idleFor(100);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // 关注

		// The followed list must show the POI, and the server's followed list for bob must hold it
		// as its first entry.
		ListView followed = (ListView) bobPois.findViewById(R.id.myattlocList);
		until(() -> row(followed, "湖边公园") != null);
		JSONArray onServer = new JSONArray(new RestHelper(home).getRestGetResult("PoiService/GetConcernPoi/"
				+ UserHelper.getLoginedUserId(home)));
		assertEquals("湖边公园", onServer.getJSONObject(0).optString("PoiName"));
	}

	/** J18: a shareable POI of another user copied into my own POIs. */
	@Test
	public void copyAShareablePoiIntoMyOwn() throws Exception {
		Activity home = AppDriver.launchToHome();
		register(home, "alice");
		register(home, "bob");
		login(home, "alice");
		// alice's POI is AllUser, so bob can see it in her shareable list.
		addPoiOnServer(home, "老街", 0, ShareSecurityLevel.AllUser);
		login(home, "bob");
		PoiActivity pois = openPois(home);
		showTabs(pois, "Tab2");
		pois.findViewById(R.id.btn_addatt).performClick();
		Activity search = userSearchTab((android.app.TabActivity) AppDriver.next(pois));
		searchUser(search, "alice").getChildAt(0).findViewById(R.id.btn_att).performClick();
		Activity shareable = AppDriver.next(search);
		ListView list = (ListView) shareable.findViewById(R.id.searchlist);
		until(() -> row(list, "老街") != null);
		row(list, "老街").findViewById(R.id.btn_menu).performClick();
		AppDriver.idleFor(100);
		// Item 1 is copy; the copy must then show in bob's own list.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // 复制
		until(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("地址复制成功"));

		showTabs(pois, "Tab1");
		until(() -> row(ownedList(pois), "老街") != null);
		JSONObject copy = ownedOnServer(home).getJSONObject(0);
		// The copy belongs to bob, and the test expects its share level to be OnlyFriend even
		// though the original was AllUser.
		assertEquals(UserHelper.getLoginedUserId(home), copy.optInt("CreatorId"));
		assertEquals(ShareSecurityLevel.OnlyFriend.getId(), copy.optInt("ShareLevel"));
	}

	/** J16: the owned list is paged; the endless adapter's pending row loads the second page. */
	@Test
	public void secondPageLoadsThroughTheEndlessAdapter() {
		Activity home = homeAs("alice");
		// Twelve POIs are more than one page, so the first page must hold fewer than twelve rows.
		for (int i = 1; i <= 12; i++)
			addPoiOnServer(home, "点" + i, 0, ShareSecurityLevel.OnlyMyself);
		PoiActivity pois = openPois(home);
		ListView list = ownedList(pois);
		// Until the first page arrives the adapter is not the lazy one, so the cast waits for it.
		until(() -> list.getAdapter() instanceof LazyListAdapter);
		@SuppressWarnings("unchecked")
		LazyListAdapter<MPoi> lazy = (LazyListAdapter<MPoi>) list.getAdapter();
		int firstPage = lazy.getListAdapter().getCount();
		assertTrue("first page " + firstPage, firstPage > 0 && firstPage < 12);

		// scrolling to the end shows the pending row, which asks for the next page
		list.scrollListBy(list.getHeight());
		until(() -> lazy.getListAdapter().getCount() > firstPage);
		// The second page adds at most one page more, capped at the twelve stored. For example, a
		// first page of 10 gives min(12, 20) = 12, and a first page of 5 gives 10.
		assertEquals(Math.min(12, firstPage * 2), lazy.getListAdapter().getCount());
	}

	/** J16: with no network the list comes from the cache written by an online load, categories with their POIs. */
	@Test
	public void offlineCacheShowsTheListWithNoNetwork() {
		Activity home = homeAs("alice");
		// With a category of -1 the added item is a category; its returned id becomes the parent
		// category of 公司.
		int category = addPoiOnServer(home, "工作", -1, ShareSecurityLevel.OnlyFriend);
		addPoiOnServer(home, "公司", category, ShareSecurityLevel.OnlyFriend);
		addPoiOnServer(home, "家", 0, ShareSecurityLevel.OnlyMyself);
		PoiActivity online = openPois(home);
		// The online load must have finished, so that its cache has been written before the screen
		// closes.
		until(() -> row(ownedList(online), "家") != null);
		online.finish();

		// A null active network makes the next load offline; the same rows must then come from the
		// cache.
		shadowOf((ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		PoiActivity offline = openPois(home);
		ListView list = ownedList(offline);
		// A category row shows its name followed by its POI count, so 工作 with one POI shows as
		// 工作[1].
		until(() -> row(list, "工作[1]") != null && row(list, "家") != null);
		row(list, "工作[1]").findViewById(R.id.poiIcon).performClick(); // opens the category
		until(() -> row(list, "公司") != null);
	}

	/** J16: a POI's name is required; an empty one is refused and nothing is sent. */
	@Test
	public void addingWithAnEmptyNameIsRefused() {
		Activity home = homeAs("alice");
		PoiActivity pois = openPois(home);
		pois.findViewById(R.id.btn_addcategory).performClick();
		AlertDialog add = waitForDialog("添加地址分类");
		((EditText) add.findViewById(R.id.txt_poiName)).setText("  ");
		press(add, DialogInterface.BUTTON_POSITIVE);
		assertEquals("请输入名称", ShadowToast.getTextOfLatestToast());
		// Waits so that any save sent anyway would have reached the server before the count is
		// checked.
		AppDriver.idleFor(500);
		assertEquals(0, ownedOnServer(home).length());
	}

	/** J16: edit a POI from its row menu, then delete it. */
	@Test
	public void editThenDeleteAPoi() {
		Activity home = homeAs("alice");
		addPoiOnServer(home, "旧名字", 0, ShareSecurityLevel.OnlyMyself);
		PoiActivity pois = openPois(home);
		ListView list = ownedList(pois);
		until(() -> row(list, "旧名字") != null);

		// Item 4 of the row menu is edit and item 5 is delete; the indexes follow the menu's
		// order.
		menuOf(list, "旧名字", 4); // 编辑
		AlertDialog edit = waitForDialog("编辑地址点");
		((EditText) edit.findViewById(R.id.txt_poiName)).setText("新名字");
		press(edit, DialogInterface.BUTTON_POSITIVE);
		until(() -> row(list, "新名字") != null);
		assertEquals("新名字", ownedOnServer(home).optJSONObject(0).optString("PoiName"));

		menuOf(list, "新名字", 5); // 删除
		press(waitForDialog("你确定要删除吗？"), DialogInterface.BUTTON_POSITIVE);
		until(() -> row(list, "新名字") == null);
		assertEquals(0, ownedOnServer(home).length());
	}

	// ---- helpers ----


	/** Stores a POI of the logged-in user with the app's RestHelper, as PoiManager's AddPoiTask posts it. */
	static int addPoiOnServer(Context c, String name, int category, ShareSecurityLevel level) {
		// Builds the POI as the app posts it, with a fixed point near Beijing and an address made
		// from the name, and owned by the logged-in user. The server's reply is the new id as
		// text; a nonnumeric reply throws in parseInt, and an id that is not positive fails the
		// assertion. The returned id is what the offline test uses as a parent category.
		MPoi p = new MPoi();
		p.setPoiName(name);
		p.setPoiAddress(name + "路1号");
		p.setPoiCategory(category);
		p.setShareLevel(level);
		p.setPoiLat(39.91);
		p.setPoiLng(116.40);
		p.setCreatorId(UserHelper.getLoginedUserId(c));
		p.setCreatorName(UserHelper.getUserInfo(c).getUserNickName());
		int id = Integer.parseInt(new RestHelper(c).getRestPostResult("PoiService/AddPoi", p));
		assertTrue(id > 0);
		return id;
	}

	static ListView ownedList(Activity pois) {
		return (ListView) pois.findViewById(R.id.myloclist);
	}

	/** The shown row whose main title is the given text, or null. */
	static View row(ListView list, String title) {
		// Only rows that are currently laid out are children, so a row scrolled out of view is not
		// found and gives null; callers poll with until for rows that are still loading.
		for (int i = 0; i < list.getChildCount(); i++) {
			View r = list.getChildAt(i);
			View t = r.findViewById(R.id.mainTitle);
			if (t instanceof android.widget.TextView && title.equals(((android.widget.TextView) t).getText().toString()))
				return r;
		}
		return null;
	}

	/** Opens the row's menu and picks the item at the position. */
	static void menuOf(ListView list, String title, int item) {
		// The row must be showing, or row returns null and the click fails. The idle steps let the
		// menu dialog appear and then let the chosen item's action run.
		row(list, title).findViewById(R.id.btn_menu).performClick();
		AppDriver.idleFor(100);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		AppDriver.idleFor(100);
	}

	/** The "search users" tab of SharePoiTabActivity, started from its tab's intent as the TabHost would. */
	private static Activity userSearchTab(android.app.TabActivity tabs) {
		// The Tab2 spec's intent is started directly, because the test TabHost never starts its
		// tab activities.
		TabHost.TabSpec spec = shadowOf(tabs.getTabHost()).getSpecByTag("Tab2");
		return AppDriver.start(((org.robolectric.shadows.ShadowTabHost.ShadowTabSpec) org.robolectric.shadow.api.Shadow
				.extract(spec)).getContentAsIntent());
	}

	/**
	 * Types the key, starts the search, and waits until at least one result row is laid out;
	 * callers take child 0 as the found user.
	 */
	private static ListView searchUser(Activity search, String key) {
		((EditText) search.findViewById(R.id.txt_searchKey)).setText(key);
		search.findViewById(R.id.btn_search).performClick();
		ListView found = (ListView) search.findViewById(R.id.searchlist);
		until(() -> found.getChildCount() > 0);
		return found;
	}

	/** Registers the user on the stub server through the app's RestHelper, then logs in with LoginTask. */
	static Activity homeAs(String name) {
		// Every test user shares the password that register sets and login uses.
		Activity home = AppDriver.launchToHome();
		register(home, name);
		login(home, name);
		return home;
	}

	static void register(Context c, String name) {
		MUser u = new MUser();
		u.setUserNickName(name);
		u.setUserPassword("pw123456");
		// The reply must contain a UserId field, and the assertion message shows the reply when it
		// does not.
		u.setUserState("1"); // as RegisterActivity sends it
		String reply = new RestHelper(c).getRestPostResult("UserService/RegisterUser", u);
		assertTrue(reply, reply.contains("\"UserId\""));
	}

	static void login(Activity home, String name) {
		// Drains the screens started so far, so that the peek below sees only what the login task
		// starts.
		while (shadowOf(home).getNextStartedActivity() != null)
			;
		// The login task is done once it has started a screen; the stored user info must then name
		// this user.
		new LoginTask(home, name, "pw123456", null).execute();
		until(() -> shadowOf(home).peekNextStartedActivity() != null);
		assertEquals(name, UserHelper.getUserInfo(home).getUserNickName());
		// LoginTask reopens the home screen; the test goes on from the one it has.
		while (shadowOf(home).getNextStartedActivity() != null)
			;
	}

	/** The POI tile of the home screen, then the POI screen with its tabs shown (see showTabs). */
	static PoiActivity openPois(Activity home) {
		// menu3 is the POI tile; showTabs puts Tab1, the owned list, on screen, and the idle gives
		// its first load time to start.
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
		// The frame and the tab host are looked up in the window, while host is the TabActivity's
		// own TabHost, which is not attached there.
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
			// A content view is added to the frame only once, so repeated calls just switch which
			// tab is visible.
			if (content.getParent() == null)
				frame.addView(content);
			content.setVisibility(tag.equals(currentTag) ? View.VISIBLE : View.GONE);
			if (tag.equals(currentTag))
				host.setCurrentTabByTag(tag);
		}
		AppDriver.idleFor(50);
		// The detached host has no size of its own, so it is measured to the window's tab host;
		// the pre-draw dispatch then runs the work the views do before a real draw.
		host.measure(View.MeasureSpec.makeMeasureSpec(inWindow.getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(inWindow.getHeight(), View.MeasureSpec.EXACTLY));
		host.getViewTreeObserver().dispatchOnPreDraw();
	}

	static JSONArray ownedOnServer(Context c) {
		// Any failure becomes an AssertionError, so that callers can use this inside the lambdas
		// given to until, which cannot throw checked exceptions.
		try {
			return new JSONArray(new RestHelper(c).getRestGetResult("PoiService/GetOwnedPoi/"
					+ UserHelper.getLoginedUserId(c) + "/true"));
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	private static void longPress(Activity map, float x, float y) {
		MapView mv = (MapView) map.findViewById(R.id.bmapView);
		// The up event keeps the down event's start time t, so the two form one gesture. The 1.5 s
		// idle between them lets timed long-press handling run before release.
		long t = SystemClock.uptimeMillis();
		mv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		AppDriver.idleFor(1500);
		long u = SystemClock.uptimeMillis();
		mv.dispatchTouchEvent(MotionEvent.obtain(t, u, MotionEvent.ACTION_UP, x, y, 0));
		AppDriver.idleFor(100);
	}

	/** A dialog button, whose click the dialog hands on through its handler. */
	static void press(AlertDialog d, int which) {
		// The click only hands the choice to the dialog's handler, so an idle step follows to let
		// that handler's work run.
		d.getButton(which).performClick();
		AppDriver.idleFor(100);
	}

	static AlertDialog waitForDialog(String title) {
		until(() -> {
			// Matches the newest dialog only while it is showing and has exactly this title, so an
			// older dialog that is still the latest does not count.
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			return d != null && d.isShowing() && title.equals(String.valueOf(shadowOf(d).getTitle()));
		});
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Lets tasks, posted messages and frames run until the condition holds (10 s at most). */
	static void until(BooleanSupplier condition) {
		// Each round runs 50 ms of looper work and then sleeps 20 ms of real time, so background
		// threads can progress. The condition fails after ten seconds of real time. An interrupt
		// sets the thread's flag again and the polling goes on, and a last idle lets work that the
		// met condition triggers finish.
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
