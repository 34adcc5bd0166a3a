/*
 * Collects helpers that several activities share. Radio and check grids are SimpleAdapters whose
 * item maps store the state as a drawable id under KEY_RADIO_IMG; changeButtonCheckState,
 * selectRadioButton and selectedCheckBox swap that id and redraw, so the image is the only record
 * of what is checked. Menus are AlertDialogs over WithImageMenuAdapter, and the clicked position
 * indexes the list the caller built. Route actions call the server through RestGetAnswerTask and
 * then reload route lists. asyncLoadFriendExts reads the database and the server on the calling
 * thread.
 */
package com.prirevan.hhlt.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.prirevan.hhlt.R;
import com.prirevan.hhlt.data.ActionType;
import com.prirevan.hhlt.data.DBHelper;
import com.prirevan.hhlt.data.ShareSecurityLevel;
import com.prirevan.hhlt.data.UserHelper;
import com.prirevan.hhlt.models.MFriendExt;
import com.prirevan.hhlt.models.MPoi;
import com.prirevan.hhlt.models.MPoiUploadImg;
import com.prirevan.hhlt.models.MRoute;
import com.prirevan.hhlt.models.MUser;
import com.prirevan.hhlt.views.BaiduMapActivity;
import com.prirevan.hhlt.views.ConcernShareActivity;
import com.prirevan.hhlt.views.LoginActivity;
import com.prirevan.hhlt.views.RouteActivity;

import org.json.JSONException;

import java.lang.reflect.Field;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Shared view helpers: toasts, radio/check grids, menus and dialogs, and the screen starters that
 * several activities use.
 */
public class ViewUtils {
	/** Key of the radio/check image in the items of the radio adapters. */
	private static final String KEY_RADIO_IMG = "itemRadioImg";
	/** Key of the text in the items of the radio adapters. */
	private static final String KEY_RADIO_TEXT = "itemRadioText";
	/** Key of the icon in the items of getRadioButtonWithIconAdapter. */
	private static final String KEY_RADIO_ICON = "itemRadioIcon";

	/**
	 * A menu entry: an icon, its text and an optional value (for example a category id).
	 */
	public static class ImageWithText {
		private int imgResId;
		private String imgText;
		/**
		 * val stays 0 when the two-argument constructor is used.
		 */
		private int val;

		public ImageWithText(int imgResId, String imgText) {
			this.imgResId = imgResId;
			this.imgText = imgText;
		}

		public ImageWithText(int imgResId, String imgText, int val) {
			this(imgResId, imgText);
			this.val = val;
		}

		public int getImgResId() {
			return imgResId;
		}

		public String getImgText() {
			return imgText;
		}

		public int getVal() {
			return val;
		}
	}

	/**
	 * Menu adapter for AlertDialog.Builder.setAdapter: each row (layout item_menu) shows the
	 * entry's icon and text, and the clicked position indexes the list.
	 */
	public static class WithImageMenuAdapter extends BaseAdapter {
		private List<ImageWithText> mItems;
		private LayoutInflater mInflater;

		public WithImageMenuAdapter(List<ImageWithText> items, Context context) {
			mItems = items;
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			// A null list counts as empty, so the dialog shows no rows.
			return mItems == null ? 0 : mItems.size();
		}

		@Override
		public Object getItem(int position) {
			return mItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row is refilled below. Inflating with a null parent ignores the layout
			// params of the row's root.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.item_menu, null);
			}
			ImageWithText item = mItems.get(position);
			((ImageView) convertView.findViewById(R.id.item_image)).setImageResource(item.getImgResId());
			((TextView) convertView.findViewById(R.id.item_text)).setText(item.getImgText());
			return convertView;
		}
	}

	//
	// 提示
	//

	public static void toastShowShort(Context context, CharSequence text) {
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}

	public static void toastShowShort(Context context, int resId) {
		Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
	}

	//
	// 单选/多选表格
	//

	/**
	 * 单选Adapter: every item starts with the given radio image; layout item_radiobutton.
	 */
	public static SimpleAdapter getRadioButtonAdapter(int radioResId, String[] titles, Context context) {
		List<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
		for (String title : titles) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			// The value is a drawable id. SimpleAdapter shows an Integer bound to an ImageView as
			// that resource, and the selection helpers later swap it for btn_radio_on or
			// btn_radio_off.
			map.put(KEY_RADIO_IMG, radioResId);
			map.put(KEY_RADIO_TEXT, title);
			list.add(map);
		}
		// The key and view-id arrays pair by index: KEY_RADIO_IMG fills item_radioimg and
		// KEY_RADIO_TEXT fills item_radiotext, so item_radiobutton must contain both ids.
		return new SimpleAdapter(context, list, R.layout.item_radiobutton, new String[] { KEY_RADIO_IMG,
				KEY_RADIO_TEXT }, new int[] { R.id.item_radioimg, R.id.item_radiotext });
	}

	public static SimpleAdapter getRadioButtonAdapter(Context context, int radioResId, String[] titles) {
		return getRadioButtonAdapter(radioResId, titles, context);
	}

	public static SimpleAdapter getRadioButtonAdapter(Context context, int radioResId, List<String> titles) {
		// The list is copied into an array, so later changes to it do not reach the adapter.
		return getRadioButtonAdapter(radioResId, titles.toArray(new String[titles.size()]), context);
	}

	/**
	 * 单选Adapter with an icon between the radio image and the text; layout item_radiobutton3.
	 */
	public static SimpleAdapter getRadioButtonWithIconAdapter(int radioResId, ArrayList<ImageWithText> items,
			Context context) {
		List<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
		for (ImageWithText item : items) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put(KEY_RADIO_IMG, radioResId);
			map.put(KEY_RADIO_ICON, item.getImgResId());
			map.put(KEY_RADIO_TEXT, item.getImgText());
			list.add(map);
		}
		// Three key/view pairs, matched by index; item_radiobutton3 must contain all three ids.
		return new SimpleAdapter(context, list, R.layout.item_radiobutton3, new String[] { KEY_RADIO_IMG,
				KEY_RADIO_ICON, KEY_RADIO_TEXT }, new int[] { R.id.item_radioimg, R.id.item_radioicon,
				R.id.item_radiotext });
	}

	/**
	 * Share levels of a device. The position of each item is the ShareSecurityLevel id:
	 * OnlyMyself, OnlyFriend, AllUser and, when includeFullPublic, FullPublic.
	 */
	public static SimpleAdapter getDeviceShareLevelAdatper(Context context, boolean includeFullPublic) {
		ArrayList<ImageWithText> items = new ArrayList<ImageWithText>();
		// FullPublic is appended last, so positions 0 to 2 mean the same level in both variants.
		ShareSecurityLevel[] levels = includeFullPublic ? new ShareSecurityLevel[] { ShareSecurityLevel.OnlyMyself,
				ShareSecurityLevel.OnlyFriend, ShareSecurityLevel.AllUser, ShareSecurityLevel.FullPublic }
				: new ShareSecurityLevel[] { ShareSecurityLevel.OnlyMyself, ShareSecurityLevel.OnlyFriend,
						ShareSecurityLevel.AllUser };
		for (ShareSecurityLevel level : levels) {
			items.add(new ImageWithText(level.getTerminalIconResId(), level.getTitle()));
		}
		// Every item starts unchecked.
		return getRadioButtonWithIconAdapter(R.drawable.btn_radio_off, items, context);
	}

	/**
	 * Sets the radio image of one item on or off and redraws the grid.
	 */
	@SuppressWarnings("unchecked")
	public static void changeButtonCheckState(SimpleAdapter adapter, int position, boolean checked) {
		// getItem of a SimpleAdapter returns the map from its data list, so this put changes the
		// backing data and survives redraws.
		Map<String, Object> item = (Map<String, Object>) adapter.getItem(position);
		item.put(KEY_RADIO_IMG, checked ? R.drawable.btn_radio_on : R.drawable.btn_radio_off);
		adapter.notifyDataSetChanged();
	}

	/**
	 * Checks the item at position and unchecks all the others.
	 */
	@SuppressWarnings("unchecked")
	public static void selectRadioButton(BaseAdapter adapter, int position) {
		for (int i = 0; i < adapter.getCount(); i++) {
			Map<String, Object> item = (Map<String, Object>) adapter.getItem(i);
			// A position outside the list, such as -1, leaves every item unchecked.
			item.put(KEY_RADIO_IMG, i == position ? R.drawable.btn_radio_on : R.drawable.btn_radio_off);
		}
		adapter.notifyDataSetChanged();
	}

	/**
	 * Toggles the check image of one item.
	 * 
	 * @return true when the item is checked afterwards
	 */
	@SuppressWarnings("unchecked")
	public static boolean selectedCheckBox(SimpleAdapter adapter, int position) {
		Map<String, Object> item = (Map<String, Object>) adapter.getItem(position);
		// Any image other than btn_radio_on counts as unchecked, so an item that starts with a
		// different image becomes checked on its first toggle.
		boolean checked = !Integer.valueOf(R.drawable.btn_radio_on).equals(item.get(KEY_RADIO_IMG));
		// Writes through changeButtonCheckState, which also redraws the grid.
		changeButtonCheckState(adapter, position, checked);
		return checked;
	}

	//
	// 任务与视图状态
	//

	/**
	 * True when the task is null or finished, so a new one may start.
	 */
	public static boolean isAsyncTaskCompleted(AsyncTask<?, ?, ?> task) {
		// A task that is still PENDING (created but not started) or RUNNING counts as not
		// completed.
		return task == null || task.getStatus() == AsyncTask.Status.FINISHED;
	}

	/**
	 * Like isAsyncTaskCompleted(task); while the task still runs, toasts msg unless it is null.
	 */
	public static boolean isAsyncTaskCompleted(Context context, AsyncTask<?, ?, ?> task, String msg) {
		if (isAsyncTaskCompleted(task)) {
			return true;
		}
		if (msg != null) {
			toastShowShort(context, msg);
		}
		return false;
	}

	/**
	 * Shows or hides target and sets the arrow of the clicked title. The title remembers its
	 * target (as its tag), so that setTitleExpanded can show it again.
	 */
	public static void onViewToggleClick(View target, View clickedTitle) {
		// INVISIBLE also counts as hidden, so a click on an INVISIBLE target shows it. Hiding uses
		// GONE, which collapses the target's space.
		boolean expand = target.getVisibility() != View.VISIBLE;
		target.setVisibility(expand ? View.VISIBLE : View.GONE);
		// A tag that holds anything other than a View is kept, and setTitleExpanded then cannot
		// find the target.
		if (clickedTitle.getTag() == null || clickedTitle.getTag() instanceof View) {
			clickedTitle.setTag(target);
		}
		if (clickedTitle instanceof TextView) {
			setTitleArrow((TextView) clickedTitle, expand);
		}
	}

	/**
	 * Puts the title in the expanded state, showing the view it toggles.
	 */
	public static void setTitleExpanded(TextView title) {
		if (title.getTag() instanceof View) {
			((View) title.getTag()).setVisibility(View.VISIBLE);
		}
		setTitleArrow(title, true);
	}

	/** The arrow is the right drawable of the title; the other drawables stay. */
	private static void setTitleArrow(TextView title, boolean expanded) {
		Drawable[] drawables = title.getCompoundDrawables();
		// btn_collapse shows while the target is expanded, btn_expand while it is collapsed.
		Drawable arrow = title.getResources().getDrawable(expanded ? R.drawable.btn_collapse : R.drawable.btn_expand);
		// getCompoundDrawables returns left, top, right and bottom, so only index 2 is replaced.
		title.setCompoundDrawablesWithIntrinsicBounds(drawables[0], drawables[1], arrow, drawables[3]);
	}

	/**
	 * Adjusts the height of a list inside a scroll view so that all its rows show.
	 * 
	 * @param withDividers also count the dividers between rows
	 */
	public static void setListViewHeightBasedOnChildren(ListView listView, boolean withDividers) {
		ListAdapter adapter = listView.getAdapter();
		if (adapter == null) {
			return;
		}
		int totalHeight = 0;
		for (int i = 0; i < adapter.getCount(); i++) {
			// Each row is built fresh, with no convertView, and measure(0, 0) passes UNSPECIFIED
			// specs, so the row takes its natural height.
			View item = adapter.getView(i, null, listView);
			item.measure(0, 0);
			totalHeight += item.getMeasuredHeight();
		}
		if (withDividers && adapter.getCount() > 0) {
			// Dividers sit only between rows. Example: 3 rows of 50 pixels with 2-pixel dividers
			// give 150 + 4 = 154.
			totalHeight += listView.getDividerHeight() * (adapter.getCount() - 1);
		}
		ViewGroup.LayoutParams params = listView.getLayoutParams();
		// The list must already have layout params, so call this after the list is in a layout and
		// its adapter is set.
		params.height = totalHeight;
		listView.setLayoutParams(params);
	}

	public static DisplayMetrics getDisplayMetrics(Activity activity) {
		DisplayMetrics metrics = new DisplayMetrics();
		// Fills a new object with the metrics of the default display on every call.
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		return metrics;
	}

	//
	// 对话框
	//

	/**
	 * With false the dialog stays open after a button click; true lets it close again.
	 */
	public static void setDialogShowing(DialogInterface dialog, boolean showing) {
		try {
			// mShowing is a private field of Dialog, reached by reflection. When it cannot be
			// found or set, the error is logged and the dialog closes as usual.
			Field field = Dialog.class.getDeclaredField("mShowing");
			field.setAccessible(true);
			// The dialog closes only when it believes it is showing.
			field.set(dialog, showing);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static AlertDialog.Builder genOkCancelAlertDialogBuilder(DialogInterface.OnClickListener okListener,
			DialogInterface.OnClickListener cancelListener, Context context) {
		// The builder is returned unshown, so callers can add a title, message or view first.
		return new AlertDialog.Builder(context).setPositiveButton(android.R.string.ok, okListener)
				.setNegativeButton(android.R.string.cancel, cancelListener);
	}

	public static AlertDialog.Builder genAlertDialogBuilder(DialogInterface.OnClickListener positiveListener,
			DialogInterface.OnClickListener negativeListener, Context context, int positiveTextResId,
			int negativeTextResId) {
		return new AlertDialog.Builder(context).setPositiveButton(positiveTextResId, positiveListener)
				.setNegativeButton(negativeTextResId, negativeListener);
	}

	public static AlertDialog.Builder genAlertDialogBuilder(DialogInterface.OnClickListener positiveListener,
			DialogInterface.OnClickListener negativeListener, Context context, String positiveText,
			String negativeText) {
		return new AlertDialog.Builder(context).setPositiveButton(positiveText, positiveListener)
				.setNegativeButton(negativeText, negativeListener);
	}

	public static void showOkCancelAlertDialog(DialogInterface.OnClickListener okListener,
			DialogInterface.OnClickListener cancelListener, Context context, String message) {
		// The title defaults to the R.string.prompt text.
		showOkCancelAlertDialog(okListener, cancelListener, context, message, context.getString(R.string.prompt));
	}

	public static void showOkCancelAlertDialog(DialogInterface.OnClickListener okListener,
			DialogInterface.OnClickListener cancelListener, Context context, String message, String title) {
		genOkCancelAlertDialogBuilder(okListener, cancelListener, context).setTitle(title).setMessage(message)
				.show();
	}

	/**
	 * A menu of icons and texts; which indexes items.
	 */
	public static void showImageTextDialogMenu(Activity activity, ArrayList<ImageWithText> items,
			DialogInterface.OnClickListener listener) {
		// The negative button has no listener and only closes the menu. The which value passed to
		// the listener is the row position.
		new AlertDialog.Builder(activity).setTitle("选择")
				.setAdapter(new WithImageMenuAdapter(items, activity), listener).setNegativeButton("取消", null)
				.show();
	}

	/**
	 * Menu: 0 关注, 1 复制.
	 */
	public static void showCopyConcernMenu(Activity activity, DialogInterface.OnClickListener listener) {
		ArrayList<ImageWithText> items = new ArrayList<ImageWithText>();
		items.add(new ImageWithText(R.drawable.menu_icon_concern, activity.getString(R.string.menu_concern)));
		items.add(new ImageWithText(R.drawable.menu_icon_copyfriend, activity.getString(R.string.menu_copy)));
		showImageTextDialogMenu(activity, items, listener);
	}

	/**
	 * Share menu: 0 好友, 1 短信, 2 二维码, 3 新浪微博, 4 腾讯微博.
	 */
	public static void showShareMenuDialog(Activity activity, DialogInterface.OnClickListener listener) {
		ArrayList<ImageWithText> items = new ArrayList<ImageWithText>();
		// The order of these adds fixes the positions the listener receives. Entries 3 and 4 are
		// the two microblog services.
		items.add(new ImageWithText(R.drawable.menu_icon_share, "分享给好友"));
		items.add(new ImageWithText(R.drawable.menu_icon_sms, "短信分享"));
		items.add(new ImageWithText(R.drawable.menu_icon_qrcode, "二维码分享"));
		items.add(new ImageWithText(R.drawable.menu_icon_sinaweibo, "新浪微博"));
		items.add(new ImageWithText(R.drawable.menu_icon_tencentweibo, "腾讯微博"));
		// Uses its own title, but the same adapter and cancel button as showImageTextDialogMenu.
		new AlertDialog.Builder(activity).setTitle(R.string.menu_share)
				.setAdapter(new WithImageMenuAdapter(items, activity), listener).setNegativeButton("取消", null)
				.show();
	}

	/**
	 * Menu: 0 保存为地址点, 1 保存为轨迹 (texts from R.array.save_poi_track).
	 */
	public static void showSaveLocation(Activity activity, DialogInterface.OnClickListener listener) {
		// The array resource needs at least two entries; its first two texts label the POI item
		// and the track item.
		String[] texts = activity.getResources().getStringArray(R.array.save_poi_track);
		ArrayList<ImageWithText> items = new ArrayList<ImageWithText>();
		items.add(new ImageWithText(R.drawable.menu_icon_addpoi, texts[0]));
		items.add(new ImageWithText(R.drawable.menu_icon_track, texts[1]));
		new AlertDialog.Builder(activity).setTitle(R.string.save_location)
				.setAdapter(new WithImageMenuAdapter(items, activity), listener).setNegativeButton("取消", null)
				.show();
	}

	public static void showAboutDialog(Activity activity) {
		new AlertDialog.Builder(activity).setTitle(R.string.menu_about).setMessage(R.string.menu_about_context)
				.setPositiveButton(android.R.string.ok, null).show();
	}

	public static void showPrivateDialog(Activity activity) {
		new AlertDialog.Builder(activity).setTitle(R.string.menu_private)
				.setMessage(R.string.menu_private_context).setPositiveButton(android.R.string.ok, null).show();
	}

	/**
	 * Asks the user to log in and opens the login screen. Without an Activity to host the
	 * question, the login screen opens at once.
	 */
	public static void showLogin(final Context context) {
		if (context instanceof Activity) {
			new AlertDialog.Builder(context).setTitle(R.string.prompt).setMessage("您还没有登录，是否现在登录？")
					.setPositiveButton(R.string.menu_login, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The login screen opens only from the positive button; 取消 just closes
							// the dialog.
							ActivityHelper.startLoginActivity(context);
						}
					}).setNegativeButton("取消", null).show();
		} else {
			Intent intent = new Intent(context, LoginActivity.class);
			// Starting an activity from a context that is not an Activity requires
			// FLAG_ACTIVITY_NEW_TASK.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}
	}

	//
	// 首页与欢迎页
	//

	/**
	 * Fills the home title: the user's nickname with the online state, and the avatar.
	 */
	public static void setWelcomeTitle(Activity activity, ImageView avatar) {
		// The title text is set first, even when avatar is null.
		setWelcomeTitle(activity);
		if (avatar != null) {
			// A positive user id means someone is logged in; otherwise the default avatar is
			// shown.
			if (UserHelper.getLoginedUserId(activity) > 0) {
				MUser user = UserHelper.getUserInfo(activity);
				ImageUtil.setUserAvatar(avatar, user.getUserAvatar(), user.getIsCustomAvatar());
			} else {
				avatar.setImageResource(R.drawable.userdefault);
			}
		}
	}

	/**
	 * Updates the home title text only (nickname and online state).
	 */
	public static void setWelcomeTitle(Activity activity) {
		TextView txtWelcome = (TextView) activity.findViewById(R.id.txt_welcome);
		// Layouts without txt_welcome are left alone, so any activity can call this.
		if (txtWelcome == null) {
			return;
		}
		if (UserHelper.getLoginedUserId(activity) > 0) {
			txtWelcome.setText(UserHelper.getUserInfo(activity).getUserNickName() + " ["
					+ UserHelper.getLoginState(activity) + "]");
		} else {
			txtWelcome.setText("游客 [点击登录]");
		}
	}

	public static void setVersionText(TextView textView, Activity activity) {
		try {
			String versionName = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
			// The manifest versionName gets a "v" prefix. When the lookup fails, the text is left
			// unchanged.
			textView.setText("v" + versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	//
	// 日期
	//

	/**
	 * "yyyy-MM-dd HH:mm:ss" → "今天 HH:mm", "昨天 HH:mm" or "yyyy-MM-dd HH:mm". Text that does
	 * not parse is returned as it is.
	 */
	public static String getFormatDateTime(String time) {
		try {
			// parse ignores text after the seconds. Text that does not match throws
			// ParseException, and the input is then returned unchanged.
			Date date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(time);
			return getDayText(date) + " " + new SimpleDateFormat("HH:mm").format(date);
		} catch (ParseException e) {
			return time;
		}
	}

	/**
	 * "yyyy-MM-dd HH:mm:ss" → the day: "今天", "昨天" or "yyyy-MM-dd". Text that does not parse is
	 * returned as it is.
	 */
	public static String getFormatDateTimeToDay(String time) {
		try {
			// Parses the same way as getFormatDateTime, but returns no time part.
			return getDayText(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(time));
		} catch (ParseException e) {
			return time;
		}
	}

	private static String getDayText(Date date) {
		SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd");
		String day = dayFormat.format(date);
		Calendar calendar = Calendar.getInstance();
		// Days are compared as yyyy-MM-dd strings in the local time zone, so "今天" means the same
		// calendar day, not the last 24 hours. A time at 23:50 on the previous day shows as "昨天
		// 23:50".
		if (day.equals(dayFormat.format(calendar.getTime()))) {
			return "今天";
		}
		// Calendar.add handles month and year boundaries, so on the first of a month this finds
		// the last day of the previous month.
		calendar.add(Calendar.DAY_OF_MONTH, -1);
		if (day.equals(dayFormat.format(calendar.getTime()))) {
			return "昨天";
		}
		// Older days, and days in the future, fall back to the plain date.
		return day;
	}

	//
	// 短信
	//

	/** Opens the SMS composer with the body. */
	public static void sendSms(Context context, String body) {
		// "smsto:" with no number lets the user pick the recipient in the messaging app.
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"));
		intent.putExtra("sms_body", body);
		if (!(context instanceof Activity)) {
			// Needed because a context that is not an Activity has no task to start the composer
			// into.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}

	//
	// 好友
	//

	/**
	 * Fills out with the user's friends; runs in doInBackground. With loadCache the local copy is
	 * read, and the server is asked only when that copy is empty. A server list replaces the
	 * local copy.
	 * 
	 * @return the number of friends loaded
	 */
	public static int asyncLoadFriendExts(Context context, boolean loadCache, List<MFriendExt> out) {
		// out is cleared first, so on every path it holds only what this call loads.
		out.clear();
		DBHelper db = DBHelper.getInstance(context);
		if (loadCache) {
			out.addAll(db.getFriendExts());
		}
		// The server is asked when the cache is skipped or comes back empty, and only for a
		// logged-in user (id above 0).
		if (!loadCache || out.isEmpty()) {
			int userId = UserHelper.getLoginedUserId(context);
			if (userId > 0) {
				// This call blocks on the network on the calling thread, which is why the method
				// belongs in doInBackground.
				String json = new RestHelper(context).getRestGetResult("UserService/GetFriends/" + userId);
				if (!UtilTools.isNullOrEmpty(json)) {
					// Invalid JSON leaves out as it was before the request: the cached friends, or
					// empty when the cache was skipped.
					try {
						List<MFriendExt> friends = JsonHelper.parseList(json, MFriendExt.class);
						// out is cleared again so the server list replaces the cached entries
						// added above rather than joining them.
						out.clear();
						out.addAll(friends);
						db.addFriendExts(friends);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return out.size();
	}

	//
	// 路线
	//

	/**
	 * Follows a route: GET RouteService/AddRouteConcern/{routeId}/{userId}. The reply is an int:
	 * >0 success (the followed routes are reloaded), 0 failure, -1 already followed.
	 */
	public static void sendRouteConcern(final Activity activity, int routeId) {
		// When UserHelper.checkLogin fails nothing is sent, so the user id read below always comes
		// after a passed check.
		if (!UserHelper.checkLogin(activity)) {
			return;
		}
		final String actionName = "关注路线";
		String serviceUrl = "RouteService/AddRouteConcern/" + routeId + "/" + UserHelper.getLoginedUserId(activity);
		// actionName is passed to the task and reused in the duplicate toast. A reply of 0 gets no
		// handling in this override.
		new RestGetAnswerTask(activity, serviceUrl, actionName) {
			@Override
			protected void onExecuted(int result) {
				if (result > 0) {
					// Reloads the route list kept under RouteActivity.ROUTE_CONCERN.
					BroadcastManager.syncRouteList(activity, RouteActivity.ROUTE_CONCERN, false);
				} else if (result == -1) {
					toastShowShort(activity, actionName + "已存在");
				}
			}
		}.execute();
	}

	/**
	 * Copies a route to the user: GET RouteService/CopyRoute/{routeId}/{userId}. The reply is an
	 * int: >0 success (the owned routes are reloaded), 0 failure, -1 already copied.
	 */
	public static void sendRouteClone(final Activity activity, int routeId) {
		if (!UserHelper.checkLogin(activity)) {
			return;
		}
		final String actionName = "复制路线";
		String serviceUrl = "RouteService/CopyRoute/" + routeId + "/" + UserHelper.getLoginedUserId(activity);
		new RestGetAnswerTask(activity, serviceUrl, actionName) {
			@Override
			protected void onExecuted(int result) {
				if (result > 0) {
					// A copy becomes a route the user owns, so the ROUTE_OWNED list is the one
					// reloaded.
					BroadcastManager.syncRouteList(activity, RouteActivity.ROUTE_OWNED, false);
				} else if (result == -1) {
					toastShowShort(activity, actionName + "已存在");
				}
			}
		}.execute();
	}

	/** Opens the friend/user picker to share the route with. */
	public static void showRouteShare(Activity activity, MRoute route) {
		Intent intent = new Intent(activity, ConcernShareActivity.class);
		// The started activity finds extras only by these key strings, so a key or value type
		// changed here must change there too.
		intent.putExtra("Action", ActionType.RouteShare);
		intent.putExtra("RelatedId", route.getRouteId());
		intent.putExtra("RelatedName", route.getRouteName());
		activity.startActivity(intent);
	}

	/** Shows the route on the map, with the avatar that the route carries. */
	public static void showRouteOnMap(Activity activity, MRoute route) {
		Intent intent = new Intent(activity, BaiduMapActivity.class);
		intent.putExtra("MapType", BaiduMapActivity.MAP_TYPE_ROUTE);
		// putExtra accepts the MRoute only because it is Serializable or Parcelable. The avatar
		// fields travel separately as plain extras.
		intent.putExtra("Route", route);
		intent.putExtra("UserAvatar", route.getUserAvatar());
		intent.putExtra("IsCustomAvatar", route.getIsCustomAvatar());
		activity.startActivity(intent);
	}

	/** Route detail dialog (layout route_detail). */
	public static void showRouteDetail(Activity activity, MRoute route) {
		View view = LayoutInflater.from(activity).inflate(R.layout.route_detail, null);
		// Each field goes through setText, so null model values show as empty text.
		setText(view, R.id.routeDetail_routeName, route.getRouteName());
		setText(view, R.id.routeDetail_creatorName, route.getCreatorName());
		setText(view, R.id.routeDetail_originName, route.getOriginName());
		setText(view, R.id.routeDetail_destinationName, route.getDestinationName());
		// A route without a share level shows empty text instead of failing on getTitle.
		setText(view, R.id.routeDetail_shareLevel, route.getShareLevel() == null ? "" : route.getShareLevel()
				.getTitle());
		setText(view, R.id.routeDetail_createTime, route.getCreateTime());
		setText(view, R.id.routeDetail_description, route.getDescription());
		String trackInfo = route.getOriginTrackInfo();
		// When the route has no track info, the whole origin-track panel is hidden, not just its
		// text.
		if (UtilTools.isNullOrEmpty(trackInfo)) {
			view.findViewById(R.id.routeDetail_originTrackInfoPanel).setVisibility(View.GONE);
		} else {
			setText(view, R.id.routeDetail_originTrackInfo, trackInfo);
		}
		new AlertDialog.Builder(activity).setTitle("路线详细信息").setView(view)
				.setPositiveButton(android.R.string.ok, null).show();
	}

	/**
	 * The id must name a TextView inside parent, and a null text is shown as "".
	 */
	private static void setText(View parent, int id, String text) {
		((TextView) parent.findViewById(id)).setText(text == null ? "" : text);
	}

	//
	// 图片
	//

	/** Loads the photos of the POI and opens the player. */
	public static void startPhotoShowActivity(Activity activity, MPoi poi) {
		// LoadImgTask gets the Poi type together with the creator id, POI id and name, so it knows
		// which kind of item the photos belong to.
		new LoadImgTask(activity, MPoiUploadImg.MarkerOrUploadImgType.Poi, poi.getCreatorId(), poi.getPoiId(),
				poi.getPoiName()).execute();
	}

	/** Loads the photos of the route and opens the player. */
	public static void startPhotoShowActivity(Activity activity, MRoute route) {
		new LoadImgTask(activity, MPoiUploadImg.MarkerOrUploadImgType.Route, route.getCreatorId(),
				route.getRouteId(), route.getRouteName()).execute();
	}
}
