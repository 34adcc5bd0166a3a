/*
 * Checks that a point of interest a guest follows passes to the user who later logs in, both on
 * the stub server and in the app's local database. The test first builds a shareable point as a
 * logged-in user, saves its QR image to the emulated SD card and logs out. It then restarts as a
 * guest, scans that image to open the point's map and follows it. Finally it logs in as the second
 * user and waits, first on the server's concern list and then on the local Poi table, until the
 * followed point belongs to that user.
 */
package com.prirevan.hhlt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.List;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.widget.EditText;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import com.prirevan.hhlt.common.ActivityHelper;
import com.prirevan.hhlt.common.RestHelper;
import com.prirevan.hhlt.data.DBHelper;
import com.prirevan.hhlt.data.ShareSecurityLevel;
import com.prirevan.hhlt.data.UserHelper;
import com.prirevan.hhlt.models.MPoi;
import com.prirevan.hhlt.models.MUser;
import com.prirevan.hhlt.views.BaiduMapActivity;
import com.prirevan.hhlt.views.LoginActivity;

/**
 * A guest's POIs (issues 14 and 9): a guest follows a POI, which the app keeps in its SQLite, and
 * at login the followed POI becomes the user's (PoiService/BatchPoiConcern, then the local rows).
 */
@RunWith(RobolectricTestRunner.class)
public class GuestTest {

	/**
	 * Alice saves her POI's QR code and logs out; the guest scans it, follows the POI with the
	 * map's favourite button, then logs in as bob on the login screen: bob follows it on the
	 * server and in the app's SQLite.
	 */
	@Test
	public void guestFollowsAPoiThatBecomesTheUsersAtLogin() throws Exception {
		AppDriver.startServer();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // the phone has its SD card
		HomeTest.registerOnServer("alice", "pw1234");
		// The second user's id is kept to query the server's concern list and to compare against
		// the local row's UserId after login.
		MUser bob = HomeTest.registerOnServer("bob", "pw1234");
		Activity home = HomeTest.loginToHome("alice", "pw1234");
		MPoi poi = new MPoi();
		poi.setPoiName("Lake");
		poi.setPoiAddress("Lake Road 1");
		poi.setShareLevel(ShareSecurityLevel.AllUser);
		poi.setCreatorId(UserHelper.getLoginedUserId(home));
		poi.setCreatorName("alice");
		poi.setPoiLat(39.9);
		poi.setPoiLng(116.4);
		// AddPoi replies with the new point's id as text. It is trimmed and parsed, so a reply
		// that is not a number ends the test with a NumberFormatException. The id must be set
		// before the map opens so the later checks can compare against it.
		poi.setPoiId(Integer.parseInt(new RestHelper(home).getRestPostResult("PoiService/AddPoi", poi).trim()));
		ActivityHelper.startPoiMapAcvity(home, poi);
		Activity map = AppDriver.next(home);
		map.findViewById(R.id.btn_qrcode).performClick();
		// The QR dialog fills in asynchronously, so the test waits for a dialog that contains the
		// QR image view, not just any dialog.
		AppDriver.waitFor(() -> ShadowDialog.getLatestDialog() != null
				&& ShadowDialog.getLatestDialog().findViewById(R.id.poiQrCode_ivImage) != null);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // 保存图片
		AppDriver.idleFor(100);
		// The toast text is a fixed prefix followed by the saved file's path. Cutting the prefix's
		// length leaves only the path, which is decoded again for the guest's scan.
		String path = ShadowToast.getTextOfLatestToast().substring("二维码图片已经保存到 ".length());
		home.findViewById(R.id.menu8).performClick();
		Activity account = AppDriver.next(home);
		account.findViewById(R.id.btn_loginout).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppDriver.idleFor(100);
		assertTrue(AppDriver.next(account) instanceof LoginActivity);

		// the guest: scans the code from the home screen and follows the POI it opens
		Activity guestHome = AppDriver.launchToHome();
		// Drains every intent the first-run home queued, so the scan below reads only intents
		// started after it.
		while (shadowOf(guestHome).getNextStartedActivity() != null)
			; // the help screen of a first run
		Activity scan = QrWeiboTest.scan(guestHome, BitmapFactory.decodeFile(path));
		Intent[] opened = new Intent[1];
		// A one-element array lets the lambda hand back the intent it found, since a lambda cannot
		// assign a local variable.
		AppDriver.waitFor(() -> (opened[0] = shadowOf(scan).getNextStartedActivity()) != null);
		Activity guestMap = AppDriver.start(opened[0]);
		assertTrue(guestMap instanceof BaiduMapActivity);
		guestMap.findViewById(R.id.btn_favorite).performClick();
		// Following is asynchronous. The guest's point counts as stored only once getTopPois(1)
		// returns exactly one row.
		AppDriver.waitFor(() -> DBHelper.getInstance(guestMap).getTopPois(1).size() == 1);
		assertEquals("Lake", DBHelper.getInstance(guestMap).getTopPois(1).get(0).getPoiName());

		// bob logs in on the login screen
		guestHome.findViewById(R.id.menu8).performClick();
		Activity guestAccount = AppDriver.next(guestHome);
		guestAccount.findViewById(R.id.btn_userLogin).performClick();
		Activity login = AppDriver.next(guestAccount);
		assertTrue(login instanceof LoginActivity);
		((EditText) login.findViewById(R.id.username)).setText("bob");
		((EditText) login.findViewById(R.id.password)).setText("pw1234");
		login.findViewById(R.id.login).performClick();
		// Login triggers the server-side follow in the background, so the check polls until the
		// user's concern list holds exactly one entry.
		AppDriver.waitFor(() -> concernedOnServer(login, bob.getUserId()).length() == 1);
		assertEquals("Lake", concernedOnServer(login, bob.getUserId()).getJSONObject(0).optString("PoiName"));
		AppDriver.waitFor(() -> DBHelper.getInstance(login).getTopPois(1).size() == 1);
		List<MPoi> local = DBHelper.getInstance(login).getTopPois(1);
		assertEquals(bob.getUserId(), UserHelper.getLoginedUserId(login));
		assertEquals(poi.getPoiId(), local.get(0).getPoiId());
		// The Poi table is read directly, by PoiId, to see which user owns the row after login.
		android.database.Cursor rows = DBHelper.getInstance(login).getReadableDatabase()
				.rawQuery("SELECT UserId FROM Poi WHERE PoiId=?", new String[] { String.valueOf(poi.getPoiId()) });
		assertEquals(1, rows.getCount()); // the guest's row moved, not copied
		rows.moveToFirst();
		assertEquals(bob.getUserId(), rows.getInt(0));
		rows.close();
	}

	/**
	 * Wraps any failure of the GET or of JSON parsing in an AssertionError, so callers, including
	 * the waitFor conditions, need no checked-exception handling.
	 */
	private static JSONArray concernedOnServer(Activity a, int userId) {
		try {
			return new JSONArray(new RestHelper(a).getRestGetResult("PoiService/GetConcernPoi/" + userId));
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}
}
