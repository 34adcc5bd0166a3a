/*
 * Builds a two-tab screen ("my friends" and "search users") whose content depends on the
 * ActionType in the "Action" extra. init reads that extra, and setViewByAction picks the child
 * activities, passes the action (plus the route id and name when sharing) into their intents, then
 * sets the title and adds the tabs.
 */
package com.prirevan.hhlt.views;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TabHost;

import com.prirevan.hhlt.R;
import com.prirevan.hhlt.data.ActionType;

public class ConcernShareActivity  extends BaseTabActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init();
		
	}
	private void init(){
		ActionType action = (ActionType) getIntent().getSerializableExtra("Action");
		setViewByAction(action);
	}
	private void setViewByAction(ActionType action) {
		Intent myFriend = null ;
		Intent searchUser = null;
		String title = "" ;
		// A null action throws NullPointerException here, because a switch on an enum dereferences
		// it. Only RouteConcern and RouteShare create intents; any other action sets just the
		// title.
		switch(action){
		case RouteConcern:    //关注路线
			myFriend = new Intent(ConcernShareActivity.this, FriendListTabActivity.class);
			myFriend.putExtra("Action", action);
			searchUser = new Intent(ConcernShareActivity.this, SearchUserTabActivity.class);
			searchUser.putExtra("Action", action);
			title += "添加" + action.getTitle();
			break;
			
		case RouteShare:
			// A missing id falls back to 0, and both tabs get the same id and name.
			int lineId = getIntent().getIntExtra("RelatedId", 0);
			String lineName = getIntent().getStringExtra("RelatedName");
			myFriend = new Intent(ConcernShareActivity.this, FriendListTabActivity.class);
			myFriend.putExtra("Action", action);
			myFriend.putExtra("RelatedId", lineId);
			myFriend.putExtra("RelatedName", lineName);
			searchUser = new Intent(ConcernShareActivity.this, SearchUserTabActivity.class);
			searchUser.putExtra("Action", action);
			searchUser.putExtra("RelatedId", lineId);
			searchUser.putExtra("RelatedName", lineName);
			title += "分享路线[" + lineName + "]";
			break;
		default:
			title += action.getTitle();
			break;
		}
		
		super.setTitleView(title, R.drawable.share_toptitle);
		TabHost tabHost = getTabHost();
		TabHost.TabSpec tabSpec1 = tabHost.newTabSpec("Tab1");
		tabSpec1.setIndicator(super.genTabIndicator("我的好友"));
		TabHost.TabSpec tabSpec2 = tabHost.newTabSpec("Tab2");
		tabSpec2.setIndicator(super.genTabIndicator("搜索用户"));

		// Tabs are added only for intents that were created, so for the default branch the host
		// stays empty.
		if(myFriend != null){
			tabSpec1.setContent(myFriend);
			tabHost.addTab(tabSpec1);
		}
		if(searchUser != null){
			tabSpec2.setContent(searchUser);
			tabHost.addTab(tabSpec2);
		}
		tabHost.setCurrentTab(0);
	}
	
}
