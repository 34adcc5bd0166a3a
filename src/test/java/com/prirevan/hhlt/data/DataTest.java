/*
 * Checks that the enums' getById lookups give back the stored values, and that
 * DBHelper.updateDevice rewrites only the matching device row.
 */
package com.prirevan.hhlt.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.prirevan.hhlt.AppDriver;
import com.prirevan.hhlt.models.MDevice;

/** The enum ids that the database and the server store, and the app's device rows. */
@RunWith(RobolectricTestRunner.class)
public class DataTest {

	@Test
	public void enumLookupsByIdGiveTheStoredValues() {
		// The share-level grids hand their checked position to getById, so position and id agree.
		for (int position = 0; position < 4; position++) {
			// ShareSecurityLevel ids 0 to 3 equal their declaration positions.
			assertSame(ShareSecurityLevel.values()[position], ShareSecurityLevel.getById(position));
		}
		// -1 maps to NoCotegory, while an unknown id such as 99 gives null.
		assertSame(ShareSecurityLevel.NoCotegory, ShareSecurityLevel.getById(-1));
		assertNull(ShareSecurityLevel.getById(99));
		for (MessageType type : MessageType.values()) {
			// Every value must survive a round trip through its own id.
			assertSame(type, MessageType.getById(type.getId()));
		}
		for (LoginEnum login : LoginEnum.values()) {
			assertSame(login, LoginEnum.getById(login.getId()));
		}
		assertNull(MessageType.getById(-5));
	}

	@Test
	public void updateDeviceRewritesOnlyThatDevicesRow() {
		AppDriver.startServer();
		DBHelper db = DBHelper.getInstance(RuntimeEnvironment.getApplication());
		MDevice owned = new MDevice();
		owned.setTerminalId(5);
		// The two devices differ in both terminal id and mode type, and getDevice is looked up by
		// both.
		owned.setTerminalModeType(0);
		owned.setNickName("old");
		MDevice concerned = new MDevice();
		concerned.setTerminalId(6);
		concerned.setTerminalModeType(1);
		concerned.setNickName("other");
		assertTrue(db.addDevice(owned, null));
		db.addDevice(concerned, null);

		owned.setNickName("new");
		owned.setTerminalCode("1234567890");
		// The update is matched on owned's row, and the untouched row of device 6 shows no other
		// row changed.
		assertTrue(db.updateDevice(owned));

		assertEquals("new", db.getDevice(5, 0).getNickName());
		assertEquals("1234567890", db.getDevice(5, 0).getTerminalCode());
		assertEquals("other", db.getDevice(6, 1).getNickName());
	}
}
