/*
 * Runs the timed GPS upload against a local server and makes the first tick's connection point at
 * a port with no listener. It then checks three things: the packet lands in the app's SQLite
 * table, the service's foreground notification reports the failure, and a later tick delivers both
 * packets and empties the table. The setup registers a user and a device over REST, logs in to
 * home and starts GpsService the way the app requests it. Robolectric's ServiceController then
 * drives the service. track reads the server's history for the device, and until polls a condition
 * while the main looper and real time advance.
 */
package com.prirevan.hhlt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.net.ServerSocket;

import android.app.Activity;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import com.prirevan.hhlt.common.RestHelper;
import com.prirevan.hhlt.common.ServiceManager;
import com.prirevan.hhlt.data.DBHelper;
import com.prirevan.hhlt.data.UploadTimespan;
import com.prirevan.hhlt.data.UserHelper;
import com.prirevan.hhlt.models.MDevice;
import com.prirevan.hhlt.models.MUser;
import com.prirevan.hhlt.services.GpsService;

/**
 * The timed upload's lost packets (issue 12): a packet that can't reach the net centre is kept in
 * the app's SQLite and sent again on the next tick.
 */
@RunWith(RobolectricTestRunner.class)
public class ResendTest {

	/** The net centre is unreachable for the first tick: its packet waits in SQLite, then reaches the server. */
	@Test
	public void packetOfAnUnreachableTickIsKeptAndSentOnTheNext() throws Exception {
		AppDriver.startServer();
		MUser ann = HomeTest.registerOnServer("ann", "secret");
		MDevice phone = new MDevice();
		phone.setUserId(ann.getUserId());
		phone.setNickName("phone");
		new RestHelper(RuntimeEnvironment.getApplication()).getRestPostResult("UserService/RegisterMobile", phone);
		Activity home = HomeTest.loginToHome("ann", "secret");
		// The logged-in user's info carries the device id registered just above; the server's
		// track is looked up by this id later.
		int mobileId = UserHelper.getUserInfo(home).getMobileId();
		assertTrue(mobileId > 0);
		UploadTest.fix(39.9087, 116.3975);

		String netPort = System.getProperty("hhlt.netport");
		int closed;
		// Binding to port 0 makes the system pick a free port; once the socket is closed nothing
		// listens there, so connections to it are refused.
		try (ServerSocket s = new ServerSocket(0)) {
			closed = s.getLocalPort();
		}
		System.setProperty("hhlt.netport", String.valueOf(closed));
		ServiceController<GpsService> service;
		DBHelper db = DBHelper.getInstance(home);
		try {
			// as UpMapActivity starts a timed upload: ten minutes at 10 s
			ServiceManager.startGpsService(home, 10, UploadTimespan.TenSecond.ordinal(), 0, false);
			Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
			// Builds the service from the intent the app asked to start, then runs create and
			// onStartCommand (flags 0, start id 1) in the order Android would.
			service = Robolectric.buildService(GpsService.class, started).create().startCommand(0, 1);
			UploadTest.fix(39.9087, 116.3975);
			// One stored row shows that the first tick could not send and kept its packet locally.
			until(() -> db.getMobileGps(home).size() == 1, 8000);
		} finally {
			// System.setProperty rejects a null value, so a property that was unset is cleared
			// instead; restoring it once the packet is stored lets later ticks reach the real
			// port.
			if (netPort == null)
				System.clearProperty("hhlt.netport");
			else
				System.setProperty("hhlt.netport", netPort);
		}
		// The server must not hold even one point from this device yet.
		assertNull(track(mobileId, 1));
		assertEquals("连接服务器失败，数据已经保存到本地，连接成功后再上传！",
				String.valueOf(shadowOf(shadowOf(service.get()).getLastForegroundNotification()).getContentText()));

		// the next tick sends its own packet and the kept one
		until(() -> track(mobileId, 2) != null, 15000);
		// After the kept packet is sent, its row is removed from the table.
		until(() -> db.getMobileGps(home).isEmpty(), 3000);
		// Stops the service and its timer so they do not run on into another test.
		service.destroy();
	}

	/** The device's track at the server, once it has at least so many points; else null. */
	private static JSONObject track(int terminalId, int atLeast) {
		try {
			JSONObject in = new JSONObject();
			in.put("TerminalId", terminalId);
			in.put("IsTerminalOwner", true);
			in.put("BeginTime", "2000-01-01 00:00:00");
			in.put("EndTime", "2100-01-01 00:00:00");
			JSONObject t = new JSONObject(new RestHelper(RuntimeEnvironment.getApplication())
					.getRestPostResult("TerminalService/GetHistoryTrack", in.toString().getBytes("UTF-8")));
			String track = t.optString("Track");
			// Splitting an empty string yields one element, so an empty Track is counted as 0
			// explicitly; "p1;p2" counts 2, which satisfies atLeast 2.
			return (track.isEmpty() ? 0 : track.split(";").length) >= atLeast ? t : null;
		} catch (Exception e) {
			// Rethrown unchecked so the method can be called inside a BooleanSupplier lambda,
			// which cannot throw checked exceptions.
			throw new IllegalStateException(e);
		}
	}

	/** Lets the app and the service's timer run until the condition holds, for up to so many ms. */
	private static void until(java.util.function.BooleanSupplier condition, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			// The condition is tested before the deadline, so a condition that becomes true on the
			// last round still passes.
			if (System.currentTimeMillis() > end)
				throw new AssertionError("condition not reached in time");
			AppDriver.idleFor(20);
			// The real sleep gives work outside the main looper time to progress between looper
			// runs.
			Thread.sleep(20);
		}
		// A last idle runs main-thread work queued by the step that made the condition true.
		AppDriver.idleFor(20);
	}
}
