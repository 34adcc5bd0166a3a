/*
 * Drives the app's start, home screen, "more" menu, update check and background user sync under
 * Robolectric, against the stub server that AppDriver starts at the top of each test. Each test
 * launches to the home screen, either as a guest or through loginToHome. It then clicks views, and
 * waits on the resulting dialogs, toasts, started intents, broadcasts, notifications or rows in
 * the stub server's store. Anything that the app runs off the main thread is awaited with
 * AppDriver.waitFor, and queued UI work is run with idleFor, before it is asserted. The
 * package-visible helpers registerOnServer, loginToHome and stored are shared with other test
 * classes.
 */
package com.prirevan.hhlt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.prirevan.hhlt.common.JsonHelper;
import com.prirevan.hhlt.common.LoginTask;
import com.prirevan.hhlt.common.RestHelper;
import com.prirevan.hhlt.data.DBHelper;
import com.prirevan.hhlt.models.MDevice;
import com.prirevan.hhlt.models.MUser;
import com.prirevan.hhlt.rest.HostServer;
import com.prirevan.hhlt.views.HelpActivity;
import com.prirevan.hhlt.views.LoginActivity;
import com.prirevan.hhlt.views.MainActivity;
import com.prirevan.hhlt.views.OfflinePackageActivity;
import com.prirevan.hhlt.views.TerminalActivity;
import com.prirevan.hhlt.views.UpdateHelpActivity;

/**
 * The app's start and home screen (J1, J2, J3): splash to home, the tiles and the "more" menu,
 * and the user sync, from the launcher against the stub server.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

	/** J1: the launcher's splash writes the guest data and opens the home screen of a guest. */
	@Test
	public void startToHome() {
		AppDriver.startServer();
		Activity home = AppDriver.launchToHome();
		assertTrue(home instanceof MainActivity);
		assertTrue(AppDriver.screenText(home).contains("游客"));
		// the guest's placeholder device, written by the splash
		DBHelper db = DBHelper.getInstance(home);
		// Any non-null device for the 0, 0 key is enough to show that the splash wrote the guest's
		// placeholder.
		assertNotNull(db.getDevice(0, 0));
		// first run: the help overlay and the screen of what is new in this version
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		Activity whatsNew = AppDriver.next(home);
		assertTrue(whatsNew instanceof UpdateHelpActivity);
		// Tapping the step image is what closes the what's-new screen, which the isFinishing check
		// then confirms.
		whatsNew.findViewById(R.id.img_step).performClick();
		assertTrue(whatsNew.isFinishing());
		Activity help = clickTile(home, R.id.menu_helper);
		assertTrue(help instanceof HelpActivity);
		// The help screen's gallery adapter must hold exactly seven guide pages.
		assertEquals(7, ((android.widget.Gallery) help.findViewById(R.id.guidePages)).getAdapter().getCount());
	}

	/** A tile that needs a user, tapped by a guest, asks to log in and opens the login screen. */
	@Test
	public void guestTileNeedsLogin() {
		AppDriver.startServer();
		Activity home = AppDriver.launchToHome();
		home.findViewById(R.id.menu1).performClick();
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		// The prompt's exact message text is compared, so any change to that string in the app
		// breaks this check.
		assertEquals("您还没有登录，是否现在登录？", shadowOf(prompt).getMessage().toString());
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Lets the click's queued work run, so the login screen's intent has been started before
		// next() reads it.
		AppDriver.idleFor(100);
		assertTrue(AppDriver.next(home) instanceof LoginActivity);
	}

	/**
	 * J2: the "more" menu's offline packages, tell a friend, about and privacy; the options menu
	 * of an inner screen back to home; and the exit tile.
	 */
	@Test
	public void homeMenusAndExit() {
		AppDriver.startServer();
		Activity home = AppDriver.launchToHome();
		// More-menu positions count from zero. Here 1 is offline packages, 3 is the SMS invite, 4
		// is about and 6 is privacy; 2 (feedback) and 5 (new version) are used by other tests.
		clickMoreItem(home, 1);
		assertEquals(OfflinePackageActivity.class.getName(),
				shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		clickMoreItem(home, 3);
		Intent sms = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals(home.getString(R.string.sms_context), sms.getStringExtra("sms_body"));
		clickMoreItem(home, 4);
		assertEquals(home.getString(R.string.menu_about_context),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		clickMoreItem(home, 6);
		assertEquals(home.getString(R.string.menu_private_context),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		Activity account = clickTile(home, R.id.menu8);
		// clickMenuItem returns true only when the menu item exists and is handled. The home item
		// finishes the account screen while the home screen stays open.
		assertTrue(shadowOf(account).clickMenuItem(R.id.menu_sys_main));
		assertTrue(account.isFinishing());
		assertFalse(home.isFinishing());
		home.findViewById(R.id.menu_exit).performClick();
		assertTrue(home.isFinishing());
	}

	/** J2: feedback from the "more" menu reaches the server with the user's name. */
	@Test
	public void feedbackIsStored() {
		AppDriver.startServer();
		registerOnServer("fred", "secret1");
		Activity home = loginToHome("fred", "secret1");
		// Position 2 opens the feedback dialog, which moreMenu returns as the latest alert dialog.
		AlertDialog feedback = moreMenu(home, 2);
		((EditText) feedback.findViewById(R.id.txt_message)).setText("地图很好用");
		((EditText) feedback.findViewById(R.id.txt_contact)).setText("fred@example.org");
		feedback.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Sending is asynchronous. The Leaveword table in the stub store is polled, through
		// reflection, until a row appears.
		AppDriver.waitFor(() -> !stored("Leaveword").isEmpty());
		JSONObject w = stored("Leaveword").get(0);
		assertEquals("地图很好用", w.optString("Content"));
		assertEquals("fred@example.org", w.optString("ContactWay"));
		assertEquals("fred", w.optString("LeavewordUser"));
		// The success toast comes only after the server has replied, so it is waited for rather
		// than read at once.
		AppDriver.waitFor(() -> "留言提交成功，谢谢您的反馈".equals(ShadowToast.getTextOfLatestToast()));
	}

	/** An empty feedback message is refused: a toast, the dialog again, nothing sent. */
	@Test
	public void emptyFeedbackRefused() {
		AppDriver.startServer();
		Activity home = AppDriver.launchToHome();
		AlertDialog feedback = moreMenu(home, 2);
		feedback.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Gives the refusal's toast time to show and the replacement dialog time to open.
		AppDriver.idleFor(500);
		assertEquals("操作失败", ShadowToast.getTextOfLatestToast());
		AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
		// A new dialog instance must be showing; the refused dialog is not the one being shown
		// again.
		assertTrue(again != feedback && again.isShowing());
		assertNotNull(again.findViewById(R.id.txt_message));
		assertTrue(stored("Leaveword").isEmpty());
	}

	/**
	 * J2: the home screen's silent check and the "new version?" item read the server's version
	 * file; "check for updates" offers the newer version and downloads its package, which is
	 * handed to the installer.
	 */
	@Test
	public void newVersionCheckAndUpdate() throws Exception {
		AppDriver.startServer();
		// The package body is arbitrary bytes; only its length is checked at the end (14 bytes
		// here).
		byte[] apk = "PK-new-package".getBytes("UTF-8");
		// Both files are stored before launch, because the home screen's silent check runs as soon
		// as it opens.
		put("Download/hhlt-2.apk", apk);
		JSONObject v = new JSONObject();
		v.put("VersionCode", 2);
		v.put("VersionName", "hhlt v2.0");
		v.put("UpdateTime", "2024-05-01");
		// UpdateSize is shown in kilobytes, so 12 becomes the "12 KB" size text checked below.
		v.put("UpdateSize", 12);
		v.put("UpdateContext", "新的地图");
		// The URL points at the package stored above, so the download fetches exactly those 14
		// bytes.
		v.put("UpdateUrl", HostServer.getWebServerURL() + "Download/hhlt-2.apk");
		put("SoftwareUpdate/version.json", v.toString().getBytes("UTF-8"));

		Activity home = AppDriver.launchToHome();
		// the silent check that the home screen starts offers the newer version by itself
		AppDriver.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.sizeTxt) != null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing());
		AlertDialog offered = ShadowAlertDialog.getLatestAlertDialog();
		// Declining the silent offer clears the way for the manual check from the menu.
		offered.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

		clickMoreItem(home, 5);
		// The check must end on a dialog other than the declined offer, with a versionTxt view, to
		// count as the version dialog.
		AppDriver.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != offered
				&& ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.versionTxt) != null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing());
		AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("hhlt v2.0", ((TextView) about.findViewById(R.id.versionTxt)).getText().toString());

		// Confirming the version dialog leads to a third dialog, the update offer that contains
		// sizeTxt.
		about.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppDriver.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != about
				&& ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.sizeTxt) != null);
		AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("安装包大小：12 KB", ((TextView) update.findViewById(R.id.sizeTxt)).getText().toString());
		update.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		// The installer intent is looked for on the application, not on the home activity.
		// peekNextStartedActivity leaves it queued while the condition is retried.
		Application app = RuntimeEnvironment.getApplication();
		Intent[] install = new Intent[1];
		AppDriver.waitFor(() -> (install[0] = shadowOf(app).peekNextStartedActivity()) != null
				&& Intent.ACTION_VIEW.equals(install[0].getAction()));
		// The VIEW intent's data path is the downloaded file. Its length must equal the 14 bytes
		// stored, and its name must start with the package's base name.
		File file = new File(install[0].getData().getPath());
		assertEquals(apk.length, file.length());
		assertTrue(file.getName().startsWith("hhlt-2"));
	}

	/**
	 * J3: the user sync on the home screen raises the message badge and notification, and a
	 * changed device version shows the device badge and asks the device lists to refresh.
	 */
	@Test
	public void userSyncSetsBadges() throws Exception {
		AppDriver.startServer();
		MUser ann = registerOnServer("ann", "secret1");
		MUser bob = registerOnServer("bob", "secret2");
		// The friend request leaves a FriendAdd message for the second user, which gives that user
		// an unread count above zero.
		addFriend(ann, bob);
		// Registering the phone moves the owned-device version on, to 1 as asserted at the end of
		// the test.
		addPhone(bob);
		Activity home = loginToHome("bob", "secret2");
		View messages = home.findViewById(R.id.menu7_msg);
		// The sync runs in the background, so the badge is polled until it becomes visible.
		AppDriver.waitFor(() -> messages.getVisibility() == View.VISIBLE);
		assertEquals(View.VISIBLE, home.findViewById(R.id.menu1_msg).getVisibility());
		NotificationManager nm = (NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE);
		assertNotNull(shadowOf(nm).getNotification(128389));
		// The most recent device-list broadcast must carry OwnedVersion 1. The default of -1 would
		// show the extra was missing.
		Intent list = lastBroadcast(TerminalActivity.BROADCAST_ACTION);
		assertNotNull(list);
		assertEquals(1, list.getIntExtra("OwnedVersion", -1));
	}

	/**
	 * The sync badge rule: the message badge follows the server's unread count at each 20 s
	 * poll; a notification comes only when the count rises above the stored one.
	 */
	@Test
	public void syncBadgeRule() throws Exception {
		AppDriver.startServer();
		MUser ann = registerOnServer("ann", "secret1");
		MUser bob = registerOnServer("bob", "secret2");
		addFriend(ann, bob);
		Activity home = loginToHome("bob", "secret2");
		View badge = home.findViewById(R.id.menu7_msg);
		AppDriver.waitFor(() -> badge.getVisibility() == View.VISIBLE);
		NotificationManager nm = (NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE);
		// Clears the first notification, so the later null check sees only what the next poll
		// posts.
		nm.cancelAll();

		// all read on the server: the next poll hides the badge and stays silent
		rest("MessageService/UpdateAllRead/" + bob.getUserId());
		// Advances the clock by one 20 s poll period, so the next sync runs.
		AppDriver.idleFor(20000);
		AppDriver.waitFor(() -> badge.getVisibility() == View.GONE);
		// The stored count must be written as 0. The default of -1 would mean the preference was
		// never set.
		assertEquals(0, home.getSharedPreferences("global.preferences", 0).getInt("UnReadMessage", -1));
		assertNull(shadowOf(nm).getNotification(128389));

		// a new message: the count rises, so the badge and the notification come back
		MUser cid = registerOnServer("cid", "secret3");
		addFriend(cid, bob);
		AppDriver.idleFor(20000);
		AppDriver.waitFor(() -> badge.getVisibility() == View.VISIBLE);
		assertNotNull(shadowOf(nm).getNotification(128389));
	}

	// ---- helpers ----

	static MUser registerOnServer(String name, String pwd) {
		MUser u = new MUser();
		u.setUserNickName(name);
		u.setUserPassword(pwd);
		u.setUserState("1");
		String reply = new RestHelper(RuntimeEnvironment.getApplication()).getRestPostResult("UserService/RegisterUser", u);
		try {
			return JsonHelper.parseObject(reply, MUser.class);
		} catch (Exception e) {
			throw new AssertionError(reply, e);
		}
	}

	/** Logs in through the app's LoginTask from the home screen; returns the home screen it opens. */
	static Activity loginToHome(String name, String pwd) {
		// Runs the app's LoginTask from a guest home screen and waits for it to reach FINISHED. It
		// then returns the activity that the home screen started, which is the user's home.
		Activity home = AppDriver.launchToHome();
		LoginTask task = new LoginTask(home, name, pwd, null);
		task.execute();
		AppDriver.waitFor(() -> task.getStatus() == AsyncTask.Status.FINISHED);
		return AppDriver.next(home);
	}

	/** The from user asks the to user to be friends: a FriendAdd message for the to user. */
	private static void addFriend(MUser from, MUser to) throws Exception {
		// The friend request is posted as the UTF-8 bytes of a hand-built JSON object, not as a
		// model object like the other helpers.
		JSONObject in = new JSONObject();
		in.put("OwnerId", from.getUserId());
		in.put("FriendId", to.getUserId());
		in.put("ValidateMsg", "hi");
		new RestHelper(RuntimeEnvironment.getApplication()).getRestPostResult("UserService/AddFriend", in.toString().getBytes("UTF-8"));
	}

	/** The user's phone becomes one of the user's devices (the owned device version moves on). */
	private static void addPhone(MUser user) {
		// Registers a mobile device under the user's id, which is what changes the user's
		// owned-device version.
		MDevice d = new MDevice();
		d.setUserId(user.getUserId());
		d.setNickName("phone");
		new RestHelper(RuntimeEnvironment.getApplication()).getRestPostResult("UserService/RegisterMobile", d);
	}

	private static String rest(String path) {
		return new RestHelper(RuntimeEnvironment.getApplication()).getRestGetResult(path);
	}

	private static Activity clickTile(Activity home, int id) {
		home.findViewById(id).performClick();
		return AppDriver.next(home);
	}

	/**
	 * Opens the "more" dialog, clicks the item at the zero-based position, then idles briefly so
	 * the item's action runs.
	 */
	private static void clickMoreItem(Activity home, int position) {
		home.findViewById(R.id.menu_more).performClick();
		AlertDialog more = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(more).clickOnItem(position);
		AppDriver.idleFor(100);
	}

	private static AlertDialog moreMenu(Activity home, int position) {
		clickMoreItem(home, position);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/**
	 * Searches the application's sent broadcasts from newest to oldest and returns the latest with
	 * that action, or null if none was sent.
	 */
	private static Intent lastBroadcast(String action) {
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		for (int i = sent.size() - 1; i >= 0; i--)
			if (action.equals(sent.get(i).getAction()))
				return sent.get(i);
		return null;
	}

	/** Stores a file on the stub server (under /web/). */
	private static void put(String path, byte[] data) throws Exception {
		// Sends the bytes by HTTP PUT. Closing the output stream before reading the response code
		// is what sends the body, and any status other than 200 fails the test.
		HttpURLConnection c = (HttpURLConnection) new URL(HostServer.getWebServerURL() + path).openConnection();
		c.setRequestMethod("PUT");
		c.setDoOutput(true);
		OutputStream os = c.getOutputStream();
		os.write(data);
		os.close();
		assertEquals(200, c.getResponseCode());
		c.disconnect();
	}

	/** The rows of a table of the stub server's store. */
	@SuppressWarnings("unchecked")
	static List<JSONObject> stored(String table) {
		try {
			Method where = Class.forName("stubserver.Store").getDeclaredMethod("where", String.class,
					java.util.function.Predicate.class);
			where.setAccessible(true);
			return (List<JSONObject>) where.invoke(null, table, null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
