/*
 * Hosts two tabs for sharing a device, one listing the user's friends and one searching users.
 * init stores the requested UploadType in the static GlobalPreferences.UPLOAD_TYPE. It forwards
 * the TerminalId and TerminalName extras, with DoIt set to "PUT", to both child activities, which
 * differ only in class and in the FromFriendTab flag. Leaving by the hardware back key or by the
 * title's back button resets UPLOAD_TYPE to Nothing.
 */
package com.prirevan.hhlt.views;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.TabHost;
import android.widget.TabHost.TabSpec;

import com.prirevan.hhlt.R;
import com.prirevan.hhlt.data.GlobalPreferences;
import com.prirevan.hhlt.data.UploadType;

public class ShareDeviceTabActivity extends BaseTabActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.init();
	}

	@Override
	protected void onBackButtonClicked() {
		// Runs the base back handling first, then clears the shared upload type the same way
		// onKeyDown does.
		super.onBackButtonClicked();
		GlobalPreferences.UPLOAD_TYPE = UploadType.Nothing;
	}

	private void init() {
		super.setTitleView("分享定位器", R.drawable.terminal_toptitle);

		// A missing "UploadType" extra passes -1 to UploadType.getById.
		GlobalPreferences.UPLOAD_TYPE = UploadType.getById(super.getIntent()
				.getIntExtra("UploadType", -1));

		TabHost tabHost = super.getTabHost();

		// me->friend
		TabSpec tabSpec1 = tabHost.newTabSpec("Tab1");
		Intent tab1Intent = new Intent(this, DeviceFriendActivity.class);
		// Both tabs receive DoIt "PUT"; FromFriendTab is true only for this tab and false for the
		// search tab.
		tab1Intent.putExtra("DoIt", "PUT");
		tab1Intent.putExtra("FromFriendTab", true);
		tab1Intent.putExtra("TerminalId", super.getIntent().getIntExtra(
				"TerminalId", 0));
		tab1Intent.putExtra("TerminalName", super.getIntent().getStringExtra(
				"TerminalName"));
		tabSpec1.setIndicator(super.genTabIndicator("我的好友"));
		tabSpec1.setContent(tab1Intent);
		tabHost.addTab(tabSpec1);

		// me->user
		TabSpec tabSpec2 = tabHost.newTabSpec("Tab2");
		Intent tab2Intent = new Intent(this, DeviceUserSearchActivity.class);
		tab2Intent.putExtra("DoIt", "PUT");
		tab2Intent.putExtra("FromFriendTab", false);
		tab2Intent.putExtra("TerminalId", super.getIntent().getIntExtra(
				"TerminalId", 0));
		tab2Intent.putExtra("TerminalName", super.getIntent().getStringExtra(
				"TerminalName"));
		tabSpec2.setIndicator(super.genTabIndicator("搜索用户"));
		tabSpec2.setContent(tab2Intent);
		tabHost.addTab(tabSpec2);

		// Opens on the friends tab.
		tabHost.setCurrentTab(0);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;

		// The back key is handled here: the activity finishes, UPLOAD_TYPE is cleared, and true is
		// returned so the event is consumed. All other keys go to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			super.finish();
			GlobalPreferences.UPLOAD_TYPE = UploadType.Nothing;

			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}

		return result;
	}
}
