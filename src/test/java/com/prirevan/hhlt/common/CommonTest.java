/*
 * Unit tests under Robolectric for the shared helpers: JSON mapping in JsonHelper, date handling
 * in TimeUtils, coordinate and BCD encoding in CodeUtils, and the paging of LazyListAdapter. The
 * tests share no state. Only the lazy list test waits through AppDriver.waitFor, because its
 * data-set notifications are not checked synchronously after getView.
 */
package com.prirevan.hhlt.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.prirevan.hhlt.AppDriver;
import com.prirevan.hhlt.data.ShareSecurityLevel;
import com.prirevan.hhlt.lazyLoad.LazyListAdapter;
import com.prirevan.hhlt.models.MDevice;
import com.prirevan.hhlt.models.MGpsInfo;
import com.prirevan.hhlt.models.MPoi;

/** The rules of the common utilities that the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class CommonTest {

	@Test
	public void jsonRoundTripKeepsNestedModelsListsAndEnums() throws Exception {
		MPoi child = new MPoi();
		// The child POI sits inside poi's list, so nested models and lists are both serialized.
		child.setPoiId(7);
		child.setPoiName("子点");
		MPoi poi = new MPoi();
		poi.setPoiId(3);
		poi.setPoiName("分类");
		poi.setPoiLat(23.129);
		poi.setShareLevel(ShareSecurityLevel.AllUser);
		poi.setPoiList(new ArrayList<MPoi>(Arrays.asList(child)));
		String json = JsonHelper.toJSON(poi);
		// The enum is written as its numeric id, so AllUser appears as 2 rather than as a name.
		assertTrue(json.contains("\"ShareLevel\":2"));
		MPoi back = JsonHelper.parseObject(json, MPoi.class);
		assertEquals(ShareSecurityLevel.AllUser, back.getShareLevel());
		assertEquals("子点", back.getPoiList().get(0).getPoiName());
		// Serializing the parsed object again must give identical text, so no field is lost, added
		// or reordered.
		assertEquals(json, JsonHelper.toJSON(back));

		MDevice device = new MDevice();
		device.setTerminalType(2);
		MGpsInfo gps = new MGpsInfo();
		gps.setLat(39.9);
		device.setGpsInfo(gps);
		// The second, empty MDevice checks that default field values survive the list round trip
		// too.
		String list = JsonHelper.toJSON(Arrays.asList(device, new MDevice()));
		List<MDevice> devices = JsonHelper.parseList(list, MDevice.class);
		assertEquals(2, devices.size());
		assertEquals(2, devices.get(0).getTerminalType());
		assertEquals(39.9, devices.get(0).getGpsInfo().getLat(), 0);
		assertEquals(list, JsonHelper.toJSON(devices));
	}

	@Test(expected = org.json.JSONException.class)
	public void jsonParseOfBrokenTextThrows() throws Exception {
		// Truncated text must raise JSONException rather than return a partial object.
		JsonHelper.parseObject("{\"PoiId\":", MPoi.class);
	}

	@Test
	public void timePatternsParseFormatAndCompare() {
		// string2date accepts the unpadded "2013-5-7", and formatting pads it to "2013-05-07".
		assertEquals("2013-05-07", TimeUtils.date2string(TimeUtils.string2date("2013-5-7"), "yyyy-MM-dd"));
		// With a null pattern, long2string produces the full date-and-time form shown.
		assertEquals("2013-05-07 23:59:30", TimeUtils.long2string(
				TimeUtils.string2date("2013-05-07 23:59:30", "yyyy-MM-dd HH:mm:ss").getTime(), null));
		// Across midnight: 30 seconds to 00:00:00, plus 60 to 00:01:00, gives 90.
		assertEquals(90, TimeUtils.getDistanceTimeSec("2013-05-07 23:59:30", "2013-05-08 00:01:00"));
		// An earlier first argument gives -1.
		assertEquals(-1, TimeUtils.compareTo("2013-05-07 08:00", "2013-05-07 09:00"));
		assertTrue(TimeUtils.compareDate(TimeUtils.string2date("2013-5-8"), TimeUtils.string2date("2013-5-7")) > 0);
		// Moving by "HOUR" and -8 takes 00:00 on the 8th back to 16:00 on the 7th.
		assertEquals("2013-05-07 16:00:00", TimeUtils.date2string(TimeUtils.reportGetDate(
				TimeUtils.string2date("2013-05-08 00:00:00", "yyyy-MM-dd HH:mm:ss"), "HOUR", -8), "yyyy-MM-dd HH:mm:ss"));
		// The seconds are dropped by the target pattern, not rounded.
		assertEquals("05-07 23:59", TimeUtils.string2String("2013-05-07 23:59:30", "MM-dd HH:mm"));
	}

	@Test
	public void coordinatesRoundTripIncludingACircleRadiusPoint() {
		List<GeoPoint> points = Arrays.asList(new GeoPoint(39915000, 116404000),
				new GeoPoint(-33868000, -151209000), new GeoPoint(500000000, 500000000));
		List<GeoPoint> back = CodeUtils.decodelinearCoordinates(CodeUtils.encodeLinearCoordinates(points));
		assertEquals(points.size(), back.size());
		for (int i = 0; i < points.size(); i++) {
			assertEquals(points.get(i).getLatitudeE6(), back.get(i).getLatitudeE6());
			assertEquals(points.get(i).getLongitudeE6(), back.get(i).getLongitudeE6());
		}
		// An empty string decodes to an empty list, not null.
		assertTrue(CodeUtils.decodelinearCoordinates("").isEmpty());
	}

	@Test
	public void bcdPacksTwoDigitsPerByteAndPadsOddLengths() {
		// Two decimal digits go into each byte: "1234" becomes 0x12, 0x34.
		assertTrue(Arrays.equals(new byte[] { 0x12, 0x34 }, CodeUtils.str2Bcd("1234")));
		// Nine digits get a leading 0 nibble, so "87654321E" becomes 08 76 54 32 1E. Hex letters
		// keep their nibble value.
		assertTrue(Arrays.equals(new byte[] { 0x08, 0x76, 0x54, 0x32, 0x1E }, CodeUtils.str2Bcd("87654321E")));
		// F digits pack as the nibble 0xF, and bytes above 0x7F need the byte casts to compare.
		assertTrue(Arrays.equals(new byte[] { (byte) 0xFF, (byte) 0xF9, (byte) 0xFF, (byte) 0xFF }, CodeUtils.str2Bcd("FFF9FFFF")));
	}

	@Test
	public void lazyListPagesUntilTheTotalThenDropsThePendingRow() {
		final List<Integer> pagesAsked = new ArrayList<Integer>();
		ListViewAdapter<String> rows = new ListViewAdapter<String>(new ArrayList<String>(Arrays.asList("a", "b"))) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				TextView v = new TextView(RuntimeEnvironment.getApplication());
				v.setText(getItem(position));
				return v;
			}
		};
		// Two rows are present at the start, so the first page requested is 2.
		LazyListAdapter<String> lazy = new LazyListAdapter<String>(RuntimeEnvironment.getApplication(), rows, 5, 2) {
			@Override
			public void cacheNextPageData(int pageIndex) {
				pagesAsked.add(pageIndex);
				getListAdapter().addItems(Arrays.asList("p" + pageIndex + "a", "p" + pageIndex + "b"), false);
			}
		};
		// A one-element array so the anonymous observer can increment a count the test reads.
		final int[] changes = new int[1];
		lazy.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				changes[0]++;
			}
		});
		FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
		// The two rows plus the pending row.
		assertEquals(3, lazy.getCount());
		// Each time the pending row is shown the next page is loaded, while pages cover fewer rows than the total.
		for (int round = 1; round <= 3; round++) {
			final int expected = round;
			// Showing the last position, which is the pending row while one exists, starts loading
			// the next page.
			lazy.getView(lazy.getCount() - 1, null, parent);
			AppDriver.waitFor(() -> changes[0] == expected);
		}
		// Three rounds asked for only pages 2 and 3. The third round showed a real row and loaded
		// nothing.
		assertEquals(Arrays.asList(2, 3), pagesAsked);
		// After pages 2 and 3, the rows are 2 + 2 + 2 = 6, and no pending row is added.
		assertEquals(6, lazy.getCount());
		assertEquals("p3b", lazy.getItem(5));
		// Once the rows reach the limit of 5 given to the constructor, no further page may be
		// requested.
		assertFalse(lazy.canCacheNextPage());
	}
}
