/*
 * Lists recorded offline GPS tracks under a titled header, and OfflineGPSController fills both the
 * list and the loading or empty text. The list loads on create, again from the refresh button, and
 * again whenever the activity restarts, so returning to the screen shows current records.
 */
package com.prirevan.hhlt.views;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.prirevan.hhlt.R;
import com.prirevan.hhlt.common.MyListView;
import com.prirevan.hhlt.common.ViewUtils;
import com.prirevan.hhlt.controllers.OfflineGPSController;

public class OfflineDataActivity extends BaseActivity {
	private MyListView mListView;
	private TextView mEmptyTextView;
	private OfflineGPSController mController;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		super.baseSetContentView(R.layout.offlinedata, "轨迹记录", R.drawable.offline_toptitle);
		
		mEmptyTextView = (TextView)findViewById(R.id.offline_loading);
		mListView = (MyListView)findViewById(R.id.offlineList);
		mController = new OfflineGPSController(this, mEmptyTextView, mListView);
		mController.getOfflineGPSList();

		final TextView txtTitle = (TextView)findViewById(R.id.offline_txtOwnedTitle);
		txtTitle.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Hands the list and the tapped title to ViewUtils to toggle the list.
				ViewUtils.onViewToggleClick(mListView, v);
			}
		});
		
		View btnRefresh = findViewById(R.id.offline_btnOwnedRefresh);
		btnRefresh.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Resets the title to expanded before reloading, since a title tap may have
				// collapsed the list.
				ViewUtils.setTitleExpanded(txtTitle);
				mController.getOfflineGPSList();
			}
         });
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		
		// onRestart runs only when returning from a stopped state, not on first launch, so this
		// reload does not repeat the one in onCreate.
		mController.getOfflineGPSList();
	}
}
