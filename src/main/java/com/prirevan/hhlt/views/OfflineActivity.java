/*
 * Runs a track-recording screen. A location client keeps refreshing one shared OfflineGPSData from
 * each network or satellite fix and shows it. The user either saves that single point at once
 * through OfflineGPSController, or starts a timed or open-ended series that is handed to
 * OfflineService through intents carrying a "saveFlag" and the current OfflineGPS header: 1 when a
 * series begins, 2 when the user or the timer ends it, and -1 from the back dialog or a zero-count
 * result. The visibility of the status button offlineSaveMsg doubles as the recording flag:
 * toggleMsgBut(true) shows it and hides the other buttons, and back handling branches on it. A
 * broadcast on BROADCAST_ACTION carrying a saved count resets the screen and clears mOfflineGPS.
 */
package com.prirevan.hhlt.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.prirevan.hhlt.R;
import com.prirevan.hhlt.common.MapHelper;
import com.prirevan.hhlt.common.UtilTools;
import com.prirevan.hhlt.common.ViewUtils;
import com.prirevan.hhlt.controllers.OfflineGPSController;
import com.prirevan.hhlt.data.OfflineTimeSplitEnum;
import com.prirevan.hhlt.data.UserHelper;
import com.prirevan.hhlt.models.MUser;
import com.prirevan.hhlt.models.OfflineGPS;
import com.prirevan.hhlt.models.OfflineGPSData;
import com.prirevan.hhlt.services.OfflineService;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class OfflineActivity extends BaseActivity {

    /**
     * Action string used by the IntentFilter registered in init, so a result broadcast must use
     * exactly this value, which is derived from the class's canonical name.
     */
    public static final String BROADCAST_ACTION = OfflineActivity.class.getCanonicalName();


    private Activity mActivity;
    private OfflineGPSController controller;
    private LocationManager mLocationService;
    private MUser loginUser;
    /**
     * Header record of the current save. It is built by setOfflineGPSInfo and put into every
     * intent sent to OfflineService. It is set back to null after a single-point save, a confirmed
     * stop or a received result.
     */
    private OfflineGPS mOfflineGPS;
    private SimpleAdapter mAdapter;
    /**
     * Set true only when the last fix was a network or GPS fix that filled mOfflineGpsData;
     * showRecordSingleDialog refuses to save while it is false.
     */
    private boolean mIsNewLocation = false;
    /**
     * Labels for the duration grid; their order must match positions 0 to 3, which
     * showRecordSerialDialog maps to 30, 60, 120 and -1 minutes.
     */
    private String[] mItems = {"半小时", "一小时", "两小时", "手动停止"};

    private int timeVal = 30;// 记录时长（分钟），手动停止为-1
    /**
     * Index passed to OfflineTimeSplitEnum.getByIndex for the status text and sent to the service
     * as "mSplitIndex"; setTime replaces it with the picked row.
     */
    private int mSplitIndex = 1;// 记录间隔选项索引

    /**
     * Sent as the type of a series header. setOfflineDataType stores the picked row plus 2, so the
     * first row gives 2 and the default 4 equals picking the third row.
     */
    private int offlineDataTypeIndex = 4;

    /**
     * One instance is reused for every fix and each callback overwrites its fields in place.
     * Fields a branch does not set, such as the cell data filled only for network fixes, keep
     * earlier values.
     */
    private OfflineGPSData mOfflineGpsData = new OfflineGPSData();
    long saveSuccessNum = 0;
    long saveErrorNum = 0;

    /**
     * On message 1 it rewrites the status button with a saving text whose second line depends on
     * whether the GPS provider is on; any other message is ignored.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    String temp;
                    if (hasOpenGPS()) {
                        temp = String.format("保存中（%s/条）\n单击停止记录，已打开GPS可以关屏", OfflineTimeSplitEnum.getByIndex(mSplitIndex).getTitle());
                    } else {
                        temp = String.format("保存中（%s/条）\n单击停止记录，关屏后无法基站定位，如需关屏，请打开GPS", OfflineTimeSplitEnum.getByIndex(mSplitIndex).getTitle());
                    }
                    offlineSaveMsg.setText(temp);
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };

    private OfflineReceiver mOfflineReceiver;
    private LocationClient mLocationClient;
    private TextView locationState;// 定位状态
    private TextView offlineLon;//经度
    private TextView offlineLat;//纬度
    private TextView offlineDirection;//方向
    private TextView offlineSpeed;//速度
    private TextView mSpliteTime;//记录间隔
    private TextView offlineDataType;//坐标系类型
    private Button mBtnRecordSingle;//保存单点GPS
    private Button mBtnRecordSerial;//保存连续GPS
    private Button offlineSaveMsg;//保存连续GPS状态
    private Button offlineHistory;//历史管理
    /**
     * Its icon reflects whether GPS is on and is refreshed in onResume.
     */
    private Button mBtnToggleGps;

    @Override
    protected void onBackButtonClicked() {
        // Same path as the hardware back key in onKeyDown, so both ask before leaving while a
        // series is running.
        showSaveOrDelDailog();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = this;
        // The layout must be set before init, which looks up its views.
        super.baseSetContentView(R.layout.offline, "记录轨迹", R.drawable.offline_toptitle);
        // init sets loginUser before the location client starts, because each fix written by
        // getOfflineGPSData reads loginUser.
        init();
        initLocationClient();
    }

    @Override
    protected void onDestroy() {
        // Stops the client created in initLocationClient, then unregisters the receiver registered
        // in init and stops OfflineService.
        if (mLocationClient != null) {
            mLocationClient.stop();
        }

        unregisterReceiver(mOfflineReceiver);
        stopService(new Intent(mActivity, OfflineService.class));
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        // Refreshes the GPS button icon each time the screen returns, for instance after the
        // location settings opened by that button are closed.
        if (hasOpenGPS()) {
            mBtnToggleGps.setBackgroundResource(R.drawable.offline_gps_off);
        } else {
            mBtnToggleGps.setBackgroundResource(R.drawable.offline_gps_no);
        }
        super.onResume();
    }


    /**
     * Non-null only while a timed series runs; every stop path cancels it and sets it back to null
     * so its onFinish cannot fire later.
     */
    private BrewCountDownTimer brewCountDownTimer;// 连续记录倒计时

    /**
     * 初始化变量
     */
    private void init() {
        // Controller used for direct saves of single points and of series headers.
        controller = new OfflineGPSController(mActivity);

        locationState = super.findViewById(R.id.offline_locationstate);
        offlineLon = super.findViewById(R.id.offline_longitude);
        offlineLat = super.findViewById(R.id.offline_latitude);
        offlineDirection = super.findViewById(R.id.offline_direction);
        offlineSpeed = super.findViewById(R.id.offline_speed);

        // 手动记录
        mBtnRecordSingle = super.findViewById(R.id.offline_point);
        mBtnRecordSingle.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showRecordSingleDialog();
            }
        });

        // 连续记录
        mBtnRecordSerial = super.findViewById(R.id.offline_succession);
        mBtnRecordSerial.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRecordSerialDialog();
            }
        });
        // 消息按钮
        offlineSaveMsg = super.findViewById(R.id.offline_saveMsg);
        offlineSaveMsg.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Manual stop: the countdown is cancelled first so its onFinish cannot send a
                // second end intent, then the service gets saveFlag 2. The buttons are left as
                // they are here; OfflineReceiver switches them back when a result is received.
                if (brewCountDownTimer != null) {
                    brewCountDownTimer.cancel();
                    brewCountDownTimer = null;
                }
                final Intent intent = new Intent(mActivity, OfflineService.class);
                intent.putExtra("saveFlag", 2);
                intent.putExtra("offlineGPS", mOfflineGPS);
                startService(intent);
            }
        });
        // 管理
        offlineHistory = super.findViewById(R.id.offline_history);
        offlineHistory.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(mActivity, OfflineDataActivity.class);
                startActivity(intent);
            }
        });
        mBtnToggleGps = (Button) super.findViewById(R.id.btnToggleGps);
        mBtnToggleGps.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Opens the system location settings; onResume updates the icon when the user
                // comes back.
                startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));

            }
        });

        mLocationService = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        if (brewCountDownTimer != null) {
            brewCountDownTimer.cancel();
            brewCountDownTimer = null;
        }

        // Cached user whose mobile id is written into every fix and whose user id goes into each
        // header.
        loginUser = UserHelper.getUserInfo(mActivity);

        mOfflineReceiver = new OfflineReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(BROADCAST_ACTION);
        // Registered here and unregistered in onDestroy, so results are received for the whole
        // life of the activity.
        registerReceiver(mOfflineReceiver, filter);
    }

    // 初始化位置
    private void initLocationClient() {

        // A null fix only clears mIsNewLocation. Any other fix redraws the fields, even one of a
        // type getOfflineGPSData ignores, in which case the previous values are shown again.
        BDLocationListener myListener = new BDLocationListener() {

            @Override
            public void onReceiveLocation(BDLocation location) {
                if (location == null) {
                    mIsNewLocation = false;
                } else {
                    getOfflineGPSData(location);
                    setTextViewInfo(mOfflineGpsData);
                }
            }

            @Override
            public void onReceivePoi(BDLocation arg0) {
            }
        };
        // The returned client is kept so onDestroy can stop it.
        mLocationClient = MapHelper.startLocationClient(mActivity, myListener);
    }


    /**
     * Value of the dialog's filter checkbox, copied in just before execute and sent to the service
     * as the "filter" extra.
     */
    boolean filter = true;

    /**
     * Chooses the series mode from timeVal: -1 runs an open-ended series through callStopSave, and
     * any other value runs a countdown. Example: timeVal 30 gives 30 * 60 * 1000 = 1,800,000 ms
     * with a tick every 1,000 ms. The timer's constructor already starts the service, and start()
     * begins the ticks.
     */
    private void execute() {
        offlineSaveMsg.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.uplocation_many),
                null, null, null);

        if (timeVal == -1) {
            callStopSave();
        } else {
            brewCountDownTimer = new BrewCountDownTimer(timeVal * 60 * 1000, 1000);
            brewCountDownTimer.start();
        }
    }

    /**
     * Open-ended series: it shows the status button with a fixed text and starts the service with
     * the same extras the countdown sends. Unlike the countdown, no timer is set, so no onFinish
     * end intent is ever sent in this mode.
     */
    private void callStopSave() {
        toggleMsgBut(true);


        String temp;
        if (hasOpenGPS()) {
            temp = String.format("记录中（%s/条）\n单击停止记录，已打开GPS可以关屏", OfflineTimeSplitEnum.getByIndex(mSplitIndex).getTitle());
        } else {
            temp = String.format("记录中（%s/条）\n单击停止记录，关屏后无法基站定位，如需关屏，请打开GPS", OfflineTimeSplitEnum.getByIndex(mSplitIndex).getTitle());
        }
        offlineSaveMsg.setText(temp);

        Intent intent = new Intent(mActivity, OfflineService.class);
        intent.putExtra("mSplitIndex", mSplitIndex);
        intent.putExtra("saveFlag", 1);
        intent.putExtra("filter", filter);
        intent.putExtra("offlineGPS", mOfflineGPS);
        startService(intent);
    }

    //改变 单点 与 连续 按钮显示状态  true：记录  false：待机
    private void toggleMsgBut(boolean flag) {
        // true shows only the status button, meaning recording; false shows the three action
        // buttons, meaning idle. showSaveOrDelDailog relies on this visibility to know whether a
        // series is running.
        mBtnRecordSerial.setVisibility(flag ? View.GONE : View.VISIBLE);// 连续记录
        offlineHistory.setVisibility(flag ? View.GONE : View.VISIBLE);// 离线管理
        mBtnRecordSingle.setVisibility(flag ? View.GONE : View.VISIBLE);//单点记录
        offlineSaveMsg.setVisibility(flag ? View.VISIBLE : View.GONE);// 记录中
    }

    /**
     * 时间间隔选择
     */
    private void setTime(int timeVal) {
        // Picking a row stores its index as mSplitIndex and shows its label; Cancel leaves both
        // unchanged.
        final String[] array = getResources().getStringArray(R.array.splite_time_second);
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setTitle("选择记录间隔").setItems(array, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                mSplitIndex = which;
                mSpliteTime.setText(array[which]);
                dialog.dismiss();
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * 坐标系选择
     */
    private void setOfflineDataType() {
        // Row indices are shifted by 2 when stored, e.g. row 1 becomes type 3; Cancel keeps the
        // previous choice.
        final String[] array = getResources().getStringArray(R.array.offline_dataType);
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setTitle(R.string.offline_dataType).setItems(array, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                offlineDataTypeIndex = which + 2;
                offlineDataType.setText(array[which]);
                dialog.dismiss();
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * 生成RadioButton列表的适配器
     *
     * @param redioImage
     * @param radioNameArray
     * @return
     */
    private SimpleAdapter getRadioButtonAdapter(int redioImage, String radioNameArray[]) {
        // One map per label, all starting with the same image. The keys must match the from-array
        // below so SimpleAdapter binds the image and text views of item_radiobutton.
        ArrayList<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();
        for (int i = 0; i < radioNameArray.length; i++) {
            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("itemRadioImg", redioImage);
            map.put("itemRadioText", radioNameArray[i]);
            data.add(map);
        }

        SimpleAdapter simperAdapter = new SimpleAdapter(mActivity, data, R.layout.item_radiobutton, new String[]{"itemRadioImg", "itemRadioText"}, new int[]{R.id.item_radioimg, R.id.item_radiotext});// 设置布局内的控件资源

        return simperAdapter;
    }

    /**
     * 改变RadioButton图片，是否选中
     *
     * @param adapter
     * @param selectedItem
     * @param on
     */
    private void ChangeRadioImg(SimpleAdapter adapter, int selectedItem, boolean on) {
        // Edits the backing map returned by getItem in place, then notifies the adapter so the
        // grid redraws with the new image; selectedItem must lie within the adapter's range.
        HashMap<String, Object> map = (HashMap<String, Object>) adapter.getItem(selectedItem);
        if (on)
            map.put("itemRadioImg", R.drawable.btn_radio_on);
        else
            map.put("itemRadioImg", R.drawable.btn_radio_off);
        adapter.notifyDataSetChanged();
    }

    /**
     * 离线GPS定位
     *
     * @param location
     */
    private void getOfflineGPSData(BDLocation location) {
        // Fills mOfflineGpsData only for network and GPS fixes, rounding half up: latitude and
        // longitude to 6 places, direction to a whole number and speed to one place. Example:
        // latitude 39.9087654 becomes 39.908765, direction 123.5 becomes 124 and speed 12.34
        // becomes 12.3.
        switch (location.getLocType()) {
            case BDLocation.TypeNetWorkLocation:// 基站定位
                locationState.setText("基站定位");//定位状态
                mOfflineGpsData.setInfoType(1);// 基站
                BigDecimal LatDecimal = new BigDecimal(location.getLatitude());
                mOfflineGpsData.setLatitude(LatDecimal.setScale(6, BigDecimal.ROUND_HALF_UP).doubleValue());//纬度
                BigDecimal LonDecimal = new BigDecimal(location.getLongitude());
                mOfflineGpsData.setLongitude(LonDecimal.setScale(6, BigDecimal.ROUND_HALF_UP).doubleValue());//经度
                mOfflineGpsData.setHigh(location.getAltitude());//高度
                BigDecimal DirectDecimal = new BigDecimal(location.getDerect());
                mOfflineGpsData.setDirect(DirectDecimal.setScale(0, BigDecimal.ROUND_HALF_UP).intValue());//方向
                BigDecimal SpeedDecimal = new BigDecimal(location.getSpeed());
                mOfflineGpsData.setSpeed(SpeedDecimal.setScale(1, BigDecimal.ROUND_HALF_UP).doubleValue());//速度
                // The time stamp is the device clock at the callback, not a time taken from the
                // fix.
                mOfflineGpsData.setGpsTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                        .format(new Date(System.currentTimeMillis())));//GPS时间
                mOfflineGpsData.setTerminalId(loginUser.getMobileId());//设备id
                // Cell data is added only for network fixes.
                setGsmCell(mOfflineGpsData);
                mIsNewLocation = true;
                break;
            // Same as the network case except InfoType 0 and no cell data.
            case BDLocation.TypeGpsLocation:// GPS定位
                locationState.setText("卫星定位");
                mOfflineGpsData.setInfoType(0);// GPS
                BigDecimal LocBigDecmial = new BigDecimal(location.getLatitude());
                mOfflineGpsData.setLatitude(LocBigDecmial.setScale(6, BigDecimal.ROUND_HALF_UP).doubleValue());
                BigDecimal LonBigDecimal = new BigDecimal(location.getLongitude());
                mOfflineGpsData.setLongitude(LonBigDecimal.setScale(6, BigDecimal.ROUND_HALF_UP).doubleValue());
                mOfflineGpsData.setHigh(location.getAltitude());
                BigDecimal gpsDirectDecimal = new BigDecimal(location.getDerect());
                mOfflineGpsData.setDirect(gpsDirectDecimal.setScale(0, BigDecimal.ROUND_HALF_UP).intValue());
                BigDecimal speedDecimal = new BigDecimal(location.getSpeed());
                mOfflineGpsData.setSpeed(speedDecimal.setScale(1, BigDecimal.ROUND_HALF_UP).doubleValue());
                Date date = new Date();
                mOfflineGpsData.setGpsTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date));
                mOfflineGpsData.setTerminalId(loginUser.getMobileId());
                mIsNewLocation = true;
                break;
            default:
                // Any other fix type leaves mOfflineGpsData as it was and blocks single-point
                // saves.
                mIsNewLocation = false;
                break;
        }
    }

    // 页面信息
    private void setTextViewInfo(OfflineGPSData model) {
        // Example: speed 5.0 is shown as "5.0km/h"; longitude and latitude use Double's default
        // text.
        offlineLon.setText(model.getLongitude() + "");
        offlineLat.setText(model.getLatitude() + "");
        offlineDirection.setText(model.getDirect() + "");
        DecimalFormat df = new DecimalFormat("#0.0km/h");
        offlineSpeed.setText(df.format(model.getSpeed()));
    }

    /**
     * 判断是否打开GPS定位
     *
     * @return
     */
    private boolean hasOpenGPS() {
        // Checks only the "gps" provider; network location being on does not count.
        if (!mLocationService.isProviderEnabled("gps")) {
            return false;
        }
        return true;
    }

    /**
     * 实体封装
     *
     * @param offlineName
     * @param remark
     * @param type
     * @return 记录id
     */
    private long setOfflineGPSInfo(String offlineName, String remark, String type) {
        // The current time in milliseconds serves as the record id. It is returned so the caller
        // can link points to it through setPId. Each call replaces mOfflineGPS with a new object.
        long id = System.currentTimeMillis();
        mOfflineGPS = new OfflineGPS();
        mOfflineGPS.setId(id);
        mOfflineGPS.setUserId(loginUser.getUserId());
        mOfflineGPS.setType(type);//1:单点 坐标系选择
        mOfflineGPS.setName(offlineName);
        mOfflineGPS.setRemark(remark);
        // The terminal id comes from a fresh UserHelper lookup, while the user id comes from the
        // cached loginUser.
        mOfflineGPS.setTerminalId(UserHelper.getUserInfo(mActivity).getMobileId());
        mOfflineGPS.setCreateTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis())));
        return id;
    }

    //设置基站数据
    private void setGsmCell(OfflineGPSData model) {
        // The operator code is split into its first three characters for MCC and the next two for
        // MNC: "12345" gives MCC 123 and MNC 45. A string shorter than five characters, or one
        // with non-digits, throws; the exception is caught and printed, and the old values stay.
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        String countryAndNetworkCode = tm.getNetworkOperator();
        if (!UtilTools.isNullOrEmpty(countryAndNetworkCode)) {
            try {
                String mcc = countryAndNetworkCode.substring(0, 3);
                String mnc = countryAndNetworkCode.substring(3, 5);
                model.setMCC(Integer.parseInt(mcc));
                model.setMNC(Integer.parseInt(mnc));
            } catch (Exception e) {
                e.printStackTrace();
            }
            GsmCellLocation gsmCellLocation = null;
            try {
                // A cell location that is not a GsmCellLocation throws ClassCastException here.
                // That is swallowed and leaves gsmCellLocation null, so no LAC or cell id is set.
                gsmCellLocation = (GsmCellLocation) tm.getCellLocation();
            } catch (Exception e) {

            }
            if (gsmCellLocation != null) {
                int lac = gsmCellLocation.getLac();
                int cellid = gsmCellLocation.getCid();
                // -1 marks an unknown value, so only a pair with both parts known is written.
                if (lac != -1 && cellid != -1) {
                    model.setLAC(lac);
                    model.setCellId(cellid);
                }
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consumes the back key so the activity does not close directly; showSaveOrDelDailog
        // decides what happens.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            showSaveOrDelDailog();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 单点记录对话框
     */
    private void showRecordSingleDialog() {
        // Without a fresh fix it only shows a toast and opens no dialog.
        if (!mIsNewLocation) {
            ViewUtils.toastShowShort(mActivity, "未获取最新位置信息请稍等");
        } else {

            final View view = LayoutInflater.from(mActivity).inflate(R.layout.offline_save_setting, null);
            final EditText saveName = view.findViewById(R.id.offline_succession_name);
            // The default name is the current month, day, hour and minute plus a fixed suffix. It
            // is fully selected so typing replaces it.
            saveName.setText(new SimpleDateFormat("MM月dd日HH时mm分").format(new Date()) + "记录");
            saveName.setFocusable(true);
            saveName.setFocusableInTouchMode(true);
            saveName.requestFocus();
            saveName.findFocus();
            saveName.selectAll();
            final EditText remark = view.findViewById(R.id.offline_remark);
            // The shared layout also holds the series options (duration grid, interval, coordinate
            // type, filter); a single point uses none of them, so they are hidden.
            view.findViewById(R.id.offline_gridbox_text).setVisibility(View.GONE);
            view.findViewById(R.id.offline_gridbox).setVisibility(View.GONE);
            view.findViewById(R.id.txt_titlesplite_text).setVisibility(View.GONE);
            view.findViewById(R.id.txt_offline_dataType).setVisibility(View.GONE);
            view.findViewById(R.id.offlineFilter_layout).setVisibility(View.GONE);
            ViewUtils.genOkCancelAlertDialogBuilder(new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    String msg;
                    String offlineName = saveName.getText().toString();
                    String offlineRemark = "";
                    msg = "名称必填";
                    // An empty name passes false to setDialogShowing and shows the name-required
                    // toast; otherwise the toast reports the save result.
                    if (TextUtils.isEmpty(offlineName)) {
                        ViewUtils.setDialogShowing(dialog, false);
                    } else {
                        if (remark.getText() != null) {
                            offlineRemark = remark.getText().toString();
                        }
                        // Type "1" marks a single point. The point's pId is set to the new header
                        // id before both are cloned and saved together.
                        setOfflineGPSInfo(offlineName, offlineRemark, "1");
                        mOfflineGpsData.setPId(mOfflineGPS.getId());
                        if (controller.saveOnePoint(mOfflineGPS.clone(), mOfflineGpsData.clone())) {
                            msg = getString(R.string.offline_save_success_msg);
                        } else {
                            msg = getString(R.string.offline_save_error_msg);
                        }
                        // Cleared after the save, as on every other path that finishes a save.
                        mOfflineGPS = null;
                        ViewUtils.setDialogShowing(dialog, true);
                    }
                    ViewUtils.toastShowShort(mActivity, msg);
                }
            }, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    ViewUtils.setDialogShowing(dialog, true);
                }
            }, mActivity).setTitle("请输入名称和说明").setView(view).show();
        }
    }

    /**
     * 连续记录对话框
     */
    private void showRecordSerialDialog() {
        final View view = LayoutInflater.from(mActivity).inflate(R.layout.offline_save_setting, null);
        GridView gridBox = view.findViewById(R.id.offline_gridbox);
        // A new adapter is built each time the dialog opens, with every row unmarked until the
        // first is marked below.
        mAdapter = getRadioButtonAdapter(R.drawable.btn_radio_off, mItems);
        gridBox.setAdapter(mAdapter);
        // Only the first item is marked, so timeVal is set to 30 here to match it, as it also is
        // initially and after a save or a stop.
        timeVal = 30;
        ChangeRadioImg(mAdapter, 0, true);
        gridBox.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Every row is cleared and then the tapped one is marked, so exactly one row is
                // marked. The position sets timeVal in the same order as mItems.
                for (int i = 0; i < parent.getCount(); i++) {
                    ChangeRadioImg(mAdapter, i, false);
                }
                ChangeRadioImg(mAdapter, position, true);
                switch (position) {
                    case 0:
                        timeVal = 30;
                        break;
                    case 1:
                        timeVal = 60;
                        break;
                    case 2:
                        timeVal = 120;
                        break;
                    case 3:
                        timeVal = -1;
                        break;
                    default:
                        break;
                }
            }
        });
        //间隔
        mSpliteTime = view.findViewById(R.id.txt_titlesplite);
        mSpliteTime.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Opens the interval picker; the choice stays in mSplitIndex for later series too.
                setTime(timeVal);
            }
        });
        // 数据坐标系
        offlineDataType = view.findViewById(R.id.offline_dataType);
        // Opens the coordinate type picker; the choice stays in offlineDataTypeIndex for later
        // series too.
        offlineDataType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setOfflineDataType();
            }
        });

        final EditText offlineSuccessionName = view.findViewById(R.id.offline_succession_name);
        offlineSuccessionName.setText(new SimpleDateFormat("MM月dd日HH时mm分").format(new Date()) + "记录");
        offlineSuccessionName.selectAll();
        offlineSuccessionName.requestFocus();
        final EditText remark = view.findViewById(R.id.offline_remark);
        // Unlike the single-point dialog, the filter row is shown here.
        view.findViewById(R.id.offlineFilter_layout).setVisibility(View.VISIBLE);
        final CheckBox offlineFilter = view.findViewById(R.id.offlineFilter);

        ViewUtils.genOkCancelAlertDialogBuilder(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int what) {
                long id;
                String offlineName = offlineSuccessionName.getText().toString();
                // An empty name passes false to setDialogShowing and shows a toast; nothing is
                // saved.
                if (TextUtils.isEmpty(offlineName)) {
                    ViewUtils.setDialogShowing(dialog, false);
                    ViewUtils.toastShowShort(mActivity, "名称必填");
                } else {
                    String offlineRemark = "";
                    if (remark.getText() != null) {
                        offlineRemark = remark.getText().toString();
                    }
                    // The series header type is the coordinate type index as text, e.g. "4" by
                    // default.
                    id = setOfflineGPSInfo(offlineName, offlineRemark, offlineDataTypeIndex + "");
                    // The header is saved first. Only if that succeeds does the pending point get
                    // its pId, the checkbox value get copied into filter, and the series start. If
                    // it fails, no toast is shown and setDialogShowing is not called.
                    if (controller.saveOfflineGPSInfo(mOfflineGPS.clone())) {
                        mOfflineGpsData.setPId(id);
                        filter = offlineFilter.isChecked();
                        execute();
                        ViewUtils.setDialogShowing(dialog, true);
                    }
                }
            }
        }, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                ViewUtils.setDialogShowing(dialog, true);
            }
        }, mActivity).setTitle("确认连续记录位置").setView(view).show();
    }

    /**
     * 点击返回时，记录中则提示是否停止记录，否则关闭页面
     */
    private void showSaveOrDelDailog() {
        // A visible status button means a series is running, so the user is asked to stop; GONE
        // means idle, so the screen closes. Any other visibility does nothing.
        switch (offlineSaveMsg.getVisibility()) {
            case View.VISIBLE:
                ViewUtils.showOkCancelAlertDialog(new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        // Stop path: sends saveFlag -1 with the current header, cancels the
                        // countdown, restores the idle buttons, resets timeVal to 30 and clears
                        // mOfflineGPS. The header must be put into the intent before it is
                        // cleared.
                        final Intent intent = new Intent(mActivity, OfflineService.class);
                        intent.putExtra("saveFlag", -1);
                        intent.putExtra("offlineGPS", mOfflineGPS);
                        startService(intent);
                        if (brewCountDownTimer != null) {
                            brewCountDownTimer.cancel();
                            brewCountDownTimer = null;
                        }
                        toggleMsgBut(false);
                        timeVal = 30;
                        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
                        mOfflineGPS = null;
                    }
                }, null, mActivity, "是否停止记录？");
                break;
            case View.GONE:
                finish();
                break;
        }
    }

    /**
     * Countdown for a timed series: its constructor starts recording, each one-second tick shows
     * the remaining time, and onFinish ends the series.
     */
    private class BrewCountDownTimer extends CountDownTimer {

        /**
         * Building the timer already switches the buttons and starts OfflineService with saveFlag
         * 1, so constructing it is what starts the series; start() only begins the ticks.
         */
        public BrewCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);

            // 按钮
            toggleMsgBut(true);
            offlineSaveMsg.setText("");
            Intent intent = new Intent(mActivity, OfflineService.class);
            intent.putExtra("mSplitIndex", mSplitIndex);
            intent.putExtra("saveFlag", 1);
            intent.putExtra("filter", filter);
            intent.putExtra("offlineGPS", mOfflineGPS);
            startService(intent);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            String brewTimes;
            // The cast applies to millisUntilFinished before the divisions. Example: 125,000 ms
            // gives minute 2 and the text "2分5秒" (minutes, seconds); 45,000 ms gives minute 0 and
            // only "45秒".
            int minute = (int) millisUntilFinished / 1000 / 60;
            if (minute > 0) {
                brewTimes = millisUntilFinished / 1000 / 60 + "分" + (millisUntilFinished / 1000) % 60 + "秒";
            } else {
                brewTimes = (millisUntilFinished / 1000) % 60 + "秒";
            }
            String temp;
            if (hasOpenGPS()) {
                temp = String.format("记录中（%s/条）单击停止记录\n[" + brewTimes + "]，已打开GPS可以关屏", OfflineTimeSplitEnum.getByIndex(mSplitIndex).getTitle());
            } else {
                temp = String.format("记录中（%s/条）单击停止记录\n[" + brewTimes + "]，关屏后无法基站定位，如需关屏，请打开GPS", OfflineTimeSplitEnum.getByIndex(mSplitIndex).getTitle());
            }
            offlineSaveMsg.setText(temp);
        }

        @Override
        public void onFinish() {
            // When time runs out, the idle buttons return at once and the service is told to end
            // with saveFlag 2; OfflineReceiver shows the outcome if a result arrives.
            toggleMsgBut(false);
            final Intent intent = new Intent(mActivity, OfflineService.class);
            intent.putExtra("saveFlag", 2);
            intent.putExtra("offlineGPS", mOfflineGPS);
            startService(intent);
        }
    }

    private class OfflineReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reads "SavedOfflineCount", defaulting to -1 when absent. A positive count shows the
            // success text. A count of 0 sends saveFlag -1 for the current header and reports that
            // the position was not updated. A negative or missing count reports failure.
            String msg;
            try {
                int savedCount = intent.getIntExtra("SavedOfflineCount", -1);
                if (savedCount > 0) {
                    msg = getString(R.string.offline_save_success_msg);
                } else if (savedCount == 0) {
                    Intent i = new Intent(mActivity, OfflineService.class);
                    i.putExtra("saveFlag", -1);
                    i.putExtra("offlineGPS", mOfflineGPS);
                    startService(i);
                    msg = "地理位置未更新，未保存轨迹";
                } else {
                    msg = "轨迹保存失败";
                }
                // Whatever the count, the screen returns to idle, timeVal goes back to 30 and
                // mOfflineGPS to null, and then the message is shown in a dialog. An exception is
                // printed and skips these steps.
                toggleMsgBut(false);
                timeVal = 30;
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
                mOfflineGPS = null;
                new AlertDialog.Builder(mActivity).setPositiveButton(android.R.string.ok, null)
                        .setTitle(R.string.prompt).setMessage(msg).show();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

    }
}
