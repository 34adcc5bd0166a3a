/*
 * Drives the POI photo screens under Robolectric against the test server started in setUp. A photo
 * reaches the server in one of two ways: through the upload screen after a simulated gallery pick,
 * or posted directly through RestHelper. The gallery is then opened from the row menu of the POI
 * list. Screen steps go through AppDriver and the PoisTest helpers, and each change is checked by
 * reading the server back with RestHelper GET calls. nextScreen, clickPhoto and clickInDialog
 * expect the gallery screen or its latest dialog to be the current one when they are called.
 */
package com.prirevan.hhlt;

import static com.prirevan.hhlt.PoisTest.addPoiOnServer;
import static com.prirevan.hhlt.PoisTest.homeAs;
import static com.prirevan.hhlt.PoisTest.menuOf;
import static com.prirevan.hhlt.PoisTest.openPois;
import static com.prirevan.hhlt.PoisTest.ownedList;
import static com.prirevan.hhlt.PoisTest.press;
import static com.prirevan.hhlt.PoisTest.row;
import static com.prirevan.hhlt.PoisTest.until;
import static com.prirevan.hhlt.PoisTest.waitForDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.prirevan.hhlt.common.RestHelper;
import com.prirevan.hhlt.common.UtilTools;
import com.prirevan.hhlt.data.GlobalPreferences;
import com.prirevan.hhlt.data.ShareSecurityLevel;
import com.prirevan.hhlt.data.UserHelper;
import com.prirevan.hhlt.models.MPoiUploadImg;
import com.prirevan.hhlt.rest.HostServer;
import com.prirevan.hhlt.views.ImageZoomState;
import com.prirevan.hhlt.views.PoiImgPlayActivity;
import com.prirevan.hhlt.views.PoiImgUploadActivity;
import com.prirevan.hhlt.views.PoiImgViewActivity;

/** POI photos (issue 16, J21): upload, the gallery with its remark edit and delete, the zoom view. */
@RunWith(RobolectricTestRunner.class)
public class PhotosTest {

	@Before
	public void setUp() {
		AppDriver.startServer();
		// The pool is static and outlives a single test, so without this clear the wait on a
		// cached URL could pass on an entry left by an earlier test.
		GlobalPreferences.IMAGE_CACHE_POOL.clear();
	}

	/** J21: a gallery pick on the POI's map screen is scaled and uploaded, then shown in the POI's gallery. */
	@Test
	public void uploadAnImageThenSeeItInTheGallery() throws Exception {
		Activity home = homeAs("alice");
		addPoiOnServer(home, "西湖", 0, ShareSecurityLevel.OnlyMyself);
		Activity pois = openPois(home);
		ListView list = ownedList(pois);
		until(() -> row(list, "西湖") != null);
		View r = row(list, "西湖");
		// Clicking the row opens the POI's map screen, which holds the upload button used next.
		list.performItemClick(r, list.getPositionForView(r), 0);
		Activity map = AppDriver.next(pois);
		AppDriver.idleFor(500);

		map.findViewById(R.id.btn_poiUploadImg).performClick();
		AppDriver.idleFor(100);
		// Robolectric only records the started Intent and never runs a picker, so the test reads
		// the pick Intent back and hands the result to the map screen with receiveResult.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // 从相册选取
		Intent pick = shadowOf(map).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		File picked = galleryPhoto();
		shadowOf(map).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		Activity upload = AppDriver.next(map);
		assertTrue(upload instanceof PoiImgUploadActivity);
		((EditText) upload.findViewById(R.id.poiImg_remark)).setText("湖光");
		upload.findViewById(R.id.poiImg_btnOwnedUpload).performClick();
		// Waiting for the upload screen to finish gives the upload reply time to be handled before
		// the toast text is read.
		until(() -> upload.isFinishing());
		assertEquals("上传成功", ShadowToast.getTextOfLatestToast());
		assertTrue("a gallery pick is kept", picked.exists());

		// the upload reloads the list, whose row now offers the photos (menu item 6)
		until(() -> row(list, "西湖") != null && row(list, "西湖").findViewById(R.id.mainTitle) != null
				&& ((android.widget.TextView) row(list, "西湖").findViewById(R.id.mainTitle)).getCompoundDrawables()[2] != null);
		// The wait above holds until the reloaded row carries a right-hand drawable on its title.
		// Only then does menu item 6 open this POI's gallery.
		menuOf(list, "西湖", 6);
		// nextScreen passes over system Intents without a component that the list screen may have
		// recorded.
		Activity gallery = nextScreen(pois);
		assertTrue(gallery instanceof PoiImgPlayActivity);
		// The first URL is the only photo of this POI, and it has to point at the data server that
		// HostServer reports.
		String url = ((PoiImgPlayActivity) gallery).urls.get(0);
		assertTrue(url, url.startsWith(HostServer.getDevelopDataserver()));
		// A failed load would leave a key of the URL plus "_error", so this check goes beside the
		// wait for the loaded image.
		until(() -> GlobalPreferences.IMAGE_CACHE_POOL.get(url) != null);
		assertFalse(GlobalPreferences.IMAGE_CACHE_POOL.containsKey(url + "_error"));
		assertTrue(AppDriver.screenText(gallery).contains("湖光"));
		byte[] served = download(url);
		// 0xFF followed by 0xD8 is the JPEG start-of-image marker, so the server serves the stored
		// photo back as JPEG bytes.
		assertEquals((byte) 0xFF, served[0]);
		assertEquals((byte) 0xD8, served[1]);
	}

	/**
	 * J21: the owner edits a photo's remark, then deletes the photo, which closes the emptied
	 * gallery; the full map opened next (J34) has no POI for the raised photo flag and drops it.
	 */
	@Test
	public void editTheRemarkThenDeleteThePhoto() throws Exception {
		Activity home = homeAs("alice");
		int poiId = addPoiOnServer(home, "西湖", 0, ShareSecurityLevel.OnlyMyself);
		// The photo is posted straight to the server, so this test begins at the gallery without
		// going through the upload screen.
		uploadOnServer(home, poiId, "旧备注");
		Activity gallery = openGallery(home, "西湖");

		clickPhoto(gallery);
		// clickInDialog fails unless the edit button of the photo dialog is visible.
		clickInDialog(R.id.poi_img_edit);
		AlertDialog edit = waitForDialog("修改备注");
		((EditText) shadowOf(edit).getView()).setText("新备注");
		press(edit, DialogInterface.BUTTON_POSITIVE);
		until(() -> "修改备注成功".equals(ShadowToast.getTextOfLatestToast()));
		// The new text is read from the Remark field of the first object in the server's photo
		// list.
		assertEquals("新备注", photosOnServer(home, poiId).getJSONObject(0).optString("Remark"));

		clickPhoto(gallery);
		clickInDialog(R.id.poi_img_del);
		press(waitForDialog("提示"), DialogInterface.BUTTON_POSITIVE);
		until(() -> "删除图片成功".equals(ShadowToast.getTextOfLatestToast()));
		// The POI had one photo, so after the delete the server list has length 0 and the gallery
		// is closing.
		assertEquals(0, photosOnServer(home, poiId).length());
		assertTrue(gallery.isFinishing());

		// After the delete the static upload-photo flag is raised. Opening the full map through
		// menu6 must clear it, because no POI needs it any more.
		assertTrue(GlobalPreferences.KEY_POI_UPLOADIMAGEFLAG);
		home.findViewById(R.id.menu6).performClick();
		Activity map = nextScreen(home);
		assertTrue(map instanceof com.prirevan.hhlt.views.BaiduMapActivity);
		assertFalse(GlobalPreferences.KEY_POI_UPLOADIMAGEFLAG);
	}

	/** J21: "查看" opens the zoom view of the photo; a drag moves the shown part of the image. */
	@Test
	public void zoomStateChangesUnderADrag() throws Exception {
		Activity home = homeAs("alice");
		int poiId = addPoiOnServer(home, "西湖", 0, ShareSecurityLevel.OnlyMyself);
		uploadOnServer(home, poiId, "湖光");
		Activity gallery = openGallery(home, "西湖");
		clickPhoto(gallery);
		clickInDialog(R.id.poi_img_look);
		Activity zoom = AppDriver.next(gallery);
		assertTrue(zoom instanceof PoiImgViewActivity);
		View view = zoom.findViewById(R.id.zoomView);
		// mZoomState may still be null while the photo loads, so the test waits until reflection
		// returns a value.
		until(() -> zoomState(zoom) != null);
		ImageZoomState state = zoomState(zoom);
		// The state starts centred, with a pan of 0.5 on each axis.
		assertEquals(0.5f, state.getPanX(), 0.001f);

		// One gesture shares down time t: down at (200,200), then a move to (120,150), then up
		// there. That is 80 px left and 50 px up, so both pans must rise above 0.5.
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, 200, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 120, 150, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 120, 150, 0));
		assertTrue("dragged left, the view shows more of the right: " + state.getPanX(), state.getPanX() > 0.5f);
		assertTrue(state.getPanY() > 0.5f);
	}

	/** J21: a followed POI without photos: its gallery is not opened, a toast says so (LoadImgTask result 0). */
	@Test
	public void theGalleryOfAPoiWithNoPhotosIsNotOpened() throws Exception {
		Activity home = AppDriver.launchToHome();
		PoisTest.register(home, "alice");
		PoisTest.register(home, "bob");
		PoisTest.login(home, "alice");
		// Alice shares this POI with all users, so bob is able to follow it.
		int poiId = addPoiOnServer(home, "空相册", 0, ShareSecurityLevel.AllUser);
		PoisTest.login(home, "bob");
		// The follow is stored on the server under bob's login, so the POI reaches his followed
		// tab without any UI step. getJsonIntResult must read 1 from the reply.
		String reply = new RestHelper(home).getRestPostResult("PoiService/AddPoiConcernOrShare",
				("{\"PoiId\":" + poiId + ",\"ConcernerId\":" + UserHelper.getLoginedUserId(home) + ",\"ConcernerName\":\"bob\",\"Action\":1}").getBytes());
		assertEquals(1, RestHelper.getJsonIntResult(reply));
		Activity pois = openPois(home);
		// The followed list lives on Tab2, not on the owned tab.
		PoisTest.showTabs((android.app.TabActivity) pois, "Tab2");
		ListView followed = (ListView) pois.findViewById(R.id.myattlocList);
		until(() -> row(followed, "空相册") != null);

		// On the followed list the photo item is index 5, where the owned list uses 6.
		menuOf(followed, "空相册", 5); // 照片
		until(() -> "无地址点图片".equals(ShadowToast.getTextOfLatestToast()));
		// No Intent recorded on the list screen shows that the gallery was never started.
		assertNull(shadowOf(pois).getNextStartedActivity());
	}

	// ---- helpers ----

	/** A JPEG in the phone's picture folder, as a gallery app hands it on. */
	private static File galleryPhoto() throws Exception {
		// The file goes in DCIM under the app's external path, and mkdirs creates that folder in a
		// fresh sandbox.
		File dir = new File(UtilTools.getAppExternalPath(), "DCIM");
		dir.mkdirs();
		File f = new File(dir, "lake.jpg");
		// The bitmap is 1200 by 900 in one colour, written as JPEG at quality 90. The upload test
		// later asserts that this file still exists.
		Bitmap b = Bitmap.createBitmap(1200, 900, Bitmap.Config.ARGB_8888);
		b.eraseColor(0xFF3366CC);
		FileOutputStream out = new FileOutputStream(f);
		b.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		return f;
	}

	/** Stores a photo of the POI with the app's RestHelper, as PoiImgUploadActivity posts it. */
	private static void uploadOnServer(Activity c, int poiId, String remark) throws Exception {
		// The bitmap is 400 by 300 at quality 80. Its bytes are Base64 encoded with DEFAULT flags
		// into ImgContext, and the server must reply with the string "true".
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		Bitmap b = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
		b.compress(Bitmap.CompressFormat.JPEG, 80, jpeg);
		MPoiUploadImg img = new MPoiUploadImg();
		img.setCreatorId(UserHelper.getLoginedUserId(c));
		img.setUploadName("1.jpg");
		img.setPoiId(poiId);
		img.setRemark(remark);
		// The Poi type attaches the image to the POI itself rather than to a remark.
		img.setType(MPoiUploadImg.MarkerOrUploadImgType.Poi.getId());
		img.setImgContext(Base64.encodeToString(jpeg.toByteArray(), Base64.DEFAULT));
		assertEquals("true", new RestHelper(c).getRestPostResult("PoiUploadImgService/UploadPoiImgResume",
				com.prirevan.hhlt.common.JsonHelper.toJSON(img).getBytes()));
	}

	private static JSONArray photosOnServer(Activity c, int poiId) throws Exception {
		// The path ends in the POI id and then 0, and the reply is a JSON array with one object
		// per photo.
		return new JSONArray(new RestHelper(c).getRestGetResult("PoiUploadImgService/GetPoiUploadImgList/" + poiId + "/0"));
	}

	/** The POI list, then the row's photo item, then the gallery. */
	private static Activity openGallery(Activity home, String poi) {
		Activity pois = openPois(home);
		ListView list = ownedList(pois);
		until(() -> row(list, poi) != null);
		menuOf(list, poi, 6);
		Activity gallery = nextScreen(pois);
		assertTrue(gallery instanceof PoiImgPlayActivity);
		// A short idle lets the gallery start loading before the first click on it.
		AppDriver.idleFor(300);
		return gallery;
	}

	private static Activity nextScreen(Activity from) {
		// Intents without a component, such as a gallery pick, are drained. The condition holds
		// once an Intent naming a screen is next, and AppDriver.next then starts it.
		until(() -> {
			while (shadowOf(from).peekNextStartedActivity() != null
					&& shadowOf(from).peekNextStartedActivity().getComponent() == null) {
				shadowOf(from).getNextStartedActivity(); // a system screen, such as the gallery pick
			}
			return shadowOf(from).peekNextStartedActivity() != null;
		});
		return AppDriver.next(from);
	}

	private static void clickPhoto(Activity gallery) {
		android.widget.Gallery g = (android.widget.Gallery) gallery.findViewById(R.id.poi_img_play_image_wall_gallery);
		// The selected view is the photo on show, and clicking it opens the dialog that
		// clickInDialog then reads.
		View shown = g.getSelectedView();
		assertNotNull(shown);
		g.performItemClick(shown, g.getSelectedItemPosition(), 0);
		AppDriver.idleFor(100);
	}

	private static void clickInDialog(int id) {
		android.app.Dialog d = ShadowDialog.getLatestDialog();
		View b = d.findViewById(id);
		// Only a visible button passes, so a hidden edit, delete or look button fails here instead
		// of being clicked unseen.
		assertEquals(View.VISIBLE, b.getVisibility());
		b.performClick();
		AppDriver.idleFor(100);
	}

	private static ImageZoomState zoomState(Activity zoom) {
		try {
			// mZoomState is private, so it is read by reflection, and a missing field surfaces as
			// an AssertionError.
			java.lang.reflect.Field f = PoiImgViewActivity.class.getDeclaredField("mZoomState");
			f.setAccessible(true);
			return (ImageZoomState) f.get(zoom);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	private static byte[] download(String url) throws Exception {
		InputStream in = new URL(url).openStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		// The loop copies 4096-byte reads until read returns 0 or -1.
		while ((n = in.read(buf)) > 0)
			out.write(buf, 0, n);
		in.close();
		return out.toByteArray();
	}
}
