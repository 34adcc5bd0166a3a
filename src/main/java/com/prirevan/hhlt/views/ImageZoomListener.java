/*
 * Turns touch gestures on a view into changes of a shared ImageZoomState. Between events it
 * remembers only what each gesture needs: the last finger position for dragging and the last
 * finger distance for pinching. The setters only mark the state as changed, and the ACTION_MOVE
 * branch then calls notifyObservers, so the observing view redraws once per move. Until
 * setZoomState is called, onTouch returns false and leaves the touch to other handlers.
 */
package com.prirevan.hhlt.views;

import android.view.MotionEvent;
import android.view.View;

/**
 * Touch handling of an ImageZoomView: dragging one finger moves the image with the finger, and
 * pinching two fingers zooms by the change of their distance, between 1 (whole image) and 8.
 * Each move updates the ImageZoomState and notifies its observers.
 */
public class ImageZoomListener implements View.OnTouchListener {

	private static final float MIN_ZOOM = 1f;
	private static final float MAX_ZOOM = 8f;

	private ImageZoomState mState;
	/** Last position of the dragging finger. */
	private float mX;
	private float mY;
	/** Last distance between two pinching fingers, 0 while not pinching. */
	private float mDistance;

	public void setZoomState(ImageZoomState state) {
		mState = state;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (mState == null) {
			return false;
		}
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mX = event.getX();
			mY = event.getY();
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			// The distance is taken when the second finger lands. A pinch acts only while this
			// value is positive.
			mDistance = spacing(event);
			break;
		case MotionEvent.ACTION_POINTER_UP:
			// The drag goes on with the finger that stays down.
			mDistance = 0;
			// If finger 0 was lifted, dragging continues with finger 1; otherwise it continues
			// with finger 0.
			int index = event.getActionIndex() == 0 ? 1 : 0;
			mX = event.getX(index);
			mY = event.getY(index);
			break;
		case MotionEvent.ACTION_MOVE:
			if (event.getPointerCount() >= 2 && mDistance > 0) {
				float distance = spacing(event);
				// The zoom is scaled by the ratio of the new distance to the old one. For example,
				// zoom 2 with the fingers going from 100 to 150 pixels apart gives 3. The stored
				// distance is then updated, so each move applies only its own increment.
				float zoom = mState.getZoom() * distance / mDistance;
				mState.setZoom(Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom)));
				mDistance = distance;
			} else if (v.getWidth() > 0 && v.getHeight() > 0) {
				// The aspect quotient lets the pan step use the same per-axis zoom as the drawing,
				// so the image moves exactly under the finger.
				float aspectQuotient = v instanceof ImageZoomView ? ((ImageZoomView) v).getAspectQuotient() : 1f;
				// The finger's move as a fraction of the view, turned into a fraction of the
				// image; the pan point moves the other way so the image follows the finger.
				float dx = (event.getX() - mX) / v.getWidth();
				float dy = (event.getY() - mY) / v.getHeight();
				// Example: at zoom 1, on a 400-pixel-wide view showing an image fitted by its
				// width, a 100-pixel drag to the right gives dx 0.25 and moves panX from 0.5 to
				// 0.25.
				mState.setPanX(clamp01(mState.getPanX() - dx / mState.getZoomX(aspectQuotient)));
				mState.setPanY(clamp01(mState.getPanY() - dy / mState.getZoomY(aspectQuotient)));
				mX = event.getX();
				mY = event.getY();
			}
			mState.notifyObservers();
			break;
		default:
			break;
		}
		return true;
	}

	/** Keeps the point at the view's centre on the image. */
	private static float clamp01(float value) {
		return Math.max(0f, Math.min(1f, value));
	}

	private static float spacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}
}
