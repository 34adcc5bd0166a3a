/*
 * Stand-in for the map SDK, which no package registry serves. Only the members that the app
 * calls are here, built from the app's own use of them.
 */
package com.baidu.mapapi.map;

import java.util.ArrayList;
import java.util.List;

import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.baidu.platform.comapi.basestruct.GeoPoint;

/**
 * A list of markers on a MapView. A tap on the map goes to onTap(GeoPoint, MapView), which
 * finds the marker under the point and calls onTap(index) for it.
 */
public class ItemizedOverlay<Item extends OverlayItem> extends Overlay {
	/** Half the side, in pixels, of the hit box of an item with no marker image. */
	private static final int HIT_HALF_SIZE = 16;

	private final Drawable mDefaultMarker;
	private final MapView mMap;
	private final ArrayList<Item> mItems = new ArrayList<Item>();

	/**
	 * @param defaultMarker the image of items without their own marker; may be null
	 */
	public ItemizedOverlay(Drawable defaultMarker, MapView mapView) {
		mDefaultMarker = defaultMarker;
		mMap = mapView;
	}

	public void addItem(Item item) {
		if (item != null) {
			mItems.add(item);
		}
	}

	public void addItem(List<Item> items) {
		if (items != null) {
			for (Item item : items) {
				addItem(item);
			}
		}
	}

	public boolean removeItem(Item item) {
		return mItems.remove(item);
	}

	/**
	 * Takes in the changes made to an item already in the overlay (point, marker).
	 */
	public boolean updateItem(Item item) {
		boolean known = mItems.contains(item);
		if (known && mMap != null) {
			mMap.refresh();
		}
		return known;
	}

	public void removeAll() {
		mItems.clear();
	}

	public Item getItem(int index) {
		return mItems.get(index);
	}

	public int size() {
		return mItems.size();
	}

	/** A copy of the items, in the order they were added. */
	public ArrayList<Item> getAllItem() {
		return new ArrayList<Item>(mItems);
	}

	/**
	 * Anchors the item's marker image at its centre.
	 */
	protected void boundCenter(Item item) {
		Drawable marker = markerOf(item);
		if (marker != null) {
			int w = marker.getIntrinsicWidth(), h = marker.getIntrinsicHeight();
			marker.setBounds(-w / 2, -h / 2, w - w / 2, h - h / 2);
		}
	}

	/**
	 * Anchors the item's marker image at the middle of its bottom edge.
	 */
	protected void boundCenterBottom(Item item) {
		Drawable marker = markerOf(item);
		if (marker != null) {
			int w = marker.getIntrinsicWidth(), h = marker.getIntrinsicHeight();
			marker.setBounds(-w / 2, -h, w - w / 2, 0);
		}
	}

	/**
	 * Called for a tap on the item at the index.
	 * 
	 * @return true when the tap is handled
	 */
	protected boolean onTap(int index) {
		return false;
	}

	/**
	 * Called for a tap on the map at the point; taps the topmost item whose marker covers it.
	 * 
	 * @return true when the tap is handled
	 */
	public boolean onTap(GeoPoint point, MapView mapView) {
		int index = hitItem(point, mapView);
		return index >= 0 && onTap(index);
	}

	@Override
	boolean dispatchTap(int x, int y, MapView mapView) {
		return onTap(mapView.getProjection().fromPixels(x, y), mapView);
	}

	private Drawable markerOf(Item item) {
		return item.getMarker() != null ? item.getMarker() : mDefaultMarker;
	}

	/**
	 * @return the index of the last added item whose marker box holds the point, or -1
	 */
	private int hitItem(GeoPoint point, MapView mapView) {
		if (point == null || mapView == null) {
			return -1;
		}
		Point tap = mapView.getProjection().toPixels(point, null);
		Point p = new Point();
		for (int i = mItems.size() - 1; i >= 0; i--) {
			Item item = mItems.get(i);
			if (item.getPoint() == null) {
				continue;
			}
			mapView.getProjection().toPixels(item.getPoint(), p);
			Rect box = new Rect(-HIT_HALF_SIZE, -HIT_HALF_SIZE, HIT_HALF_SIZE, HIT_HALF_SIZE);
			Drawable marker = markerOf(item);
			if (marker != null) {
				Rect bounds = marker.getBounds();
				if (!bounds.isEmpty()) {
					box = new Rect(bounds);
				} else if (marker.getIntrinsicWidth() > 0 && marker.getIntrinsicHeight() > 0) {
					int w = marker.getIntrinsicWidth(), h = marker.getIntrinsicHeight();
					box = new Rect(-w / 2, -h, w - w / 2, 0);
				}
			}
			box.offset(p.x, p.y);
			if (box.contains(tap.x, tap.y)) {
				return i;
			}
		}
		return -1;
	}
}
