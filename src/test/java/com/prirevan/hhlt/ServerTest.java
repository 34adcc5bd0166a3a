/*
 * Exercises the app's REST client and its location-packet encoder against the stub server that
 * AppDriver.startServer brings up before each test. One test registers a user over REST, logs in
 * through UserHelper and checks the stored login state. The other registers a user and adds a
 * terminal. It then sends an encoded fix over a raw socket to the packet port and polls the REST
 * terminal list until the server has turned the packet into that device's position.
 */
package com.prirevan.hhlt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.net.Socket;
import java.util.List;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.baidu.location.BDLocation;
import com.prirevan.hhlt.common.DatagramHelper;
import com.prirevan.hhlt.common.JsonHelper;
import com.prirevan.hhlt.common.RestHelper;
import com.prirevan.hhlt.data.LoginEnum;
import com.prirevan.hhlt.data.UserHelper;
import com.prirevan.hhlt.models.MDevice;
import com.prirevan.hhlt.models.MUser;
import com.prirevan.hhlt.rest.HostServer;

/** The app's own REST and packet calls against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class ServerTest {
	private Context mContext;

	@Before
	public void setUp() {
		// The server is started before every test because the register helper and both tests reach
		// it through RestHelper.
		AppDriver.startServer();
		mContext = RuntimeEnvironment.getApplication();
	}

	private MUser register(String name, String password) throws Exception {
		MUser user = new MUser();
		user.setUserNickName(name);
		user.setUserPassword(password);
		// The REST reply is the registered user as JSON. Parsing it back gives the server-assigned
		// UserId, which the tests expect to be positive.
		return JsonHelper.parseObject(new RestHelper(mContext).getRestPostResult("UserService/RegisterUser", user), MUser.class);
	}

	@Test
	public void registerThenLogInThroughUserHelper() throws Exception {
		MUser registered = register("alice", "secret1");
		assertTrue(registered.getUserId() > 0);

		MUser user = UserHelper.loginUser(mContext, "alice", "secret1");
		assertEquals(LoginEnum.Normal, user.getCheckUser());
		assertTrue(UserHelper.isLogin(mContext));
		assertEquals(registered.getUserId(), UserHelper.getLoginedUserId(mContext));
	}

	@Test
	public void aLocationPacketBecomesTheDevicesPosition() throws Exception {
		int uid = register("bob", "secret1").getUserId();
		MDevice device = new MDevice();
		device.setUserId(uid);
		device.setNickName("car");
		device.setTerminalCode("1234567890");
		assertTrue(Integer.parseInt(new RestHelper(mContext).getRestPostResult("TerminalService/AddTerminal", device)) > 0);

		BDLocation fix = new BDLocation();
		fix.setLatitude(23.129);
		fix.setLongitude(113.264);
		fix.setLocType(61);
		// The terminal code is the one given to AddTerminal above, so the packet's position can be
		// matched to that device.
		byte[] packet = DatagramHelper.getLocationDataBytes(fix, "1234567890", true, new byte[] { 0, 1 }, 0);
		assertEquals(36, packet.length);
		try (Socket socket = new Socket(HostServer.getNetCenterIP(), HostServer.getNetCenterPort())) {
			OutputStream out = socket.getOutputStream();
			out.write(packet);
			out.flush();
		}

		MDevice seen = null;
		// The server handles the packet on its own, so the list is polled up to 50 times at 50 ms
		// (about 2.5 s) until the only owned device has a position. If it never arrives, the
		// assertions below fail on a null GpsInfo.
		for (int i = 0; i < 50 && (seen == null || seen.getGpsInfo() == null); i++) {
			Thread.sleep(50);
			List<MDevice> owned = JsonHelper.parseList(
					new RestHelper(mContext).getRestGetResult("TerminalService/GetOwnedTerminals/" + uid), MDevice.class);
			seen = owned.get(0);
		}
		assertEquals(23.129, seen.getGpsInfo().getLat(), 1e-6);
		assertEquals(113.264, seen.getGpsInfo().getLng(), 1e-6);
	}
}
