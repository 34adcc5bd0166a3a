/*
 * Stand-in for the map SDK, which no package registry serves. Only the members that the app
 * calls are here, built from the app's own use of them.
 */
package com.baidu.mapapi.search;

/**
 * Only named by MKSearchListener; the stand-in never sends this kind of answer.
 */
public class MKBusLineResult {
}
