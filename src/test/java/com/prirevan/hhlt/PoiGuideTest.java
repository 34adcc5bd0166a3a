/*
 * Tests the parts of a POI's map screen beyond its panel, and the guide drawing screen opened from
 * it, each run starting from the app's home. Every test logs alice in and creates one POI,
 * "Tower", in setUp. Further lines, remarks and POIs are posted directly through RestHelper, and
 * the screens are reached with PoiMapTest's openPoiMap and started. Each edit made on the drawing
 * screen is checked twice: on the server through serverGuide, and in the text of the POI map,
 * which stays open behind the drawing screen. Menus are picked by row text with clickMenu, and map
 * labels are found through their view tags with label and findLabel.
 */
package com.prirevan.hhlt;

import static com.prirevan.hhlt.PoiMapTest.login;
import static com.prirevan.hhlt.PoiMapTest.openPoiMap;
import static com.prirevan.hhlt.PoiMapTest.press;
import static com.prirevan.hhlt.PoiMapTest.setPhoneAt;
import static com.prirevan.hhlt.PoiMapTest.started;
import static com.prirevan.hhlt.PoiMapTest.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import com.baidu.mapapi.map.MapView;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.prirevan.hhlt.common.CodeUtils;
import com.prirevan.hhlt.common.JsonHelper;
import com.prirevan.hhlt.common.RestHelper;
import com.prirevan.hhlt.common.UtilTools;
import com.prirevan.hhlt.common.ViewUtils;
import com.prirevan.hhlt.common.ZXingHelper;
import com.prirevan.hhlt.data.ShortUrlType;
import com.prirevan.hhlt.rest.HostServer;
import com.prirevan.hhlt.data.UserHelper;
import com.prirevan.hhlt.models.MPoi;
import com.prirevan.hhlt.models.MPoiLine;
import com.prirevan.hhlt.models.MPoiLineMarkerList;
import com.prirevan.hhlt.models.MPoiMarker;
import com.prirevan.hhlt.models.MPoiMarkerUploadImg;
import com.prirevan.hhlt.models.MPoiUploadImg;
import com.prirevan.hhlt.models.MShortUrl;
import com.prirevan.hhlt.views.BaiduMapActivity;
import com.prirevan.hhlt.views.PoiDrawRouteMapActivity;
import com.prirevan.hhlt.views.PoiImgViewActivity;

/**
 * The rest of a POI's map (J19) and its guide (J20), from the app's start: a guide line and a
 * remark edited and deleted on the drawing screen while the POI map follows, the favourite, the
 * category's nearest POI and list, the "more" menu, the guide offline, and transit and drive
 * guidance.
 */
@RunWith(RobolectricTestRunner.class)
public class PoiGuideTest {
	/**
	 * The application context, shared by every RestHelper call and login in the test.
	 */
	private Context mCtx;
	/**
	 * The id of the POI created in setUp, which every guide line and remark is attached to.
	 */
	private int mPoiId;

	@Before
	public void setUp() {
		AppDriver.startServer();
		mCtx = RuntimeEnvironment.getApplication();
		login(mCtx, "alice");
		// Category 0 at 23.1, 113.3. The points of addLine run up to exactly this spot.
		mPoiId = addPoi("Tower", 0, 23.1, 113.3);
	}

	/**
	 * J20: with the guide showing on the POI map, the owner opens it from the "more" menu, renames
	 * its line and then deletes it; the server keeps each change and the map's guide follows.
	 */
	@Test
	public void guideLineEditedThenDeletedAndTheShowingGuideFollows() {
		addLine("Main path");
		BaiduMapActivity map = openPoiMap();
		// The map loads the guide by itself, so the line's name shows up without any click.
		AppDriver.waitFor(() -> AppDriver.screenText(map).contains("Main path"));

		map.findViewById(R.id.btn_mapMore).performClick();
		clickMenu("查看导游图");
		// started passes over other Intents the map recorded and starts the drawing screen.
		Activity draw = started(map, PoiDrawRouteMapActivity.class);
		AppDriver.idleFor(500);

		// The label is the map view whose tag is the line, found through findLabel.
		label(draw, "Main path").performClick();
		clickMenu("编辑");
		AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) edit.findViewById(R.id.poi_draw_route_remark)).setText("River path");
		press(edit, DialogInterface.BUTTON_POSITIVE);
		waitForToast("修改路线成功");
		// The server's first line must carry the new name before either screen is checked.
		assertEquals("River path", serverGuide().getPoiLines().get(0).getName());
		AppDriver.waitFor(() -> AppDriver.screenText(draw).contains("River path"));
		// the guide on the POI map, showing all along, reloads with the new name
		AppDriver.waitFor(() -> AppDriver.screenText(map).contains("River path"));
		assertFalse(AppDriver.screenText(map).contains("Main path"));

		label(draw, "River path").performClick();
		clickMenu("删除");
		waitForToast("删除路线成功");
		// Deleting the only line leaves the server's list of lines empty.
		assertTrue(serverGuide().getPoiLines().isEmpty());
		AppDriver.waitFor(() -> !AppDriver.screenText(map).contains("River path"));
		assertFalse(AppDriver.screenText(draw).contains("River path"));
	}

	/**
	 * J20: the owner edits a remark on the drawing screen, renaming it and adding a gallery photo;
	 * on the POI map the remark then opens its photo, and the full view. Deleted, it leaves both.
	 */
	@Test
	public void remarkGetsAPhotoSeenFromTheMapThenIsDeleted() throws Exception {
		addRemark("Blue door");
		BaiduMapActivity map = openPoiMap();
		AppDriver.waitFor(() -> AppDriver.screenText(map).contains("Blue door"));
		map.findViewById(R.id.btn_mapMore).performClick();
		clickMenu("查看导游图");
		Activity draw = started(map, PoiDrawRouteMapActivity.class);
		AppDriver.idleFor(500);

		label(draw, "Blue door").performClick();
		clickMenu("编辑");
		// The edit dialog may not exist yet right after the menu click, so the test waits until
		// the latest dialog holds the remark field.
		AppDriver.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.poi_draw_route_remark) != null);
		AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) edit.findViewById(R.id.poi_draw_route_remark)).setText("Red door");
		edit.findViewById(R.id.poi_draw_remark_select_img).performClick();
		// The image chooser is itself a menu dialog, and its gallery row starts an ACTION_PICK
		// Intent that receiveResult answers with a file.
		clickMenu("从相册选择");
		Intent pick = shadowOf(draw).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		shadowOf(draw).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(galleryPhoto())));
		// The image view in the edit dialog becomes visible once the picked file is taken in,
		// before anything is saved.
		assertEquals(View.VISIBLE, edit.findViewById(R.id.poi_draw_remark_img).getVisibility());
		press(edit, DialogInterface.BUTTON_POSITIVE);
		waitForToast("修改备注成功");
		MPoiMarker stored = serverGuide().getLineMarkers().get(0);
		assertEquals("Red door", stored.getDescription());
		// The stored remark has the new description and reports an uploaded image.
		assertTrue(stored.hasUploadImg());

		// the POI map's guide follows, and its remark opens the photo
		AppDriver.waitFor(() -> AppDriver.screenText(map).contains("Red door"));
		label(map, "Red door").performClick();
		// A click on the map label opens a dialog titled with the remark's text, and its positive
		// button starts the full-image screen.
		AppDriver.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& "Red door".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
		press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE); // 查看全图
		Intent full = shadowOf(map).getNextStartedActivity();
		assertEquals(PoiImgViewActivity.class.getName(), full.getComponent().getClassName());
		// The full view gets the photo through the poiImgUrl extra, which must point at the data
		// server.
		assertTrue(full.getStringExtra("poiImgUrl").startsWith(HostServer.getDevelopDataserver()));

		// The drawing screen is still open, so the delete is made there, and the POI map must then
		// drop the label.
		label(draw, "Red door").performClick();
		clickMenu("删除");
		waitForToast("删除备注成功");
		assertTrue(serverGuide().getLineMarkers().isEmpty());
		AppDriver.waitFor(() -> !AppDriver.screenText(map).contains("Red door"));
	}

	/**
	 * J19 and broadcast 12: the "more" menu of the POI map edits the POI; the server keeps the new
	 * name and the map's panel shows it.
	 */
	@Test
	public void moreMenuEditsThePoiAndThePanelFollows() {
		BaiduMapActivity map = openPoiMap();
		map.findViewById(R.id.btn_mapMore).performClick();
		clickMenu("编辑兴趣点");
		AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) edit.findViewById(R.id.txt_poiName)).setText("Old tower");
		press(edit, DialogInterface.BUTTON_POSITIVE);
		waitForToast("地址点编辑成功");
		assertEquals("Old tower", serverPoi(mPoiId).getPoiName());
		AppDriver.waitFor(() -> "Old tower".equals(((TextView) map.findViewById(R.id.poi_name)).getText().toString()));
	}

	/** J19: a POI of another user, opened by scanning its QR code, is followed with the favourite button. */
	@Test
	public void favouriteOfAScannedPoiIsFollowedOnTheServer() throws Exception {
		// Bob registers and creates "Lake". A short URL is fetched for the POI-location type,
		// Lake's id and bob's id, and the QR code encodes the short-URL host followed by its key.
		login(mCtx, "bob");
		int bob = UserHelper.getLoginedUserId(mCtx);
		int lake = addPoi("Lake", 0, 23.2, 113.4);
		MShortUrl url = JsonHelper.parseObject(new RestHelper(mCtx).getRestGetResult("CommonService/GetShortUrl/"
				+ ShortUrlType.PoiLocation.getId() + "/" + lake + "/" + bob), MShortUrl.class);
		Bitmap qr = ZXingHelper.genQrCodeBitmap(HostServer.getShorturlserver() + url.getShortUrl1(), 400, 400, null, "Lake");
		// Alice logs in again, so the scanned POI belongs to another user. The test then expects
		// the favourite button to be visible.
		UserHelper.loginUser(mCtx, "alice", "pw1234");

		Activity home = AppDriver.launchToHome();
		// Every Intent that home recorded on launch is drained before the scan starts.
		while (shadowOf(home).getNextStartedActivity() != null) // the update help of a first start
			;
		Activity scan = QrWeiboTest.scan(home, qr);
		AppDriver.waitFor(() -> scan.isFinishing());
		BaiduMapActivity map = started(scan, BaiduMapActivity.class);
		AppDriver.idleFor(500);

		View favourite = map.findViewById(R.id.btn_favorite);
		assertEquals(View.VISIBLE, favourite.getVisibility());
		favourite.performClick();
		// Only the start of the toast is compared, so any further text after it still passes.
		AppDriver.waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("地址关注成功"));
		// GetConcernPoi lists the POIs the logged-in user follows, and it must hold Lake alone.
		List<MPoi> followed = JsonHelper.parseList(new RestHelper(mCtx).getRestGetResult("PoiService/GetConcernPoi/"
				+ UserHelper.getLoginedUserId(mCtx)), MPoi.class);
		assertEquals(1, followed.size());
		assertEquals("Lake", followed.get(0).getPoiName());
	}

	/**
	 * J19: a category on the map: "nearest" centres on the child closest to the phone, and the
	 * children list centres on the one picked.
	 */
	@Test
	public void categoryFindsTheNearestChildAndPicksFromItsList() {
		// Park is posted with category -1 and coordinates 0, 0. Both gates are posted with Park's
		// id as their category.
		int park = addPoi("Park", -1, 0, 0);
		addPoi("North gate", park, 23.2, 113.3);
		addPoi("South gate", park, 23.0, 113.3);
		// The phone is at 23.01, which is 0.01 from South gate at 23.0 and 0.19 from North gate at
		// 23.2. Nearest therefore centres on latitude 23000000.
		setPhoneAt(23.01, 113.3);
		BaiduMapActivity map = openPoiMap("Park");
		MapView mv = map.findViewById(R.id.bmapView);

		map.findViewById(R.id.btn_nearest).performClick();
		// getLatitudeE6 is the latitude in millionths of a degree, so 23.0 reads as 23000000.
		assertEquals(23000000, mv.getMapCenter().getLatitudeE6());

		map.findViewById(R.id.btn_pois).performClick();
		clickMenu("North gate");
		// Picking North gate from the children list moves the centre to 23.2, that is 23200000.
		assertEquals(23200000, mv.getMapCenter().getLatitudeE6());
	}

	/** J19: with no network the guide image loads the guide the map cached in SQLite, not the server's. */
	@Test
	public void guideLoadsFromSqliteWhenOffline() {
		addLine("Main path");
		BaiduMapActivity map = openPoiMap();
		AppDriver.waitFor(() -> AppDriver.screenText(map).contains("Main path"));
		// The guide was already shown once, so the map has its copy. Deleting the line on the
		// server and then removing the network leaves that copy as the only source of the name.
		MPoiLine line = serverGuide().getPoiLines().get(0);
		new RestHelper(mCtx).getRestGetResult("PoiService/DeletePoiLineByLineIdAndUserId/" + line.getLineId() + "/"
				+ line.getUserId());
		shadowOf((ConnectivityManager) mCtx.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

		View guide = map.findViewById(R.id.poi_linemarker);
		guide.performClick(); // off
		assertFalse(AppDriver.screenText(map).contains("Main path"));
		// A second click shows the guide again. With no network and nothing on the server, the
		// name can only come from the stored guide.
		guide.performClick(); // on again, from the database
		AppDriver.waitFor(() -> AppDriver.screenText(map).contains("Main path"));
	}

	/**
	 * J19: bus guidance lists the transit plans, a plan's detail starts the guidance at the picked
	 * row, and back unwinds: the plan list, then the map with the guidance, then no guidance, then
	 * the screen closes.
	 */
	@Test
	public void transitPlansThenDetailThenGuidanceAndBackUnwinds() {
		setPhoneAt(23.0, 113.2);
		BaiduMapActivity map = openPoiMap();
		// Kind 1 asks for bus guidance. The plan view then lists the plans, and the test expects
		// two of them.
		askGuidance(map, 1);
		View planView = map.findViewById(R.id.map_planView);
		ListView plans = map.findViewById(R.id.map_lvPlanList);
		AppDriver.waitFor(() -> planView.getVisibility() == View.VISIBLE);
		assertEquals("公交方案列表", text(map, R.id.map_planTitle));
		assertEquals(2, plans.getAdapter().getCount());

		// Row 1 switches the list to that plan's detail. The text of detail row 2 is read through
		// the adapter and checked against the ride prefix.
		shadowOf(plans).performItemClick(1);
		assertEquals("公交方案详细", text(map, R.id.map_planTitle));
		String ride = ((TextView) plans.getAdapter().getView(2, null, plans).findViewById(R.id.listItem_txtMainTitle))
				.getText().toString();
		assertTrue(ride, ride.startsWith("乘坐地铁"));
		// Picking detail row 2 hides the plan view and starts the guidance at that step, so
		// previous is already enabled.
		shadowOf(plans).performItemClick(2);
		assertEquals(View.GONE, planView.getVisibility());
		assertEquals("公交路线导航", text(map, R.id.routeGuide_txtTitle));
		assertTrue(map.findViewById(R.id.btn_prevStep).isEnabled());

		// Each back unwinds one level: guidance to the plan list, the list to the map with the
		// guidance panel, the panel off, then the activity finishes.
		back(map);
		assertEquals(View.VISIBLE, planView.getVisibility());
		assertEquals("公交方案列表", text(map, R.id.map_planTitle));
		back(map);
		assertEquals(View.GONE, planView.getVisibility());
		assertEquals(View.VISIBLE, map.findViewById(R.id.map_routeGuidePanel).getVisibility());
		back(map);
		assertEquals(View.GONE, map.findViewById(R.id.map_routeGuidePanel).getVisibility());
		assertFalse(map.isFinishing());
		back(map);
		assertTrue(map.isFinishing());
	}

	/**
	 * J19: drive guidance; its journey list closes with back, guidance started from the
	 * second-to-last row can still step on to the last, and back then leaves the guidance.
	 */
	@Test
	public void driveGuidanceFromTheSecondToLastJourneyRowStepsToTheEnd() {
		setPhoneAt(23.0, 113.2);
		BaiduMapActivity map = openPoiMap();
		// Kind 2 asks for drive guidance, which opens the guidance panel directly with no plan
		// list.
		askGuidance(map, 2);
		AppDriver.waitFor(() -> map.findViewById(R.id.map_routeGuidePanel).getVisibility() == View.VISIBLE);
		assertEquals("驾乘路线导航", text(map, R.id.routeGuide_txtTitle));
		View planView = map.findViewById(R.id.map_planView);
		ListView plan = map.findViewById(R.id.map_lvPlanList);

		// The journey button shows the drive detail, and a single back hides it again.
		map.findViewById(R.id.btn_journey).performClick();
		assertEquals("驾乘方案详细", text(map, R.id.map_planTitle));
		back(map);
		assertEquals(View.GONE, planView.getVisibility());

		map.findViewById(R.id.btn_journey).performClick();
		int rows = plan.getAdapter().getCount();
		// Starting at rows - 2 leaves one step to go, so a single next reaches the arrival row and
		// disables next.
		shadowOf(plan).performItemClick(rows - 2);
		View next = map.findViewById(R.id.btn_nextStep);
		assertTrue(next.isEnabled());
		next.performClick();
		assertTrue(AppDriver.screenText(map).contains("到达Tower"));
		assertFalse(next.isEnabled());

		back(map); // the journey list is closed already: back leaves the guidance
		assertEquals(View.GONE, map.findViewById(R.id.map_routeGuidePanel).getVisibility());
		assertEquals(View.VISIBLE, map.findViewById(R.id.btn_guide).getVisibility());
	}

	// ---- helpers ----

	/** The guide button, the kind of guidance (0 walk, 1 bus, 2 drive), OK. */
	private static void askGuidance(BaiduMapActivity map, int kind) {
		map.findViewById(R.id.btn_guide).performClick();
		AlertDialog query = ShadowAlertDialog.getLatestAlertDialog();
		// The grid's item index is the kind itself: 0 walk, 1 bus, 2 drive.
		shadowOf((GridView) query.findViewById(R.id.guideQuery_gvGuideType)).performItemClick(kind);
		press(query, DialogInterface.BUTTON_POSITIVE);
	}

	/** The phone's back key, pressed and let go. */
	private static void back(Activity a) {
		// A down event and then an up event, as a real key press gives; the idle lets the screen
		// act on them.
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		AppDriver.idleFor(100);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private MPoi serverPoi(int poiId) {
		try {
			// The owned list is fetched with the trailing true flag and searched by id. A missing
			// POI fails the test.
			for (MPoi p : JsonHelper.parseList(new RestHelper(mCtx).getRestGetResult("PoiService/GetOwnedPoi/"
					+ UserHelper.getLoginedUserId(mCtx) + "/true"), MPoi.class))
				if (p.getPoiId() == poiId)
					return p;
		} catch (org.json.JSONException e) {
			throw new AssertionError(e);
		}
		throw new AssertionError("no POI " + poiId);
	}


	/** A JPEG in the phone's picture folder, as a gallery app hands it on. */
	private static File galleryPhoto() throws Exception {
		File dir = new File(UtilTools.getAppExternalPath(), "DCIM");
		dir.mkdirs();
		File f = new File(dir, "door.jpg");
		Bitmap b = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
		b.eraseColor(0xFFCC3333);
		FileOutputStream out = new FileOutputStream(f);
		b.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		return f;
	}


	/**
	 * The server's reply to AddPoi is the new id, parsed here. Every POI added this way belongs to
	 * the logged-in user and is shared with no one else.
	 */
	private int addPoi(String name, int category, double lat, double lng) {
		MPoi p = new MPoi();
		p.setPoiName(name);
		p.setPoiLat(lat);
		p.setPoiLng(lng);
		p.setPoiCategory(category);
		p.setCreatorId(UserHelper.getLoginedUserId(mCtx));
		p.setShareLevel(com.prirevan.hhlt.data.ShareSecurityLevel.OnlyMyself);
		return Integer.parseInt(new RestHelper(mCtx).getRestPostResult("PoiService/AddPoi", p));
	}

	/** A guide line of the POI stored through the app's RestHelper, as the drawing screen posts it. */
	private void addLine(String name) {
		// The points are in millionths of a degree, from 23.095, 113.295 up to the POI at 23.1,
		// 113.3, and CodeUtils packs them into one string. "45|45" gives two bearings, one for
		// each segment between the three points.
		List<GeoPoint> pts = new ArrayList<GeoPoint>();
		pts.add(new GeoPoint(23095000, 113295000));
		pts.add(new GeoPoint(23098000, 113298000));
		pts.add(new GeoPoint(23100000, 113300000));
		MPoiLine l = new MPoiLine();
		l.setPoiId(mPoiId);
		l.setUserId(UserHelper.getLoginedUserId(mCtx));
		l.setName(name);
		l.setLatLngs(CodeUtils.encodeLinearCoordinates(pts));
		l.setBearings("45|45");
		assertEquals("true", new RestHelper(mCtx).getRestPostResult("PoiService/AddPoiLine", l));
	}

	/** A remark of the POI stored through the app's RestHelper, as the drawing screen posts it. */
	private void addRemark(String text) {
		// The remark sits at 23.097, 113.296 with style 2 and the PoiMarker type. It is wrapped
		// with an empty MPoiUploadImg because it has no photo.
		MPoiMarker m = new MPoiMarker();
		m.setPoiId(mPoiId);
		m.setLatitude(23.097);
		m.setLongitude(113.296);
		m.setDescription(text);
		m.setStyle(2);
		m.setType(MPoiUploadImg.MarkerOrUploadImgType.PoiMarker.getId());
		MPoiMarkerUploadImg in = new MPoiMarkerUploadImg();
		in.setPoiMarker(m);
		in.setPoiUploadImg(new MPoiUploadImg());
		in.setType(m.getType());
		assertEquals("true", new RestHelper(mCtx).getRestPostResult("PoiService/AddLineMarker", in));
	}

	private MPoiLineMarkerList serverGuide() {
		try {
			// The guide is fetched for this POI and the logged-in user, holding both its lines and
			// its remarks.
			return JsonHelper.parseObject(new RestHelper(mCtx).getRestGetResult("PoiService/GetPoiLineMarkerByPoiId/"
					+ mPoiId + "/" + UserHelper.getLoginedUserId(mCtx)), MPoiLineMarkerList.class);
		} catch (org.json.JSONException e) {
			throw new AssertionError(e);
		}
	}

	/** The row of the latest menu dialog that reads the given text, clicked. */
	static void clickMenu(String text) {
		// The latest alert dialog must exist. Each row is compared by its ImageWithText label, or
		// otherwise by its string value, and a missing row fails the test.
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull("no menu", d);
		ListAdapter a = d.getListView().getAdapter();
		for (int i = 0; i < a.getCount(); i++) {
			Object item = a.getItem(i);
			String t = item instanceof ViewUtils.ImageWithText ? ((ViewUtils.ImageWithText) item).getImgText()
					: String.valueOf(item);
			if (text.equals(t)) {
				shadowOf(d).clickOnItem(i);
				AppDriver.idleFor(100);
				return;
			}
		}
		throw new AssertionError("no menu row " + text);
	}

	/** The map label of a guide line or remark with the given text. */
	static View label(Activity screen, String text) {
		View v = findLabel(screen.findViewById(R.id.bmapView), text);
		assertNotNull("no label " + text, v);
		return v;
	}

	private static View findLabel(View v, String text) {
		// The search is depth first from the map view. A view matches when its tag is a line with
		// that name or a remark with that description, and the first match wins.
		Object tag = v.getTag();
		if (tag instanceof MPoiLine && text.equals(((MPoiLine) tag).getName())
				|| tag instanceof MPoiMarker && text.equals(((MPoiMarker) tag).getDescription()))
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = findLabel(((ViewGroup) v).getChildAt(i), text);
				if (f != null)
					return f;
			}
		return null;
	}
}
