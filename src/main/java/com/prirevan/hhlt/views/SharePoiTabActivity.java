/*
 * Hosts two tabs for a point of interest: a friends list (MyPoiFriendActivity) and a search
 * (SearchPoiActivity). init takes the mode from the DoIt extra and sets the title to match. It
 * then forwards DoIt, PoiId, PoiName and ParentCategoryId unchanged to both tabs, so they work on
 * the same POI in the same mode.
 */
package com.prirevan.hhlt.views;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TabHost;
import android.widget.TabHost.TabSpec;

import com.prirevan.hhlt.R;

public class SharePoiTabActivity extends BaseTabActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.init();
	}

	private void init() {
		String doit = super.getIntent().getStringExtra("DoIt");

		// A null or empty DoIt falls back to "GET".
		if (doit == null || doit.equals("")) {
			doit = "GET";
		}

		String mainTitle = "";
		// Only "GET" gives the add-follow title. Any other value, e.g. "PUT" with PoiName "Park",
		// gives "分享[Park]", and a missing PoiName shows as "分享[null]".
		if (doit.equals("GET")) {
			mainTitle = "添加关注";
		} else {
			mainTitle = "分享[" + super.getIntent().getStringExtra("PoiName") + "]";
		}

		super.setTitleView(mainTitle, R.drawable.poi_toptitle);

		TabHost tabHost = super.getTabHost();

		// Read once and passed to both tabs; it is 0 when the extra is absent.
		int parentCategoryId = super.getIntent().getIntExtra(
				"ParentCategoryId", 0);

		// me->friend
		TabSpec tabSpec1 = tabHost.newTabSpec("Tab1");
		Intent tab1Intent = new Intent(this, MyPoiFriendActivity.class);
		tab1Intent.putExtra("DoIt", doit);
		tab1Intent.putExtra("PoiId", super.getIntent().getIntExtra("PoiId", 0));
		tab1Intent.putExtra("PoiName", super.getIntent()
				.getStringExtra("PoiName"));
		tab1Intent.putExtra("ParentCategoryId", parentCategoryId);
		tabSpec1.setIndicator(super.genTabIndicator("我的好友"));
		tabSpec1.setContent(tab1Intent);
		tabHost.addTab(tabSpec1);

		// me->user
		TabSpec tabSpec2 = tabHost.newTabSpec("Tab2");
		Intent tab2Intent = new Intent(this, SearchPoiActivity.class);
		tab2Intent.putExtra("DoIt", doit);
		tab2Intent.putExtra("PoiId", super.getIntent().getIntExtra("PoiId", 0));
		tab2Intent.putExtra("PoiName", super.getIntent()
				.getStringExtra("PoiName"));
		tab2Intent.putExtra("ParentCategoryId", parentCategoryId);

		tabSpec2.setIndicator(super.genTabIndicator("搜索用户"));
		tabSpec2.setContent(tab2Intent);
		tabHost.addTab(tabSpec2);

		// Opens on the friends tab.
		tabHost.setCurrentTab(0);
	}
}
