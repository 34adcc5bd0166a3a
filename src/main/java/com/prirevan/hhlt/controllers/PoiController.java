/*
 * Handles what a user does with a point of interest (an address point) or a category on an Android
 * screen: adding, editing, deleting, unfollowing, viewing details and sharing. Each public method
 * runs with the host Activity as its context. Most check the login through UserHelper, build an
 * AlertDialog and, once the user confirms, run a REST call through RestHelper, RestGetAnswerTask
 * or PoiEditTask. Afterwards they update the local DB cache and list adapter, or broadcast a list
 * resync. Sharing builds an MShortUrl and sends it to in-app sharing, SMS, a QR code, or Sina or
 * Tencent Weibo authorization, where AuthDialogListener or the host's result handler finishes the
 * share. mSelectedCategoryId is shared by editPoiDialog and the category picker, which must run
 * inside the open edit dialog before its confirm button reads the id.
 */
package com.prirevan.hhlt.controllers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.prirevan.hhlt.R;
import com.prirevan.hhlt.common.BroadcastManager;
import com.prirevan.hhlt.common.JsonHelper;
import com.prirevan.hhlt.common.RestGetAnswerTask;
import com.prirevan.hhlt.common.RestHelper;
import com.prirevan.hhlt.common.SMSUtils;
import com.prirevan.hhlt.common.UtilTools;
import com.prirevan.hhlt.common.ViewUtils;
import com.prirevan.hhlt.common.WeiBoAccessTokenKeeper;
import com.prirevan.hhlt.data.DBHelper;
import com.prirevan.hhlt.data.GlobalPreferences;
import com.prirevan.hhlt.data.ShareSecurityLevel;
import com.prirevan.hhlt.data.ShortUrlTimeSpan;
import com.prirevan.hhlt.data.ShortUrlType;
import com.prirevan.hhlt.data.UserHelper;
import com.prirevan.hhlt.lazyLoad.LazyListAdapter;
import com.prirevan.hhlt.models.MPoi;
import com.prirevan.hhlt.models.MPoiConcern;
import com.prirevan.hhlt.models.MPoiUploadImg;
import com.prirevan.hhlt.models.MShortUrl;
import com.prirevan.hhlt.models.MUser;
import com.prirevan.hhlt.rest.PoiManager;
import com.prirevan.hhlt.views.BaiduMapActivity;
import com.prirevan.hhlt.views.PoiActivity;
import com.prirevan.hhlt.views.PoiMapActivity;
import com.prirevan.hhlt.views.RouteActivity;
import com.prirevan.hhlt.views.SharePoiTabActivity;
import com.tencent.weibo.oauthv2.OAuthV2;
import com.tencent.weibo.webview.OAuthV2AuthorizeWebView;
import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.Weibo;
import com.weibo.sdk.android.WeiboAuthListener;
import com.weibo.sdk.android.WeiboDialogError;
import com.weibo.sdk.android.WeiboException;
import com.weibo.sdk.android.api.AccountAPI;
import com.weibo.sdk.android.api.UsersAPI;
import com.weibo.sdk.android.net.RequestListener;
import com.weibo.sdk.android.sso.SsoHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PoiController {
	private Context mContext;
	private PoiManager mPoiManager;
	/**
	 * Created lazily by shareSinaWeiBo; sinaWeiBoLogin uses it, so the Sina login must go through
	 * shareSinaWeiBo first.
	 */
	private Weibo sinaWeibo;
	/**
	 * A value of 0 or less makes deletePoiConcern skip the login check and the server call, so it
	 * only touches the local cache and the list.
	 */
	private int mMyUserId;
	private String mMyUserName;
	/**
	 * Category picked in the edit dialog: editPoiDialog seeds it from the poi,
	 * showSelectCategoryDialog overwrites it and the edit dialog's confirm button reads it.
	 */
	private int mSelectedCategoryId;

	public PoiController(Context context) {
		mContext = context;
		mPoiManager = new PoiManager(mContext);

		// User id and name are read once, so a later login change does not reach an existing
		// controller.
		MUser u = UserHelper.getUserInfo(context);
		mMyUserId = u.getUserId();
		mMyUserName = u.getUserNickName();
	}

	/**
	 * Posts the poi and parses the reply body as an integer. A reply of "12" returns 12, an empty
	 * reply returns 0, and any exception, including a body like "abc" that is not a number,
	 * returns -3.
	 */
	public int addPoiAndCopyLine(MPoi poi, Context context) {
		int val = 0;
		try {
			String rest_s = new RestHelper(context).getRestPostResult(
					"PoiService/AddPoiAndLine", poi);
			if (!UtilTools.isNullOrEmpty(rest_s)) {
				val = Integer.parseInt(rest_s);
			}
		} catch (Exception e) {
			val = -3;
		}
		return val;
	}

	/**
	 * Returns -3 if building the JSON, the request or getJsonIntResult throws; otherwise returns
	 * the integer read from the reply.
	 */
	public int addPoiConcern(MPoiConcern poiConcern, Context context) {
		int returnVal = -3;
		try {
			JSONObject jo = new JSONObject();
			jo.put("PoiId", poiConcern.getPoi().getPoiId());
			jo.put("ConcernerId", mMyUserId);
			jo.put("ConcernerName", mMyUserName);
			jo.put("Action", 1);

			// The body is built with String.getBytes(), which uses the platform default charset.
			String rest_s = new RestHelper(context).getRestPostResult(
					"PoiService/AddPoiConcernOrShare", jo.toString()
							.getBytes());
			returnVal = RestHelper.getJsonIntResult(rest_s);
		} catch (Exception e) {
		}
		return returnVal;
	}

	/**
	 * Opens the map screen with the parent category id only when checkLogin passes; otherwise it
	 * does nothing.
	 */
	public void addPoiDialog(int parentCategoryId) {
		if (UserHelper.checkLogin(mContext)) {
			Intent intent = new Intent(mContext, PoiMapActivity.class);
			intent.putExtra("ParentCategoryId", parentCategoryId);
			mContext.startActivity(intent);
		}
	}

	public void deletePoiConcern(final MPoi poi,
			final LazyListAdapter<MPoi> lazyAdapter) {
		// A poi inside a category (category id above 0) cannot be unfollowed on its own, so only a
		// toast is shown.
		if (poi.getPoiCategory() > 0) {
			Toast.makeText(mContext,
					"分类下的地址不能取消关注，请取消关注所属的分类。", Toast.LENGTH_SHORT)
					.show();
		} else if (mMyUserId > 0 && !UserHelper.checkLogin(mContext)) {
			// 未登录画面
			return;
		} else {
			String title = "你确定要取消关注吗？";
			new AlertDialog.Builder(mContext)
					.setTitle(title)
					.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// Only a real user has a server-side concern record, addressed
									// by getConcernId(); a guest only gets the local removal and
									// an immediate success toast.
									if (mMyUserId > 0) {
										RestGetAnswerTask task = new RestGetAnswerTask(
												mContext, "PoiService/DeletePoiConcern/"
														+ poi.getConcernId(), "取消地址点关注") {
											@Override
											protected void onExecuted(int result) {
												// The cache and list change only on a positive
												// server result; 0 or a negative result leaves them
												// as they are.
												if (result > 0) {
													syncRemoveCachePoi(poi, lazyAdapter);
												}
											}
										};
										task.execute();
									} else {
										syncRemoveCachePoi(poi, lazyAdapter);
										ViewUtils.toastShowShort(mContext,
												"取消地址点关注成功");
									}
								}
							}).setNegativeButton("取消", null).show();
		}
	}

	/**
	 * Confirms and deletes a poi or a category on the server; the title warns how many points go
	 * with a category, e.g. a category holding 5 points names 5.
	 */
	public void deletePoiDialog(final MPoi poi,
			final LazyListAdapter<MPoi> lazyAdapter) {
		if (UserHelper.checkLogin(mContext)) {
			String title = "你确定要删除吗？";
			if (poi.isCategory()) {
				int plist_count = poi.getPoiCount();
				if (plist_count > 0) {
					title = "你确定要删除吗，分类下的" + plist_count + "个地址点也会被删除？";
				}
			}

			new AlertDialog.Builder(mContext)
					.setTitle(title)
					.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									RestGetAnswerTask task = new RestGetAnswerTask(mContext,
											"PoiService/DeletePoi/"
													+ poi.getPoiId(),
											"删除地址点") {
										@Override
										protected void onExecuted(int result) {
											if (result > 0) {
												Toast.makeText(mContext,
														"删除地址点成功",
														Toast.LENGTH_SHORT)
														.show();
												// Removing a category, or a point that belongs to
												// one, changes grouped rows, so the whole list is
												// resynced by broadcast; a standalone point is
												// removed from the cache and the adapter in place.
												if (poi.isCategory() || poi.getPoiCategory() > 0) {
													BroadcastManager.syncPoiActivityList(mContext, 0, false);
												} else {
													syncRemoveCachePoi(poi, lazyAdapter);
												}
											}
										}
									};
									task.execute();
								}
							}).setNegativeButton("取消", null).show();
		}
	}

	/**
	 * Shows the add-point layout filled with the poi's values, lets the user change name, address,
	 * description, share level and category, and sends a modified copy through PoiEditTask.
	 */
	public void editPoiDialog(final MPoi poi) {
		if (UserHelper.checkLogin(mContext)) {
			mSelectedCategoryId = poi.getPoiCategory();
			View addPoi_View = LayoutInflater.from(mContext).inflate(
					R.layout.addpoi, null);
			final LinearLayout categoryPanel = (LinearLayout) addPoi_View.findViewById(R.id.category_panel);
			final TextView mAddrTitle = (TextView) addPoi_View.findViewById(R.id.txt_addr);
			final EditText txtPoiName = (EditText) addPoi_View.findViewById(R.id.txt_poiName);
			final EditText txtAddress = (EditText) addPoi_View.findViewById(R.id.txt_address);
			final EditText txtPoiDescription = (EditText) addPoi_View.findViewById(R.id.txt_poiDescription);
			final GridView gridView = (GridView) addPoi_View.findViewById(R.id.gridview);

			final Button btnSelectCategory = (Button) addPoi_View.findViewById(R.id.txt_titlesplite);

			if (!UtilTools.isNullOrEmpty(poi.getPoiDescription())) {
				txtPoiDescription.setText(poi.getPoiDescription());
			}

			final TextView addPoiHelpe = (TextView) addPoi_View.findViewById(R.id.addpoi_help);

			String title = "";

			txtPoiName.setText(poi.getPoiName());
			// Categories hide the address and the category picker, and no picker listener is set,
			// so mSelectedCategoryId keeps the category's own category id.
			if (poi.isCategory()) {
				txtAddress.setVisibility(View.GONE);
				mAddrTitle.setVisibility(View.GONE);
				title = "编辑分类";
				categoryPanel.setVisibility(TextView.GONE);
				addPoiHelpe.setVisibility(TextView.GONE);
			} else {
				txtAddress.setText(poi.getPoiAddress());
				mAddrTitle.setVisibility(View.VISIBLE);
				txtAddress.setVisibility(View.VISIBLE);
				title = "编辑地址点";
				categoryPanel.setVisibility(TextView.VISIBLE);
				addPoiHelpe.setVisibility(TextView.VISIBLE);

				btnSelectCategory.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						showSelectCategoryDialog(btnSelectCategory);
					}
				});
			}

			// Puts the name of the matching owned category on the picker button; if no id matches,
			// the button keeps its layout text.
			ArrayList<MPoi> poiCategoryList = mPoiManager.getOwenedPoiCategory();
			if (poiCategoryList.size() > 0) {
				for (int i = 0; i < poiCategoryList.size(); i++) {
					if (mSelectedCategoryId == poiCategoryList.get(i).getPoiId()) {
						btnSelectCategory.setText(poiCategoryList.get(i).getPoiName());
					}
				}
			}

			final SimpleAdapter adapter = mPoiManager.getPoiShareSecurityLevelAdatper(mSelectedCategoryId);
			gridView.setAdapter(adapter);
			// The initial checked cell is the share level id, except that FullPublic maps to cell
			// 2.
			ViewUtils.changeButtonCheckState(
					adapter,
					poi.getShareLevel() == ShareSecurityLevel.FullPublic ? 2
							: poi.getShareLevel().getId(), true);
			gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// Every cell is unchecked first, so only the tapped one stays checked.
					for (int i = 0; i < parent.getCount(); i++) {
						ViewUtils.changeButtonCheckState(adapter, i, false);
					}
					// Grid position 3 is turned into FullPublic's enum ordinal before it is
					// checked, so cell 3 itself is never marked; other positions are checked as
					// tapped.
					if (position == 3) {
						position = ShareSecurityLevel.FullPublic.ordinal();
						ViewUtils.changeButtonCheckState(adapter, position, true);
					} else {
						ViewUtils.changeButtonCheckState(adapter, position, true);
					}
				}
			});

			new AlertDialog.Builder(mContext)
					.setTitle(title)
					.setView(addPoi_View)
					.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialoginterface, int i) {
									// An empty or blank name only shows a toast, and no edit task
									// is started.
									if (txtPoiName.getText().toString().trim().equals("")) {
										Toast.makeText(mContext, "请输入名称", Toast.LENGTH_SHORT).show();
									} else {
										try {
											// A JSON round trip makes a copy, so the edits go to
											// new_poi and the caller's poi object keeps its old
											// values.
											MPoi new_poi = (MPoi) JsonHelper.parseObject(JsonHelper.toJSON(poi), MPoi.class);
											new_poi.setPoiName(txtPoiName.getText().toString());
											new_poi.setPoiAddress(txtAddress.getText().toString());
											new_poi.setPoiDescription(txtPoiDescription.getText().toString());
											// The share level is read back from whichever grid
											// cell is checked.
											new_poi.setShareLevel(ShareSecurityLevel
													.getById(mPoiManager
															.getIntSecurityLevelByAdapter(adapter)));
											new_poi.setPoiCategory(mSelectedCategoryId);

											PoiEditTask editTask = new PoiEditTask(new_poi);
											editTask.execute();
										} catch (JSONException e) {
											e.printStackTrace();
											Log.e("地址点编辑", e.getMessage());
										}
									}
								}
							}).setNegativeButton("取消", null).show();
		}
	}

	/**
	 * Chains two Weibo calls: it reads the uid for the current token, then looks up that user and
	 * stores the name with the uid. It must run after GlobalPreferences.WEIBO_SINA_OAUTH holds the
	 * new token; errors from either call are ignored.
	 */
	private void saveWeiBoLoginUserName() {
		AccountAPI accountAPI = new AccountAPI(GlobalPreferences.WEIBO_SINA_OAUTH);

		accountAPI.getUid(new RequestListener() {
			// Kept on the outer listener so the nested callback can pass the uid to
			// keepWeiBoUserName.
			private long uid = 0;

			@Override
			public void onComplete(String jsonObject) {
				try {
					uid = new JSONObject(jsonObject).getLong("uid");
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				UsersAPI userAPI = new UsersAPI(GlobalPreferences.WEIBO_SINA_OAUTH);
				userAPI.show(uid, new RequestListener() {
					@Override
					public void onIOException(IOException e) {
					}

					@Override
					public void onError(WeiboException e) {
					}

					@Override
					public void onComplete(String jsonUser) {
						try {
							String userName = new JSONObject(jsonUser).getString("name");
							WeiBoAccessTokenKeeper.keepWeiBoUserName(mContext, uid, userName);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
			}

			@Override
			public void onIOException(IOException e) {
			}

			@Override
			public void onError(WeiboException e) {
			}
		});
	}

	/**
	 * Opens the in-app share screen for this poi after a login check, marking the request with
	 * DoIt "PUT".
	 */
	public void sharePoi(MPoi poi) {
		if (UserHelper.checkLogin(mContext)) {
			Intent intent = new Intent(mContext, SharePoiTabActivity.class);
			intent.putExtra("PoiId", poi.getPoiId());
			intent.putExtra("PoiName", poi.getPoiName());
			intent.putExtra("DoIt", "PUT");
			mContext.startActivity(intent);
		}
	}

	/**
	 * Loads the stored token into GlobalPreferences, then always starts the SSO login, which
	 * clears the stored copy through sinaWeiBoLogin.
	 */
	public void shareSinaWeiBo(MShortUrl shortUrl, String name, String remark, SMSUtils.Action action) {
		if (sinaWeibo == null) {
			sinaWeibo = Weibo.getInstance("YOUR_WEIBO_APP_KEY", "http://www.app.example");
		}
		GlobalPreferences.WEIBO_SINA_OAUTH = WeiBoAccessTokenKeeper.readAccessToken(mContext);
		sinaWeiBoLogin(action, true, shortUrl, name, remark);
	}

	public void shareTencentWeiBo(MShortUrl shortUrl, String name, String remark, SMSUtils.Action action) {
		// 授权结果回到界面的 onActivityResult（WeiboUtils.weiboLoginResult），由它分享
		if (mContext instanceof BaiduMapActivity) {
			((BaiduMapActivity) mContext).setWeiBoAction(action);
		} else if (mContext instanceof PoiActivity) {
			((PoiActivity) mContext).setWeiBoAction(action);
		} else if (mContext instanceof RouteActivity) {
			((RouteActivity) mContext).setWeiBoAction(action);
		}
		// The request code is action.getId(); the cast needs mContext to be an Activity, or it
		// throws ClassCastException.
		Intent intent = new Intent(mContext, OAuthV2AuthorizeWebView.class);
		intent.putExtra("oauth", new OAuthV2());
		((Activity) mContext).startActivityForResult(intent, action.getId());
	}

	/**
	 * Needs no login. A category id of -1 marks a category and hides the address, and the
	 * description is left as in the layout when it is null or the literal "null".
	 */
	public void showConcernDetailDialog(MPoi poi) {
		View view = LayoutInflater.from(mContext).inflate(R.layout.poiconcern_info, null);
		((TextView) view.findViewById(R.id.txt_poiname)).setText(poi.getPoiName());
		String title = "地址点详细";
		if (poi.getPoiCategory() == -1) {
			((TextView) view.findViewById(R.id.txt_poiaddress)).setVisibility(View.GONE);
			title = "分类详细";
		} else {
			((TextView) view.findViewById(R.id.txt_poiaddress)).setText("位置：" + poi.getPoiAddress());
		}
		if (poi.getPoiDescription() != null
				&& !poi.getPoiDescription().toString().equals("null")) {
			((TextView) view.findViewById(R.id.txt_poidescription)).setText(poi.getPoiDescription());
		}
		((TextView) view.findViewById(R.id.txt_creatorname)).setText(poi.getCreatorName());

		AlertDialog.Builder builder = new AlertDialog.Builder(mContext).setTitle(title).setView(view);
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
			}
		});
		builder.show();
	}

	/**
	 * Unlike showConcernDetailDialog, it requires a login, always sets the description (empty when
	 * missing) and also shows the create time and the share level title.
	 */
	public void showPoiDialog(MPoi poi) {
		if (UserHelper.checkLogin(mContext)) {
			View poi_View = LayoutInflater.from(mContext).inflate(R.layout.poi_info, null);

			String pname = poi.getPoiName();
			int workItemId = poi.getPoiCategory();
			((TextView) poi_View.findViewById(R.id.txt_poiname)).setText(pname);
			String title = "地址点详细";
			if (workItemId == -1) {
				((TextView) poi_View.findViewById(R.id.txt_poiaddress)).setVisibility(View.GONE);
				title = "分类详细";
			} else {
				((TextView) poi_View.findViewById(R.id.txt_poiaddress)).setText("位置：" + poi.getPoiAddress());
			}
			String description = "";
			if (poi.getPoiDescription() != null && !poi.getPoiDescription().equals("null")) {
				description = poi.getPoiDescription();
			}
			((TextView) poi_View.findViewById(R.id.txt_poidescription)).setText(description);

			String createTime = poi.getCreateTime();

			((TextView) poi_View.findViewById(R.id.txt_createtime)).setText(createTime);
			((TextView) poi_View.findViewById(R.id.txt_creatorname)).setText(poi.getCreatorName());
			((TextView) poi_View.findViewById(R.id.txt_sharelevel)).setText(poi.getShareLevel().getTitle());

			AlertDialog.Builder builder = new AlertDialog.Builder(mContext).setTitle(title).setView(poi_View);
			builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.dismiss();
				}
			});
			builder.show();
		}
	}

	/**
	 * The menu index picks the channel: 0 in-app, 1 SMS, 2 QR code, 3 Sina Weibo, 4 Tencent Weibo;
	 * any other index does nothing.
	 */
	public void showPoiShareMenuDialog(final MPoi poi) {
		ViewUtils.showShareMenuDialog((Activity) mContext, (new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();

				// The short URL is built for every choice, even those that do not use it, with a
				// one-month span.
				MShortUrl shortUrl = new MShortUrl();
				shortUrl.setAddress(poi.getPoiAddress());
				shortUrl.setCreatorId(poi.getCreatorId());
				shortUrl.setRelatedId(poi.getPoiId());
				shortUrl.setShareTimeSpan(ShortUrlTimeSpan.OneMonth);
				// Categories get PoiCategory and poi types 0, 1 and 2 get PoiLocation; any other
				// type leaves the URL type unset.
				if(poi.isCategory()){
					shortUrl.setUrlType(ShortUrlType.PoiCategory);
				}else if(poi.getPoiType() == 0) {
					shortUrl.setUrlType(ShortUrlType.PoiLocation);
				} else if (poi.getPoiType() == 1) {
					shortUrl.setUrlType(ShortUrlType.PoiLocation);
				} else if (poi.getPoiType() == 2) {
					shortUrl.setUrlType(ShortUrlType.PoiLocation);
				}
				String description = poi.getPoiDescription();
				if(description == null || poi.getPoiDescription().equals("null")){
					description = "";
				}

				switch (which) {
					case 0:
						sharePoi(poi);
						break;
					case 1:
						showShortUrlSms(shortUrl, poi.getPoiName(), description, SMSUtils.Action.SMS);
						break;
					case 2:
						// A BaiduMapActivity host gets the extra flag; any other host is cast to
						// PoiActivity.
						if (mContext instanceof BaiduMapActivity) {
							((BaiduMapActivity) mContext).showPoiQrCodeDialog(poi, true);
						} else {
							((PoiActivity) mContext).showPoiQrCodeDialog(poi);
						}
						break;
					case 3:
						// SINA_POI is a static shared value, so the relevance id and type set here
						// stay on it for its later uses; the same holds for TENCENT_POI below.
						SMSUtils.Action sinaAction = SMSUtils.Action.SINA_POI;
						sinaAction.setRelevanceId(poi.getPoiId());
						sinaAction.setRelevanceType(MPoiUploadImg.MarkerOrUploadImgType.Poi.getId());
						shareSinaWeiBo(shortUrl, poi.getPoiName(), description, sinaAction);
						break;
					case 4:
						SMSUtils.Action tencentAction = SMSUtils.Action.TENCENT_POI;
						tencentAction.setRelevanceId(poi.getPoiId());
						tencentAction.setRelevanceType(MPoiUploadImg.MarkerOrUploadImgType.Poi.getId());
						shareTencentWeiBo(shortUrl, poi.getPoiName(), description, tencentAction);
						break;
					default:
				}
			}
		}));
	}

	/**
	 * Lists the owned categories, each with an icon chosen by its share level. Picking one stores
	 * its id in mSelectedCategoryId and shows its name on the given view; Cancel leaves both
	 * unchanged.
	 */
	private void showSelectCategoryDialog(final TextView mCategoryView) {

		AlertDialog.Builder categoryDialog = new AlertDialog.Builder(mContext);
		categoryDialog.setTitle("分类");
		final ArrayList<ViewUtils.ImageWithText> menuList = new ArrayList<ViewUtils.ImageWithText>();
		ArrayList<MPoi> poiCategoryList = mPoiManager.getOwenedPoiCategory();
		for (MPoi poi : poiCategoryList) {
			int resid = mPoiManager.getPoiCategoryImageId(poi.getShareLevel().getId(), false);
			menuList.add(new ViewUtils.ImageWithText(resid, poi.getPoiName(), poi.getPoiId()));
		}
		BaseAdapter mBaseAdapter = new ViewUtils.WithImageMenuAdapter(menuList, mContext);
		DialogInterface.OnClickListener categoryListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int which) {
				mSelectedCategoryId = menuList.get(which).getVal();
				mCategoryView.setText(menuList.get(which).getImgText());
			}
		};
		categoryDialog.setNegativeButton("取消", null);
		categoryDialog.setAdapter(mBaseAdapter, categoryListener);
		categoryDialog.show();
	}

	/**
	 * Also called by AuthDialogListener after a Sina login, with the Weibo action, so the action
	 * passed in decides where the share goes.
	 */
	public void showShortUrlSms(MShortUrl shortUrl, String name, String remark, SMSUtils.Action action) {
		SMSUtils smsUtils = new SMSUtils(mContext, action);
		smsUtils.showShareSms(shortUrl, name, remark, null);
	}

	/**
	 * Clears the stored token and builds a listener that carries the share data. SSO mode stores a
	 * new SsoHandler on the host activity and authorizes through it; a host that is none of the
	 * three types starts no login. Other mode uses the Weibo client's own dialog.
	 */
	private void sinaWeiBoLogin(SMSUtils.Action action, boolean ssoInto, MShortUrl shortUrl, String name, String remark) {
		WeiBoAccessTokenKeeper.clear(mContext);
		AuthDialogListener mWeiboListener = new AuthDialogListener(
				(Activity) mContext, shortUrl, name, remark, action);

		if (ssoInto) {
			if (mContext instanceof BaiduMapActivity) {
				BaiduMapActivity bmActivity = (BaiduMapActivity) mContext;
				bmActivity.setWeiBoAction(action);
				bmActivity.setSsoHandler(new SsoHandler(bmActivity, sinaWeibo));
				bmActivity.getmSsoHandler().authorize(mWeiboListener);
			} else if (mContext instanceof PoiActivity) {
				PoiActivity pActivity = (PoiActivity) mContext;
				pActivity.setWeiBoAction(action);
				pActivity.setmSsoHandler(new SsoHandler(pActivity, sinaWeibo));
				pActivity.getmSsoHandler().authorize(mWeiboListener);
			} else if (mContext instanceof RouteActivity) {
				RouteActivity rActivity = (RouteActivity) mContext;
				rActivity.setWeiBoAction(action);
				rActivity.setmSsoHandler(new SsoHandler(rActivity, sinaWeibo));
				rActivity.getmSsoHandler().authorize(mWeiboListener);
			}
		} else {
			WeiBoAccessTokenKeeper.clear(mContext);
			sinaWeibo.authorize(mContext, mWeiboListener);
		}
	}

	/**
	 * Runs the edit off the UI thread behind a cancelable progress dialog, then reports the result
	 * and, on success, broadcasts a resync of the list and the map.
	 */
	private class PoiEditTask extends AsyncTask<Void, Void, Integer> {
		private ProgressDialog _progressDialog;
		private MPoi _poi;

		public PoiEditTask(MPoi poi) {
			_poi = poi;
		}

		@Override
		protected Integer doInBackground(Void... params) {
			int val = 0;
			try {
				// The creator fields are set to the current user before sending.
				_poi.setCreatorId(mMyUserId);
				_poi.setCreatorName(mMyUserName);
				String rest_s = new RestHelper(mContext).getRestPostResult("PoiService/EditPoi", _poi);
				// An empty reply gives 0 and any exception gives -1, so both count as a failure in
				// onPostExecute.
				if (!UtilTools.isNullOrEmpty(rest_s)) {
					val = Integer.parseInt(rest_s);
				}
			} catch (Exception e) {
				e.printStackTrace();
				val = -1;
			}
			return val;
		}

		@Override
		protected void onPostExecute(Integer result) {
			if (_progressDialog != null) {
				_progressDialog.dismiss();
			}
			if (result > 0) {
				Toast.makeText(mContext, "地址点编辑成功", Toast.LENGTH_SHORT).show();
				BroadcastManager.syncPoiActivityList(mContext, 0, false);
				BroadcastManager.syncMapPoi(mContext, _poi);
			} else {
				Toast.makeText(mContext, "地址点编辑失败", Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		protected void onPreExecute() {
			_progressDialog = ProgressDialog.show(mContext, null, "正在编辑地址点…", true, true);
		}
	}

	/**
	 * Removes the poi from the local DB by id and type, then from the list. An open category also
	 * removes its child rows, because they are shown under it.
	 */
	private void syncRemoveCachePoi(MPoi poi, LazyListAdapter<MPoi> lazyAdapter) {
		// Local Cache
		DBHelper.getInstance(mContext).deletePoi(poi.getPoiId(), poi.getPoiType(), null);

		// Adapter Data
		if (poi.isCategory() && poi.getIsOpen()) {
			List<MPoi> itemsList = new ArrayList<MPoi>();
			itemsList.add(poi);
			if (poi.getPoiList() != null) {
				itemsList.addAll(poi.getPoiList());
			}
			lazyAdapter.getListAdapter().removeItems(itemsList);
		} else {
			lazyAdapter.getListAdapter().removeItem(poi);
		}
	}

	/**
	 * Keeps the share data until the Sina login finishes, then starts the share.
	 */
	class AuthDialogListener implements WeiboAuthListener {
		private Activity activity;
		private MShortUrl shortUrl;
		private String name;
		private String remark;
		private SMSUtils.Action action;

		public AuthDialogListener(Activity activity, MShortUrl shortUrl, String name, String remark, SMSUtils.Action action) {
			this.activity = activity;
			this.shortUrl = shortUrl;
			this.name = name;
			this.remark = remark;
			this.action = action;
		}

		@Override
		public void onCancel() {
			ViewUtils.toastShowShort(activity, R.string.authorizationCancel);
		}

		@Override
		public void onComplete(Bundle values) {
			
			// GlobalPreferences.WEIBO_SINA_OAUTH is replaced whatever the result, but the token is
			// stored, the user name fetched and the share opened only when the session is valid;
			// an invalid token shows nothing.
			String token = values.getString("access_token");
			String expires_in = values.getString("expires_in");
			GlobalPreferences.WEIBO_SINA_OAUTH = new Oauth2AccessToken(token, expires_in);
			if (GlobalPreferences.WEIBO_SINA_OAUTH.isSessionValid()) {
				WeiBoAccessTokenKeeper.keepAccessToken(activity, GlobalPreferences.WEIBO_SINA_OAUTH);
				saveWeiBoLoginUserName();
				ViewUtils.toastShowShort(activity, R.string.authorizationSuccess);
				showShortUrlSms(shortUrl, name, remark, action);
			}
		}

		@Override
		public void onError(WeiboDialogError e) {
			ViewUtils.toastShowShort(activity, e.getMessage());
		}

		@Override
		public void onWeiboException(WeiboException e) {
			ViewUtils.toastShowShort(activity, e.getMessage());
		}
	}
}
