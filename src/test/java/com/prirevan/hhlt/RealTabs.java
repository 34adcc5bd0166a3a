/*
 * Declares three Robolectric shadows with no methods, so each adds nothing beyond the shadow it
 * extends; a test that names them in its Robolectric configuration runs the TabActivity, TabHost
 * and TabSpec code as written.
 */
package com.prirevan.hhlt;

import android.app.TabActivity;
import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Robolectric's TabActivity and TabHost shadows hand out a tab host that was never set up and
 * fake its tabs; these empty shadows keep the real tab code, for screens whose tabs are views
 * (Robolectric cannot start the activities of intent tabs through the real LocalActivityManager).
 */
public final class RealTabs {
	/**
	 * Only a holder for the nested shadow classes; it is never instantiated.
	 */
	private RealTabs() {
	}

	@Implements(TabActivity.class)
	public static class RealTabActivity extends ShadowActivityGroup {
	}

	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	/** Keeps the real tab specs, whose indicators and contents the real TabHost reads. */
	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}
}
