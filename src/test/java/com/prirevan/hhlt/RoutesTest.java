/*
 * Drives the app's route screens under Robolectric against the server that AppDriver starts,
 * logging users in through PoiMapTest. Each test checks the outcome three ways: on screen, by
 * asking the server through the app's RestHelper, and in the local DBHelper. The helpers at the
 * bottom build on one another. openRoutes reaches RouteActivity from home; drawThreePoints and
 * drawAndSave create a route through the drawing screen; postRoute stores one directly over REST;
 * routeMap opens a saved route on the map. Dialogs and toasts are found through Robolectric's
 * "latest" shadows, so each step has to open its dialog before the next lookup, and waitFor or
 * idleFor lets the app's asynchronous work finish first.
 */
package com.prirevan.hhlt;

import static com.prirevan.hhlt.PoiMapTest.longPress;
import static com.prirevan.hhlt.PoiMapTest.press;
import static com.prirevan.hhlt.PoiMapTest.started;
import static com.prirevan.hhlt.PoiMapTest.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.List;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import com.baidu.mapapi.map.MapView;
import com.prirevan.hhlt.common.CodeUtils;
import com.prirevan.hhlt.common.JsonHelper;
import com.prirevan.hhlt.common.RestHelper;
import com.prirevan.hhlt.data.DBHelper;
import com.prirevan.hhlt.data.UserHelper;
import com.prirevan.hhlt.models.MRoute;
import com.prirevan.hhlt.models.MRouteConcern;
import com.prirevan.hhlt.views.BaiduMapActivity;
import com.prirevan.hhlt.views.ConcernShareActivity;
import com.prirevan.hhlt.views.RouteActivity;
import com.prirevan.hhlt.views.RouteDrawRouteMapActivity;
import com.prirevan.hhlt.views.SearchUserTabActivity;
import com.prirevan.hhlt.views.ShareabelRoutesActivity;

/**
 * Routes (J22) and drawing a route and showing it on the map (J23), from the app's start: home,
 * the route screen, the drawing screen, the route map, sharing and following.
 */
@RunWith(RobolectricTestRunner.class)
public class RoutesTest {
	/**
	 * The application context, set before each test and used for logins, REST calls and the
	 * database.
	 */
	private Context mCtx;

	@Before
	public void setUp() {
		// A server runs before every test so that logins and route calls have something to reach.
		AppDriver.startServer();
		mCtx = RuntimeEnvironment.getApplication();
	}

	/** J23: a route of three points drawn by long presses and saved with a name and the geocoded ends. */
	@Test
	public void drawRouteOfThreePointsAndSaveIt() {
		PoiMapTest.login(mCtx, "alice");
		RouteActivity routes = openRoutes();
		drawAndSave(routes, "Morning walk");

		// Reads the owner's routes back from the server rather than the screen, so the saved
		// fields are checked as stored.
		List<MRoute> owned = serverRoutes("RouteService/GetOwnedRoutes/" + UserHelper.getLoginedUserId(mCtx) + "/1");
		assertEquals(1, owned.size());
		MRoute r = owned.get(0);
		assertEquals("Morning walk", r.getRouteName());
		// Three long presses give three decoded coordinates.
		assertEquals(3, CodeUtils.decodelinearCoordinates(r.getCoordinates()).size());
		assertTrue(r.getTotalDistance() > 0);
		// The origin must have been geocoded, so it is neither empty nor the placeholder the save
		// dialog shows while lookup is running.
		assertFalse(r.getOriginName().isEmpty() || r.getOriginName().equals(mCtx.getString(R.string.trackRecord_address_runing)));
		// Matches the third grid entry that drawAndSave picks.
		assertEquals("AllUser", r.getShareLevel().name());
		// The saved route is also written to the local database.
		assertEquals(1, DBHelper.getInstance(mCtx).getOwnedRoutes().size());
	}

	/** J22/J23: leaving the drawing screen refreshes the list, whose row opens the route on the map. */
	@Test
	public void savedRouteAppearsInTheListAndOnTheMap() {
		PoiMapTest.login(mCtx, "alice");
		RouteActivity routes = openRoutes();
		Activity draw = drawAndSave(routes, "Morning walk");
		// Finishing the drawing screen returns to the route list, which reloads; waitFor holds
		// until that reload has put exactly one row in the adapter.
		draw.finish();
		ListView owned = routes.findViewById(R.id.route_mlvOwendList);
		AppDriver.waitFor(() -> owned.getAdapter() != null && owned.getAdapter().getCount() == 1);
		// Builds the row straight from the adapter rather than reading the ListView's laid-out
		// children.
		View row = owned.getAdapter().getView(0, null, owned);
		// The whole screen text is the failure message, to show what was listed instead.
		assertTrue(AppDriver.screenText(routes) + "", text(row).contains("Morning walk"));
		MRoute saved = serverRoutes("RouteService/GetOwnedRoutes/" + UserHelper.getLoginedUserId(mCtx) + "/1").get(0);
		// the row shows the origin before the destination
		assertTrue(text(row), text(row).contains(saved.getOriginName() + " 至 " + saved.getDestinationName()));

		// A row click opens the route on BaiduMapActivity; the idle lets the map draw its panel
		// before its text is read.
		shadowOf(owned).performItemClick(0);
		BaiduMapActivity map = started(routes, BaiduMapActivity.class);
		AppDriver.idleFor(500);
		String shown = AppDriver.screenText(map);
		assertTrue(shown, shown.contains("Morning walk") && shown.contains(saved.getOriginName()));
	}

	/**
	 * J22: the owner shares the route with bob (a RouteShare message), which bob follows at once: his
	 * follow from alice's shareable routes finds it already followed.
	 */
	@Test
	public void sharedRouteIsFollowedBySecondUser() {
		PoiMapTest.login(mCtx, "bob");
		PoiMapTest.login(mCtx, "alice");
		RouteActivity routes = openRoutes();
		drawAndSave(routes, "Morning walk").finish();
		ListView owned = routes.findViewById(R.id.route_mlvOwendList);
		AppDriver.waitFor(() -> owned.getAdapter() != null && owned.getAdapter().getCount() == 1);
		// Shares the only own route; the chooser's first item sends it to a user of the app.
		ownedMenu(owned, "分享");
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // to a user of the app
		TabActivity share = started(routes, ConcernShareActivity.class);
		// The share screen is a tab picker; its search tab is started by hand because its activity
		// is not launched by the tab host here.
		SearchUserTabActivity search = searchTab(share);
		findUser(search, "bob");
		rowButton(search).performClick();
		// Waits for the confirmation toast before the server is asked for bob's messages.
		waitForToast("路线分享成功");
		// bob's messages must mention the route name, so the share produced a message for him.
		String bobsMessages = new RestHelper(mCtx).getRestGetResult("MessageService/GetMessagesByReceiverId/"
				+ (UserHelper.getLoginedUserId(mCtx) - 1) + "/0");
		assertTrue(bobsMessages, bobsMessages.contains("Morning walk"));

		// Switches to bob and follows from the other side, from alice's list of shareable routes.
		PoiMapTest.login(mCtx, "bob");
		RouteActivity bobRoutes = openRoutes();
		bobRoutes.findViewById(R.id.route_btnAddRouteConcern).performClick();
		TabActivity follow = started(bobRoutes, ConcernShareActivity.class);
		SearchUserTabActivity users = searchTab(follow);
		findUser(users, "alice");
		rowButton(users).performClick();
		ShareabelRoutesActivity shareable = started(users, ShareabelRoutesActivity.class);
		ListView list = shareable.findViewById(R.id.searchlist);
		AppDriver.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
		// The menu button of the first shareable route opens a dialog whose first item follows it.
		list.getAdapter().getView(0, null, list).findViewById(R.id.routeOwnedItem_menuButton).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // follow
		// The "already exists" toast shows that the share had made bob follow the route already;
		// the server's concern list confirms it.
		waitForToast("关注路线已存在");
		assertEquals("Morning walk", serverConcerns().get(0).getRoute().getRouteName());

		// bob's route screen, still open, must show the followed route once its concern list has
		// loaded.
		ListView concerned = bobRoutes.findViewById(R.id.route_mlvConcernList);
		AppDriver.waitFor(() -> concerned.getAdapter() != null && concerned.getAdapter().getCount() == 1);
		assertTrue(text(concerned.getAdapter().getView(0, null, concerned)).contains("Morning walk"));
	}

	/** J22: the owner deletes the route from its menu; it leaves the server, the database and the list. */
	@Test
	public void deleteRoute() {
		PoiMapTest.login(mCtx, "alice");
		RouteActivity routes = openRoutes();
		drawAndSave(routes, "Morning walk").finish();
		ListView owned = routes.findViewById(R.id.route_mlvOwendList);
		AppDriver.waitFor(() -> owned.getAdapter() != null && owned.getAdapter().getCount() == 1);
		// The delete entry asks for confirmation; its positive button removes the route.
		ownedMenu(owned, "删除");
		press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		// The list empties only after the delete has gone through.
		AppDriver.waitFor(() -> owned.getAdapter().getCount() == 0);
		int uid = UserHelper.getLoginedUserId(mCtx);
		assertTrue(serverRoutes("RouteService/GetOwnedRoutes/" + uid + "/1").isEmpty());
		// The route must also leave the local database, not only the server.
		assertTrue(DBHelper.getInstance(mCtx).getOwnedRoutes().isEmpty());
	}

	/**
	 * J23: on the drawing screen the saved route's label menu deletes it; the route leaves the
	 * server and the map.
	 */
	@Test
	public void routeDeletedOnTheDrawingScreenLeavesTheMap() {
		PoiMapTest.login(mCtx, "alice");
		RouteActivity routes = openRoutes();
		Activity draw = drawAndSave(routes, "Morning walk");
		// Gives the drawing screen time to add the saved route's label to the map.
		AppDriver.idleFor(500);
		View label = labelOf(draw, "Morning walk");
		label.performClick();
		// On the label's menu the second item deletes the route.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // delete
		waitForToast("删除路线成功");
		assertTrue(serverRoutes("RouteService/GetOwnedRoutes/" + UserHelper.getLoginedUserId(mCtx) + "/1").isEmpty());
		// The label's text must be gone from the map's views.
		assertFalse(AppDriver.screenText(draw).contains("Morning walk"));
	}

	/** Saving a drawn route with an empty name is refused with the code's toast, and nothing is sent. */
	@Test
	public void saveWithEmptyNameIsRefused() {
		PoiMapTest.login(mCtx, "alice");
		RouteActivity routes = openRoutes();
		// The name field is left empty; pressing save must show the empty-name toast.
		Activity draw = drawThreePoints(routes);
		draw.findViewById(R.id.btnOk).performClick();
		AlertDialog save = ShadowAlertDialog.getLatestAlertDialog();
		press(save, DialogInterface.BUTTON_POSITIVE);
		assertEquals("名字不能为空", ShadowToast.getTextOfLatestToast());
		// Nothing reached the server, since the owner's list is empty.
		assertTrue(serverRoutes("RouteService/GetOwnedRoutes/" + UserHelper.getLoginedUserId(mCtx) + "/1").isEmpty());
	}

	/**
	 * J23 on the route map: the "more" menu's detail shows the route; its edit opens the drawing
	 * screen with the route, whose save (UpdRouteAndResultList) sends the route broadcast (14) that
	 * refreshes the map's panel.
	 */
	@Test
	public void routeMapMoreMenuShowsDetailAndEditRefreshesTheMap() {
		PoiMapTest.login(mCtx, "alice");
		RouteActivity routes = openRoutes();
		BaiduMapActivity map = routeMap(routes, "Morning walk");

		// The detail entry opens a dialog whose route name field is checked, then dismissed so
		// later lookups find the next dialog.
		mapMore(map, "详细信息");
		android.app.Dialog detail = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		assertEquals("Morning walk", ((android.widget.TextView) detail.findViewById(R.id.routeDetail_routeName)).getText().toString());
		detail.dismiss();

		mapMore(map, "编辑路线");
		// The edit entry starts the drawing screen with this route; its label menu's first item
		// opens the edit form.
		RouteDrawRouteMapActivity edit = started(map, RouteDrawRouteMapActivity.class);
		AppDriver.idleFor(500);
		labelOf(edit, "Morning walk").performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // edit
		AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) form.findViewById(R.id.trackRecord_name)).setText("Evening walk");
		press(form, DialogInterface.BUTTON_POSITIVE);
		waitForToast("修改路线成功");
		// The server holds the new name after the edit's toast.
		assertEquals("Evening walk", serverRoutes("RouteService/GetOwnedRoutes/" + UserHelper.getLoginedUserId(mCtx) + "/1")
				.get(0).getRouteName());
		// The map's panel shows the new name only after the route broadcast reaches it, hence the
		// wait.
		AppDriver.waitFor(() -> AppDriver.screenText(map).contains("Evening walk"));
	}

	/**
	 * J23 on the route map: "upload photo" takes a gallery pick to PoiImgUploadActivity for the
	 * route; back on the map the route shows its photo mark and "view photos" opens the gallery.
	 */
	@Test
	public void routeMapUploadsAPhotoThenShowsIt() throws Exception {
		PoiMapTest.login(mCtx, "alice");
		// Reports external storage as mounted, so the app can use its external path, where
		// galleryPhoto writes the picked file.
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
		RouteActivity routes = openRoutes();
		BaiduMapActivity map = routeMap(routes, "Morning walk");

		mapMore(map, "上传图片");
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // 从相册选取
		// Takes the pick intent the map started and answers it as a gallery would, with a file Uri
		// of a JPEG it wrote.
		android.content.Intent pick = shadowOf(map).getNextStartedActivityForResult().intent;
		shadowOf(map).receiveResult(pick, Activity.RESULT_OK,
				new android.content.Intent().setData(android.net.Uri.fromFile(galleryPhoto())));
		Activity upload = started(map, com.prirevan.hhlt.views.PoiImgUploadActivity.class);
		upload.findViewById(R.id.poiImg_btnOwnedUpload).performClick();
		// The upload screen finishes after its upload; the toast and the server's image flag for
		// the route confirm the upload.
		AppDriver.waitFor(() -> upload.isFinishing());
		assertEquals("上传成功", ShadowToast.getTextOfLatestToast());
		assertTrue(serverRoutes("RouteService/GetOwnedRoutes/" + UserHelper.getLoginedUserId(mCtx) + "/1").get(0).getImg());

		// Pausing and resuming the map runs its resume code again, which must now show the route's
		// photo mark.
		new android.app.Instrumentation().callActivityOnPause(map);
		new android.app.Instrumentation().callActivityOnResume(map);
		assertEquals(View.VISIBLE, map.findViewById(R.id.route_img).getVisibility());
		mapMore(map, "查看图片");
		// The gallery may start only after pending work, so the test waits for a started activity
		// before taking it.
		AppDriver.waitFor(() -> shadowOf(map).peekNextStartedActivity() != null);
		Activity gallery = started(map, com.prirevan.hhlt.views.PoiImgPlayActivity.class);
		// One uploaded photo gives one URL in the gallery.
		assertEquals(1, ((com.prirevan.hhlt.views.PoiImgPlayActivity) gallery).urls.size());
	}

	/**
	 * J30/J31 for a route: shaking the route map shows the QR code of the route's short URL
	 * (GetShortUrl); its saved image, scanned from home, opens the route on the map as one from a
	 * QR code, which can then be followed.
	 */
	@Test
	public void shakeOnRouteMapShowsQrCodeThatOpensTheRoute() throws Exception {
		PoiMapTest.login(mCtx, "alice");
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
		RouteActivity routes = openRoutes();
		BaiduMapActivity map = routeMap(routes, "Morning walk");
		// An accelerometer reading of 25 on x, beside 9.8 on z, is handed straight to the map's
		// listener as a shake.
		android.hardware.SensorEvent shake = org.robolectric.shadows.SensorEventBuilder.newBuilder()
				.setSensor(org.robolectric.shadows.ShadowSensor.newInstance(android.hardware.Sensor.TYPE_ACCELEROMETER))
				.setValues(new float[] { 25f, 0f, 9.8f }).build();
		map.onSensorChanged(shake);
		// The QR code shown for the shake must decode to a URL on the short-URL server.
		String url = QrWeiboTest.decode(QrWeiboTest.shownQrCode());
		assertTrue(url, url.startsWith(com.prirevan.hhlt.rest.HostServer.getShorturlserver()));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // 保存图片
		AppDriver.idleFor(100);
		// The toast gives the saved image's path after a fixed prefix, which is cut off here.
		String saved = ShadowToast.getTextOfLatestToast().substring("二维码图片已经保存到 ".length());

		Activity home = AppDriver.launchToHome();
		// Drains the activities home started on its own, so the next started activity is the one
		// the scan opens.
		while (shadowOf(home).getNextStartedActivity() != null) {
			// screens the home opened by itself
		}
		// Scans the saved QR image from home; the route screen it opens must carry the route,
		// marked as coming from a QR code.
		Activity scanned = QrWeiboTest.waitForStarted(QrWeiboTest.scan(home, android.graphics.BitmapFactory.decodeFile(saved)));
		MRoute route = (MRoute) scanned.getIntent().getSerializableExtra("Route");
		assertEquals("Morning walk", route.getRouteName());
		assertTrue(route.isFromQrCode());
		AppDriver.idleFor(500);
		assertTrue(AppDriver.screenText(scanned).contains("Morning walk"));
		// The favourite button is shown on a route opened from a QR code, so the route can be
		// followed.
		assertEquals(View.VISIBLE, scanned.findViewById(R.id.btn_favorite).getVisibility());
	}

	/**
	 * J22/J30: the route list's share menu. SMS makes a short URL (GenShortUrl) that the message
	 * carries and that resolves on the server to the route; the QR code entry shows that URL.
	 */
	@Test
	public void shareRouteBySmsAndQrCodeGivesItsShortUrl() throws Exception {
		PoiMapTest.login(mCtx, "alice");
		// a route saved from a device's track, whose track info gives the length
		postRoute("Morning walk", "起止: 08:00 - 08:20\r\n总长: 850 m\r\n耗时: 20分钟");
		RouteActivity routes = openRoutes();
		ListView owned = ownedFromServer(routes);

		ownedMenu(owned, "分享");
		// The second share item is SMS; its next dialog's positive button makes the message, which
		// fills txt_message once the short URL has been made.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // 短信分享
		press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE); // 生成短消息
		AppDriver.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.txt_message) != null);
		String sms = ((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.txt_message)).getText().toString();
		assertTrue(sms, sms.startsWith("[alice]给你分享的路线：Morning walk,North Gate至South Gate，总长: 850 m。 点击查看地图："));
		// Takes the short URL from its server prefix up to the next space.
		String url = sms.substring(sms.indexOf(com.prirevan.hhlt.rest.HostServer.getShorturlserver())).split(" ")[0];
		// Fetching the short URL returns JSON whose RelatedDetailJson holds the route.
		org.json.JSONObject shortUrl = new org.json.JSONObject(QrWeiboTest.get(url));
		assertEquals("Morning walk", new org.json.JSONObject(shortUrl.getString("RelatedDetailJson")).getString("RouteName"));
		ShadowAlertDialog.getLatestAlertDialog().dismiss();

		ownedMenu(owned, "分享");
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2); // 二维码分享
		// The QR code entry shows the same URL the SMS carried.
		assertEquals(url, QrWeiboTest.decode(QrWeiboTest.shownQrCode()));
	}

	/** J32: a route shared to Sina Weibo from the list is posted through the stand-in with its text and short URL. */
	@Test
	public void shareRouteToWeibo() {
		// Clears the static text, so a value left by an earlier test cannot satisfy the wait
		// below.
		com.weibo.sdk.android.api.StatusesAPI.lastText = null;
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
		PoiMapTest.login(mCtx, "alice");
		// With empty track info the Weibo text has no length part, as the expected prefix shows.
		postRoute("Morning walk", "");
		ListView owned = ownedFromServer(openRoutes());

		ownedMenu(owned, "分享");
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3); // 新浪微博
		AppDriver.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.txt_message) != null);
		AlertDialog share = ShadowAlertDialog.getLatestAlertDialog();
		String text = ((EditText) share.findViewById(R.id.txt_message)).getText().toString();
		assertTrue(text, text.startsWith("我分享的路线：Morning walk,North Gate至South Gate 点击查看地图："));
		// Posting sets lastText to the exact text shown, which must carry the short URL.
		share.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppDriver.waitFor(() -> com.weibo.sdk.android.api.StatusesAPI.lastText != null);
		assertEquals(text, com.weibo.sdk.android.api.StatusesAPI.lastText);
		assertTrue(text, text.contains(com.prirevan.hhlt.rest.HostServer.getShorturlserver()));
	}

	/**
	 * J32/J23: the route map's Sina Weibo share with "attach" ticked posts the route's first photo
	 * above the QR code.
	 */
	@Test
	public void routeMapWeiboShareAttachesTheRoutePhoto() throws Exception {
		// Clears the posted picture and the enum's relevance id, both static, so an earlier test
		// leaves no trace.
		com.weibo.sdk.android.api.StatusesAPI.lastPicture = null;
		com.prirevan.hhlt.common.SMSUtils.Action.SINA_ROUTE.setRelevanceId(0); // as at the app's start
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
		PoiMapTest.login(mCtx, "alice");
		int routeId = postRoute("Morning walk", "");
		// A 400 by 300 JPEG is uploaded, base64 encoded, as the route's photo; the server answers
		// "true".
		java.io.ByteArrayOutputStream jpeg = new java.io.ByteArrayOutputStream();
		android.graphics.Bitmap.createBitmap(400, 300, android.graphics.Bitmap.Config.ARGB_8888)
				.compress(android.graphics.Bitmap.CompressFormat.JPEG, 80, jpeg);
		com.prirevan.hhlt.models.MPoiUploadImg img = new com.prirevan.hhlt.models.MPoiUploadImg();
		img.setCreatorId(UserHelper.getLoginedUserId(mCtx));
		img.setUploadName("1.jpg");
		img.setPoiId(routeId);
		img.setType(com.prirevan.hhlt.models.MPoiUploadImg.MarkerOrUploadImgType.Route.getId());
		img.setImgContext(android.util.Base64.encodeToString(jpeg.toByteArray(), android.util.Base64.DEFAULT));
		assertEquals("true", new RestHelper(mCtx).getRestPostResult("PoiUploadImgService/UploadPoiImgResume", img));
		RouteActivity routes = openRoutes();
		ListView owned = ownedFromServer(routes);
		// Opens the route on the map from the list refreshed from the server.
		shadowOf(owned).performItemClick(0);
		BaiduMapActivity map = started(routes, BaiduMapActivity.class);
		AppDriver.idleFor(500);

		map.findViewById(R.id.btn_share).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3); // 新浪微博
		AppDriver.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.txt_message) != null);
		AlertDialog share = ShadowAlertDialog.getLatestAlertDialog();
		((android.widget.CheckBox) share.findViewById(R.id.uploadImg)).setChecked(true);
		share.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppDriver.waitFor(() -> com.weibo.sdk.android.api.StatusesAPI.lastPicture != null);
		byte[] posted = com.weibo.sdk.android.api.StatusesAPI.lastPicture;
		android.graphics.Bitmap picture = android.graphics.BitmapFactory.decodeByteArray(posted, 0, posted.length);
		// the photo's width, and its height above the square QR code
		assertEquals(400, picture.getWidth());
		// With the photo above the QR code, the picture must be taller than the photo's 300
		// pixels.
		assertTrue(picture.getWidth() + " x " + picture.getHeight(), picture.getHeight() > 300);
	}

	/** J22: bob stops following alice's route from his followed list (DeleteRouteConcern). */
	@Test
	public void stopFollowingARoute() {
		PoiMapTest.login(mCtx, "alice");
		// alice owns the route; bob follows it over REST, so the list only has to show and cancel
		// it.
		int routeId = postRoute("Morning walk", "");
		PoiMapTest.login(mCtx, "bob");
		new RestHelper(mCtx).getRestGetResult("RouteService/AddRouteConcern/" + routeId + "/" + UserHelper.getLoginedUserId(mCtx));

		RouteActivity routes = openRoutes();
		ListView concerned = routes.findViewById(R.id.route_mlvConcernList);
		// The refresh button loads the followed routes from the server.
		routes.findViewById(R.id.route_btnConcernRefresh).performClick();
		AppDriver.waitFor(() -> concerned.getAdapter() != null && concerned.getAdapter().getCount() == 1);
		concerned.getAdapter().getView(0, null, concerned).findViewById(R.id.routeConcernItem_menuButton).performClick();
		// The fifth entry of the followed route's menu cancels following; its confirmation is
		// accepted next.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4); // 取消关注
		press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		AppDriver.waitFor(() -> concerned.getAdapter().getCount() == 0);
		assertTrue(serverConcerns().isEmpty());
		// The followed route leaves the server and the local database.
		assertTrue(DBHelper.getInstance(mCtx).getConcernRoutes().isEmpty());
	}

	// ---- helpers ----

	/** Draws and saves a route, then opens it on the map from its row in the list. */
	private BaiduMapActivity routeMap(RouteActivity routes, String name) {
		// Finishing the drawing screen makes the list reload; the row click comes only after the
		// one row exists.
		drawAndSave(routes, name).finish();
		ListView owned = routes.findViewById(R.id.route_mlvOwendList);
		AppDriver.waitFor(() -> owned.getAdapter() != null && owned.getAdapter().getCount() == 1);
		shadowOf(owned).performItemClick(0);
		BaiduMapActivity map = started(routes, BaiduMapActivity.class);
		AppDriver.idleFor(500);
		return map;
	}

	/** The route map's "more" button, then the entry with the given text. */
	private static void mapMore(Activity map, String entry) {
		// Entries are found by their label, not their position; the idle lets the entry's handler
		// run, and an AssertionError follows if no label matches.
		map.findViewById(R.id.btn_mapMore).performClick();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		ListAdapter items = menu.getListView().getAdapter();
		for (int i = 0; i < items.getCount(); i++)
			if (entry.equals(((com.prirevan.hhlt.common.ViewUtils.ImageWithText) items.getItem(i)).getImgText())) {
				shadowOf(menu).clickOnItem(i);
				AppDriver.idleFor(100);
				return;
			}
		throw new AssertionError("no menu entry " + entry);
	}

	/** A JPEG in the phone's picture folder, as a gallery app hands it on. */
	private static java.io.File galleryPhoto() throws java.io.IOException {
		// Writes the file under DCIM in the app's external path, which needs the storage state set
		// to mounted first.
		java.io.File dir = new java.io.File(com.prirevan.hhlt.common.UtilTools.getAppExternalPath(), "DCIM");
		dir.mkdirs();
		java.io.File f = new java.io.File(dir, "walk.jpg");
		android.graphics.Bitmap b = android.graphics.Bitmap.createBitmap(400, 300, android.graphics.Bitmap.Config.ARGB_8888);
		try (java.io.FileOutputStream out = new java.io.FileOutputStream(f)) {
			b.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
		}
		return f;
	}

	/**
	 * A route of the logged-in user for all users, stored with the app's RestHelper as the drawing
	 * screen posts it; returns its id.
	 */
	private int postRoute(String name, String trackInfo) {
		// Origin and destination names are set directly, so no geocoding happens; the share texts
		// expect "North Gate至South Gate".
		MRoute route = new MRoute();
		route.setCreatorId(UserHelper.getLoginedUserId(mCtx));
		route.setRouteName(name);
		route.setOriginName("North Gate");
		route.setDestinationName("South Gate");
		route.setOriginTrackInfo(trackInfo);
		route.setDescription("");
		route.setCoordinates("116398850,39924656;116410866,39910923");
		route.setTotalDistance(850);
		route.setShareLevel(com.prirevan.hhlt.data.ShareSecurityLevel.AllUser);
		// The answer is parsed as a route list and the first entry's id is returned, which is the
		// new route only while it is the user's one route, as in these tests.
		return serverRoutes("RouteService/AddRouteAndResultList", route).get(0).getRouteId();
	}

	/** The own-route list after its refresh button loaded it from the server. */
	private static ListView ownedFromServer(RouteActivity routes) {
		ListView owned = routes.findViewById(R.id.route_mlvOwendList);
		// Clicking refresh loads the list from the server; the wait expects exactly one route.
		routes.findViewById(R.id.route_btnOwnedRefresh).performClick();
		AppDriver.waitFor(() -> owned.getAdapter() != null && owned.getAdapter().getCount() == 1);
		return owned;
	}

	/**
	 * Posts the route and parses the answer as a route list; a JSON error fails the test.
	 */
	private List<MRoute> serverRoutes(String path, MRoute posted) {
		try {
			return JsonHelper.parseList(new RestHelper(mCtx).getRestPostResult(path, posted), MRoute.class);
		} catch (org.json.JSONException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * The home screen's fourth menu button opens RouteActivity; the idle lets it load its lists.
	 */
	private RouteActivity openRoutes() {
		Activity home = AppDriver.launchToHome();
		home.findViewById(R.id.menu4).performClick();
		RouteActivity routes = started(home, RouteActivity.class);
		AppDriver.idleFor(300);
		return routes;
	}

	/** The "add route" button, then three long presses on the map (the screen starts in draw mode). */
	private Activity drawThreePoints(RouteActivity routes) {
		// The three presses lie at distinct points, so the saved route has a length above zero.
		routes.findViewById(R.id.route_btnAddRoute).performClick();
		Activity draw = started(routes, RouteDrawRouteMapActivity.class);
		MapView mv = draw.findViewById(R.id.bmapView);
		longPress(mv, 100, 100);
		longPress(mv, 160, 220);
		longPress(mv, 240, 260);
		return draw;
	}

	/** Draws three points and saves them as a route for all users, once the ends are geocoded. */
	private Activity drawAndSave(RouteActivity routes, String name) {
		// OK opens the save dialog; the wait holds until geocoding has replaced the running
		// placeholder at the route's end.
		Activity draw = drawThreePoints(routes);
		draw.findViewById(R.id.btnOk).performClick();
		AlertDialog save = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) save.findViewById(R.id.trackRecord_name)).setText(name);
		String running = mCtx.getString(R.string.trackRecord_address_runing);
		EditText end = save.findViewById(R.id.trackRecord_trackEnd);
		AppDriver.waitFor(() -> !end.getText().toString().equals(running));
		GridView level = save.findViewById(R.id.gridview);
		// The third level in the grid is the one saved as AllUser.
		shadowOf(level).performItemClick(2); // 所有人 (AllUser)
		press(save, DialogInterface.BUTTON_POSITIVE);
		waitForToast("添加路线成功");
		return draw;
	}

	/** Opens the menu of the first own route and picks the entry with the given text. */
	private void ownedMenu(ListView owned, String entry) {
		// Builds the first row from the adapter, opens its menu and clicks the entry whose label
		// matches; an AssertionError follows if none does.
		owned.getAdapter().getView(0, null, owned).findViewById(R.id.routeOwnedItem_menuButton).performClick();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		ListAdapter items = menu.getListView().getAdapter();
		for (int i = 0; i < items.getCount(); i++)
			if (entry.equals(((com.prirevan.hhlt.common.ViewUtils.ImageWithText) items.getItem(i)).getImgText())) {
				shadowOf(menu).clickOnItem(i);
				AppDriver.idleFor(100);
				return;
			}
		throw new AssertionError("no menu entry " + entry);
	}

	/** The "search user" tab of the friend/user picker, started as the tab host would. */
	private SearchUserTabActivity searchTab(TabActivity picker) {
		// Switching to the second tab and starting its content intent with AppDriver gives the
		// search screen the tab host would have shown.
		android.widget.TabHost tabs = picker.getTabHost();
		tabs.setCurrentTab(1);
		return (SearchUserTabActivity) AppDriver.start(shadowOf(shadowOf(tabs).getCurrentTabSpec()).getContentAsIntent());
	}

	/**
	 * Types the name, starts the search and waits until exactly one user is listed.
	 */
	private void findUser(SearchUserTabActivity search, String name) {
		((EditText) search.findViewById(R.id.searchUser_txtSearch)).setText(name);
		search.findViewById(R.id.searchUser_btnSearch).performClick();
		ListView users = search.findViewById(R.id.searchUser_listUser);
		AppDriver.waitFor(() -> users.getAdapter() != null && users.getAdapter().getCount() == 1);
	}

	/** The action button of the first user row (share the route, or view the user's shareable routes). */
	private View rowButton(SearchUserTabActivity search) {
		// Builds the first row from the adapter and returns its action button.
		ListView users = search.findViewById(R.id.searchUser_listUser);
		View row = users.getAdapter().getView(0, null, users);
		return row.findViewById(R.id.tab_friend_btnConcernShare);
	}

	/**
	 * GETs the path and parses the answer as a route list; a JSON error fails the test.
	 */
	private List<MRoute> serverRoutes(String path) {
		try {
			return JsonHelper.parseList(new RestHelper(mCtx).getRestGetResult(path), MRoute.class);
		} catch (org.json.JSONException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * The logged-in user's followed routes on the server; a JSON error fails the test.
	 */
	private List<MRouteConcern> serverConcerns() {
		try {
			return JsonHelper.parseList(new RestHelper(mCtx).getRestGetResult("RouteService/GetConcernRoutes/"
					+ UserHelper.getLoginedUserId(mCtx)), MRouteConcern.class);
		} catch (org.json.JSONException e) {
			throw new AssertionError(e);
		}
	}

	/** The map label that shows the given text (the view that takes its clicks). */
	private static View labelOf(Activity a, String text) {
		// Searches only the map's direct children, so a label must be one of them; an
		// AssertionError follows if none shows the text.
		MapView mv = a.findViewById(R.id.bmapView);
		for (int i = 0; i < mv.getChildCount(); i++)
			if (text(mv.getChildAt(i)).contains(text))
				return mv.getChildAt(i);
		throw new AssertionError("no label " + text);
	}

	/**
	 * Collects the text of a view and of all its descendants, depth first, one line per TextView,
	 * so a group holding TextViews "a" and "b" gives "a\nb\n".
	 */
	private static String text(View v) {
		StringBuilder sb = new StringBuilder();
		if (v instanceof android.widget.TextView)
			sb.append(((android.widget.TextView) v).getText()).append('\n');
		if (v instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++)
				sb.append(text(((android.view.ViewGroup) v).getChildAt(i)));
		return sb.toString();
	}
}
