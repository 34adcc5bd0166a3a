/*
 * Plays the default notification sound by posting an otherwise empty notification with id 1, so
 * each call replaces the earlier one.
 */
package com.prirevan.hhlt.common;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.media.RingtoneManager;

public class VoiceUtils {
	
	public static void PlaySound(Context context){
		NotificationManager manger = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		    Notification n = new Notification();
		    n.sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		    manger.notify(1, n);
	} 
}
