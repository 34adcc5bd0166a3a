/*
 * Drives the message box end to end against the stub server. Every test starts from a fresh home
 * screen where alice, bob and carol are registered and alice has asked bob to be a friend, and
 * then bob logs in. Tests open the box from the home tile and switch tabs through list(), which
 * waits for an exact row count. They act on rows through act(), which resets the latest toast
 * first, so a success toast being awaited can only come from that action. Results on the server
 * are checked afterwards through RestHelper or the app's friend loader.
 */
package com.prirevan.hhlt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import com.prirevan.hhlt.common.JsonHelper;
import com.prirevan.hhlt.common.RestHelper;
import com.prirevan.hhlt.common.ViewUtils;
import com.prirevan.hhlt.data.LoginEnum;
import com.prirevan.hhlt.data.TerminalShareTimeType;
import com.prirevan.hhlt.data.UserHelper;
import com.prirevan.hhlt.models.MFriendExt;
import com.prirevan.hhlt.models.MUser;
import com.prirevan.hhlt.views.AddFriendTask;
import com.prirevan.hhlt.views.MessageBoxActivity;

/**
 * The message box (J26): the unread and read tabs, acting on a message, delete all, mark all
 * read, and the reload that the home screen's sync sends when new messages arrive.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { RealTabs.RealTabActivity.class, RealTabs.RealTabHost.class, RealTabs.RealTabSpec.class })
public class MessagesTest {
	private static final String REQUEST = "alice 请求加你为好友[hi]";
	private Activity home;
	private int aliceId;
	private int bobId;

	@Before
	public void setUp() throws Exception {
		AppDriver.startServer();
		home = AppDriver.launchToHome();
		// The ids are kept because later requests and REST paths name bob and alice by number.
		// Carol is only registered here and is used by the tests that send a second request.
		aliceId = register("alice");
		bobId = register("bob");
		register("carol");
		request("alice");
		// request() leaves alice logged in, so bob logs in again last and the box is opened as
		// bob.
		login("bob");
	}

	/** J26: from the home screen's message tile, alice's friend request is in the unread tab. */
	@Test
	public void friendRequestAppearsUnread() {
		TabActivity box = openBox();
		ListView unread = list(box, 0, 1);
		assertEquals(REQUEST, info(unread, 0).getText().toString());
		// Unread rows are drawn black and read rows gray, so the colour shows which tab's styling
		// a row received.
		assertEquals(Color.BLACK, info(unread, 0).getCurrentTextColor());
		ListView read = list(box, 1, 0);
		// With no rows, the list's empty view is what shows.
		assertEquals(View.VISIBLE, read.getEmptyView().getVisibility());
	}

	/** "Add as friend" moves the message to the read tab, and the server makes the two friends. */
	@Test
	public void agreeingMovesItToReadAndMakesFriends() {
		TabActivity box = openBox();
		ListView unread = list(box, 0, 1);
		act(unread, 0, 1);
		AppDriver.waitFor(() -> "消息操作成功".equals(ShadowToast.getTextOfLatestToast()));
		// The agreed message leaves the unread adapter at once, without a reload.
		assertEquals(0, unread.getAdapter().getCount());
		ListView read = list(box, 1, 1);
		assertEquals(REQUEST, info(read, 0).getText().toString());
		assertEquals(Color.GRAY, info(read, 0).getCurrentTextColor());

		List<MFriendExt> friends = new ArrayList<MFriendExt>();
		// Bob is still logged in, so this reads bob's friends; a single confirmed entry for alice
		// shows the server linked both users.
		ViewUtils.asyncLoadFriendExts(home, false, friends);
		assertEquals(1, friends.size());
		assertEquals("alice", friends.get(0).getFriendName());
		assertTrue(friends.get(0).getConfirmed());
	}

	/** Delete all empties the unread tab on the server; "all read" then finds nothing to mark. */
	@Test
	public void deleteAll() {
		// A second request, from carol, gives bob two unread rows; request() logs carol in, so bob
		// logs in again.
		request("carol");
		login("bob");
		TabActivity box = openBox();
		ListView unread = list(box, 0, 2);
		// The bulk buttons live in the tab's own view, so that view is taken while the unread tab
		// is current.
		View tab = box.getTabHost().getCurrentView();
		tab.findViewById(R.id.btn_allDel).performClick();
		// Delete all asks for confirmation; the positive button sends it.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppDriver.waitFor(() -> "批量删除消息成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(View.VISIBLE, unread.getEmptyView().getVisibility());

		// On an empty unread list this button shows its toast at once and opens no dialog, so the
		// toast is read without waiting.
		tab.findViewById(R.id.btn_allRead).performClick();
		assertEquals("未读消息列表为空，不能设置为已读。", ShadowToast.getTextOfLatestToast());
		// A reload from the server still gives 0 rows, which shows the delete happened on the
		// server and not only in the adapter.
		tab.findViewById(R.id.btn_refurbish).performClick();
		AppDriver.waitFor(() -> unread.getAdapter() != null && unread.getAdapter().getCount() == 0
				&& unread.getEmptyView().getVisibility() == View.VISIBLE);
	}

	/** "All read" moves every unread message to the read tab. */
	@Test
	public void markAllRead() {
		request("carol");
		login("bob");
		TabActivity box = openBox();
		ListView unread = list(box, 0, 2);
		box.getTabHost().getCurrentView().findViewById(R.id.btn_allRead).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppDriver.waitFor(() -> "批量设置已读成功".equals(ShadowToast.getTextOfLatestToast()));
		// Both rows, alice's and carol's, move over: unread goes from 2 to 0, and the read tab is
		// awaited at 2.
		assertEquals(0, unread.getAdapter().getCount());
		list(box, 1, 2);
	}

	/**
	 * The other actions of the unread menu act on the server: agreeing to a device concern request
	 * lets the asker follow the device; refusing a friend request withdraws it.
	 */
	@Test
	public void agreeAndRefuseActOnTheServer() throws Exception {
		JSONObject device = new JSONObject().put("UserId", bobId).put("TerminalCode", "860001")
				.put("NickName", "bob's car");
		RestHelper rest = new RestHelper(home);
		// AddTerminal answers "1" without the new id, so the id is read back from bob's owned
		// terminals, where it is the only one.
		assertEquals("1", rest.getRestPostResult("TerminalService/AddTerminal", device.toString().getBytes()));
		int terminalId = new JSONArray(rest.getRestGetResult("TerminalService/GetOwnedTerminals/" + bobId))
				.getJSONObject(0).getInt("TerminalId");
		JSONObject ask = new JSONObject().put("RelatedId", terminalId).put("ReceiverId", aliceId)
				.put("TimeSpanType", TerminalShareTimeType.Forever.getId());
		rest.getRestPostResult("TerminalService/SubmitConcernMessage", ask.toString().getBytes());

		TabActivity box = openBox();
		// Two unread rows here: alice's friend request and the concern request.
		ListView unread = list(box, 0, 2);
		// The newest first: the device concern request offers I know, agree, refuse, delete.
		act(unread, 0, 1);
		AppDriver.waitFor(() -> "消息操作成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(1, new JSONArray(rest.getRestGetResult("TerminalService/GetConcerningTerminals/" + aliceId)).length());

		// Once the concern request is handled it leaves the unread list, so alice's friend request
		// moves up to position 0. Item 2 of its menu refuses it.
		assertEquals(REQUEST, info(unread, 0).getText().toString());
		act(unread, 0, 2);
		AppDriver.waitFor(() -> "消息操作成功".equals(ShadowToast.getTextOfLatestToast()));
		// The refusal is checked from alice's side: logged in as alice, her friend list is empty.
		login("alice");
		List<MFriendExt> friends = new ArrayList<MFriendExt>();
		ViewUtils.asyncLoadFriendExts(home, false, friends);
		assertTrue(friends.isEmpty());
	}

	/** A message deleted meanwhile (from another phone): the action fails and the row stays. */
	@Test
	public void actingOnGoneMessageFails() {
		TabActivity box = openBox();
		ListView unread = list(box, 0, 1);
		// The message is deleted directly on the server, so the open box's adapter still shows it.
		new RestHelper(home).getRestGetResult("MessageService/DeleteAllMessages/" + bobId + "/0");
		act(unread, 0, 0);
		AppDriver.waitFor(() -> "消息操作失败".equals(ShadowToast.getTextOfLatestToast()));
		// On failure the row is not removed from the adapter.
		assertEquals(1, unread.getAdapter().getCount());
	}

	/**
	 * A new message while the box is open: the home screen's sync posts a notification that opens
	 * the box, and the open box reloads its unread tab.
	 */
	@Test
	public void homeSyncReloadsOpenBoxAndNotifies() {
		TabActivity box = openBox();
		ListView unread = list(box, 0, 1);
		request("carol");
		login("bob");
		// Advances the app's clock 20 s so that the home screen's sync can run while the box is
		// open and pick up carol's request.
		AppDriver.idleFor(20000);
		AppDriver.waitFor(() -> unread.getAdapter() != null && unread.getAdapter().getCount() == 2);
		// The newest message comes first, so carol's request is row 0 and alice's is row 1.
		assertEquals("carol 请求加你为好友[hi]", info(unread, 0).getText().toString());

		NotificationManager nm = (NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification is looked up by MessageBoxActivity's id; the Intent saved in its
		// content intent shows which screen it opens.
		Intent open = shadowOf(shadowOf(nm).getNotification(MessageBoxActivity.PENDINGINTENT_ACTION_NUM).contentIntent)
				.getSavedIntent();
		assertEquals(MessageBoxActivity.class.getName(), open.getComponent().getClassName());
	}

	// ---- helpers ----

	private int register(String name) throws Exception {
		MUser u = new MUser();
		u.setUserNickName(name);
		u.setUserPassword("pw");
		u.setUserState("1");
		String reply = new RestHelper(home).getRestPostResult("UserService/RegisterUser", u);
		return JsonHelper.parseObject(reply, MUser.class).getUserId();
	}

	private void login(String name) {
		assertEquals(LoginEnum.Normal, UserHelper.loginUser(home, name, "pw").getCheckUser());
	}

	/** The user logs in and asks bob to be a friend, through the app's AddFriendTask. */
	private void request(String from) {
		login(from);
		// Clearing the latest toast stops the success toast of an earlier request from satisfying
		// the wait below.
		ShadowToast.reset();
		// The request always goes to bob, whoever is logged in.
		new AddFriendTask(home, bobId, "bob").execute("hi");
		AppDriver.waitFor(() -> "好友请求消息发送成功".equals(ShadowToast.getTextOfLatestToast()));
	}

	private TabActivity openBox() {
		// menu7 is the home screen's message tile; next() returns the screen that the click
		// started.
		home.findViewById(R.id.menu7).performClick();
		return (TabActivity) AppDriver.next(home);
	}

	/** Shows the tab (0 unread, 1 read) and waits for its list to hold the given number of rows. */
	private static ListView list(TabActivity box, int tab, int rows) {
		box.getTabHost().setCurrentTab(tab);
		ListView lv = box.getTabHost().getCurrentView().findViewById(R.id.messagelist);
		// Rows load asynchronously, so this wait both lets the load finish and pins the exact
		// count. A test that expects the wrong count fails here on the wait.
		AppDriver.waitFor(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == rows);
		return lv;
	}

	private static TextView info(ListView lv, int position) {
		// A fresh row view is built from the adapter, so this works even when the list has not
		// laid out its children.
		return lv.getAdapter().getView(position, null, lv).findViewById(R.id.messageinfo);
	}

	/** Picks the menu item of the row's menu button (and confirms a delete). */
	private static void act(ListView lv, int position, int item) {
		ShadowToast.reset();
		// The row's menu button opens a list dialog, and clickOnItem picks by index. The index
		// depends on the message type, as the tests above show.
		lv.getAdapter().getView(position, null, lv).findViewById(R.id.btn_menu).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
	}
}
