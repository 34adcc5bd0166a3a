/*
 * Stand-in for the map SDK, which no package registry serves. Only the members that the app
 * calls are here, built from the app's own use of them.
 */
package com.baidu.mapapi.map;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows shapes (Graphic) on a MapView.
 */
public class GraphicsOverlay extends Overlay {
	private final List<Graphic> mGraphics = new ArrayList<Graphic>();

	public GraphicsOverlay(MapView mapView) {
	}

	/**
	 * Adds the graphic (once).
	 * 
	 * @return its id, for removeGraphic
	 */
	public long setData(Graphic graphic) {
		if (graphic == null) {
			return 0;
		}
		if (!mGraphics.contains(graphic)) {
			mGraphics.add(graphic);
		}
		return graphic.getID();
	}

	public void removeGraphic(long id) {
		for (int i = mGraphics.size() - 1; i >= 0; i--) {
			if (mGraphics.get(i).getID() == id) {
				mGraphics.remove(i);
			}
		}
	}

	public void removeAll() {
		mGraphics.clear();
	}

	/** A copy of the graphics, in the order they were added. */
	public List<Graphic> getAllGraphics() {
		return new ArrayList<Graphic>(mGraphics);
	}
}
