/*
 * Searches, by keyword, the users related to one terminal, then lets the user either set a device
 * share period for a chosen user or open that user's info screen. init reads the "DoIt" and
 * "TerminalId" extras and wires the search button to SearchFriendTask, which fills deviceUsers off
 * the UI thread and hands it to a fresh UserAdapter. A row button stores selectedUser; in "PUT"
 * mode it calls selectTime, whose dialog picks a share type and, for a specified span, two dates
 * through onCreateDialog's date pickers. Its OK handler sends the choice through
 * TerminalController.TerminalTask with SendAction.PUT. In any other mode the button opens
 * FriendInfoActivity.
 */
package com.prirevan.hhlt.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.prirevan.hhlt.R;
import com.prirevan.hhlt.common.ImageUtil;
import com.prirevan.hhlt.common.JsonHelper;
import com.prirevan.hhlt.common.RestHelper;
import com.prirevan.hhlt.common.TimeUtils;
import com.prirevan.hhlt.common.UtilTools;
import com.prirevan.hhlt.common.ViewUtils;
import com.prirevan.hhlt.controllers.TerminalController;
import com.prirevan.hhlt.data.MessageType;
import com.prirevan.hhlt.data.SendAction;
import com.prirevan.hhlt.data.TerminalShareTimeType;
import com.prirevan.hhlt.data.UserHelper;
import com.prirevan.hhlt.models.MDeviceUser;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

public class DeviceUserSearchActivity extends Activity {
	private EditText mKey;
	private ListView  searchFriendList;
	private Button mSearch; 
	private TextView mNoResult;
	private SearchFriendTask mSearchFriendTask;
	private Activity mActivity;
	private int terminalId;
	private  GridView mGridView ;
	private SimpleAdapter mAdapter;
	/**
	 * User whose row button was pressed last; the OK handler in selectTime reads its id, nickname
	 * and concern state.
	 */
	private MDeviceUser selectedUser;
	TextView startTime;
	TextView endTime;
	/**
	 * Both dates are empty until a picker sets them, and empty counts as "not chosen". Once set
	 * they hold the year, the 1-based month and the day joined by hyphens, without zero padding.
	 */
	private String strStartTime;
	private String strEndTime;
	/**
	 * Holds the ordinal-matched type for the grid position that was picked; Forever is the
	 * default.
	 */
	private TerminalShareTimeType selShareTimeType;
	/**
	 * Row mode: "PUT" shows share-period buttons, anything else shows the friend-terminal button.
	 * init replaces this default with the "DoIt" intent extra.
	 */
	private String doit = "PUT";
	/**
	 * Replaced with a new list at the start of every search and read by onPostExecute to build the
	 * adapter.
	 */
	private ArrayList<MDeviceUser> deviceUsers;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.searchfriend);
		
		init();
	}

	private void init() {
		mActivity = this;
		mSearch = (Button)this.findViewById(R.id.btn_search);
		doit = this.getIntent().getStringExtra("DoIt");
		// 查询关键字
		mKey = (EditText)this.findViewById(R.id.txt_searchKey);
		// 搜索结果
		searchFriendList = (ListView)this.findViewById(R.id.searchlist);
		mNoResult = (TextView)this.findViewById(R.id.txt_noresult);
		terminalId = this.getIntent().getIntExtra("TerminalId", 0);
		mSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Blocks a second search while the previous task is still running, and shows the
				// given message instead.
				if(!ViewUtils.isAsyncTaskCompleted(mActivity, mSearchFriendTask, "用户搜索中，请稍后再试。"))
					return;		
				String searchKey = mKey.getText().toString().trim();				
				if(searchKey.length() == 0)				
					Toast.makeText(mActivity, "请输入搜索的关键字", Toast.LENGTH_SHORT).show();
				else{
					// Hides the no-result text before searching; onPostExecute shows it again only
					// if the new list is empty.
					mNoResult.setVisibility(View.GONE);
					mSearchFriendTask = new SearchFriendTask();
					mSearchFriendTask.execute(searchKey);
				}
			}
		});
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK){
     		this.finish();
    		return true;
		}		
	    return super.onKeyDown(keyCode, event);
	}

	public void selectTime() {
		View view = LayoutInflater.from(mActivity).inflate(R.layout.seltime, null);

		// Clears dates from an earlier dialog so they cannot pass the span checks without being
		// picked again.
		strStartTime="";
		strEndTime="";
		mGridView = (GridView)view.findViewById(R.id.gridview);
		
		startTime = (TextView)view.findViewById(R.id.sel_starttime);
		startTime.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// showDialog goes through the activity's managed dialogs, so onCreateDialog builds
				// each picker only once and later calls reuse it. The picker listener writes to
				// the startTime field, which is reassigned here, so it updates the current
				// dialog's view.
				showDialog(STARTIME);
			}
		});
		endTime = (TextView)view.findViewById(R.id.sel_endtime);
		endTime.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog(ENDTIME);
			}
		});
		
		// The labels from concern_time are expected to line up with TerminalShareTimeType
		// ordinals, because the click handler maps a position straight to values()[position].
		mAdapter = ViewUtils.getRadioButtonAdapter(R.drawable.btn_radio_off , getResources().getStringArray(R.array.concern_time), mActivity); 
		mGridView.setAdapter(mAdapter);
		mGridView.requestFocus();
		
		final LinearLayout costomTimePanel = (LinearLayout)view.findViewById(R.id.costomTimePanel);
		// Pre-checks Forever in the grid and in selShareTimeType, so that pressing OK without
		// touching the grid shares with no time limit.
		ViewUtils.changeButtonCheckState(mAdapter, TerminalShareTimeType.Forever.ordinal(), true);
		selShareTimeType = TerminalShareTimeType.Forever;
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {				
				ViewUtils.selectRadioButton((BaseAdapter)parent.getAdapter(), position);
				selShareTimeType = TerminalShareTimeType.values()[position];
				// The custom date panel is shown only for SpecifiedSpan and hidden for every other
				// type.
				if(position == TerminalShareTimeType.SpecifiedSpan.ordinal()){
					costomTimePanel.setVisibility(View.VISIBLE);
				}else{
					costomTimePanel.setVisibility(View.GONE);
				}
			}
		});		
		new AlertDialog.Builder(mActivity)
			.setTitle("请选择分享时间段")
			.setView(view)
			.setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Dates are checked only for SpecifiedSpan; each failed check shows a toast
					// and returns before any request is built.
					if(selShareTimeType.equals(TerminalShareTimeType.SpecifiedSpan)){
						if(strStartTime.equals("")){
							Toast.makeText(mActivity,"开始时间不能为空",Toast.LENGTH_SHORT).show();
							return;
						}
						if(strEndTime.equals("")){
							Toast.makeText(mActivity,"结束时间不能为空",Toast.LENGTH_SHORT).show();
							return;
						}
						
						Date d1 = TimeUtils.string2date(strStartTime);
						Date d2 = TimeUtils.string2date(strEndTime);
						// A positive result means the start falls after the end; equal dates are
						// accepted.
						int r = TimeUtils.compareDate(d1, d2);
						if(r > 0 ){
							Toast.makeText(mActivity,"开始时间不能大于结束时间，请重新选择",Toast.LENGTH_SHORT).show();
							return;
						}						
					}
					HashMap<String, Object> params = new HashMap<String, Object>();
					params.put("ReceiverId", selectedUser.getUserId());
					params.put("ReceiverName", selectedUser.getUserNickName()); 
					params.put("RelatedId", terminalId);
					params.put("Type", MessageType.DeviceShare.getId());
					// The type is sent as its ordinal, so reordering TerminalShareTimeType changes
					// what the server receives.
					params.put("TimeSpanType", selShareTimeType.ordinal());
					// Begin and end dates are included only for SpecifiedSpan.
					if(selShareTimeType.equals(TerminalShareTimeType.SpecifiedSpan)){										
						params.put("BeginDate",strStartTime);
						params.put("EndDate", strEndTime);
					}					
					// Redo is true when the user already has a share record (concern state 1 or
					// higher), the same case in which the row reads "重设分享期".
					params.put("Redo", selectedUser.getConcernState() > 0);
					TerminalController.TerminalTask terminalTask = new TerminalController.TerminalTask(mActivity,params,SendAction.PUT);
					terminalTask.execute();
					
				}
			})
			.setNegativeButton(android.R.string.cancel, null).show();
	}

	/**
	 * Dialog ids passed to showDialog and matched in onCreateDialog.
	 */
	private static final int STARTIME = 0;
	private static final int ENDTIME  = 1;

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id){
		case STARTIME:
		{
			// Opens the picker on today's date the first time; the managed dialog later keeps
			// whatever date was picked last.
			c = Calendar.getInstance();
			dialog = new DatePickerDialog(
					this,
					new DatePickerDialog.OnDateSetListener() {
						public void onDateSet(DatePicker datePicker,int year, int month,int dayOfMonth) {
							// DatePicker months start at 0, hence month + 1. For example, year Y,
							// month 0, day 5 shows "Y年1月5日" and stores "Y-1-5".
							startTime.setText(new StringBuilder().append(year).append("年").append(month + 1).append("月").append(dayOfMonth).append("日").toString());
							strStartTime = new StringBuilder().append(year).append("-").append(month + 1).append("-").append(dayOfMonth).toString();
						}
					}, 
					c.get(Calendar.YEAR),
					c.get(Calendar.MONTH), 
					c.get(Calendar.DAY_OF_MONTH)
			);
		}
		break;
		case ENDTIME:
		{
			c = Calendar.getInstance();
			dialog = new DatePickerDialog(
					this,
					new DatePickerDialog.OnDateSetListener() {
						public void onDateSet(DatePicker datePicker, int year,int month, int dayOfMonth) {
							endTime.setText(new StringBuilder().append(year).append("年").append(month + 1).append("月").append(dayOfMonth).append("日").toString());
							strEndTime = new StringBuilder().append(year).append("-").append(month + 1).append("-").append(dayOfMonth).toString();
						}
					}, 
					c.get(Calendar.YEAR),
					c.get(Calendar.MONTH), 
					c.get(Calendar.DAY_OF_MONTH)					
			);
		}
		break;
		// Unknown ids return null.
		default:
		{ dialog = null;}
		break;
		
		}
		return dialog;
	}
	/**
	 * Shared by both cases only to read the initial date for a picker.
	 */
	private Calendar c = null;
	
	/**
	 * Takes the keyword as its single argument and returns 0, or -2 when parsing the JSON fails;
	 * onPostExecute ignores this result.
	 */
	private class SearchFriendTask extends AsyncTask<String, Void, Integer> {

		private ProgressDialog _progressDialog;

		@Override
		protected void onPreExecute() {

			// The progress dialog is indeterminate and can be cancelled.
			_progressDialog = ProgressDialog.show(mActivity, null, "用户搜索中，请稍候...",true, true);
		}

		@Override
		protected Integer doInBackground(String... requests) {
			int returnVal = 0;
			
			// A fresh list is created before the request, so when the response is empty or fails
			// to parse, the list stays empty and the no-result text appears.
			deviceUsers = new ArrayList<MDeviceUser>();
			try {
				String serviceUrl = "";
				// The path is built from the logged-in user id, the terminal id and the
				// URL-encoded keyword, followed by the fixed segments "/1/50", which are the same
				// for every search.
				serviceUrl = "UserService/QueryDeviceShareUsersPaged/"+
							UserHelper.getLoginedUserId(mActivity)+
							"/"+
							terminalId+
							"/"+
							URLEncoder.encode(requests[0])+
							"/1"+
							"/50";
				String jsonResult = new RestHelper(mActivity).getRestGetResult(serviceUrl);
				if(!UtilTools.isNullOrEmpty(jsonResult)){
					List<MDeviceUser> list = JsonHelper.parseList(jsonResult, MDeviceUser.class);
					// A null parse result is tolerated and simply adds nothing.
					if(list != null)deviceUsers.addAll(list);					
				}
			}catch (JSONException e) {
				returnVal = -2;
				e.printStackTrace();
			}
			return returnVal;
		}

		@Override
		protected void onPostExecute(Integer result) {
			_progressDialog.dismiss();
			// A new adapter is built over the same deviceUsers list each time, so rows from the
			// previous search are replaced.
			UserAdapter ma = new UserAdapter(getApplicationContext(),deviceUsers);
			searchFriendList.setAdapter(ma);
			if(deviceUsers.size() == 0){
				mNoResult.setVisibility(View.VISIBLE);
				mNoResult.setText("搜索不到用户，请输入关键字重新搜索");
			}
		}

	}

	/**
	 * Binds each MDeviceUser to a friendinfo_item row. It keeps the list passed in, not a copy, so
	 * removeItem also shrinks the activity's deviceUsers.
	 */
	public class UserAdapter extends BaseAdapter {
		/**
		 * Overwritten on every getView call. Click listeners capture the row's deviceUser, not
		 * this field.
		 */
		private buttonViewHolder                  holder;
		private  ArrayList<MDeviceUser>				mAppList;
		private Context                		        mContext;	
		public UserAdapter(Context context, ArrayList<MDeviceUser> appList) {
			mAppList = appList;	
			mContext = context;
		}

		@Override
		public int getCount() {
			return mAppList != null ? mAppList.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return mAppList != null ? mAppList.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		public void removeItem(int position){	
			mAppList.remove(position);
			notifyDataSetChanged();
		}	

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {		
			// Recycled rows reuse the views cached in their tag; new rows are inflated and tagged
			// once.
			if (convertView != null) {
				holder = (buttonViewHolder)convertView.getTag();
			}else{
				convertView = LayoutInflater.from(mContext).inflate(R.layout.friendinfo_item, null);
				holder = new buttonViewHolder();
				holder.mPic = (ImageView)convertView.findViewById(R.id.userAvatar);
				holder.mMainTitle = (TextView)convertView.findViewById(R.id.nickName);
				holder.mMessage = (TextView)convertView.findViewById(R.id.sharedDeviceCount);
				holder.mDoit = (Button)convertView.findViewById(R.id.btn_attterminal);				
				convertView.setTag(holder);					
			}
			final MDeviceUser deviceUser = mAppList.get(position);
			
			// A null entry leaves a recycled row showing its previous user and listener.
			if (deviceUser != null){
				ImageUtil.setUserAvatar(holder.mPic, deviceUser.getUserAvatar(),deviceUser.getIsCustomAvatar());
				if(doit.equals("PUT")){
					int concernState = deviceUser.getConcernState();
					String buttonText = "设置分享期";
					String mainTitle = deviceUser.getUserNickName();
					// A concern state of 1 marks the user as sharing, while any other positive
					// value marks the share as expired. Zero or below shows the plain name and
					// clears the message, which a recycled row might otherwise still carry.
					if(concernState > 0){
						buttonText = "重设分享期";
						mainTitle += concernState == 1 ? "[分享中]" : "[分享过期]";
						holder.mMessage.setText(deviceUser.getConcernTimeSpan());
					}
					else{
						holder.mMessage.setText("");
					}
					holder.mDoit.setText(buttonText);
					holder.mMainTitle.setText(mainTitle);
				}
				else{
					holder.mDoit.setText(getResources().getString(R.string.att_myfriend_terminal));
					holder.mMainTitle.setText(deviceUser.getUserNickName());
				}
				
				// The listener is reset on every bind, so a recycled row's button always acts on
				// the user now shown in it.
				holder.mDoit.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						selectedUser = deviceUser;
						if(doit.equals("PUT")){
							selectTime();
						}
						else{
							// Outside "PUT" mode, FriendInfoActivity opens only when the user
							// shares at least one device; otherwise a toast is shown.
							if(deviceUser.getSharedDeviceCount() > 0){
								Intent i = new Intent(mActivity, FriendInfoActivity.class);
								i.putExtra("UserId", deviceUser.getUserId());
								i.putExtra("UserNickName", deviceUser.getUserNickName());
								startActivity(i);
							}
							else
								Toast.makeText(mContext, "未分享设备", Toast.LENGTH_SHORT).show();
						}
					}
				});
			}
			return convertView;
		}		
		
		/**
		 * Caches the row's avatar, title, message and button views so getView avoids repeated
		 * findViewById calls.
		 */
		private class buttonViewHolder { 
			ImageView mPic;
			TextView mMainTitle;
			TextView mMessage;
			Button mDoit;
		} 
	}
}
