/*
 * Stand-in for the map SDK, which no package registry serves. Only the members that the app
 * calls are here, built from the app's own use of them.
 */
package com.baidu.mapapi.map;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.baidu.platform.comapi.map.Projection;

/**
 * The map view. It holds the overlays, a centre and a zoom level (driven by its MapController)
 * and child views pinned to map points by MapView.LayoutParams. No map tiles are drawn: the
 * Projection is plain linear arithmetic, {@link #degreesPerPixel()} degrees per pixel around the
 * centre of the view. A drag moves the centre; a tap goes to the overlays, top one first.
 */
public class MapView extends ViewGroup {
	static final float MIN_ZOOM = 3f;
	static final float MAX_ZOOM = 19f;

	private static final String STATE_LAT = "com.baidu.mapapi.map.MapView.lat";
	private static final String STATE_LNG = "com.baidu.mapapi.map.MapView.lng";
	private static final String STATE_ZOOM = "com.baidu.mapapi.map.MapView.zoom";

	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	private final List<Overlay> mOverlays = new ArrayList<Overlay>();
	private final MapController mController = new MapController(this);
	private GeoPoint mCenter = new GeoPoint(39915000, 116404000);
	private float mZoom = 12f;
	private boolean mSatellite;
	private boolean mTraffic;

	private final Projection mProjection = new Projection() {
		@Override
		public Point toPixels(GeoPoint point, Point out) {
			if (out == null) {
				out = new Point();
			}
			double dpp = degreesPerPixel();
			out.x = (int) Math.round(getWidth() / 2.0
					+ (point.getLongitudeE6() - mCenter.getLongitudeE6()) / 1e6 / dpp);
			out.y = (int) Math.round(getHeight() / 2.0
					- (point.getLatitudeE6() - mCenter.getLatitudeE6()) / 1e6 / dpp);
			return out;
		}

		@Override
		public GeoPoint fromPixels(int x, int y) {
			double dpp = degreesPerPixel();
			double lat = mCenter.getLatitudeE6() / 1e6 + (getHeight() / 2.0 - y) * dpp;
			double lng = mCenter.getLongitudeE6() / 1e6 + (x - getWidth() / 2.0) * dpp;
			return new GeoPoint((int) Math.round(lat * 1e6), (int) Math.round(lng * 1e6));
		}
	};

	/** Touch tracking: where the finger went down, and whether it has moved the map. */
	private float mDownX, mDownY, mLastX, mLastY;
	private boolean mDragging;

	public MapView(Context context) {
		super(context);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public List<Overlay> getOverlays() {
		return mOverlays;
	}

	public MapController getController() {
		return mController;
	}

	public Projection getProjection() {
		return mProjection;
	}

	public GeoPoint getMapCenter() {
		return mCenter;
	}

	/**
	 * Degrees of latitude or longitude per pixel at the current zoom level: the whole 360° of
	 * longitude spans 256 × 2^zoom pixels.
	 */
	public double degreesPerPixel() {
		return degreesPerPixel(mZoom);
	}

	static double degreesPerPixel(float zoom) {
		return 360.0 / (256.0 * Math.pow(2, zoom));
	}

	void setCenterPoint(GeoPoint center) {
		if (center != null) {
			mCenter = center;
			refresh();
		}
	}

	float setZoomLevel(float zoom) {
		mZoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
		refresh();
		return mZoom;
	}

	/**
	 * Redraws the map and puts the child views back on their points. Callable from any thread:
	 * off the main thread the work is posted to it.
	 */
	public void refresh() {
		if (Looper.myLooper() != Looper.getMainLooper()) {
			mMainHandler.post(new Runnable() {
				@Override
				public void run() {
					refresh();
				}
			});
			return;
		}
		requestLayout();
		invalidate();
	}

	public void setSatellite(boolean on) {
		mSatellite = on;
		refresh();
	}

	public boolean isSatellite() {
		return mSatellite;
	}

	public void setTraffic(boolean on) {
		mTraffic = on;
		refresh();
	}

	public boolean isTraffic() {
		return mTraffic;
	}

	/**
	 * This stub does nothing here, while in the SDK this shows or hides the map's own zoom
	 * buttons.
	 */
	public void setBuiltInZoomControls(boolean on) {
	}

	/**
	 * This stub ignores the switch, while in the SDK a double tap zooms the map in when it is on.
	 */
	public void setDoubleClickZooming(boolean on) {
	}

	public void onPause() {
	}

	public void onResume() {
		refresh();
	}

	/** Keeps the centre and zoom level in the activity's saved state. */
	public void onSaveInstanceState(Bundle state) {
		if (state != null) {
			state.putInt(STATE_LAT, mCenter.getLatitudeE6());
			state.putInt(STATE_LNG, mCenter.getLongitudeE6());
			state.putFloat(STATE_ZOOM, mZoom);
		}
	}

	public void onRestoreInstanceState(Bundle state) {
		if (state != null && state.containsKey(STATE_LAT)) {
			mCenter = new GeoPoint(state.getInt(STATE_LAT), state.getInt(STATE_LNG));
			mZoom = state.getFloat(STATE_ZOOM, mZoom);
			refresh();
		}
	}

	/** Releases the map: the overlays and child views are dropped. */
	public void destroy() {
		mOverlays.clear();
		removeAllViews();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() != GONE) {
				ViewGroup.LayoutParams lp = child.getLayoutParams();
				child.measure(getChildMeasureSpec(widthMeasureSpec, 0, lp.width),
						getChildMeasureSpec(heightMeasureSpec, 0, lp.height));
			}
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		Point p = new Point();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			int w = child.getMeasuredWidth(), h = child.getMeasuredHeight();
			int left = 0, top = 0;
			if (child.getLayoutParams() instanceof LayoutParams) {
				LayoutParams lp = (LayoutParams) child.getLayoutParams();
				if (lp.point != null) {
					mProjection.toPixels(lp.point, p);
				} else {
					p.set(0, 0);
				}
				int x = p.x + lp.x, y = p.y + lp.y;
				switch (lp.align & 0x07) {
				case LayoutParams.LEFT:
					left = x;
					break;
				case LayoutParams.RIGHT:
					left = x - w;
					break;
				default:
					left = x - w / 2;
					break;
				}
				switch (lp.align & 0x70) {
				case LayoutParams.TOP:
					top = y;
					break;
				case LayoutParams.BOTTOM:
					top = y - h;
					break;
				default:
					top = y - h / 2;
					break;
				}
			}
			child.layout(left, top, left + w, top + h);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = mLastX = event.getX();
			mDownY = mLastY = event.getY();
			mDragging = false;
			return true;
		case MotionEvent.ACTION_MOVE: {
			int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
			if (!mDragging && (Math.abs(event.getX() - mDownX) > slop
					|| Math.abs(event.getY() - mDownY) > slop)) {
				mDragging = true;
			}
			if (mDragging) {
				// The map follows the finger: the new centre is the point that was under
				// the old centre before the finger moved.
				GeoPoint c = mProjection.fromPixels(
						(int) (getWidth() / 2f - (event.getX() - mLastX)),
						(int) (getHeight() / 2f - (event.getY() - mLastY)));
				mLastX = event.getX();
				mLastY = event.getY();
				setCenterPoint(c);
			}
			return true;
		}
		case MotionEvent.ACTION_UP:
			// A press held past the long-press time is a long press, not a tap.
			if (!mDragging && mController.isClickEnabled() && event.getEventTime()
					- event.getDownTime() < ViewConfiguration.getLongPressTimeout()) {
				dispatchTap((int) event.getX(), (int) event.getY());
			}
			mDragging = false;
			return true;
		default:
			return super.onTouchEvent(event);
		}
	}

	/**
	 * Offers a tap at the pixel to the overlays, the top one first, until one handles it.
	 */
	private boolean dispatchTap(int x, int y) {
		List<Overlay> overlays = new ArrayList<Overlay>(mOverlays);
		for (int i = overlays.size() - 1; i >= 0; i--) {
			if (overlays.get(i).dispatchTap(x, y, this)) {
				return true;
			}
		}
		return false;
	}

	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
		return p instanceof LayoutParams;
	}

	@Override
	protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
		return new LayoutParams(p.width, p.height, null, 0, 0, LayoutParams.TOP_LEFT);
	}

	@Override
	protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
		return new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, null, 0, 0, LayoutParams.TOP_LEFT);
	}

	/**
	 * Pins a child view to a map point: (x, y) pixels from the point, or from the view's
	 * top-left corner when there is no point; align (Gravity values) says which side of the
	 * child touches that spot, centred on an axis that align leaves open.
	 */
	public static class LayoutParams extends ViewGroup.LayoutParams {
		public static final int LEFT = 3;
		public static final int RIGHT = 5;
		public static final int TOP = 48;
		public static final int BOTTOM = 80;
		public static final int TOP_LEFT = 51;
		public static final int BOTTOM_CENTER = 81;

		public GeoPoint point;
		public int x;
		public int y;
		public int align;

		public LayoutParams(int width, int height, GeoPoint point, int align) {
			this(width, height, point, 0, 0, align);
		}

		public LayoutParams(int width, int height, GeoPoint point, int x, int y, int align) {
			super(width, height);
			this.point = point;
			this.x = x;
			this.y = y;
			this.align = align;
		}
	}
}
