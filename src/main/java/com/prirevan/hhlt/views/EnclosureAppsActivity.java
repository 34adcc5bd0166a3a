/*
 * Shows the enclosure-monitoring records for either one locator device or one enclosure, depending
 * on the type of the "Initiator" extra, and lets the user enable or disable, edit or delete each
 * record. onCreate reads the initiator, wires the buttons and starts loadEnclosureAppsAsync, which
 * fetches the list over REST in the background and installs a fresh ListViewAdapter. Every later
 * change reads or patches that adapter's list. Each row's menu leads to setEnclosureAppValidity,
 * showEditDialog or showDeleteDialog, and each of these talks to the REST service through an
 * AsyncTask whose result is applied on the UI thread. A broadcast on BROADCAST_ACTION, registered
 * for the activity's lifetime, triggers a silent reload, and successful edits and deletes
 * broadcast through BroadcastManager.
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
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.prirevan.hhlt.R;
import com.prirevan.hhlt.common.BroadcastManager;
import com.prirevan.hhlt.common.ImageUtil;
import com.prirevan.hhlt.common.JsonHelper;
import com.prirevan.hhlt.common.ListViewAdapter;
import com.prirevan.hhlt.common.ListViewLoadTask;
import com.prirevan.hhlt.common.ResourceUtils;
import com.prirevan.hhlt.common.RestHelper;
import com.prirevan.hhlt.common.UtilTools;
import com.prirevan.hhlt.common.ViewUtils;
import com.prirevan.hhlt.data.EnclosureAppTimeSpan;
import com.prirevan.hhlt.data.UserHelper;
import com.prirevan.hhlt.models.MDevice;
import com.prirevan.hhlt.models.MEnclosure;
import com.prirevan.hhlt.models.MEnclosureApps;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

/**
 * State lives in instance fields shared by the anonymous tasks and listeners below. onCreate sets
 * mDevice or mEnclosure, never both, and that choice decides the service URLs and the empty-list
 * texts.
 */
public class EnclosureAppsActivity extends BaseActivity
{
    /* Fields */
    public static final String BROADCAST_ACTION = EnclosureAppsActivity.class
            .getCanonicalName();
    /**
     * Same object as this, kept so the anonymous inner classes can pass the activity as a Context
     * without qualifying the outer this.
     */
    private Activity mActivity;
    /**
     * Created at field initialisation with this activity as its argument; every network call in
     * the tasks below goes through it.
     */
    private RestHelper mRestHelper = new RestHelper(this);
    /**
     * Replaced on each finished load by onExecuted and null until the first load completes; the
     * edit, toggle and delete callbacks all reach the row list through it.
     */
    private ListViewAdapter<MEnclosureApps> mListViewAdapter;
    /**
     * Last list load task, kept so loadEnclosureAppsAsync can ask ViewUtils.isAsyncTaskCompleted
     * whether a load is still running before starting another.
     */
    private ListViewLoadTask<MEnclosureApps> mListViewTask;
    private ListView mListView;
    /**
     * Logged-in user's id, read once in onCreate and appended to the enclosure-mode service URL.
     */
    private int mMyUserId;
    /**
     * Set when the initiator is a device; its non-null state is the test for device mode
     * throughout the class.
     */
    private MDevice mDevice;
    private MEnclosure mEnclosure;
    /**
     * Last edit task, checked the same way so a second edit does not start while one is running.
     */
    private AsyncTask<Void, Void, Integer> mEditTask;
    /**
     * Reloads with showTips false, so no busy text is passed if a load is still running. Any
     * exception from starting the load is printed rather than thrown out of the broadcast
     * dispatch.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            try
            {
                // 重新加载列表数据
                loadEnclosureAppsAsync(false);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Stored before anything else so the listeners and tasks created below can use it.
        mActivity = this;

        // 从当前用户获取我的ID
        mMyUserId = UserHelper.getLoginedUserId(mActivity);

        // 从意图中获取页面参数
        Serializable initiator = getIntent().getSerializableExtra(
                "Initiator");

        // The layout must be set before any findViewById call below; the other two arguments are
        // the header text and image handed to BaseActivity.
        super.baseSetContentView(R.layout.enclosure_apps, "围栏监控",
                R.drawable.enclosure_toptitle);

        String txtTitleContent = "";
        // Any initiator that is not an MDevice is cast to MEnclosure, so the extra must be one of
        // these two types. The branch taken decides which of mDevice and mEnclosure stays non-null
        // for the rest of the activity.
        if (initiator instanceof MDevice)
        {
            mDevice = (MDevice) initiator;
            txtTitleContent = "监控定位器[" + mDevice.getNickName() + "]";
        }
        else
        {
            mEnclosure = (MEnclosure) initiator;
            txtTitleContent = "监控围栏[" + mEnclosure.getEnclosureName() + "]";
        }

        // Final so the refresh listener below can expand it; clicking the title toggles the list
        // through ViewUtils.onViewToggleClick.
        final TextView txtTitle = (TextView) findViewById(R.id.txtTitle);
        txtTitle.setText(txtTitleContent);
        // 标题点击事件（使标题栏展开或收缩）
        txtTitle.setOnClickListener(new TextView.OnClickListener()
        {
            public void onClick(View v)
            {
                ViewUtils.onViewToggleClick(mListView, v);
            }
        });

        // Assigned after the title listener is created, which works because that listener reads
        // mListView only when clicked.
        mListView = (ListView) findViewById(R.id.lvMain);
        // Set empty view
        mListView.setEmptyView(findViewById(R.id.txtTips));

        // Manual refresh expands the title first and passes showTips true, so
        // ViewUtils.isAsyncTaskCompleted receives a busy text if a load is still running.
        findViewById(R.id.btnRefresh).setOnClickListener(
                new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // 使标题展开
                        ViewUtils.setTitleExpanded(txtTitle);

                        loadEnclosureAppsAsync(true);
                    }
                });

        // Opens BindEnclosureAppsActivity only when the login check passes and forwards the same
        // Initiator extra this screen received. Apart from the first load, only the refresh button
        // and the broadcast receiver reload this list.
        findViewById(R.id.btnBind).setOnClickListener(
                new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // 用户登录检查
                        if (UserHelper.checkLogin(mActivity))
                        {
                            Intent intent = new Intent(mActivity,
                                    BindEnclosureAppsActivity.class);
                            intent.putExtra("Initiator", getIntent()
                                    .getSerializableExtra("Initiator"));
                            mActivity.startActivity(intent);
                        }
                    }
                });

        // First load, with no busy text. It is asynchronous, so its result arrives later on the UI
        // thread.
        loadEnclosureAppsAsync(false);

        // Registered here and unregistered in onDestroy, so the receiver lives as long as this
        // activity instance.
        registerReceiver(mReceiver, new IntentFilter(BROADCAST_ACTION));
    }

    @Override
    protected void onDestroy()
    {
        // 取消注册广播
        super.onDestroy();
        // Pairs with registerReceiver in onCreate; without it the receiver would stay registered
        // after the activity is gone.
        unregisterReceiver(mReceiver);
    }

    /**
     * 异步编辑围栏监控
     * 
     * @param model
     * @param bakModel
     */
    private void editEnclosureAppsAsync(final MEnclosureApps model,
            final MEnclosureApps bakModel)
    {
        // model already holds the user's choices from showEditDialog, and bakModel holds the
        // values from before editing. If the previous edit task is still running,
        // ViewUtils.isAsyncTaskCompleted gets the busy text and no new task starts.
        if (ViewUtils.isAsyncTaskCompleted(mActivity, mEditTask, "围栏监控编辑中，请稍候..."))
        {
            mEditTask = new AsyncTask<Void, Void, Integer>()
            {
                ProgressDialog _progressDialog;

                @Override
                protected void onPreExecute()
                {
                    super.onPreExecute();

                    // Indeterminate and cancelable. Cancelling only hides the dialog; the request
                    // keeps going and onPostExecute still runs.
                    _progressDialog = ProgressDialog.show(mActivity, null,
                            "围栏监控编辑中...", true, true);
                }

                @Override
                protected Integer doInBackground(Void... params)
                {
                    int result = 0;
                    // Posts the whole model; the service answers with a bare integer code as text.
                    String jsonResult = mRestHelper.getRestPostResult(
                            "EnclosureService/EditEnclosureApps", model);
                    // An empty or null body and non-numeric text both end as 0, the failure code.
                    // For example, a body "2" parses to 2 and "OK" gives 0.
                    if (!UtilTools.isNullOrEmpty(jsonResult))
                    {
                        try
                        {
                            result = Integer.parseInt(jsonResult);
                        }
                        catch (NumberFormatException e)
                        {
                            result = 0;
                        }
                    }

                    return result;
                }

                @Override
                protected void onPostExecute(Integer result)
                {
                    super.onPostExecute(result);

                    // Runs on the UI thread after doInBackground returns; the progress dialog is
                    // closed before the result is applied.
                    _progressDialog.dismiss();

                    String msg = "围栏监控编辑";
                    // Codes: 1 means success, 0 failure, and 2 a record with the same reminder
                    // mode. Any other value keeps msg as the bare prefix and still takes the
                    // rollback path below.
                    switch (result)
                    {
                    case 1:
                        msg += "成功";
                        // The edited object is already in the adapter's list, so a plain refresh
                        // shows the new values, once the row's time-span text follows the new span.
                        model.setAppTimeSpanAbbr(model.getAppTimeSpan().getTitle());
                        mListViewAdapter.notifyDataSetChanged();

                        // 广播（围栏列表被同步及需要重新加载）
                        BroadcastManager.syncEnclosureList(mActivity, false);
                        break;
                    case 0:
                        msg += "失败";
                        break;
                    case 2:
                        msg = "存在相同提醒模式的围栏监控";
                        break;
                    }

                    // Every code other than 1 restores crossMode, excludeBaseStation and
                    // appTimeSpan from bakModel. The time-span text was never changed, since only
                    // the success branch updates it.
                    if (result != 1)
                    {
                        // 非成功，则回滚修改
                        rollbackEditModel(model, bakModel);
                    }

                    Toast.makeText(mActivity, msg, Toast.LENGTH_SHORT).show();
                }
            };
            mEditTask.execute();
        }
    }

    /**
     * 异步加载围栏监控列表
     * 
     * @param showTips
     */
    private void loadEnclosureAppsAsync(boolean showTips)
    {
        // Starts a new load only when the previous one has finished. showTips decides whether the
        // busy text or null is passed, so refresh clicks supply a message while broadcasts and the
        // first load do not.
        if (ViewUtils.isAsyncTaskCompleted(mActivity, mListViewTask, showTips ? "围栏监控加载中,请稍后再试。"
                : null))
        {
            mListViewTask = new ListViewLoadTask<MEnclosureApps>(mListView,
                    false)
            {
                @Override
                protected List<MEnclosureApps> onExcuting()
                {
                    // Starts empty so that a missing response or a JSON error yields an empty list
                    // rather than null.
                    List<MEnclosureApps> result = new ArrayList<MEnclosureApps>();

                    // 判断是监控围栏还是定位器
                    String serviceUrl = "";
                    // Device mode asks for the records of one terminal, and enclosure mode for
                    // those of one enclosure; both append the user id. For example, terminal 12
                    // and user 5 give EnclosureService/GetEnclosureAppsOfTerminal/12/5.
                    if (mDevice != null)
                    {
                        serviceUrl = "EnclosureService/GetEnclosureAppsOfTerminal/"
                                + mDevice.getTerminalId()
                                + "/"
                                + UserHelper.getLoginedUserId(mActivity);
                    }
                    else
                    {
                        serviceUrl = "EnclosureService/GetEnclosureAppsOfEnclosure/"
                                + mEnclosure.getEnclosureId()
                                + "/"
                                + mMyUserId;
                    }

                    // Runs off the UI thread; a null or empty body leaves the list empty.
                    String jsonResult = mRestHelper.getRestGetResult(serviceUrl);

                    if (!UtilTools.isNullOrEmpty(jsonResult))
                    {
                        try
                        {
                            // If parseList throws, addAll is never called, so a parse failure
                            // gives an empty list with the error only printed.
                            result.addAll(JsonHelper.parseList(jsonResult,
                                    MEnclosureApps.class));
                        }
                        catch (JSONException e)
                        {
                            e.printStackTrace();
                        }
                    }

                    return result;
                }

                // The empty text depends on the mode. Device mode says no enclosure is monitored
                // yet, and enclosure mode says no locator is monitored; both point to the add
                // button.
                @Override
                protected void onExecuted(List<MEnclosureApps> result)
                {
                    // 根据是否是定位器
                    if (mDevice != null)
                    {
                        super.getEmptyTextView().setText(
                                "未设置监控围栏，请单击添加按钮添加。");
                    }
                    else
                    {
                        super.getEmptyTextView().setText(
                                "未监控定位器，请单击添加按钮添加。");
                    }

                    // Every load builds a new adapter around the fresh list, and the callbacks
                    // below all reach it through mListViewAdapter.
                    mListViewAdapter = new ListViewAdapter<MEnclosureApps>(
                            result)
                    {
                        @Override
                        public View getView(int position, View convertView,
                                ViewGroup parent)
                        {
                            // Row rendering is delegated to setListItemView, which reuses
                            // convertView through its holder.
                            return setListItemView(convertView, getItem(position));
                        }
                    };
                    mListView.setAdapter(mListViewAdapter);
                }
            };
            mListViewTask.execute();
        }
    }

    /**
     * Restores exactly the three fields the edit dialog's grids write, which returns the row
     * object to its state before editing. The time-span abbreviation is not touched because only a
     * successful edit changes it.
     */
    private void rollbackEditModel(MEnclosureApps model, MEnclosureApps bakModel)
    {
        model.setCrossMode(bakModel.getCrossMode());
        model.setExcludeBaseStation(bakModel.getExcludeBaseStation());
        model.setAppTimeSpan(bakModel.getAppTimeSpan());
    }

    /**
     * 设置围栏有效性（启用 or 停用）
     * 
     * @param item
     */
    private void setEnclosureAppValidity(final MEnclosureApps item)
    {
        // Sends the opposite of the item's current validity. For example, a valid app 7 gives
        // SetEnclosureAppValidity/7/false. Unlike editing, this method does not check whether an
        // earlier task has finished.
        AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>()
        {
            private ProgressDialog progressDialog;

            @Override
            protected Boolean doInBackground(Void... params)
            {
                boolean result = false;

                String jsonResult = mRestHelper
                        .getRestGetResult("EnclosureService/SetEnclosureAppValidity/"
                                + item.getAppId() + "/" + !item.getIsValid());
                if (!UtilTools.isNullOrEmpty(jsonResult))
                {
                    // Boolean.parseBoolean treats only "true", in any letter case, as success; any
                    // other body, or an empty one, counts as failure.
                    result = Boolean.parseBoolean(jsonResult);
                }

                return result;
            }

            @Override
            protected void onPreExecute()
            {
                super.onPreExecute();

                // The item's flag still holds the old value here, so the text says stopping for a
                // valid item and starting for an invalid one.
                progressDialog = ProgressDialog.show(mActivity, null, "围栏监控"
                        + (item.getIsValid() ? "停用中..." : "启用中..."), true,
                        true);
            }

            @Override
            protected void onPostExecute(Boolean result)
            {
                super.onPostExecute(result);

                // 关闭进度窗口
                progressDialog.dismiss();

                // 若成功，则再次加载该数据
                if (result)
                {
                    // On success the record is fetched again rather than flipping the local flag,
                    // so the row shows the server's new state. The Toast below is shown at once
                    // and does not wait for this fetch.
                    AsyncTask<Void, Void, MEnclosureApps> detailTask = new AsyncTask<Void, Void, MEnclosureApps>()
                    {
                        @Override
                        protected MEnclosureApps doInBackground(Void... params)
                        {
                            MEnclosureApps result = null;

                            String jsonResult = mRestHelper
                                    .getRestGetResult("EnclosureService/GetEnclosureAppsById/"
                                            + item.getAppId());

                            if (!UtilTools.isNullOrEmpty(jsonResult))
                            {
                                try
                                {
                                    // A parse error leaves result null, and onPostExecute then
                                    // leaves the row as it was.
                                    result = JsonHelper.parseObject(jsonResult,
                                            MEnclosureApps.class);
                                }
                                catch (JSONException e)
                                {
                                    e.printStackTrace();
                                }
                            }

                            return result;
                        }

                        @Override
                        protected void onPostExecute(MEnclosureApps result)
                        {
                            super.onPostExecute(result);

                            if (result != null)
                            {
                                // 确认索引
                                int position = -1;
                                // Looks for the row by reference to the same item object the menu
                                // was opened for, since the fetched copy is a new object; position
                                // stays -1 if no entry is that object.
                                for (int i = 0; i < mListViewAdapter
                                        .getDataList().size(); i++)
                                {
                                    if (item == mListViewAdapter.getDataList()
                                            .get(i))
                                    {
                                        position = i;
                                        break;
                                    }
                                }

                                // 保留冗余项
                                result.setAppName(item.getAppName());
                                result.setEnclosureName(item.getEnclosureName());
                                result.setTerminalName(item.getTerminalName());
                                result.setInitiatorIsTerminal(item
                                        .getInitiatorIsTerminal());
                                // Avatar fields are copied as well, because setListItemView picks
                                // the icon from appAvatar, appAvatarType and initiatorIsTerminal.
                                result.setAppAvatar(item.getAppAvatar());
                                result.setAppAvatarType(item.getAppAvatarType());

                                // 替换List项数据，并刷新绑定
                                mListViewAdapter.replaceItem(position, result);
                            }// END if
                        }
                    };
                    detailTask.execute();
                }// END if

                // Uses the item's old validity flag, because the fetched record replaces the row
                // with a new object rather than changing this one. For example, a valid item whose
                // request fails shows the stop text with the failure suffix.
                Toast.makeText(
                        mActivity,
                        "围栏监控"
                                + (item.getIsValid() ? "停用" : "启用")
                                + (result ? "成功" : "失败"), Toast.LENGTH_SHORT)
                        .show();
            }
        };
        task.execute();
    }

    /**
     * Inflates enclosure_apps_item only when no recycled view is given, caching its children in a
     * ListViewHolder tag. A recycled view reuses that holder, so every field is set again for the
     * current item. The icon comes from a numeric enclosure icon id when the initiator is a
     * terminal; otherwise it is a terminal icon for avatar type 0, or an avatar loaded by
     * ImageUtil for other types.
     */
    private View setListItemView(View convertView, final MEnclosureApps item)
    {
        ListViewHolder holder = null;

        if (convertView == null)
        {
            convertView = LayoutInflater.from(mActivity).inflate(
                    R.layout.enclosure_apps_item, null);
            holder = new ListViewHolder();
            holder.btnMenu = (Button) convertView.findViewById(R.id.btnMenu);
            holder.imgAvatar = (ImageView) convertView
                    .findViewById(R.id.imgAvatar);
            holder.txtAppName = (TextView) convertView
                    .findViewById(R.id.txtAppName);
            holder.txtValidity = (TextView) convertView
                    .findViewById(R.id.txtValidity);
            holder.txtTimeSpan = (TextView) convertView
                    .findViewById(R.id.txtTimeSpan);

            convertView.setTag(holder);
        }
        else
        {
            // Recycled row: the holder stored on first inflation gives direct access to the child
            // views.
            holder = (ListViewHolder) convertView.getTag();
        }

        // 是否是围栏监控
        if (item.getInitiatorIsTerminal())
        {
            // 非Url图标
            holder.imgAvatar.setImageResource(ResourceUtils
                    .getEnclosureIconResId(Integer.parseInt(item.getAppAvatar())));
        }
        else
        {
            // 是否是Url图片
            if (item.getAppAvatarType() == 0)
            {
                // 非Url图标
                holder.imgAvatar.setImageResource(ResourceUtils
                        .getTerminalIconResId(item.getAppAvatar()));
            }
            else
            {
                // 异步加载头像
                ImageUtil.setUserAvatar(holder.imgAvatar, item.getAppAvatar(),
                        item.getAppAvatarType() == 1);
            }
        }

        // The title is the app name plus a reminder-mode suffix: crossMode 0 shows the leave tag,
        // and any other value shows the enter tag.
        holder.txtAppName.setText(item.getAppName()
                + (item.getCrossMode() == 0 ? "[离开提醒]" : "[进入提醒]"));
        holder.txtValidity.setText(item.getValidityText());
        // Valid records show their validity text in red, invalid ones in grey.
        holder.txtValidity.setTextColor(item.getIsValid() ? Color.RED
                : Color.GRAY);
        // Shows the abbreviation stored on the item, which the successful edit path updates from
        // the new time span.
        holder.txtTimeSpan.setText(item.getAppTimeSpanAbbr());
        // A new listener is attached on every bind, so a recycled button opens the menu for the
        // item it now shows, not the one it was first bound to.
        holder.btnMenu.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                showItemMenuDialog(item);
            }
        });

        return convertView;
    }

    /**
     * 显示删除围栏监控对话框
     * 
     * @param model
     */
    private void showDeleteDialog(final MEnclosureApps model)
    {
        // Asks for confirmation first. Only the positive button starts the delete request; the
        // negative button has a null listener and just closes the dialog.
        new AlertDialog.Builder(mActivity)
                .setPositiveButton("确定", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>()
                        {
                            private ProgressDialog progressDialog;

                            @Override
                            protected Boolean doInBackground(Void... params)
                            {
                                boolean result = false;

                                String jsonResult = mRestHelper
                                        .getRestGetResult("EnclosureService/DeleteEnclosureApps/"
                                                + model.getAppId());
                                if (!UtilTools.isNullOrEmpty(jsonResult))
                                {
                                    // Success only on a body of "true". On success the row is
                                    // removed locally and the enclosure list sync is broadcast,
                                    // without reloading this list.
                                    result = Boolean.parseBoolean(jsonResult);
                                }

                                return result;
                            }

                            @Override
                            protected void onPreExecute()
                            {
                                super.onPreExecute();

                                progressDialog = ProgressDialog.show(mActivity,
                                        null, "围栏监控删除中...", true, true);
                            }

                            @Override
                            protected void onPostExecute(Boolean result)
                            {
                                super.onPostExecute(result);

                                // 关闭进度窗口
                                progressDialog.dismiss();

                                // 若成功，则刷新列表
                                if (result)
                                {
                                    // 移除列表项目，并刷新绑定
                                    mListViewAdapter.removeItem(model);

                                    // 广播（围栏列表被同步及需要重新加载）
                                    BroadcastManager.syncEnclosureList(
                                            mActivity, false);
                                }

                                Toast.makeText(mActivity,
                                        "围栏监控删除" + (result ? "成功" : "失败"),
                                        Toast.LENGTH_SHORT).show();
                            }
                        };
                        task.execute();
                    }
                }).setNegativeButton("取消", null)
                .setTitle("确定要删除围栏监控吗?").show();
    }

    /**
     * 显示编辑围栏监控对话框
     * 
     * @param model
     */
    private void showEditDialog(final MEnclosureApps model)
    {
        // 当前模型备份
        final MEnclosureApps bakModel = new MEnclosureApps();
        // The backup holds only the three fields the grids below can change. The grids write
        // straight into model, so model is edited live until OK sends it or a cancel restores it.
        bakModel.setCrossMode(model.getCrossMode());
        bakModel.setExcludeBaseStation(model.getExcludeBaseStation());
        bakModel.setAppTimeSpan(model.getAppTimeSpan());

        // 获取编辑布局视图
        View view = LayoutInflater.from(mActivity).inflate(
                R.layout.enclosure_apps_edit, null);

        // 设置视图绑定值
        ((TextView) view.findViewById(R.id.txtEnclosureName)).setText(model
                .getEnclosureName());
        ((TextView) view.findViewById(R.id.txtTerminalName)).setText(model
                .getTerminalName());

        // 交集方式 //
        GridView gridView = (GridView) view.findViewById(R.id.gridCrossMode);
        // Grid position maps straight to crossMode: 0 is leave and 1 is enter, matching the label
        // order in the adapter below.
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> av, View v, int index, long arg3)
            {
                // 1.选择控制
                BaseAdapter adapter = (BaseAdapter) av.getAdapter();
                ViewUtils.selectRadioButton(adapter, index);
                // 2.模型绑定值
                model.setCrossMode(index);
            }
        });
        SimpleAdapter csAdapter = ViewUtils.getRadioButtonAdapter(
                R.drawable.btn_radio_off, new String[] { "离开提醒", "进入提醒" },
                mActivity);
        gridView.setAdapter(csAdapter);
        // Checks the radio button at the model's current crossMode, so the dialog opens on the
        // saved value.
        ViewUtils.changeButtonCheckState(csAdapter, model.getCrossMode(), true);

        // 基站过滤规则
        gridView = (GridView) view.findViewById(R.id.gridBaseStationFilter);
        // Position 0, filter, sets excludeBaseStation true, and position 1 sets it false. The
        // initial check below maps the flag back the same way: true to 0, false to 1.
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> av, View v, int index, long arg3)
            {
                // 1.选择控制
                BaseAdapter adapter = (BaseAdapter) av.getAdapter();
                ViewUtils.selectRadioButton(adapter, index);
                // 2.模型绑定值
                model.setExcludeBaseStation(index == 0);
            }
        });
        csAdapter = ViewUtils.getRadioButtonAdapter(R.drawable.btn_radio_off,
                new String[] { "过滤", "不过滤" }, mActivity);
        gridView.setAdapter(csAdapter);
        ViewUtils.changeButtonCheckState(csAdapter,
                model.getExcludeBaseStation() ? 0 : 1, true);

        // 监控时段 //
        gridView = (GridView) view.findViewById(R.id.gridTimeSpan);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> av, View v, int index, long arg3)
            {
                // 1.选择控制
                BaseAdapter adapter = (BaseAdapter) av.getAdapter();
                ViewUtils.selectRadioButton(adapter, index);
                // 2.模型绑定值
                @SuppressWarnings("unchecked")
                HashMap<String, Object> itemMap = (HashMap<String, Object>) av
                        .getAdapter().getItem(index);
                // The span is looked up by the title stored under itemRadioText in the clicked
                // item's map, so each offered title has to identify one EnclosureAppTimeSpan.
                EnclosureAppTimeSpan selectedTimeSpan = EnclosureAppTimeSpan
                        .getByTitle(itemMap.get("itemRadioText").toString());
                model.setAppTimeSpan(selectedTimeSpan);
            }
        });
        String[] timeSpanTitles = new String[4];// 仅取前四项
        // subList(0, 4) throws if getAllTitles has fewer than four entries; toArray fills the
        // four-slot array in the same order.
        EnclosureAppTimeSpan.getAllTitles().subList(0, 4)
                .toArray(timeSpanTitles);
        csAdapter = ViewUtils.getRadioButtonAdapter(R.drawable.btn_radio_off,
                timeSpanTitles, mActivity);
        gridView.setAdapter(csAdapter);
        // The initial check uses the span's ordinal as the grid position. This lines up with the
        // titles because they are taken in order from index 0.
        ViewUtils.changeButtonCheckState(csAdapter, model.getAppTimeSpan()
                .ordinal(), true);

        // 显示对话框
        new AlertDialog.Builder(mActivity)
                .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface arg0, int arg1)
                            {
                                editEnclosureAppsAsync(model, bakModel);
                            }
                        })
                .setNegativeButton(android.R.string.cancel,
                        new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface arg0, int arg1)
                            {
                                rollbackEditModel(model, bakModel);
                            }
                        }).setView(view).setTitle("编辑围栏监控")
                .setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    public void onCancel(DialogInterface arg0)
                    {
                        // Back or an outside tap undoes the changes as Cancel does.
                        rollbackEditModel(model, bakModel);
                    }
                }).show();
    }

    /**
     * 显示条目选项菜单对话框
     * 
     * @param item
     */
    private void showItemMenuDialog(final MEnclosureApps item)
    {
        // Menu order fixes the switch cases below. Index 0 toggles validity, with its icon and
        // label chosen from the current flag; index 1 edits and index 2 deletes, their labels read
        // from entries 1 and 2 of the menu_default array.
        final ArrayList<ViewUtils.ImageWithText> menuList = new ArrayList<ViewUtils.ImageWithText>();
        final String[] menuTexts = mActivity.getResources().getStringArray(
                R.array.menu_default);

        if (item.getIsValid())
        {
            menuList.add(new ViewUtils.ImageWithText(
                    R.drawable.menu_icon_stop_control, "停用"));
        }
        else
        {
            menuList.add(new ViewUtils.ImageWithText(
                    R.drawable.menu_icon_start_control, "启用"));
        }
        menuList.add(new ViewUtils.ImageWithText(R.drawable.menu_icon_edit,
                menuTexts[1]));
        menuList.add(new ViewUtils.ImageWithText(R.drawable.menu_icon_delete,
                menuTexts[2]));

        BaseAdapter adapter = new ViewUtils.WithImageMenuAdapter(menuList,
                mActivity);
        new AlertDialog.Builder(mActivity)
                .setTitle("选择")
                .setAdapter(adapter, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // The menu is closed before the chosen action opens its own dialog or
                        // task.
                        dialog.dismiss();
                        switch (which)
                        {
                        // 启用/停用
                        case 0:
                            setEnclosureAppValidity(item);
                            break;
                        // 编辑
                        case 1:
                            showEditDialog(item);
                            break;
                        // 删除
                        case 2:
                            showDeleteDialog(item);
                            break;
                        }
                    }
                }).setNegativeButton("取消", null).show();
    }

    /**
     * Holds a row's child views so a recycled row needs no findViewById calls; it is stored as the
     * row view's tag.
     */
    private static class ListViewHolder
    {
        Button btnMenu;
        ImageView imgAvatar;
        TextView txtAppName;
        TextView txtValidity;
        TextView txtTimeSpan;
    }
}
