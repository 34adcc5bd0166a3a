/*
 * Shows the user's points of interest in two tabs, one for owned points (type 0) and one for
 * followed points (type 1), each with its own list, empty-text view, load task and lazy paging
 * adapter. On the first pre-draw the page size is worked out from the free list height, and then
 * the owned list loads; the followed list loads when its tab content is built. A load reads page 1
 * from the local database or from the REST service, and remote results are also written to the
 * database for offline use. The rows are wrapped in a LazyListAdapter that fetches later pages on
 * demand. Category rows expand or collapse by splicing their children into the adapter's data
 * list, and row menus pass actions to PoiController. A broadcast receiver lets other screens ask
 * for either list to be reloaded.
 */
package com.prirevan.hhlt.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver.OnPreDrawListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TabHost.TabContentFactory;
import android.widget.TabHost.TabSpec;
import android.widget.TextView;
import android.widget.Toast;

import com.prirevan.hhlt.R;
import com.prirevan.hhlt.common.ActivityHelper;
import com.prirevan.hhlt.common.ImageUtil;
import com.prirevan.hhlt.common.JsonHelper;
import com.prirevan.hhlt.common.ListViewAdapter;
import com.prirevan.hhlt.common.ListViewLoadTask;
import com.prirevan.hhlt.common.RestHelper;
import com.prirevan.hhlt.common.SMSUtils;
import com.prirevan.hhlt.common.UtilTools;
import com.prirevan.hhlt.common.ViewUtils;
import com.prirevan.hhlt.common.WeiboUtils;
import com.prirevan.hhlt.common.ZXingHelper;
import com.prirevan.hhlt.common.net.NetManager;
import com.prirevan.hhlt.controllers.PoiController;
import com.prirevan.hhlt.data.DBHelper;
import com.prirevan.hhlt.data.ShortUrlType;
import com.prirevan.hhlt.data.UserHelper;
import com.prirevan.hhlt.lazyLoad.LazyListAdapter;
import com.prirevan.hhlt.models.MPoi;
import com.prirevan.hhlt.models.PagedPoiList;
import com.prirevan.hhlt.rest.PoiManager;
import com.weibo.sdk.android.sso.SsoHandler;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * 地址点
 * @see    Activity
 */
public class PoiActivity extends BaseTabActivity {
	/**
	 * Always this activity, set in onCreate; the anonymous listeners and tasks use it as their
	 * Context.
	 */
	private Activity mActivity;
	private PoiController mController;
	private PoiManager mManager;
	private BroadcastReceiver mBroadcastReceiver;
	/**
	 * Action the receiver registered in onCreate listens for; senders put "PoiType" (0 reloads the
	 * owned list, any other value reloads the followed list) and "LoadCache" (defaults to false,
	 * meaning a remote load).
	 */
	public static final String BROADCAST_ACTION = PoiActivity.class.getCanonicalName();
	
	private ListView mOwnedListView;
	private TextView mOwnedEmptyView;
	private ListView mConcernListView;
	private TextView mConcernEmptyView;
	
	/**
	 * Logged-in user id from UserHelper; the code treats values above 0 as logged in and 0 as not
	 * logged in, and it goes into every service URL.
	 */
	private int mMyUserId;
	private final String MSG_CLOUD_DOWNLOAD = "是否要从云端同步地址点数据？同步后，可在未联网状态下查看数据。";
	private final String MSG_LOCAL_EMPTY = "无数据，可以单击“云端下载”按钮，从云端同步数据，这样在离线状态下也能查看数据。";
	public ProgressDialog mProgressDialog;
	
	/**
	 * 列表每页记录数
	 */
	private int mPageSize = 10;
	
	/**
	 * Rebuilt on every load and left null when a load returns no rows; click handlers, category
	 * toggling and delete actions all read whichever adapter is current.
	 */
	private LazyListAdapter<MPoi> mConcernLazyAdapter;
	private LazyListAdapter<MPoi> mOwnedLazyAdapter;
	/**
	 * Kept so that ViewUtils.isAsyncTaskCompleted can refuse a new load while the previous one for
	 * the same list is still running.
	 */
	private ListViewLoadTask<MPoi> mConcernLoadTask;
	private ListViewLoadTask<MPoi> mOwnedLoadTask; 
	
	/**
	 * Preferences file "global.preferences"; here it only stores the "IKnowAddPoiInSite" flag that
	 * hides the add-point tip.
	 */
	private SharedPreferences mSharedPreferences = null;
	
	//微博授权回应事件
	private SMSUtils.Action mWeiBoAction;
	/**
	 * Stored action that onActivityResult passes to WeiboUtils after a Weibo authorisation.
	 */
	public void setWeiBoAction(SMSUtils.Action weiBoAction) {
		mWeiBoAction = weiBoAction;
	}
	
	/**
	 * 微博授权处理器
	 */
	private SsoHandler mSsoHandler;
	
	/**
	 * Handler passed to WeiboUtils in onActivityResult; it is set from outside through the setter.
	 */
	public SsoHandler getmSsoHandler() {
		return mSsoHandler;
	}

	public void setmSsoHandler(SsoHandler mSsoHandler) {
		this.mSsoHandler = mSsoHandler;
	}

	/**
	 * Used from background threads in cachePoisByType and loadRemotePois to make GET calls.
	 */
	private RestHelper mRestHelper;
	
	/**
	 * Created in the constructor, so the REST helper exists before onCreate and any load.
	 */
	public PoiActivity(){
		mRestHelper = new RestHelper(this);
	}
	
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Controllers and the user id must be set before initTabs, because building the tab
        // content and the pre-draw listener both read mMyUserId and call the load methods.
        super.onCreate(savedInstanceState);
        super.setTitleView("地址点", R.drawable.poi_toptitle);
        mActivity = this;
        mManager = new PoiManager(mActivity);
        mController = new PoiController(mActivity);
        mMyUserId = UserHelper.getLoginedUserId(mActivity);
        mSharedPreferences = mActivity.getSharedPreferences("global.preferences", Activity.MODE_PRIVATE);
        initTabs();
        
        // Reloads the list named by the intent, and logs any exception so a bad broadcast does not
        // crash the activity.
        mBroadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context arg0, Intent arg1) {
				try {
					int poiType = arg1.getIntExtra("PoiType", 0);
					boolean loadCache = arg1.getBooleanExtra("LoadCache", false);
					if(poiType == 0){
						loadOwnedPois(loadCache);
					} else {
						loadConcernPois(loadCache);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}	
			}
        };
        // Paired with unregisterReceiver in onDestroy.
        registerReceiver(mBroadcastReceiver, new IntentFilter(BROADCAST_ACTION));
        
        //重置首选项中的图片缓存
        ImageUtil.resetGlobalPreferencesImgCache();
    }
    
    /**
	 * 选项卡初始化
	 */
    private void initTabs() {
		// Builds both tabs and installs a one-time pre-draw hook that sizes the pages and starts
		// the first owned load.
		final TabHost tabs = super.getTabHost();
		tabs.getViewTreeObserver().addOnPreDrawListener(new OnPreDrawListener() {	 
			@Override	
			public boolean onPreDraw() {
				// onPreDraw runs before every frame, so the tag acts as a flag that keeps the
				// measurement and the initial load to the first pass only.
				if(tabs.getTag() == null){
					int tabhostHeight = tabs.getMeasuredHeight();
					int headerHeight = PoiActivity.this.findViewById(R.id.main_header).getMeasuredHeight();
					int tabWidgetHeight = PoiActivity.this.getTabWidget().getMeasuredHeight();
					int toolbarHeight = PoiActivity.this.findViewById(R.id.toolbar).getMeasuredHeight();
					// Space left for the list is the tab host height minus the header, tab strip
					// and toolbar heights.
					int listviewHeight = tabhostHeight - headerHeight - tabWidgetHeight - toolbarHeight;
					// Each row is taken as 101 pixels, and the page size is rounded up so a page
					// fills the screen; for example a height of 850 gives 850/101 = 8 with
					// remainder 42, so 9 rows per page.
					mPageSize = listviewHeight / 101;//数值为每行的高度
					if(listviewHeight%101 > 0)
						mPageSize++;
					Log.i(mActivity.getClass().getSimpleName(), "列表高度:" + listviewHeight + ",每页行数:" + mPageSize);
					
					tabs.setTag(true); //标识已经预绘制了
					// A logged-in user gets the owned list from the cache only when offline; a
					// user who is not logged in gets no load, just the local-empty message.
					if (mMyUserId > 0)
						loadOwnedPois(!NetManager.isNetworkAvailable(mActivity));
					else {
						mOwnedListView.setVisibility(View.GONE);
						mOwnedEmptyView.setText(MSG_LOCAL_EMPTY);
						mOwnedEmptyView.setVisibility(View.VISIBLE);
					}
				}
				// Returning true lets the frame draw normally.
				return true;
			}
		});
		
		/* TabHost标签页[我的地址点] */
		TabSpec spec = tabs.newTabSpec("Tab1");
		spec.setContent(genOwnedPoisTab());
		spec.setIndicator(super.genTabIndicator("我的地址点", R.drawable.icon_tab_owned));
		tabs.addTab(spec);
		
		/* TabHost标签页[关注的地址点] */
		spec = tabs.newTabSpec("Tab2");
		spec.setContent(genConcernPoisTab());
		spec.setIndicator(super.genTabIndicator("关注的地址点", R.drawable.icon_tab_concern));
		tabs.addTab(spec);
		
		// Opens on the owned tab, whose views the pre-draw listener then expects to exist.
		tabs.setCurrentTab(0);
	}
    
	/**
	 * 云端离线数据缓存
	 * @param poiType 地址点类型
	 */
	private void cachePoisByType(final int poiType){	
		// Stops when NetManager.showNetworkErrorToast returns false, so the task only starts when
		// that check passes.
		if(!NetManager.showNetworkErrorToast(mActivity))
			return;
		
		AsyncTask<Void, Void, Boolean> getCloudDataTask = new AsyncTask<Void, Void, Boolean>(){
			private ProgressDialog progressDialog;
			
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				// Indeterminate progress dialog that the user can cancel; it is dismissed in
				// onPostExecute.
				progressDialog = ProgressDialog.show(mActivity, "云端下载",  "正从云端下载您的地址点列表，请稍候...", true,true);
			}
			
			@Override
			protected Boolean doInBackground(Void... params) {
				boolean result = false;
				
				// Unlike the paged URLs in loadRemotePois, these return the whole list; for user
				// 42 the owned URL is "PoiService/GetOwnedPoi/42/true".
				String serviceUrl = (poiType == 0) ? "PoiService/GetOwnedPoi/" + mMyUserId + "/true" 
												   : "PoiService/GetConcernPoi/" + mMyUserId;
				
				String jsonResult = mRestHelper.getRestGetResult(serviceUrl);
				// An empty response or a JSON parse error leaves result false, so the toast
				// reports failure; otherwise the outcome of DBHelper.addPois is returned.
				try {
					if(!UtilTools.isNullOrEmpty(jsonResult)){
						List<MPoi> poiList = JsonHelper.parseList(jsonResult, MPoi.class);
						result = DBHelper.getInstance(mActivity).addPois(poiList, poiType);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				return result;
			}
			
			@Override
			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);
				// Runs on the UI thread, closes the progress dialog and shows the outcome.
				progressDialog.dismiss();
				String message = result ? "云端下载成功" : "云端下载失败";
				Toast.makeText(mActivity, message, Toast.LENGTH_SHORT).show();
			}
		};
		
		getCloudDataTask.execute();
	}
	
    /**
     * 关注的地址点 界面
     * @return
     */
	private TabContentFactory genConcernPoisTab() {
		TabContentFactory tabFactory = new TabContentFactory(){
			@Override
			public View createTabContent(String tag) {
				View view = mActivity.getLayoutInflater().inflate(R.layout.pois_concern, null);
				mConcernListView = (ListView) view.findViewById(R.id.myattlocList);
				mConcernEmptyView = (TextView) view.findViewById(R.id.myattloc_amount);
				// The empty view is shown whenever the list has no adapter or no rows, which is
				// how a null lazy adapter becomes the empty message.
				mConcernListView.setEmptyView(mConcernEmptyView);
				
				//地址点列表单击操作
				mConcernListView.setOnItemClickListener(new OnItemClickListener(){
					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
						// Clicked rows come from the lazy adapter's inner list adapter; rows exist
						// only while that adapter is set.
						MPoi poi = mConcernLazyAdapter.getListAdapter().getItem(arg2);
						startMapActivity(poi, 1);
					}	
				});
				
				//地址点列表长按操作
				mConcernListView.setOnItemLongClickListener(new OnItemLongClickListener() {
					@Override
					public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
						boolean handled = false;
						MPoi poi = mConcernLazyAdapter.getListAdapter().getItem(arg2);
						// Only category rows use the long press, to expand or collapse; other rows
						// return false so the press is not consumed.
						if(poi.isCategory()){
							togglePoiCategory(mConcernLazyAdapter, poi.getPoiId());
							handled = true;
						}
						return handled;
					}
		        });
				
				view.findViewById(R.id.btn_addatt).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if(!UserHelper.checkLogin(mActivity))
							return;
						// Opens SharePoiTabActivity with ParentCategoryId 0 and DoIt "GET"; it
						// needs a login first.
						Intent intent = new Intent(mActivity, SharePoiTabActivity.class);
						intent.putExtra("ParentCategoryId", 0);
						intent.putExtra("DoIt", "GET");
						startActivity(intent);
					}
				});
				
				view.findViewById(R.id.btn_refurbish2).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Refresh goes to the server when logged in and falls back to cached data
						// otherwise.
						if(mMyUserId > 0)
							loadConcernPois(false);
						else
							loadConcernPois(true);
					}
				});
				
				view.findViewById(R.id.btn_cloudDownload).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// A non-zero user id skips the login check; otherwise checkLogin decides
						// whether the confirmation dialog appears.
						if (mMyUserId != 0 || UserHelper.checkLogin(mActivity)) {
							new AlertDialog.Builder(mActivity)
									.setTitle("提示")
									.setMessage(MSG_CLOUD_DOWNLOAD)
									.setPositiveButton("下载",
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													cachePoisByType(1);
												}
											}).setNegativeButton("取消", null)
									.show();
						}
					}
				});
				
				// First load of the followed list: logged-in users read the cache only when
				// offline, and id 0 reads the cache; a negative id matches neither test, so
				// nothing loads.
				if(mMyUserId > 0)
					loadConcernPois(!NetManager.isNetworkAvailable(mActivity));
				
				if(mMyUserId == 0)
					loadConcernPois(true);
				
				return view;
			}
        };
        return tabFactory;
	}
	
	/**
     * 我的地址点 界面
     * @return
     */
	private TabContentFactory genOwnedPoisTab() {
		TabContentFactory tabFactory = new TabContentFactory() {
			@Override
			public View createTabContent(String arg0) {
				//选项卡[我的地址点]
				View view = LayoutInflater.from(mActivity).inflate(R.layout.pois_owned, null);
				mOwnedListView = (ListView) view.findViewById(R.id.myloclist);
				mOwnedEmptyView = (TextView) view.findViewById(R.id.myloc_amount);
				mOwnedListView.setEmptyView(mOwnedEmptyView);
		
				//点击地址点列表
		        mOwnedListView.setOnItemClickListener(new OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
						MPoi poi = mOwnedLazyAdapter.getListAdapter().getItem(arg2);
						startMapActivity(poi, 0);
					}
		        });
		        
		        //长按地址点列表
		        mOwnedListView.setOnItemLongClickListener(new OnItemLongClickListener() {
					@Override
					public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
						boolean handled = false;
						MPoi poi = mOwnedLazyAdapter.getListAdapter().getItem(arg2);
						if(poi.isCategory()){
							togglePoiCategory(mOwnedLazyAdapter, poi.getPoiId());
							handled = true;
						}
						return handled;
					}
				});
				
				view.findViewById(R.id.btn_refurbish1).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Refresh always goes to the server when logged in; otherwise it only runs
						// the login check and loads nothing.
						if(mMyUserId > 0)
							loadOwnedPois(false);
						else
							UserHelper.checkLogin(mActivity);
					}
				});
				
		        //添加地址点
		        view.findViewById(R.id.btn_addpoi).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (UserHelper.checkLogin(mActivity)) {
							// Until the user ticks the checkbox, a tip dialog comes before adding
							// a point; each tick change is saved at once, and OK then opens the
							// add dialog with parent 0.
							if(!mSharedPreferences.getBoolean("IKnowAddPoiInSite", false)){
								View view = LayoutInflater.from(mActivity).inflate(R.layout.youknow, null);
								TextView txtMessage = (TextView)view.findViewById(R.id.txt_message);
								txtMessage.setText(mActivity.getResources().getText(R.string.tip_addpoiinsite));
								CheckBox mIKnow = (CheckBox)view.findViewById(R.id.chk_iknow);
								mIKnow.setOnCheckedChangeListener(new OnCheckedChangeListener() {
									@Override
									public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
										mSharedPreferences.edit().putBoolean("IKnowAddPoiInSite", isChecked).commit();
									}
								});
								AlertDialog.Builder mAlertDialog = new AlertDialog.Builder(mActivity);
								mAlertDialog.setTitle("提示").setView(view).setPositiveButton("确定", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										mController.addPoiDialog(0);
									}
								});
								mAlertDialog.show();
							}else{
								mController.addPoiDialog(0);
							}
						}
					}
				});
		        
		        //添加分类
		        view.findViewById(R.id.btn_addcategory).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (UserHelper.checkLogin(mActivity)) {
							// A new category is sent as an MPoi with an empty name and category
							// -1, passed to PoiManager.addPoi with false.
							MPoi poi = new MPoi();
							poi.setPoiName("");
							poi.setPoiCategory(-1);
							mManager.addPoi(poi, false);
						}
					}
				});
		        
		        //快速分享地址点
		        view.findViewById(R.id.btn_fastSharePoi).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if(UserHelper.checkLogin(mActivity)){
							// Quick share opens the map screen with ParentCategoryId 0 and IsShare
							// true.
							Intent intent = new Intent(mActivity,PoiMapActivity.class);
							intent.putExtra("ParentCategoryId", 0);
							intent.putExtra("IsShare", true);
							mActivity.startActivity(intent);
						}
					}
				});
		        
		        //云端下载
		        view.findViewById(R.id.btn_cloudDownload).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Same confirmation flow as the followed tab, but it caches type 0.
						if (mMyUserId != 0 || UserHelper.checkLogin(mActivity)){
							new AlertDialog.Builder(mActivity)
									.setTitle("提示")
									.setMessage(MSG_CLOUD_DOWNLOAD)
									.setPositiveButton("下载",
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog,
														int which) {
													cachePoisByType(0);
												}
											}).setNegativeButton("取消", null)
									.show();
						}
					}
				});
		        
				return view;
			}
		};
		
		return tabFactory;
	}
	
	/**
	 * 装载关注的地址点
	 * @param loadCache 是否优先使用本地缓存数据
	 */
	private void loadConcernPois(boolean loadCache) {
		if (ViewUtils.isAsyncTaskCompleted(mActivity, mConcernLoadTask, "关注的地址点正在加载中，请稍后再试。")) {
			mConcernLoadTask = new ListViewLoadTask<MPoi>(mConcernListView, loadCache) {
				private PagedPoiList _concernPagedList = null;
				
				@Override
				protected List<MPoi> onExcuting() {
					List<MPoi> result = new ArrayList<MPoi>();
					// A cache load reads local page 1 and falls back to the server only when the
					// cache is empty and the user is logged in; for example, with loadCache true,
					// an empty database and user 0, the result stays empty and the list shows
					// MSG_LOCAL_EMPTY.
					boolean isRemote = loadCache ? false : true;
					int poiType = 1;//关注的地址点类型
					
					if (loadCache) {
						_concernPagedList = loadLocalPois(1, poiType);
						if (_concernPagedList != null && _concernPagedList.getDataList() != null)
							result.addAll(_concernPagedList.getDataList());
						else if (mMyUserId > 0)  //未登录用户不应加载远程数据
							isRemote = true;
					}

					if (isRemote) {
						_concernPagedList = loadRemotePois(1, poiType);
						if (_concernPagedList != null && _concernPagedList.getDataList() != null)
							result.addAll(_concernPagedList.getDataList());
					}

					return result;
				}

				@Override
				protected void onExecuted(List<MPoi> result) {
					// The local-empty hint is set only after cache loads; remote loads keep the
					// layout's own empty text.
					if (loadCache) {
						mConcernEmptyView.setText(MSG_LOCAL_EMPTY);
					}

					// Cleared first so that an empty result leaves the list with a null adapter,
					// and the empty view shows.
					mConcernLazyAdapter = null;
					if (!result.isEmpty()) {
						ListViewAdapter<MPoi> listAdapter = new ListViewAdapter<MPoi>(result) {	
							@Override
							public View getView(int position, View convertView, ViewGroup parent) {
								return setConcernListItemView(convertView, getItem(position));
							}

							@Override
							protected void onDataSetChanged(List<?> list) {
								super.onDataSetChanged(list);
								// Shows the empty view again when later changes, such as
								// deletions, leave no rows.
								if (list == null || list.isEmpty()) {
									mConcernEmptyView.setVisibility(View.VISIBLE);
								}
							}
						};

						Log.i(mActivity.getClass().getSimpleName(), "关注列表每页记录数: " + mPageSize);
						// _concernPagedList is non-null here, because the result can only be
						// non-empty when that paged list supplied the rows; its total count and
						// mPageSize tell the lazy adapter how many pages to expect.
						mConcernLazyAdapter = new LazyListAdapter<MPoi>(mActivity, listAdapter, _concernPagedList.getTotalCount(), mPageSize) {
							@Override
							public void cacheNextPageData(int nextPageIndex) {
								boolean isLocalData = NetManager.isNetworkAvailable(mActivity) ? false : true;
								int poiType = 1;//关注的地址点类型
								PagedPoiList pagedList = isLocalData ? loadLocalPois(nextPageIndex, poiType) : loadRemotePois(nextPageIndex, poiType);
								List<MPoi> dataList = pagedList != null ? pagedList.getDataList() : null;
								if (dataList != null && !dataList.isEmpty())
									getListAdapter().addItems(dataList, false);
							}
						};
					}

					mConcernListView.setAdapter(mConcernLazyAdapter);
				}
			};

			mConcernLoadTask.execute();
		}
	}
	
	/**
	 * 从本地加载相应地址点列表项数据
	 * @param poiType 地址点类型 0当前用户所拥有的地址点,1:当前用户关注的地址点
	 * @return
	 */
	private PagedPoiList loadLocalPois(int  pageIndex, int poiType) {
		PagedPoiList result = null;
		List<MPoi> poiList = DBHelper.getInstance(mActivity).getTopPois(poiType);
		if (poiList != null && !poiList.isEmpty()) 
			result = new PagedPoiList(poiList, pageIndex, mPageSize);
		
		return result;
	}
	
	/**
	 * 装载自己的地址点
	 * @param loadCache 是否优先使用本地缓存数据
	 */
	private void loadOwnedPois(boolean loadCache) {		
		if (ViewUtils.isAsyncTaskCompleted(mActivity, mOwnedLoadTask, "我的地址点正在加载中，请稍后再试。")) {
			mOwnedLoadTask = new ListViewLoadTask<MPoi>(mOwnedListView, loadCache) {
				private PagedPoiList _ownedPagedList = null;
				@Override
				protected List<MPoi> onExcuting() {
					List<MPoi> result = new ArrayList<MPoi>();
					boolean isRemote = loadCache ? false : true;
					int poiType = 0;//拥有的地址点类型
					
					if (loadCache) {
						_ownedPagedList = loadLocalPois(1, poiType);
						if (_ownedPagedList != null && _ownedPagedList.getDataList() != null)
							result.addAll(_ownedPagedList.getDataList());
						else if (mMyUserId > 0) //未登录用户不应加载远程数据
							isRemote = true;
					}

					if (isRemote) {
						_ownedPagedList = loadRemotePois(1, poiType);
						if (_ownedPagedList != null && _ownedPagedList.getDataList() != null)
							result.addAll(_ownedPagedList.getDataList());
					}

					return result;
				}

				@Override
				protected void onExecuted(List<MPoi> result) {
					if (loadCache) {
						mOwnedEmptyView.setText(MSG_LOCAL_EMPTY);
					}
					
					mOwnedLazyAdapter = null;
					if (!result.isEmpty()) {
						ListViewAdapter<MPoi> listAdapter = new ListViewAdapter<MPoi>(result) {
							@Override
							public View getView(int position, View convertView, ViewGroup parent) {
								return setOwendListItemView(convertView, getItem(position));
							}
							
							@Override
							protected void onDataSetChanged(List<?> list) {
								super.onDataSetChanged(list);
								if(list == null || list.isEmpty())
									mOwnedEmptyView.setVisibility(View.VISIBLE);
							}
						};
						
						// Logs both the page size and the total count that drive lazy paging.
						Log.i(mActivity.getClass().getSimpleName(), String.format("所属列表每页记录数: %d, 总记录数: %d", mPageSize, _ownedPagedList.getTotalCount()));
						mOwnedLazyAdapter = new LazyListAdapter<MPoi>(mActivity, listAdapter, _ownedPagedList.getTotalCount(), mPageSize) {
							@Override
							public void cacheNextPageData(int nextPageIndex) {
								boolean isLocalData = NetManager.isNetworkAvailable(mActivity) ? false : true;
								int poiType = 0;//拥有的地址点类型
								PagedPoiList pagedList = isLocalData ? loadLocalPois(nextPageIndex, poiType) : loadRemotePois(nextPageIndex, poiType);
								List<MPoi> dataList = pagedList != null ? pagedList.getDataList() : null;
								if (dataList != null && !dataList.isEmpty())
									getListAdapter().addItems(dataList, false);
							}
						};
					}
					
					mOwnedListView.setAdapter(mOwnedLazyAdapter);
				}
			};
			
			mOwnedLoadTask.execute();
		}
	}
	
	/**
	 * 从服务器加载远程地址点列表数据
	 * @param poiType 地址点类型
	 * @param pageIndex 页码
	 * @return
	 */
	private PagedPoiList loadRemotePois(int pageIndex, int poiType) {		
		PagedPoiList pagedList = null;
		String serviceUrl = "PoiService/";
		serviceUrl += ((poiType == 0) ? "GetPagedOwnedPoiTop/" : "GetPagedConcernPoi/") + mMyUserId + "/" +  pageIndex + "/" + mPageSize;
		String jsonResult = mRestHelper.getRestGetResult(serviceUrl);

		try {
			if (!UtilTools.isNullOrEmpty(jsonResult)) {
				pagedList = JsonHelper.parseObject(jsonResult, PagedPoiList.class);

				if (pagedList != null && pagedList.getDataList() != null) {
					DBHelper db = DBHelper.getInstance(mActivity);

					for (MPoi poi : pagedList.getDataList()) {
						db.addPoi(poi, poiType, null);
						if (poi.getPoiList() != null)
							for (MPoi child : poi.getPoiList())
								db.addPoi(child, poiType, null);
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return pagedList;
	}
	
	@Override
	protected void onDestroy() {
		// Unregisters the receiver registered in onCreate and resets the image cache preferences,
		// as onCreate does.
		super.onDestroy();
		unregisterReceiver(mBroadcastReceiver);
		
		//重置首选项中的图片缓存
		ImageUtil.resetGlobalPreferencesImgCache();
	}
	
	/**
	 * 回退按钮
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes this screen directly; every other key goes to the base class.
		boolean handled = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			handled = true;
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	/**
	 * 设置关注地址点的列表项视图
	 * @param convertView 需要初始化的列表项视图
	 * @param poi 地址点
	 * @return
	 */
	private View setConcernListItemView(View convertView, MPoi poi) {
		//地址点父节点
		final MPoi mPoi = poi; 
		//是否为子项
		final boolean isSubPoi = (poi.getPoiCategory() > 0);
		//列表项布局Id
		final int itemLayoutId = isSubPoi ? R.layout.poi_concern_itemchild : R.layout.poi_concern_item;
		// Reuse depends on every recycled row carrying the layout-id tag set just below, so rows
		// of one layout are never bound into the other.
		if (convertView == null || !convertView.getTag().equals(itemLayoutId)) {
			convertView = LayoutInflater.from(mActivity).inflate(itemLayoutId, null);
			convertView.setTag(itemLayoutId);
		} 
		TextView txtMainTitle = (TextView) convertView.findViewById(R.id.mainTitle);
		TextView txtSubTitle = (TextView) convertView.findViewById(R.id.subTitle);
		TextView txtDescription = (TextView) convertView.findViewById(R.id.remark);
		ImageView imgIcon = (ImageView) convertView.findViewById(R.id.poiIcon);
		int poiCategory = poi.getPoiCategory();
		
		// Child rows show a photo marker to the right of the title (resource 0 removes it) and use
		// the same share-level icon style as groups; top rows show the creator's name and avatar,
		// with the share-level image on the title.
		if (isSubPoi) { 
			int resId = poi.getHasPhotos() ? R.drawable.poi_img : 0;
			txtMainTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, resId, 0);
			//地址点子项与地址点分组图标样式一致
			PoiManager.setShareSecurityLevelImage(poi.getShareLevel().getId(), imgIcon, 1, poiCategory, false);
		} else {
			TextView usernickName = (TextView) convertView.findViewById(R.id.usernickName);
			usernickName.setText(poi.getCreatorName());
			ImageUtil.setUserAvatar(imgIcon, poi.getUserAvatar(), poi.getIsCustomAvatar());
			//为地址点添加隐私图标
			mManager.setShareLevelImage(poi, txtMainTitle);
		}

		//地址点若为分类则显示它下面的地址点数量
		if (poi.isCategory()) {
			OnClickListener categoryClickListener = new OnClickListener() {
				@Override
				public void onClick(View v) {
					togglePoiCategory(mConcernLazyAdapter, mPoi.getPoiId());
				}
			};

			imgIcon.setOnClickListener(categoryClickListener);
			txtMainTitle.setOnClickListener(categoryClickListener);
			txtSubTitle.setVisibility(View.GONE);
			txtMainTitle.setText(poi.getPoiName() + "[" + poi.getPoiCount() + "]");
		} else {
			imgIcon.setOnClickListener(null);
			imgIcon.setClickable(false);
			txtMainTitle.setOnClickListener(null);
			txtMainTitle.setClickable(false);
			txtSubTitle.setVisibility(View.VISIBLE);
			txtSubTitle.setText(poi.getPoiAddress());
			txtMainTitle.setText(poi.getPoiName());
		}
		
		/* 地址点描述信息 */
		if (poi.getPoiDescription() == null || (poi.getPoiDescription() != null && poi.getPoiDescription().equals("null")))
			txtDescription.setVisibility(View.GONE);
		else {
			txtDescription.setVisibility(View.VISIBLE);
			txtDescription.setText(poi.getPoiDescription());
		}

		//弹出操作菜单列表
		convertView.findViewById(R.id.btn_menu).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showConcernItemMenuDialog(mPoi);
			}
		});
		
		return convertView;
	}
	
	/**
	 * 设置拥有地址点的列表项视图
	 * @param convertView
	 * @param poi 地址点或分组地址点
	 * @return
	 */
	private View setOwendListItemView(View convertView, MPoi poi) {
		// Fills an owned-list row; child points (category above 0) use poi_item4 and a wider left
		// icon padding (10 instead of 2) so they appear indented.
		final MPoi mPoi = poi;
		int poiCategory = mPoi.getPoiCategory();
		//根据地址点是否子点来设置地址点项的显示风格
		final int itemLayoutId = poiCategory > 0 ? R.layout.poi_item4 : R.layout.poi_item;
		if (convertView == null || !convertView.getTag().equals(itemLayoutId)) { 
			convertView = LayoutInflater.from(mActivity).inflate(itemLayoutId, null);
			convertView.setTag(itemLayoutId);
		}

		TextView txtMainTitle = (TextView) convertView.findViewById(R.id.mainTitle);
		TextView txtSubTitle = (TextView) convertView.findViewById(R.id.subTitle);
		TextView txtDescription = (TextView) convertView.findViewById(R.id.remark);
		Button btnMenu = (Button) convertView.findViewById(R.id.btn_menu);
		ImageView imgIcon = (ImageView) convertView.findViewById(R.id.poiIcon);
		PoiManager.setShareSecurityLevelImage(poi.getShareLevel().getId(), imgIcon, 0, poiCategory, poi.getIsOpen());
		
		if (poiCategory > 0) {
			imgIcon.setPadding(10, 2, 2, 2);
		} else {
			imgIcon.setPadding(2, 2, 2, 2);
		}

		if(poi.isCategory()){
			OnClickListener categoryClickListener = new OnClickListener() {
				@Override
				public void onClick(View v) {
					togglePoiCategory(mOwnedLazyAdapter, mPoi.getPoiId());
				}
			};

			imgIcon.setOnClickListener(categoryClickListener);
			txtMainTitle.setOnClickListener(categoryClickListener);
		} else {
			imgIcon.setOnClickListener(null);
			imgIcon.setClickable(false);
			txtMainTitle.setOnClickListener(null);
			txtMainTitle.setClickable(false);
		}

		// The owned list hides empty descriptions by UtilTools.isNullOrEmpty, unlike the followed
		// list's check for "null".
		if (UtilTools.isNullOrEmpty(poi.getPoiDescription())) {
			txtDescription.setVisibility(View.GONE);
		} else {
			txtDescription.setVisibility(View.VISIBLE);
			txtDescription.setText(poi.getPoiDescription());
		}

		/* 地址点地址 */
		if(poi.isCategory()){
			txtSubTitle.setVisibility(View.GONE);
			txtMainTitle.setText(poi.getPoiName() + "[" + poi.getPoiCount() + "]");
		}
		else
		{
			txtSubTitle.setVisibility(View.VISIBLE);
			txtSubTitle.setText(poi.getPoiAddress());
			txtMainTitle.setText(poi.getPoiName());
		}
		//显示地点照片
		int resId = poi.getHasPhotos() ? R.drawable.poi_img : 0;
		txtMainTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0,resId, 0);
		//对菜单的操作
		btnMenu.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showOwnedItemMenuDialog(poi);
			}
		});
		
		return convertView;
	}
	
	/**
	 * The menu has optional items (delete only when category is 0 or less, photos only for
	 * non-categories), so positions shift, and the choice is matched by its text from menu_default
	 * instead of by index.
	 */
	private void showConcernItemMenuDialog(final MPoi poi) {
		final ArrayList<ViewUtils.ImageWithText> menuList = new ArrayList<ViewUtils.ImageWithText>();
		String[] menuTexts = this.getResources().getStringArray(R.array.menu_default);
		menuList.add(new ViewUtils.ImageWithText(R.drawable.menu_icon_showlocation, menuTexts[8]));
		menuList.add(new ViewUtils.ImageWithText(R.drawable.menu_icon_qrcode, menuTexts[6]));
		menuList.add(new ViewUtils.ImageWithText(R.drawable.menu_icon_info, menuTexts[0]));
		menuList.add(new ViewUtils.ImageWithText(R.drawable.menu_icon_share, menuTexts[4]));
		if(poi.getPoiCategory() <= 0)
			menuList.add(new ViewUtils.ImageWithText(R.drawable.menu_icon_delete, menuTexts[5]));
		
		if(!poi.isCategory())
			menuList.add(new ViewUtils.ImageWithText(R.drawable.menu_icon_poi_img, menuTexts[7]));

		BaseAdapter adapter = new ViewUtils.WithImageMenuAdapter(menuList, mActivity);
		new AlertDialog.Builder(mActivity)
				.setAdapter(adapter, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						String selectedText = menuList.get(which).getImgText();
						if (selectedText.equals(menuTexts[8])) {
							startMapActivity(poi, 1);
						} else if(selectedText.equals(menuTexts[6])){
							showPoiQrCodeDialog(poi);
						} else if (selectedText.equals(menuTexts[0])) {
							mController.showConcernDetailDialog(poi);
						} else if (selectedText.equals(menuTexts[4])) {
							// Remembered so that onActivityResult can finish a Weibo share for
							// this point.
							mCurrentPoi = poi;
							mController.showPoiShareMenuDialog(poi);
						} else if (selectedText.equals(menuTexts[5])) {
							mController.deletePoiConcern(poi, mConcernLazyAdapter);
						} else if(selectedText.equals(menuTexts[7])){
							ViewUtils.startPhotoShowActivity(mActivity, poi);
						}
					}
				}).setTitle("选择").setNegativeButton("取消", null).show();
		// Makes the menu adapter redraw its items after the dialog is shown.
		adapter.notifyDataSetInvalidated();
	}
	
	/**
	 * 显示设置地址点菜单对话框
	 * @param poi 地址点
	 */
	private void showOwnedItemMenuDialog(final MPoi poi) {
		final ArrayList<ViewUtils.ImageWithText> menuList = new ArrayList<ViewUtils.ImageWithText>();
		String[] menuTexts = this.getResources().getStringArray(R.array.menu_default);
		menuList.add(new ViewUtils.ImageWithText(R.drawable.menu_icon_showlocation, menuTexts[8]));
		menuList.add(new ViewUtils.ImageWithText(R.drawable.menu_icon_qrcode, menuTexts[6]));
		menuList.add(new ViewUtils.ImageWithText(R.drawable.menu_icon_info, menuTexts[0]));
		menuList.add(new ViewUtils.ImageWithText(R.drawable.menu_icon_share, menuTexts[4]));
		menuList.add(new ViewUtils.ImageWithText(R.drawable.menu_icon_edit, menuTexts[1]));
		menuList.add(new ViewUtils.ImageWithText(R.drawable.menu_icon_delete, menuTexts[2]));
		if(poi.getHasPhotos()){
			menuList.add(new ViewUtils.ImageWithText(R.drawable.menu_icon_poi_img, menuTexts[7]));
		}
		if(poi.isCategory())
			menuList.add(new ViewUtils.ImageWithText(R.drawable.menu_icon_addpoi, "添加地址点"));

		BaseAdapter mBaseAdapter = new ViewUtils.WithImageMenuAdapter(menuList, mActivity);
		new AlertDialog.Builder(mActivity).setAdapter(mBaseAdapter, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				switch (which) {
				case 0: // 定位
					startMapActivity(poi, 0);
					break;
				case 1: // 二维码
					showPoiQrCodeDialog(poi);
					break;
				case 2: // 详细信息
					mController.showPoiDialog(poi);
					break;
				case 3:// 分享
					mCurrentPoi = poi;
					mController.showPoiShareMenuDialog(poi);
					break;
				case 4:// 编辑
					mController.editPoiDialog(poi);
					break;
				case 5: // 删除
					mController.deletePoiDialog(poi, mOwnedLazyAdapter);
					break;
				case 6:// 照片
					if(poi.getHasPhotos()){
						ViewUtils.startPhotoShowActivity(mActivity, poi);
					}else{
						mController.addPoiDialog(poi.getPoiId());
					}
					break;
				case 7:// 添加子项
					mController.addPoiDialog(poi.getPoiId());
					break;
				default:
					break;
				}
			}
		}).setNegativeButton("取消", null).setTitle("选择").show();
	}
	
	/**
	 * 显示二维码对话框
	 * @param poi
	 */
	public void showPoiQrCodeDialog(MPoi poi) {
		// Categories and single points use different short-URL types; the id, creator and name
		// complete the QR code content.
		ShortUrlType shortUrlType = poi.isCategory() ? ShortUrlType.PoiCategory : ShortUrlType.PoiLocation; 
		ZXingHelper.showQrCodeDialog(mActivity, shortUrlType, poi.getPoiId(), poi.getCreatorId(), poi.getPoiName());
	}
	
	/**
	 * 弹出地图窗口
	 * @param poi
	 * @param poiType 地址点类型 0:拥有的地址点;1:关注的地址点
	 */
	private void startMapActivity(MPoi poi, int poiType) {
		// An empty category has nothing to show on the map, so only a toast appears; otherwise the
		// point and its children are marked with the list type (0 owned, 1 followed) before the
		// map opens.
		if (poi.isCategory() && (poi.getPoiList() == null || poi.getPoiList().isEmpty())) {
			Toast.makeText(mActivity, "地址点分类下无地址点", Toast.LENGTH_SHORT).show();
			return;
		}
		
		poi.setPoiType(poiType);
		if (poi.getPoiList() != null) {
			for (MPoi item : poi.getPoiList()) {
				item.setPoiType(poiType);
			}
		}
		
		ActivityHelper.startPoiMapAcvity(mActivity, poi);
	}
	
	/**
	 * 展开或收缩分类下的地址点
	 * @param lazyAdapter
	 * @param poiId
	 */
	private void togglePoiCategory(final LazyListAdapter<MPoi> lazyAdapter, int poiId) {
		// Finds the category by id in the adapter's own data list, flips isOpen, and inserts its
		// children right after it or removes them; for example [A(2 children), B] opens to [A, a1,
		// a2, B] and closes back to [A, B].
		List<MPoi> dataList = lazyAdapter.getListAdapter().getDataList();
		if (dataList == null || dataList.isEmpty())
			return;

		for (int i = 0; i < dataList.size(); i++) {
			MPoi poi = dataList.get(i);
			if (poi.getPoiId() == poiId) {
				boolean isOpen = poi.getIsOpen() ? false : true;
				poi.setIsOpen(isOpen);
				List<MPoi> poiList = poi.getPoiList();

				if (poiList != null && !poiList.isEmpty()) {
					if(isOpen){
						dataList.addAll(i + 1, poiList);
					} 
					else {
						for (MPoi subPoi : poiList) {
							dataList.remove(subPoi);
						}
					}
				}

				// The list is changed in place, so the adapter must be told in order to redraw.
				lazyAdapter.notifyDataSetChanged();
				break;
			}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Passes the result to WeiboUtils together with the stored action, SSO handler, current
		// point and controller, so a pending authorisation and share can complete.
		super.onActivityResult(requestCode, resultCode, data);
		//微博授权处理
		WeiboUtils.weiboLoginResult4Poi(this, mWeiBoAction, mSsoHandler, requestCode, resultCode, data, mCurrentPoi, mController);
	}

	/**
	 * Point last chosen for sharing from either menu; it is read only by onActivityResult.
	 */
	private MPoi mCurrentPoi;
}
