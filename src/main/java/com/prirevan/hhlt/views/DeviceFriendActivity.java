/*
 * Shows the friends of the logged-in user for one terminal and lets the user act on each of them.
 * init reads the "DoIt" and "TerminalId" intent extras, then loadMyFriends runs FriendLoadTask,
 * which fetches the list from the REST service in the background and binds it to the list through
 * FriendAdapter. In "PUT" mode a row's button opens selectTime, whose dialog collects a sharing
 * period and sends it with TerminalController.TerminalTask. The date pickers from onCreateDialog
 * and the OK handler of selectTime share the strStartTime/strEndTime fields, and selectTime clears
 * both each time it opens. In any other mode the button opens FriendInfoActivity for friends who
 * share at least one device.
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
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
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

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

public class DeviceFriendActivity extends Activity
{
	/**
	 * Shows the "no record" text when the loaded list is empty and is hidden otherwise.
	 */
	private TextView mAmount;
	private ListView myFriendList;
	/**
	 * Each background run replaces this with a new list, and onPostExecute builds the adapter from
	 * it.
	 */
	private ArrayList<MDeviceUser> mDeviceUsers;
	/**
	 * Kept so loadMyFriends can check whether the previous run has finished before it starts
	 * another.
	 */
	private FriendLoadTask mFriendLoadTask;
	
	/**
	 * Dialog ids passed to showDialog and matched in onCreateDialog.
	 */
	private static final int STARTIME = 0;
	private static final int ENDTIME = 1;
	/**
	 * Dash-separated year-month-day text from the pickers, parsed in the OK handler and sent as
	 * BeginDate/EndDate; empty means not chosen.
	 */
	private String strStartTime;
	private String strEndTime;
	/**
	 * Progress dialog opened in onPreExecute and dismissed in onPostExecute.
	 */
	ProgressDialog dialog;
	TextView startTime, endTime;
	/**
	 * "PUT" selects sharing-period mode for the row buttons; any other value makes them open the
	 * friend's info.
	 */
	private String doit = "PUT";
	private Calendar c = null;
	private Button mRefurbish;
	private GridView mGridView;
	private SimpleAdapter mAdapter;
	/**
	 * Set from the grid position, which is used as the enum ordinal, and reset to Forever each
	 * time selectTime opens.
	 */
	private TerminalShareTimeType selShareTimeType;
	/**
	 * Comes from the intent and is 0 when the extra is absent; used in the service URL and as
	 * RelatedId.
	 */
	private int terminalId;
	/**
	 * Set by a row button before selectTime runs, so the OK handler knows which friend receives
	 * the share.
	 */
	private MDeviceUser selectedUser;
	private Activity mActivity;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.myfriend);
		init();
	}
	
	private void init()
	{
		mActivity = this;
		myFriendList = (ListView) findViewById(R.id.list_myfriend);
		mAmount = (TextView) findViewById(R.id.txt_amount);	
		Intent intent = getIntent();		
		doit = intent.getStringExtra("DoIt");
		terminalId = intent.getIntExtra("TerminalId", 0);
		mRefurbish =(Button)findViewById(R.id.myfriend_btnRefresh);
		mRefurbish.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				loadMyFriends();
			}
		});
		
		// First load; the refresh button repeats it.
		loadMyFriends();
	}
	
	private void loadMyFriends()
	{
		if( ViewUtils.isAsyncTaskCompleted(mActivity, mFriendLoadTask, "好友加载中，请稍候..."))
		{
			// A new task object is made each time because an AsyncTask instance can be executed
			// only once.
			mFriendLoadTask = new FriendLoadTask();
			mFriendLoadTask.execute();
		}
	}

	/**
	 * Called through showDialog, which caches the dialog per id, so each picker is built once and
	 * starts at the date of that first build. The listeners read the startTime/endTime fields when
	 * a date is set, so they write into the TextViews of the selector that is open now.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;

		switch (id)
		{
		case STARTIME:
			c = Calendar.getInstance();
			dialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener()
			{
				public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth)
				{
					// Months from the picker are zero-based, so picker month 0 is written as 1;
					// the label uses Chinese year/month/day markers, while strStartTime keeps the
					// dash form for parsing.
					startTime.setText(new StringBuilder().append(year).append("年").append(month + 1).append("月")
							.append(dayOfMonth).append("日"));
					strStartTime = new StringBuilder().append(year).append("-").append(month + 1).append("-").append(dayOfMonth).toString();
				}
			}, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));

			break;
		case ENDTIME:
			c = Calendar.getInstance();
			dialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener()
			{
				public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth)
				{
					endTime.setText(new StringBuilder().append(year).append("年").append(month + 1).append("月").append(dayOfMonth).append("日"));
					strEndTime = new StringBuilder().append(year).append("-").append(month + 1).append("-").append(dayOfMonth).toString();
				}
			}, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));

			break;
		}

		return dialog;
	}

	/**
	 * Back closes the activity and consumes the key; every other key goes to the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean result;

		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			finish();
			result = true;
		}
		else
		{
			result = super.onKeyDown(keyCode, event);
		}

		return result;
	}
	
	/**
	 * Returns 0, or -2 when parsing throws JSONException; onPostExecute ignores this code and
	 * shows whatever mDeviceUsers holds.
	 */
	private class FriendLoadTask extends AsyncTask<Void, Void, Integer>
	{

		@Override
		protected Integer doInBackground(Void... params)
		{
			int returnVal = 0;
			
			// A fresh list per run keeps earlier results from piling up; an empty or failed
			// response leaves it empty, which shows the no-record text.
			mDeviceUsers = new ArrayList<MDeviceUser>();
			
			try
			{
				// Path is the logged-in user id followed by the terminal id.
				String serviceUrl = "UserService/GetDeviceShareFriends/" + UserHelper.getLoginedUserId(mActivity) + "/" + terminalId;
				Log.i("测试",serviceUrl);
				String jsonResult = new RestHelper(mActivity).getRestGetResult(serviceUrl);
				
				if( !UtilTools.isNullOrEmpty(jsonResult))
				{
					List<MDeviceUser> list = JsonHelper.parseList(jsonResult, MDeviceUser.class);
					
					if( list != null) mDeviceUsers.addAll(list);
				}
			}
			catch (JSONException e)
			{
				returnVal = -2;
				e.printStackTrace();
			}
			
			return returnVal;
		}
		
		@Override
		protected void onPreExecute()
		{
			// Indeterminate and cancelable; cancelling only hides the dialog, because no cancel
			// listener stops the task.
			dialog = ProgressDialog.show(DeviceFriendActivity.this, "", "正在加载好友，请稍等 …", true, true);		
		}
		
		@Override
		protected void onPostExecute(Integer result)
		{ 
			if(dialog != null ) dialog.dismiss();
			
			FriendAdapter friendAdapter = new FriendAdapter(getApplicationContext(), mDeviceUsers);	
			myFriendList.setAdapter(friendAdapter);
			
			if (friendAdapter.getCount() == 0)
			{
				mAmount.setVisibility(View.VISIBLE);
				mAmount.setText(getResources().getString(R.string.myfriend_norecord));
			}
			else
			{
				mAmount.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Uses the view-holder pattern; the holder field is reassigned on every getView call and is
	 * valid only within that call.
	 */
	private class FriendAdapter extends BaseAdapter
	{
		private ArrayList<MDeviceUser> mAppList;
		private Context mContext;
		private FriendViewHolder holder;

		public FriendAdapter(Context c, ArrayList<MDeviceUser> appList)
		{
			mAppList = appList;
			mContext = c;
		}

		@Override
		public int getCount()
		{
			// A null list counts as empty, so the no-record text is shown.
			return mAppList != null ? mAppList.size() : 0;
		}

		@Override
		public Object getItem(int position)
		{
			return mAppList != null ? mAppList.get(position) : null;
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// A new row is inflated only when there is no recycled view; its child views are
			// cached in the holder through the tag.
			if (convertView == null)
			{
				convertView = LayoutInflater.from(mContext).inflate(R.layout.friendinfo_item, null);
				holder = new FriendViewHolder();
				holder.mPic = (ImageView) convertView.findViewById(R.id.userAvatar);
				holder.mMainTitle = (TextView) convertView.findViewById(R.id.nickName);
				holder.mMessage = (TextView) convertView.findViewById(R.id.sharedDeviceCount);
				holder.mDoit = (Button) convertView.findViewById(R.id.btn_attterminal);
				convertView.setTag(holder);
			}
			else
			{
				holder = (FriendViewHolder) convertView.getTag();
			}
			// Final so the click listener below acts on this row's user.
			final MDeviceUser deviceUser = mAppList.get(position);
			if( deviceUser != null )
			{				
				ImageUtil.setUserAvatar(holder.mPic, deviceUser.getUserAvatar(), deviceUser.getIsCustomAvatar());
				String mainTitle = deviceUser.getUserNickName();
				String remark = deviceUser.getFriendRemark();
				// A non-blank remark is trimmed and appended, so nickname "A" with remark " B "
				// shows "A(B)".
				if( remark != null && !remark.trim().equals("") )
				{
					mainTitle = mainTitle + "(" + remark.trim() + ")";
				}
				
				if(doit.equals("PUT"))
				{	
					// 0 or less means not shared; 1 means sharing, and any other positive value
					// means expired, so 2 adds "[分享过期]". The message is cleared in the else branch
					// because a recycled row may still hold an earlier time span.
					int concernState = deviceUser.getConcernState();
					String buttonText = "设置分享期"; 
					if(concernState > 0)
					{
						buttonText = "重设分享期";
						mainTitle = mainTitle + (concernState == 1 ? "[分享中]" :"[分享过期]");
						holder.mMessage.setText(deviceUser.getConcernTimeSpan());
					}
					else
					{
						holder.mMessage.setText("");
					}
					
					holder.mDoit.setText(buttonText);
				}
	        	else
	        	{
	        		holder.mDoit.setText(getResources().getString(R.string.att_myfriend_terminal));
	        	}	
				
				if(deviceUser.getFriendConfirmed() == false )
				{
					String confirmedText = " 等待对方确认";
					// Looked up on each bind because it is not cached in the holder; both branches
					// set visibility so recycled rows do not keep the earlier state.
					TextView txtConfirming = (TextView)convertView.findViewById(R.id.txtConfirming);
					txtConfirming.setText(confirmedText);
					txtConfirming.setVisibility(View.VISIBLE);
				}
				else
					convertView.findViewById(R.id.txtConfirming).setVisibility(View.GONE);
					
				holder.mMainTitle.setText(mainTitle);	
				
				// Set again on every bind so a recycled button acts on the current row's user.
				holder.mDoit.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						selectedUser = deviceUser;
						if(doit.equals("PUT"))
						{
							selectTime();
						}
						else
						{
							// Only friends who share at least one device open the info screen; the
							// rest get a short toast (duration 0 is LENGTH_SHORT).
							if(deviceUser.getSharedDeviceCount() > 0)
							{
								Intent i = new Intent(DeviceFriendActivity.this, FriendInfoActivity.class);
								i.putExtra("UserId", deviceUser.getUserId());
								i.putExtra("UserNickName", deviceUser.getUserNickName());
								startActivity(i);
							}
							else
							{
								Toast.makeText(mContext, "未分享设备", 0).show();
							}
						}
					}
				});		
			}
			return convertView;
		}
	}
	
	/**
	 * Builds a new selector dialog on each call. Grid positions are used directly as
	 * TerminalShareTimeType ordinals, so the order of the concern_time string array must match the
	 * enum order.
	 */
	public void selectTime()
	{
		View view = LayoutInflater.from(mActivity).inflate(R.layout.seltime, null);
		strStartTime = "";
		strEndTime = "";
		mGridView = (GridView) view.findViewById(R.id.gridview);
		startTime = (TextView) view.findViewById(R.id.sel_starttime);
		
		startTime.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showDialog(STARTIME);
			}
		});
		
		endTime = (TextView) view.findViewById(R.id.sel_endtime);
		endTime.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showDialog(ENDTIME);
			}
		});
		
		mAdapter = ViewUtils.getRadioButtonAdapter(R.drawable.btn_radio_off, getResources().getStringArray(R.array.concern_time), mActivity);
		mGridView.setAdapter(mAdapter);
		mGridView.requestFocus();
		final LinearLayout costomTimePanel = (LinearLayout) view.findViewById(R.id.costomTimePanel);
				
		// Forever is preselected both in the grid and in selShareTimeType so the two agree before
		// any click.
		ViewUtils.changeButtonCheckState(mAdapter, TerminalShareTimeType.Forever.ordinal(), true);
		selShareTimeType = TerminalShareTimeType.Forever;
		
		mGridView.setOnItemClickListener(new GridView.OnItemClickListener()

		{
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{			
				ViewUtils.selectRadioButton((BaseAdapter) parent.getAdapter(), position);
				selShareTimeType = TerminalShareTimeType.values()[position];					
				
				// The start/end date panel is shown only for SpecifiedSpan.
				if( position == TerminalShareTimeType.SpecifiedSpan.ordinal())
				{
					costomTimePanel.setVisibility(View.VISIBLE);
				}
				else
				{
					costomTimePanel.setVisibility(View.GONE);		
				}
			}
		});
		
		new AlertDialog.Builder(mActivity).setTitle("请选择分享时间段")					
			.setView(view)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					// Dates are checked only for SpecifiedSpan. A return here skips sending, but
					// the dialog still closes, so the user has to open it again.
					if (selShareTimeType.equals(TerminalShareTimeType.SpecifiedSpan))
					{
						if (strStartTime.equals(""))
						{
							Toast.makeText(DeviceFriendActivity.this, "开始时间不能为空", 0).show();
							return ;
						} 
						else if (strEndTime.equals(""))
						{										
							Toast.makeText(DeviceFriendActivity.this, "结束时间不能为空", 0).show();
							return ;
						}
						else
						{
							Date startTime =  TimeUtils.string2date(strStartTime);
							Date endTime =   TimeUtils.string2date(strEndTime);

							// A result above zero is taken as a start later than the end; equal
							// dates pass.
							int result = TimeUtils.compareDate(startTime, endTime);	
							
							if (result > 0)
							{
								Toast.makeText(DeviceFriendActivity.this, "开始时间不能大于结束时间，请重新选择", 0).show();
								return ;					 
							}
						}
					}
					
					// Request body for the share; TimeSpanType is the enum ordinal.
					HashMap<String, Object> params = new HashMap<String, Object>();
					params.put("ReceiverId", selectedUser.getUserId() );
					params.put("ReceiverName", selectedUser.getUserNickName() );
					params.put("RelatedId", terminalId );
					params.put("Type", MessageType.DeviceShare.getId() );	
					params.put("TimeSpanType", selShareTimeType.ordinal() );
					
					// Dates are sent only for a specified span.
					if( selShareTimeType.equals(TerminalShareTimeType.SpecifiedSpan))
					{
						params.put("BeginDate", strStartTime);
						params.put("EndDate", strEndTime);
					}
					
					// Redo is true when the friend already has a share state, matching the "重设分享期"
					// button text.
					params.put("Redo", selectedUser.getConcernState() > 0 );	
					
					TerminalController.TerminalTask task = new TerminalController.TerminalTask(mActivity, params, SendAction.PUT);
					task.execute();					
				}
			})
			.setNegativeButton(android.R.string.cancel, null).show();
	}
	
	/**
	 * Caches one row's child views so getView avoids repeated findViewById calls.
	 */
	private class FriendViewHolder
	{
		ImageView mPic;
		TextView mMainTitle;
		TextView mMessage;
		Button mDoit;
	}
}
