/*
 * Stand-in for the map SDK, which no package registry serves. Only the members that the app
 * calls are here, built from the app's own use of them.
 */
package com.baidu.mapapi.map;

/**
 * Error codes passed to the listeners (0 means success).
 */
public class MKEvent {
	/** A route search was given no usable start or end point. */
	public static final int ERROR_ROUTE_ADDR = 4;
	/** The search found nothing, or its request lacked the input it needs. */
	public static final int ERROR_RESULT_NOT_FOUND = 100;
	/** The key given to BMapManager.init was refused. */
	public static final int ERROR_PERMISSION_DENIED = 300;
}
