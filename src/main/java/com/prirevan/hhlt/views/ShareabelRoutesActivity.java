/*
 * Shows the routes that one user, the owner, can share with the logged-in user. initView sets the
 * layout and a title carrying the owner's name, then builds the service URL from the owner id and
 * the logged-in user id. It hands the list view, the tip view, the URL, the action type and the
 * MRoute model class to a RestGetListTask, which it starts at once.
 */
package com.prirevan.hhlt.views;

import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;

import com.prirevan.hhlt.R;
import com.prirevan.hhlt.common.RestGetListTask;
import com.prirevan.hhlt.data.ActionType;
import com.prirevan.hhlt.data.UserHelper;
import com.prirevan.hhlt.models.MRoute;

public class ShareabelRoutesActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.initView();
	}

	private void initView() {
		super.baseSetContentView(R.layout.friendinfo, null,
				R.drawable.user_toptitle);

		String ownerName = super.getIntent().getStringExtra("OwnerName");
		// A missing OwnerName extra puts "[null]" in the title.
		super.setTitleText("[" + ownerName + "]"
				+ ActionType.RouteListShareable.getTitle(), 17.0F);

		ListView listRoutes = (ListView) super.findViewById(R.id.searchlist);
		TextView txtTips = (TextView) super.findViewById(R.id.txt_noresult);

		int ownerId = super.getIntent().getIntExtra("OwnerId", 0);
		int loginedUserId = UserHelper.getLoginedUserId(this);
		// The owner id comes first, then the viewer: owner 5 and logged-in user 12 give
		// "RouteService/GetShareableRoutes/5/12". A missing OwnerId becomes 0.
		String serviceUrl = "RouteService/GetShareableRoutes/" + ownerId + "/"
				+ loginedUserId;

		RestGetListTask<MRoute> task = new RestGetListTask<MRoute>(listRoutes,
				txtTips, serviceUrl, ActionType.RouteListShareable,
				MRoute.class);
		// Executed with no arguments; the task gets everything it needs through its constructor.
		task.execute();
	}
}
