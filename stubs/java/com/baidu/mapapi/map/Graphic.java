/*
 * Stand-in for the map SDK, which no package registry serves. Only the members that the app
 * calls are here, built from the app's own use of them.
 */
package com.baidu.mapapi.map;

import java.util.concurrent.atomic.AtomicLong;

/**
 * A shape with its drawing style, shown by a GraphicsOverlay. Each one has its own id.
 */
public class Graphic {
	private static final AtomicLong NEXT_ID = new AtomicLong(1);

	private final long mId = NEXT_ID.getAndIncrement();
	private final Geometry mGeometry;

	/**
	 * This stub drops the symbol, while the SDK draws the shape in that symbol's style.
	 */
	public Graphic(Geometry geometry, Symbol symbol) {
		mGeometry = geometry;
	}

	public long getID() {
		return mId;
	}

	public Geometry getGeometry() {
		return mGeometry;
	}
}
