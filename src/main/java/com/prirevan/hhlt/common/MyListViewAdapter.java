/*
 * Backs a ListView whose rows can be routes, friend records or plain users, and builds each row
 * from a freshly inflated layout chosen by the model's type in getView. The action type given at
 * construction decides what each person row's button does: it either opens that person's shareable
 * routes or shares the route whose id comes from the hosting activity's intent. For route rows, it
 * decides whether the menu button opens a follow-or-copy menu. Clicks reach the server through
 * RestGetAnswerTask or ViewUtils helpers. The list belongs to the caller, and removeItem edits it
 * in place.
 */
package com.prirevan.hhlt.common;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.prirevan.hhlt.R;
import com.prirevan.hhlt.data.ActionType;
import com.prirevan.hhlt.data.UserHelper;
import com.prirevan.hhlt.models.MFriendExt;
import com.prirevan.hhlt.models.MRoute;
import com.prirevan.hhlt.models.MUserBase;
import com.prirevan.hhlt.views.ShareabelRoutesActivity;

import java.net.URLEncoder;
import java.util.List;

public class MyListViewAdapter extends BaseAdapter {
	private List<?> _dataList;
	private Activity _activity;
	/**
	 * Stays null with the two-argument constructor, but the person-row builders switch on it, so
	 * they need the three-argument constructor.
	 */
	private ActionType _actionType;

	public MyListViewAdapter(Activity activity, List<?> dataList) {
		_dataList = dataList;
		_activity = activity;
	}

	public MyListViewAdapter(Activity activity, List<?> dataList,
			ActionType actionType) {
		_dataList = dataList;
		_activity = activity;
		_actionType = actionType;
	}

	@Override
	public int getCount() {
		// A null list reports zero rows, so the ListView asks for no views.
		return _dataList == null ? 0 : _dataList.size();
	}

	@Override
	public Object getItem(int position) {
		return _dataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Row ids are plain positions, so they shift after removeItem.
		return position;
	}

	/**
	 * Removes the item from the caller's own list, then notifies the ListView so it redraws; the
	 * position must be in range.
	 */
	public void removeItem(int position) {
		_dataList.remove(position);

		this.notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Every row is inflated anew and the incoming convertView is not reused. MFriendExt is
		// tested before MUserBase, so a model that is both gets the friend layout. A null model,
		// or any other type, returns the given convertView unchanged.
		Object model = _dataList.get(position);
		if (model != null) {
			LayoutInflater inflater = LayoutInflater.from(_activity);

			if (model instanceof MRoute) {
				MRoute item = (MRoute) model;
				convertView = setRouteItemView(inflater, item);
			} else if (model instanceof MFriendExt) {
				MFriendExt item = (MFriendExt) model;
				convertView = setFriendExtItemView(inflater, item);
			} else if (model instanceof MUserBase) {
				MUserBase item = (MUserBase) model;
				convertView = setUserBaseItemView(inflater, item);
			}
		}

		return convertView;
	}

	/**
	 * Asks the server to share the route whose id is the hosting activity's RelatedId extra (0 if
	 * absent) with the given person. The name is URL-encoded into a path segment. Because an
	 * action name is passed, RestGetAnswerTask shows a progress dialog, toasts success for a
	 * positive answer and failure for 0, and leaves -1 to the override below, which reports the
	 * share as already existing.
	 */
	private void sendRouteShare(int concernerId, String concernerName) {
		int routeId = _activity.getIntent().getIntExtra("RelatedId", 0);
		final String actionName = ActionType.RouteShare.getTitle();

		String serviceUrl = "RouteService/AddRouteShare/" + routeId + "/"
				+ concernerId + "/" + URLEncoder.encode(concernerName);
		RestGetAnswerTask task = new RestGetAnswerTask(_activity, serviceUrl,
				actionName) {
			@Override
			protected void onExecuted(int result) {
				if (result == -1) {
					ViewUtils.toastShowShort(_activity, actionName + "已存在");
				}
			}
		};

		task.execute();
	}

	private View setFriendExtItemView(LayoutInflater inflater,
			final MFriendExt item) {
		View convertView = inflater.inflate(R.layout.tab_friend, null);
		Button btnMenu = (Button) convertView
				.findViewById(R.id.tab_friend_btnConcernShare);

		MUserBase user = item.getUserDetail();
		ImageUtil
				.setUserAvatar(
						(ImageView) convertView
								.findViewById(R.id.tab_friend_ivUserAvatar),
						user.getUserAvatar(), user.getIsCustomAvatar());
		String userName = item.getFriendName();
		String remark = item.getRemark();
		// Blank or whitespace-only remarks are skipped; otherwise the trimmed remark is appended
		// in parentheses, e.g. name Li with remark " work " shows as Li(work).
		if (remark != null && !"".equals(remark.trim())) {
			userName += ("(" + remark.trim() + ")");
		}
		((TextView) convertView.findViewById(R.id.tab_friend_txtUserName))
				.setText(userName);

		// Only unconfirmed friends get the waiting-for-confirmation subtitle; confirmed ones keep
		// the layout's own text.
		if (!item.getConfirmed()) {
			((TextView) convertView.findViewById(R.id.tab_friend_txtSubTitle))
					.setText("等待对方确认");
		}

		// Any other action type leaves the button with its layout text and no click listener.
		switch (_actionType) {
		case RouteConcern: {
			btnMenu.setText(_activity.getResources().getString(
					R.string.route_viewShareable));
			btnMenu.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					showShareableRoutes(item.getFriendId(), item.getFriendName());
				}
			});
			break;
		}
		case RouteShare: {
			btnMenu.setText(_activity.getResources().getString(
					R.string.route_sendShare));
			btnMenu.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					sendRouteShare(item.getFriendId(), item.getFriendName());
				}
			});
			break;
		}
		default: {
			break;
		}
		}

		// Forces the row visible, whatever visibility the layout's root declares.
		if (convertView.getVisibility() != View.VISIBLE) {
			convertView.setVisibility(View.VISIBLE);
		}

		return convertView;
	}

	private View setRouteItemView(LayoutInflater inflater, final MRoute item) {
		View convertView = inflater.inflate(R.layout.route_owned_item, null);

		TextView txtRouteName = (TextView) convertView
				.findViewById(R.id.routeOwnedItem_routeName);
		txtRouteName.setText(item.getRouteName());

		String desc;
		StringBuilder sbBeginEndName = new StringBuilder();
		sbBeginEndName.append(item.getOriginName());
		// Joins origin and destination with the 至 separator, e.g. "A 至 B".
		sbBeginEndName.append(" 至 " + item.getDestinationName());
		((TextView) convertView.findViewById(R.id.routeOwnedItem_routeContent))
				.setText(sbBeginEndName);
		desc = item.getDescription();
		// Both a null description and the literal text "null" show as an empty remark.
		if (desc == null || desc.equals("null")) {
			desc = "";
		}
		((TextView) convertView.findViewById(R.id.routeOwnedItem_remark))
				.setText(desc);

		ImageView imgRouteIcon = (ImageView) convertView
				.findViewById(R.id.routeOwnedItem_routeIcon);
		// The icon background follows the route's share level.
		imgRouteIcon.setBackgroundResource(item.getShareLevel()
				.getRouteIconResId());
		imgRouteIcon.setPadding(10, 2, 2, 2);

		View.OnClickListener buttonClickListener = null;

		// Only the RouteListShareable action gives the menu button a listener; for other actions
		// the button keeps whatever the layout defines.
		if (_actionType == ActionType.RouteListShareable) {
			buttonClickListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();

							// The dialog is dismissed first in every case. Menu index 0 follows
							// the route, index 1 copies it, and other indexes do nothing.
							switch (which) {
							case 0: {
								ViewUtils.sendRouteConcern(_activity,
										item.getRouteId());
								break;
							}
							case 1: {
								ViewUtils.sendRouteClone(_activity,
										item.getRouteId());
								break;
							}
							default:
								break;
							}
						}
					};

					ViewUtils.showCopyConcernMenu(_activity, clickListener);
				}
			};
		}

		if (buttonClickListener != null) {
			convertView.findViewById(R.id.routeOwnedItem_menuButton)
					.setOnClickListener(buttonClickListener);
		}

		if (convertView.getVisibility() != View.VISIBLE) {
			convertView.setVisibility(View.VISIBLE);
		}

		return convertView;
	}

	private View setUserBaseItemView(LayoutInflater inflater,
			final MUserBase item) {
		View convertView = inflater.inflate(R.layout.tab_friend, null);
		Button btnMenu = (Button) convertView
				.findViewById(R.id.tab_friend_btnConcernShare);

		ImageUtil.setUserAvatar(
				(ImageView) convertView.findViewById(R.id.tab_friend_ivUserAvatar), 
						item.getUserAvatar(), item.getIsCustomAvatar());
		((TextView) convertView.findViewById(R.id.tab_friend_txtUserName))
				.setText(item.getUserNickName());

		// Same button wiring as for friend rows, but keyed on the user's own id and nickname.
		switch (_actionType) {
		case RouteConcern: {
			btnMenu.setText(_activity.getResources().getString(
					R.string.route_viewShareable));
			btnMenu.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					showShareableRoutes(item.getUserId(), item.getUserNickName());
				}
			});
			break;
		}
		case RouteShare: {
			btnMenu.setText(_activity.getResources().getString(
					R.string.route_sendShare));
			btnMenu.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					sendRouteShare(item.getUserId(), item.getUserNickName());
				}
			});
			break;
		}
		default: {
			break;
		}
		}

		if (convertView.getVisibility() != View.VISIBLE) {
			convertView.setVisibility(View.VISIBLE);
		}

		return convertView;
	}

	/**
	 * Opens the shareable-routes screen for the given owner with OwnerId and OwnerName extras, but
	 * only when UserHelper.checkLogin returns true.
	 */
	private void showShareableRoutes(int ownerId, String ownerName) {
		if (UserHelper.checkLogin(_activity)) {
			Intent intent = new Intent(_activity,
					ShareabelRoutesActivity.class);
			intent.putExtra("OwnerId", ownerId);
			intent.putExtra("OwnerName", ownerName);
			_activity.startActivity(intent);
		}
	}
}
