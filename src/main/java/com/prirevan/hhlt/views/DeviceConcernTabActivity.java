/*
 * Shows a two-tab screen for adding watchers of a locator device: a friend list tab and a user
 * search tab. Each tab launches its own activity with the terminal's id and name copied from the
 * incoming intent, and the "TabIntent" extra decides which tab opens first.
 */
package com.prirevan.hhlt.views;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TabHost;

import com.prirevan.hhlt.R;

public class DeviceConcernTabActivity extends BaseTabActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setTitleView("添加定位器关注",R.drawable.poi_toptitle);
		
		TabHost tabHost = getTabHost();
		String lable=""; 
		Intent intent=null;
		//第一个tab
		TabHost.TabSpec tabSpec1 = tabHost.newTabSpec("Tab1");
		intent = new Intent(DeviceConcernTabActivity.this, DeviceFriendActivity.class);
		intent.putExtra("DoIt", "GET");
		// Tells the child activity it runs under the friend tab; the search tab passes false.
		intent.putExtra("FromFriendTab", true);
		// A missing TerminalId becomes 0 in both tabs.
		intent.putExtra("TerminalId", getIntent().getIntExtra("TerminalId", 0));
		intent.putExtra("TerminalName", getIntent().getStringExtra("TerminalName"));
		lable="我的好友";
		tabSpec1.setIndicator(super.genTabIndicator(lable));
		tabSpec1.setContent(intent);
		tabHost.addTab(tabSpec1);

		// 第二个tab
		TabHost.TabSpec tabSpec2 = tabHost.newTabSpec("Tab2");
		intent = new Intent(DeviceConcernTabActivity.this, DeviceUserSearchActivity.class);
		intent.putExtra("DoIt", "GET");
		intent.putExtra("FromFriendTab", false);
		intent.putExtra("TerminalId", getIntent().getIntExtra("TerminalId", 0));
		intent.putExtra("TerminalName", getIntent().getStringExtra("TerminalName"));
		lable="搜索用户";
		tabSpec2.setIndicator(super.genTabIndicator(lable));
		tabSpec2.setContent(intent);
		tabHost.addTab(tabSpec2);
		
		// Only the exact value "SearchTab" selects index 1; a missing or different extra opens the
		// friend tab. Calling equals on the literal keeps a null extra from throwing.
		tabHost.setCurrentTab("SearchTab".equals(getIntent().getStringExtra("TabIntent")) ? 1 : 0);
		
		
	}
}
