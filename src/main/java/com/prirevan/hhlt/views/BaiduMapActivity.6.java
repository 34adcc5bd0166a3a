package com.prirevan.hhlt.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.SensorEventListener;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import com.baidu.mapapi.map.MapController;
import com.baidu.mapapi.map.OverlayItem;
import com.baidu.mapapi.search.MKStep;
import com.prirevan.hhlt.R;
import com.prirevan.hhlt.common.ActivityHelper;
import com.prirevan.hhlt.common.ClickViewShowDialog;
import com.prirevan.hhlt.common.ImageUtil;
import com.prirevan.hhlt.common.MapHelper;
import com.prirevan.hhlt.common.MarkerLabel;
import com.prirevan.hhlt.common.TimeUtils;
import com.prirevan.hhlt.common.ViewUtils;
import com.prirevan.hhlt.controllers.PoiController;
import com.prirevan.hhlt.data.TrackData;
import com.prirevan.hhlt.data.UserHelper;
import com.prirevan.hhlt.map.PolylineOverlayManager;
import com.prirevan.hhlt.models.HistoryTrackParameters;
import com.prirevan.hhlt.models.MDevice;
import com.prirevan.hhlt.models.MPoi;
import com.prirevan.hhlt.models.MUser;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Map screen that shows devices, POIs, history and recent tracks, and route steps on a Baidu map,
 * with dialogs for layers and per-item actions.
 */
public class BaiduMapActivity extends BaseActivity implements
        SensorEventListener {
    private MUser mMyUser;
    private Activity mActivity;
    private MapController mMapController;
    private LinearLayout mLeftTopPanel;
    private LinearLayout mMiniPanel;

    /**
     * Selected recent-track option: 0 to 2 come from the track menu, 3 is a ten-minute window, and
     * -1 means no recent track is shown. Any other value makes showRecentPath stop with a toast.
     */
    private int mRecentPathMode = -1;
    private String[] mAllMayLayers;

    private PoiController mPoiController;

    private TrackData mTrackData;

    private PolylineOverlayManager mHistoryTrackOverlayManager;

    private RecentPathLoadTask mRecentPathLoadTask;

    /**
     * Marker of the route step now shown, or null when none is shown.
     */
    private MarkerLabel mCurrentStepMarker;
    private int mCurrentStepIndex = -1;

    private boolean mShowAllDevicesLayer;
    private boolean mShowAllPoisLayer;
    private boolean mShowSatelliteLayer;
    private boolean mShowTrafficLayer;

    private MDevice mDevice;

    private boolean mIsExistsPoiGuide;

    private MDevice mTrackTerminal;

    /**
     * Shows the full top-left panel and hides the mini panel; the two are never shown together by
     * this method.
     */
    private void showLeftTopPanel() {
        mMiniPanel.setVisibility(View.GONE);
        mLeftTopPanel.setVisibility(View.VISIBLE);
    }

    @SuppressWarnings("deprecation")
    private void showHistoryTrackPanel(final TrackData trackData) {
        showLeftTopPanel();
        new ClickViewShowDialog().showBaiduActivityTrackDialog(this, mLeftTopPanel, mTrackData);
        TextView mLine1 = (TextView) findViewById(R.id.track_line1);
        TextView mLine2 = (TextView) findViewById(R.id.track_line2);
        TextView mLine3 = (TextView) findViewById(R.id.track_line3);
        TextView mLine4 = (TextView) findViewById(R.id.track_line4);
        TextView mLine5 = (TextView) findViewById(R.id.track_line5);
        TextView mTitle = (TextView) findViewById(R.id.track_info_title);
        String beginTime = trackData.getBeginTime();
        String endTime = trackData.getEndTime();
        String shortBeginTime = TimeUtils.date2string(TimeUtils.string2date(beginTime, "yyyy-MM-dd hh:mm:ss"), "HH:mm");
        String shortEndTime = TimeUtils.date2string(TimeUtils.string2date(endTime, "yyyy-MM-dd hh:mm:ss"), "HH:mm");
        // When start and end fall on the same day, the date is shown once followed by both times.
        // Otherwise each time is shown with its own date.
        if (ViewUtils.getFormatDateTimeToDay(beginTime).equals(
                ViewUtils.getFormatDateTimeToDay(endTime))) {
            String showTime =
                    ViewUtils.getFormatDateTimeToDay(beginTime);
            mLine1.setText("起止："
                    + showTime + " "
                    + shortBeginTime + "-"
                    + shortEndTime);
        } else {
            mLine1.setText("起止："
                    + ViewUtils.getFormatDateTimeToDay(beginTime)
                    + shortBeginTime
                    + "-"
                    + ViewUtils.getFormatDateTimeToDay(endTime)
                    + " "
                    + shortEndTime);
        }

        mLine2.setText("耗时：" + trackData.getDuration());

        // Distances over 1000 m are shown in km with two decimals, e.g. 2500 m shows as "2.50 km".
        // Exactly 1000 m stays "1000 m".
        if (trackData.getTotalDistance() > 1000) {
            DecimalFormat dcmFmt = new DecimalFormat("0.00");
            mLine3.setText("总长："
                    + dcmFmt.format(Double.parseDouble(String.valueOf(trackData.getTotalDistance())) / 1000) + " km");
        } else {
            mLine3.setText("总长：" + trackData.getTotalDistance() + " m");
        }

        mLine4.setText("均速：" + trackData.getAverageSpeed() + " km/h");
        mLine5.setText("最高：" + trackData.getMaxSpeed() + " km/h");
        // The title, its tap-to-fit action and the avatar are set only when a terminal is known.
        // Otherwise they keep whatever they showed before.
        if (null != mTrackTerminal) {
            mTitle.setText(mTrackTerminal.getNickName());

            mTitle.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Fits the map to the track's points. It does nothing if no track overlay
                    // exists.
                    if (mHistoryTrackOverlayManager != null) {
                        MapHelper.setViewport(mMapController, mHistoryTrackOverlayManager.getPoints());
                    }
                }
            });

            ImageView userAvatar = (ImageView) findViewById(R.id.track_useravatar);
            ImageUtil.setUserAvatar(userAvatar, mMyUser.getUserAvatar(),mMyUser.getIsCustomAvatar());
        }

        findViewById(R.id.imgFullScreen).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        hideLeftTopPanel(false);
                        showMiniPanel(trackData.getTerminalName());
                    }
                });

        findViewById(R.id.track_info_close).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        hideLeftTopPanel(true);
                    }
                });
        new ClickViewShowDialog().showBaiduActivityTrackDialog(this, mLeftTopPanel, trackData);
    }

    /**
     * Collapses the top-left panel into the mini panel titled with the terminal name. The size
     * button expands it again, and close hides the mini panel only. Returns the close button.
     */
    private ImageView showMiniPanel(String terminalName) {

        hideLeftTopPanel(false);
        ((TextView) findViewById(R.id.mini_title)).setText(terminalName);

        mMiniPanel.findViewById(R.id.mini_btnSetSize).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showLeftTopPanel();
                    }
                });
        ImageView btnClose = (ImageView) mMiniPanel
                .findViewById(R.id.mini_close);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mMiniPanel.setVisibility(View.GONE);
            }

        });
        return btnClose;
    }

    private void showLoadLayersDiaglog() {
        View view = getLayoutInflater().inflate(R.layout.sellayer, null);
        GridView gv = (GridView) view.findViewById(R.id.grid_layer);
        ArrayList<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();
        int index = 0;
        // The position in mAllMayLayers fixes the layer: 0 devices, 1 POIs, 2 satellite, 3
        // traffic. The OK handler uses the same positions, so both switches must change together.
        for (String layerName : mAllMayLayers) {
            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("itemRadioText", layerName);
            switch (index) {
                case 0:
                    map.put("itemImg", R.drawable.da_layer_terminal);
                    map.put("itemRadioImg", mShowAllDevicesLayer ? R.drawable.btn_radio_on : R.drawable.btn_radio_off);
                    break;
                case 1:
                    map.put("itemImg", R.drawable.da_layer_poi);
                    map.put("itemRadioImg", mShowAllPoisLayer ? R.drawable.btn_radio_on : R.drawable.btn_radio_off);
                    break;
                case 2:
                    map.put("itemImg", R.drawable.da_layer_satellite);
                    map.put("itemRadioImg", mShowSatelliteLayer ? R.drawable.btn_radio_on : R.drawable.btn_radio_off);
                    break;
                case 3:
                    map.put("itemImg", R.drawable.da_layer_traffic);
                    map.put("itemRadioImg", mShowTrafficLayer ? R.drawable.btn_radio_on : R.drawable.btn_radio_off);
                    break;
                default:
                    break;

            }

            items.add(map);
            index++;
        }
        final String[] from_unit = {"itemRadioImg", "itemRadioText", "itemImg"};
        final int[] to_unit = {R.id.item_radioimg, R.id.item_radiotext, R.id.item_img};
        final SimpleAdapter adapter = new SimpleAdapter(mActivity, items, R.layout.item_layer, from_unit, to_unit);
        gv.setAdapter(adapter);
        gv.requestFocus();
        gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                changeCheckBoxImg(adapter, position);
            }
        });
        new AlertDialog.Builder(mActivity)
                .setTitle("图层")
                .setView(view)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        for (int i = 0; i < adapter.getCount(); i++) {
                            // A layer counts as on only if its row's radio image is btn_radio_on.
                            // The flags change only on OK, and cancel leaves them as they were.
                            boolean isChecked = ((HashMap<String, Object>) adapter.getItem(i)).get("itemRadioImg").equals(R.drawable.btn_radio_on);
                            switch (i) {
                                case 0:
                                    mShowAllDevicesLayer = isChecked;
                                    break;
                                case 1:
                                    mShowAllPoisLayer = isChecked;
                                    break;
                                case 2:
                                    mShowSatelliteLayer = isChecked;
                                    break;
                                case 3:
                                    mShowTrafficLayer = isChecked;
                                    break;
                                default:
                                    break;
                            }
                        }
                        showMapLayers();

                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();

    }

    /**
     * Re-adds the device and POI overlays, then applies the satellite and traffic flags to the
     * map.
     */
    private void showMapLayers() {
        addDeviceOverlay();
        addPoiOverlay();

        mMapView.setSatellite(mShowSatelliteLayer);
        mMapView.setTraffic(mShowTrafficLayer);
    }

    private void showRecentPathDiaglog(MDevice mDevice) {
        if (UserHelper.checkLogin(mActivity)) {
            String[] items = getResources().getStringArray(R.array.device_track_history_select_item);
            final ArrayList<ViewUtils.ImageWithText> menuList = new ArrayList<ViewUtils.ImageWithText>();
            menuList.add(new ViewUtils.ImageWithText(R.drawable.menu_icon_history, items[0]));
            menuList.add(new ViewUtils.ImageWithText(R.drawable.menu_icon_history, items[1]));
            menuList.add(new ViewUtils.ImageWithText(R.drawable.menu_icon_history, items[2]));
            BaseAdapter mBaseAdapter = new ViewUtils.WithImageMenuAdapter(menuList, mActivity);

            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            builder.setTitle("显示轨迹")
                    .setAdapter(mBaseAdapter, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // The menu has three entries, so which is 0 to 2.
                            mRecentPathMode = which;
                            showRecentPath(true);
                        }
                    })
                    .setNegativeButton("取消", null);

            // The clear button is offered only while a recent track is active. Clearing it resets
            // the mode to -1, so the button is hidden next time.
            if (mRecentPathMode >= 0) {
                builder.setPositiveButton("清除轨迹",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                removeRecentPathOverlay();
                                mRecentPathMode = -1;
                            }
                        });
            }
            builder.show();
        }
    }

    /**
     * Builds the query for the recent track of mDevice and starts a download. The window ends at
     * the device's last GPS upload time, not the current time. It does nothing if there is no
     * device or no GPS fix.
     */
    private void showRecentPath(boolean showDrawMsgDilag) {
        if (mDevice == null || mDevice.getGpsInfo() == null) return;

        String endTime = mDevice.getGpsInfo().getUpTime();
        long endTimeMS = TimeUtils.string2date(endTime, "yyyy-MM-dd HH:mm:ss").getTime();
        String beginTime = null;

        HistoryTrackParameters parameters = new HistoryTrackParameters();
        switch (mRecentPathMode) {
            case 0://最近半小时
                parameters.setStateFilter(1);
                // 30 minutes back: 1000 * 60 * 30 = 1,800,000 ms. Modes 0 and 1 cover the same
                // window and differ only in the state filter (1 or 2).
                beginTime = TimeUtils.long2string(endTimeMS - 1000 * 60 * 30, null);
                break;
            case 1://最近半小时
                parameters.setStateFilter(2);
                beginTime = TimeUtils.long2string(endTimeMS - 1000 * 60 * 30, null);
                break;
            case 2://最近两天，只取最近50个点
                parameters.setStateFilter(1);
                parameters.setPickRecentPoints(50);
                // Two days is 1000 * 60 * 60 * 24 * 2 = 172,800,000 ms. The product is int
                // arithmetic, so it must stay under 2,147,483,647. Widening the window much
                // further would need a long factor.
                beginTime = TimeUtils.long2string(endTimeMS - 1000 * 60 * 60 * 24 * 2, null);
                break;
            case 3://最近十分钟
                parameters.setStateFilter(2);
                beginTime = TimeUtils.long2string(endTimeMS - 1000 * 60 * 10, null);
                break;
            default:
                break;
        }

        // Reached when mRecentPathMode is -1 or another unmapped value.
        if (beginTime == null) {
            ViewUtils.toastShowShort(mActivity, "轨迹下载的开始时间为空");
            return;
        }

        parameters.setBeginTime(beginTime);
        parameters.setEndTime(endTime);
        parameters.setIsTerminalOwner(true);
        parameters.setTerminalId(mDevice.getTerminalId());
        // This call decides the owner flag and replaces the true set just above. Mode type 0 sends
        // concerner id 0; any other type sends the logged-in user's id.
        parameters.setIsTerminalOwner(mDevice.getTerminalModeType() == 0);
        if (mDevice.getTerminalModeType() == 0) {
            parameters.setConcernerId(0);
        } else {
            parameters.setConcernerId(UserHelper
                    .getUserInfo(mActivity).getUserId());
        }

        // At most one download runs at a time. While the previous task is unfinished, the helper
        // is given a "try later" message and no new task starts.
        if (ViewUtils.isAsyncTaskCompleted(mActivity, mRecentPathLoadTask,
                "轨迹下载未完成，请稍后再试。")) {
            mRecentPathLoadTask = new RecentPathLoadTask(parameters, showDrawMsgDilag);
            mRecentPathLoadTask.execute();
        }

    }

    /**
     * Centres the map on a route step and labels it with mCurrentStepIndex. The previous step
     * marker is removed first, so at most one is on the map.
     */
    private void showMKStepOnMap(MKStep step) {
        mMapController.setCenter(step.getPoint());
        removeCurrentStepRemark();

        mCurrentStepMarker = MapHelper.addMapRemarkMarker(mMapView, step.getContent(), mCurrentStepIndex, step.getPoint(), 4, 0, false);

        mCurrentStepMarker.Views.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mMapView.removeView(v);
                mCurrentStepMarker = null;
            }
        });
    }

    /**
     * Same as the MKStep version, for an overlay item; its title becomes the marker text.
     */
    private void showMKStepOnMap(OverlayItem item) {
        mMapController.setCenter(item.getPoint());
        removeCurrentStepRemark();
        mCurrentStepMarker = MapHelper.addMapRemarkMarker(mMapView, item.getTitle(), mCurrentStepIndex, item.getPoint(), 4, 0, false);

        mCurrentStepMarker.Views.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mMapView.removeView(v);
                mCurrentStepMarker = null;

            }
        });
    }

    /**
     * The menu is built from whatever applies: track history and followers are added only for the
     * device's own user. A choice is matched by its text, not its position, because the positions
     * shift between users. R.array.box_click_item needs at least six entries.
     */
    private void showMoreMenuDialog(final MDevice device) {
        String[] items = getResources().getStringArray(R.array.box_click_item);
        final ArrayList<ViewUtils.ImageWithText> menuList = new ArrayList<ViewUtils.ImageWithText>();
        menuList.add(new ViewUtils.ImageWithText(R.drawable.menu_icon_location, items[0]));
        menuList.add(new ViewUtils.ImageWithText(R.drawable.menu_icon_imgbrowse, items[5]));
        if (device.getUserId() == mMyUser.getUserId()) {
            menuList.add(new ViewUtils.ImageWithText(R.drawable.menu_icon_track, "轨迹记录"));
        }
        menuList.add(new ViewUtils.ImageWithText(R.drawable.menu_icon_enclosure_control, "围栏监控"));
        if (device.getUserId() == mMyUser.getUserId()) {
            menuList.add(new ViewUtils.ImageWithText(R.drawable.menu_icon_follower, "关注者"));
        }
        BaseAdapter mBaseAdapter = new ViewUtils.WithImageMenuAdapter(menuList, mActivity);
        new AlertDialog.Builder(mActivity)
                .setTitle(R.string.prompt)
                .setAdapter(mBaseAdapter, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                String selectedText = menuList.get(which).getImgText();
                                if (selectedText.equals(items[0])) {
                                    loadDevice(true);
                                } else if (selectedText.equals(items[5])) {
                                    showLoadLayersDiaglog();
                                } else if ("轨迹记录".equals(selectedText)) {
                                    if (UserHelper.checkLogin(mActivity)) {
                                        Intent intent = new Intent(mActivity, TrackRecordActivity.class);
                                        intent.putExtra("Terminal", device);
                                        startActivity(intent);
                                    }
                                } else if ("围栏监控".equals(selectedText)) {
                                    TerminalActivity.showEnclosureApps(mActivity, device);
                                } else if ("关注者".equals(selectedText)) {
                                    ActivityHelper.startDeviceConcernersActivity(mActivity, device);
                                }
                            }
                        }
                )
                .setNegativeButton("取消", null).show();
    }

    /**
     * Edit and photo upload are offered only when the current user created the POI. The photo
     * viewer appears only if the POI has photos. The guide entry appears only for an owned POI
     * that is not a category. R.array.box_click_item needs at least eight entries here.
     */
    private void showMoreMenuDialog(final MPoi poi) {
        final boolean isOwned;

        if (poi.getCreatorId() == mMyUser.getUserId()) {
            isOwned = true;
        } else {
            isOwned = false;
        }

        String[] items = getResources().getStringArray(R.array.box_click_item);
        final ArrayList<ViewUtils.ImageWithText> menuList = new ArrayList<ViewUtils.ImageWithText>();
        menuList.add(new ViewUtils.ImageWithText(R.drawable.menu_icon_location, items[0]));
        menuList.add(new ViewUtils.ImageWithText(R.drawable.menu_icon_imgbrowse, items[5]));
        menuList.add(new ViewUtils.ImageWithText(R.drawable.menu_icon_info, items[1]));
        if (isOwned) {
            menuList.add(new ViewUtils.ImageWithText(R.drawable.menu_icon_edit, items[7]));
            menuList.add(new ViewUtils.ImageWithText(R.drawable.menu_icon_poi_img_upload, items[3]));
        }
        if (poi.getHasPhotos()) {
            menuList.add(new ViewUtils.ImageWithText(R.drawable.menu_icon_poi_img, items[2]));
        }
        if (isOwned && !poi.isCategory()) {
            // The label depends on whether a guide already exists. Both labels open the same guide
            // activity below.
            menuList.add(new ViewUtils.ImageWithText(R.drawable.menu_icon_edit, mIsExistsPoiGuide ? items[6] : items[4]));
        }
        BaseAdapter mBaseAdapter = new ViewUtils.WithImageMenuAdapter(menuList, mActivity);
        new AlertDialog.Builder(mActivity)
                .setTitle(R.string.prompt)
                .setAdapter(mBaseAdapter, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        String selectedText = menuList.get(which).getImgText();
                        // The choice is matched by identity against the same array entries that
                        // labelled the menu.
                        if (selectedText == items[0]) {//定位到地图
                            loadView4Poi(poi, false);
                        } else if (selectedText == items[1]) {//POI详细信息
                            mPoiController.showConcernDetailDialog(poi);
                        } else if (selectedText == items[2]) {//显示POI图片
                            ViewUtils.startPhotoShowActivity(mActivity, poi);
                        } else if (selectedText == items[3]) {//上传POI图片
                            if (UserHelper.checkLogin(mActivity)) {
                                new ClickViewShowDialog().showSelectUploadPoiImgDialog(mActivity, poi.getPoiId());
                            }
                        } else if (selectedText == items[4] || selectedText == items[6]) {//导游图
                            startPoiDrawRouteMapActivity(poi);
                        } else if (selectedText == items[5]) {//图层
                            showLoadLayersDiaglog();
                        } else if (selectedText == items[7]) {
                            //编辑POI
                            mPoiController.editPoiDialog(poi);
                        }

                    }
                })
                .setNegativeButton("取消", null).show();
    }


}
