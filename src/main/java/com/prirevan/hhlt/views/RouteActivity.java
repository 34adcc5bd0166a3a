/*
 * Shows the signed-in user's own routes and followed routes in two collapsible lists, and lets the
 * user act on each route from a pop-up menu. onCreate builds both lists, then loadRoutesAsync
 * picks which lists to fill; each load task reads the local DBHelper cache or the RouteService
 * REST endpoint, stores remote results back into the cache, and installs a fresh adapter. Other
 * screens can send a broadcast on BROADCAST_ACTION to trigger a reload or to insert or replace one
 * owned route. Share and delete actions go through dialogs, with mSelectedRoute kept so the Weibo
 * login result in onActivityResult knows which route to share.
 */
package com.prirevan.hhlt.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.prirevan.hhlt.R;
import com.prirevan.hhlt.common.ImageUtil;
import com.prirevan.hhlt.common.JsonHelper;
import com.prirevan.hhlt.common.ListViewAdapter;
import com.prirevan.hhlt.common.ListViewLoadTask;
import com.prirevan.hhlt.common.MyListView;
import com.prirevan.hhlt.common.RestGetAnswerTask;
import com.prirevan.hhlt.common.RestHelper;
import com.prirevan.hhlt.common.SMSUtils;
import com.prirevan.hhlt.common.UtilTools;
import com.prirevan.hhlt.common.ViewUtils;
import com.prirevan.hhlt.common.WeiboUtils;
import com.prirevan.hhlt.common.ZXingHelper;
import com.prirevan.hhlt.controllers.PoiController;
import com.prirevan.hhlt.data.ActionType;
import com.prirevan.hhlt.data.DBHelper;
import com.prirevan.hhlt.data.ShareSecurityLevel;
import com.prirevan.hhlt.data.ShortUrlTimeSpan;
import com.prirevan.hhlt.data.ShortUrlType;
import com.prirevan.hhlt.data.UserHelper;
import com.prirevan.hhlt.models.MPoiUploadImg;
import com.prirevan.hhlt.models.MRoute;
import com.prirevan.hhlt.models.MRouteConcern;
import com.prirevan.hhlt.models.MShortUrl;
import com.prirevan.hhlt.models.MUser;
import com.weibo.sdk.android.sso.SsoHandler;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * 显示用户所拥有和关注的的所有路线，可以在地图上显示一条路线并选中用户操作，以便有针对性的操作。
 */
public class RouteActivity extends BaseActivity {
	/** 上下文 */
	private Activity mActivity;
	/** 登录用户编号 */
	private int mMyUserId;

	/**
	 * 所属路线列表
	 */
	private ListView mOwnedListView;
	/**
	 * Replaced with a new adapter on every owned-list load, so the broadcast receiver and the
	 * delete callback always work on the adapter of the latest load.
	 */
	private ListViewAdapter<MRoute> mOwnedAdapter;
	/**
	 * Holds the last owned-list task so a new load can check whether the previous one has finished
	 * before starting another.
	 */
	private ListViewLoadTask<MRoute> mOwnedLoadTask;
	/**
	 * Shown both as the logged-out tip on the owned list and, after a load, as the owned list's
	 * empty text.
	 */
	private final String MSG_OWNED_EMPTY = "无数据，请绘制路线或将定位器轨迹保存为路线";

	/**
	 * 关注路线列表
	 */
	private ListView mConcernListView;
	/**
	 * Rebuilt on each followed-list load; showRouteConcernDelete removes items from it after a
	 * successful delete.
	 */
	private ListViewAdapter<MRouteConcern> mConcernAdapter;
	private ListViewLoadTask<MRouteConcern> mConcernLoadTask;

	// 广播变量
	public static final String BROADCAST_ACTION = RouteActivity.class
			.getCanonicalName();
	/**
	 * Registered in onCreate and unregistered in onDestroy, so the two must stay paired.
	 */
	private BroadcastReceiver mBroadcastReceiver;

	/** 新浪微博SSO授权 */
	private SsoHandler mSsoHandler;
	/** 具体的微博分享行为 */
	private SMSUtils.Action weiBoAction;

	/**
	 * Read by onActivityResult, which passes the current action on to WeiboUtils together with the
	 * SSO handler.
	 */
	public SMSUtils.Action getWeiBoAction() {
		return weiBoAction;
	}

	/**
	 * Public so code outside this activity can set which share action a Weibo login result
	 * completes.
	 */
	public void setWeiBoAction(SMSUtils.Action weiBoAction) {
		this.weiBoAction = weiBoAction;
	}

	/**
	 * Returns the SSO handler that onActivityResult forwards to WeiboUtils.
	 */
	public SsoHandler getmSsoHandler() {
		return mSsoHandler;
	}

	/**
	 * Public so code outside this activity can store the handler before the login round trip
	 * returns here.
	 */
	public void setmSsoHandler(SsoHandler mSsoHandler) {
		this.mSsoHandler = mSsoHandler;
	}

	/** 当前分享的路线 */
	private MRoute mSelectedRoute;
	/**
	 * Created in the constructor and shared by both load tasks for their GET calls to
	 * RouteService.
	 */
	private RestHelper mRestHelper;

	/**
	 * 构造函数
	 */
	public RouteActivity() {
		// The helper gets this activity before onCreate runs; the field is only used later, when
		// load tasks execute.
		mRestHelper = new RestHelper(this);
	}

	/**
	 * Forwards every result, with the stored Weibo action, handler and mSelectedRoute, so a share
	 * started from showRouteShareMenuDialog can finish after the Weibo login screen returns.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		WeiboUtils.weiboLoginResult4Route(this, weiBoAction, mSsoHandler,
				requestCode, resultCode, data, mSelectedRoute);
	}

	/**
	 * 生命周期，创建时调用
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Sets the layout through the base class, with a title text and title image, before any
		// findViewById call below needs the views.
		super.baseSetContentView(R.layout.route, "路线", R.drawable.route_toptitle);
		mActivity = this;
		// Cached for the REST paths; loadRoutesAsync still rereads the login id on every call to
		// decide whether to show the login tips.
		mMyUserId = UserHelper.getLoginedUserId(mActivity);
		// 1. 初始化路线信息
		initOwnedView();
		initConcernView();
		// First load passes true, so both lists come from the local cache and go remote only when
		// the cache is empty.
		loadRoutesAsync(ROUTE_ALL, true);

		// Handles two message kinds: with SyncList set it reloads the lists named by RouteType
		// (default ROUTE_ALL) with the given LoadCache flag; otherwise it merges the single Route
		// extra into the owned list.
		mBroadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				try {
					boolean syncList = intent.getBooleanExtra("SyncList", false);
					if (syncList) {// 同步列表
						int routeType = intent.getIntExtra("RouteType",
								ROUTE_ALL);
						boolean loadCache = intent.getBooleanExtra(
								"LoadCache", false);
						loadRoutesAsync(routeType, loadCache);
					} else {
						// Matches by route id: a route already in the list is replaced at its
						// position, so an edited route keeps its place, and a new route is
						// inserted at the top.
						MRoute model = (MRoute) intent
								.getSerializableExtra("Route");
						if (model != null) {
							int position = 0;
							boolean exists = false;
							for (MRoute item : mOwnedAdapter.getDataList()) {
								if (item.getRouteId() == model.getRouteId()) {
									mOwnedAdapter
											.replaceItem(position, model);
									exists = true;
									break;
								}
								position++;
							}
							if (!exists) {
								mOwnedAdapter.insertItem(0, model);
							}
						}
					}
				} catch (Exception ex) {
					// Any exception here, including a bad extra, is printed and dropped so the
					// receiver never ends the activity.
					ex.printStackTrace();
				}
			}
		};
		super.registerReceiver(mBroadcastReceiver, new IntentFilter(
				BROADCAST_ACTION));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Runs after super.onDestroy; the receiver must be removed to match the registration in
		// onCreate.
		super.unregisterReceiver(mBroadcastReceiver);
	}

	//
	// 初始化路线信息
	//

	/**
	 * 初始化关注路线列表
	 */
	private void initConcernView() {
		// The layout view is a MyListView, but it is kept as a plain ListView since only ListView
		// methods are used.
		mConcernListView = (MyListView) super
				.findViewById(R.id.route_mlvConcernList);
		// The tip view shows while the adapter is empty; loadRoutesAsync also turns it into a
		// login prompt when nobody is signed in.
		mConcernListView.setEmptyView(this.findViewById(R.id.route_txtConcernTips));
		// 点击项主体，在地图上显示路线
		mConcernListView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						MRouteConcern item = (MRouteConcern) parent
								.getItemAtPosition(position);
						if (item == null)
							return;
						MRoute route = item.getRoute();
						if (route != null) {
							// Followed routes keep the creator's own avatar on the map, unlike
							// owned routes, which take the logged-in user's avatar.
							route.setUserAvatar(route.getUserAvatar());
							route.setIsCustomAvatar(route.getIsCustomAvatar());
							ViewUtils.showRouteOnMap(mActivity, route);
						}
					}
				});

		// 点击标题，显示或隐藏列表
		final TextView txtTitle = (TextView) this.findViewById(R.id.route_txtConcernTitle);
		txtTitle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ViewUtils.onViewToggleClick(mConcernListView, v);
			}
		});
		// 刷新按钮
		final Button btnConcernRefresh = (Button) super
				.findViewById(R.id.route_btnConcernRefresh);
		btnConcernRefresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Expands the title before reloading so the refreshed list can be seen even if the
				// user had collapsed it.
				ViewUtils.setTitleExpanded(txtTitle);
				// Refresh passes false so the followed list is always fetched from the server and
				// the cache is skipped.
				loadRoutesAsync(ROUTE_CONCERN, false);
			}
		});
		// 新增按钮
		final Button btnAddConcern = (Button) super
				.findViewById(R.id.route_btnAddRouteConcern);
		btnAddConcern.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startRouteConcernActivity();
			}
		});
		// 添加路线
		Button btnAddRoute = (Button) super.findViewById(R.id.route_btnAddRoute);
		btnAddRoute.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A null route opens the drawing screen for a new route rather than a redraw.
				startAddRouteOfPoiDrawRouteMapActivity(RouteActivity.this, null);
			}
		});
	}

	/**
	 * 初始化创建的路线
	 */
	private void initOwnedView() {
		mOwnedListView = (MyListView) super
				.findViewById(R.id.route_mlvOwendList);
		// Empty view for the owned list; its text is set to MSG_OWNED_EMPTY after each load.
		mOwnedListView.setEmptyView(this.findViewById(R.id.route_txtOwnedTips));
		// 点击项主体，在地图上显示路线
		mOwnedListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				MRoute item = (MRoute) parent.getItemAtPosition(position);
				if (null != item) {
					// 显示路线，登录用户自己的路线在地图中显示图标为自己
					MUser user = UserHelper.getUserInfo(mActivity);
					item.setUserAvatar(user.getUserAvatar());
					item.setIsCustomAvatar(user.getIsCustomAvatar());
					ViewUtils.showRouteOnMap(mActivity, item);
				}
			}
		});

		// 点击标题，显示或隐藏列表
		final TextView txtTitle = (TextView) this.findViewById(R.id.route_txtOwnedTitle);
		txtTitle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ViewUtils.onViewToggleClick(mOwnedListView, v);
			}
		});
		// 刷新按钮
		final Button btnOwnedRefresh = (Button) super
				.findViewById(R.id.route_btnOwnedRefresh);
		btnOwnedRefresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ViewUtils.setTitleExpanded(txtTitle);
				// Refresh forces a server load of the owned list only; the followed list is left
				// as it is.
				loadRoutesAsync(ROUTE_OWNED, false);
			}
		});
	}

	/**
	 * 加载关注路线信息
	 */
	private void loadConcernRoutesAsync(final boolean loadCache) {
		// A new task is built and run only when this check passes for the current task, so
		// repeated refresh taps don't stack loads.
		if (ViewUtils.isAsyncTaskCompleted(mActivity, mConcernLoadTask,
				"关注路线加载中，请稍后再试。")) {
			// onExcuting builds the list and onExecuted installs it into a new adapter; the
			// adapter is created only once the data is ready.
			mConcernLoadTask = new ListViewLoadTask<MRouteConcern>(mConcernListView, loadCache) {
				@Override
				protected List<MRouteConcern> onExcuting() {
					List<MRouteConcern> result = new ArrayList<MRouteConcern>();
					DBHelper db = DBHelper.getInstance(mActivity);
					// With loadCache true the cache is read first and the server is called only if
					// the cache is empty; with false the server is always called. For example, a
					// first start with an empty database goes remote, while the refresh button
					// skips the cache.
					boolean loadRemote = false;
					if (loadCache) {
						loadRemote = false;
					} else {
						loadRemote = true;
					}
					if (loadCache) {
						result.addAll(db.getConcernRoutes());
						if (result.isEmpty()) {
							loadRemote = true;
						}
					}
					if (loadRemote) {
						// The path ends with the user id, for example
						// "RouteService/GetConcernRoutes/7" for user 7.
						String routeJson = mRestHelper.getRestGetResult("RouteService/GetConcernRoutes/" + mMyUserId);
						// A null or empty reply leaves the result empty, and the list then shows
						// its empty view.
						if (!UtilTools.isNullOrEmpty(routeJson)) {
									try {
										result.addAll(JsonHelper.parseList(routeJson,MRouteConcern.class));
										// Saves the whole parsed list to the cache. result is
										// empty before parsing whenever this branch runs, so only
										// server rows are written.
										db.addRouteConcerns(result);
									} catch (JSONException e) {
										// A parse failure is printed and the task still returns
										// whatever was collected, possibly an empty list.
										e.printStackTrace();
									}
						}
					}
					return result;
				}
				
				@Override
				protected void onExecuted(List<MRouteConcern> result) {
					// getView hands each row to setConcernListItemView, which recycles convertView
					// through its holder.
					mConcernAdapter = new ListViewAdapter<MRouteConcern>(result) {
						@Override
						public View getView(int position, View convertView,
								ViewGroup parent) {
							return setConcernListItemView(convertView,
									getItem(position));
						}
					};
					mConcernListView.setAdapter(mConcernAdapter);
				}
			};
			mConcernLoadTask.execute();
		}

	}

	/**
	 * 加载所属路线信息
	 */
	private void loadOwnedRoutesAsync(final boolean loadCache) {
		// Same guard as the followed list, with its own message and task field, so the two lists
		// can load at the same time.
		if (ViewUtils.isAsyncTaskCompleted(mActivity, mOwnedLoadTask,"所属路线加载中，请稍后再试。")) {
			mOwnedLoadTask = new ListViewLoadTask<MRoute>(mOwnedListView, loadCache) {
				@Override
				protected List<MRoute> onExcuting() {
					List<MRoute> result = new ArrayList<MRoute>();
					DBHelper db = DBHelper.getInstance(mActivity);
					boolean loadRemote = false;
					if (loadCache) {
						loadRemote = false;
					} else {
						loadRemote = true;
					}
					if (loadCache) {
						List<MRoute> cache = db.getOwnedRoutes();
						result.addAll(cache);
						// An empty cache falls through to the server so a fresh install still
						// shows the user's routes.
						if (result.isEmpty()) {
							loadRemote = true;
						}
					}
					if (loadRemote) {
						// The path takes the user id and then a fixed trailing segment, for
						// example "RouteService/GetOwnedRoutes/7/1".
						String routeJson = mRestHelper.getRestGetResult("RouteService/GetOwnedRoutes/" + mMyUserId + "/1");
					    if (!UtilTools.isNullOrEmpty(routeJson)) {
							try {
								result.addAll(JsonHelper.parseList(routeJson,MRoute.class));
								// Writes the server result into the cache so the next cached load
								// can skip the network.
								db.addRoutes(result);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
					return result;
				}
				@Override
				protected void onExecuted(List<MRoute> result) {
					// The empty text is set here because the view comes from the load task and is
					// only available after the load.
					super.getEmptyTextView().setText(MSG_OWNED_EMPTY);
					mOwnedAdapter = new ListViewAdapter<MRoute>(result) {
						@Override
						public View getView(int position, View convertView,
								ViewGroup parent) {
							return setOwnedListItemView(convertView,
									getItem(position));
						}
					};
					// Setting a new adapter replaces the whole list, so earlier positions and
					// items from the old adapter no longer apply.
					mOwnedListView.setAdapter(mOwnedAdapter);
				}
			};
			mOwnedLoadTask.execute();
		}

	}

	/**
	 * Values for loadRoutesAsync and for the RouteType extra of the broadcast: 0 loads both lists,
	 * 1 only owned routes, 2 only followed routes.
	 */
	public static final int ROUTE_ALL = 0;
	public static final int ROUTE_OWNED = 1;
	public static final int ROUTE_CONCERN = 2;

	/**
	 * 加载路线
	 * 
	 * @param routeType
	 *            路线类型
	 */
	private void loadRoutesAsync(int routeType, boolean loadCache) {
		// Id 0 is treated as not logged in: both lists are hidden and their tip views become tap
		// targets that call UserHelper.checkLogin.
		if (UserHelper.getLoginedUserId(mActivity) == 0) {
			mOwnedListView.setVisibility(View.GONE);
			mConcernListView.setVisibility(View.GONE);
			TextView txtRouteTips = (TextView) super.findViewById(R.id.route_txtOwnedTips);
			txtRouteTips.setText(MSG_OWNED_EMPTY);
			txtRouteTips.setVisibility(View.VISIBLE);
			txtRouteTips.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					UserHelper.checkLogin(mActivity);
				}
			});
			TextView txtConcernTips = (TextView) super.findViewById(R.id.route_txtConcernTips);
			txtConcernTips.setText("点击登录");
			txtConcernTips.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					UserHelper.checkLogin(mActivity);
				}
			});
			txtConcernTips.setVisibility(View.VISIBLE);
		} else {
			boolean loadData = true;
			if (loadData) {
				// An unknown routeType matches no case and loads nothing.
				switch (routeType) {
				case ROUTE_ALL:
					// Both loads are started one after the other; each is guarded by its own task
					// field, so either may be skipped while the other runs.
					loadOwnedRoutesAsync(loadCache);
					loadConcernRoutesAsync(loadCache);
					break;
				case ROUTE_OWNED:
					loadOwnedRoutesAsync(loadCache);
					break;
				case ROUTE_CONCERN:
					loadConcernRoutesAsync(loadCache);
					break;
				}
			}
		}
	}

	//
	// 私有辅助方法
	//

	/**
	 * 重置路线列表中项的内容
	 */
	private View setOwnedListItemView(View convertView, final MRoute item) {
		// Uses the holder pattern: a row is inflated and its child views looked up once, then
		// reused through the view tag when the list scrolls.
		OwnedViewHolder holder = null;
		if (convertView == null) {
			holder = new OwnedViewHolder();
			LayoutInflater inflater = LayoutInflater.from(mActivity);
			convertView = inflater.inflate(R.layout.route_owned_item, null);
			holder.btnMenu = (Button) convertView
					.findViewById(R.id.routeOwnedItem_menuButton);
			holder.imgIcon = (ImageView) convertView
					.findViewById(R.id.routeOwnedItem_routeIcon);
			holder.imgExistsPhoto = (ImageView) convertView
					.findViewById(R.id.routeOwnedItem_routeImg);
			holder.txtName = (TextView) convertView
					.findViewById(R.id.routeOwnedItem_routeName);
			holder.txtContent = (TextView) convertView
					.findViewById(R.id.routeOwnedItem_routeContent);
			holder.txtDesc = (TextView) convertView
					.findViewById(R.id.routeOwnedItem_remark);
			convertView.setTag(holder);
		} else {
			holder = (OwnedViewHolder) convertView.getTag();
		}

		// 填充数据
		int shareRouteIconId = item.getShareLevel().getRouteIconResId();
		// The icon follows the route's share level, which supplies its own drawable id.
		holder.imgIcon.setBackgroundResource(shareRouteIconId);
		holder.imgIcon.setPadding(10, 2, 2, 2);
		// 路线名称
		holder.txtName.setText(item.getRouteName());
		// 路线照片
		holder.imgExistsPhoto.setVisibility(item.getImg() ? View.VISIBLE
				: View.GONE);
		// 路线起始点位置
		StringBuilder sbBeginEndName = new StringBuilder(item.getOriginName());
		// Builds text like "A 至 B" from the origin and destination names.
		sbBeginEndName.append(" 至 "+item.getDestinationName());
		
		holder.txtContent.setText(sbBeginEndName);
		
		String desc = item.getDescription();
		// The literal string "null" is treated as a missing description, so it never shows in the
		// row.
		if(desc == null || desc.equals("null")){
			desc = "";
		}
		holder.txtDesc.setText(desc);

		// 设置菜单响应
		holder.btnMenu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showOwnedItemMenuDialog(item);
			}
		});
		return convertView;
	}

	/**
	 * 重置关注路线列表中项的内容
	 */
	private View setConcernListItemView(View convertView,
			final MRouteConcern item) {
		// Same holder pattern as the owned rows, but with a creator name view instead of the photo
		// marker.
		ConcernViewHolder holder = null;
		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(mActivity);
			convertView = inflater.inflate(R.layout.route_concern_item, null);
			holder = new ConcernViewHolder();
			holder.btnMenu = (Button) convertView
					.findViewById(R.id.routeConcernItem_menuButton);
			holder.imgIcon = (ImageView) convertView
					.findViewById(R.id.routeConcernItem_routeIcon);
			holder.txtContent = (TextView) convertView
					.findViewById(R.id.routeConcernItem_routeContent);
			holder.txtCreator = (TextView) convertView
					.findViewById(R.id.routeConcernItem_userName);
			holder.txtDesc = (TextView) convertView
					.findViewById(R.id.routeConcernItem_remark);
			holder.txtName = (TextView) convertView
					.findViewById(R.id.routeConcernItem_routeName);
			convertView.setTag(holder);
		} else {
			holder = (ConcernViewHolder) convertView.getTag();
		}

		// 填充数据
		MRoute route = item.getRoute();
		// 路线创建人
		holder.txtCreator.setText(item.getCreatorName());

		// 路线名称
		holder.txtName.setText(route.getRouteName());
		// 路线图标
		int resId = (route.getShareLevel() == ShareSecurityLevel.AllUser) ? R.drawable.icon_route_green_shared_small
				: R.drawable.icon_route_green_small;
		// Routes shared with all users get the shared icon on the left of the name; every other
		// share level gets the plain one.
		holder.txtName.setCompoundDrawablesWithIntrinsicBounds(resId, 0, 0, 0);
		// 路线起始点位置
		StringBuilder sbBeginEndName = new StringBuilder(route.getOriginName());
		sbBeginEndName.append(" 至 "+route.getDestinationName());
		holder.txtContent.setText(sbBeginEndName);

		// 路线描述
		String desc = route.getDescription();
		// Same rule as the owned rows: null or the text "null" shows as an empty description.
		if(desc == null || desc.equals("null")){
			desc = "";
		}
		holder.txtDesc.setText(desc);
		
		// 填充头像
		ImageUtil.setUserAvatar(holder.imgIcon, route.getUserAvatar(),
				route.getIsCustomAvatar());

		// Re-bound on each call so the menu acts on the followed route now shown in the recycled
		// row.
		holder.btnMenu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showConcernItemMenuDialog(item);
			}
		});
		return convertView;
	}

	//
	// 私有辅助类与接口
	//

	/**
	 * 关注路线的弹出菜单
	 * 
	 * @param concern
	 */
	private void showConcernItemMenuDialog(final MRouteConcern concern) {
		// Menu texts come from the menu_default array by fixed index; the order of the add calls
		// below defines the positions that the click handler switches on.
		final ArrayList<ViewUtils.ImageWithText> menuList = new ArrayList<ViewUtils.ImageWithText>();
		final String[] menuTexts = mActivity.getResources().getStringArray(
				R.array.menu_default);
		menuList.add(new ViewUtils.ImageWithText(
				R.drawable.menu_icon_showlocation, menuTexts[3]));
		menuList.add(new ViewUtils.ImageWithText(R.drawable.menu_icon_qrcode,
				menuTexts[6]));
		menuList.add(new ViewUtils.ImageWithText(R.drawable.menu_icon_info,
				menuTexts[0]));
		menuList.add(new ViewUtils.ImageWithText(R.drawable.menu_icon_share,
				menuTexts[4]));
		menuList.add(new ViewUtils.ImageWithText(R.drawable.menu_icon_delete,
				menuTexts[5]));

		ViewUtils.WithImageMenuAdapter adapter = new ViewUtils.WithImageMenuAdapter(
				menuList, mActivity);

		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setTitle("选择");
		builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				final MRoute route = concern.getRoute();
				// Positions follow the add order: 0 show on map, 1 QR code, 2 details, 3 share, 4
				// unfollow.
				switch (which) {
				case 0:// 显示路线
					route.setUserAvatar(route.getUserAvatar());
					route.setIsCustomAvatar(route.getIsCustomAvatar());
					ViewUtils.showRouteOnMap(mActivity, route);
					break;
				case 1:// 关联二维码
					ZXingHelper.showQrCodeDialog(mActivity,
							ShortUrlType.Route, route.getRouteId(),
							route.getCreatorId(), route.getRouteName());
					break;
				case 2:// 路线详细信息
					ViewUtils.showRouteDetail(mActivity, route);
					break;
				case 3:// 分享
					showRouteShareMenuDialog(route);
					break;
				case 4:// 关注删除
					showRouteConcernDelete(concern);
					break;
				}
			}
		});
		// Cancel only closes the dialog.
		builder.setNegativeButton("取消", null);
		builder.show();
	}

	/**
	 * 所属路线的弹出菜单
	 * 
	 * @param route
	 */
	private void showOwnedItemMenuDialog(final MRoute route) {
		final ArrayList<ViewUtils.ImageWithText> menuList = new ArrayList<ViewUtils.ImageWithText>();
		final String[] menuTexts = mActivity.getResources().getStringArray(
				R.array.menu_default);
		menuList.add(new ViewUtils.ImageWithText(
				R.drawable.menu_icon_showlocation, menuTexts[3]));
		menuList.add(new ViewUtils.ImageWithText(R.drawable.menu_icon_qrcode,
				menuTexts[6]));
		menuList.add(new ViewUtils.ImageWithText(R.drawable.menu_icon_share,
				menuTexts[4]));
		menuList.add(new ViewUtils.ImageWithText(R.drawable.menu_icon_info,
				menuTexts[0]));
		menuList.add(new ViewUtils.ImageWithText(R.drawable.menu_icon_edit,
				menuTexts[1]));
		// 查看相关图片
		if (route.getImg()) {
			menuList.add(new ViewUtils.ImageWithText(
					R.drawable.menu_icon_poi_img, menuTexts[7]));
		}
		// 删除
		menuList.add(new ViewUtils.ImageWithText(R.drawable.menu_icon_delete,
				menuTexts[2]));

		ViewUtils.WithImageMenuAdapter adapter = new ViewUtils.WithImageMenuAdapter(
				menuList, mActivity);

		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setTitle("选择");
		builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// 菜单项随是否有图片变化，按文字判断
				String temp = menuList.get(which).getImgText();
				if (menuTexts[3].equals(temp)) {// 显示路线
					MUser user = UserHelper.getUserInfo(mActivity);
					route.setUserAvatar(user.getUserAvatar());
					route.setIsCustomAvatar(user.getIsCustomAvatar());
					ViewUtils.showRouteOnMap(mActivity, route);
				} else if (menuTexts[6].equals(temp)) {// 关联二维码
					ZXingHelper.showQrCodeDialog(mActivity,
							ShortUrlType.Route, route.getRouteId(),
							route.getCreatorId(), route.getRouteName());
				} else if (menuTexts[4].equals(temp)) {// 分享
					showRouteShareMenuDialog(route);
				} else if (menuTexts[0].equals(temp)) {// 详细信息
					 ViewUtils.showRouteDetail(mActivity,route);
				} else if (menuTexts[1].equals(temp)) {// 重绘路线
					startAddRouteOfPoiDrawRouteMapActivity(RouteActivity.this, route);
				} else if (menuTexts[7].equals(temp)) {
					ViewUtils.startPhotoShowActivity(mActivity, route);
				} else if (menuTexts[2].equals(temp)) {// 删除
					showRouteDelete(route);
				}
			}
		});
		builder.setNegativeButton("取消", null);
		builder.show();
	}

	/** 路线分享菜单 */
	private void showRouteShareMenuDialog(final MRoute route) {
		// Stored before the share menu opens so onActivityResult can hand this route to WeiboUtils
		// after a Weibo login.
		mSelectedRoute = route;
		ViewUtils.showShareMenuDialog(mActivity,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						PoiController mPoiController = new PoiController(mActivity);
						// The short-url record links to this route, is created by the logged-in
						// user and lasts one month; SMS and both Weibo options use it.
						MShortUrl shortUrl = new MShortUrl();
						shortUrl.setAddress("");
						shortUrl.setCreatorId(UserHelper
								.getLoginedUserId(mActivity));// 登录用户的Id
						shortUrl.setRelatedId(route.getRouteId());// 路线主键
						shortUrl.setShareTimeSpan(ShortUrlTimeSpan.OneMonth);
						shortUrl.setUrlType(ShortUrlType.Route);// 路线
						String desc = route.getDescription();
						if(UtilTools.isNullOrEmpty(desc)){
						    desc="";
                        }
						// Base text is "name,origin至destination", for example "Ride,A至B".
						String smsMsg = route.getRouteName() + ","
								+ route.getOriginName() + "至"
								+ route.getDestinationName();
						// The "总长: X m" line is written to OriginTrackInfo.
						String trackInfo = UtilTools.isNullOrEmpty(route.getOriginTrackInfo()) ? "" : route.getOriginTrackInfo();
						// Only a "总长:" found after the first character counts. For "Ride 总长: 1200
						// m, 30 min" the text is cut after the first "m" that follows, giving "总长:
						// 1200 m", and the message becomes "Ride,A至B，总长: 1200 m。".
						int pos = trackInfo.indexOf("总长:");
						if(pos>0){
						    String strTemp = trackInfo.substring(pos);
						    if(strTemp.indexOf("m")>0){
						        strTemp = strTemp.substring(0, strTemp.indexOf("m")+1);
						        smsMsg += "，"+strTemp+"。";
						    }
						}
						// Choices follow the share dialog's order: 0 this phone, 1 SMS, 2 QR code,
						// 3 Sina Weibo, 4 Tencent Weibo.
						switch (which) {
						case 0:// 当前手机
							ViewUtils.showRouteShare(mActivity, route);
							break;
						case 1:// 短信分享
							SMSUtils sms = new SMSUtils(mActivity,SMSUtils.Action.SMS);
							sms.showShareSms(shortUrl, smsMsg, desc, null);
							break;
						case 2:// 二维码
							ZXingHelper.showQrCodeDialog(mActivity,
									ShortUrlType.Route,
									route.getRouteId(), route.getCreatorId(),
									route.getRouteName());
							break;
						case 3:// 新浪微博
							SMSUtils.Action sinaAction = SMSUtils.Action.SINA_ROUTE;
							// The action carries the route id and the Route image type so the
							// Weibo share can link back to this route.
							sinaAction.setRelevanceId(route.getRouteId());
							sinaAction.setRelevanceType(MPoiUploadImg.MarkerOrUploadImgType.Route.getId());
							mPoiController.shareSinaWeiBo(shortUrl,smsMsg, desc,sinaAction);
							break;
						case 4:// 腾讯微博
							SMSUtils.Action tencentAction = SMSUtils.Action.TENCENT_ROUTE;
							tencentAction.setRelevanceId(route.getRouteId());
							tencentAction.setRelevanceType(MPoiUploadImg.MarkerOrUploadImgType.Route.getId());
							mPoiController.shareTencentWeiBo(shortUrl, smsMsg, desc,tencentAction);
							break;
						}
					}
				});
	}

	/**
	 * 关注路线删除
	 */
	private void showRouteConcernDelete(final MRouteConcern concern) {
		// Does nothing unless the user is logged in.
		if (!UserHelper.checkLogin(mActivity))
			return;

		String title = "确定要取消路线关注吗？";
		new AlertDialog.Builder(mActivity).setTitle(title).setPositiveButton(
				"确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The server call is keyed by the follow record's id, not the route id.
						String serviceUrl = "RouteService/DeleteRouteConcern/"
								+ concern.getConcernId();
						RestGetAnswerTask task = new RestGetAnswerTask(mActivity,
								serviceUrl, "取消路线关注") {
							protected void onExecuted(int result) {
								// A positive answer counts as success; only then are the cache row
								// and the list item removed, so a failed call leaves both as they
								// were.
								if (result > 0) {
									// 更新本地数据
									DBHelper.getInstance(mActivity)
											.deleteRouteConcern(
													concern.getConcernId(),
													null);
									// 更新列表
									mConcernAdapter.removeItem(concern);
								}
							}
						};
						task.execute();
					}
				}).setNegativeButton("取消", null).show();
	}

	/**
	 * 拥有路线删除
	 */
	private void showRouteDelete(final MRoute route) {
		// Same login guard as for followed routes.
		if (!UserHelper.checkLogin(mActivity))
			return;

		new AlertDialog.Builder(mActivity).setTitle("提示")
				.setMessage("确定删除路线吗？").setPositiveButton("确定",new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Path carries the route id, the creator id and the RouteMarker type id,
						// for example "RouteService/DeleteRoute/12/5/" plus that id for route 12
						// by user 5.
						String serviceUrl = String.format("RouteService/DeleteRoute/%d/%d/%d",route.getRouteId(),route.getCreatorId(),MPoiUploadImg.MarkerOrUploadImgType.RouteMarker.getId());
						RestGetAnswerTask task = new RestGetAnswerTask(mActivity,serviceUrl, "删除路线") {
							protected void onExecuted(int result) {
								// Cache and list are changed only after a positive server answer.
								if (result > 0) {
									// 更新本地数据
									DBHelper.getInstance(mActivity).deleteRoute(route.getRouteId(),null);
									mOwnedAdapter.removeItem(route);
								}
							}
						};
						task.execute();
					}
				}).setNegativeButton("取消", null).show();
	}

	/**
	 * 跳转至添加关注路线界面
	 */
	private void startRouteConcernActivity() {
		// The follow screen opens only for a logged-in user.
		if (!UserHelper.checkLogin(mActivity))
			return;
		Intent intent = new Intent(mActivity, ConcernShareActivity.class);
		Bundle bundle = new Bundle();
		// The RouteConcern action tells ConcernShareActivity which flow to run.
		bundle.putSerializable("Action", ActionType.RouteConcern);
		intent.putExtras(bundle);
		super.startActivity(intent);
	}

	/**
	 * 启动绘制路线的窗口，route为null时新增路线，否则重绘该路线
	 * 
	 * @param activity
	 * @param route
	 */
	public static void startAddRouteOfPoiDrawRouteMapActivity(Activity activity, MRoute route) {
		// Static so other activities can open the drawing screen; nothing happens unless the user
		// is logged in, and a null route is passed on as a null Route extra.
		if (UserHelper.checkLogin(activity)) {
			Intent intent = new Intent(activity,RouteDrawRouteMapActivity.class);
			intent.putExtra("Route", route);
			activity.startActivity(intent);
		}
	}

	//
	// 私有类
	//
	private static class OwnedViewHolder {
		/**
		 * Child views of one owned-route row, kept in the view tag so recycled rows skip
		 * findViewById.
		 */
		Button btnMenu;
		ImageView imgIcon;
		ImageView imgExistsPhoto;
		TextView txtName;
		TextView txtContent;
		TextView txtDesc;
	}

	private static class ConcernViewHolder {
		/**
		 * Child views of one followed-route row, kept the same way for setConcernListItemView.
		 */
		Button btnMenu;
		ImageView imgIcon;
		TextView txtName;
		TextView txtCreator;
		TextView txtContent;
		TextView txtDesc;
	}
}
