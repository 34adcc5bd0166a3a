/*
 * Maps app values such as angles, battery levels, shape and marker indexes, and icon paths to
 * drawable resources. Most methods return compile-time R ids. getAngleMarker and
 * getDrawableResource instead resolve a drawable by name at run time through getIdentifier and
 * return null when none exists. getTerminalIconByOffline greys out the icon of an offline
 * terminal.
 */
package com.prirevan.hhlt.common;

import android.content.Context;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;

import com.prirevan.hhlt.R;

public class ResourceUtils {
	public static Drawable getAngleMarker(Context context, int angle) {
		String resourceId = "icon_direction_";
		// Rounds the angle down to a multiple of ten for the name, e.g. 47 gives icon_direction_40
		// and 40 stays icon_direction_40; integer division truncates toward zero, so -47 gives
		// icon_direction_-40.
		if (angle%10 == 0)
		{
			resourceId += angle;
		}
		else
		{
			resourceId += (angle/10*10);
		}
		return ResourceUtils.getDrawableResource(context, resourceId);
	}
	
	public static int getBatteryIconResId(int battery) {
		int dayEnale;
		// Ranges: 0 and negatives use ele_0, 1–10 ele_10, 11–30 ele_20, 31–40 ele_40, 41–60
		// ele_60, 61–99 ele_80, exactly 100 ele_100, and above 100 ele_ing; e.g. 35 gives ele_40.
		if (battery == 0) {
			dayEnale = R.drawable.ele_0;
		} else if (battery <= 10 && battery > 0) {
			dayEnale = R.drawable.ele_10;
		} else if (battery <= 30 && battery > 10) {
			dayEnale = R.drawable.ele_20;
		} else if (battery <= 40 && battery > 30) {
			dayEnale = R.drawable.ele_40;
		} else if (battery <= 60 && battery > 40) {
			dayEnale = R.drawable.ele_60;
		} else if (battery < 100 && battery > 60) {
			dayEnale = R.drawable.ele_80;
		} else if (battery == 100) {
			dayEnale = R.drawable.ele_100;
		} else if (battery > 100) {
			dayEnale = R.drawable.ele_ing;
		} else {
			dayEnale = R.drawable.ele_0;
		}
		return dayEnale;
	}

	public static int getEnclosureIconResId(int shape)
	{
		int resId;
		// Shapes 0 to 2 have their own icon; any other value falls back to the shape 0 icon.
		switch (shape)
		{
		case 0:
			resId = R.drawable.icon_enclosure_shape0;
			break;
		case 1:
			resId = R.drawable.icon_enclosure_shape1;
			break;
		case 2:
			resId = R.drawable.icon_enclosure_shape2;
			break;
		default:
			resId = R.drawable.icon_enclosure_shape0;
			break;
		}
		
		return resId;
	}

	public static int getMarkerByIndex(int markerIndex) {
		int returnVal;
		// Indexes 0 to 9 map to the lettered markers a to j; any other index uses the plain
		// marker.
		switch (markerIndex) {
		case 0:
			returnVal = R.drawable.icon_marka;
			break;
		case 1:
			returnVal = R.drawable.icon_markb;
			break;
		case 2:
			returnVal = R.drawable.icon_markc;
			break;
		case 3:
			returnVal = R.drawable.icon_markd;
			break;
		case 4:
			returnVal = R.drawable.icon_marke;
			break;
		case 5:
			returnVal = R.drawable.icon_markf;
			break;
		case 6:
			returnVal = R.drawable.icon_markg;
			break;
		case 7:
			returnVal = R.drawable.icon_markh;
			break;
		case 8:
			returnVal = R.drawable.icon_marki;
			break;
		case 9:
			returnVal = R.drawable.icon_markj;
			break;
		default:
			returnVal = R.drawable.icon_mark;
			break;
		}

		return returnVal;
	}

	public static Drawable getDrawableResource(Context context,
			String resourceId) {
		int indentify = ResourceUtils.getDrawableResoureId(context, resourceId);
		// getIdentifier returns 0 for an unknown name, which here becomes a null drawable.
		return indentify > 0 ? context.getResources().getDrawable(indentify)
				: null;
	}

	public static int getDrawableResoureId(Context context, String resourceId) {
		// Builds a fully qualified "package:drawable/name" string, so the type and package
		// arguments can be null.
		return context.getResources().getIdentifier(
				context.getPackageName() + ":drawable/" + resourceId, null,
				null);
	}

	public static Drawable getTerminalIconByOffline(int iconResId,
			boolean online, Context context) {
		Drawable mDrawable = context.getResources().getDrawable(iconResId);
		if (!online) {
			// mutate gives this drawable its own state, so the grey filter does not spread to
			// other drawables loaded from the same resource.
			mDrawable.mutate();
			ColorMatrix cm = new ColorMatrix();
			// Zero saturation turns the icon greyscale.
			cm.setSaturation(0);
			ColorMatrixColorFilter cf = new ColorMatrixColorFilter(cm);
			mDrawable.setColorFilter(cf);
		}

		return mDrawable;
	}

	public static int getTerminalIconResId(String terminalIcon) {
		int resId = R.drawable.devicedefault;
		// Needs an exact path match; null, empty or unknown paths keep the default device icon.
		if (!UtilTools.isNullOrEmpty(terminalIcon)) {
			if (terminalIcon.equals("Avatar/DeviceHead01.png")) {
				resId = R.drawable.devicehead01;
			} else if (terminalIcon.equals("Avatar/DeviceHead02.png")) {
				resId = R.drawable.devicehead02;
			} else if (terminalIcon.equals("Avatar/DeviceHead03.png")) {
				resId = R.drawable.devicehead03;
			} else if (terminalIcon.equals("Avatar/DeviceHead04.png")) {
				resId = R.drawable.devicehead04;
			} else if (terminalIcon.equals("Avatar/DeviceHead05.png")) {
				resId = R.drawable.devicehead05;
			} else if (terminalIcon.equals("Avatar/DeviceHead06.png")) {
				resId = R.drawable.devicehead06;
			} else if (terminalIcon.equals("Avatar/DeviceHead07.png")) {
				resId = R.drawable.devicehead07;
			} else if (terminalIcon.equals("Avatar/DeviceHead08.png")) {
				resId = R.drawable.devicehead08;
			} else {
				resId = R.drawable.devicedefault;
			}
		}
		return resId;
	}

	public static int getUserAvatarResId(String userAvatar) {
		int resId = R.drawable.userdefault;
		// Each name must appear after index 0, so "Avatar/UserHead03.png" gives userhead03. A
		// string that starts with the name, or contains none of them, gets the default avatar.
		if (userAvatar.indexOf("UserDefault") > 0) {
			resId = R.drawable.userdefault;
		} else if (userAvatar.indexOf("UserHead01") > 0) {
			resId = R.drawable.userhead01;
		} else if (userAvatar.indexOf("UserHead02") > 0) {
			resId = R.drawable.userhead02;
		} else if (userAvatar.indexOf("UserHead03") > 0) {
			resId = R.drawable.userhead03;
		} else if (userAvatar.indexOf("UserHead04") > 0) {
			resId = R.drawable.userhead04;
		} else if (userAvatar.indexOf("UserHead05") > 0) {
			resId = R.drawable.userhead05;
		} else {
			resId = R.drawable.userdefault;
		}

		return resId;
	}
}
