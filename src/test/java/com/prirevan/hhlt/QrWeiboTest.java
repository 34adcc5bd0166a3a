/*
 * Covers QR codes, scanning and Weibo sharing from a logged-in home against the stub server.
 * poiMap stores a POI and opens it on the map screen, and shownQrCode waits for the QR dialog and
 * takes its bitmap. decode turns that bitmap into a synthetic NV21 camera frame and reads it with
 * the scanner's own decoder. The scan tests open the scanner from the home tile, fire its preview
 * surface callbacks, and push one such frame through the shadow camera; waitForStarted then starts
 * the screen the scanner asked for. The Weibo tests clear the static last-post fields of the SDK
 * classes first, then read them back once a post has gone through.
 */
package com.prirevan.hhlt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.EditText;
import android.widget.ImageView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import com.google.zxing.client.android.CaptureActivity;
import com.prirevan.hhlt.common.ActivityHelper;
import com.prirevan.hhlt.common.JsonHelper;
import com.prirevan.hhlt.common.LoginTask;
import com.prirevan.hhlt.common.RestHelper;
import com.prirevan.hhlt.common.ZXingHelper;
import com.prirevan.hhlt.data.ShareSecurityLevel;
import com.prirevan.hhlt.data.ShortUrlType;
import com.prirevan.hhlt.data.UserHelper;
import com.prirevan.hhlt.models.MDevice;
import com.prirevan.hhlt.models.MPoi;
import com.prirevan.hhlt.models.MUser;
import com.prirevan.hhlt.rest.HostServer;
import com.prirevan.hhlt.views.BaiduMapActivity;
import com.prirevan.hhlt.views.QRCodeActivity;
import com.prirevan.hhlt.views.QRCodeResultActivity;
import com.tencent.weibo.api.TAPI;
import com.tencent.weibo.webview.OAuthV2AuthorizeWebView;
import com.weibo.sdk.android.api.StatusesAPI;

/**
 * QR codes, scanning and Weibo sharing (J30, J31, J32), from the app's start against the stub
 * server: a POI's QR code, its short URL, scanning it back to the POI, and a Weibo share.
 */
@RunWith(RobolectricTestRunner.class)
public class QrWeiboTest {

	/** J30: the POI map's QR button shows a QR code of the POI's short URL, which names that POI. */
	@Test
	public void poiQrCodeDecodesToShortUrlOfThatPoi() throws Exception {
		// The QR text must be a URL on the short URL server; fetching it returns JSON whose
		// RelatedDetailJson field is itself a JSON string, so it is parsed a second time to read
		// the POI's id and name.
		Activity map = poiMap("alice", "Lake");
		map.findViewById(R.id.btn_qrcode).performClick();
		String text = decode(shownQrCode());
		assertTrue(text, text.startsWith(HostServer.getShorturlserver()));
		JSONObject url = new JSONObject(get(text));
		assertEquals(poiId(map), new JSONObject(url.getString("RelatedDetailJson")).getInt("PoiId"));
		assertEquals("Lake", new JSONObject(url.getString("RelatedDetailJson")).getString("PoiName"));
	}

	/** J30: shaking the phone on the POI map opens the same QR code. */
	@Test
	public void shakeOnPoiMapShowsQrCode() throws Exception {
		Activity map = poiMap("bob", "Hill");
		// A reading of 25 on x plus gravity on z is handed straight to the map screen as its
		// sensor listener; the test expects it to count as a shake.
		SensorEvent event = SensorEventBuilder.newBuilder().setSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
				.setValues(new float[] { 25f, 0f, 9.8f }).build();
		((SensorEventListener) map).onSensorChanged(event);
		assertTrue(decode(shownQrCode()).startsWith(HostServer.getShorturlserver()));
	}

	/** A followed POI that isn't shared with all users gives no QR code on a shake. */
	@Test
	public void shakeOnFollowedPrivatePoiShowsNothing() {
		// A followed POI with no share level set. The check passes when there is no dialog at all,
		// or when the latest dialog holds no QR image.
		Activity map = poiMap("bea", "Garden", MPoi.POI_TYPE_CONCERN);
		SensorEvent event = SensorEventBuilder.newBuilder().setSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
				.setValues(new float[] { 25f, 0f, 9.8f }).build();
		((SensorEventListener) map).onSensorChanged(event);
		AppDriver.idleFor(1000);
		assertTrue(ShadowDialog.getLatestDialog() == null || ShadowDialog.getLatestDialog().findViewById(R.id.poiQrCode_ivImage) == null);
	}

	/** J31: the saved QR image of a POI, shown to the camera from the home's QR tile, opens that POI on the map. */
	@Test
	public void scanningSavedQrImageOpensThePoi() throws Exception {
		Activity map = poiMap("carol", "Tower");
		map.findViewById(R.id.btn_qrcode).performClick();
		shownQrCode();
		AlertDialog qr = ShadowAlertDialog.getLatestAlertDialog();
		// The positive button of the QR dialog saves the image. The toast names the saved file
		// after a fixed prefix, and that path is read back as the picture to scan.
		qr.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // 保存图片
		AppDriver.idleFor(100);
		String toast = ShadowToast.getTextOfLatestToast();
		assertTrue(toast, toast.startsWith("二维码图片已经保存到 "));
		String path = toast.substring("二维码图片已经保存到 ".length());

		Activity scan = openScanner(AppDriver.launchToHome());
		assertTrue(scan instanceof QRCodeActivity);
		Camera camera = showToCamera(scan, BitmapFactory.decodeFile(path));
		Activity opened = waitForStarted(scan);
		assertTrue(opened instanceof BaiduMapActivity);
		MPoi poi = (MPoi) opened.getIntent().getSerializableExtra("Poi");
		assertEquals("Tower", poi.getPoiName());
		assertEquals(MPoi.POI_TYPE_QRCODE, poi.getPoiType());
		// After a good scan the scanner must close itself and release its camera.
		assertTrue(scan.isFinishing());
		assertTrue(shadowOf(camera).isReleased());
	}

	/** J30/J31: a device's QR code names the device's short URL, and scanning it opens the device's map. */
	@Test
	public void scanningADevicesQrCodeOpensTheDevice() throws Exception {
		Activity home = loggedInHome("erin");
		int uid = UserHelper.getLoginedUserId(home);
		MDevice device = new MDevice();
		device.setUserId(uid);
		device.setNickName("Scooter");
		device.setTerminalCode("1390000007");
		device.setShareLevel(ShareSecurityLevel.AllUser);
		new RestHelper(home).getRestPostResult("TerminalService/AddTerminal", device);
		// The server assigns the terminal id, so the device is read back from the owner's list,
		// whose first entry is the one just added, before its QR code is shown.
		MDevice stored = JsonHelper.parseList(new RestHelper(home).getRestGetResult("TerminalService/GetOwnedTerminals/" + uid),
				MDevice.class).get(0);
		ActivityHelper.startDeviceMapActivity(home, stored);
		Activity map = AppDriver.next(home);
		ZXingHelper.showQrCodeDialog(map, ShortUrlType.DeviceLocation, stored.getTerminalId(), uid, stored.getNickName());

		Activity scan = scanFromHome(shownQrCode());
		Activity opened = waitForStarted(scan);
		assertTrue(opened instanceof BaiduMapActivity);
		// A scanned device opens the map in terminal mode with the device in the intent; -1 as the
		// default makes a missing extra fail the check.
		assertEquals(BaiduMapActivity.MAP_TYPE_TERMINAL, opened.getIntent().getIntExtra("MapType", -1));
		assertEquals("Scooter", ((MDevice) opened.getIntent().getSerializableExtra("Terminal")).getNickName());
	}

	/** J31 on a tall screen: zxing's scanner reads the camera, and the POI opens the same way. */
	@Test
	@Config(qualifiers = "w480dp-h1200dp")
	public void tallScreenScansWithCaptureActivity() throws Exception {
		Activity map = poiMap("dave", "Bridge");
		map.findViewById(R.id.btn_qrcode).performClick();
		Activity scan = scanFromHome(shownQrCode());
		assertTrue(scan instanceof CaptureActivity);
		Activity opened = waitForStarted(scan);
		assertEquals("Bridge", ((MPoi) opened.getIntent().getSerializableExtra("Poi")).getPoiName());
	}

	/** A frame without a code opens nothing and the screen goes on scanning; other text is shown as it is. */
	@Test
	public void frameWithoutCodeOpensNothingAndOtherTextIsShown() throws Exception {
		Activity home = loggedInHome("erin");
		// An all-white picture holds no code, so nothing may be started, and the scanner must keep
		// its preview running.
		Bitmap blank = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
		blank.eraseColor(Color.WHITE);
		Activity scan = scan(home, blank);
		AppDriver.idleFor(500);
		assertNull(shadowOf(scan).getNextStartedActivity());
		assertFalse(scan.isFinishing());
		assertTrue(shadowOf(camera(scan)).isPreviewing());

		// openScanResult is called directly with text that is neither a POI nor a device; the
		// result screen must show it unchanged.
		QRCodeActivity.openScanResult(scan, "hello");
		Activity result = AppDriver.next(scan);
		assertTrue(result instanceof QRCodeResultActivity);
		assertTrue(AppDriver.screenText(result).contains("hello"));
	}

	/** J32: a POI shared to Sina Weibo is posted with its text, short URL and QR image. */
	@Test
	public void weiboShareOfPoiReachesThePost() throws Exception {
		// lastText is static, so it is cleared first; a value left by an earlier test would
		// otherwise pass the wait at once.
		StatusesAPI.lastText = null;
		Activity map = poiMap("frank", "Temple");
		map.findViewById(R.id.btn_share).performClick();
		// Item 3 of the share menu is Sina Weibo; the share dialog is recognised by its message
		// field.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3); // 新浪微博
		AppDriver.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.txt_message) != null);
		AlertDialog share = ShadowAlertDialog.getLatestAlertDialog();
		String text = ((EditText) share.findViewById(R.id.txt_message)).getText().toString();
		assertTrue(text, text.contains("Temple"));
		share.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppDriver.waitFor(() -> StatusesAPI.lastText != null);
		// The posted text must be the dialog's text exactly, it must carry the short URL, and a
		// picture must be attached.
		assertEquals(text, StatusesAPI.lastText);
		assertTrue(StatusesAPI.lastText.contains(HostServer.getShorturlserver()));
		assertTrue(StatusesAPI.lastPicture.length > 0);
		assertNotNull(com.prirevan.hhlt.common.WeiBoAccessTokenKeeper.readAccessToken(map).getToken());
	}

	/** J32: 腾讯微博 for a POI starts the sign-in; its result brings up the share, which is posted with the POI's name. */
	@Test
	public void tencentShareOfPoiSignsInAndPosts() throws Exception {
		TAPI.lastText = null;
		Activity map = poiMap("gina", "Pagoda");
		map.findViewById(R.id.btn_share).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4); // 腾讯微博
		// Item 4 starts the Tencent sign-in screen for a result; starting it by hand, it finishes
		// at once, and its result code and intent are fed back to the map, which then shows the
		// share dialog.
		Intent signIn = shadowOf(map).getNextStartedActivity();
		assertEquals(OAuthV2AuthorizeWebView.class.getName(), signIn.getComponent().getClassName());
		Activity auth = AppDriver.start(signIn);
		assertTrue(auth.isFinishing());
		shadowOf(map).receiveResult(signIn, shadowOf(auth).getResultCode(), shadowOf(auth).getResultIntent());
		AppDriver.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.txt_message) != null);
		AlertDialog share = ShadowAlertDialog.getLatestAlertDialog();
		String text = ((EditText) share.findViewById(R.id.txt_message)).getText().toString();
		share.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppDriver.waitFor(() -> "分享成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(text, TAPI.lastText);
		assertTrue(TAPI.lastText, TAPI.lastText.contains("Pagoda"));
	}

	// ---- helpers ----

	private static Activity loggedInHome(String name) {
		// Starts the stub server and registers the user before the home screen is launched. The
		// external storage state is set to mounted.
		AppDriver.startServer();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // the phone has its SD card
		MUser u = new MUser();
		u.setUserNickName(name);
		u.setUserPassword("pw1");
		u.setUserState("1"); // as RegisterActivity sends it
		String reply = new RestHelper(RuntimeEnvironment.getApplication()).getRestPostResult("UserService/RegisterUser", u);
		assertTrue(reply, reply.contains("\"UserId\""));
		Activity home = AppDriver.launchToHome();
		LoginTask task = new LoginTask(home, name, "pw1", null);
		task.execute();
		// Waits for the login task itself to finish, then drains the screens the login started, so
		// later started-activity checks see only new screens.
		AppDriver.waitFor(() -> task.getStatus() == AsyncTask.Status.FINISHED);
		while (shadowOf(home).getNextStartedActivity() != null) {
			// screens the login asked for
		}
		return home;
	}

	/** A user's POI (stored on the server) opened on the map as the POI list opens it. */
	private static Activity poiMap(String user, String poiName) {
		return poiMap(user, poiName, MPoi.POI_TYPE_OWNED);
	}

	/**
	 * The POI is stored first, because the server's reply is the id that the QR code's short URL
	 * refers to; trim strips surrounding whitespace from the reply, which parseInt would otherwise
	 * reject.
	 */
	private static Activity poiMap(String user, String poiName, int poiType) {
		Activity home = loggedInHome(user);
		MPoi poi = new MPoi();
		poi.setPoiType(poiType);
		poi.setUserAvatar("Avatar/UserDefault.png"); // the creator's, as the server lists a followed POI
		poi.setCreatorId(UserHelper.getLoginedUserId(home));
		poi.setPoiName(poiName);
		poi.setPoiAddress(poiName + " Road 1");
		poi.setPoiLat(39.9);
		poi.setPoiLng(116.4);
		String id = new RestHelper(home).getRestPostResult("PoiService/AddPoi", poi).trim();
		poi.setPoiId(Integer.parseInt(id));
		ActivityHelper.startPoiMapAcvity(home, poi);
		Activity map = AppDriver.next(home);
		assertTrue(map instanceof BaiduMapActivity);
		return map;
	}

	private static int poiId(Activity map) {
		return ((MPoi) map.getIntent().getSerializableExtra("Poi")).getPoiId();
	}

	/** The home's QR tile, then the scanner it opens, its camera shown the picture. */
	private static Activity scanFromHome(Bitmap picture) {
		Activity home = AppDriver.launchToHome();
		return scan(home, picture);
	}

	/**
	 * A static helper that opens the scanner from the given home and shows it one frame of the
	 * picture.
	 */
	static Activity scan(Activity home, Bitmap picture) {
		Activity scan = openScanner(home);
		showToCamera(scan, picture);
		return scan;
	}

	private static Activity openScanner(Activity home) {
		// menu10 is the QR tile; its intent is started by hand, and a missing intent fails with a
		// clear message.
		home.findViewById(R.id.menu10).performClick();
		Intent intent = shadowOf(home).getNextStartedActivity();
		assertNotNull("the QR tile opened nothing", intent);
		return AppDriver.start(intent);
	}

	/**
	 * The scanner's preview surface comes up, and its camera passes one NV21 frame of the picture,
	 * at the preview size that the screen set, to the preview callback; returns that camera.
	 */
	private static Camera showToCamera(Activity scan, Bitmap picture) {
		SurfaceView preview = (SurfaceView) scan.findViewById(R.id.preview_view);
		// The callbacks are copied before the loop, so a callback that adds or removes callbacks
		// during surfaceCreated cannot break the iteration. The frame is built at the preview size
		// that the scanner set on the camera, so its buffer length fits that size.
		for (SurfaceHolder.Callback c : new ArrayList<>(shadowOf(preview).getFakeSurfaceHolder().getCallbacks())) {
			c.surfaceCreated(preview.getHolder());
		}
		Camera camera = camera(scan);
		Camera.Size size = camera.getParameters().getPreviewSize();
		shadowOf(camera).invokePreviewCallback(frame(picture, size.width, size.height));
		return camera;
	}

	/** The camera that the scanner opened. */
	private static Camera camera(Activity scan) {
		try {
			// mCamera is a private field of QRCodeActivity, read by reflection; a lookup or access
			// failure becomes an IllegalStateException.
			java.lang.reflect.Field f = QRCodeActivity.class.getDeclaredField("mCamera");
			f.setAccessible(true);
			return (Camera) f.get(scan);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** An NV21 camera frame of the given size that shows the picture (over white) in its middle. */
	static byte[] frame(Bitmap picture, int width, int height) {
		// An NV21 frame has a full plane of luma bytes followed by half as many chroma bytes,
		// hence width × height × 3 / 2. For 640 × 480 that is 460800 bytes, the first 307200 of
		// them luma.
		byte[] frame = new byte[width * height * 3 / 2];
		// Luma 0xff is white, and chroma 0x80 is neutral, so the frame starts as a plain white
		// image.
		Arrays.fill(frame, 0, width * height, (byte) 0xff);
		Arrays.fill(frame, width * height, frame.length, (byte) 0x80);
		// The picture fills a centered square of four fifths of the shorter side. At 640 × 480:
		// side = 384, left = 128, top = 48.
		int side = Math.min(width, height) * 4 / 5, left = (width - side) / 2, top = (height - side) / 2;
		int pw = picture.getWidth(), ph = picture.getHeight();
		int[] pixels = new int[pw * ph];
		picture.getPixels(pixels, 0, pw, 0, 0, pw, ph);
		for (int y = 0; y < side; y++) {
			for (int x = 0; x < side; x++) {
				// Nearest-neighbour scaling picks source row y × ph / side and column x × pw /
				// side. a is the pixel's alpha.
				int c = pixels[y * ph / side * pw + x * pw / side], a = c >>> 24;
				// Integer luma with weights of 299, 587 and 114 per thousand; pure white gives 255
				// and pure black gives 0.
				int luma = (((c >> 16) & 0xff) * 299 + ((c >> 8) & 0xff) * 587 + (c & 0xff) * 114) / 1000;
				// Blends over white by alpha: a = 255 keeps the luma, while a = 0 gives 255, so
				// transparent parts read as white.
				frame[(top + y) * width + left + x] = (byte) (luma * a / 255 + 255 - a);
			}
		}
		return frame;
	}

	static Activity waitForStarted(Activity from) {
		// A one-element array carries the started intent out of the lambda, which can only capture
		// effectively final locals.
		Intent[] started = new Intent[1];
		AppDriver.waitFor(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
		return AppDriver.start(started[0]);
	}

	/** Waits for the QR dialog and returns its image. */
	static Bitmap shownQrCode() {
		AppDriver.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
				&& ShadowDialog.getLatestDialog().findViewById(R.id.poiQrCode_ivImage) != null);
		ImageView img = (ImageView) ShadowDialog.getLatestDialog().findViewById(R.id.poiQrCode_ivImage);
		// The QR image is expected to be held as a BitmapDrawable; its bitmap is what decode and
		// the scan tests use.
		return ((BitmapDrawable) img.getDrawable()).getBitmap();
	}

	/** The text of the QR code in the picture, as the scanner reads it from a camera frame. */
	static String decode(Bitmap bitmap) {
		// Uses a 640 × 480 frame, so the code passes through the same frame path and decoder as a
		// real camera frame.
		return QRCodeActivity.decode(frame(bitmap, 640, 480), 640, 480);
	}

	static String get(String url) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		// Fails unless the short URL answers 200. The body is read in 4096-byte chunks until read
		// returns no more bytes, then decoded as UTF-8.
		assertEquals(200, c.getResponseCode());
		try (InputStream in = c.getInputStream()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			return out.toString("UTF-8");
		}
	}
}
