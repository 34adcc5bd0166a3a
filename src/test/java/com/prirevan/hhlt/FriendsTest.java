/*
 * Drives the friend features end to end under Robolectric against the stub server, with the tab
 * classes shadowed so that the message box's tabs really build. Each test starts with alice and
 * bob registered over REST, bob's id kept, and alice logged in. Tests switch the acting user by
 * logging in again on the same home screen, and reach screens by clicking home tiles. Asynchronous
 * results are awaited through toasts, which are reset before each action so an earlier toast
 * cannot satisfy a wait, or through adapter contents. Friendship state is checked through the
 * app's own server loader.
 */
package com.prirevan.hhlt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import com.prirevan.hhlt.common.JsonHelper;
import com.prirevan.hhlt.common.RestHelper;
import com.prirevan.hhlt.common.ViewUtils;
import com.prirevan.hhlt.data.LoginEnum;
import com.prirevan.hhlt.data.UserHelper;
import com.prirevan.hhlt.models.MFriendExt;
import com.prirevan.hhlt.models.MUser;
import com.prirevan.hhlt.views.AddFriendTask;
import com.prirevan.hhlt.views.FriendActivity;
import com.prirevan.hhlt.views.MessageBoxActivity;
import com.prirevan.hhlt.views.SearchFriendActivity;

/**
 * Friends (J14, J15): find a user and ask them to be a friend, the friend's answer in the message
 * box, the friend list with its remark, delete and ask-for-location actions.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { RealTabs.RealTabActivity.class, RealTabs.RealTabHost.class, RealTabs.RealTabSpec.class })
public class FriendsTest {
	private Activity home;
	// Bob's user id, parsed from his registration reply. It is needed to address the friend
	// request.
	private int bobId;

	@Before
	public void setUp() throws Exception {
		AppDriver.startServer();
		home = AppDriver.launchToHome();
		register("alice", "pw1");
		bobId = register("bob", "pw2");
		login("alice", "pw1");
	}

	/** J15: the search finds bob, the add button sends him a request; alice's list shows it pending. */
	@Test
	public void findsUserAndSendsFriendRequest() {
		Activity friends = open(R.id.menu5);
		assertTrue(friends instanceof FriendActivity);
		// An empty list shows this text with its trailing newline.
		AppDriver.waitFor(() -> "暂无好友\n".equals(text(friends, R.id.txt_amount)));

		friends.findViewById(R.id.btn_add).performClick();
		Activity search = AppDriver.next(friends);
		assertTrue(search instanceof SearchFriendActivity);
		((EditText) search.findViewById(R.id.txt_searchKey)).setText(" bo ");
		search.findViewById(R.id.btn_search).performClick();
		ListView found = search.findViewById(R.id.searchlist);
		AppDriver.waitFor(() -> found.getAdapter() != null);
		assertEquals(1, found.getAdapter().getCount());
		View row = row(found, 0);
		assertEquals("bob", ((TextView) row.findViewById(R.id.nickName)).getText().toString());

		row.findViewById(R.id.btn_att).performClick();
		answer(ShadowAlertDialog.getLatestAlertDialog(), "我是alice");
		AppDriver.waitFor(() -> "好友请求消息发送成功".equals(ShadowToast.getTextOfLatestToast()));

		friends.findViewById(R.id.btn_refurbish).performClick();
		// Refreshing is expected to list the unanswered request with a waiting suffix after bob's
		// name.
		View mine = rowWithTitle(friends, "bob 等待对方确认");
		// Resending from the list: the request is still waiting for bob's answer.
		mine.findViewById(R.id.btn_menu).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		answer(ShadowAlertDialog.getLatestAlertDialog(), "再次请求");
		// A second request while the first is unanswered gets a different toast from the first
		// send.
		AppDriver.waitFor(() -> "好友已添加但未经确认".equals(ShadowToast.getTextOfLatestToast()));
	}

	/** Bob agrees to the request in his message box; both friend lists then show the other, confirmed. */
	@Test
	public void acceptedRequestMakesBothFriends() {
		sendRequest();
		login("bob", "pw2");
		agreeInMessageBox();

		Activity bobs = open(R.id.menu5);
		View row = firstRow(bobs);
		assertEquals("alice", title(row));

		login("alice", "pw1");
		Activity alices = open(R.id.menu5);
		assertEquals("bob", title(firstRow(alices)));
		// Checked against the server as well as the screen: alice has exactly one friend.
		assertEquals(1, loadFriends().size());
	}

	/** J14: the friend's row menu asks for the friend's location by SMS, signed with my name. */
	@Test
	public void asksFriendForLocationBySms() {
		befriend();
		Activity friends = open(R.id.menu5);
		firstRow(friends).findViewById(R.id.btn_menu).performClick();
		// A confirmed friend's menu: show POIs, ask location, edit remark, delete.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent sms = shadowOf(friends).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		// The SMS intent carries no number, only the message body signed with the sender's name.
		assertEquals("smsto:", sms.getDataString());
		assertTrue(sms.getStringExtra("sms_body").contains("我是alice"));
	}

	/** A blank remark is refused; a remark is shown after the name; delete ends the friendship on both sides. */
	@Test
	public void remarkAndDelete() {
		befriend();
		Activity friends = open(R.id.menu5);

		// A remark of only spaces is refused before any request, so a short idle is enough before
		// reading the toast.
		editRemark(friends, "   ");
		AppDriver.idleFor(100);
		assertEquals("请输入备注名称", ShadowToast.getTextOfLatestToast());
		editRemark(friends, " Bobby ");
		AppDriver.waitFor(() -> "修改成功".equals(ShadowToast.getTextOfLatestToast()));
		// The surrounding spaces are expected to be trimmed, giving "Bobby" in parentheses after
		// the name.
		View row = rowWithTitle(friends, "bob(Bobby)");
		assertEquals("Bobby", loadFriends().get(0).getRemark());

		row.findViewById(R.id.btn_menu).performClick();
		// Item 3 of a confirmed friend's menu is delete, which asks for confirmation.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppDriver.waitFor(() -> "删除成功".equals(ShadowToast.getTextOfLatestToast()));
		AppDriver.waitFor(() -> "暂无好友\n".equals(text(friends, R.id.txt_amount)));
		assertTrue(loadFriends().isEmpty());
		login("bob", "pw2");
		// Deletion is expected to remove the friendship from bob's side too, not only alice's.
		assertTrue(loadFriends().isEmpty());
	}

	/** A keyword that is blank after trimming is refused with a toast, and nothing is searched. */
	@Test
	public void emptyKeywordIsRefused() {
		Activity friends = open(R.id.menu5);
		friends.findViewById(R.id.btn_add).performClick();
		Activity search = AppDriver.next(friends);
		((EditText) search.findViewById(R.id.txt_searchKey)).setText("   ");
		search.findViewById(R.id.btn_search).performClick();
		AppDriver.idleFor(500);
		assertEquals("请输入搜索的关键字", ShadowToast.getTextOfLatestToast());
		// No adapter was ever set and the no-result text stays empty, which shows no search ran.
		assertNull(((ListView) search.findViewById(R.id.searchlist)).getAdapter());
		assertEquals("", text(search, R.id.txt_noresult));
	}

	// ---- helpers ----

	private int register(String name, String pwd) throws Exception {
		MUser u = new MUser();
		u.setUserNickName(name);
		u.setUserPassword(pwd);
		u.setUserState("1");
		String reply = new RestHelper(home).getRestPostResult("UserService/RegisterUser", u);
		// The registration reply is parsed as a user to get the new id.
		return JsonHelper.parseObject(reply, MUser.class).getUserId();
	}

	private void login(String name, String pwd) {
		// Logging in through UserHelper directly replaces the stored user. Every later screen and
		// REST call then acts for this user.
		assertEquals(LoginEnum.Normal, UserHelper.loginUser(home, name, pwd).getCheckUser());
	}

	/** Clicks a home tile and returns the screen it starts. */
	private Activity open(int tile) {
		home.findViewById(tile).performClick();
		return AppDriver.next(home);
	}

	/** Alice asks bob, through the app's AddFriendTask. */
	private void sendRequest() {
		ShadowToast.reset();
		// Sends the request through the app's own AddFriendTask rather than the UI, with "hi" as
		// the message.
		new AddFriendTask(home, bobId, "bob").execute("hi");
		AppDriver.waitFor(() -> "好友请求消息发送成功".equals(ShadowToast.getTextOfLatestToast()));
	}

	/** Bob opens his message box and agrees to the friend request. */
	private void agreeInMessageBox() {
		Activity box = open(R.id.menu7);
		assertTrue(box instanceof MessageBoxActivity);
		// The unread list lives in the current tab's view, which exists only because the tab
		// shadows build real tabs.
		ListView unread = ((TabActivity) box).getTabHost().getCurrentView().findViewById(R.id.messagelist);
		AppDriver.waitFor(() -> unread.getAdapter() != null && unread.getAdapter().getCount() == 1);
		ShadowToast.reset();
		row(unread, 0).findViewById(R.id.btn_menu).performClick();
		// A friend request's menu: I know, add as friend, refuse, delete.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		AppDriver.waitFor(() -> "消息操作成功".equals(ShadowToast.getTextOfLatestToast()));
		// Finishing the box makes the next tile click the newest started screen again.
		box.finish();
	}

	/** Alice and bob become friends; alice is logged in again afterwards. */
	private void befriend() {
		sendRequest();
		login("bob", "pw2");
		agreeInMessageBox();
		login("alice", "pw1");
	}

	/** The logged-in user's friends as the app loads them from the server. */
	private List<MFriendExt> loadFriends() {
		List<MFriendExt> l = new ArrayList<MFriendExt>();
		// The test reads the list straight after this call, so it relies on the call having filled
		// it by the time it returns.
		ViewUtils.asyncLoadFriendExts(home, false, l);
		return l;
	}

	private void editRemark(Activity friends, String remark) {
		ShadowToast.reset();
		firstRow(friends).findViewById(R.id.btn_menu).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) d.findViewById(R.id.txt_remark)).setText(remark);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	/** Types the text into the dialog's edit field and presses OK. */
	private static void answer(AlertDialog d, String text) {
		ShadowToast.reset();
		find(d.getWindow().getDecorView(), EditText.class).setText(text);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	/** The first row of the friend list once it has loaded. */
	private static View firstRow(Activity friends) {
		ListView lv = friends.findViewById(R.id.lists);
		AppDriver.waitFor(() -> lv.getAdapter() != null && lv.getAdapter().getCount() > 0);
		return row(lv, 0);
	}

	/** Waits until the list (loaded anew) shows the title in its first row, and returns the row. */
	private static View rowWithTitle(Activity friends, String title) {
		ListView lv = friends.findViewById(R.id.lists);
		AppDriver.waitFor(() -> lv.getAdapter() != null && lv.getAdapter().getCount() > 0
				&& title.equals(title(row(lv, 0))));
		return row(lv, 0);
	}

	private static View row(ListView lv, int position) {
		// A fresh row view from the adapter. Its buttons can be clicked without the list being
		// laid out.
		return lv.getAdapter().getView(position, null, lv);
	}

	private static String title(View row) {
		return ((TextView) row.findViewById(R.id.mainTitle)).getText().toString();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static <T extends View> T find(View v, Class<T> type) {
		// Depth-first search through the view tree. It returns the first view of the type in
		// pre-order, or null when there is none.
		if (type.isInstance(v)) {
			return type.cast(v);
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T t = find(((ViewGroup) v).getChildAt(i), type);
				if (t != null) {
					return t;
				}
			}
		}
		return null;
	}
}
