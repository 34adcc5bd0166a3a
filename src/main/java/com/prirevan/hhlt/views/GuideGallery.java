/*
 * Extends the platform Gallery so that a swipe always moves by exactly one picture, and so that
 * the first selection lands on a position that maps to the first image of the wrapped list.
 * setImageActivity must be called before setAdapter, because setAdapter reads the activity's urls
 * list size to choose the starting position. With no activity, or an empty list, the gallery keeps
 * its default selection.
 */
package com.prirevan.hhlt.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Gallery;
import android.widget.SpinnerAdapter;

/**
 * The endless picture gallery of PoiImgPlayActivity. Its adapter (ImageAdapter) has
 * Integer.MAX_VALUE positions that wrap around the image list, and the gallery starts in the
 * middle of them, on a position showing the first image, so it can be swiped either way without
 * reaching an end. A fling moves exactly one picture.
 */
@SuppressWarnings("deprecation")
public class GuideGallery extends Gallery {

	/**
	 * Source of the image count, which only setAdapter reads.
	 */
	private PoiImgPlayActivity mImageActivity;

	public GuideGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** The activity whose urls list the adapter wraps around. Set it before setAdapter. */
	public void setImageActivity(PoiImgPlayActivity imageActivity) {
		mImageActivity = imageActivity;
	}

	@Override
	public void setAdapter(SpinnerAdapter adapter) {
		super.setAdapter(adapter);
		int size = mImageActivity == null ? 0 : mImageActivity.urls.size();
		if (size > 0) {
			// The middle position rounded down to a multiple of the list size, so that
			// position % size is 0: for example, with 3 images, 1073741823 becomes 1073741821.
			int middle = Integer.MAX_VALUE / 2;
			setSelection(middle - middle % size);
		}
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// A swipe to the right shows the previous picture, one to the left the next one.
		int keyCode = velocityX > 0 ? KeyEvent.KEYCODE_DPAD_LEFT : KeyEvent.KEYCODE_DPAD_RIGHT;
		// The fling's velocity is replaced by a simulated d-pad press, which the Gallery handles
		// by moving the selection one item, so a fast swipe never scrolls across several pictures.
		onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		// Returning true reports the fling as consumed.
		return true;
	}
}
