/*
 * Provides the tab-host version of the screen shell. onCreate sets the untitled base_tab layout,
 * calls MainApp.addActivity, wires the back button and registers a UserStateReceiver; onDestroy
 * reverses the MainApp call and the registration. Subclasses build tab indicator views with
 * genTabIndicator and set the header with setTitleView.
 */
package com.prirevan.hhlt.views;

import android.app.TabActivity;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.prirevan.hhlt.R;
import com.prirevan.hhlt.common.ActivityHelper;
import com.prirevan.hhlt.common.UtilTools;
import com.prirevan.hhlt.services.UserStateReceiver;

public abstract class BaseTabActivity extends TabActivity {

	/**
	 * Created and registered in init, unregistered in onDestroy.
	 */
	private UserStateReceiver _userStateReceiver;

	protected void onBackButtonClicked() {
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The window feature must be requested before setContentView, or Android rejects it.
		super.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.setContentView(R.layout.base_tab);

		UtilTools.initStrictMode();

		MainApp.getInstance().addActivity(this);

		// init finds btn_back inside base_tab, so it must follow setContentView.
		init();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		super.getMenuInflater().inflate(R.menu.sys_menu, menu);
		return true;
	}

	@Override
	protected void onDestroy() {
		MainApp.getInstance().removeActivity(this);

		// Pairs with the registration in init; the receiver is registered exactly once per
		// onCreate.
		super.unregisterReceiver(_userStateReceiver);

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return ActivityHelper.onOptionsItemSelected(this, item);
	}

	private void init() {
		ImageButton btnBack = (ImageButton) findViewById(R.id.btn_back);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackButtonClicked();
			}
		});

		// sync user-state
		_userStateReceiver = new UserStateReceiver(null);
		super.registerReceiver(_userStateReceiver, new IntentFilter(
				UserStateReceiver.BROADCAST_ACTION));
	}

	/**
	 * 生成标签栏指标器
	 * 
	 * @param tabName
	 *            标签名
	 */
	protected View genTabIndicator(String tabName) {
		// The indicator is inflated against getTabWidget() with attachToRoot false. Its layout
		// params fit the tab widget, but adding it is left to the tab spec that uses it.
		View tabIndicator = (RelativeLayout) LayoutInflater.from(this).inflate(
				R.layout.tab_indicator2, getTabWidget(), false);
		TextView title = (TextView) tabIndicator.findViewById(R.id.title);
		title.setText(tabName);
		return tabIndicator;
	}

	/**
	 * 生成带图片的标签栏指标器
	 * 
	 * @param tabName
	 *            标签名
	 * @param tabIconResId
	 *            图标资源ID
	 */
	protected View genTabIndicator(String tabName, int tabIconResId) {
		RelativeLayout relativeLayout = (RelativeLayout) LayoutInflater.from(
				this).inflate(R.layout.tab_indicator2, getTabWidget(), false);
		TextView title = (TextView) relativeLayout.findViewById(R.id.title);
		title.setText(tabName);
		// The icon goes to the left of the label at its intrinsic size. Ids of zero or less give a
		// text-only tab.
		if (tabIconResId > 0) {
			Drawable img = getResources().getDrawable(tabIconResId);
			title.setCompoundDrawablesWithIntrinsicBounds(img, null, null, null);
		}
		return relativeLayout;
	}

	/**
	 * 设置标题
	 * 
	 * @param title
	 *            标题
	 * @param titleBgResId
	 *            标题栏背景资源ID
	 */
	public void setTitleView(String title, int titleBgResId) {
		TextView txtTitle = (TextView) findViewById(R.id.txtHeaderTitle);
		txtTitle.setText(title);
		// The header background changes only for positive resource ids; the title text is always
		// replaced.
		if (titleBgResId > 0) {
			View viewMainHeader = findViewById(R.id.main_header);
			viewMainHeader.setBackgroundResource(titleBgResId);
		}
	}
}
