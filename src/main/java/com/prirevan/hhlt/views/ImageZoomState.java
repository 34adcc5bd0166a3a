/*
 * Holds the zoom factor and pan point shared between the touch listener that writes them and the
 * view that draws from them, using java.util.Observable for change notification. Each setter
 * compares the new value with the current one, so only a real change calls setChanged.
 * notifyObservers does nothing unless something changed since the last notification. getZoomX and
 * getZoomY turn the single zoom into per-axis factors relative to the view.
 */
package com.prirevan.hhlt.views;

import java.util.Observable;

/**
 * What part of the image an ImageZoomView shows. panX and panY are the point of the image, as
 * fractions of its width and height, that lies at the centre of the view (0.5, 0.5 is the
 * image's centre). At zoom 1 the whole image fits the view. Setters only mark the state changed;
 * notifyObservers() then redraws the observing views.
 */
public class ImageZoomState extends Observable {

	private float mZoom = 1f;
	private float mPanX = 0.5f;
	private float mPanY = 0.5f;

	public float getZoom() {
		return mZoom;
	}

	public void setZoom(float zoom) {
		if (zoom != mZoom) {
			mZoom = zoom;
			setChanged();
		}
	}

	public float getPanX() {
		return mPanX;
	}

	public void setPanX(float panX) {
		if (panX != mPanX) {
			mPanX = panX;
			setChanged();
		}
	}

	public float getPanY() {
		return mPanY;
	}

	public void setPanY(float panY) {
		if (panY != mPanY) {
			mPanY = panY;
			setChanged();
		}
	}

	/**
	 * Horizontal zoom relative to the view width. aspectQuotient is the image's width/height ratio
	 * divided by the view's: an image relatively wider than the view is fitted by its width, so
	 * its horizontal zoom is the plain zoom, and the vertical zoom is smaller.
	 */
	public float getZoomX(float aspectQuotient) {
		// Example: for an image relatively twice as wide as the view (quotient 2) at zoom 3, this
		// returns 3 and getZoomY returns 1.5.
		return Math.min(mZoom, mZoom * aspectQuotient);
	}

	/** Vertical zoom relative to the view height; see getZoomX. */
	public float getZoomY(float aspectQuotient) {
		return Math.min(mZoom, mZoom / aspectQuotient);
	}
}
