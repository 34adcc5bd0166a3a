/*
 * Builds the help screen as a page-by-page gallery over a fixed array of guide drawables, with a
 * row of dot indicators created in code, one dot per drawable. The gallery's selection listener
 * passes the selected position to showIndicator, so the pages and the dots share the GUIDE_IMAGES
 * index. showIndicator is also called once at the end of onCreate, so the first dot is highlighted
 * before any selection event arrives.
 */
package com.prirevan.hhlt.views;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.prirevan.hhlt.R;

/**
 * 使用帮助：功能介绍图片逐页浏览，下方的圆点指示当前页。由主界面的帮助按钮打开。
 */
@SuppressWarnings("deprecation")
public class HelpActivity extends BaseActivity {

	/** 功能介绍图片，按顺序显示 */
	private static final int[] GUIDE_IMAGES = { R.drawable.feature_guide_0,
			R.drawable.feature_guide_1, R.drawable.feature_guide_2,
			R.drawable.feature_guide_3, R.drawable.feature_guide_4,
			R.drawable.feature_guide_5, R.drawable.feature_guide_6 };

	/**
	 * One dot per guide image, in the same order as GUIDE_IMAGES. The array is filled in onCreate
	 * before showIndicator can first run.
	 */
	private ImageView[] mIndicators;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.baseSetContentView(R.layout.help, getString(R.string.menu_help), 0);

		// 页码圆点
		LinearLayout indicatorGroup = (LinearLayout) findViewById(R.id.viewGroup);
		mIndicators = new ImageView[GUIDE_IMAGES.length];
		for (int i = 0; i < GUIDE_IMAGES.length; i++) {
			ImageView indicator = new ImageView(this);
			// Five pixels on each side, so adjacent dots sit 10 pixels apart.
			indicator.setPadding(5, 0, 5, 0);
			indicatorGroup.addView(indicator);
			mIndicators[i] = indicator;
		}

		Gallery guidePages = (Gallery) findViewById(R.id.guidePages);
		guidePages.setAdapter(new BaseAdapter() {
			@Override
			public int getCount() {
				return GUIDE_IMAGES.length;
			}

			@Override
			public Object getItem(int position) {
				return GUIDE_IMAGES[position];
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// A recycled convertView comes from this same adapter, so it is already a
				// configured ImageView and only its drawable needs replacing.
				ImageView page = (ImageView) convertView;
				if (page == null) {
					page = new ImageView(HelpActivity.this);
					page.setLayoutParams(new Gallery.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.MATCH_PARENT));
					page.setScaleType(ImageView.ScaleType.FIT_CENTER);
				}
				page.setImageResource(GUIDE_IMAGES[position]);
				return page;
			}
		});
		guidePages.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				showIndicator(position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		showIndicator(0);
	}

	/**
	 * 高亮当前页的圆点
	 */
	private void showIndicator(int position) {
		// Every dot is reset on each call, so exactly one is highlighted. A position outside the
		// array highlights none.
		for (int i = 0; i < mIndicators.length; i++) {
			mIndicators[i].setImageResource(i == position ? R.drawable.page_indicator_focused
					: R.drawable.page_indicator);
		}
	}
}
