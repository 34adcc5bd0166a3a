package com.prirevan.hhlt.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TabHost.TabContentFactory;
import android.widget.TabHost.TabSpec;
import android.widget.TextView;

import com.prirevan.hhlt.R;
import com.prirevan.hhlt.common.JsonHelper;
import com.prirevan.hhlt.common.ListViewAdapter;
import com.prirevan.hhlt.common.NotificationUtils;
import com.prirevan.hhlt.common.RestHelper;
import com.prirevan.hhlt.common.UtilTools;
import com.prirevan.hhlt.common.ViewUtils;
import com.prirevan.hhlt.common.ViewUtils.ImageWithText;
import com.prirevan.hhlt.common.ViewUtils.WithImageMenuAdapter;
import com.prirevan.hhlt.data.MessageHandleAction;
import com.prirevan.hhlt.data.MessageType;
import com.prirevan.hhlt.data.UserHelper;
import com.prirevan.hhlt.models.MMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * 消息中心
 */
public class MessageBoxActivity extends BaseTabActivity {
	public static final int PENDINGINTENT_ACTION_NUM = 128389;
	public static final int PENDINGINTENT_IOC_NUM = R.drawable.message_icon_show;
	public static final String BROADCAST_ACTION = MessageBoxActivity.class
			.getCanonicalName();
	public static final String PENDINGINTENT_ACTION = MessageBoxActivity.class
			.getCanonicalName() + "_PENDINGINTENT_ACTION";
	//view
	private Activity mActivity;
	private ListView mUnreadListView;
	private ListView mReadListView;
	private ListViewAdapter<MMessage> mUnreadListAdapter; 
	private ListViewAdapter<MMessage> mReadListAdapter; 
	//data
	private MessageLoadTask mUnreadMessagesTask;
	private MessageLoadTask mReadMessagesTask;
	private int mMyUserId;
	//other
	private RestHelper mRestHelper = new RestHelper(this);
	private BroadcastReceiver mBroadcastReceiver;

	/**
	 * 包含未读消息的Tab
	 * 
	 * @return
	 */
	private TabContentFactory genNoReadTab() {
		TabContentFactory tabFactory = new TabContentFactory() {
			@Override
			public View createTabContent(String tag) {
				View layoutView = (View) LayoutInflater.from(mActivity).inflate(
						R.layout.messagebox, null);
				init(layoutView,MessageState.Unread);
				loadData(MessageState.Unread);
				return layoutView;
			}
		};

		return tabFactory;
	}

	/**
	 * 包含已读消息的Tab
	 * 
	 * @return
	 */
	private TabContentFactory genReadedTab() {
		TabContentFactory tabFactory = new TabContentFactory() {
			@Override
			public View createTabContent(String tag) {
				View layoutView = (View) LayoutInflater.from(mActivity).inflate(
						R.layout.messagebox, null);
				init(layoutView,MessageState.Read);
				loadData(MessageState.Read);
				return layoutView;
			}
		};

		return tabFactory;
	}

	/**
	 * 得到菜单列表
	 * @param messageType
	 * @param isRead
	 * @return
	 */
	private ArrayList<ImageWithText> getMenuItems(MessageType messageType,boolean isRead){
		ArrayList<ImageWithText> result;
		if (isRead) {
			result = getReadItemsByType(messageType);
		} else {
			result = getUnReadItemsByType(messageType);
		}
		return result;
	}
	/**
	 * 根据消息类型得到已读消息的菜单列表
	 * @param messageType
	 * @return
	 */
	private ArrayList<ImageWithText> getReadItemsByType(MessageType messageType){
		ArrayList<ImageWithText> menuList = new ArrayList<ViewUtils.ImageWithText>();
		menuList.add(new ImageWithText(
				R.drawable.menu_icon_delete, MessageHandleAction.Delete
						.getTitle()));
		return menuList;
	}
	/**
	 * 根据消息类型得到未读消息的菜单列表
	 * @param messageType
	 * @return
	 */
	private ArrayList<ImageWithText> getUnReadItemsByType(MessageType messageType){
		ArrayList<ImageWithText> lists = new ArrayList<ViewUtils.ImageWithText>();
		lists.add(new ImageWithText(
				R.drawable.menu_icon_ok, MessageHandleAction.IKnow
						.getTitle()));
		switch (messageType) {
		case DeviceConcern:
			lists.add(new ImageWithText(
					R.drawable.menu_icon_agree, MessageHandleAction.Agree
							.getTitle()));
			lists.add(new ImageWithText(
					R.drawable.menu_icon_reject, MessageHandleAction.Refuse
							.getTitle()));
			break;
		case DeviceShare:
		case PoiConcern:
		case PoiShare:
		case RouteConcern:
		case RouteShare:
			lists.add(new ImageWithText(
					R.drawable.menu_icon_reject, MessageHandleAction.Refuse
							.getTitle()));
			break;
		case FriendAdd:
			lists.add(new ImageWithText(
					R.drawable.menu_icon_addfrined, MessageHandleAction.AgreeAddFriend
							.getTitle()));
			lists.add(new ImageWithText(
					R.drawable.menu_icon_reject, MessageHandleAction.Refuse
							.getTitle()));
			break;
		case EnclosureIn:
			lists.add(new ImageWithText(
					R.drawable.menu_icon_feedback, MessageHandleAction.LeaveNotify
							.getTitle()));			
			break;
		case EnclosureOut:
			lists.add(new ImageWithText(
					R.drawable.menu_icon_feedback, MessageHandleAction.EnterNotify
							.getTitle()));			
			break;
		default:
			break;
		}
		lists.add(new ImageWithText(
				R.drawable.menu_icon_delete, MessageHandleAction.Delete
						.getTitle()));
		return lists;
	}
	/**
	 *  初始化布局
	 * @param view
	 */
	private void init(View view,final MessageState messageState) {
		OnItemClickListener listener = new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent,// 发生点击的控件ListView
					View itemView, // 被点击的Item
					int position,// 索引
					long id// 行ID
			) {
				final MMessage item = (MMessage) parent
						.getItemAtPosition(position);
				showItemMenuDialog(item);
			}
		};
		if(messageState == MessageState.Read){
			mReadListView = (ListView) view.findViewById(R.id.messagelist);
			mReadListView.setOnItemClickListener(listener);
			mReadListView.setEmptyView(view.findViewById(R.id.txt_noresult));
		}else{			
			mUnreadListView = (ListView) view.findViewById(R.id.messagelist);
			mUnreadListView.setOnItemClickListener(listener);
			mUnreadListView.setEmptyView(view.findViewById(R.id.txt_noresult));
		}		

		view.findViewById(R.id.btn_refurbish).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						loadData(messageState);
					}
				});
		
		View btnDelAll = view.findViewById(R.id.btn_allDel);
		btnDelAll.setVisibility(View.VISIBLE);
		btnDelAll.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				showDelAllDialog(messageState);
			}
		});
		
		if(MessageState.Unread == messageState){
			View btnAllRead = view.findViewById(R.id.btn_allRead);
			btnAllRead.setVisibility(View.VISIBLE);
			btnAllRead.setOnClickListener(new OnClickListener() {				
				@Override
				public void onClick(View v) {
					showSetAllReadedDialog();
				}
			});
		}
	}

	/**
	 * 初始化Tab页面
	 */
	private void initTabs() {
		final TabHost tabs = this.getTabHost();		
		tabs.clearAllTabs();
		TabSpec spec = tabs.newTabSpec("Tab1");
		spec.setContent(genNoReadTab());
		spec.setIndicator(super.genTabIndicator("未读",
				R.drawable.icon_tab_owned));
		tabs.addTab(spec);

		spec = tabs.newTabSpec("Tab2");
		spec.setContent(genReadedTab());
		spec.setIndicator(super.genTabIndicator("已读",
				R.drawable.icon_tab_concern));
		tabs.addTab(spec);

		tabs.setCurrentTab(0);		
		if (MainActivity.FLAG_NOTIFIER_MESSAGE_HANDLED) {
			MainActivity.FLAG_NOTIFIER_MESSAGE_HANDLED = false;
			NotificationUtils.removeNotification(mActivity,PENDINGINTENT_ACTION_NUM);
		}
	}	
	/**
	 * 加载消息数据控制调用
	 * @param messageState
	 */
	public void loadData(MessageState messageState) {
		if (messageState == MessageState.Unread) {
			if (ViewUtils
					.isAsyncTaskCompleted(mActivity, mUnreadMessagesTask
							, "未读消息加载中,请稍候...")) {
				mUnreadMessagesTask = new MessageLoadTask(messageState);
				mUnreadMessagesTask.execute();
			}
		} else {
			if (ViewUtils.isAsyncTaskCompleted(mActivity, mReadMessagesTask
					, "已读消息加载中,请稍候...")) {
				mReadMessagesTask = new MessageLoadTask(messageState);
				mReadMessagesTask.execute();
			}
		}
	}
	/**
	 * 消息读取枚举
	 */
	private enum MessageState {
		Unread, Read, All
	}

	//LifeCycle
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setTitleView("消息箱", R.drawable.messagebox_toptitle);
		mActivity = this;
		mMyUserId = UserHelper.getLoginedUserId(this);
		initTabs();
		mBroadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				try {
					boolean messageReload = intent.getBooleanExtra(
							"MessageReload", false);
					if (messageReload)
						loadData(MessageState.Unread);
				} catch (Exception ex) {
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
		unregisterReceiver(mBroadcastReceiver);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			finish();
			break;
		default:
			result = super.onKeyDown(keyCode, event);
			break;
		}
		return result;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (MainActivity.FLAG_NOTIFIER_MESSAGE_HANDLED) {
			loadData(MessageState.Unread);
		}
	}
	/**
	 * 删除全部消息
	 */
	private void showDelAllDialog(MessageState messageState){
		boolean isReadedList = messageState == MessageState.Read;
		ListView listView = isReadedList ? mReadListView : mUnreadListView;
		if(listView.getAdapter() == null || listView.getCount() == 0){
			ViewUtils.toastShowShort(mActivity, (isReadedList ? "已读" : "未读") + "消息列表为空，请刷新后再试。");
			return;
		}
		String msg =  isReadedList ? "确定要删除全部已读消息吗?" : "确定要删除全部未读消息吗?";
		final ListView view = listView;
		new AlertDialog.Builder(mActivity)
			.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						new MessageBatchTask(view).execute();
					}
				}).setNegativeButton(android.R.string.cancel, null)
				.setTitle(R.string.prompt)
				.setMessage(msg).show();
	}
	/**
	 * 将所有未读消息设置为已读
	 */
	private void showSetAllReadedDialog(){
		if(mUnreadListAdapter == null || mUnreadListAdapter.getCount() == 0){
			ViewUtils.toastShowShort(mActivity, "未读消息列表为空，不能设置为已读。");
			return;
		}
		new AlertDialog.Builder(mActivity)
		.setPositiveButton(android.R.string.ok,
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					new MessageBatchTask(null).execute();
				}
			}).setNegativeButton(android.R.string.cancel, null)
			.setTitle(R.string.prompt)
			.setMessage("确定要全部设置为已读吗？").show();
	}
	/**
	 * 显示选项菜单
	 * 
	 * @param item
	 */
	private void showItemMenuDialog(final MMessage item) {
		final ArrayList<ImageWithText> menuList = getMenuItems(item.getType(),item.getIsRead());
		BaseAdapter adapter = new WithImageMenuAdapter(menuList, mActivity);
		new AlertDialog.Builder(mActivity)
				.setAdapter(adapter, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String itemText = menuList.get(which).getImgText();
						final MessageHandleAction handleAction = MessageHandleAction
								.getByTitle(itemText);
						if (itemText.equals(MessageHandleAction.Delete
								.getTitle())) {
							new AlertDialog.Builder(mActivity)
									.setPositiveButton(android.R.string.ok,
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													new MessageHandleTask(item,
															handleAction)
															.execute();
												}
											})
									.setNegativeButton(android.R.string.cancel,
											null).setTitle(R.string.prompt)
									.setMessage("确定要删除消息吗？").show();
						} else {
							new MessageHandleTask(item, handleAction)
									.execute();
						}
					}
				}).setTitle("选择")
				.setNegativeButton(android.R.string.cancel, null).show();
	}

	/**
	 * 消息处理任务
	 */
	private class MessageHandleTask extends AsyncTask<Void, Void, Integer> {
		private ProgressDialog _progressDialog;
		private MMessage _message;
		private MessageHandleAction _messageHandleAction;

		public MessageHandleTask(MMessage message,
				MessageHandleAction messageHandleAction) {
			this._message = message;
			this._messageHandleAction = messageHandleAction;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			switch (_messageHandleAction) {
			case IKnow:
				_progressDialog = ProgressDialog.show(mActivity, null,
						"正在将消息设为已读...", true, true);
				break;
			case Delete:
				_progressDialog = ProgressDialog.show(mActivity, null,
						"正在删除消息...", true, true);
				break;
			default:
				_progressDialog = ProgressDialog.show(mActivity, null,
						"正在操作消息...", true, true);
				break;
			}
		}

		@Override
		protected Integer doInBackground(Void... params) {
			int result = 0;
			RestHelper rest = new RestHelper(mActivity);
			String jsonResult = rest
					.getRestGetResult("MessageService/UpdateHandled/"
							+ _message.getMessageId() + "/"
							+ _messageHandleAction.getId());
			if (!UtilTools.isNullOrEmpty(jsonResult)) {
				try {
					result = Integer.parseInt(jsonResult);
				} catch (NumberFormatException e) {
					result = 0;
				}
			}
			return result;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			if (_progressDialog != null) {
				_progressDialog.dismiss();
			}
			if (result > 0) {
				ViewUtils.toastShowShort(mActivity, "消息操作成功");
				switch (_messageHandleAction) {
				case Delete:
					if(_message.getIsRead())
						mReadListAdapter.removeItem(_message);
					else
						mUnreadListAdapter.removeItem(_message);
					break;
				default:
					mUnreadListAdapter.removeItem(_message);
					_message.setIsRead(true);
					if(mReadListAdapter != null)
						mReadListAdapter.insertItem(0, _message);
					break;
				}
				switch (_message.getType()) {
					default:
						break;
				}
			} else {
				ViewUtils.toastShowShort(mActivity, "消息操作失败");
			}
		}
	}
	/**
	 * 批量处理消息
	 */
	private class MessageBatchTask extends AsyncTask<Void, Void, Integer> {
		private ProgressDialog _progressDialog;
		private ListView _messageListView;
		private boolean _isBatchDelete;

		public MessageBatchTask(ListView messageListView) {
			_messageListView = messageListView;
			_isBatchDelete = messageListView != null;
			if(!_isBatchDelete)
				_messageListView = mUnreadListView;
		}

		@Override
		protected void onPreExecute() {
			String msg =  _isBatchDelete ?"正在批量删除消息..." : "正在批量设置消息为已读...";
			_progressDialog = ProgressDialog.show(mActivity, null,
					msg, true, true);
		}		
		@Override
		protected Integer doInBackground(Void... params) {
			int result = 0;
			String serviceUrl;
			if(_isBatchDelete){
				MessageState msgState = _messageListView == mUnreadListView ? MessageState.Unread : MessageState.Read;
				serviceUrl = "MessageService/DeleteAllMessages/"					
					+ mMyUserId+"/"+msgState.ordinal();
			}else{
				serviceUrl = "MessageService/UpdateAllRead/"					
					+ mMyUserId;
			}			
			String jsonResult = mRestHelper.getRestGetResult(serviceUrl);			
			try {
				if (!UtilTools.isNullOrEmpty(jsonResult)) {
					result = Integer.parseInt(jsonResult);
				}
			} catch (Exception e) {
				result = -1;
			}
			return result;
		}

		@Override
		protected void onPostExecute(Integer result) {
			if (_progressDialog != null) {
				_progressDialog.dismiss();
			}
			String actionName = _isBatchDelete ? "批量删除消息" : "批量设置已读";
			if (result > 0) {				
				ViewUtils.toastShowShort(mActivity, actionName + "成功");
				if(!_isBatchDelete){
					List<MMessage> messages = new ArrayList<MMessage>();
					if(mUnreadListAdapter.getDataList() != null)
						messages.addAll(mUnreadListAdapter.getDataList());
					for(MMessage item : messages){
						item.setIsRead(true);
					}
					mUnreadListAdapter.clearItems(true);
					if(mReadListAdapter != null)
						mReadListAdapter.insertItems(0, messages);
				}else{
					ListAdapter adapter = _messageListView.getAdapter();				
					((ListViewAdapter<?>) adapter).clearItems(true);
				}
			} else {				
				ViewUtils.toastShowShort(mActivity, actionName + "失败");
			}
		}
	}
	/**
	 * 消息数据加载任务
	 */
	private class MessageLoadTask extends
			AsyncTask<Void, Void, List<MMessage>> {
		private ProgressDialog _progressDialog;
		private MessageState _messageState;
		private boolean _isReadedList;
		private ListView _messageListView;
		public MessageLoadTask(MessageState messageState) {
			_messageState = messageState;
			_isReadedList = (_messageState == MessageState.Read);
		}

		@Override
		protected void onPreExecute() {
			_messageListView = _isReadedList ? mReadListView : mUnreadListView;
			_messageListView.getEmptyView().setVisibility(View.GONE);
			_progressDialog = ProgressDialog.show(mActivity, null,
					(_isReadedList ? "已读" : "未读") + "消息加载中...", true, true);
		}

		@Override
		protected List<MMessage> doInBackground(Void... params) {
			List<MMessage> result = new ArrayList<MMessage>();
			String jsonResult = mRestHelper
					.getRestGetResult("MessageService/GetMessagesByReceiverId/"
							+ mMyUserId
							+ "/"
							+ _messageState.ordinal());
			if (!UtilTools.isNullOrEmpty(jsonResult)) {
				try {
					result.addAll(JsonHelper.parseList(jsonResult,
							MMessage.class));
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			return result;
		}

		@Override
		protected void onPostExecute(List<MMessage> result) {
			super.onPostExecute(result);
			if (_progressDialog != null) {
				_progressDialog.dismiss();
			}
			ListViewAdapter<MMessage> adapter = new ListViewAdapter<MMessage>(
					result) {
				@Override
				public View getView(int position, View convertView,
						ViewGroup parent) {
					ListViewHolder viewHolder;
					if (convertView == null) {
						convertView = LayoutInflater.from(mActivity).inflate(
								R.layout.message_item, null);
						viewHolder = new ListViewHolder();
						viewHolder.mSendTime = (android.widget.TextView) convertView
								.findViewById(R.id.sendTime);
						viewHolder.mMessage = (TextView) convertView
								.findViewById(R.id.messageinfo);
						viewHolder.mMenu = (Button) convertView
								.findViewById(R.id.btn_menu);
						viewHolder.mCheckBox = (CheckBox) convertView
								.findViewById(R.id.chk_select);
						convertView.setTag(viewHolder);
					} else {
						viewHolder = (ListViewHolder) convertView.getTag();
					}
					final MMessage item = getItem(position);
					String messageInfo = item.getTitle();
					if (!UtilTools.isNullOrEmpty(item.getContent())) {
						messageInfo += "[" + item.getContent() + "]";
					}
					viewHolder.mMessage.setText(messageInfo);
					if (item.getIsRead()) {
						viewHolder.mMessage.setTextColor(Color.GRAY);
					} else {
						viewHolder.mMessage.setTextColor(Color.BLACK);
					}
					viewHolder.mMenu.setVisibility(View.VISIBLE);
					viewHolder.mCheckBox.setVisibility(View.GONE);
					viewHolder.mSendTime.setText(item.getSendTime());
					viewHolder.mMenu
							.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									showItemMenuDialog(item);
								}
							});
					return convertView;
				}
			};
			_messageListView.setAdapter(adapter);
			if(_isReadedList)
				mReadListAdapter = adapter;
			else
				mUnreadListAdapter = adapter;
		}
	}

	private static class ListViewHolder {
		android.widget.TextView mSendTime;
		TextView mMessage;
		Button mMenu;
		CheckBox mCheckBox;
	}
}
