/*
 * Draws a bitmap according to an ImageZoomState. onDraw first derives per-axis
 * screen-pixels-per-image-pixel factors from the state's zoom and the aspect quotient. It then
 * computes the bitmap rectangle that would fill the view around the pan point, clips that
 * rectangle to the bitmap, and draws it into the matching part of the view. The view observes its
 * state, so notifications from the touch listener invalidate it, and replacing the state
 * unregisters it from the old one.
 */
package com.prirevan.hhlt.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import java.util.Observable;
import java.util.Observer;

/**
 * Shows one image, zoomed and panned as its ImageZoomState says, and redraws whenever that state
 * notifies its observers. At zoom 1 the image fits the view with its aspect ratio kept.
 */
public class ImageZoomView extends View implements Observer {

	/**
	 * Bitmap filtering smooths the image when it is drawn scaled.
	 */
	private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	/**
	 * Both rectangles are reused on every draw, so onDraw allocates nothing.
	 */
	private final Rect mRectSrc = new Rect();
	private final Rect mRectDst = new Rect();
	private Bitmap mBitmap;
	private ImageZoomState mState;

	public ImageZoomView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** The image to show; null shows nothing. */
	public void setImage(Bitmap bitmap) {
		mBitmap = bitmap;
		invalidate();
	}

	public void setZoomState(ImageZoomState state) {
		if (mState != null) {
			mState.deleteObserver(this);
		}
		mState = state;
		mState.addObserver(this);
		invalidate();
	}

	/**
	 * The image's width/height ratio divided by the view's, or 1 while either size is unknown.
	 */
	public float getAspectQuotient() {
		if (mBitmap == null || getWidth() == 0 || getHeight() == 0) {
			return 1f;
		}
		return ((float) mBitmap.getWidth() / mBitmap.getHeight())
				/ ((float) getWidth() / getHeight());
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mBitmap == null || mState == null) {
			return;
		}
		final float aspectQuotient = getAspectQuotient();
		final int viewWidth = getWidth();
		final int viewHeight = getHeight();
		final int bitmapWidth = mBitmap.getWidth();
		final int bitmapHeight = mBitmap.getHeight();
		// Screen pixels per image pixel on each axis.
		final float zoomX = mState.getZoomX(aspectQuotient) * viewWidth / bitmapWidth;
		final float zoomY = mState.getZoomY(aspectQuotient) * viewHeight / bitmapHeight;

		// The part of the image that covers the whole view, centred on the pan point.
		mRectSrc.left = (int) (mState.getPanX() * bitmapWidth - viewWidth / (zoomX * 2));
		mRectSrc.top = (int) (mState.getPanY() * bitmapHeight - viewHeight / (zoomY * 2));
		mRectSrc.right = (int) (mRectSrc.left + viewWidth / zoomX);
		mRectSrc.bottom = (int) (mRectSrc.top + viewHeight / zoomY);
		mRectDst.set(0, 0, viewWidth, viewHeight);

		// Where that part runs past the image's edges, both rectangles are cut back, leaving the
		// rest of the view empty.
		if (mRectSrc.left < 0) {
			mRectDst.left += -mRectSrc.left * zoomX;
			mRectSrc.left = 0;
		}
		if (mRectSrc.right > bitmapWidth) {
			mRectDst.right -= (mRectSrc.right - bitmapWidth) * zoomX;
			mRectSrc.right = bitmapWidth;
		}
		// In the example, top -200 and bottom 600 are clipped to 0 and 400. The destination
		// shrinks to rows 100 to 300, which centres the image in a band.
		if (mRectSrc.top < 0) {
			mRectDst.top += -mRectSrc.top * zoomY;
			mRectSrc.top = 0;
		}
		if (mRectSrc.bottom > bitmapHeight) {
			mRectDst.bottom -= (mRectSrc.bottom - bitmapHeight) * zoomY;
			mRectSrc.bottom = bitmapHeight;
		}
		canvas.drawBitmap(mBitmap, mRectSrc, mRectDst, mPaint);
	}

	@Override
	public void update(Observable observable, Object data) {
		// Every change notification just schedules a redraw. onDraw reads the current state
		// itself.
		invalidate();
	}
}
