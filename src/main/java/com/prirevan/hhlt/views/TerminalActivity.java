/*
 * Shows the signed-in user's terminals in three lists: owned devices (mode 0), devices the user
 * follows (mode 1) and devices following the user (mode 2). onCreate fills two GPS cache pools
 * from the local database, reads the list versions from the launching intent and starts one load
 * per list. It also registers a receiver that reloads a single list when told to. loadDevicesAsync
 * reads rows from the database when the stored version matches and from the REST service
 * otherwise, binds them through setListItemView, and geocodes devices that have no address yet.
 * The cache pools hold the GPS info seen before the last remote load, so setDeviceIcon can mark
 * icons whose location times changed. Each row's menu leads to share, history, delete
 * (DeviceManageTask) and concern-period editing, which runs through selectTime and onCreateDialog.
 */
package com.prirevan.hhlt.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.prirevan.hhlt.R;
import com.prirevan.hhlt.common.ActivityHelper;
import com.prirevan.hhlt.common.BroadcastManager;
import com.prirevan.hhlt.common.ImageUtil;
import com.prirevan.hhlt.common.JsonHelper;
import com.prirevan.hhlt.common.ListViewAdapter;
import com.prirevan.hhlt.common.ListViewLoadTask;
import com.prirevan.hhlt.common.MapHelper;
import com.prirevan.hhlt.common.MyListView;
import com.prirevan.hhlt.common.ResourceUtils;
import com.prirevan.hhlt.common.RestGetAnswerTask;
import com.prirevan.hhlt.common.RestHelper;
import com.prirevan.hhlt.common.TimeUtils;
import com.prirevan.hhlt.common.UtilTools;
import com.prirevan.hhlt.common.ViewUtils;
import com.prirevan.hhlt.common.net.RemoteDataHelper;
import com.prirevan.hhlt.controllers.TerminalController;
import com.prirevan.hhlt.data.DBHelper;
import com.prirevan.hhlt.data.GlobalPreferences;
import com.prirevan.hhlt.data.MessageType;
import com.prirevan.hhlt.data.SendAction;
import com.prirevan.hhlt.data.ShareSecurityLevel;
import com.prirevan.hhlt.data.TerminalShareTimeType;
import com.prirevan.hhlt.data.TerminalType;
import com.prirevan.hhlt.data.UploadType;
import com.prirevan.hhlt.data.UserHelper;
import com.prirevan.hhlt.models.MDevice;
import com.prirevan.hhlt.models.MGpsInfo;
import com.prirevan.hhlt.models.MUser;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class TerminalActivity extends BaseActivity{
	/**
	 * Dialog ids passed to showDialog by selectTime; onCreateDialog uses them to decide which text
	 * view and which value the date picker fills.
	 */
	private final static int STARTIME = 0; 
	private final static int ENDTIME = 1; 
	/**
	 * The receiver in onCreate filters on exactly this action, so senders of reload requests must
	 * put this canonical class name into the intent action.
	 */
	public static final String BROADCAST_ACTION = TerminalActivity.class.getCanonicalName();
	private Activity mActivity;
	private SharedPreferences mSharedPreferences;
	private TextView mTxtOwnedTips;
	private TextView mTxtConcerningTips; 
	private TextView mTxtConcernedTips;
	private MyListView mListViewOwned;
	private MyListView mListViewConcerning;
	private MyListView mListViewConcerned;
	private ListViewLoadTask<MDevice> mOwnedLoadTask;
	private ListViewLoadTask<MDevice> mConcerningLoadTask;
	private ListViewLoadTask<MDevice> mConcernedLoadTask;
	/**
	 * Read once in onCreate and then appended to every list URL, and set as the owner of devices
	 * added from the dialogs.
	 */
	private int mMyUserId;
	/**
	 * List versions, one per mode. loadDevicesAsync compares each with UserHelper.getDeviceVersion
	 * to choose cache or network, and stores it with freshly downloaded rows. They start from the
	 * intent extras and are overwritten by broadcast extras.
	 */
	private int mVersionOwned = 0;
	private int mVersionConcerning = 0;
	private int mVersionConcerned = 0;
	/**
	 * GPS info keyed by terminal id, holding what the database had before the latest remote load.
	 * Only modes 0 and 1 have a pool, so followed-by (mode 2) rows never get an update mark.
	 */
	private SparseArray<MGpsInfo> mCachePoolOwned = new SparseArray<MGpsInfo>();
	private SparseArray<MGpsInfo> mCachePoolConcerning = new SparseArray<MGpsInfo>();
	/**
	 * Kept so that a second tap on the confirm button is refused while an earlier add-phone task
	 * is still running.
	 */
	private TerminalController.MobileDeviceAddTask mMobileDeviceAddtask; 
	private TerminalController mController;
	private BroadcastReceiver mBroadcastReceiver;
	/**
	 * A single helper shared by the load, add and delete tasks; it is built during field
	 * initialisation, with the activity passed in.
	 */
	private RestHelper mRestHelper = new RestHelper(this);
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        baseSetContentView(R.layout.terminal, "\u5b9a\u4f4d\u5668", R.drawable.terminal_toptitle);
        mActivity = this; 
        mController = new TerminalController(mActivity);
        // getUserId is called directly on the returned user, so a user record must already exist
        // when this screen is created.
        mMyUserId = UserHelper.getUserInfo(this).getUserId();
        // init must run before the loads below: loadDevicesAsync reads the list views that init
        // assigns, and with a null list view it starts no task at all.
        init();
        // Depends on mSharedPreferences, which init assigns, so this call cannot move above init.
        iKownTerminalVersion();
        MainActivity.FLAG_SOUND_NOTIFY_DEVICE = false;
        // The pools are seeded from the same rows a cache load will display, so those rows compare
        // equal to their own pool entry and show no update mark until a remote load changes them.
        List<MDevice> ownedDevices = DBHelper.getInstance(mActivity).getDevices(0);
        for(MDevice item : ownedDevices){
        	mCachePoolOwned.put(item.getTerminalId(), item.getGpsInfo());
        }
        List<MDevice> concerningDevices = DBHelper.getInstance(mActivity).getDevices(1);
        for(MDevice item : concerningDevices){
        	mCachePoolConcerning.put(item.getTerminalId(), item.getGpsInfo());
        }
        // A missing extra gives version 0. Loading then falls back to the network unless the
        // stored version is also 0.
        mVersionOwned = getIntent().getIntExtra("OwnedVersion", 0);
        mVersionConcerning = getIntent().getIntExtra("ConcerningVersion", 0);
        mVersionConcerned = getIntent().getIntExtra("ConcernedVersion", 0);
        // The first loads are neither silent nor forced, so each list may be served from the
        // database.
        loadDevicesAsync(0, false, false);
        loadDevicesAsync(1, false, false); 
        loadDevicesAsync(2, false, false);
		mBroadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				try {
					// Only broadcasts flagged with IsLogin cause a reload; any other broadcast on
					// this action is ignored.
					boolean isLogin = intent.getBooleanExtra("IsLogin", false);
					if (isLogin) {
						// A missing TerminalModeType gives -1, which falls through the switch in
						// loadDevicesAsync with a null list view, so nothing is loaded.
						int terminalModeType = intent.getIntExtra("TerminalModeType", -1);
						if(intent.hasExtra("OwnedVersion")){
							mVersionOwned = intent.getIntExtra("OwnedVersion", 0);
						}
						if(intent.hasExtra("ConcerningVersion")){
							mVersionConcerning = intent.getIntExtra("ConcerningVersion", 0);
						}
						if(intent.hasExtra("ConcernedVersion")){
							mVersionConcerned = intent.getIntExtra("ConcernedVersion", 0);
						}
						// Broadcast-driven reloads are silent and always go to the network, even
						// if the version did not change.
						loadDevicesAsync(terminalModeType, true , true); 
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		
		// Registered here and unregistered in onDestroy; the two calls must stay paired, or the
		// receiver leaks or unregistering throws.
		registerReceiver(mBroadcastReceiver, new IntentFilter(BROADCAST_ACTION));
    }
    
    @Override
    protected void onDestroy() {
    	unregisterReceiver(mBroadcastReceiver);
    	super.onDestroy();
    }
    
    /**
     * Reassigned by every selectTime call. The date listeners read these fields when they fire, so
     * a reused picker dialog still writes into the newest time-selection view.
     */
    private TextView mTxtCustomStartTime;
	private TextView mTxtCustomEndTime; 
	/**
	 * Empty means no date has been picked. selectTime resets both values, and its confirm handler
	 * refuses a custom span while either one is still empty.
	 */
	private String mStartTimeValue = "";
	private String mEndTimeValue = "";
	@Override 
    protected Dialog onCreateDialog(int id) { 
        Dialog dialog = null; 
        switch (id) { 
        case STARTIME: 
        	Calendar calendar1 = Calendar.getInstance();
        	DatePickerDialog.OnDateSetListener listener1 = new DatePickerDialog.OnDateSetListener() { 
                @Override 
                public void onDateSet(DatePicker dp, int year, int month, int dayOfMonth) { 
                	// DatePicker months are zero based, hence month + 1: a picked month index of 0
                	// is shown as 1.
                	mTxtCustomStartTime.setText(new StringBuilder().append(year).append("\u5e74").append(month + 1).append("\u6708").append(dayOfMonth).append("\u65e5").toString());
                	// Stored as year-month-day with hyphens and no zero padding; month index 0 and
                	// day 5 give a value ending in -1-5. TimeUtils.string2date parses this value
                	// later.
                	mStartTimeValue = new StringBuilder().append(year).append("-").append(month + 1).append("-").append(dayOfMonth).toString(); 
                } 
            };
            // The picker starts at the current date from Calendar.getInstance.
            dialog = new DatePickerDialog(this,listener1, calendar1.get(Calendar.YEAR), calendar1.get(Calendar.MONTH),calendar1.get(Calendar.DAY_OF_MONTH)); 
            
            break; 
        case ENDTIME: 
        	Calendar calendar = Calendar.getInstance();
        	DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() { 
                @Override 
                public void onDateSet(DatePicker dp, int year, int month, int dayOfMonth) { 
                	mTxtCustomEndTime.setText(new StringBuilder().append(year).append("\u5e74").append(month + 1).append("\u6708").append(dayOfMonth).append("\u65e5").toString()); 
                	mEndTimeValue = new StringBuilder().append(year).append("-").append(month + 1).append("-").append(dayOfMonth).toString(); 
                } 
            };
            dialog = new DatePickerDialog(this,listener, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),calendar.get(Calendar.DAY_OF_MONTH)); 
            
            break; 
        default:
        	break;
        } 
        // Unknown ids return null, so no dialog is shown for them.
        return dialog; 
    }

	private void init(){
		// Opened in private mode; iKownTerminalVersion writes its flag to this same file.
		mSharedPreferences = getSharedPreferences("global.preferences", Context.MODE_PRIVATE);
		
		AdapterView.OnItemClickListener listViewItemClickListener = new AdapterView.OnItemClickListener() { 
            @Override 
            public void onItemClick(AdapterView<?> listView, View itemView, int index, long id) { 
            	// The adapter is the ListViewAdapter that onExecuted installs, so getItem returns
            	// the MDevice bound at that position.
            	MDevice item = (MDevice)((Adapter)listView.getAdapter()).getItem(index);
            	//被关注的设备之外，点击后清除图标上的位置更新标记
            	if(item.getTerminalModeType() != 2){
            		// The holder is the tag that setListItemView attaches; passing false draws the
            		// plain icon without the update badge.
            		ListViewHolder holder = (ListViewHolder)itemView.getTag();
            		setDeviceIcon(item, holder.imgDeviceIcon, false);
            	}
            	showDeviceOnMap(item);
            } 
        };
        mListViewOwned = (MyListView)findViewById(R.id.ownedDevices);
        mListViewOwned.setOnItemClickListener(listViewItemClickListener);
        
        mListViewConcerning = (MyListView)findViewById(R.id.concerningDevices); 
        mListViewConcerning.setOnItemClickListener(listViewItemClickListener);
        
        mListViewConcerned = (MyListView)findViewById(R.id.concernedDevices); 
        mListViewConcerned.setOnItemClickListener(listViewItemClickListener);
        mTxtOwnedTips = (TextView)findViewById(R.id.owen_terminal_amount);
        // Each list shows its tips text view in place of the rows whenever it has no data.
        mListViewOwned.setEmptyView(mTxtOwnedTips);
        mTxtConcerningTips = (TextView)findViewById(R.id.att_terminal_amount);
        mListViewConcerning.setEmptyView(mTxtConcerningTips);
        mTxtConcernedTips = (TextView)findViewById(R.id.atted_terminal_amount);
        mListViewConcerned.setEmptyView(mTxtConcernedTips);
        
		findViewById(R.id.btn_add).setOnClickListener(new View.OnClickListener(){ 
            @Override 
            public void onClick(View v) { 
            	if(UserHelper.checkLogin(mActivity)){
	    			// A user whose mobile id is above zero goes straight to the locator form;
	    			// otherwise the add-phone form is shown.
	    			if(UserHelper.getUserInfo(mActivity).getMobileId() > 0){
	    				showDeviceBindDialog();
	    			}
	    			else{
	    				showMobileDeviceAddDialog();
	    			}
    			}
            } 
        }); 
		findViewById(R.id.btn_addatt).setOnClickListener(new View.OnClickListener(){ 
            @Override 
            public void onClick(View v) { 
            	if(UserHelper.checkLogin(mActivity)){
            		Intent i= new Intent(mActivity, DeviceConcernTabActivity.class);
            		// The TabIntent extra asks DeviceConcernTabActivity for its SearchTab.
            		i.putExtra("TabIntent", "SearchTab");
            		startActivity(i);
            	}
            } 
        });
		
		final TextView txtTitleOwned = (TextView)findViewById(R.id.txt_myTerminal); 
		txtTitleOwned.setOnClickListener(new View.OnClickListener(){ 
			@Override
			public void onClick(View v) {
				ViewUtils.onViewToggleClick(mListViewOwned, v);
			}
		});
		final TextView txtTitleConcerning = (TextView)findViewById(R.id.txt_concerningTerminal); 
		txtTitleConcerning.setOnClickListener(new View.OnClickListener(){ 
			@Override
			public void onClick(View v) {
				ViewUtils.onViewToggleClick(mListViewConcerning, v);
			}
		});
		final TextView txtTitleConcerned = (TextView)findViewById(R.id.txt_conceredTerminal); 
		txtTitleConcerned.setOnClickListener(new View.OnClickListener(){ 
			@Override
			public void onClick(View v) {
				ViewUtils.onViewToggleClick(mListViewConcerned, v);
			}
		});
		findViewById(R.id.btn_refurbish_myterminal).setOnClickListener(new View.OnClickListener(){ 
            @Override 
            public void onClick(View v) { 
            	if(UserHelper.checkLogin(mActivity)){
            		// Manual refresh expands the section first, so its results are visible, then
            		// forces a non-silent network load for that single list.
            		ViewUtils.setTitleExpanded(txtTitleOwned);
            		loadDevicesAsync(0, false, true);
            	}
            } 
        });
		findViewById(R.id.btn_refurbish_concerningTerminal).setOnClickListener(new View.OnClickListener(){ 
            @Override 
            public void onClick(View v) { 
            	if(UserHelper.checkLogin(mActivity)){
            		ViewUtils.setTitleExpanded(txtTitleConcerning);
            		loadDevicesAsync(1, false, true);
            	}
            } 
        });
		findViewById(R.id.btn_refurbish_concernedTerminal).setOnClickListener(new View.OnClickListener(){ 
            @Override 
            public void onClick(View v) { 
            	if(UserHelper.checkLogin(mActivity)){
            		ViewUtils.setTitleExpanded(txtTitleConcerned);
            		loadDevicesAsync(2, false, true);
            	}
            } 
        });
	}
	
	/**
	 * Returns false when there is no GPS info or no pool entry for that terminal, so devices new
	 * since the last snapshot are never marked. Returns true when either timestamp string differs
	 * from the snapshot: with a cached upTime A and a new upTime B, the result is true even when
	 * lastTime matches.
	 */
	private synchronized boolean isLocationUpdated(MGpsInfo gpsInfo, SparseArray<MGpsInfo> cachePool){
		boolean result = false;
		if(gpsInfo == null){
			return result;
		}
		MGpsInfo oldGpsInfo = cachePool.get(gpsInfo.getTerminalId());
		if(oldGpsInfo == null){
			return result;
		}
		if(!oldGpsInfo.getLastTime().equals(gpsInfo.getLastTime()) 
		|| !oldGpsInfo.getUpTime().equals(gpsInfo.getUpTime())){
			result = true;
		}
		return result;
	}
	
	/**
	 * terminalModeType picks the list (0 owned, 1 following, 2 followers). silentLoad and
	 * forceLoadRemote are handed to ListViewLoadTask and decide the cache choice below.
	 */
	private synchronized void loadDevicesAsync(final int terminalModeType, boolean silentLoad,  boolean forceLoadRemote){
		ListView listView = null;
		int terminalVersion = 0;
		final StringBuilder sbServiceUrl = new StringBuilder();
		switch (terminalModeType) {
		case 0:
			// When ViewUtils.isAsyncTaskCompleted reports that the earlier task for this list is
			// not done, the call returns, so only one load per list runs at a time.
			if(!ViewUtils.isAsyncTaskCompleted(mOwnedLoadTask)){
				return;
			}
			listView = mListViewOwned;
			terminalVersion =  mVersionOwned;
			sbServiceUrl.append("TerminalService/GetOwnedTerminals/");
			break;
		case 1:
			if(!ViewUtils.isAsyncTaskCompleted(mConcerningLoadTask)){
				return;
			}
			listView = mListViewConcerning;
			terminalVersion = mVersionConcerning;
			sbServiceUrl.append("TerminalService/GetConcerningTerminals/");
			break;
		case 2:
			if(!ViewUtils.isAsyncTaskCompleted(mConcernedLoadTask)){
				return;
			}
			listView = mListViewConcerned;
			terminalVersion = mVersionConcerned;
			sbServiceUrl.append("TerminalService/GetConcernedTerminals/");
			break;
		default:
			break;
		}
		// The user id finishes the path; for user 15 the owned list is requested from
		// TerminalService/GetOwnedTerminals/15.
		sbServiceUrl.append(mMyUserId);
		// The cache is used only when the load is not forced and the list version equals the
		// stored device version. An intent version of 3 against a stored 3 reads the database; 4
		// against 3 goes to the network.
		boolean loadCache = !forceLoadRemote;
		if(loadCache){
			loadCache = terminalVersion == UserHelper.getDeviceVersion(mActivity, terminalModeType);
		}
		
		if(listView != null){
			// Copied into a final local so the anonymous task can pass it to db.addDevices, which
			// lets the next load with the same version read the database.
			final int deviceVersion = terminalVersion;
			ListViewLoadTask<MDevice> task = new ListViewLoadTask<MDevice>(listView, loadCache, silentLoad){ 
				@Override
				protected List<MDevice> onExcuting() {
					List<MDevice> result = new ArrayList<MDevice>();
					DBHelper db = DBHelper.getInstance(mActivity);
					// In the network branch an empty reply leaves the result empty and the
					// database untouched.
					if(super.getLoadCache()){
						result.addAll(db.getDevices(terminalModeType));
					}
					else{
						String jsonResult = mRestHelper.getRestGetResult(sbServiceUrl.toString());
						if(!UtilTools.isNullOrEmpty(jsonResult)){
							try {
								result.addAll(JsonHelper.parseList(jsonResult, MDevice.class));
								//远程网络下载设备数据，则保留与缓存数据对比信息
								if(terminalModeType != 2){
									List<MDevice> localData = db.getDevices(terminalModeType);
									// The pool is refilled from the database before the new rows
									// overwrite it. It then holds the previous locations, and the
									// freshly downloaded rows are compared against them when
									// bound.
									SparseArray<MGpsInfo> cachePool = (terminalModeType == 0) ? mCachePoolOwned : mCachePoolConcerning;
									cachePool.clear();
					            	for(MDevice item : localData){
					            		cachePool.put(item.getTerminalId(), item.getGpsInfo());
					            	}
								}
								// Runs only after parsing succeeds. A JSONException skips both
								// this save and the pool refresh above, and an empty list is
								// returned.
								db.addDevices(result, terminalModeType, deviceVersion);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
					return result;
				} 
				@Override
				protected void onExecuted(List<MDevice> result) {
					// Rows are built by setListItemView, which reuses convertView when one is
					// given.
					final ListViewAdapter<MDevice> adapter = new ListViewAdapter<MDevice>(result) {
						@Override
						public View getView(int position, View convertView, ViewGroup parent) {
							return setListItemView(convertView, getItem(position));
						}
					};
					super.getListView().setAdapter(adapter);
					
					// Only devices that have GPS info, a valid coordinate and no address yet are
					// geocoded and sent to the map list. Rows that already carry an address are
					// left out of both.
					ArrayList<MDevice> validDevices = new ArrayList<MDevice>();
					GeoPoint point;
					for(MDevice device : result){
						MGpsInfo gpsInfo = device.getGpsInfo();
						if(gpsInfo == null || !UtilTools.isNullOrEmpty(gpsInfo.getAddress()) 
								|| !MapHelper.isValidCoordinate(gpsInfo.getLat(), gpsInfo.getLng())){
							continue;
						}
						// WGS84 fixes are converted through MapHelper. Other fixes are scaled by
						// 1E6 into integer micro-degrees, so a latitude of 30.5 becomes 30500000.
						if(device.isWGS84Coordinate()){
							point = MapHelper.convertWgs84ToBaidu(gpsInfo.getLat(), gpsInfo.getLng());
				    	}
				    	else{
				    		point = new GeoPoint((int)(gpsInfo.getLat() * 1E6), (int)(gpsInfo.getLng() * 1E6));
				    	}
						// Each device gets its own geocoding task, which refreshes this adapter
						// when its address arrives.
						parseDeviceAddressAsync(adapter, device, point);
						validDevices.add(device);
					}
					//同步地图设备列表
					BroadcastManager.syncMapDeviceList(mActivity, validDevices);
				} 
			};
			
			// The task is stored before it executes, so the guard at the top of the next call sees
			// it as running.
			switch (terminalModeType) {
			case 0:
				mOwnedLoadTask = task;
				break;
			case 1:
				mConcerningLoadTask = task;
				break;
			case 2:
				mConcernedLoadTask = task;
				break;
			default:
				break;
			}
			task.execute();
		}
	}
	
	private void iKownTerminalVersion(){
		// commit writes the flag synchronously; the flag is set to true every time the screen is
		// created.
		mSharedPreferences.edit().putBoolean("IKownTerminalVersionCode", true).commit();
	}
	
	/**
	 * Standard holder pattern: views are looked up once per inflated row and cached in the tag.
	 * Every field is then rewritten on each bind, because recycled rows still show the previous
	 * device's state.
	 */
	private synchronized View setListItemView(View convertView, final MDevice device){
		ListViewHolder holder;
		if(convertView == null){
			convertView = LayoutInflater.from(mActivity).inflate(R.layout.terminal_item, null);
			holder = new ListViewHolder();
			holder.btnMenu = (Button)convertView.findViewById(R.id.menu);
			holder.imgBatteryIcon = (ImageView)convertView.findViewById(R.id.terminal_ele);
			holder.imgDeviceIcon = (ImageView)convertView.findViewById(R.id.terminalIcon);
			holder.txtAddress = (TextView)convertView.findViewById(R.id.lastaddr);
			holder.txtDeviceName = (TextView)convertView.findViewById(R.id.nickName);
			holder.txtLastTime = (TextView)convertView.findViewById(R.id.lasttime);
			holder.txtState = (TextView)convertView.findViewById(R.id.state);
			holder.txtUserName = (TextView)convertView.findViewById(R.id.txtUserNickname);
			convertView.setTag(holder);
		}
		else{
			holder = (ListViewHolder)convertView.getTag();
		}
		final MGpsInfo gpsInfo = device.getGpsInfo();
		setDeviceIcon(device, holder.imgDeviceIcon, true);
		// Devices whose terminal id is not positive get a fixed label instead of their nickname.
		if(device.getTerminalId() > 0){
			holder.txtDeviceName.setText(device.getNickName());
		}
		else{
			holder.txtDeviceName.setText("\u6211\u7684\u624b\u673a");
		}
		// Owned devices show their share-level icon and a follower count with only the digits in
		// red. A count of 12 colours the first 2 characters.
		if(device.getTerminalModeType() == 0) {
			showShareLevelImage(device.getShareLevel(), holder.txtDeviceName);
			SpannableString txtConcern = new SpannableString(String.valueOf(device.getTerminalConcernNum()) + "\u4eba\u5173\u6ce8");
	    	txtConcern.setSpan(new ForegroundColorSpan(Color.RED), 0, String.valueOf(device.getTerminalConcernNum()).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			holder.txtUserName.setText(txtConcern);
			holder.imgDeviceIcon.setOnClickListener(new View.OnClickListener(){ 
				@Override
				public void onClick(View v) {
					ActivityHelper.startDeviceConcernersActivity(mActivity, device);
				}
			});
		}
		else{
			holder.txtUserName.setText(device.getUserNickName());
		}
		// The battery icon appears only for portable locators in modes 0 and 1; the state label
		// appears for every device in those two modes and never in mode 2.
		if(device.getTerminalModeType() == 0 
		|| device.getTerminalModeType() == 1){				
			if(device.getTerminalType() == TerminalType.PortableLocator.ordinal()){
				holder.imgBatteryIcon.setVisibility(View.VISIBLE);
			}
			else{
				holder.imgBatteryIcon.setVisibility(View.GONE);
			}
			holder.txtState.setVisibility(View.VISIBLE);
		}
		else{
			holder.imgBatteryIcon.setVisibility(View.GONE);
			holder.txtState.setVisibility(View.GONE);
		}
		// The state label is shown in brackets, unless the state name equals one fixed text, in
		// which case it is hidden.
		if(holder.txtState.getVisibility() == View.VISIBLE){
			String stateText = MGpsInfo.getOnlineStateName(device.getLastState(), device.getOnline());
			if(stateText.equals("\u672a\u4e0a\u4f20")){
				holder.txtState.setVisibility(View.GONE);
			}
			else{
				holder.txtState.setText("[" + stateText + "]");
			}
		}
		if(holder.imgBatteryIcon.getVisibility() == View.VISIBLE){
			int batteryLevel = 0;
			// A battery level of -1, or missing GPS info, is drawn as level 0.
			if(gpsInfo != null && gpsInfo.getBatteryLevel() != -1){
				batteryLevel = gpsInfo.getBatteryLevel();
			}
			int batteryResId = ResourceUtils.getBatteryIconResId(batteryLevel);
			// Offline devices get the same battery icon in greyscale instead of the normal
			// colours.
			if(device.getOnline()){
				holder.imgBatteryIcon.setImageResource(batteryResId);
			}
			else{
				Drawable imgBattery = getResources().getDrawable(batteryResId);
				ImageUtil.setGreyscaleEffect(imgBattery);
				holder.imgBatteryIcon.setImageDrawable(imgBattery);
			}
		}
		String prefix = "\u4e0a\u4f20\u5b9a\u4f4d\uff1a";
		if(gpsInfo != null){
			String upTime = gpsInfo.getUpTime();
			// With no upload time, the row shows the empty-value string, clears the state label
			// and shows a fixed address text.
			if(UtilTools.isNullOrEmpty(upTime)){
				holder.txtLastTime.setText(prefix + getString(R.string.common_empty));
				holder.txtState.setText("");
				holder.txtAddress.setText("\u4f4d\u7f6e\uff1a\u65e0\u6570\u636e");
			}
			else{
				holder.txtLastTime.setText(prefix + ViewUtils.getFormatDateTime(upTime));
				String address = gpsInfo.getAddress();
				if(!UtilTools.isNullOrEmpty(address)){
					// Owned devices label the address with the previous state name; all other
					// modes use the current state.
					if(device.getTerminalModeType() != 0){
						holder.txtAddress.setText("[" + MGpsInfo.getStateName(gpsInfo.getState()) + "]" + address);
					}
					else{
						holder.txtAddress.setText("[" + MGpsInfo.getPrevStateName(gpsInfo.getPrevState()) + "]" + address);
					}
					
				}
				else{
					holder.txtAddress.setText("");
				}
			}
		}
		else{
			holder.txtLastTime.setText(prefix + getString(R.string.common_empty));
		}
		
		// Rebound on every bind because a recycled button must open the menu for the device now in
		// the row.
		holder.btnMenu.setOnClickListener(new View.OnClickListener() { 
            @Override 
            public void onClick(View v) { 
            	showListItemMenuDialog(device);
            } 
        });
		return convertView;
	}
	
	/**
	 * Mode 0 draws the terminal's own icon, with a badge in the top-right corner added by
	 * ImageUtil when the location changed. Mode 1 passes the change flag on to setUserAvatar. Mode
	 * 2 always draws the avatar without a flag. With checkUpdate false no comparison is made.
	 */
	private synchronized void setDeviceIcon(MDevice device, final ImageView imgAvatar, boolean checkUpdate){
		boolean isUpdate = false;
		switch (device.getTerminalModeType()) {
		case 0:
			int resId = ResourceUtils.getTerminalIconResId(device.getTerminalIcon());
			if(checkUpdate){
				isUpdate = isLocationUpdated(device.getGpsInfo(), mCachePoolOwned);
				if(isUpdate){
		    		Drawable drawable = getResources().getDrawable(resId);
		    		imgAvatar.setImageBitmap(ImageUtil.genNewIconOnTopRight(mActivity, drawable, true));
				}
			}
			if(!isUpdate){
				imgAvatar.setImageResource(resId);
			}
			break;
		case 1:
			if(checkUpdate){
				isUpdate = isLocationUpdated(device.getGpsInfo(), mCachePoolConcerning);
			}
			ImageUtil.setUserAvatar(imgAvatar, device.getUserAvatar(), device.getIsCustomAvatar(), isUpdate);
			break;
		case 2:
			ImageUtil.setUserAvatar(imgAvatar, device.getUserAvatar(), device.getIsCustomAvatar(), false);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Looks up the address for the point in the background. On success with non-empty text it
	 * updates the in-memory GPS info, refreshes the list, saves the device and uploads the address
	 * with a fire-and-forget task. Any other result leaves the address empty, so the next load
	 * tries again.
	 */
	private synchronized void parseDeviceAddressAsync(final BaseAdapter adapter, final MDevice device, final GeoPoint point){
		AsyncTask<Void, Void, RemoteDataHelper.AddressResult> task = new AsyncTask<Void, Void, RemoteDataHelper.AddressResult>() {
			@Override
			protected RemoteDataHelper.AddressResult doInBackground(Void... params) {
				return RemoteDataHelper.getBMapGeoCoderAddress(mActivity, point);
			}
			
			@Override
			protected void onPostExecute(RemoteDataHelper.AddressResult result) {
				super.onPostExecute(result);
				if(result.ResultCode == 0 && !UtilTools.isNullOrEmpty(result.AddresInfo)){
					device.getGpsInfo().setAddress(result.AddresInfo);
					adapter.notifyDataSetChanged();
					DBHelper.getInstance(mActivity).updateDevice(device);
					//上传地址到服务器缓存
					String serviceUrl = "TerminalService/";
					// Owned devices are updated by terminal id. Other modes are updated by the GPS
					// record's message id and table, and the address is URL-encoded into the path.
					if(device.getTerminalModeType() == 0){
						serviceUrl += "UpdateAddress/" + device.getTerminalId()
								+ "/" + URLEncoder.encode(result.AddresInfo);
					}
					else{
						serviceUrl += "UpdateConcernAddress/" + device.getGpsInfo().getUpMessageId()
								+ "/" + device.getGpsInfo().getUpMessageTable()
								+ "/" + URLEncoder.encode(result.AddresInfo);
					}
					new RestGetAnswerTask(mActivity, serviceUrl).execute();
				}
			}
		};
		task.execute();
	}
	
	private void showDeviceBindDialog(){
		if(UserHelper.checkLogin(mActivity)){
			final MDevice device = new MDevice();
			device.setUserId(mMyUserId);
			// This default icon path stays unless the user picks another radio button.
			device.setTerminalIcon("Avatar/DeviceDefault.png");
			View dialogView = getLayoutInflater().inflate(R.layout.addterminal, null); 
			GridView gridView = (GridView)dialogView.findViewById(R.id.gridview);
			
			final EditText myTerminalCode = (EditText)dialogView.findViewById(R.id.txt_terminalCode);
			final EditText myterminalName = (EditText)dialogView.findViewById(R.id.txt_terminalName);
			
		
			final SimpleAdapter shareLevelAdapter = ViewUtils.getDeviceShareLevelAdatper(mActivity, true);
			gridView.setAdapter(shareLevelAdapter);
			// Index 1 is selected when the dialog opens.
			ViewUtils.changeButtonCheckState(shareLevelAdapter, 1, true);
	        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() { 
	            @Override 
	            public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
	            	for(int i = 0; i < parent.getCount(); i++){
	            		ViewUtils.changeButtonCheckState(shareLevelAdapter, i, false);
	            	}
	            	// All cells are cleared first. Tapping position 3 selects the cell at
	            	// FullPublic's ordinal; any other position selects itself.
	            	if(position == 3){
	            		ViewUtils.changeButtonCheckState(shareLevelAdapter, ShareSecurityLevel.FullPublic.ordinal(), true);
	            	}
	            	else{
	            		ViewUtils.changeButtonCheckState(shareLevelAdapter, position, true);
	            	}
	            	
	            }
	        });
	        //设置设备图标
	        RadioGroup rdAvatar = (RadioGroup)dialogView.findViewById(R.id.rgDeviceAvatar);
	        ((RadioButton)rdAvatar.getChildAt(0)).setChecked(true);
	        rdAvatar.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() { 
				@Override
	            public void onCheckedChanged(RadioGroup group, int checkedId) {
	            	// Each avatar radio button carries its icon path in its tag, and that path
	            	// becomes the device's icon.
	            	device.setTerminalIcon(group.findViewById(checkedId).getTag().toString());
	            }
	        });
	        new AlertDialog.Builder(this) 
	            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){ 
	                @Override 
	                public void onClick(DialogInterface dialog, int which) { 
		        		// The AlertDialog button dismisses the dialog regardless, so a failed
		        		// check shows a toast and the user must reopen the form.
		        		if(TextUtils.isEmpty(myTerminalCode.getText())) {
		        			ViewUtils.toastShowShort(mActivity, "\u8bbe\u5907\u6807\u8bc6\u7801\u5fc5\u586b");
		        		}
		        		else if(TextUtils.isEmpty(myterminalName.getText())) {
		        			ViewUtils.toastShowShort(mActivity, "\u8bbe\u5907\u540d\u79f0\u5fc5\u586b");
		        		}
	                	else{
	                		device.setNickName(myterminalName.getText().toString());
	                		device.setTerminalCode(myTerminalCode.getText().toString());
	            			// The checked grid index is turned back into a share level through
	            			// ShareSecurityLevel.getById.
	            			device.setShareLevel(ShareSecurityLevel.getById(ActivityHelper.getSelectedRadioButtonIndex(shareLevelAdapter)));
	            			device.setUserId(mMyUserId);
	            			
	            			AsyncTask<Void, Void, Integer> task = new AsyncTask<Void, Void, Integer>(){
	            				private ProgressDialog progressDialog;
	        					@Override
	        					protected void onPreExecute() {
	        						super.onPreExecute();
	        						progressDialog = ProgressDialog.show(mActivity, null, "\u6b63\u5728\u6dfb\u52a0\u5b9a\u4f4d\u5668\u2026", true, true); 
	        					}
	
	        					@Override
	        					protected Integer doInBackground(Void... params) {
	        						int result = 0;
	        						try {
	        							String jsonResult = mRestHelper.getRestPostResult("TerminalService/AddTerminal", device);
	        			    			if(!UtilTools.isNullOrEmpty(jsonResult)){
	        			    				// The server answers with a bare integer. A blank
	        			    				// reply or a parse error leaves result at 0.
	        			    				result = Integer.parseInt(jsonResult);
	        			    			}
	        						} catch (Exception e) {
	        							e.printStackTrace();
	        						}
	        						return result;
	        					}
	        					
	        					@Override
	        					protected void onPostExecute(Integer result) {
	        						super.onPostExecute(result);
	        						if(progressDialog != null){
	        							progressDialog.dismiss();
	        						}
	        						String temp = "";
	        	            		// Each known code maps to its own message. Only 1 also asks
	        	            		// BroadcastManager to resync the owned list.
	        	            		switch (result) {
									case -2:
										temp = "\u8bbe\u5907\u6807\u8bc6\u7801\u5df2\u88ab\u4f7f\u7528";
										break;
									case -1:
										temp = "\u7528\u6237\u4fe1\u606f\u4e0d\u5bf9";
										break;
									case 0:
										temp = "\u66f4\u65b0\u8bbe\u5907\u6807\u8bc6\u7801\u6210\u529f";
										break;
									case 1:
										temp = "\u6dfb\u52a0\u8bbe\u5907\u6210\u529f";
										//远程更新设备列表
										BroadcastManager.syncDeviceList(mActivity, 0);
										break;
									default:
										break;
									}
	        	            		ViewUtils.toastShowShort(mActivity, temp);
	        					}
	            			};
	            			task.execute();
	                		
	                	}
	                } 
	            }) 
	            .setNegativeButton(android.R.string.cancel, null) 
	            .setTitle("\u6dfb\u52a0\u5b9a\u4f4d\u5668")
	            .setView(dialogView)
	            .show();
		}
	}
	
	private void showDeviceConcernCancelDialog(final MDevice device){
		if(UserHelper.checkLogin(mActivity)){
			String title = "\u4f60\u786e\u5b9a\u8981\u5220\u9664\u5417\uff1f";
			if(device.getTerminalModeType() != 0){
				title = "\u4f60\u786e\u5b9a\u8981\u53d6\u6d88\u5173\u6ce8\u5417";
			}
	        new AlertDialog.Builder(this).setTitle(title).setPositiveButton("\u786e\u5b9a", new DialogInterface.OnClickListener() { 
	            @Override
	            public void onClick(DialogInterface dialog, int which) {
	            	// Positional arguments for DeviceManageTask: id, mode, action, type, code,
	            	// nickname. The task reads them by index, so the order must not change.
	            	String [] prams = new String[]{String.valueOf(device.getTerminalId()), 
							String.valueOf(device.getTerminalModeType()), 
							"Delete", 
							String.valueOf(device.getTerminalType()), 
							device.getTerminalCode(), device.getNickName()
					};
					DeviceManageTask task = new DeviceManageTask();
					task.execute(prams);
	            } 
	        }).setNegativeButton("\u53d6\u6d88", null).show(); 
		}
	}
	
	/**
	 * Handles only the Delete action. Owned non-phone devices are removed through a JSON post,
	 * owned phones are refused with -4, and followed or follower links are removed through a GET
	 * carrying the terminal id and user id. Afterwards the affected list is always reloaded from
	 * the network.
	 */
	private class DeviceManageTask extends AsyncTask<String,Void,Integer>{
		private ProgressDialog mProgressDialog;
		/**
		 * Set in doInBackground and read in onPostExecute. AsyncTask runs the two in order and
		 * makes the background writes visible on the UI thread.
		 */
		private String terminalType="";
		private int terminalModeType = 0;
		@Override
		protected Integer doInBackground(String... params) {
			int result = 0;
			int terminalId = Integer.parseInt(params[0].toString());
			terminalModeType = Integer.parseInt(params[1].toString());
			String action = params[2].toString();
			terminalType=params[3].toString();
			if(action.equals("Delete")){
				MDevice device = new MDevice();
				device.setTerminalId(terminalId);
				device.setUserId(UserHelper.getUserInfo(mActivity).getUserId());
				device.setTerminalCode(params[4]);
				device.setNickName(params[5]);
				if(terminalModeType == 0){
					if(Integer.parseInt(terminalType) != TerminalType.Mobile.ordinal()){
						try {							
							// The body carries the user's nickname and password together with the
							// terminal code, nickname and id.
							JSONObject param = new JSONObject();
							MUser user = UserHelper.getUserInfo(mActivity);
				            param.put("UserNickName", user.getUserNickName());
				            param.put("UserPassword", user.getUserPassword());
				            param.put("TerminalCode", device.getTerminalCode());
				            param.put("NickName", device.getNickName());
				            param.put("TerminalId", device.getTerminalId());
							String jsonResult = mRestHelper.getRestPostResult("TerminalService/DeleteTerminal", param.toString().getBytes());
							if(!UtilTools.isNullOrEmpty(jsonResult)){
								result=Integer.parseInt(jsonResult);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					else{
						//本手机设备不能删除
						result=-4;
					}
				}
				else{
					String jsonResult = mRestHelper.getRestGetResult("TerminalService/DeleteConcerning/" 
						+ device.getTerminalId() + "/" + device.getUserId());
					if(!UtilTools.isNullOrEmpty(jsonResult)){
						try {
							// A reply that is not a number counts as 0, the failure case.
							result=Integer.parseInt(jsonResult);
						} catch (NumberFormatException e) {
							result = 0;
						}
					}
				}
			}
			return result;
		}
		@Override 
        protected void onPreExecute() { 
			mProgressDialog = ProgressDialog.show(mActivity, "", "\u6b63\u5728\u6267\u884c\u2026", true, true);
        } 
		@Override
		protected void onPostExecute(Integer result) {
			if(mProgressDialog != null){
				mProgressDialog.dismiss();
			}
			// Any positive code is success, with the message depending on the mode. -4 has its own
			// message. Everything else, including 0, shows the generic failure toast.
			if(result>0){
				if(terminalModeType == 0){
					Toast.makeText(mActivity, "\u5220\u9664\u6210\u529f", Toast.LENGTH_SHORT).show();	
				}
				else{
					Toast.makeText(mActivity, "\u53d6\u6d88\u5173\u6ce8\u6210\u529f", Toast.LENGTH_SHORT).show();
				}
			}
			else if(result == -4){
				Toast.makeText(mActivity, "\u4e0d\u80fd\u5220\u9664\u672c\u624b\u673a\u8bbe\u5907", Toast.LENGTH_SHORT).show();
			}
			else{
				Toast.makeText(mActivity, "\u64cd\u4f5c\u5931\u8d25\uff0c\u8bf7\u5237\u65b0\u91cd\u8bd5", Toast.LENGTH_SHORT).show();
			}
			// Reloads even after a failure, so the list matches the server either way.
			loadDevicesAsync(terminalModeType, false, true);
		}
	}
	
	private static class ListViewHolder{
		TextView txtDeviceName;
		TextView txtUserName;
		ImageView imgBatteryIcon;
		ImageView imgDeviceIcon;
		Button btnMenu;
		TextView txtState;
		TextView txtLastTime;
		TextView txtAddress;
	}
	
	/**
	 * A device with a valid coordinate opens the map. The user's own phone without a fix offers to
	 * upload the current position. Every other device only shows a toast.
	 */
	private void showDeviceOnMap(final MDevice device){
		if(device == null){
			Toast.makeText(mActivity, "\u8bbe\u5907\u4e0d\u5b58\u5728", Toast.LENGTH_SHORT).show();
			return;
		}
		MGpsInfo gpsInfo = device.getGpsInfo();
		if(gpsInfo != null && MapHelper.isValidCoordinate(gpsInfo.getLat(), gpsInfo.getLng())){
			ActivityHelper.startDeviceMapActivity(mActivity, device);
		}
		//自己的手机没有定位数据时，提示上传当前位置
		else if(device.getTerminalModeType() == 0 
				&& device.getTerminalType() == TerminalType.Mobile.ordinal()){
			String message = "\u6ca1\u6709\u5b9a\u4f4d\u4fe1\u606f\uff0c\u65e0\u6cd5\u5b9a\u4f4d\uff0c\u4f60\u9700\u8981\u901a\u8fc7\u4e0a\u4f20\u4f4d\u7f6e\u548c\u597d\u53cb\u5206\u4eab\u4f4d\u7f6e\uff0c\u662f\u5426\u73b0\u5728\u4e0a\u4f20\uff1f";
			new AlertDialog.Builder(mActivity)
			.setPositiveButton("\u4e0a\u4f20\u5f53\u524d\u4f4d\u7f6e", new DialogInterface.OnClickListener() { 
	            @Override
	            public void onClick(DialogInterface dialog, int which) {
	            	Intent intent = new Intent(mActivity, UpMapActivity.class);
	            	intent.putExtra("Terminal", device);
	            	// The global upload type is set before UpMapActivity starts.
	            	GlobalPreferences.UPLOAD_TYPE = UploadType.GpsHelper;
	            	startActivity(intent);
	            } 
	        }).setNegativeButton("\u5173\u95ed", null).setTitle("\u63d0\u793a").setMessage(message).show();
			
		}
		else{
			Toast.makeText(this, getString(R.string.nolatlng), Toast.LENGTH_SHORT).show();
		}
	}
	/**
	 * Menu rows are built from string arrays in a fixed order, and the click handler below
	 * dispatches on the same positions; adding or reordering an entry means changing both places.
	 */
	private void showListItemMenuDialog(final MDevice device){
		ArrayList<ViewUtils.ImageWithText> menuList = new ArrayList<ViewUtils.ImageWithText>();
		switch (device.getTerminalModeType()) {
		case 0:
			String[] menuTexts = getResources().getStringArray(R.array.menu_ownedDevice);
			menuList.add(new ViewUtils.ImageWithText(R.drawable.menu_icon_share, menuTexts[0]));
			menuList.add(new ViewUtils.ImageWithText(R.drawable.menu_icon_history, menuTexts[1]));
			menuList.add(new ViewUtils.ImageWithText(R.drawable.menu_icon_track, menuTexts[2]));
			menuList.add(new ViewUtils.ImageWithText(R.drawable.menu_location_data, menuTexts[3]));
			menuList.add(new ViewUtils.ImageWithText(R.drawable.menu_icon_enclosure_control, menuTexts[4]));
			menuList.add(new ViewUtils.ImageWithText(R.drawable.menu_icon_follower, menuTexts[5]));
			menuList.add(new ViewUtils.ImageWithText(R.drawable.menu_icon_edit, menuTexts[6]));
			menuList.add(new ViewUtils.ImageWithText(R.drawable.menu_icon_delete, menuTexts[7]));
			break;
		case 1:
			menuTexts = getResources().getStringArray(R.array.menu_concerningDevice);
			menuList.add(new ViewUtils.ImageWithText(R.drawable.menu_icon_editdate, menuTexts[0]));
			menuList.add(new ViewUtils.ImageWithText(R.drawable.menu_icon_askrequestpoi, menuTexts[1]));
			menuList.add(new ViewUtils.ImageWithText(R.drawable.menu_icon_history, menuTexts[2]));
			menuList.add(new ViewUtils.ImageWithText(R.drawable.menu_location_data, menuTexts[3]));
			menuList.add(new ViewUtils.ImageWithText(R.drawable.menu_icon_enclosure_control, menuTexts[4]));
			menuList.add(new ViewUtils.ImageWithText(R.drawable.menu_icon_delete, menuTexts[5]));
			break;
		case 2:
			menuTexts = getResources().getStringArray(R.array.menu_concernedDevice);
			menuList.add(new ViewUtils.ImageWithText(R.drawable.menu_icon_refollower, menuTexts[0]));
			menuList.add(new ViewUtils.ImageWithText(R.drawable.menu_icon_delete, menuTexts[1]));
			break;
		default:
			break;
		}
		BaseAdapter adapter = new ViewUtils.WithImageMenuAdapter(menuList, mActivity);
		new AlertDialog.Builder(mActivity) 
        .setAdapter(adapter, new DialogInterface.OnClickListener() { 
            @Override
            public void onClick(DialogInterface dialog, int which) {
            	dialog.dismiss();
                switch (device.getTerminalModeType()) {
				case 0:
					switch (which) {
					case 0:
						shareTerminal(mActivity, device);
						break;
					case 1:
						mController.showHistoryTrackDialog(device, true);
						break;
					case 2:
						showTrackRecord(device);
						break;
					case 3:
						showLocationData(device);
						break;
					case 4:
						showEnclosureApps(mActivity, device);
						break;
					case 5:
						ActivityHelper.startDeviceConcernersActivity(mActivity, device);
						break;
					case 6:
						ActivityHelper.showDeviceEditDialog(mActivity, device);
						break;
					case 7:
						showDeviceConcernCancelDialog(device);
						break;
					default:
						break;
					}
					break;
				case 1:
					switch (which) {
					case 0:
						showConcernDialog(device);
						break;
					case 1:
						// The text comes from the sms_askfriend format, filled with the user's own
						// nickname.
						ViewUtils.sendSms(mActivity, String.format(getString(R.string.sms_askfriend), UserHelper.getUserInfo(mActivity).getUserNickName()));
						break;
					case 2:
						mController.showHistoryTrackDialog(device, false);
						break;
					case 3:
						showLocationData(device);
						break;
					case 4:
						showEnclosureApps(mActivity, device);
						break;
					case 5:
						showDeviceConcernCancelDialog(device);
						break;
					default:
						break;
					}
					break;
				case 2:
					switch (which) {
					case 0:
						showConcernDialog(device);
						break;
					case 1:
						showDeviceConcernCancelDialog(device);
						break;
					default:
						break;
					}
					break;
				default:
					break;
				}
            } 
        }) 
        .setNegativeButton(android.R.string.cancel, null) 
        .setTitle("\u9009\u62e9") 
        .show();
	}
	
	private void showLocationData(MDevice device){
		Intent intent = new Intent(mActivity, LocationDataActivity.class);
		intent.putExtra("Device", device);
    	startActivity(intent);
	}
	
	private void showMobileDeviceAddDialog(){
		final View view = LayoutInflater.from(mActivity).inflate(R.layout.addmobile, null);
		final EditText terminalName = (EditText) view.findViewById(R.id.txt_terminalName);
		// The name field is prefilled with the user's nickname followed by a fixed suffix.
		terminalName.setText(UserHelper.getUserInfo(mActivity).getUserNickName() + "\u7684\u624b\u673a");
    	new AlertDialog.Builder(mActivity)
        .setView(view)
        .setTitle("\u6dfb\u52a0\u624b\u673a")
        .setPositiveButton("\u786e\u5b9a", new DialogInterface.OnClickListener() { 
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (UtilTools.isNullOrEmpty(terminalName.getText().toString())) {
                	Toast.makeText(mActivity, "\u8bf7\u8f93\u5165\u4f60\u7684\u540d\u79f0", Toast.LENGTH_SHORT).show();
                } 
                else if (ViewUtils.isAsyncTaskCompleted(mActivity, mMobileDeviceAddtask, "\u6b63\u5728\u6dfb\u52a0\u624b\u673a\uff0c\u4e0d\u80fd\u91cd\u590d\u63d0\u4ea4")) {
        			CheckBox cbIsShare = (CheckBox)view.findViewById(R.id.chk_share);
        			MDevice device = new MDevice();
        			device.setNickName(terminalName.getText().toString());
        			device.setUserId(mMyUserId);
        			// The checkbox chooses between AllUser and OnlyMyself.
        			device.setShareLevel(cbIsShare.isChecked() ? ShareSecurityLevel.AllUser : ShareSecurityLevel.OnlyMyself);
        			// onExecuted is left empty, so this dialog refreshes nothing itself after the
        			// phone is added.
        			mMobileDeviceAddtask = new TerminalController.MobileDeviceAddTask(mActivity, device) { 
						@Override
						public void onExecuted(MDevice result) {
						}
                	};
        			mMobileDeviceAddtask.execute();
                }
            } 
        })
        .setNegativeButton("\u53d6\u6d88", null)
        .show();
	}
	
	/**
	 * Static and given an Activity, so other screens can open the share tabs for a device. The
	 * UploadType extra is added only for phone devices.
	 */
	public static final void shareTerminal(Activity activity, MDevice device){
		if(UserHelper.checkLogin(activity)){
	    	Intent intent = new Intent(activity,ShareDeviceTabActivity.class);
	    	intent.putExtra("TerminalId", device.getTerminalId());
	    	intent.putExtra("TerminalName", device.getNickName());
	    	intent.putExtra("ShareSecurityLevel", device.getShareLevel().getId());
	    	if(device.getTerminalType() == TerminalType.Mobile.ordinal()){
	    		intent.putExtra("UploadType", UploadType.GpsHelper.ordinal());
	    	}
	    	activity.startActivity(intent);
		}
	}

	public static final void showEnclosureApps(Activity activity, MDevice device){
		if(UserHelper.checkLogin(activity)){
	        Intent intent = new Intent(activity, EnclosureAppsActivity.class);
	    	intent.putExtra("Initiator", device);
	    	activity.startActivity(intent);
		}
	}
	
	/**
	 * Share levels outside the four cases keep resId 0, which removes any left icon from the name
	 * view.
	 */
	private void showShareLevelImage(ShareSecurityLevel shareLevel, TextView txtNickName){
		int resId = 0;
		switch (shareLevel) {
		case OnlyMyself:
			resId = R.drawable.onlymyself;
			break;
		case OnlyFriend:
			resId = R.drawable.onlyfriend;
			break;
		case AllUser:
			resId = R.drawable.alluser;
			break;
		case FullPublic:
			resId = R.drawable.fullpublic;
			break;
		default:
			break;
		}
		txtNickName.setCompoundDrawablesWithIntrinsicBounds(resId, 0, 0, 0);
	}
	private void showTrackRecord(MDevice device){
		if(UserHelper.checkLogin(mActivity)){
			Intent intent = new Intent(mActivity, TrackRecordActivity.class);
			intent.putExtra("Terminal", device);
			startActivity(intent);
		}
	}
	private void showConcernDialog(final MDevice terminal){
		if(UserHelper.checkLogin(this)){
			String messageInfo = terminal.getConcernTimeSpanString(); 
	        
	        new AlertDialog.Builder(this).setTitle("\u5173\u6ce8\u671f").setMessage(messageInfo) 
	        .setPositiveButton("\u4fee\u6539\u5173\u6ce8\u671f", new DialogInterface.OnClickListener() { 
	            @Override
	            public void onClick(DialogInterface dialog, int which) { 
	            	selectTime(terminal, SendAction.REPUT);
	            } 
	        })
	        .setNegativeButton("\u53d6\u6d88", null).show();
		}
	}
	private TerminalShareTimeType mTerminalShareTimeType; 
	/**
	 * Both date values are reset first, and Forever is preselected. A grid position maps straight
	 * to TerminalShareTimeType.values()[position], so the concern_time array must list entries in
	 * enum order.
	 */
	private void selectTime(final MDevice terminal, final SendAction sendAction){
		View view = LayoutInflater.from(this).inflate(R.layout.seltime, null);
		GridView mGridView = (GridView)view.findViewById(R.id.gridview);
		mStartTimeValue = ""; 
		mEndTimeValue = "";
		mTxtCustomStartTime = (TextView)view.findViewById(R.id.sel_starttime); 
		mTxtCustomStartTime.setOnClickListener(new View.OnClickListener(){ 
            @Override 
            public void onClick(View v) { 
            	showDialog(STARTIME); 
            } 
        }); 
		mTxtCustomEndTime = (TextView)view.findViewById(R.id.sel_endtime); 
		mTxtCustomEndTime.setOnClickListener(new View.OnClickListener(){ 
            @Override 
            public void onClick(View v) { 
            	showDialog(ENDTIME); 
            } 
        });
		final SimpleAdapter adapter = ViewUtils.getRadioButtonAdapter(R.drawable.btn_radio_off, getResources().getStringArray(R.array.concern_time), this);
		mGridView.setAdapter(adapter);
		mGridView.requestFocus();
		final LinearLayout costomTimePanel = (LinearLayout)view.findViewById(R.id.costomTimePanel);
		ViewUtils.changeButtonCheckState(adapter, TerminalShareTimeType.Forever.ordinal(), true);
		mTerminalShareTimeType = TerminalShareTimeType.Forever;
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() { 
            @Override 
            public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
            	for(int i = 0; i < parent.getCount(); i++){
            		ViewUtils.changeButtonCheckState(adapter, i, false);
            	}
            	ViewUtils.changeButtonCheckState(adapter, position, true);
            	mTerminalShareTimeType = TerminalShareTimeType.values()[position];
            	// The custom date panel is shown only for SpecifiedSpan.
            	if(position == TerminalShareTimeType.SpecifiedSpan.ordinal()){
            		costomTimePanel.setVisibility(View.VISIBLE);
            	}
            	else{
            		costomTimePanel.setVisibility(View.GONE);
            	}
            }
        });
        new AlertDialog.Builder(this).setTitle("\u8bf7\u9009\u62e9\u65f6\u95f4\u6bb5")
        .setView(view) 
        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){ 
            @Override 
            public void onClick(DialogInterface dialog, int which) { 
            	// A custom span needs both dates and a start that is not after the end. A return
            	// here still closes the dialog without sending anything.
            	if(mTerminalShareTimeType.equals(TerminalShareTimeType.SpecifiedSpan)){
	            	if(mStartTimeValue.equals("")){
	            		Toast.makeText(mActivity, "\u5f00\u59cb\u65f6\u95f4\u4e0d\u80fd\u4e3a\u7a7a", Toast.LENGTH_SHORT).show();
	            		return;
	            	}
	            	if(mEndTimeValue.equals("")){
	            		Toast.makeText(mActivity, "\u7ed3\u675f\u65f6\u95f4\u4e0d\u80fd\u4e3a\u7a7a", Toast.LENGTH_SHORT).show();
	            		return;
	            	}
	            	Date startTime = TimeUtils.string2date(mStartTimeValue);
	            	Date endTime = TimeUtils.string2date(mEndTimeValue);
	            	int result = TimeUtils.compareDate(startTime, endTime); 
	            	// A positive compareDate result is rejected; equal start and end dates are
	            	// accepted.
	            	if(result > 0){
	            		Toast.makeText(mActivity, "\u5f00\u59cb\u65f6\u95f4\u4e0d\u80fd\u5927\u4e8e\u7ed3\u675f\u65f6\u95f4\uff0c\u8bf7\u91cd\u65b0\u9009\u62e9", Toast.LENGTH_SHORT).show();
	            		return;
	            	}
            	}
            	
            	// Request fields for the concern message. BeginDate and EndDate are added only for
            	// SpecifiedSpan and use the year-month-day text from the date pickers.
            	HashMap<String, Object> params = new HashMap<String, Object>();
            	params.put("ReceiverId", terminal.getUserId());
            	params.put("ReceiverName", terminal.getUserNickName());
            	params.put("RelatedId", terminal.getTerminalId());
            	params.put("Type", MessageType.DeviceConcern.getId());
            	params.put("TimeSpanType",  mTerminalShareTimeType.ordinal());
            	if(mTerminalShareTimeType.equals(TerminalShareTimeType.SpecifiedSpan)){
            		params.put("BeginDate", mStartTimeValue);
            		params.put("EndDate", mEndTimeValue);
            	}
            	// The send action comes from the caller; showConcernDialog passes REPUT.
            	TerminalController.TerminalTask task = new TerminalController.TerminalTask(mActivity, params, sendAction);
				task.execute();            	
            } 
        }).setNegativeButton(android.R.string.cancel, null).show(); 
	}
}
