/*
 * Shows, replaces and clears status-bar notifications, each keyed by an int id through the system
 * NotificationManager.
 */
package com.prirevan.hhlt.common;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.prirevan.hhlt.R;

public class NotificationUtils {
	/**
	 * Cancels any notification with the same id before posting, so one id shows at most one entry.
	 * The title argument is only the ticker text; the visible title is always the app name. The id
	 * doubles as the PendingIntent request code, and FLAG_UPDATE_CURRENT refreshes that intent's
	 * extras, so each id opens its own intent.
	 */
	public static void showNotification(Context mContext, int icon, int id,
			String title, String text, Intent intent) {
		NotificationManager nos = (NotificationManager) mContext
				.getSystemService(Context.NOTIFICATION_SERVICE);
		nos.cancel(id);

		Notification mNotification = new Notification(icon, title,
				System.currentTimeMillis());

		// Tapping the entry removes it from the status bar.
		mNotification.flags = Notification.FLAG_AUTO_CANCEL;
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);
		PendingIntent contentIntent = PendingIntent.getActivity(mContext, id,
				intent, PendingIntent.FLAG_UPDATE_CURRENT);

		// 设置通知的事件消息
		CharSequence contentTitle = mContext.getString(R.string.app_name); // 通知栏标题
		CharSequence contentText = text; // 通知栏内容

		mNotification.setLatestEventInfo(mContext, contentTitle, contentText,
				contentIntent);

		nos.notify(id, mNotification);
	}

	public static void removeNotification(Context mContext, int id) {
		NotificationManager nos = (NotificationManager) mContext
				.getSystemService(Context.NOTIFICATION_SERVICE);
		nos.cancel(id);
	}

	public static void removeNotification(Context mContext) {
		NotificationManager nos = (NotificationManager) mContext
				.getSystemService(Context.NOTIFICATION_SERVICE);
		nos.cancelAll();
	}
}
