/*
 * Manages offline map packages through the Baidu MKOfflineMap API, shown in two tabs: a download
 * list of local packages, and a city list made of hot cities plus a province tree. Each list is
 * rebuilt by a load method that makes a fresh adapter from the offline map's data. The list view
 * fields are set only when a tab's content factory runs, and the load methods do nothing until
 * then. Taps on a city go through cityDownloadOnClick and menu taps on local rows through
 * showItemMenuDialog; both start or pause work through packageDownload and packagePause, which
 * share mCurentCityID as the single tracked download. Progress reports arrive in
 * onGetOfflineMapState and replace the matching row in the download list.
 */
package com.prirevan.hhlt.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TabHost.TabContentFactory;
import android.widget.TabHost.TabSpec;
import android.widget.TextView;

import com.baidu.mapapi.map.MKOLSearchRecord;
import com.baidu.mapapi.map.MKOLUpdateElement;
import com.baidu.mapapi.map.MKOfflineMap;
import com.baidu.mapapi.map.MKOfflineMapListener;
import com.baidu.mapapi.map.MapView;
import com.prirevan.hhlt.R;
import com.prirevan.hhlt.common.ListViewAdapter;
import com.prirevan.hhlt.common.ViewUtils;
import com.prirevan.hhlt.common.ViewUtils.ImageWithText;
import com.prirevan.hhlt.common.ViewUtils.WithImageMenuAdapter;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/*
 * 离线地图下载管理
 */
public class OfflinePackageActivity extends BaseTabActivity
                                    implements MKOfflineMapListener {
    
    /**
     * Shown both when a tapped city is already complete with no update, and when the menu's
     * download item is chosen for such a package.
     */
    private static final String UP_TO_DATE_TIPS = "地图包已是最新版本, 无需再次下载。";
    
    /**
     * Kept so the anonymous listeners and adapters below can use the activity as a Context.
     */
    private Activity mActivity;
    
    /**
     * Made to supply the controller that MKOfflineMap.init needs; this class adds it to no layout,
     * but it still gets the lifecycle calls.
     */
    private MapView mMapView;
    
    /**
     * Created and initialised in onCreate and destroyed in onDestroy; the load methods check it
     * for null before use.
     */
    private MKOfflineMap mOfflineMap;
    
    /**
     * 当前下载城市id
     */
    private int mCurentCityID = -1;
    
    /**
     * 热门城市
     */
    private ListView mHotCityListView;
    
    /**
     * Replaced by a new adapter on each loadHotCityListView call, so a refresh always starts from
     * the offline map's current hot city list.
     */
    private ListViewAdapter<MKOLSearchRecord> mHotCityAdapter;
    
    /**
     * 省份(城市)列表
     */
    private ListView mProvinceListView;
    
    /**
     * Holds the province tree as a flat list: toggleProvinceList inserts a province's children
     * after it and removes them again, so item positions shift on each toggle.
     */
    private ListViewAdapter<MKOLSearchRecord> mProvinceAdapter;
    
    /**
     * 下载列表
     */
    private ListView mLocalListView;
    
    /**
     * Searched by cityID in onGetOfflineMapState and cityDownloadOnClick; rebuilt by
     * loadLocalListView after starts, pauses and removals that change package state.
     */
    private ListViewAdapter<MKOLUpdateElement> mLocalListAdapter;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The map manager is set up before the MapView and MKOfflineMap below are created;
        // onDestroy releases it last.
        MainApp.getInstance().initBMapManager(this);
        super.setTitleView(this.getString(R.string.menu_downofflinemap), R.drawable.poi_toptitle);
        
        mActivity = this;
        mMapView = new MapView(mActivity);
        mOfflineMap = new MKOfflineMap();
        // Registers this activity as the listener, so download progress comes back through
        // onGetOfflineMapState.
        mOfflineMap.init(mMapView.getController(), OfflinePackageActivity.this);
        
        // 初始化Tabs
        initTabs();
    }

    @Override
    protected void onDestroy() {
        // Tears down in reverse order of creation: offline map, then map view, then the shared map
        // manager.
        mOfflineMap.destroy();
        mMapView.destroy();
        MainApp.getInstance().destroyBMapManager(mActivity);
        super.onDestroy();
    }

    @Override
    public void onGetOfflineMapState(int type, int state) {
        // Only download progress reports are handled; any other type is ignored.
        switch (type) {
        case MKOfflineMap.TYPE_DOWNLOAD_UPDATE:
            // For this type the state argument is passed as the city id to look up the package
            // info; a null result leaves the list unchanged.
            MKOLUpdateElement update = mOfflineMap.getUpdateInfo(state);
            if (update != null) {
                List<MKOLUpdateElement> localList = mLocalListAdapter.getDataList();
                // Linear search by cityID; only the first matching row is replaced, and nothing is
                // added when the city is not listed, so a new entry appears only after
                // loadLocalListView.
                for (int i = 0; i < localList.size(); i++) {
                    if (localList.get(i).cityID == update.cityID) {
                        mLocalListAdapter.replaceItem(i, update);
                        break;
                    }
                }
            }
            break;
        }
    }
    
    @Override
    protected void onPause() {
        // Leaving the screen pauses the tracked download; packagePause resets mCurentCityID to -1,
        // and the reload shows the paused state.
        if (mCurentCityID >= 0) {
            packagePause(mCurentCityID);
            loadLocalListView();
        }
        // Lifecycle calls are forwarded to the MapView here and in onResume, onSaveInstanceState
        // and onRestoreInstanceState.
        mMapView.onPause();
        super.onPause();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        mMapView.onRestoreInstanceState(savedInstanceState);
    }
    
    @Override
    protected void onResume() {
        mMapView.onResume();
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mMapView.onSaveInstanceState(outState);
    }
    
    /**
     * 城市下载事件处理
     * @param item
     */
    private void cityDownloadOnClick(MKOLSearchRecord item) {
        // True means a download should start; it stays true when the city has no local entry, or
        // its entry is paused and incomplete, or finished with an update available.
        boolean existsUpdate = true;
        for (MKOLUpdateElement update : mLocalListAdapter.getDataList()) {
            if (update.cityID != item.cityID) {
                continue;
            }
            
            // A city that is already downloading is not started again.
            if (update.status == MKOLUpdateElement.DOWNLOADING) {
                existsUpdate = false;
                ViewUtils.toastShowShort(mActivity, item.cityName + "已在下载列表中");
            } else {
                // Ratio 100 with no update leaves nothing to fetch; a paused package at ratio 60
                // falls through and is started again.
                if (!update.update && update.ratio == 100) {
                    existsUpdate = false;
                    ViewUtils.toastShowShort(mActivity, UP_TO_DATE_TIPS);
                }
            }
            // Only the first local entry for this city is checked.
            break;
        }
        if (existsUpdate) {
            ViewUtils.toastShowShort(mActivity,
                    String.format("开始下载[%s]离线地图", item.cityName));
            packageDownload(item.cityID);
            loadLocalListView();
            // Switches to the download list, which initTabs adds as index 0, so the new entry is
            // visible.
            super.getTabHost().setCurrentTab(0);
        }
    }
    
    /** ****************** UI ****************** **/
    
    private void initTabs() {
        // The download list is added first because index 0 is what cityDownloadOnClick and the
        // final setCurrentTab select.
        TabHost tabs = super.getTabHost();
        TabSpec spec = tabs.newTabSpec("Tab1");
        spec.setContent(genLocalTabContent());
        spec.setIndicator(super.genTabIndicator("下载管理"));
        tabs.addTab(spec);
        
        spec = tabs.newTabSpec("Tab2");
        spec.setContent(genCityProvinceTabContent());
        spec.setIndicator(super.genTabIndicator("城市列表"));
        tabs.addTab(spec);
        
        tabs.setCurrentTab(0);
    }
    
    private TabContentFactory genCityProvinceTabContent() {
        /*
         * 城市/省份列表
         */
        TabContentFactory tabFactory = new TabContentFactory() {
            @Override
            public View createTabContent(String tag) {
                // Both tabs inflate the same layout; this tab also fills the second panel with the
                // province list.
                View view = LayoutInflater.from(mActivity).inflate(R.layout.offline_package, null);
                // The list view fields are assigned only here, when the tab content is first
                // built; until then loadHotCityListView and loadProvinceListView return at once.
                mHotCityListView = (ListView) view.findViewById(R.id.lstPackage);
                TextView emptyView1 = (TextView) view.findViewById(R.id.txtEmptyTips);
                emptyView1.setText("无热点城市");
                mHotCityListView.setEmptyView(emptyView1);
                final TextView txtLeftTitle = (TextView) view.findViewById(R.id.txtLeftTitle);
                txtLeftTitle.setText("热门城市");
                txtLeftTitle.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Tapping the title toggles this list through ViewUtils.
                        ViewUtils.onViewToggleClick(mHotCityListView, v);
                    }
                });
                View refreshBtn = view.findViewById(R.id.btnRefresh);
                refreshBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Refresh first resets the title through setTitleExpanded, then builds a
                        // new adapter from fresh offline map data.
                        ViewUtils.setTitleExpanded(txtLeftTitle);
                        loadHotCityListView();
                    }
                });
                loadHotCityListView();

                // Only this tab makes the second panel visible; the download tab leaves it as the
                // layout sets it.
                view.findViewById(R.id.secondPanel).setVisibility(View.VISIBLE);
                mProvinceListView = (ListView) view.findViewById(R.id.lstPackage2);
                TextView emptyView2 = (TextView) view.findViewById(R.id.txtEmptyTips2);
                emptyView2.setText("无省份城市");
                mProvinceListView.setEmptyView(emptyView2);
                final TextView txtLeftTitle2 = (TextView) view.findViewById(R.id.txtLeftTitle2);
                txtLeftTitle2.setText("全国");
                txtLeftTitle2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ViewUtils.onViewToggleClick(mProvinceListView, v);
                    }
                });
                View refreshBtn2 = view.findViewById(R.id.btnRefresh2);
                refreshBtn2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ViewUtils.setTitleExpanded(txtLeftTitle2);
                        loadProvinceListView();
                    }
                });
                // Built after the hot city list; both read from mOfflineMap, which onCreate set up
                // before initTabs ran.
                loadProvinceListView();
                return view;
            }
        };
        return tabFactory;
    }
    
    private TabContentFactory genLocalTabContent() {
        /*
         * 下载列表
         */
        TabContentFactory tabFactory = new TabContentFactory() {
            @Override
            public View createTabContent(String tag) {
                View view = LayoutInflater.from(mActivity).inflate(R.layout.offline_package, null);
                // Assigning mLocalListView here is what lets loadLocalListView build an adapter;
                // before this it returns without doing anything.
                mLocalListView = (ListView) view.findViewById(R.id.lstPackage);
                TextView emptyView = (TextView) view.findViewById(R.id.txtEmptyTips);
                emptyView.setText("无下载城市");
                mLocalListView.setEmptyView(emptyView);
                
                final TextView txtLeftTitle = (TextView) view.findViewById(R.id.txtLeftTitle);
                txtLeftTitle.setText("下载列表");
                txtLeftTitle.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ViewUtils.onViewToggleClick(mLocalListView, v);
                    }
                });
                View refreshBtn = view.findViewById(R.id.btnRefresh);
                refreshBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ViewUtils.setTitleExpanded(txtLeftTitle);
                        loadLocalListView();
                    }
                });
                loadLocalListView();
                return view;
            }
        };
        return tabFactory;
    }
    
    /**
     * 获取ListView为View绑定Holder
     * 
     * @param view View
     * @param setTag 是否为View绑定Holder
     */
    private ListViewHolder getListViewHolder(View view, boolean setTag) {
        // Returns null for a null view. With setTag true the holder is stored on the row, so a
        // recycled row gets back the same three views through getTag.
        ListViewHolder holder = null;
        if (view != null) {
            holder = new ListViewHolder();
            holder.btnAction = (TextView) view.findViewById(R.id.btnAction);
            holder.txtMainTitle = (TextView) view.findViewById(R.id.txtMainTitle);
            holder.txtSubTitle = (TextView) view.findViewById(R.id.txtSubTitle);
            if (setTag) {
                view.setTag(holder);
            }
        }
        return holder;
    }
    
    private String getPackageSize(int size) {
        String sizeDes = "";
        DecimalFormat one = new DecimalFormat("#0.0");
        // The division is done on ints, so bytes are cut to whole kilobytes first. For example,
        // 1,536,000 gives 1500, which is at least 1024, so 1500/1024 ≈ 1.46 is shown as "1.5M".
        // 500,000 gives 488, shown as "488.0K".
        double dsize = size / 1024;
        if (dsize < 1024.0) {
            sizeDes = one.format(dsize) + "K";
        } else {
            sizeDes = one.format(dsize / 1024.0) + "M";
        }
        return sizeDes;
    }
    
    /**
     * 加载热门城市列表
     */
    private void loadHotCityListView() {
        // The list view is null until the city tab's content is built, so calls before that are
        // skipped.
        if (mOfflineMap == null || mHotCityListView == null) {
            return;
        }
        
        mHotCityAdapter = new ListViewAdapter<MKOLSearchRecord>(mOfflineMap.getHotCityList()) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                ListViewHolder holder = null;
                // Rows are recycled: a new row stores its holder as the tag, and a reused row
                // reads it back.
                if (convertView == null) {
                    convertView = LayoutInflater.from(mActivity).inflate(R.layout.package_item, null);
                    holder = getListViewHolder(convertView, true);
                } else {
                    holder = (ListViewHolder) convertView.getTag();
                }
                
                final MKOLSearchRecord item = getItem(position);
                holder.txtMainTitle.setText(item.cityName);
                holder.txtSubTitle.setText(getPackageSize(item.size));
                holder.btnAction.setBackgroundResource(R.drawable.btn_download);
                // The listener is set again on each bind, so a recycled row acts on the item it
                // now shows; the tap goes through the same checks as the province list.
                holder.btnAction.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        cityDownloadOnClick(item);
                    }
                });
                return convertView;
            }
        };
        
        mHotCityListView.setAdapter(mHotCityAdapter);
    }
    
    /**
     * 加载下载列表
     */
    private void loadLocalListView() {
        if (mOfflineMap == null || mLocalListView == null) {
            return;
        }
        
        // scan is called before getAllUpdateInfo so the list is read after the offline map's scan
        // step.
        mOfflineMap.scan();
        mLocalListAdapter = new ListViewAdapter<MKOLUpdateElement>(mOfflineMap.getAllUpdateInfo()) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                ListViewHolder holder = null;
                if (convertView == null) {
                    convertView = LayoutInflater.from(mActivity).inflate(R.layout.package_item, null);
                    holder = getListViewHolder(convertView, true);
                } else {
                    holder = (ListViewHolder) convertView.getTag();
                }
                
                final MKOLUpdateElement item = getItem(position);
                // The title shows name, server package size and update state, e.g.
                // "name(1.5M,可更新)"; String.valueOf turns a null name into "null" instead of
                // throwing.
                holder.txtMainTitle.setText(
                        new StringBuilder(String.valueOf(item.cityName)).
                                append("(").append(getPackageSize(item.serversize)).
                                append(item.update ? ",可更新" : ",最新").
                                append(")").toString());
                // A complete package is marked FINISHED on the element itself, so
                // showItemMenuDialog later treats it as not downloading.
                if (item.ratio == 100) {
                    // 下载完成
                    item.status = MKOLUpdateElement.FINISHED;
                    holder.txtSubTitle.setText("已下载");
                } else {
                    // E.g. ratio 45 gives "下载中：45%" when the status is DOWNLOADING and
                    // "已暂停，下载率：45%" for any other status.
                    holder.txtSubTitle.setText(
                            (item.status == MKOLUpdateElement.DOWNLOADING ? "下载中：" : "已暂停，下载率：") + 
                            item.ratio + "%");
                }
                // Here the action button opens a menu instead of downloading, and its background
                // is not set in this adapter.
                holder.btnAction.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showItemMenuDialog(item);
                    }
                });
                
                return convertView;
            }
        };
        
        mLocalListView.setAdapter(mLocalListAdapter);
    }
    
    /**
     * 加载省份城市列表
     */
    private void loadProvinceListView() {
        if (mOfflineMap == null || mProvinceListView == null) {
            return;
        }
        
        mProvinceAdapter = new ListViewAdapter<MKOLSearchRecord>(mOfflineMap.getOfflineCityList()) {
            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                // Each bind inflates a fresh row and stores no holder, so padding and button text
                // set for one kind of row never carry over to another when positions shift after a
                // toggle.
                convertView = LayoutInflater.from(mActivity).inflate(R.layout.package_item, null);
                ListViewHolder holder = getListViewHolder(convertView, false);
                
                final MKOLSearchRecord item = getItem(position);
                holder.txtMainTitle.setText(item.cityName);
                // cityType 1 marks a collapsed province and -1 an expanded one, because
                // toggleProvinceList flips the sign; any other value is a downloadable city.
                final boolean isProvince = (Math.abs(item.cityType) == 1);
                if (isProvince) {
                    // E.g. a province with 12 child cities shows "共12个城市".
                    holder.txtSubTitle.setText(String.format("共%d个城市", item.childCities.size()));
                    holder.btnAction.setBackgroundResource(
                            item.cityType == 1 ? R.drawable.btn_expand : R.drawable.btn_collapse);
                    holder.btnAction.setText(item.cityType == 1 ? "展开" : "收起");
                } else {
                    holder.txtSubTitle.setText(getPackageSize(item.size));
                    holder.btnAction.setBackgroundResource(R.drawable.btn_download);
                    // 根据CityType设置缩进
                    if (item.cityType == 20) {
                        // Expanded children have their type multiplied by 10, so a child of type 2
                        // becomes 20 and is indented 30 pixels; other types keep the default
                        // padding.
                        holder.txtMainTitle.setPadding(30, 0, 0, 0);
                        holder.txtSubTitle.setPadding(30, 0, 0, 0);
                    }
                }
                
                holder.btnAction.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (isProvince) {
                            // position is the row's current index in the flat list, used to insert
                            // the children right after the province.
                            toggleProvinceList(item, position);
                        } else {
                            cityDownloadOnClick(item);
                        }
                    }
                });
                
                return convertView;
            }
        };
        
        mProvinceListView.setAdapter(mProvinceAdapter);
    }
    
    /**
     * 开始下载
     * @param cityId
     */
    private void packageDownload(int cityId) {
        // Pausing the same city first clears mCurentCityID if it already pointed there; then the
        // id is recorded and the download started, so only the most recently started city is
        // tracked.
        if (mOfflineMap != null) {
            packagePause(cityId);
            mCurentCityID = cityId;
            mOfflineMap.start(mCurentCityID);
        }
    }
    
    /**
     * 暂停下载
     * @param cityId
     */
    private void packagePause(int cityId) {
        // mCurentCityID is reset to -1 only when the paused city is the tracked one; pausing
        // another city leaves it unchanged.
        mOfflineMap.pause(cityId);
        if (mCurentCityID == cityId) {
            mCurentCityID = -1;
        }
    }
    
    /**
     * 根据当前状态显示对应菜单
     * @param item
     */
    private void showItemMenuDialog(final MKOLUpdateElement item) {
        // A row counts as downloading only if its status says so and it is the tracked city; a
        // DOWNLOADING row for another id gets the download/update label.
        final boolean isDownloading = (item.status == MKOLUpdateElement.DOWNLOADING
                && mCurentCityID == item.cityID);
        List<ImageWithText> menuList = new ArrayList<ImageWithText>();
        // The first label changes with state, but meaning is fixed by index: which 0 is pause or
        // download, which 1 is delete.
        String[] menuStrs = new String[] {
                isDownloading ? "暂停下载" : "下载更新",
                "删除"
        };
        menuList.add(new ImageWithText(R.drawable.menu_icon_download, menuStrs[0]));
        menuList.add(new ImageWithText(R.drawable.menu_icon_delete, menuStrs[1]));
        
        BaseAdapter menuAdapter = new WithImageMenuAdapter(menuList, mActivity);
        new AlertDialog.Builder(mActivity).setTitle("选择").setAdapter(
                menuAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                switch (which) {
                case 0:
                    if (isDownloading) {
                        packagePause(mCurentCityID);
                        loadLocalListView();
                    } else {
                        // Finished and current: there is nothing to download, so only a toast is
                        // shown.
                        if (!item.update && item.ratio == 100) {
                            ViewUtils.toastShowShort(mActivity, UP_TO_DATE_TIPS);
                        } else {
                            boolean refreshListView = false;
                            // With an update available the old package is removed first, and the
                            // list is reloaded only when remove returns true.
                            if (item.update) {
                                refreshListView = mOfflineMap.remove(item.cityID);
                            }
                            packageDownload(item.cityID);
                            if (refreshListView) {
                                loadLocalListView();
                            }
                        }
                    }
                    break;
                case 1:
                    // Deleting requires the download to be paused first.
                    if (isDownloading) {
                        ViewUtils.toastShowShort(mActivity, "正在下载中，请先暂停下载再进行删除。");
                    } else {
                        new AlertDialog.Builder(mActivity)
                                .setPositiveButton(android.R.string.ok,
                                        new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Runs only after the user confirms; the row is dropped
                                        // from the adapter directly instead of reloading the list.
                                        mOfflineMap.remove(item.cityID);
                                        mLocalListAdapter.removeItem(item);
                                    }
                                }).setNegativeButton(android.R.string.cancel, null)
                                .setTitle("删除提示").setMessage("确定要删除离线地图包吗?")
                                .show();
                    }
                    break;
                default:
                    break;
                }
            }
        }).setNegativeButton("取消", null).show();
    }
    
    /**
     * 展开或收起省份城市列表
     */
    private void toggleProvinceList(MKOLSearchRecord item, int position) {
        // Only province rows (type 1 or -1) toggle; any other item is ignored.
        if (Math.abs(item.cityType) == 1) {
            // Type 1 means currently collapsed, so this call expands it; the sign flip records the
            // new state that getView uses for the button.
            boolean isCollapse = (item.cityType == 1);
            item.cityType = -item.cityType;
            if (isCollapse) {
                // 逐级增加CityType, 以上一级CityType放大10倍为基准
                for (MKOLSearchRecord child : item.childCities) {
                    // A child of type 2 becomes 20 here, and collapsing divides by 10 back to 2,
                    // so repeated toggles keep the value from growing.
                    child.cityType *= 10;
                }
                // Children go right after the province row, so the rows below shift down by the
                // number of children.
                mProvinceAdapter.insertItems(position + 1, item.childCities);
            } else {
                for (MKOLSearchRecord child : item.childCities) {
                    child.cityType /= 10;
                }
                // The same child list that was inserted is passed for removal.
                mProvinceAdapter.removeItems(item.childCities);
            }
        }
    }
    

    /**
     * Caches the three views of a package_item row so the hot city and download lists look them up
     * once per inflated row.
     */
    private static class ListViewHolder {
        TextView btnAction; // a Button: province rows set its word along with its picture
        TextView txtMainTitle;
        TextView txtSubTitle;
    }
    
}
