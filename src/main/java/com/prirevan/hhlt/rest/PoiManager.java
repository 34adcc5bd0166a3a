/*
 * Runs the add-and-share flow for location points and their categories. Dialogs collect a name,
 * description, address, share level and category. A background task then posts the point to the
 * REST service and, by a mode code, only saves it, shares it through PoiController, or sends a
 * short link by SMS. Helpers map share-level ids to icons. The field selPoiCategoryId is shared:
 * dialogs set it when shown, the category picker overwrites it on a click, and confirm buttons
 * read it last. Two inner classes send a share to one friend and list friends with a per-row
 * action button.
 */
package com.prirevan.hhlt.rest;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.prirevan.hhlt.R;
import com.prirevan.hhlt.common.ActivityHelper;
import com.prirevan.hhlt.common.BroadcastManager;
import com.prirevan.hhlt.common.ImageUtil;
import com.prirevan.hhlt.common.JsonHelper;
import com.prirevan.hhlt.common.RestHelper;
import com.prirevan.hhlt.common.SMSUtils;
import com.prirevan.hhlt.common.UtilTools;
import com.prirevan.hhlt.common.ViewUtils;
import com.prirevan.hhlt.controllers.PoiController;
import com.prirevan.hhlt.data.SendAction;
import com.prirevan.hhlt.data.ShareSecurityLevel;
import com.prirevan.hhlt.data.ShortUrlTimeSpan;
import com.prirevan.hhlt.data.ShortUrlType;
import com.prirevan.hhlt.data.UserHelper;
import com.prirevan.hhlt.models.MPoi;
import com.prirevan.hhlt.models.MPoiUser;
import com.prirevan.hhlt.models.MShortUrl;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class PoiManager {
	/**
	 * Used for every dialog, toast, layout inflater and REST helper that this manager creates.
	 */
	private Context mContext;
	/**
	 * Pending category id for the dialog that is open. It is read only when a confirm button is
	 * pressed, so a pick in the category list made before that click takes effect.
	 */
	private int selPoiCategoryId;

	public PoiManager(Context context) {
		super();
		this.mContext = context;
	}

	/**
	 * Picks the radio list for the level grid. A category id of -1 means the item being added is
	 * itself a category, so it gets the category icons. Any other id gets the point icons. Both
	 * lists hold the same three levels in the same order.
	 */
	public SimpleAdapter getPoiShareSecurityLevelAdatper(int poicotetory) {
		SimpleAdapter simpleAdapter;
		if (poicotetory == -1)
			simpleAdapter = ViewUtils.getRadioButtonWithIconAdapter(
					R.drawable.btn_radio_off, getPoiCoretoySecurityLevelItems(),
					mContext);
		else
			simpleAdapter = ViewUtils.getRadioButtonWithIconAdapter(
					R.drawable.btn_radio_off, getPoiShareSecurityLevelItems(),
					mContext);

		return simpleAdapter;
	}

	/**
	 * Maps a share-level id to a category folder icon, with an open variant when isOpen is true.
	 * FullPublic and AllUser share the level-2 icon. An id that matches no level keeps the
	 * no-category icon.
	 */
	public int getPoiCategoryImageId(int shareSecurityLevel, boolean isOpen) {
		int result = R.drawable.icon_nopoicotegory;
		if (shareSecurityLevel == ShareSecurityLevel.FullPublic.ordinal()) {
			if (isOpen) {
				result = R.drawable.icon_category_2_open;
			} else {
				result = R.drawable.icon_category_2;
			}
		} else if (shareSecurityLevel == ShareSecurityLevel.OnlyFriend
				.ordinal()) {
			if (isOpen) {
				result = R.drawable.icon_category_1_open;
			} else {
				result = R.drawable.icon_category_1;
			}
		} else if (shareSecurityLevel == ShareSecurityLevel.OnlyMyself
				.ordinal()) {
			if (isOpen) {
				result = R.drawable.icon_category_0_open;
			} else {
				result = R.drawable.icon_category_0;
			}
		} else if (shareSecurityLevel == ShareSecurityLevel.AllUser.ordinal()) {
			if (isOpen) {
				result = R.drawable.icon_category_2_open;
			} else {
				result = R.drawable.icon_category_2;
			}
		}
		return result;
	}

	/**
	 * Same mapping for categories the user follows rather than owns. OnlyMyself is folded into the
	 * friend (level-1) icon, so a followed category never shows the private icon.
	 */
	public int getPoiConcernCategoryImageId(int shareSecurityLevel,
			boolean isOpen) {
		int result = R.drawable.icon_nopoicotegory;
		if (shareSecurityLevel == ShareSecurityLevel.FullPublic.ordinal()) {
			if (isOpen) {
				result = R.drawable.icon_category_2_open;
			} else {
				result = R.drawable.icon_category_2;
			}
		} else if (shareSecurityLevel == ShareSecurityLevel.OnlyFriend
				.ordinal()||shareSecurityLevel == ShareSecurityLevel.OnlyMyself.ordinal()) {
			if (isOpen) {
				result = R.drawable.icon_category_1_open;
			} else {
				result = R.drawable.icon_category_1;
			}
		} else if (shareSecurityLevel == ShareSecurityLevel.AllUser.ordinal()) {
			if (isOpen) {
				result = R.drawable.icon_category_2_open;
			} else {
				result = R.drawable.icon_category_2;
			}
		}
		return result;
	}

	/**
	 * Sets the background of a point image. Type 0 is the user's own entry: a poiCategory of -1
	 * gives the category folder icons, and any other value gives the per-level point icons. Type 1
	 * is a followed entry: FullPublic and AllUser have their own icons and every other level gets
	 * green_loc. Any other type leaves the background unchanged.
	 */
	public static void setShareSecurityLevelImage(int shareSecurityLevel,
			ImageView poiImageView, int PoiType, int poiCategory, boolean isOpen) {
		switch (PoiType) {
		case 0:// loc
			if (shareSecurityLevel == ShareSecurityLevel.FullPublic.ordinal()) {
				if (poiCategory == -1) {
					if (isOpen) {
						poiImageView
								.setBackgroundResource(R.drawable.icon_category_2_open);
					} else {
						poiImageView
								.setBackgroundResource(R.drawable.icon_category_2);
					}
				} else {
					poiImageView
							.setBackgroundResource(R.drawable.poi_alluser);
				}
			} else if (shareSecurityLevel == ShareSecurityLevel.OnlyFriend
					.ordinal()) {
				if (poiCategory == -1) {
					if (isOpen) {
						poiImageView
								.setBackgroundResource(R.drawable.icon_category_1_open);
					} else {
						poiImageView
								.setBackgroundResource(R.drawable.icon_category_1);
					}
				} else {
					poiImageView
							.setBackgroundResource(R.drawable.poi_onlyfriend);
				}
			} else if (shareSecurityLevel == ShareSecurityLevel.OnlyMyself
					.ordinal()) {
				if (poiCategory == -1) {
					if (isOpen) {
						poiImageView
								.setBackgroundResource(R.drawable.icon_category_0_open);
					} else {
						poiImageView
								.setBackgroundResource(R.drawable.icon_category_0);
					}
				} else {
					poiImageView
							.setBackgroundResource(R.drawable.poi_onlymyself);
				}
			} else if (shareSecurityLevel == ShareSecurityLevel.AllUser
					.ordinal()) {
				if (poiCategory == -1) {
					if (isOpen) {
						poiImageView
								.setBackgroundResource(R.drawable.icon_category_2_open);
					} else {
						poiImageView
								.setBackgroundResource(R.drawable.icon_category_2);
					}
				} else {
					poiImageView
							.setBackgroundResource(R.drawable.poi_alluser);
				}
			}
			break;
		case 1:// concern
			if (shareSecurityLevel == ShareSecurityLevel.FullPublic.ordinal()) {
				poiImageView
						.setBackgroundResource(R.drawable.poi_concern_fullpublic);
			} else if (shareSecurityLevel == ShareSecurityLevel.AllUser
					.ordinal()) {
				poiImageView
						.setBackgroundResource(R.drawable.poi_concern_alluser);
			} else {
				poiImageView.setBackgroundResource(R.drawable.green_loc);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Rows are added in the order OnlyMyself, OnlyFriend, AllUser. getIntSecurityLevelByAdapter
	 * returns a row position, so that position depends on this order.
	 */
	public ArrayList<ViewUtils.ImageWithText> getPoiShareSecurityLevelItems() {
		ArrayList<ViewUtils.ImageWithText> result = new ArrayList<ViewUtils.ImageWithText>();
		result.add(new ViewUtils.ImageWithText(ShareSecurityLevel.OnlyMyself
				.getPoiIconResId(), ShareSecurityLevel.OnlyMyself.getTitle()));
		result.add(new ViewUtils.ImageWithText(ShareSecurityLevel.OnlyFriend
				.getPoiIconResId(), ShareSecurityLevel.OnlyFriend.getTitle()));
		result.add(new ViewUtils.ImageWithText(ShareSecurityLevel.AllUser
				.getPoiIconResId(), ShareSecurityLevel.AllUser.getTitle()));
		return result;
	}

	/**
	 * Uses the same three titles and order as the point list, but with the category folder icons
	 * instead of each level's own icon.
	 */
	public ArrayList<ViewUtils.ImageWithText> getPoiCoretoySecurityLevelItems() {
		ArrayList<ViewUtils.ImageWithText> result = new ArrayList<ViewUtils.ImageWithText>();
		result.add(new ViewUtils.ImageWithText(R.drawable.icon_category_0,
				ShareSecurityLevel.OnlyMyself.getTitle()));
		result.add(new ViewUtils.ImageWithText(R.drawable.icon_category_1,
				ShareSecurityLevel.OnlyFriend.getTitle()));
		result.add(new ViewUtils.ImageWithText(R.drawable.icon_category_2,
				ShareSecurityLevel.AllUser.getTitle()));
		return result;
	}

	/**
	 * Returns the position of the first row whose radio image is btn_radio_on, or 0 when none is
	 * checked. Every row map must hold an itemRadioImg entry, because a missing key throws on
	 * equals. For example, if only row 2 is checked, the method returns 2.
	 */
	public int getIntSecurityLevelByAdapter(SimpleAdapter simpleAdapter) {
		int result = 0;
		for (int i = 0; i < simpleAdapter.getCount(); i++) {
			HashMap<String, Object> item = (HashMap<String, Object>) (simpleAdapter
					.getItem(i));
			// The map holds a boxed Integer, so equals compares the drawable id values, not object
			// identity.
			if (item.get("itemRadioImg").equals(R.drawable.btn_radio_on)) {
				result = i;
				break;
			}
		}
		return result;
	}

	/**
	 * Sets the name's compound drawables: a level icon on the left and, when the point has photos,
	 * a photo marker on the right.
	 */
	public void setShareLevelImage(MPoi model, TextView txtPoiName) {
		int icoResId;
		// A category (-1) takes the followed-category icons when a concerner id is set, and the
		// owned-category icons otherwise.
		if (model.getPoiCategory() == -1) {
			if (model.getConcernerId() > 0) {
				icoResId = getPoiConcernCategoryImageId(model.getShareLevel()
						.getId(), model.getIsOpen());
			} else {
				icoResId = getPoiCategoryImageId(model.getShareLevel().getId(),
						model.getIsOpen());
			}
			txtPoiName.setCompoundDrawablesWithIntrinsicBounds(icoResId, 0, 0,
					0);
		} else {
			// A plain point only distinguishes AllUser from everything else, and uses the small
			// icons.
			if (model.getShareLevel() == ShareSecurityLevel.AllUser) {
				icoResId = R.drawable.poi_concern_alluser_small;
			} else {
				icoResId = R.drawable.green_loc_small;
			}
		}
		int imagResId = 0;
		if (model.getHasPhotos()) {
			imagResId = R.drawable.poi_img;
		}
		// This last call replaces whatever the category branch set, adding the photo marker on the
		// right (0 means none).
		txtPoiName.setCompoundDrawablesWithIntrinsicBounds(icoResId, 0,
				imagResId, 0);
	}

	/**
	 * 添加地址点/添加分类
	 */
	public void addPoi(final MPoi poi, final boolean isShare) {
		// Loads the user's categories off the main thread only to find the display name of the
		// point's current category, then builds the dialog on the main thread in onPostExecute.
		AsyncTask<Void, Void, Void> test = new AsyncTask<Void, Void, Void>() {
			private ProgressDialog pDialog;
			// Stays null when no loaded category's id equals the point's category.
			private String getPoiName;

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				pDialog = ProgressDialog.show(mContext, "", "获取数据中...", true,
						true);
			}

			@Override
			protected Void doInBackground(Void... params) {
				// Blocking REST call; it runs here because doInBackground is off the main thread.
				ArrayList<MPoi> poiCategoryList = getOwenedPoiCategory();
				if (poiCategoryList.size() > 0) {
					for (int i = 0; i < poiCategoryList.size(); i++) {
						if (poi.getPoiCategory() == poiCategoryList.get(i)
								.getPoiId()) {
							getPoiName = poiCategoryList.get(i).getPoiName();
							break;
						}
					}
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				if (pDialog != null) {
					pDialog.dismiss();
				}
				// Starts the pending selection at the point's own category. The category picker
				// and the confirm buttons read and write this field later.
				selPoiCategoryId = poi.getPoiCategory();
				// 新建视图，写入数据
				View view = LayoutInflater.from(mContext).inflate(
						R.layout.addpoi, null);

				final TextView addPoiHelpe = (TextView) view
						.findViewById(R.id.addpoi_help);
				final EditText txtPoiName = (EditText) view
						.findViewById(R.id.txt_poiName);
				final TextView txt_addr = (TextView) view
						.findViewById(R.id.txt_addr);

				txtPoiName.setText(poi.getPoiName());
				final EditText txtPoiDescription = (EditText) view
						.findViewById(R.id.txt_poiDescription);
				final EditText txtAddress = (EditText) view
						.findViewById(R.id.txt_address);
				LinearLayout categoryPanel = (LinearLayout) view
						.findViewById(R.id.category_panel);

				final TextView categoryView = (TextView) view
						.findViewById(R.id.txt_titlesplite);
				categoryView.setText(getPoiName);

				String title = "";
				// A category id of -1 means a new category is being added. Address and category
				// fields are then hidden, because a category has no address or parent category.
				if (poi.getPoiCategory() == -1) {
					txt_addr.setVisibility(View.GONE);
					txtAddress.setVisibility(View.GONE);
					title = "添加地址分类";
					categoryPanel.setVisibility(View.GONE);
					addPoiHelpe.setVisibility(View.GONE);
				} else {
					txtAddress.setText(poi.getPoiAddress());
					txtAddress.setVisibility(View.VISIBLE);
					txt_addr.setVisibility(View.VISIBLE);
					title = "添加地址点";
					addPoiHelpe.setVisibility(View.VISIBLE);
					categoryPanel.setVisibility(View.VISIBLE);
					TextView mSelPoiCategory = (TextView) view
							.findViewById(R.id.txt_titlesplite);
					// 地址点分组,点击出现地址分类对话框
					mSelPoiCategory.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							selPoiCategoryDialog(categoryView, poi
									.getPoiCategory());
						}
					});
					addPoiHelpe.setVisibility(View.GONE);
				}
				// A new manager serves the grid so its adapter and lookup are tied to this dialog.
				// The selected category is still kept on the outer instance's field.
				GridView mGrid = (GridView) view.findViewById(R.id.gridview);
				final PoiManager manager = new PoiManager(mContext);
				final SimpleAdapter simpleAdapter = manager
						.getPoiShareSecurityLevelAdatper(poi.getPoiCategory());
				mGrid.setAdapter(simpleAdapter);
				mGrid.requestFocus();
				// Preselects row 1, which is OnlyFriend in both level lists.
				ViewUtils.changeButtonCheckState(simpleAdapter, 1, true);
				mGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1,
							int arg2, long arg3) {
						// Clears every radio first so exactly one row is checked after the click.
						for (int i = 0; i < arg0.getCount(); i++) {
							ViewUtils.changeButtonCheckState(simpleAdapter, i,
									false);
						}
						if (arg2 == 3) {
							// 第4项对应 完全公开
							int id = ShareSecurityLevel.FullPublic.ordinal();
							ViewUtils.changeButtonCheckState(simpleAdapter,
									id, true);
						} else
							ViewUtils.changeButtonCheckState(simpleAdapter,
									arg2, true);
					}
				});

				AlertDialog.Builder dialog = new AlertDialog.Builder(mContext)
						.setTitle(title).setView(view);
				// In share mode the positive button posts with mode 1 (share in app) and the
				// neutral button with mode 2 (SMS link). Otherwise only mode 0, which saves
				// without sharing, is offered.
				if (isShare) {// 分享
					dialog.setPositiveButton("分享",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(
										DialogInterface dialoginterface, int i) {
									// A standard AlertDialog closes on any button click, so a
									// blank name only shows a toast and nothing is posted.
									if (txtPoiName.getText().toString().trim()
											.equals("")) {
										Toast.makeText(mContext, "请输入名称",
												Toast.LENGTH_SHORT).show();
									} else {
										// The share level passed is the checked row position and
										// the category is whatever the picker last stored in
										// selPoiCategoryId.
										addPoi(poi, 1, txtPoiName,
												txtPoiDescription, txtAddress,
												manager.getIntSecurityLevelByAdapter(simpleAdapter),
												selPoiCategoryId);
									}
								}
							});
					dialog.setNeutralButton("短信分享",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(
										DialogInterface dialoginterface, int i) {
									if (txtPoiName.getText().toString().trim()
											.equals("")) {
										Toast.makeText(mContext, "请输入名称",
												Toast.LENGTH_SHORT).show();
									} else {
										addPoi(poi, 2, txtPoiName,
												txtPoiDescription, txtAddress,
												manager.getIntSecurityLevelByAdapter(simpleAdapter),
												selPoiCategoryId);
									}

								}
							});
				} else {
					dialog.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(
										DialogInterface dialoginterface, int i) {
									if (txtPoiName.getText().toString().trim()
											.equals("")) {
										Toast.makeText(mContext, "请输入名称",
												Toast.LENGTH_SHORT).show();
									} else {
										addPoi(poi, 0, txtPoiName,
												txtPoiDescription, txtAddress,
												manager.getIntSecurityLevelByAdapter(simpleAdapter),
												selPoiCategoryId);
									}

								}
							});
				}
				// A null listener just closes the dialog, with no save.
				dialog.setNegativeButton("取消", null);
				dialog.show();
			}
		};
		test.execute();
	}

	/**
	 * 分享地址点
	 * 
	 * @param poi
	 */
	public void addSharePoi(final MPoi poi) {
		// Same fields as the point dialog, but no level grid or category picker. The name is
		// prefilled and the post always sends level id 0 and category 0.
		selPoiCategoryId = poi.getPoiCategory();
		// 新建视图，写入数据
		View view = LayoutInflater.from(mContext).inflate(
				R.layout.add_share_poi, null);

		final EditText txtPoiName = (EditText) view
				.findViewById(R.id.txt_poiName);
		final TextView txt_addr = (TextView) view.findViewById(R.id.txt_addr);
		final EditText txtAddress = (EditText) view
				.findViewById(R.id.txt_address);
		final EditText txtPoiDescription = (EditText) view
				.findViewById(R.id.txt_poiDescription);
		txtPoiName.setText("在这里");
		String title = "";
		txtAddress.setText(poi.getPoiAddress());
		txtAddress.setVisibility(View.VISIBLE);
		txt_addr.setVisibility(View.VISIBLE);
		title = "分享地址点";
		AlertDialog.Builder dialog = new AlertDialog.Builder(mContext).setTitle(title)
				.setView(view);
		dialog.setPositiveButton("分享", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialoginterface, int i) {
				if (txtPoiName.getText().toString().trim().equals("")) {
					Toast.makeText(mContext, "请输入名称", Toast.LENGTH_SHORT)
							.show();
				} else {
					addPoi(poi, 1, txtPoiName, txtPoiDescription, txtAddress,
							0, 0);
				}
			}
		});
		dialog.setNeutralButton("短信分享",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialoginterface, int i) {
						if (txtPoiName.getText().toString().trim().equals("")) {
							Toast.makeText(mContext, "请输入名称", Toast.LENGTH_SHORT)
									.show();
						} else {
							addPoi(poi, 2, txtPoiName, txtPoiDescription,
									txtAddress, 0, 0);
						}
					}
				});
		dialog.setNegativeButton("取消", null);
		dialog.show();
	}

	/**
	 * Copies the trimmed form text, level and current user into the passed poi, mutating it, then
	 * starts the upload. isShare is the mode code: 0 save, 1 share in app, 2 SMS link.
	 */
	private void addPoi(MPoi poi, int isShare, EditText txtPoiName,
			EditText txtPoiDescription, EditText txtAddress, int shareLevel,
			int poiCategoryId) {
		poi.setPoiName(txtPoiName.getText().toString().trim());
		poi.setPoiDescription(txtPoiDescription.getText().toString().trim());
		poi.setPoiAddress(txtAddress.getText().toString().trim());
		// The level id is a row position from the grid, turned into a level by getById.
		poi.setShareLevel(ShareSecurityLevel.getById(shareLevel));
		poi.setCreatorId(UserHelper.getUserInfo(mContext).getUserId());
		poi.setCreatorName(UserHelper.getUserInfo(mContext).getUserNickName());
		poi.setPoiCategory(poiCategoryId);
		AddPoiTask task = new AddPoiTask(poi, isShare);
		task.execute();
	}

	/**
	 * 获取用户创建的地址分类，列表开头总有一个默认的“不分类”项
	 */
	public ArrayList<MPoi> getOwenedPoiCategory() {
		/* 默认值 无分类 */
		MPoi noCotegoryPoi = new MPoi();
		noCotegoryPoi.setPoiName("不分类");
		noCotegoryPoi.setPoiCategory(0);
		noCotegoryPoi.setShareLevel(ShareSecurityLevel.NoCotegory);
		ArrayList<MPoi> resultList = new ArrayList<MPoi>();
		resultList.add(noCotegoryPoi);
		String jsonResult = new RestHelper(mContext)
				.getRestGetResult("PoiService/GetOwnedPoiCategory/"
						+ UserHelper.getLoginedUserId(mContext));
		// An empty reply or a JSON parse error leaves only the default entry in the list, so the
		// list is never empty.
		if (!UtilTools.isNullOrEmpty(jsonResult))
			try {
				resultList.addAll(JsonHelper.parseList(jsonResult, MPoi.class));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		return resultList;
	}

	/**
	 * Posts the filled-in poi and treats the reply body as the new point id. An empty reply or any
	 * exception leaves 0, which is reported as a failure.
	 */
	private class AddPoiTask extends AsyncTask<Void, Void, Integer> {
		private MPoi mPoi;
		private ProgressDialog mProgressDialog;
		private int mIsShare;

		private AddPoiTask(MPoi poi, int isShare) {
			this.mPoi = poi;
			this.mIsShare = isShare;
		}

		@Override
		protected Integer doInBackground(Void... params) {
			int returnVal = 0;
			try {
				String jsonResult = new RestHelper(mContext).getRestPostResult(
						"PoiService/AddPoi", mPoi);
				if (!UtilTools.isNullOrEmpty(jsonResult)) {
					returnVal = Integer.parseInt(jsonResult);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return returnVal;
		}

		@Override
		protected void onPreExecute() {
			mProgressDialog = ProgressDialog.show(mContext, "", "正在保存…", true,
					true);
		}

		@Override
		protected void onPostExecute(Integer result) {
			if (mProgressDialog != null)
				mProgressDialog.dismiss();
			// Any positive id means saved. The id is stored on mPoi before sharing, because both
			// share paths reference the new point by it.
			if (result > 0) {
				// 分享地址点
				if (mIsShare == 1) {
					mPoi.setPoiId(result.intValue());
					PoiController controller = new PoiController(mContext);
					controller.sharePoi(mPoi);
				} else if (mIsShare == 2) {
					// 短信分享地址点
					mPoi.setPoiId(result.intValue());
					final MShortUrl url = new MShortUrl();
					url.setAddress(mPoi.getPoiAddress());
					url.setCreatorId(UserHelper.getLoginedUserId(mContext));
					url.setRelatedId(mPoi.getPoiId());
					url.setShareTimeSpan(ShortUrlTimeSpan.OneMonth);
					// The link type is PoiCategory for a category (-1), PoiLocation for a point of
					// type 0, and is not set otherwise.
					if (mPoi.getPoiCategory() == -1)// 地址分类
						url.setUrlType(ShortUrlType.PoiCategory);
					else if (mPoi.getPoiType() == 0)// 地址点
						url.setUrlType(ShortUrlType.PoiLocation);
					String desc = mPoi.getPoiDescription();
					// A description that came through as the literal text "null" is treated as
					// empty, so it does not appear in the SMS.
					if (desc == null || mPoi.getPoiDescription().equals("null"))
						desc = "";
					PoiController pscontroller = new PoiController(mContext);
					pscontroller.showShortUrlSms(url, mPoi.getPoiName(), desc,
							SMSUtils.Action.SMS);
				}
				// Asks the point list to resync after any successful save, whatever the share
				// mode.
				BroadcastManager.syncPoiActivityList(mContext, 0, false);
				Toast.makeText(
						mContext,
						"保存" + (mPoi.isCategory() ? "地址分类" : "地址点") + "成功",
						Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(mContext, "保存失败", Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Loads the owned categories in the background and shows them as a pick list. A click stores
	 * the chosen entry's id in selPoiCategoryId and writes its name into categoryView, which the
	 * open add dialog reads on confirm.
	 */
	private void selPoiCategoryDialog(final TextView categoryView,
			int poiCategoryId) {
		// Resets the pending selection to the passed id before the list loads; only a click in the
		// list changes it again.
		selPoiCategoryId = poiCategoryId;
		new AsyncTask<Void, Void, ArrayList<MPoi>>() {
			@Override
			protected ArrayList<MPoi> doInBackground(Void... params) {
				return getOwenedPoiCategory();
			}

			@Override
			protected void onPostExecute(ArrayList<MPoi> poiCategoryList) {
				AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
				builder.setTitle("分类");
				final ArrayList<ViewUtils.ImageWithText> menuList = new ArrayList<ViewUtils.ImageWithText>();
				if (poiCategoryList.size() > 0) {
					for (int i = 0; i < poiCategoryList.size(); i++) {
						MPoi poi = poiCategoryList.get(i);
						// Each menu row carries the category's poiId as its value, which the click
						// handler stores.
						menuList.add(new ViewUtils.ImageWithText(getPoiCategoryImageId(
								poi.getShareLevel().getId(), false), poi.getPoiName(),
								poi.getPoiId()));
					}
				} else {
					Toast.makeText(mContext, "你还没有创建分类", Toast.LENGTH_SHORT).show();
				}

				BaseAdapter mBaseAdapter = new ViewUtils.WithImageMenuAdapter(menuList, mContext);

				DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						selPoiCategoryId = menuList.get(which).getVal();
						categoryView.setText(menuList.get(which).getImgText());
					}
				};
				builder.setNegativeButton("取消", null);
				builder.setAdapter(mBaseAdapter, dialogListener);
				builder.show();
			}
		}.execute();
	}

	/**
	 * Sends one point to one friend with the PUT action. It keeps its own context field, which
	 * hides the outer manager's mContext. Reply codes other than 0, 1 and 2 show no toast.
	 */
	public class BatchPoiShareTask extends AsyncTask<Void, Void, Integer> {
		private ProgressDialog mProgressDialog;
		private Context mContext;
		private MPoiUser mPoiUser;
		private int mPoiId;

		public BatchPoiShareTask(MPoiUser poiUser, Context context, int poiId) {
			this.mContext = context;
			this.mPoiUser = poiUser;
			this.mPoiId = poiId;
		}

		@Override
		protected Integer doInBackground(Void... params) {
			// return 0发送分享失败；1发送分享成功；2已经发送过分享了
			int returnVal = 0;
			try {
				JSONObject jo = new JSONObject();
				jo.put("PoiId", mPoiId);
				jo.put("ConcernerId", mPoiUser.getUserId());
				jo.put("ConcernerName", mPoiUser.getUserNickName());
				jo.put("Action", SendAction.PUT.ordinal());

				String jsonResult = new RestHelper(mContext)
						.getRestPostResult("PoiService/AddPoiConcernOrShare",
								jo.toString().getBytes());
				// Any JSON or network exception skips this line, so the task returns 0 and shows
				// the failure toast.
				returnVal = RestHelper.getJsonIntResult(jsonResult);
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return returnVal;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The user can cancel the dialog, but that only hides it; the request keeps running.
			mProgressDialog = ProgressDialog.show(mContext, null, "正在发送分享", true);
			mProgressDialog.setCancelable(true);
		}

		@Override
		protected void onPostExecute(Integer result) {
			if (mProgressDialog != null)
				mProgressDialog.dismiss();

			switch (result) {
			case 0:
				Toast.makeText(mContext, "发送分享失败", Toast.LENGTH_SHORT).show();
				break;
			case 1:
				Toast.makeText(mContext, "发送分享成功", Toast.LENGTH_SHORT).show();
				break;
			case 2:
				Toast.makeText(mContext, "已经发送过分享了", Toast.LENGTH_SHORT).show();
				break;
			}
		}
	}

	/**
	 * Lists friends, each with one button whose action depends on mDoit. "PUT" shares point mPoiId
	 * with that friend. Any other value opens the friend's points under mParentCategoryId.
	 */
	public class FriendAdapter extends BaseAdapter {
		private ArrayList<MPoiUser> mAppList;
		private Context mContext;
		private String mDoit;
		private int mPoiId;
		private int mParentCategoryId;
		private boolean _fromFriendTab = false;

		public FriendAdapter(Context c, ArrayList<MPoiUser> appList,
				String doit, int poiId, int parentCategoryId,
				boolean fromFriendTab) {
			mAppList = appList;
			mContext = c;
			_fromFriendTab = fromFriendTab;
			mDoit = doit;
			mPoiId = poiId;
			mParentCategoryId = parentCategoryId;
		}

		/**
		 * A null list counts as empty, so getView is never asked for a row in that case.
		 */
		public int getCount() {
			return (mAppList != null) ? mAppList.size() : 0;
		}

		public Object getItem(int position) {
			return (mAppList != null) ? mAppList.get(position) : null;
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Removes the row from the backing list and refreshes the view; the position must be
		 * within the list.
		 */
		public void removeItem(int position) {
			mAppList.remove(position);
			notifyDataSetChanged();
		}

		private class buttonViewHolder {
			ImageView mPic;
			TextView mMainTitle;
			Button mDoit;
		}

		/**
		 * Holds only the holder of the row built last; each row's own holder is also stored as its
		 * view tag.
		 */
		private buttonViewHolder holder;

		/**
		 * Inflates a new row on every call and fills avatar, title and button from the user at
		 * this position.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = LayoutInflater.from(mContext).inflate(
					R.layout.poi_item1, null);
			holder = new buttonViewHolder();

			holder.mPic = (ImageView) view.findViewById(R.id.userAvatar);
			holder.mMainTitle = (TextView) view.findViewById(R.id.nickName);
			holder.mDoit = (Button) view.findViewById(R.id.btn_att);
			view.setTag(holder);
			final MPoiUser poiUser = mAppList.get(position);
			if (poiUser != null) {
				ImageUtil.setUserAvatar(holder.mPic, poiUser.getUserAvatar(),
						poiUser.getIsCustomAvatar());
				String mainTitle;// 名称(备注)/名称
				mainTitle = poiUser.getUserNickName();
				// On the friend tab the remark is appended in brackets. For example, nickname
				// "abc" with remark "x" gives "abc(x)".
				if (_fromFriendTab) {
					String remark = poiUser.getFriendRemark();
					if (remark != null && !"".equals(remark.trim())) {
						mainTitle += "(" + remark.trim() + ")";
					}
					// An unconfirmed friend gets " 等待确认" added and coloured red from
					// mainTitle.length() to the end. With "abc(x)" the red span covers characters
					// 6 to 11, so only the suffix is red.
					if (!poiUser.getFriendConfirmed()) {
						String confirmedText = " 等待确认";
						SpannableStringBuilder style = new SpannableStringBuilder(
								mainTitle + confirmedText);
						// 设置文字颜色
						style.setSpan(new ForegroundColorSpan(Color.RED),
								mainTitle.length(), style.length(),
								Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
						holder.mMainTitle.setText(style);
					} else {
						holder.mMainTitle.setText(mainTitle);
					}
				} else {
					holder.mMainTitle.setText(mainTitle);
				}

				// mDoit is compared by value, and only the exact text "PUT" picks the share label
				// and the share action.
				if (mDoit.equals("PUT")) {
					holder.mDoit.setText(mContext.getResources().getString(
							R.string.share_poi));
				} else {
					holder.mDoit.setText(mContext.getResources().getString(
							R.string.att_myfriend_poi));
				}
				// 点击分享地址点或查看好友的地址点
				holder.mDoit.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (mDoit.equals("PUT")) {
							BatchPoiShareTask task = new BatchPoiShareTask(
									poiUser, mContext, mPoiId);
							task.execute();
						} else// 到对方地址点页面去
							ActivityHelper.startFriendPoiActivity(mContext,
									poiUser.getUserId(),
									poiUser.getUserNickName(),
									mParentCategoryId);
					}
				});
			}
			return view;
		}
	}
}
