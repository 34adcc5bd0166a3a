/*
 * Stand-in for the map SDK, which no package registry serves. Only the members that the app
 * calls are here, built from the app's own use of them.
 */
package com.baidu.mapapi.map;

/**
 * How a Graphic is drawn: its colour, and the fill status and width of a surface or the width
 * of a line.
 */
public class Symbol {
	/** An RGBA colour, each part 0 to 255. */
	public class Color {
		public int red;
		public int green;
		public int blue;
		public int alpha;
	}

	/**
	 * @param status 1 fills the surface, 0 draws its outline only
	 * @param width outline width in pixels
	 */
	public void setSurface(Color color, int status, int width) {
	}

	/**
	 * These setters store nothing; the SDK keeps the style for drawing.
	 */
	public void setPointSymbol(Color color) {
	}

	public void setLineSymbol(Color color, int width) {
	}
}
