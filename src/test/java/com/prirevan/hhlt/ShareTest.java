/*
 * Drives a device share end to end through the app's own screens against the stub server. Two
 * users are registered over REST. The owner logs in, adds a terminal and runs the same
 * TerminalTask PUT that the share button runs. The receiver then logs in, finds the device among
 * the ones they follow, opens the message box and refuses the share from the message's menu. After
 * that, both the server's list and the screen's list must be empty. The RealTabs shadows are
 * installed for the message box's TabActivity, whose current tab view the test reads.
 */
package com.prirevan.hhlt;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.util.HashMap;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TabActivity;
import android.os.AsyncTask;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import com.prirevan.hhlt.common.RestHelper;
import com.prirevan.hhlt.common.ViewUtils.ImageWithText;
import com.prirevan.hhlt.controllers.TerminalController;
import com.prirevan.hhlt.data.MessageType;
import com.prirevan.hhlt.data.SendAction;
import com.prirevan.hhlt.data.TerminalShareTimeType;
import com.prirevan.hhlt.models.MUser;

/**
 * What a share is (issues 10, 13, 14, 17): the owner gives it when sending it, the receiver's
 * message only tells of it (the message box offers "I know", "Refuse" and "Delete", no "Agree"),
 * and refusing it withdraws it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { RealTabs.RealTabActivity.class, RealTabs.RealTabHost.class, RealTabs.RealTabSpec.class })
public class ShareTest {

	/** Alice shares her locator with bob, who follows it at once; refusing the message withdraws it. */
	@Test
	public void sharedDeviceIsSeenWithoutAgreeAndRefuseWithdrawsIt() throws Exception {
		AppDriver.startServer();
		MUser alice = HomeTest.registerOnServer("alice", "pw1");
		MUser bob = HomeTest.registerOnServer("bob", "pw2");
		Activity home = HomeTest.loginToHome("alice", "pw1");
		RestHelper rest = new RestHelper(home);
		JSONObject device = new JSONObject().put("UserId", alice.getUserId()).put("TerminalCode", "860001")
				.put("NickName", "Bike");
		// AddTerminal answers "1" here. The terminal's id is then read back from the owner's list,
		// where it is the only entry, at index 0.
		assertEquals("1", rest.getRestPostResult("TerminalService/AddTerminal", device.toString().getBytes()));
		int terminalId = new JSONArray(rest.getRestGetResult("TerminalService/GetOwnedTerminals/" + alice.getUserId()))
				.getJSONObject(0).getInt("TerminalId");
		// what the share button of a found user runs (DeviceUserSearchActivity)
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("ReceiverId", bob.getUserId());
		params.put("ReceiverName", "bob");
		params.put("RelatedId", terminalId);
		params.put("Type", MessageType.DeviceShare.getId());
		// The time span is sent as the enum's ordinal, so reordering TerminalShareTimeType would
		// change what the server receives.
		params.put("TimeSpanType", TerminalShareTimeType.Forever.ordinal());
		params.put("Redo", false);
		TerminalController.TerminalTask share = new TerminalController.TerminalTask(home, params, SendAction.PUT);
		share.execute();
		// The task runs through AsyncTask, so the test waits for FINISHED before reading the toast
		// it shows.
		AppDriver.waitFor(() -> share.getStatus() == AsyncTask.Status.FINISHED);
		assertEquals("分享成功", ShadowToast.getTextOfLatestToast());

		// bob sees it among the devices he follows, with no agree
		Activity bobHome = HomeTest.loginToHome("bob", "pw2");
		ListView concerning = concerning(bobHome);
		// The refresh fills the list asynchronously. It must settle at exactly one device, the
		// shared one, with no agree step taken in between.
		AppDriver.waitFor(() -> concerning.getAdapter() != null && concerning.getAdapter().getCount() == 1);

		// the message box: the share's menu, then refuse
		bobHome.findViewById(R.id.menu7).performClick();
		TabActivity box = (TabActivity) AppDriver.next(bobHome);
		// Tab 0 is read as the unread messages, whose list must hold only the share message.
		box.getTabHost().setCurrentTab(0);
		ListView unread = box.getTabHost().getCurrentView().findViewById(R.id.messagelist);
		AppDriver.waitFor(() -> unread.getAdapter() != null && unread.getAdapter().getCount() == 1);
		// Building the first row through the adapter gives its menu button, whose click shows the
		// dialog read next.
		unread.getAdapter().getView(0, null, unread).findViewById(R.id.btn_menu).performClick();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		ListAdapter items = menu.getListView().getAdapter();
		StringBuilder titles = new StringBuilder();
		for (int i = 0; i < items.getCount(); i++)
			titles.append(((ImageWithText) items.getItem(i)).getImgText()).append(' ');
		assertEquals("知道了 拒绝 删除 ", titles.toString());
		shadowOf(menu).clickOnItem(1); // 拒绝
		AppDriver.waitFor(() -> "消息操作成功".equals(ShadowToast.getTextOfLatestToast()));
		// Refusing must drop the receiver from the terminal's followers at the server. This is
		// checked over REST before the screen is checked.
		assertEquals(0, new JSONArray(rest.getRestGetResult("TerminalService/GetConcerningTerminals/" + bob.getUserId()))
				.length());
		ListView after = concerning(bobHome);
		AppDriver.waitFor(() -> after.getAdapter() != null && after.getAdapter().getCount() == 0);
	}

	/** The device tile, then the concerning list refreshed from the server. */
	private static ListView concerning(Activity home) {
		// Each call opens a fresh device screen from the home tile and presses its refresh, so the
		// returned list reflects the server's state at that moment. The half-second idle gives the
		// new screen time for its start-up work before the click.
		home.findViewById(R.id.menu1).performClick();
		Activity devices = AppDriver.next(home);
		AppDriver.idleFor(500);
		devices.findViewById(R.id.btn_refurbish_concerningTerminal).performClick();
		return (ListView) devices.findViewById(R.id.concerningDevices);
	}
}
