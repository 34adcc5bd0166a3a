/*
 * Builds and stores bitmaps for the views: avatars with an optional "new" badge, rounded corners,
 * grey drawables, a photo stacked over a QR code, and pictures downsampled before upload. With the
 * badge, setUserAvatar fetches custom avatars through AsyncBitmapLoader and sends every result
 * through setAvatarWithNewIcon, which rounds the bitmap and hands it to genNewIconOnTopRight.
 * zoomBitmap and the public saveBitmap both write through the private saveBitmap, which creates
 * missing folders. GlobalPreferences.IMAGE_CACHE_POOL is the only shared state, and
 * resetGlobalPreferencesImgCache empties it.
 */
package com.prirevan.hhlt.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.prirevan.hhlt.R;
import com.prirevan.hhlt.common.net.AsyncBitmapLoader;
import com.prirevan.hhlt.data.GlobalPreferences;
import com.prirevan.hhlt.data.UserHelper;
import com.prirevan.hhlt.rest.HostServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

/**
 * Bitmap helpers: avatars, rounded corners, badges, scaling and saving.
 */
public class ImageUtil {
	/** Longest side of a picture written by zoomBitmap. */
	private static final int ZOOM_MAX_SIDE = 800;
	/** JPEG quality of a picture written by zoomBitmap. */
	private static final int ZOOM_QUALITY = 80;

	/**
	 * 设置用户头像: a custom avatar is downloaded from the web server, a system avatar comes
	 * from the resources.
	 */
	public static void setUserAvatar(ImageView imageView, String userAvatar, boolean isCustomAvatar) {
		UserHelper.setUserAvatar(imageView.getContext(), imageView, userAvatar, isCustomAvatar);
	}

	/**
	 * Like setUserAvatar(ImageView, String, boolean); with showNewIcon the avatar carries the
	 * "new" badge at its top right (the user's location was updated).
	 */
	public static void setUserAvatar(ImageView imageView, String userAvatar, boolean isCustomAvatar,
			boolean showNewIcon) {
		if (!showNewIcon) {
			setUserAvatar(imageView, userAvatar, isCustomAvatar);
			return;
		}
		final Context context = imageView.getContext();
		if (isCustomAvatar) {
			// Both the cache folder and the download URL come from the avatar string, which is
			// appended to the web server URL.
			String cachePath = UtilTools.getAppExternalPath() + "Images/UserAvatar/";
			String remotePath = HostServer.getWebServerURL() + userAvatar;
			// A non-null return is shown at once below. The callback shows a bitmap that arrives
			// later, and a null there falls back to the default avatar in setAvatarWithNewIcon.
			Bitmap bitmap = new AsyncBitmapLoader().loadBitmap(imageView, cachePath, remotePath,
					new AsyncBitmapLoader.ImageCallBack() {
						@Override
						public void imageLoad(ImageView imageView, Bitmap bitmap) {
							setAvatarWithNewIcon(context, imageView, bitmap);
						}
					});
			if (bitmap != null) {
				setAvatarWithNewIcon(context, imageView, bitmap);
			}
		} else {
			Drawable drawable = context.getResources().getDrawable(ResourceUtils.getUserAvatarResId(userAvatar));
			imageView.setImageBitmap(genNewIconOnTopRight(context, drawable, true));
		}
	}

	private static void setAvatarWithNewIcon(Context context, ImageView imageView, Bitmap bitmap) {
		Drawable drawable;
		if (bitmap == null) {
			drawable = context.getResources().getDrawable(R.drawable.userdefault);
		} else {
			// Downloaded avatars get 10-pixel rounded corners before the badge is drawn over them.
			// The resource-based avatars are not rounded.
			drawable = new BitmapDrawable(context.getResources(), getRoundedCornerBitmap(bitmap, 10.0f));
		}
		imageView.setImageBitmap(genNewIconOnTopRight(context, drawable, true));
	}

	/**
	 * Empties the in-memory image cache; the pool stays usable.
	 */
	public static void resetGlobalPreferencesImgCache() {
		// Creating the map when it is null lets later code put into the pool without its own null
		// check.
		if (GlobalPreferences.IMAGE_CACHE_POOL == null) {
			GlobalPreferences.IMAGE_CACHE_POOL = new HashMap<String, Bitmap>();
		} else {
			GlobalPreferences.IMAGE_CACHE_POOL.clear();
		}
	}

	/**
	 * Downloads and decodes a picture; blocks. Null on any failure.
	 */
	public static Bitmap getBitmapForUrl(String url) {
		Bitmap bitmap = null;
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			// The connect timeout is 5 s and the read timeout 10 s. A malformed URL is also an
			// IOException, so it gives null as well.
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(10000);
			conn.setDoInput(true);
			// Any status other than 200 leaves the bitmap null. Data that BitmapFactory cannot
			// decode also gives null.
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				InputStream is = conn.getInputStream();
				try {
					bitmap = BitmapFactory.decodeStream(is);
				} finally {
					is.close();
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
		return bitmap;
	}

	/**
	 * A copy of the bitmap with its corners rounded by radius pixels.
	 */
	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, float radius) {
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		paint.setAntiAlias(true);
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(Color.BLACK);
		canvas.drawRoundRect(new RectF(rect), radius, radius, paint);
		// SRC_IN keeps source pixels only where the black rounded rectangle was drawn, so the cut
		// corners stay transparent in the ARGB_8888 output. The input bitmap is not changed.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		return output;
	}

	/**
	 * Writes a JPEG copy of the picture at srcPath to destPath, scaled down so that its longest
	 * side is at most 800 pixels. With deleteSrc the source file is deleted afterwards.
	 */
	public static void zoomBitmap(String srcPath, String destPath, boolean deleteSrc) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// This first pass reads only the size and allocates no pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(srcPath, options);
		int longest = Math.max(options.outWidth, options.outHeight);
		int sampleSize = 1;
		// sampleSize doubles while one more halving would still leave at least 800 pixels.
		// Example: a 3264x2448 photo goes to 2 (1632), then to 4 (816), and stops before 8 (408);
		// decoding at 4 yields about 816x612.
		while (longest / (sampleSize * 2) >= ZOOM_MAX_SIDE) {
			sampleSize *= 2;
		}
		options = new BitmapFactory.Options();
		options.inSampleSize = sampleSize;
		Bitmap bitmap = BitmapFactory.decodeFile(srcPath, options);
		// A file that cannot be decoded ends here, and nothing is written or deleted.
		if (bitmap == null) {
			return;
		}
		longest = Math.max(bitmap.getWidth(), bitmap.getHeight());
		if (longest > ZOOM_MAX_SIDE) {
			// Continuing the example, 800/816 ≈ 0.98 scales 816x612 to 800x600. Pictures whose
			// longest side is already 800 or less skip this step.
			float scale = (float) ZOOM_MAX_SIDE / longest;
			Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale),
					Math.round(bitmap.getHeight() * scale), true);
			// createScaledBitmap can return the same object when the size does not change, and
			// that object must not be recycled while it is still in use.
			if (scaled != bitmap) {
				bitmap.recycle();
				bitmap = scaled;
			}
		}
		// The source is deleted only when the JPEG was written, so a failed save keeps the
		// original.
		if (saveBitmap(bitmap, destPath, Bitmap.CompressFormat.JPEG, ZOOM_QUALITY) && deleteSrc) {
			new File(srcPath).delete();
		}
		bitmap.recycle();
	}

	/**
	 * Draws the icon and, with showNewIcon, the "new" badge (R.drawable.icon_new) at its top
	 * right, no wider than half the icon.
	 */
	public static Bitmap genNewIconOnTopRight(Context context, Drawable icon, boolean showNewIcon) {
		int width = icon.getIntrinsicWidth();
		int height = icon.getIntrinsicHeight();
		Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		icon.setBounds(0, 0, width, height);
		icon.draw(canvas);
		if (showNewIcon) {
			Drawable badge = context.getResources().getDrawable(R.drawable.icon_new);
			int badgeWidth = badge.getIntrinsicWidth();
			int badgeHeight = badge.getIntrinsicHeight();
			// Example: an 80-pixel-wide icon and a 60x30 badge give a 40x20 badge at
			// (40,0)-(80,20). Multiplying before dividing keeps the height ratio in integer math.
			if (badgeWidth > width / 2) {
				badgeHeight = badgeHeight * (width / 2) / badgeWidth;
				badgeWidth = width / 2;
			}
			badge.setBounds(width - badgeWidth, 0, width, badgeHeight);
			badge.draw(canvas);
		}
		return output;
	}

	/**
	 * Shows the drawable in grey (saturation 0). The drawable is mutated first, so other
	 * drawables of the same resource keep their colours.
	 */
	public static void setGreyscaleEffect(Drawable drawable) {
		drawable.mutate();
		ColorMatrix cm = new ColorMatrix();
		cm.setSaturation(0);
		drawable.setColorFilter(new ColorMatrixColorFilter(cm));
	}

	/** The bitmap compressed as PNG. */
	public static byte[] getBitmapBytes(Bitmap bitmap) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
		return baos.toByteArray();
	}

	/**
	 * The photo above the QR code on a white background, both centred, as wide as the wider of
	 * the two.
	 */
	public static Bitmap montageBitmap(Bitmap photo, Bitmap qrCode) {
		int width = Math.max(photo.getWidth(), qrCode.getWidth());
		int height = photo.getHeight() + qrCode.getHeight();
		Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		canvas.drawColor(Color.WHITE);
		// Each bitmap is centred by half the width difference. Example: a 300x200 photo and a
		// 200x200 code give a 300x400 result, with the code drawn at x 50, y 200.
		canvas.drawBitmap(photo, (width - photo.getWidth()) / 2, 0, null);
		canvas.drawBitmap(qrCode, (width - qrCode.getWidth()) / 2, photo.getHeight(), null);
		return output;
	}

	/**
	 * Saves the bitmap to path, as PNG when the path ends in ".png" and as JPEG otherwise. The
	 * parent folder is created when missing.
	 * 
	 * @return true when the file was written
	 */
	public static boolean saveBitmap(Bitmap bitmap, String path) {
		// The extension test ignores case, so ".PNG" also selects PNG.
		Bitmap.CompressFormat format = path.toLowerCase().endsWith(".png") ? Bitmap.CompressFormat.PNG
				: Bitmap.CompressFormat.JPEG;
		return saveBitmap(bitmap, path, format, 100);
	}

	private static boolean saveBitmap(Bitmap bitmap, String path, Bitmap.CompressFormat format, int quality) {
		File file = new File(path);
		File parent = file.getParentFile();
		// When the folder cannot be made, opening the stream below throws FileNotFoundException,
		// which is an IOException, and false is returned.
		if (parent != null && !parent.exists()) {
			parent.mkdirs();
		}
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(file);
			// The result is compress's own success flag. The stream is closed in finally after
			// that value is taken, and a close error is only logged.
			return bitmap.compress(format, quality, fos);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
