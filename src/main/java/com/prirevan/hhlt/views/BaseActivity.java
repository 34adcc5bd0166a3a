/*
 * Provides the common screen shell that subclasses fill in. onCreate installs the untitled base
 * layout, calls MainApp.addActivity, wires the back button and registers a UserStateReceiver;
 * onDestroy undoes the MainApp call and the registration. A subclass then calls baseSetContentView
 * to inflate its own layout into the content panel, optionally set the header text and background,
 * and hook up a full-screen toggle. If that layout contains a bmapView, the map view receives the
 * pause, resume, save and restore calls until destroyMapView releases it.
 */
package com.prirevan.hhlt.views;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.mapapi.map.MapView;
import com.cnzz.mobile.android.sdk.MobileProbe;
import com.prirevan.hhlt.R;
import com.prirevan.hhlt.common.ActivityHelper;
import com.prirevan.hhlt.common.UtilTools;
import com.prirevan.hhlt.services.UserStateReceiver;

public abstract class BaseActivity extends Activity {

	/**
	 * Found in the subclass layout by baseSetContentView. It is null when that layout has no
	 * bmapView or after destroyMapView, so each lifecycle forward checks it first.
	 */
	protected MapView mMapView;

	private View mHeaderView;

	/**
	 * True while the full-screen button has the header hidden. It starts false, so the first click
	 * hides the header.
	 */
	private boolean mIsMax;
	
	/**
	 * Registered in init and unregistered in onDestroy, so it is tied to the activity's lifetime.
	 */
	private BroadcastReceiver mUserStateReceiver;

	/**
	 * Called by the header back button; subclasses override it to do more than close the screen.
	 */
	protected void onBackButtonClicked() {
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android only accepts a window feature request before content is set, so this must stay
		// ahead of setContentView.
		super.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.setContentView(R.layout.base);

		UtilTools.initStrictMode();

		MainApp.getInstance().addActivity(this);

		// init looks up header views from R.layout.base, so it must run after setContentView.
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
		// Undoes the MainApp.addActivity call made in onCreate.
		MainApp.getInstance().removeActivity(this);
		
		super.unregisterReceiver(mUserStateReceiver);
		
		super.onDestroy();
		
		Log.d(getClass().getSimpleName(), "界面已终止");
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return ActivityHelper.onOptionsItemSelected(this, item);
	}

	@Override
	protected void onPause() {
		// The map view is paused before the activity itself, and resumed before it in onResume.
		if (mMapView != null) {
			mMapView.onPause();
		}
		super.onPause();
		MobileProbe.onPause(this);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		if (mMapView != null) {
			mMapView.onRestoreInstanceState(savedInstanceState);
		}
	}

	@Override
	protected void onResume() {
		if (mMapView != null) {
			mMapView.onResume();
		}
		super.onResume();
		MobileProbe.onResume(this);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (mMapView != null) {
			mMapView.onSaveInstanceState(outState);
		}
	}

	/**
	 * 初始化
	 */
	public void baseSetContentView(int layoutResId, String title,
			int titleBgResId) {
		LayoutInflater inflater = LayoutInflater.from(this);
		// The layout is inflated with no parent, so its root layout params are dropped; the
		// MATCH_PARENT params below replace them.
		View viewContent = inflater.inflate(layoutResId, null);

		// Searches only the subclass layout, so mMapView stays null for screens without a map.
		mMapView = (MapView) viewContent.findViewById(R.id.bmapView);

		LinearLayout panel = (LinearLayout) findViewById(R.id.contentPanel);
		panel.addView(viewContent, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));

		// A null or empty title leaves the header text unchanged. A size of 0.0f keeps the default
		// text size.
		if (!UtilTools.isNullOrEmpty(title)) {
			setTitleText(title, 0.0f);
		}
		// Zero or negative ids keep the default header background.
		if (titleBgResId > 0) {
			mHeaderView.setBackgroundResource(titleBgResId);
		}

		// This lookup runs after the content is added, so it can find a btnFullScreen in the
		// subclass layout; a missing button is ignored.
		setFullScreenOnClickListener(findViewById(R.id.btnFullScreen));
	}

	/**
	 * 释放地图视图
	 */
	protected void destroyMapView() {
		// The field is cleared only after a successful destroy, so later lifecycle forwards skip
		// the released view. If destroy throws, the field stays set.
		if (mMapView != null) {
			try {
				mMapView.destroy();
				mMapView = null;
			} catch (Exception ex) {
				ex.printStackTrace();
				Log.e(getClass().getSimpleName(), "销毁地图视图出错: " + ex.getMessage());
			}
		}
	}

	private void init() {
		mHeaderView = findViewById(R.id.main_header);
		
		ImageButton btnBack = (ImageButton) findViewById(R.id.btn_back);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackButtonClicked();
			}
		});

		// sync user-state
		mUserStateReceiver = new UserStateReceiver(null);
		super.registerReceiver(mUserStateReceiver, new IntentFilter(
				UserStateReceiver.BROADCAST_ACTION));
	}

	/**
	 * 设置窗体全屏点击逻辑
	 */
	protected void setFullScreenOnClickListener(final View btnFullScreen) {
		// Each click flips mIsMax. The first click shows the pressed icon and hides the header;
		// the next click restores the default icon and shows the header.
		if (btnFullScreen != null) {
			btnFullScreen.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!mIsMax) {
						mIsMax = true;
						btnFullScreen
								.setBackgroundResource(R.drawable.btn_maxsize_pressed);
						setMaxView();
					} else {
						mIsMax = false;
						btnFullScreen
								.setBackgroundResource(R.drawable.btn_maxsize_default);
						setMinView();
					}
				}
			});
		}
	}

	private void setMaxView() {
		mHeaderView.setVisibility(View.GONE);
	}

	private void setMinView() {
		mHeaderView.setVisibility(View.VISIBLE);
	}

	/**
	 * 设置主题文本
	 * 
	 * @param text
	 *            主题文本
	 * @param fontSize
	 *            字体大小
	 */
	protected void setTitleText(String text, float fontSize) {
		// Text is always set; the size changes only when fontSize is above zero.
		TextView txtTitle = (TextView) findViewById(R.id.txtHeaderTitle);
		txtTitle.setText(text);
		if (fontSize > 0.0f) {
			txtTitle.setTextSize(fontSize);
		}
	}
}
