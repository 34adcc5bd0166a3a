/*
 * End-to-end tests of the device screens. Users are created directly on the server, each login
 * opens a new home screen, and device rows are driven through their menus and dialogs. Because
 * several tests switch between users, this class keeps its own start and next helpers that record
 * every controller in OPEN. login destroys those screens before the next user's home screen opens,
 * so the previous user's screens are no longer resumed. Results are checked on the list adapters,
 * on toasts, and by calling the server's REST services directly.
 */
package com.prirevan.hhlt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import com.prirevan.hhlt.common.JsonHelper;
import com.prirevan.hhlt.common.LoginTask;
import com.prirevan.hhlt.common.RestHelper;
import com.prirevan.hhlt.data.MessageType;
import com.prirevan.hhlt.data.TerminalShareTimeType;
import com.prirevan.hhlt.data.TrackData;
import com.prirevan.hhlt.data.UserHelper;
import com.prirevan.hhlt.models.MDevice;
import com.prirevan.hhlt.models.MMessage;
import com.prirevan.hhlt.models.MTrackRecord;
import com.prirevan.hhlt.models.MUser;
import com.prirevan.hhlt.views.TerminalActivity;

/**
 * Devices (J8, J9, J11): the device lists, adding, sharing, deleting, and the track records, from
 * the app's start against the stub server.
 */
@RunWith(RobolectricTestRunner.class)
public class DevicesTest {

	/** J8: this phone and then a locator are added through the add button; both are listed. */
	@Test
	public void addDeviceThenSeeItInOwnedList() {
		AppDriver.startServer();
		// Users are created through the REST service rather than the register screen, so only the
		// device screens are exercised.
		register("alice", "pw1");
		Activity devices = openDevices(login("alice", "pw1"));
		// The locator is added second, after this phone, so the owned list ends with two rows.
		addPhoneAndLocator(devices, "860000001", "Car");
		String text = AppDriver.screenText(devices);
		assertTrue(text, text.contains("Car"));
		assertTrue(text, text.contains("alice\u7684\u624b\u673a"));
	}

	/**
	 * J9: the owner shares the locator with a user found by search; that user gets the message
	 * (the home screen's badge) and, with no agree, sees the device among the ones he
	 * follows. The owner then finds him among the device's followers, re-picks his period (the
	 * list is refreshed) and cancels him.
	 */
	@Test
	public void shareWithSecondUserWhoThenFollowsIt() throws Exception {
		AppDriver.startServer();
		register("alice", "pw1");
		register("bob", "pw2");
		Activity devices = openDevices(login("alice", "pw1"));
		addPhoneAndLocator(devices, "860000002", "Bike");
		// Menu item 0 of an owned device opens the share screen, a TabActivity whose tabs have to
		// be started by hand.
		rowMenu(devices, R.id.ownedDevices, "Bike", 0);
		TabActivity share = (TabActivity) next(devices);
		Activity search = tab(share, "Tab2");
		((EditText) search.findViewById(R.id.txt_searchKey)).setText("bob");
		search.findViewById(R.id.btn_search).performClick();
		ListView users = (ListView) search.findViewById(R.id.searchlist);
		// Search results load in the background; the count of 1 means only the searched user
		// matched.
		AppDriver.waitFor(() -> users.getAdapter() != null && users.getAdapter().getCount() == 1);
		// A row view built fresh from the adapter is clicked, since Robolectric lays no rows out
		// in the list.
		users.getAdapter().getView(0, null, users).findViewById(R.id.btn_attterminal).performClick();
		clickOk(ShadowAlertDialog.getLatestAlertDialog());
		AppDriver.waitFor(() -> "\u5206\u4eab\u6210\u529f".equals(ShadowToast.getTextOfLatestToast()));

		// Logging in as the second user first destroys the owner's screens held in OPEN.
		Activity home = login("bob", "pw2");
		View badge = home.findViewById(R.id.menu7_msg);
		// The badge appears only after the home screen's message query returns, hence the wait.
		AppDriver.waitFor(() -> badge.getVisibility() == View.VISIBLE);
		// The message box's own call (its tabs don't build under Robolectric): the unread messages.
		RestHelper rest = new RestHelper(home);
		List<MMessage> unread = JsonHelper.parseList(rest.getRestGetResult("MessageService/GetMessagesByReceiverId/"
				+ UserHelper.getLoginedUserId(home) + "/0"), MMessage.class);
		assertEquals(1, unread.size());
		assertEquals(MessageType.DeviceShare, unread.get(0).getType());
		assertTrue(unread.get(0).getTitle(), unread.get(0).getTitle().contains("Bike"));

		Activity bobDevices = openDevices(home);
		ListView concerning = (ListView) bobDevices.findViewById(R.id.concerningDevices);
		// The followed list is filled by its refresh button, so the test presses it before waiting
		// for the row.
		bobDevices.findViewById(R.id.btn_refurbish_concerningTerminal).performClick();
		AppDriver.waitFor(() -> concerning.getAdapter() != null && concerning.getAdapter().getCount() == 1);
		assertEquals("Bike", ((MDevice) concerning.getAdapter().getItem(0)).getNickName());

		// the owner's followers of the device: bob, for good; a re-picked period (one day)
		// refreshes the list
		devices = openDevices(login("alice", "pw1"));
		// Menu item 5 of an owned device opens the screen that lists its followers.
		rowMenu(devices, R.id.ownedDevices, "Bike", 5);
		Activity followers = next(devices);
		ListView list = (ListView) followers.findViewById(R.id.list);
		AppDriver.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
		// subTitle builds a new row view each time, so every call reflects the adapter's current
		// data.
		assertEquals("\u957f\u671f\u5173\u6ce8", subTitle(list));
		list.getAdapter().getView(0, null, list).findViewById(R.id.btn_menu).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		AlertDialog period = ShadowAlertDialog.getLatestAlertDialog();
		GridView grid = (GridView) period.findViewById(R.id.gridview);
		// The period grid is clicked at the position equal to OneDay's ordinal, which assumes the
		// grid lists periods in the enum's order.
		grid.performItemClick(null, TerminalShareTimeType.OneDay.ordinal(), 0);
		clickOk(period);
		// The changed subtitle prefix shows that the list was refreshed from the server after the
		// new period was saved.
		AppDriver.waitFor(() -> subTitle(list).startsWith("\u5f00\u59cb"));
		// and the follower is cancelled
		list.getAdapter().getView(0, null, list).findViewById(R.id.btn_menu).performClick();
		// Item 1 of the follower's menu cancels the follow, with no confirmation dialog in
		// between.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		AppDriver.waitFor(() -> "\u53d6\u6d88\u5173\u6ce8\u6210\u529f".equals(ShadowToast.getTextOfLatestToast())
				&& list.getAdapter().getCount() == 0);
		// The device id comes from the Terminal extra of the followers screen's intent; an empty
		// JSON array means the server no longer lists any follower.
		assertEquals("[]", new RestHelper(followers).getRestGetResult("UserService/GetDeviceConcerners/"
				+ ((MDevice) followers.getIntent().getSerializableExtra("Terminal")).getTerminalId()));
	}

	/**
	 * J9: the locator's "my friends" share tab labels a friend who has not confirmed yet as
	 * waiting; the row reused for a confirmed friend no longer shows that label.
	 */
	@Test
	public void shareTabLabelsOnlyTheFriendWhoHasNotConfirmed() throws Exception {
		AppDriver.startServer();
		register("alice", "pw1");
		register("bob", "pw2");
		register("carol", "pw3");
		Activity devices = openDevices(login("alice", "pw1"));
		// The first friend is asked but never agrees; the second agrees at once, giving one friend
		// of each kind.
		askFriend(devices, "bob", false);
		askFriend(devices, "carol", true);
		addPhoneAndLocator(devices, "860000009", "Boat");
		rowMenu(devices, R.id.ownedDevices, "Boat", 0);
		// Tab1 of the share screen lists the owner's friends.
		Activity friends = tab((TabActivity) next(devices), "Tab1");
		ListView list = (ListView) friends.findViewById(R.id.list_myfriend);
		AppDriver.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("bob", ((TextView) row.findViewById(R.id.nickName)).getText().toString());
		assertEquals(View.VISIBLE, row.findViewById(R.id.txtConfirming).getVisibility());
		// Passing the first row as the convert view makes the adapter reuse it, so the test checks
		// that the label is reset for a confirmed friend.
		View reused = list.getAdapter().getView(1, row, list);
		assertEquals("carol", ((TextView) reused.findViewById(R.id.nickName)).getText().toString());
		assertEquals(View.GONE, reused.findViewById(R.id.txtConfirming).getVisibility());
	}

	/**
	 * J8, J9: a user found through "add a concern" has a fully public locator; it is followed at
	 * once (a direct follow, no request), then no longer followed.
	 */
	@Test
	public void followFullPublicDeviceDirectlyThenStopConcerning() {
		AppDriver.startServer();
		register("frank", "pw6");
		register("gina", "pw7");
		Activity devices = openDevices(login("frank", "pw6"));
		// Share level 3 is the grid position used for a fully public locator.
		addPhoneAndLocator(devices, "860000007", "Kite", 3);

		devices = openDevices(login("gina", "pw7"));
		devices.findViewById(R.id.btn_addatt).performClick();
		TabActivity concern = (TabActivity) next(devices);
		// The concern screen opens on its second tab (index 1), although the test then starts
		// Tab2's content directly.
		assertEquals(1, concern.getTabHost().getCurrentTab());
		Activity search = tab(concern, "Tab2");
		((EditText) search.findViewById(R.id.txt_searchKey)).setText("frank");
		search.findViewById(R.id.btn_search).performClick();
		ListView users = (ListView) search.findViewById(R.id.searchlist);
		AppDriver.waitFor(() -> users.getAdapter() != null && users.getAdapter().getCount() == 1);
		users.getAdapter().getView(0, null, users).findViewById(R.id.btn_attterminal).performClick();
		// Following from a user's search row opens that user's shared devices, started from the
		// search screen.
		Activity owner = next(search);
		ListView shared = (ListView) owner.findViewById(R.id.searchlist);
		AppDriver.waitFor(() -> shared.getAdapter() != null && shared.getAdapter().getCount() == 1);
		Button follow = (Button) shared.getAdapter().getView(0, null, shared).findViewById(R.id.btn_attterminal);
		// The button's label shows this device takes a direct follow rather than a request.
		assertEquals("\u76f4\u63a5\u5173\u6ce8", follow.getText().toString());
		follow.performClick();
		clickOk(ShadowAlertDialog.getLatestAlertDialog());
		// Only the toast's prefix is compared, so the text that follows it does not matter.
		AppDriver.waitFor(() -> ShadowToast.getTextOfLatestToast() != null
				&& ShadowToast.getTextOfLatestToast().startsWith("\u53d1\u9001\u5173\u6ce8\u8bf7\u6c42\u6210\u529f"));

		// This is the device screen opened for the follower before the search, which then shows
		// the newly followed device.
		ListView concerning = (ListView) devices.findViewById(R.id.concerningDevices);
		AppDriver.waitFor(() -> concerning.getAdapter() != null && concerning.getAdapter().getCount() == 1);
		// On a followed device, menu item 5 asks to stop following and needs a confirmation.
		rowMenu(devices, R.id.concerningDevices, "Kite", 5);
		clickOk(ShadowAlertDialog.getLatestAlertDialog());
		AppDriver.waitFor(() -> "\u53d6\u6d88\u5173\u6ce8\u6210\u529f".equals(ShadowToast.getTextOfLatestToast())
				&& concerning.getAdapter().getCount() == 0);
	}

	/**
	 * J8: a renamed locator is deleted, which removes it from the server and the list; this phone
	 * is refused.
	 */
	@Test
	public void editThenDeleteDevice() {
		AppDriver.startServer();
		register("carol", "pw3");
		Activity devices = openDevices(login("carol", "pw3"));
		addPhoneAndLocator(devices, "860000003", "Van");
		ListView owned = (ListView) devices.findViewById(R.id.ownedDevices);
		// Item 6 of an owned device's menu opens the edit dialog with the name field.
		rowMenu(devices, R.id.ownedDevices, "Van", 6);
		AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) edit.findViewById(R.id.txt_terminalName)).setText("Red van");
		clickOk(edit);
		// The rename reaches the list only after the server call returns and the list is reloaded.
		AppDriver.waitFor(() -> row(owned, "Red van") >= 0);
		// Item 7 asks to delete and needs a confirmation.
		rowMenu(devices, R.id.ownedDevices, "Red van", 7);
		clickOk(ShadowAlertDialog.getLatestAlertDialog());
		AppDriver.waitFor(() -> "\u5220\u9664\u6210\u529f".equals(ShadowToast.getTextOfLatestToast()));
		// One row is left, the phone, showing the locator is gone from the list as well as from
		// the server.
		AppDriver.waitFor(() -> owned.getAdapter().getCount() == 1);
		String left = new RestHelper(devices).getRestGetResult("TerminalService/GetOwnedTerminalPairs/"
				+ UserHelper.getLoginedUserId(devices));
		assertFalse(left, left.contains("Red van"));

		// This phone's row is found by its name, which begins with the user's name; deleting it is
		// refused with a toast.
		rowMenu(devices, R.id.ownedDevices, "carol\u7684\u624b\u673a", 7);
		clickOk(ShadowAlertDialog.getLatestAlertDialog());
		AppDriver.waitFor(() -> "\u4e0d\u80fd\u5220\u9664\u672c\u624b\u673a\u8bbe\u5907".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(1, owned.getAdapter().getCount());
	}

	/** J8: a locator without a name, or without a code, is refused before any request. */
	@Test
	public void addingDeviceWithEmptyNameIsRefused() {
		AppDriver.startServer();
		register("dave", "pw4");
		Activity devices = openDevices(login("dave", "pw4"));
		addPhoneAndLocator(devices, "860000004", "Boat");
		ListView owned = (ListView) devices.findViewById(R.id.ownedDevices);
		devices.findViewById(R.id.btn_add).performClick();
		AlertDialog add = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) add.findViewById(R.id.txt_terminalCode)).setText("860000005");
		clickOk(add);
		// With only the code filled, the toast is the name check's; the next dialog, with only a
		// name, gets the code check's.
		assertEquals("\u8bbe\u5907\u540d\u79f0\u5fc5\u586b", ShadowToast.getTextOfLatestToast());
		devices.findViewById(R.id.btn_add).performClick();
		add = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) add.findViewById(R.id.txt_terminalName)).setText("Plane");
		clickOk(add);
		assertEquals("\u8bbe\u5907\u6807\u8bc6\u7801\u5fc5\u586b", ShadowToast.getTextOfLatestToast());
		// The refresh reloads from the server; two rows still listed proves neither refused dialog
		// added a device.
		devices.findViewById(R.id.btn_refurbish_myterminal).performClick();
		AppDriver.idleFor(100);
		AppDriver.waitFor(() -> owned.getAdapter() != null && owned.getAdapter().getCount() == 2);
	}

	/**
	 * J11: a track record saved on the server shows after a refresh of the device's track
	 * records, opens on the map, and is deleted.
	 */
	@Test
	public void trackRecordListRefreshedFromServer() {
		AppDriver.startServer();
		register("erin", "pw5");
		Activity devices = openDevices(login("erin", "pw5"));
		addPhoneAndLocator(devices, "860000006", "Truck");
		ListView owned = (ListView) devices.findViewById(R.id.ownedDevices);
		// Row 1 is the locator, because this phone is always added first, at row 0.
		MDevice truck = (MDevice) owned.getAdapter().getItem(1);
		// as the map screen's SaveTrackRecordTask posts it
		MTrackRecord record = new MTrackRecord();
		record.setUserId(UserHelper.getLoginedUserId(devices));
		record.setTerminalId(truck.getTerminalId());
		record.setType(4);
		record.setName("Morning drive");
		record.setTotalTime(600);
		record.setLength(5.5);
		TrackData track = new TrackData();
		track.setTrack("116397000,39907000;116407000,39917000");
		record.setTrackData(track);
		// The body is the record's JSON as bytes; the server answers the literal text true on
		// success.
		assertEquals("true", new RestHelper(devices).getRestPostResult("OfflineService/SaveTrackRecord",
				JsonHelper.toJSON(record).getBytes()));

		// Item 2 of an owned device's menu opens its track records.
		rowMenu(devices, R.id.ownedDevices, "Truck", 2);
		Activity records = next(devices);
		ListView list = (ListView) records.findViewById(R.id.trackRecordListView);
		AppDriver.idleFor(100);
		// The screen is waited for until the amount view shows while the list still has no
		// adapter, i.e. the records screen did not fill its list on opening.
		AppDriver.waitFor(() -> records.findViewById(R.id.trackRecord_amount).getVisibility() == View.VISIBLE
				&& list.getAdapter() == null);
		records.findViewById(R.id.btn_refurbish_myTrackRecord).performClick();
		AppDriver.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Morning drive", ((TextView) row.findViewById(R.id.trackRecordName)).getText().toString());

		// Clicking the row starts the map screen; the intent is read directly because the test
		// does not open it.
		list.performItemClick(row, 0, 0);
		Intent map = shadowOf(records).getNextStartedActivity();
		// The map intent carries MapType 3 and the device's name inside the TrackData extra.
		assertEquals(3, map.getIntExtra("MapType", 0));
		assertEquals("Truck", ((TrackData) map.getSerializableExtra("TrackData")).getTerminalName());

		row.findViewById(R.id.btn_trackRecord_del).performClick();
		clickOk(ShadowAlertDialog.getLatestAlertDialog());
		// The amount view being visible again after the delete toast is what the wait requires;
		// the server then returns an empty JSON array.
		AppDriver.waitFor(() -> "\u5220\u9664\u6210\u529f".equals(ShadowToast.getTextOfLatestToast())
				&& records.findViewById(R.id.trackRecord_amount).getVisibility() == View.VISIBLE);
		assertEquals("[]", new RestHelper(devices).getRestGetResult("OfflineService/GetTrackRecords/"
				+ UserHelper.getLoginedUserId(devices) + "/" + truck.getTerminalId()));
	}

	// ---- helpers ----

	/** Adds this phone (the first add) and then a locator through the add button's dialogs. */
	private static void addPhoneAndLocator(Activity devices, String code, String name) {
		// Share level 1 is the grid position used by every test that does not choose one.
		addPhoneAndLocator(devices, code, name, 1);
	}

	/** The same, with the locator's share level picked by its position in the dialog's grid. */
	private static void addPhoneAndLocator(Activity devices, String code, String name, int shareLevel) {
		// The first add dialog is confirmed without any fields, which adds this phone; the wait
		// for one row makes sure it finished before the locator is added.
		devices.findViewById(R.id.btn_add).performClick();
		clickOk(ShadowAlertDialog.getLatestAlertDialog());
		ListView owned = (ListView) devices.findViewById(R.id.ownedDevices);
		AppDriver.waitFor(() -> owned.getAdapter() != null && owned.getAdapter().getCount() == 1);
		devices.findViewById(R.id.btn_add).performClick();
		AlertDialog add = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) add.findViewById(R.id.txt_terminalCode)).setText(code);
		((EditText) add.findViewById(R.id.txt_terminalName)).setText(name);
		((GridView) add.findViewById(R.id.gridview)).performItemClick(null, shareLevel, 0);
		clickOk(add);
		// Two rows confirm the locator was saved and the list reloaded.
		AppDriver.waitFor(() -> owned.getAdapter() != null && owned.getAdapter().getCount() == 2);
	}

	/**
	 * The screen of a tab of a TabActivity, started from the intent that the tab holds (Robolectric
	 * starts no child activities of a LocalActivityManager).
	 */
	private static Activity tab(TabActivity host, String tag) {
		// The tab's spec holds the intent of its content activity; starting it through this
		// class's start also records it in OPEN.
		return start(shadowOf(shadowOf(host.getTabHost()).getSpecByTag(tag)).getContentAsIntent());
	}

	private static String subTitle(ListView list) {
		return ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.subTitle)).getText().toString();
	}

	/** Opens the menu of the device row with the given name and picks the item. */
	private static void rowMenu(Activity devices, int listId, String name, int item) {
		ListView list = (ListView) devices.findViewById(listId);
		AppDriver.waitFor(() -> row(list, name) >= 0);
		// The row index is looked up again here, because the adapter may have changed since the
		// wait.
		list.getAdapter().getView(row(list, name), null, list).findViewById(R.id.menu).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		// Lets the menu's click handler open its dialog or screen before the caller looks for it.
		AppDriver.idleFor(100);
	}

	private static int row(ListView list, String name) {
		// Returns -1 while the list has no adapter or no row with that name; every item is assumed
		// to be an MDevice.
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
			if (name.equals(((MDevice) list.getAdapter().getItem(i)).getNickName()))
				return i;
		return -1;
	}

	private static MUser register(String name, String pwd) {
		MUser u = new MUser();
		u.setUserNickName(name);
		u.setUserPassword(pwd);
		u.setUserState("1");
		// Posts with the application context, because no screen exists yet when users are created.
		String reply = new RestHelper(RuntimeEnvironment.getApplication()).getRestPostResult("UserService/RegisterUser", u);
		// A reply naming UserId means the server created the user; the returned object holds only
		// the fields set here, not the new id.
		assertTrue(reply, reply.contains("\"UserId\""));
		return u;
	}

	/** The logged-in user asks the named user to be a friend (UserService/AddFriend); the friend agrees if so told. */
	private static void askFriend(Activity a, String name, boolean agreed) throws Exception {
		RestHelper rest = new RestHelper(a);
		int me = UserHelper.getLoginedUserId(a);
		// Uses the first user the server's query returns for the name, so names must not match
		// more than one user.
		int id = new org.json.JSONArray(rest.getRestGetResult("UserService/QueryUserBases/" + me + "/" + name))
				.getJSONObject(0).getInt("UserId");
		rest.getRestPostResult("UserService/AddFriend", ("{\"OwnerId\":" + me + ",\"FriendId\":" + id + "}").getBytes());
		if (agreed) {
			// Takes the first message in the friend's list, which here is the request just sent,
			// and marks it handled with AgreeAddFriend.
			int msg = new org.json.JSONArray(rest.getRestGetResult("MessageService/GetMessagesByReceiverId/" + id + "/0"))
					.getJSONObject(0).getInt("MessageId");
			rest.getRestGetResult("MessageService/UpdateHandled/" + msg + "/"
					+ com.prirevan.hhlt.data.MessageHandleAction.AgreeAddFriend.getId());
		}
	}

	/** The screens this test opened, closed (as by the back key) before another user logs in. */
	private static final List<ActivityController<? extends Activity>> OPEN = new ArrayList<ActivityController<? extends Activity>>();

	@Before
	public void forgetScreensOfTestsBefore() {
		// Clearing forgets the controllers without destroying them.
		OPEN.clear();
	}

	private static Activity start(Intent intent) {
		try {
			@SuppressWarnings("unchecked")
			Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent).setup();
			// Recording the controller is what lets login close this screen later.
			OPEN.add(c);
			return c.get();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	private static Activity next(Activity from) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		// Unlike AppDriver.next, no intent is skipped; a started system screen would fail here.
		assertNotNull("no screen was started from " + from.getClass().getSimpleName(), intent);
		return start(intent);
	}

	/**
	 * Logs in through the app's LoginTask from the home screen, after the screens of the user
	 * before are closed; returns the home screen it opens.
	 */
	private static Activity login(String name, String pwd) {
		// Screens are closed newest first, in the order the back key would close them.
		for (int i = OPEN.size() - 1; i >= 0; i--)
			OPEN.get(i).pause().stop().destroy();
		OPEN.clear();
		// The splash and home screen from launchToHome are started by AppDriver, so they are not
		// in OPEN.
		Activity home = AppDriver.launchToHome();
		// The login task runs directly from the home screen, bypassing the login screen; the null
		// argument is passed through as the code shows.
		LoginTask task = new LoginTask(home, name, pwd, null);
		task.execute();
		AppDriver.waitFor(() -> task.getStatus() == AsyncTask.Status.FINISHED);
		Intent i;
		// Drains every queued intent and returns the first that names MainActivity; if none does,
		// the latest toast is reported as the reason.
		while ((i = shadowOf(home).getNextStartedActivity()) != null)
			if (i.getComponent().getClassName().endsWith(".MainActivity"))
				return start(i);
		throw new AssertionError("not logged in: " + ShadowToast.getTextOfLatestToast());
	}

	private static Activity openDevices(Activity home) {
		// menu1 opens the device screen; the idle then gives its first list load time to start.
		home.findViewById(R.id.menu1).performClick();
		Activity devices = next(home);
		assertTrue(devices instanceof TerminalActivity);
		AppDriver.idleFor(500);
		return devices;
	}

	private static void clickOk(AlertDialog dialog) {
		// Fails here if no dialog was shown, rather than on a null dialog; the idle runs the
		// button's handler.
		assertNotNull(dialog);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppDriver.idleFor(100);
	}
}
