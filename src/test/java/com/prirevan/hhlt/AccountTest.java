/*
 * Robolectric tests that drive the account screens end to end against the stub server. Each test
 * first calls AppDriver.startServer, which clears the server's store, the app's database and its
 * static flags, so no test sees another's users. Screens are reached by clicking, the way a user
 * would, and each new one is started from the intent the previous one queued. Background requests
 * are settled with AppDriver.waitFor. Results are checked on three sides: what the server stored,
 * what UserHelper holds locally, and which toasts, dialogs and broadcasts the app produced.
 */
package com.prirevan.hhlt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.List;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.prirevan.hhlt.data.LoginEnum;
import com.prirevan.hhlt.data.UserHelper;
import com.prirevan.hhlt.models.MDevice;
import com.prirevan.hhlt.models.MUser;
import com.prirevan.hhlt.common.RestHelper;
import com.prirevan.hhlt.services.UserStateReceiver;
import com.prirevan.hhlt.views.AccountActivity;
import com.prirevan.hhlt.views.AppSettingsActivity;
import com.prirevan.hhlt.views.BaiduMapActivity;
import com.prirevan.hhlt.views.LoginActivity;
import com.prirevan.hhlt.views.MainActivity;
import com.prirevan.hhlt.views.RegisterActivity;
import com.prirevan.hhlt.views.TerminalActivity;

/**
 * The account (J4, J5, J6, J7): register, log in and out, the account centre and the settings,
 * from the app's start against the stub server.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	/**
	 * J4: a guest registers on the register screen with a custom question; the server stores the
	 * user, the app logs in and the home screen shows its first-run overlay again.
	 */
	@Test
	public void registerOnScreen() {
		AppDriver.startServer();
		Activity home = AppDriver.launchToHome();
		// Dismisses the overlay of this first home screen; the getLatestDialog checks at the end
		// then only pass if the home screen started after registering shows a new one.
		ShadowDialog.getLatestDialog().findViewById(R.id.i_know).performClick();
		Activity register = openRegister(home);
		fill(register, R.id.username, "小明_01");
		fill(register, R.id.password, "secret1");
		fill(register, R.id.re_password, "secret1");
		register.findViewById(R.id.txt_passwordquestion).performClick();
		// Item 13 of the question list is the one that reveals the custom question panel; the idle
		// lets the click handler run before the visibility check.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(13);
		AppDriver.idleFor(100);
		assertEquals(View.VISIBLE, register.findViewById(R.id.panel_customquestion).getVisibility());
		fill(register, R.id.txt_customquestion, "我的车牌是？");
		fill(register, R.id.txt_youranswer, "京A12345");
		((CheckBox) register.findViewById(R.id.chk_agree)).setChecked(true);
		register.findViewById(R.id.reg).performClick();
		// Registration runs off the main thread, so the test polls until the register screen
		// finishes instead of asserting straight away.
		AppDriver.waitFor(() -> register.isFinishing());

		// One stored user proves the screen sent exactly one registration, and the field checks
		// show the custom question and answer went with it rather than a preset one.
		List<JSONObject> users = HomeTest.stored("User");
		assertEquals(1, users.size());
		assertEquals("小明_01", users.get(0).optString("UserNickName"));
		assertEquals("我的车牌是？", users.get(0).optString("UserQuestion"));
		assertEquals("京A12345", users.get(0).optString("UserAnswer"));
		// The server's new id matching the locally stored login id shows that registering also
		// logged the user in, with no separate login step.
		assertEquals(users.get(0).optInt("UserId"), UserHelper.getLoginedUserId(register));
		// The next screen is taken from register's queued intents, so it must be the home screen
		// that register itself started.
		Activity newHome = AppDriver.next(register);
		assertTrue(newHome instanceof MainActivity);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.i_know));
	}

	/** The register checks refuse an empty or short name, or a bad first character, and send nothing. */
	@Test
	public void registerRefusesEmptyOrShortName() {
		AppDriver.startServer();
		Activity register = openRegister(AppDriver.launchToHome());
		fill(register, R.id.password, "secret1");
		fill(register, R.id.re_password, "secret1");
		// The padded name is five characters long yet gets the same toast as the two shorter ones.
		// The agree box is never ticked and no question is picked, yet this name toast is still
		// what shows.
		for (String name : new String[] { "", "ab", "  a  " }) {
			fill(register, R.id.username, name);
			register.findViewById(R.id.reg).performClick();
			assertEquals("用户名的长度少于3个字符", ShadowToast.getTextOfLatestToast());
		}
		fill(register, R.id.username, "_abc");
		register.findViewById(R.id.reg).performClick();
		assertEquals("用户名只能使用字母、汉字、数字和下划线，且首字母禁用下划线", ShadowToast.getTextOfLatestToast());
		// Gives any stray request time to reach the server before checking that nothing was
		// stored.
		AppDriver.idleFor(500);
		assertTrue(HomeTest.stored("User").isEmpty());
		assertFalse(register.isFinishing());
	}

	/** J5: register, then log in on the login screen, which broadcasts the login and returns home. */
	@Test
	public void registerThenLogIn() {
		AppDriver.startServer();
		// The user is created directly on the server, so only the login screen is under test here.
		MUser amy = HomeTest.registerOnServer("amy", "secret1");
		Activity login = openLogin(AppDriver.launchToHome());
		fill(login, R.id.username, "amy");
		fill(login, R.id.password, "secret1");
		login.findViewById(R.id.login).performClick();
		AppDriver.waitFor(() -> login.isFinishing());
		assertEquals(amy.getUserId(), UserHelper.getLoginedUserId(login));
		// Takes the most recent broadcast with the receiver's action; an earlier one from
		// launching would not carry the login flag.
		Intent sent = lastBroadcast(UserStateReceiver.BROADCAST_ACTION);
		assertTrue(sent.getBooleanExtra("IsLogin", false));
		Activity home = AppDriver.next(login);
		assertTrue(home instanceof MainActivity);
		assertTrue(AppDriver.screenText(home).contains("amy"));
	}

	/** A wrong password shows the server's verdict (密码错误), not a server failure, and logs nobody in. */
	@Test
	public void wrongPassword() {
		AppDriver.startServer();
		HomeTest.registerOnServer("amy", "secret1");
		Activity login = openLogin(AppDriver.launchToHome());
		fill(login, R.id.username, "amy");
		fill(login, R.id.password, "secret2");
		login.findViewById(R.id.login).performClick();
		// Waits for any toast at all, then compares it exactly, so a toast reporting a server
		// failure would fail the assertion instead of being waited past.
		AppDriver.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(LoginEnum.PasswordError.getTitle(), ShadowToast.getTextOfLatestToast());
		assertFalse(UserHelper.isLogin(login));
		assertFalse(login.isFinishing());
	}

	/** A name that is already taken gets its own answer on the register screen, and no second user. */
	@Test
	public void registerWithTakenName() {
		AppDriver.startServer();
		HomeTest.registerOnServer("amy", "secret1");
		Activity register = openRegister(AppDriver.launchToHome());
		fill(register, R.id.username, "amy");
		fill(register, R.id.password, "other22");
		fill(register, R.id.re_password, "other22");
		register.findViewById(R.id.txt_passwordquestion).performClick();
		// Item 0 is a preset question, so only the answer field needs filling.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		fill(register, R.id.txt_youranswer, "北京市");
		((CheckBox) register.findViewById(R.id.chk_agree)).setChecked(true);
		register.findViewById(R.id.reg).performClick();
		// The taken-name toast comes from the server's reply, so the test waits for that exact
		// text rather than for the first toast.
		AppDriver.waitFor(() -> LoginEnum.UserExist.getTitle().equals(ShadowToast.getTextOfLatestToast()));
		// Still only the user created before, so the refused registration added nothing.
		assertEquals(1, HomeTest.stored("User").size());
		assertFalse(register.isFinishing());
	}

	/** J6: the account centre changes the password on the server. */
	@Test
	public void changePassword() {
		AppDriver.startServer();
		HomeTest.registerOnServer("amy", "secret1");
		Activity account = openAccount(HomeTest.loginToHome("amy", "secret1"));
		AlertDialog dialog = passwordDialog(account, "secret1", "newpass1", "newpass1");
		// Waits first for the server's copy and then for the dialog to close; the local copy is
		// checked last, once both have happened.
		AppDriver.waitFor(() -> "newpass1".equals(HomeTest.stored("User").get(0).optString("UserPassword")));
		AppDriver.waitFor(() -> !dialog.isShowing());
		assertEquals("newpass1", UserHelper.getUserInfo(account).getUserPassword());
	}

	/** A wrong old password: the server answers -1, the app says so, and the dialog stays open. */
	@Test
	public void passwordChangeWithWrongOldPassword() {
		AppDriver.startServer();
		HomeTest.registerOnServer("amy", "secret1");
		Activity account = openAccount(HomeTest.loginToHome("amy", "secret1"));
		AlertDialog dialog = passwordDialog(account, "secretX", "newpass1", "newpass1");
		AppDriver.waitFor(() -> "旧密码输入错误，请重新输入。".equals(ShadowToast.getTextOfLatestToast()));
		// The dialog staying open lets the user retry; the server's password is still the first
		// one.
		assertTrue(dialog.isShowing());
		assertEquals("secret1", HomeTest.stored("User").get(0).optString("UserPassword"));
	}

	/** J6: a system avatar, then a gallery picture cropped by the system, reach the server. */
	@Test
	public void changeAvatar() {
		AppDriver.startServer();
		HomeTest.registerOnServer("amy", "secret1");
		Activity account = openAccount(HomeTest.loginToHome("amy", "secret1"));

		account.findViewById(R.id.btn_userPortrait).performClick();
		// Item 0 of the avatar menu opens the built-in avatar dialog; the idle lets it show so
		// getLatestAlertDialog returns it.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		AppDriver.idleFor(100);
		AlertDialog system = ShadowAlertDialog.getLatestAlertDialog();
		RadioGroup group = (RadioGroup) system.findViewById(R.id.rgUserSystemAvatar);
		// The radio child at position 3 is the one stored as UserHead03, as the following wait
		// checks on both the server and the local copy.
		group.getChildAt(3).performClick();
		system.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppDriver.waitFor(() -> "Avatar/UserHead03.png".equals(HomeTest.stored("User").get(0).optString("UserAvatar")));
		AppDriver.waitFor(() -> "Avatar/UserHead03.png".equals(UserHelper.getUserInfo(account).getUserAvatar()));

		account.findViewById(R.id.btn_userPortrait).performClick();
		// Item 2 of the avatar menu starts a gallery pick; AppDriver.next is not used because that
		// intent names no component.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		AppDriver.idleFor(100);
		Intent pick = shadowOf(account).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// Hands the pick a content URI as its result; the app answers by starting the system crop
		// intent checked below.
		shadowOf(account).receiveResult(pick, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		Intent crop = shadowOf(account).getNextStartedActivity();
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		assertEquals(64, crop.getIntExtra("outputX", 0));
		// The fake crop result is a 64 by 64 bitmap, matching the crop's requested outputX,
		// returned in the data extra.
		Bitmap cropped = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
		cropped.eraseColor(0xff3366cc);
		shadowOf(account).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", cropped));
		AppDriver.waitFor(() -> HomeTest.stored("User").get(0).optBoolean("IsCustomAvatar"));
		String path = HomeTest.stored("User").get(0).optString("UserAvatar");
		// A custom avatar is saved under its own path prefix, separate from the built-in ones, and
		// the server flags it as custom.
		assertTrue(path, path.startsWith("Avatar/Custom/"));
		AppDriver.waitFor(() -> UserHelper.getUserInfo(account).getIsCustomAvatar());
	}

	/** Log out from the account centre: the user is forgotten, the login screen opens, home is a guest's. */
	@Test
	public void logOutReturnsToGuest() {
		AppDriver.startServer();
		HomeTest.registerOnServer("amy", "secret1");
		Activity home = HomeTest.loginToHome("amy", "secret1");
		// The badge is shown while logged in; it becomes the marker for the poll that runs after
		// logout.
		assertEquals(View.VISIBLE, home.findViewById(R.id.menu1_msg).getVisibility());
		Activity account = openAccount(home);
		account.findViewById(R.id.btn_loginout).performClick();
		// Logging out asks for confirmation first; the positive button carries it out.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppDriver.idleFor(100);
		assertFalse(UserHelper.isLogin(account));
		// After logout the stored id falls back to 0.
		assertEquals(0, UserHelper.getLoginedUserId(account));
		assertTrue(account.isFinishing());
		assertTrue(AppDriver.next(account) instanceof LoginActivity);
		// the home screen's next poll finds a guest and hides the badges
		AppDriver.idleFor(20000);
		// Advancing the clock only queues the poll; waitFor lets its background work finish and
		// post the badge change.
		AppDriver.waitFor(() -> home.findViewById(R.id.menu1_msg).getVisibility() == View.GONE);
		// A fresh launch shows the guest label, so the guest state also holds for a new start of
		// the home screen.
		Activity again = AppDriver.launchToHome();
		assertTrue(AppDriver.screenText(again).contains("游客"));
	}

	/**
	 * J7: the settings screen from the "more" menu turns off the device list's auto refresh; the
	 * home screen's sync then leaves the device list alone and refreshes the map's.
	 */
	@Test
	public void settingsTurnOffAutoRefresh() {
		AppDriver.startServer();
		MUser amy = HomeTest.registerOnServer("amy", "secret1");
		Activity home = HomeTest.loginToHome("amy", "secret1");
		home.findViewById(R.id.menu_more).performClick();
		// Item 0 of the more menu opens the settings screen, which the cast on the next line
		// requires.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		AppDriver.idleFor(100);
		AppSettingsActivity settings = (AppSettingsActivity) AppDriver.next(home);
		// Position 4 of the preference list toggles device-list auto refresh. The default of true
		// in the check means an unwritten key would fail, so only a stored false passes.
		settings.getListView().performItemClick(null, 4, 0);
		assertFalse(PreferenceManager.getDefaultSharedPreferences(settings)
				.getBoolean(AppSettingsActivity.KEY_DEVICE_AUTOREFRESHDEVICELIST, true));

		// Clears earlier broadcasts so that lastBroadcast only sees those sent by the sync that
		// follows.
		shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
		MDevice phone = new MDevice();
		phone.setUserId(amy.getUserId());
		phone.setNickName("phone");
		// A device registered straight on the server gives the home screen's sync a change to
		// report.
		new RestHelper(home).getRestPostResult("UserService/RegisterMobile", phone);
		// Advances the app's clock far enough for the sync to run; the waitFor on the next line
		// then lets its work post.
		AppDriver.idleFor(20000);
		AppDriver.waitFor(() -> lastBroadcast(BaiduMapActivity.BROADCAST_ACTION) != null);
		AppDriver.idleFor(100);
		// With auto refresh off, no broadcast went to the device list screen; only the map's was
		// sent.
		assertEquals(null, lastBroadcast(TerminalActivity.BROADCAST_ACTION));
		Intent map = lastBroadcast(BaiduMapActivity.BROADCAST_ACTION);
		assertEquals(11, map.getIntExtra("BroadcastType", 0));
		assertEquals(1, map.getIntExtra("TerminalVersion", 0));
	}

	// ---- helpers ----

	private static void fill(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/**
	 * menu8 on the home screen opens the account centre, which both register and login are reached
	 * through.
	 */
	private static Activity openAccount(Activity home) {
		home.findViewById(R.id.menu8).performClick();
		Activity account = AppDriver.next(home);
		assertTrue(account instanceof AccountActivity);
		return account;
	}

	private static Activity openRegister(Activity home) {
		Activity account = openAccount(home);
		account.findViewById(R.id.btn_userRegister).performClick();
		Activity register = AppDriver.next(account);
		assertTrue(register instanceof RegisterActivity);
		return register;
	}

	private static Activity openLogin(Activity home) {
		Activity account = openAccount(home);
		account.findViewById(R.id.btn_userLogin).performClick();
		Activity login = AppDriver.next(account);
		assertTrue(login instanceof LoginActivity);
		return login;
	}

	/**
	 * Returns the dialog so the caller can check whether it closed after the server's answer.
	 */
	private static AlertDialog passwordDialog(Activity account, String old, String pw, String pw2) {
		account.findViewById(R.id.btn_userPassword).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.account_old_password)).setText(old);
		((EditText) dialog.findViewById(R.id.account_new_password)).setText(pw);
		((EditText) dialog.findViewById(R.id.account_new_password2)).setText(pw2);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		return dialog;
	}

	/**
	 * Scans backwards so the newest matching broadcast wins; returns null when none has that
	 * action, which the settings test relies on.
	 */
	private static Intent lastBroadcast(String action) {
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		for (int i = sent.size() - 1; i >= 0; i--)
			if (action.equals(sent.get(i).getAction()))
				return sent.get(i);
		return null;
	}
}
