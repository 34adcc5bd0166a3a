package com.prirevan.hhlt;

public final class BuildConfig {
	public final static boolean DEBUG = false;
}
