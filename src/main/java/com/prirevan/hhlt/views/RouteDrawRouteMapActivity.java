/*
 * Lets the logged-in user create or edit one route on a Baidu map, building on the drawing, marker
 * and dialog code of DrawRouteMapActivity. An MRoute passed as the "Route" intent extra puts the
 * screen in edit mode. Without it, the draw button is clicked at start-up so the user begins
 * drawing. Saving or deleting the route, or changing one of its remark markers, goes through
 * RestHelper. Each returned route list is stored with DBHelper, may replace mRoute, and is
 * announced through BroadcastManager. mRoute is the shared state: rebuildLineMarker redraws it,
 * and while it is null the overlay is cleared and remark editing is refused.
 */
package com.prirevan.hhlt.views;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SimpleAdapter;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.mapapi.map.LocationData;
import com.baidu.mapapi.map.MyLocationOverlay;
import com.baidu.mapapi.search.MKAddrInfo;
import com.baidu.mapapi.search.MKBusLineResult;
import com.baidu.mapapi.search.MKDrivingRouteResult;
import com.baidu.mapapi.search.MKPoiResult;
import com.baidu.mapapi.search.MKSearch;
import com.baidu.mapapi.search.MKSearchListener;
import com.baidu.mapapi.search.MKShareUrlResult;
import com.baidu.mapapi.search.MKSuggestionResult;
import com.baidu.mapapi.search.MKTransitRouteResult;
import com.baidu.mapapi.search.MKWalkingRouteResult;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.prirevan.hhlt.R;
import com.prirevan.hhlt.common.BroadcastManager;
import com.prirevan.hhlt.common.CodeUtils;
import com.prirevan.hhlt.common.ImageUtil;
import com.prirevan.hhlt.common.JsonHelper;
import com.prirevan.hhlt.common.LatLonUtil;
import com.prirevan.hhlt.common.MapHelper;
import com.prirevan.hhlt.common.MarkerLabel;
import com.prirevan.hhlt.common.RestHelper;
import com.prirevan.hhlt.common.UtilTools;
import com.prirevan.hhlt.common.ViewUtils;
import com.prirevan.hhlt.data.DBHelper;
import com.prirevan.hhlt.data.GlobalPreferences;
import com.prirevan.hhlt.data.ShareSecurityLevel;
import com.prirevan.hhlt.data.UserHelper;
import com.prirevan.hhlt.map.PolylineOverlayManager;
import com.prirevan.hhlt.models.MPoiMarker;
import com.prirevan.hhlt.models.MPoiMarkerUploadImg;
import com.prirevan.hhlt.models.MPoiUploadImg;
import com.prirevan.hhlt.models.MRoute;
import com.prirevan.hhlt.models.MUser;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

public class RouteDrawRouteMapActivity extends DrawRouteMapActivity<MRoute, MPoiMarker> {

    /**
     * Built in the constructor with this activity, so it is ready before onCreate or any save or
     * delete task runs.
     */
    private RestHelper mRestHelper;
    private LocationClient mLocationClient;
    /**
     * A single object that every location fix overwrites; the location overlay and the my-location
     * toggle both read this same instance.
     */
    private LocationData mLocationData = new LocationData();

    private MyLocationOverlay mLocationOverlay;
    private ImageView mBtnMyLocation;
    /**
     * The route on screen. It comes from the intent in edit mode and is null in add mode until a
     * save succeeds. Server results replace it, and a successful delete resets it to null.
     */
    private MRoute mRoute;
    /**
     * Created the first time a non-null route is drawn and reused for every later redraw; onResume
     * and addRouteOverlay check it for null before use.
     */
    private PolylineOverlayManager mRouteOverlayManager;

    /**
     * Reassigned each time the save dialog is built; MyMKSearchListener compares its target field
     * with mTxtStartAddr by identity to decide whether to chain a second lookup.
     */
    private EditText mTxtStartAddr;
    private EditText mTxtEndAddr;
    private EditText mTxtRemark;

    /**
     * Set only in initData when the activity started with a route. It decides whether a returned
     * route list is searched by id or its first entry is taken.
     */
    private boolean mIsEdit = false;

    public RouteDrawRouteMapActivity() {
        mRestHelper = new RestHelper(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The route extra is read and the title chosen (edit title when a route is given, add
        // title otherwise) before super.onCreate runs; the title is handed to the base class
        // first.
        mRoute = (MRoute) getIntent().getSerializableExtra("Route");

        String title = "添加路线";

        if (mRoute != null){
            title = "编辑路线";
        }

        super.setActivityTitle(title);

        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        // Stops location updates so the listener no longer writes to the map once the activity is
        // gone.
        if (mLocationClient != null) {
            mLocationClient.stop();
        }

        //更新路线列表
        Intent intent = new Intent(RouteActivity.BROADCAST_ACTION);
        // Sent on every exit, whether or not anything changed, so RouteActivity resyncs its list
        // with route type 0.
        intent.putExtra("SyncList", true);
        intent.putExtra("RouteType", 0);
        sendBroadcast(intent);

        super.onDestroy();
    }

    @Override
    protected void initMap() {
        // The base map setup runs first because the overlay and the click handler below use
        // mMapView and MyMapController.
        super.initMap();

        // 定位我的位置
        mLocationOverlay = new MyLocationOverlay(mMapView);
        BDLocationListener listener = new BDLocationListener() {
            @Override
            public void onReceivePoi(BDLocation location) {
            }

            @Override
            public void onReceiveLocation(BDLocation location) {
                // Fixes can arrive while the map view is unavailable; such fixes, and null fixes,
                // are dropped.
                if (location == null || mMapView == null) {
                    return;
                }
                mLocationData.latitude = location.getLatitude();
                mLocationData.longitude = location.getLongitude();
                mLocationData.accuracy = location.getRadius();
                mLocationData.direction = location.getDerect();

                if (mLocationOverlay != null) {
                    mLocationOverlay.setData(mLocationData);
                    MapHelper.refreshMap(mMapView, true);
                    // The map view's tag acts as a one-time flag. Only the first fix with the
                    // overlay present moves the camera to the user; later fixes just update the
                    // overlay.
                    if (mMapView != null && mMapView.getTag() == null) {
                        mMapView.setTag(true);
                        MyMapController.animateTo(MapHelper.genGeoPoint(mLocationData));
                    }
                }
            }
        };
        // The returned client is kept so onDestroy can stop it.
        mLocationClient = MapHelper.startLocationClient(MyActivity, listener);

        mBtnMyLocation = (ImageView) super.findViewById(R.id.btn_locations);
        mBtnMyLocation.setVisibility(View.VISIBLE);
        mBtnMyLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toggle works from the shared mLocationData, so it uses the most recent fix
                // received.
                MapHelper.toggleMyLocationClick(mMapView, mLocationOverlay,
                        mLocationData, v);
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back presses go to onBackButtonClicked and are reported as handled, so the default back
        // handling is skipped; other keys go to the base class.
        boolean isHandled = false;

        // 返回键
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBackButtonClicked();
            isHandled = true;
        } else {
            isHandled = super.onKeyDown(keyCode, event);
        }

        return isHandled;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Null until a route has been drawn, so a screen that is still in drawing mode has no
        // graphics to resume.
        if (mRouteOverlayManager != null) {
            mRouteOverlayManager.resumeGraphics();
        }
    }

    @Override
    void initData() {
        // Replaces the remark button's listener with one that refuses remark editing until a route
        // exists.
        poiRouteRemarkBut
                .setOnClickListener(new MyRouteRemarkClickListenerImpl());

        if (mRoute != null) {
            // In edit mode the route already has geometry, so the draw button is hidden and the
            // edit help text is shown.
            poiRouteDrawBut.setVisibility(View.GONE);
            mTxtDrawTips.setText(R.string.poiDrawRoute_edit_route_help);

            mIsEdit = true;
        } else {
            // In add mode the default centre is set and the draw button is clicked in code, which
            // starts drawing without user action.
            MyCenterPoint = GlobalPreferences.DEFAULT_MAP_POINT;
            poiRouteDrawBut.performClick();
            MyMapController.setCenter(mMapView.getMapCenter());
        }

        // Draws the existing route in edit mode; in add mode mRoute is null and this clears any
        // route overlay.
        rebuildLineMarker();
    }

    @Override
    protected void rebuildLineMarker() {
        // The base rebuild runs first, then the saved route overlay is redrawn from the current
        // mRoute.
        super.rebuildLineMarker();
        addRouteOverlay(mRoute);
    }

    @Override
    boolean resetPoiLineMarker() {
        // True exactly when a route is held, whether it was passed in or saved.
        return mRoute != null ? true : false;
    }

    @Override
    protected boolean addPoiLine4MyRoute(MRoute poiRoute) {
        // Posts the new route and reads back a route list. Its first entry, which carries the
        // server's fields, becomes mRoute and the whole list is stored. A non-empty reply that
        // parses counts as success even if the list is empty. A JSONException returns false and
        // skips the broadcast.
        boolean result = false;
        DBHelper dBHelper = DBHelper.getInstance(this);
        String resultValue = mRestHelper.getRestPostResult("RouteService/AddRouteAndResultList", poiRoute);
        if (!UtilTools.isNullOrEmpty(resultValue)) {
            try {
                List<MRoute> routeList = JsonHelper.parseList(resultValue, MRoute.class);
                if (routeList != null && !routeList.isEmpty()) {
                    poiRoute = routeList.get(0);
                    mRoute = poiRoute;
                    dBHelper.addRoutes(routeList);
                }
                result = true;

                //同步数据
                BroadcastManager.syncRouteItem(MyActivity, mRoute);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    @Override
    protected boolean deletePoiLineByLineIdAndUserIdByRoute(MRoute poiRoute) {
        boolean result = false;
        DBHelper dBHelper = DBHelper.getInstance(this);
        // The GET path joins the route id, its creator id and the RouteMarker type id, separated
        // by slashes.
        String resultValue = mRestHelper
                .getRestGetResult("RouteService/DeleteRouteAndResultList/" + poiRoute.getRouteId() + "/"
                        + poiRoute.getCreatorId() + "/" + MPoiUploadImg.MarkerOrUploadImgType.RouteMarker.getId());
        if (!UtilTools.isNullOrEmpty(resultValue)) {
            try {
                List<MRoute> routeList = JsonHelper.parseList(resultValue, MRoute.class);
                if (routeList != null && !routeList.isEmpty()) {
                    dBHelper.addRoutes(routeList);
                }
                result = true;
                // Clearing mRoute makes the next rebuildLineMarker remove the route overlay and
                // makes the remark button refuse input.
                mRoute = null;

                //同步数据
                BroadcastManager.syncRouteList(MyActivity, 1, false);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    @Override
    protected boolean addLineMarker(MPoiMarkerUploadImg poiMarkerUploadImg) {

        // After the base class saves the marker, the route is reloaded so mRoute includes it. A
        // failed reload turns the result to false even though the marker was saved, but the list
        // broadcast is still sent.
        boolean success = super.addLineMarker(poiMarkerUploadImg);

        if (success){
            success = getRouteData();

            //同步数据
            BroadcastManager.syncRouteList(MyActivity, 1, false);
        }

        return success;
    }

    /**
     * 加载路线图层
     *
     * @param route
     */
    private void addRouteOverlay(MRoute route) {
        // With no route, any existing overlay is cleared and nothing is drawn.
        if (route == null) {
            // A deleted route leaves the map.
            if (mRouteOverlayManager != null) {
                mRouteOverlayManager.clear(true);
            }
            return;
        }

        // Created lazily on the first route. Later calls clear the old graphics first so redraws
        // do not pile up polylines and labels.
        if (mRouteOverlayManager == null) {
            mRouteOverlayManager = new PolylineOverlayManager(mMapView, MyGraphicsOverlay,
                    MyCustomOverlay);
        } else {
            mRouteOverlayManager.clear(false);
        }

        List<MPoiMarker> markers = route.getRouteMarkers();
        View.OnClickListener markerClickListener = null;
        // Marker click handling is only built when the route has markers; otherwise null is passed
        // to the overlay manager.
        if (markers != null && !markers.isEmpty()) {
            markerClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Marker views carry their MPoiMarker as the view tag; clicking one opens the
                    // remark dialog in UPDATE_LINE_REMARK mode for that marker.
                    if (v.getTag() != null
                            && v.getTag() instanceof MPoiMarker) {
                        MPoiMarker marker = (MPoiMarker) v.getTag();
                        showEditLineRemarkSelectDialog(Action.UPDATE_LINE_REMARK, marker);
                    }
                }
            };
        }

        // The stored coordinate string is decoded into map points. The label below reads index 0,
        // so a route must decode to at least one point.
        List<GeoPoint> points = CodeUtils.decodelinearCoordinates(route.getCoordinates());
        mRouteOverlayManager.addPolylineWithRemarks(points, true, markers, markerClickListener);

        // 添加操作菜单标记
        Drawable markerDrawable = this.getResources().getDrawable(R.drawable.icon_begin);
        // Puts a label with the route name at the first point of the route, offset by the height
        // of the start icon so it sits above it.
        MarkerLabel markerLabel = MapHelper
                .addMapRemarkMarker(mMapView, route.getRouteName(), route.getRouteId(),
                        points.get(0), 4,
                        markerDrawable.getIntrinsicHeight(), false);
        markerLabel.getViews().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicking the route label opens the update/delete menu for the route that was
                // drawn.
                showEditLineSelectDialog(Action.UPDATE_LINE, route);
            }
        });
        // Added to the manager's own label list so the next clear removes it along with the
        // polyline.
        mRouteOverlayManager.getMarkerLabels().add(markerLabel);
        mMapView.refresh();
        // The viewport is fitted to all of the route's points after a delay rather than at once.
        MapHelper.setViewportDelayed(MyMapController, mRouteOverlayManager.getPoints());
    }

    /**
     * Reloads all routes owned by the logged-in user and stores them. In edit mode mRoute is
     * replaced only by the entry whose id matches; if none matches, mRoute stays as it was. In add
     * mode the first entry is taken. For example, editing id 7 with returned ids 3, 7, 9 picks the
     * second entry.
     */
    public boolean getRouteData() {
        boolean success = false;
        DBHelper dBHelper = DBHelper.getInstance(this);
        String resultValue = mRestHelper.getRestGetResult("RouteService/GetOwnedRoutes/"
                + UserHelper.getLoginedUserId(this) + "/1");
        if (!UtilTools.isNullOrEmpty(resultValue)) {
            try {
                List<MRoute> routeList = JsonHelper.parseList(resultValue, MRoute.class);
                if (routeList != null && !routeList.isEmpty()) {
                    if (mIsEdit) {
                        for (MRoute route : routeList) {
                            if (route.getRouteId() == mRoute.getRouteId()) {
                                mRoute = route;
                                break;
                            }
                        }
                    } else {
                        mRoute = routeList.get(0);
                    }
                    dBHelper.addRoutes(routeList);
                }
                success = true;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return success;
    }

    @Override
    protected boolean updateLineMarker(MPoiMarkerUploadImg poiMarkerUploadImg) {

        // Same pattern as addLineMarker: the route is reloaded after the base update, and the item
        // broadcast carries the refreshed mRoute.
        boolean success = super.updateLineMarker(poiMarkerUploadImg);

        if (success){
            success = getRouteData();

            //同步数据
            BroadcastManager.syncRouteItem(MyActivity, mRoute);
        }

        return success;
    }

    @Override
    protected boolean deleteLineMarker(MPoiMarker poiMarker) {

        // After the base delete, the route is reloaded so the removed marker also leaves mRoute
        // before the item broadcast.
        boolean success = super.deleteLineMarker(poiMarker);

        if (success){
            success = getRouteData();

            //同步数据
            BroadcastManager.syncRouteItem(MyActivity, mRoute);
        }

        return success;
    }

    @Override
    protected boolean updatePoiLine4MyRoute(MRoute poiRoute) {
        boolean result = false;
        DBHelper dBHelper = DBHelper.getInstance(this);
        String resultValue = mRestHelper.getRestPostResult("RouteService/UpdRouteAndResultList", poiRoute);
        if (!UtilTools.isNullOrEmpty(resultValue)) {
            try {
                List<MRoute> routeList = JsonHelper.parseList(resultValue, MRoute.class);
                if (routeList != null && !routeList.isEmpty()) {
                    if (mIsEdit) {
                        for (MRoute route : routeList) {
                            if (route.getRouteId() == mRoute.getRouteId()) {
                                mRoute = route;
                            }
                        }
                    } else {
                        mRoute = routeList.get(0);
                    }
                    dBHelper.addRoutes(routeList);
                }
                result = true;

                //同步数据
                BroadcastManager.syncRouteItem(MyActivity, mRoute);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    @Override
    void setPoiLoadImgLookImgView() {
        // The picked image is written as a scaled copy to UploadTemp, named by the current time in
        // milliseconds plus ".jpg", and the copy is what gets previewed and uploaded. The last
        // zoomBitmap argument is true only when the source path lies under the app's Images/Camera
        // folder.
        String path = UtilTools.getAppExternalPath() + "Images/UploadTemp/";
        UtilTools.createDirectory(path);
        uploadImgPath = path + System.currentTimeMillis() + ".jpg";
        try {
            ImageUtil.zoomBitmap(mImagePath, uploadImgPath, mImagePath.startsWith(UtilTools.getAppExternalPath() + "Images/Camera"));
        } catch (OutOfMemoryError e) {
            // An out-of-memory error while scaling is reported with a toast, and the preview below
            // is still decoded from the target path.
            ViewUtils.toastShowShort(this, R.string.poiImg_oom);
        }

        Bitmap bitmap = BitmapFactory.decodeFile(uploadImgPath);
        poiDrawRemarkImg.setImageBitmap(bitmap);
        poiDrawRemarkImg.setVisibility(View.VISIBLE);
        poiDrawRemarkCancleImgBut.setVisibility(View.VISIBLE);
    }

    @Override
    protected void showEditLineRemarkSelectDialog(Action typeId,
                                                  MPoiMarker marker) {
        // 编辑、新增Poi对应的类型
        super.setType(MPoiUploadImg.MarkerOrUploadImgType.RouteMarker.getId());
        // 编辑、新增Poi对应的关联ID
        super.setRelevanceId(mRoute.getRouteId());

        super.showEditLineRemarkSelectDialog(typeId, marker);
    }

    @Override
    void showEditLineSelectDialog(Action typeId, MRoute editItem) {
        // Action id 10 opens an empty save dialog for a new route; every other id goes to the
        // update/delete menu.
        if (typeId.getId() == 10) {
            showEditLineSelectDialog4MyRoute(null);
        } else {
            showUpdateOrDelLineSelectDialog(typeId, editItem);
        }
    }

    private void showUpdateOrDelLineSelectDialog(Action typeId, final MRoute route) {
        final BaseAdapter mBaseAdapter;
        ArrayList<ViewUtils.ImageWithText> menuList = null;
        // Id 12 does nothing and id 13 steps back the drawing; only id 11 fills menuList, with
        // entries 1 and 3 of the remark array, edit first and delete second.
        switch (typeId.getId()) {
            case 12:
                return;
            case 13:
                drawLineBack();
                return;
            case 11:
                String[] stringArr = this.getResources().getStringArray(
                        R.array.poi_draw_line_remark_select_item);
                menuList = new ArrayList<ViewUtils.ImageWithText>();
                menuList.add(new ViewUtils.ImageWithText(R.drawable.menu_icon_edit,
                        stringArr[1]));
                menuList.add(new ViewUtils.ImageWithText(R.drawable.menu_icon_delete,
                        stringArr[3]));
        }
        mBaseAdapter = new ViewUtils.WithImageMenuAdapter(menuList, this);
        new AlertDialog.Builder(MyActivity).setTitle("提示")
                .setAdapter(mBaseAdapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The positions follow menuList order: 0 opens the save dialog filled from
                        // the route, 1 runs a DEL_LINE_ROUTE task on it.
                        switch (which) {
                            case 0:
                                showEditLineSelectDialog4MyRoute(route);
                                break;
                            case 1:
                                PoiLineTask deleteAsyncTask = new PoiLineTask(Action.DEL_LINE_ROUTE);
                                deleteAsyncTask.execute(route);
                                break;
                        }
                    }
                }).setNegativeButton(android.R.string.cancel, null).create()
                .show();

    }

    private void showEditLineSelectDialog4MyRoute(final MRoute route) {
        LayoutInflater inflater = this.getLayoutInflater();
        // Reuses the track-record save layout; its name, start, end and remark fields are the ones
        // read when the dialog is confirmed.
        View view = inflater.inflate(R.layout.trackrocord_save_setting, null);
        final EditText name = (EditText) view.findViewById(R.id.trackRecord_name);
        mTxtStartAddr = (EditText) view.findViewById(R.id.trackRecord_trackStart);
        mTxtEndAddr = (EditText) view.findViewById(R.id.trackRecord_trackEnd);
        mTxtRemark = (EditText) view.findViewById(R.id.trackRecord_remark);
        GridView mGrid = (GridView) view.findViewById(R.id.gridview);

        final SimpleAdapter simpleAdapter = ViewUtils
                .getRadioButtonWithIconAdapter(R.drawable.btn_radio_off,
                        this.getPoiShareSecurityLevelItems(), this);
        mGrid.setAdapter(simpleAdapter);
        mGrid.requestFocus();

        // A new route starts with the first share-level item checked; an edited route uses the
        // position given by its share level id.
        int securityLevelPosition = 0;
        //新增
        if (route == null) {
            mTxtStartAddr.setText(R.string.trackRecord_address_runing);
            mTxtEndAddr.setText(R.string.trackRecord_address_runing);

            // Fills the start field from a reverse geocode of the first drawn point; its listener
            // then chains a lookup of the last point for the end field. Until the results arrive,
            // both fields show the placeholder text set above.
            if (MyGeoPoints != null && !MyGeoPoints.isEmpty()) {
                MKSearch mKSearch = new MKSearch();
                mKSearch.init(MainApp.getInstance().getBMapManager(), new MyMKSearchListener(mTxtStartAddr));
                mKSearch.reverseGeocode(MyGeoPoints.get(0));
            }
        }
        //编辑
        else {
            name.setText(route.getRouteName());
            mTxtStartAddr.setText(route.getOriginName());
            mTxtEndAddr.setText(route.getDestinationName());
            if (!UtilTools.isNullOrEmpty(route.getDescription())) {
                mTxtRemark.setText(route.getDescription());
            }
            securityLevelPosition = route.getShareLevel().getId();
        }

        ViewUtils.changeButtonCheckState(simpleAdapter,
                securityLevelPosition, true);

        mGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // Unchecks every item and then checks the clicked one, so exactly one share level
                // is checked at a time.
                for (int i = 0; i < parent.getCount(); i++) {
                    ViewUtils.changeButtonCheckState(simpleAdapter, i, false);
                }
                // A click reported at position 3 is redirected to the FullPublic ordinal before
                // that item is checked.
                if (position == 3) {
                    position = ShareSecurityLevel.FullPublic.ordinal();
                    ViewUtils.changeButtonCheckState(simpleAdapter, position, true);
                } else {
                    ViewUtils.changeButtonCheckState(simpleAdapter, position, true);
                }
            }
        });

        AlertDialog builder = new AlertDialog.Builder(this)
                .setTitle(R.string.trackRecord_saveTitle).setView(view)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A blank name aborts with a toast and sends nothing.
                        if (name.getText() != null
                                && !"".equals(name.getText().toString())) {
                            MUser user = UserHelper
                                    .getUserInfo(MyActivity);
                            MRoute myRoute = new MRoute();

                            // 新增
                            if (route == null) {
                                // A new route takes its geometry from MyGeoPoints. Its length
                                // comes from LatLonUtil and is cast to int, so a length of 1234.9
                                // is stored as 1234.
                                myRoute.setCreateTime(new SimpleDateFormat(
                                        "yyyy-MM-dd HH:mm:ss").format(new Date()));
                                myRoute.setCoordinates(CodeUtils
                                        .encodeLinearCoordinates(MyGeoPoints));
                                myRoute.setCreatorId(user.getUserId());
                                myRoute.setCreatorName(user
                                        .getUserNickName());
                                myRoute.setDescription(mTxtRemark.getText().toString());

                                myRoute.setDestinationName(mTxtEndAddr.getText().toString());
                                myRoute.setOriginName(mTxtStartAddr.getText().toString());

                                myRoute.setOriginTrackInfo("");
                                myRoute.setRouteName(name.getText().toString());
                                myRoute
                                        .setShareLevel(ShareSecurityLevel
                                                .getById(getIntSecurityLevelByAdapter(simpleAdapter)));
                                myRoute.setTotalDistance((int) LatLonUtil
                                        .getTotalLenght(MyGeoPoints));

                                PoiLineTask addAsyncTask = new PoiLineTask(Action.ADD_LINE_ROUTE);
                                addAsyncTask.execute(myRoute);
                            }
                            // 修改
                            else {
                                // Editing keeps the id, create time, geometry, creator, track info
                                // and distance of the original; only the name, addresses, remark
                                // and share level come from the dialog.
                                myRoute.setRouteId(route.getRouteId());
                                myRoute.setCreateTime(route.getCreateTime());
                                myRoute.setCoordinates(route.getCoordinates());
                                myRoute.setCreatorId(route.getCreatorId());
                                myRoute
                                        .setCreatorName(route.getCreatorName());
                                myRoute.setDescription(mTxtRemark.getText().toString());
                                myRoute.setDestinationName(mTxtEndAddr.getText().toString());
                                myRoute.setOriginName(mTxtStartAddr.getText().toString());
                                myRoute.setOriginTrackInfo(route
                                        .getOriginTrackInfo());
                                myRoute.setRouteName(name.getText().toString());
                                myRoute
                                        .setShareLevel(ShareSecurityLevel
                                                .getById(getIntSecurityLevelByAdapter(simpleAdapter)));
                                myRoute.setTotalDistance(route
                                        .getTotalDistance());

                                PoiLineTask updateAsyncTask = new PoiLineTask(
                                        Action.UPDATE_LINE_ROUTE);
                                updateAsyncTask.execute(myRoute);
                            }
                        } else {
                            ViewUtils.toastShowShort(MyActivity,
                                    "名字不能为空");
                        }
                    }

                    // Returns the index of the first item whose radio image is the checked icon,
                    // or 0 if none is. With the second item checked it returns 1, which is passed
                    // to ShareSecurityLevel.getById.
                    public int getIntSecurityLevelByAdapter(
                            SimpleAdapter simpleAdapter) {
                        int securityLevel = 0;
                        for (int i = 0; i < simpleAdapter.getCount(); i++) {
                            HashMap<String, Object> map = (HashMap<String, Object>) simpleAdapter
                                    .getItem(i);
                            if (map.get("itemRadioImg").equals(
                                    R.drawable.btn_radio_on)) {
                                securityLevel = i;
                                break;
                            }
                        }
                        return securityLevel;
                    }
                }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create();
        builder.show();
    }

    public ArrayList<ViewUtils.ImageWithText> getPoiShareSecurityLevelItems() {

        // Three items, in the order OnlyMyself, OnlyFriend, AllUser; an item's index in this list
        // is the value getIntSecurityLevelByAdapter returns for it.
        ArrayList<ViewUtils.ImageWithText> items = new ArrayList<ViewUtils.ImageWithText>();
        items.add(new ViewUtils.ImageWithText(ShareSecurityLevel.OnlyMyself
                .getRouteIconResId(), ShareSecurityLevel.OnlyMyself.getTitle()));
        items.add(new ViewUtils.ImageWithText(ShareSecurityLevel.OnlyFriend
                .getRouteIconResId(), ShareSecurityLevel.OnlyFriend.getTitle()));
        items.add(new ViewUtils.ImageWithText(ShareSecurityLevel.AllUser
                .getRouteIconResId(), ShareSecurityLevel.AllUser.getTitle()));

        return items;
    }

    public void setRemark() {

        int i = 0;
        double distance = 0d;

        // Adds up the distance between each pair of consecutive drawn points; the loop stops at
        // the last point, which has no successor. LatLonUtil.getDistance receives longitude before
        // latitude, both converted from E6 integers.
        for (GeoPoint point : MyGeoPoints) {
            if (i < MyGeoPoints.size() - 1) {
                GeoPoint stationPoint = MyGeoPoints.get(i + 1);
                distance += LatLonUtil.getDistance(point.getLongitudeE6() / 1E6, point.getLatitudeE6() / 1E6,
                        stationPoint.getLongitudeE6() / 1E6, stationPoint.getLatitudeE6() / 1E6);
            } else {
                break;
            }

            i++;
        }

        String totalMileage = "";

        // Below 1000 the total is shown with "m", otherwise divided by 1000 and shown with "km":
        // 850.5 becomes "850.5m" and 2350.0 becomes "2.35km".
        if (distance < 1000) {
            totalMileage = distance + "m";
        } else {
            totalMileage = distance / 1000 + "km";
        }

        // Reads the start and end fields, so it needs the save dialog to have been built, since
        // those fields are only assigned there.
        String remarks = "起点: " + mTxtStartAddr.getText().toString() + " \r\n终点: " + mTxtEndAddr.getText().toString() + "\r\n总长: " + totalMileage;
        mTxtRemark.setText(remarks);
    }

    /**
     * Wraps the base remark click so remarks can only be added once a route exists; without one it
     * shows a toast asking the user to draw the route first.
     */
    protected class MyRouteRemarkClickListenerImpl
            extends
            PoiRouteRemarkClickListenerImpl {

        @Override
        public void onClick(View v) {
            if (mRoute != null) {
                super.onClick(v);
            }
            else {
                ViewUtils.toastShowShort(MyActivity, "请先绘制路线");
            }

        }
    }

    /**
     * Receives reverse-geocode results and writes the address into the EditText it was built with;
     * the other search callbacks do nothing because only reverse geocoding is requested here.
     */
    private class MyMKSearchListener
            implements
            MKSearchListener {

        private EditText _resultEditText;

        public MyMKSearchListener(EditText editText) {
            _resultEditText = editText;
        }

        @Override
        public void onGetAddrResult(MKAddrInfo res, int error) {
            // An error code of 0 marks success; any other result leaves the field with its
            // placeholder text.
            if (error == 0) {
                _resultEditText.setText(res.strAddr);

                // Only a result for the start field starts the lookup of the last point into the
                // end field. That second listener targets mTxtEndAddr, so its own result does not
                // chain again.
                if (_resultEditText == mTxtStartAddr && MyGeoPoints != null && MyGeoPoints.size() > 0){
                    MKSearch mKSearch = new MKSearch();
                    mKSearch.init(MainApp.getInstance().getBMapManager(), new MyMKSearchListener(mTxtEndAddr));
                    mKSearch.reverseGeocode(MyGeoPoints.get(MyGeoPoints.size() - 1));
                }
            }
        }

        @Override
        public void onGetBusDetailResult(MKBusLineResult result, int iError) {
        }

        @Override
        public void onGetDrivingRouteResult(MKDrivingRouteResult res, int error) {
        }

        @Override
        public void onGetPoiDetailSearchResult(int type, int error) {
        }

        @Override
        public void onGetPoiResult(MKPoiResult res, int type, int error) {
        }

        @Override
        public void onGetSuggestionResult(MKSuggestionResult res, int error) {
        }

        @Override
        public void onGetTransitRouteResult(MKTransitRouteResult res, int error) {
        }

        @Override
        public void onGetWalkingRouteResult(MKWalkingRouteResult res, int error) {
        }

        @Override
        public void onGetShareUrlResult(MKShareUrlResult result, int type,
                                        int error) {
        }
    }
}
