/*
 * Catches long presses on a map and reports them to a Handler. It installs itself as the map
 * view's touch listener and passes every touch event to a gesture detector. A long press converts
 * the touch position from screen pixels to a map point and sends it as the object of an
 * MSG_LONG_PRESS message. The other gesture callbacks return false.
 */
package com.prirevan.hhlt.map;

import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Overlay;

import java.util.List;

public class LongPressOverlay extends Overlay implements View.OnTouchListener,
		GestureDetector.OnGestureListener {
	public static final int MSG_LONG_PRESS = 10000;

	private MapView mMapView;
	private Handler mHandler;
	private GestureDetector mGestureDetector;

	public LongPressOverlay(MapView mapView, Handler handler) {
		this.mHandler = handler;
		this.mMapView = mapView;

		mGestureDetector = new GestureDetector(this);
		mGestureDetector.setIsLongpressEnabled(true);

		// A view holds a single touch listener, so this replaces any listener set on the map view
		// earlier.
		mMapView.setOnTouchListener(this);
	}

	public void addOnMap() {
		List<Overlay> list = mMapView.getOverlays();

		// The check keeps the overlay from being added twice, and the map is refreshed only when
		// it is actually added.
		if (!list.contains(this)) {
			list.add(this);
			mMapView.refresh();
		}
	}

	@Override
	public void onLongPress(MotionEvent e) {

		// Without a handler, a long press is ignored.
		if (mHandler != null && e.getPointerCount() != 0) {
			Message msg = new Message();
			msg.what = MSG_LONG_PRESS;
			msg.obj = mMapView.getProjection().fromPixels(
					(int) e.getX(), (int) e.getY());
			mHandler.sendMessage(msg);
		}
	}

	@Override
	public boolean onTouch(View view, MotionEvent e) {
		// onDown returns false, so the detector does not consume the touch. The map view then
		// still handles it for panning and other gestures.
		return mGestureDetector.onTouchEvent(e);
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

}
