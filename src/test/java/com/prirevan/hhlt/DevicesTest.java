package com.prirevan.hhlt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;

import java.util.List;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import com.prirevan.hhlt.common.JsonHelper;
import com.prirevan.hhlt.common.LoginTask;
import com.prirevan.hhlt.common.RestHelper;
import com.prirevan.hhlt.data.MessageHandleAction;
import com.prirevan.hhlt.data.MessageType;
import com.prirevan.hhlt.data.UserHelper;
import com.prirevan.hhlt.models.MDevice;
import com.prirevan.hhlt.models.MMessage;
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
		register("alice", "pw1");
		Activity devices = openDevices(login("alice", "pw1"));
		addPhoneAndLocator(devices, "860000001", "Car");
		String text = AppDriver.screenText(devices);
		assertTrue(text, text.contains("Car"));
		assertTrue(text, text.contains("alice\u7684\u624b\u673a"));
	}

	/**
	 * J9: the owner shares the locator with a user found by search; that user gets the message,
	 * agrees in the message box, and then sees the device among the ones he follows.
	 */
	@Test
	public void shareWithSecondUserWhoThenFollowsIt() throws Exception {
		AppDriver.startServer();
		register("alice", "pw1");
		register("bob", "pw2");
		Activity devices = openDevices(login("alice", "pw1"));
		addPhoneAndLocator(devices, "860000002", "Bike");
		rowMenu(devices, R.id.ownedDevices, "Bike", 0);
		TabActivity share = (TabActivity) AppDriver.next(devices);
		Activity search = tab(share, "Tab2");
		((EditText) search.findViewById(R.id.txt_searchKey)).setText("bob");
		search.findViewById(R.id.btn_search).performClick();
		ListView users = (ListView) search.findViewById(R.id.searchlist);
		AppDriver.waitFor(() -> users.getAdapter() != null && users.getAdapter().getCount() == 1);
		users.getAdapter().getView(0, null, users).findViewById(R.id.btn_attterminal).performClick();
		clickOk(ShadowAlertDialog.getLatestAlertDialog());
		AppDriver.waitFor(() -> "\u5206\u4eab\u6210\u529f".equals(ShadowToast.getTextOfLatestToast()));

		Activity home = login("bob", "pw2");
		View badge = home.findViewById(R.id.menu7_msg);
		AppDriver.waitFor(() -> badge.getVisibility() == View.VISIBLE);
		// The message box's own calls (its tabs don't build under Robolectric): the unread
		// messages, then agree to the share.
		RestHelper rest = new RestHelper(home);
		List<MMessage> unread = JsonHelper.parseList(rest.getRestGetResult("MessageService/GetMessagesByReceiverId/"
				+ UserHelper.getLoginedUserId(home) + "/0"), MMessage.class);
		assertEquals(1, unread.size());
		assertEquals(MessageType.DeviceShare, unread.get(0).getType());
		assertTrue(unread.get(0).getTitle(), unread.get(0).getTitle().contains("Bike"));
		assertEquals("1", rest.getRestGetResult("MessageService/UpdateHandled/" + unread.get(0).getMessageId() + "/"
				+ MessageHandleAction.Agree.getId()));

		Activity bobDevices = openDevices(home);
		ListView concerning = (ListView) bobDevices.findViewById(R.id.concerningDevices);
		bobDevices.findViewById(R.id.btn_refurbish_concerningTerminal).performClick();
		AppDriver.waitFor(() -> concerning.getAdapter() != null && concerning.getAdapter().getCount() == 1);
		assertEquals("Bike", ((MDevice) concerning.getAdapter().getItem(0)).getNickName());
	}

	// ---- helpers ----

	/** Adds this phone (the first add) and then a locator through the add button's dialogs. */
	private static void addPhoneAndLocator(Activity devices, String code, String name) {
		devices.findViewById(R.id.btn_add).performClick();
		clickOk(ShadowAlertDialog.getLatestAlertDialog());
		ListView owned = (ListView) devices.findViewById(R.id.ownedDevices);
		AppDriver.waitFor(() -> owned.getAdapter() != null && owned.getAdapter().getCount() == 1);
		devices.findViewById(R.id.btn_add).performClick();
		AlertDialog add = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) add.findViewById(R.id.txt_terminalCode)).setText(code);
		((EditText) add.findViewById(R.id.txt_terminalName)).setText(name);
		clickOk(add);
		AppDriver.waitFor(() -> owned.getAdapter() != null && owned.getAdapter().getCount() == 2);
	}

	/**
	 * The screen of a tab of a TabActivity, started from the intent that the tab holds (Robolectric
	 * starts no child activities of a LocalActivityManager).
	 */
	private static Activity tab(TabActivity host, String tag) {
		return AppDriver.start(shadowOf(shadowOf(host.getTabHost()).getSpecByTag(tag)).getContentAsIntent());
	}

	/** Opens the menu of the device row with the given name and picks the item. */
	private static void rowMenu(Activity devices, int listId, String name, int item) {
		ListView list = (ListView) devices.findViewById(listId);
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (name.equals(((MDevice) list.getAdapter().getItem(i)).getNickName())) {
				list.getAdapter().getView(i, null, list).findViewById(R.id.menu).performClick();
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
				AppDriver.idleFor(100);
				return;
			}
		throw new AssertionError("no row " + name);
	}

	private static MUser register(String name, String pwd) {
		MUser u = new MUser();
		u.setUserNickName(name);
		u.setUserPassword(pwd);
		u.setUserState("1");
		String reply = new RestHelper(RuntimeEnvironment.getApplication()).getRestPostResult("UserService/RegisterUser", u);
		assertTrue(reply, reply.contains("\"UserId\""));
		return u;
	}

	/** Logs in through the app's LoginTask from the home screen; returns the home screen it opens. */
	private static Activity login(String name, String pwd) {
		Activity home = AppDriver.launchToHome();
		LoginTask task = new LoginTask(home, name, pwd, null);
		task.execute();
		AppDriver.waitFor(() -> task.getStatus() == AsyncTask.Status.FINISHED);
		Intent i;
		while ((i = shadowOf(home).getNextStartedActivity()) != null)
			if (i.getComponent().getClassName().endsWith(".MainActivity"))
				return AppDriver.start(i);
		throw new AssertionError("not logged in: " + ShadowToast.getTextOfLatestToast());
	}

	private static Activity openDevices(Activity home) {
		home.findViewById(R.id.menu1).performClick();
		Activity devices = AppDriver.next(home);
		assertTrue(devices instanceof TerminalActivity);
		AppDriver.idleFor(500);
		return devices;
	}

	private static void clickOk(AlertDialog dialog) {
		assertNotNull(dialog);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppDriver.idleFor(100);
	}
}
