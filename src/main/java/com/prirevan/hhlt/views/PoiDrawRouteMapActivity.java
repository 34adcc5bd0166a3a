/*
 * Shows one point of interest on a map and lets the user draw, save, edit and delete guide routes
 * and remark markers for it. Route and marker data is kept in the shared MyPoiLineMarkerList; it
 * is filled lazily from the local database or replaced from the PoiService REST call.
 * rebuildLineMarker clears the guide overlays and redraws everything from that list, and each
 * drawn item's click opens an edit menu. The dialogs collect user input into model objects and
 * pass them to a PoiLineTask, which does the save or delete. Image picking stores its result in
 * uploadImgPath, which the remark dialog's OK handler reads.
 */
package com.prirevan.hhlt.views;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SimpleAdapter;

import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.prirevan.hhlt.R;
import com.prirevan.hhlt.common.ClickViewShowDialog;
import com.prirevan.hhlt.common.CodeUtils;
import com.prirevan.hhlt.common.ImageUtil;
import com.prirevan.hhlt.common.JsonHelper;
import com.prirevan.hhlt.common.MapHelper;
import com.prirevan.hhlt.common.RUtils;
import com.prirevan.hhlt.common.RestHelper;
import com.prirevan.hhlt.common.UtilTools;
import com.prirevan.hhlt.common.ViewUtils;
import com.prirevan.hhlt.data.DBHelper;
import com.prirevan.hhlt.data.UserHelper;
import com.prirevan.hhlt.map.PoiOverlayManager;
import com.prirevan.hhlt.models.MPoi;
import com.prirevan.hhlt.models.MPoiLine;
import com.prirevan.hhlt.models.MPoiLineMarkerList;
import com.prirevan.hhlt.models.MPoiMarker;
import com.prirevan.hhlt.models.MPoiMarkerUploadImg;
import com.prirevan.hhlt.models.MPoiUploadImg;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

public class PoiDrawRouteMapActivity extends DrawRouteMapActivity<MPoiLine,MPoiMarker>{

	/**
	 * Draws the POI marker, its lines and its remarks; it is created in initData, so onResume
	 * checks it for null first.
	 */
	private PoiOverlayManager mPoiOverlayManager;

	/**
	 * The POI passed in through the "Poi" intent extra; its id scopes every database query, REST
	 * call, new line and new marker.
	 */
	private MPoi mPoi;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.setActivityTitle("到达指引");
		// mPoi and MyCenterPoint are set before the base onCreate because initData reads both of
		// them.
		mPoi = (MPoi) getIntent().getSerializableExtra("Poi");
		// Converts degrees to integer microdegrees for GeoPoint, so 39.915 becomes 39915000; the
		// cast truncates toward zero.
		MyCenterPoint=new GeoPoint((int) (mPoi.getPoiLat() * 1E6), (int) (mPoi.getPoiLng() * 1E6));
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected void initData() {
		MyMapController.setCenter(MyCenterPoint);

		mPoiOverlayManager = new PoiOverlayManager(mMapView,MyCustomOverlay);
		mPoiOverlayManager.addPoiMarkers(mPoi,false);
		
		rebuildLineMarker();

	}
	@Override
	protected void onResume() {
		super.onResume();
		if(mPoiOverlayManager!=null){
			mPoiOverlayManager.resumeGraphics(MyGraphicsOverlay);
		}
	}
	
	@Override
	protected void rebuildLineMarker() {
		super.rebuildLineMarker();
		
		// Loads from the database only when no list is held yet, so a list fetched by
		// resetPoiLineMarker is not overwritten; poiType 0 is the POI category used throughout
		// this class.
		if(MyPoiLineMarkerList==null)
			MyPoiLineMarkerList=loadPoiLineMarkerByDataBase(mPoi.getPoiId(),0);
		
		if(MyPoiLineMarkerList!=null){
			// Clears the old guide graphics first, so a redraw does not stack duplicate lines.
			mPoiOverlayManager.clearPoiGuide(MyGraphicsOverlay,true);
			// The tag of each clicked line view carries its MPoiLine, and the handler checks the
			// tag's type before opening the line menu.
			mPoiOverlayManager.addPoiLines(MyPoiLineMarkerList.getPoiLines(), MyGraphicsOverlay, new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					if(v.getTag()!=null&&v.getTag() instanceof MPoiLine){
						MPoiLine line=(MPoiLine) v.getTag();
						showEditLineSelectDialog(Action.UPDATE_LINE,line);
					}
					
				}
				
			});
			mPoiOverlayManager.addPoiRemarks(MyPoiLineMarkerList.getLineMarkers(), new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					if(v.getTag()!=null&&v.getTag() instanceof MPoiMarker){
						MPoiMarker remark=(MPoiMarker) v.getTag();
						showEditLineRemarkSelectDialog(Action.UPDATE_LINE_REMARK, remark);
					}
				}
				
			});
			mMapView.refresh(); 
			// Fits the viewport to every point the overlay manager holds after the refresh.
			MapHelper.setViewportDelayed(MyMapController,mPoiOverlayManager.getAllPoints());
		}
	}
	
	@Override
	public void showEditLineSelectDialog(Action action,final MPoiLine line){
		
		ArrayList<ViewUtils.ImageWithText> menuList =null;
		BaseAdapter mBaseAdapter = null;
		// Id 11 builds a two-item menu and falls into the default branch to show it. Id 10 opens
		// the save dialog for a newly drawn route, and id 13 calls drawLineBack.
		switch(action.getId()){
		case 11:
		{
			String[] array = getResources().getStringArray(R.array.poi_draw_line_remark_select_item);
			menuList = new ArrayList<ViewUtils.ImageWithText>();
			// Takes entries 1 and 3 of the string array as the edit and delete labels; the menu's
			// item order decides the index matched in onClick below.
			menuList.add(new ViewUtils.ImageWithText(R.drawable.menu_icon_edit,array[1]));
			menuList.add(new ViewUtils.ImageWithText(R.drawable.menu_icon_delete,array[3]));
		}
		// falls through to show the menu
		default:
		{
			mBaseAdapter = new ViewUtils.WithImageMenuAdapter(menuList, this);
			new AlertDialog.Builder(MyActivity)
			.setTitle("提示")
			.setAdapter(mBaseAdapter,new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,int which) {
								// Index 0 opens the edit dialog and index 1 starts a DEL_LINE
								// task, matching the order of the two menu entries added above.
								switch(which){
								case 0:
									showEditLineDialog(line);
									break;
								case 1:
									PoiLineTask task=new PoiLineTask(Action.DEL_LINE);
									task.execute(line);
									break;
								default:
									break;
								}

							}
						})
			.setNegativeButton(android.R.string.cancel,
							null).create().show();
		}
		break;
		case 12:
			break;
		case 10:
			showAddLineDialog();
			break;
		case 13:
			drawLineBack();
			break;
		
		}
	}
	
	/**
	 * Builds a list for one POI from the logged-in user's locally stored lines and markers; it
	 * does not touch the network.
	 */
	protected MPoiLineMarkerList loadPoiLineMarkerByDataBase(int poiId,int poiType){
		int userId=UserHelper.getLoginedUserId(MyActivity);
		MPoiLineMarkerList poiLineMarker=new MPoiLineMarkerList();
		poiLineMarker.setPoiId(poiId);
		List<MPoiLine>lines =DBHelper.getInstance(this).getPoiLines(userId, poiLineMarker.getPoiId(),poiType);
		List<MPoiMarker>markers=DBHelper.getInstance(this).getLineMarker(userId, poiLineMarker.getPoiId(),poiType);
		poiLineMarker.setPoiLines(lines);
		poiLineMarker.setLineMarkers(markers);
		return poiLineMarker;
	}
	
	/*添加路线方法*/
	private void showAddLineDialog(){
		// Nothing is saved when no route has been drawn; the user gets a toast instead.
		if(MyGeoPoints==null||MyGeoPoints.size()<=0){
			ViewUtils.toastShowShort(MyActivity,"请绘制路线");
			return;
		}
		View view = getLayoutInflater().inflate(R.layout.poi_draw_route_save_setting, null);
		final EditText poiDrawRouteRemark = (EditText) view.findViewById(R.id.poi_draw_route_remark);
		final CheckBox poiDrawRouteShowEndDrawable=(CheckBox) view.findViewById(R.id.poiDrawRoute_show_end_drawable);
		new AlertDialog.Builder(MyActivity)
		.setTitle("保存提示").setView(view)
		.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,int which) {
								MPoiLine poiLine=new MPoiLine();
								poiLine.setPoiId(mPoi.getPoiId());
								poiLine.setUserId(UserHelper.getLoginedUserId(MyActivity));
								// Turns the angle list's text into a pipe-separated string. For
								// example, "[12.5, 30.0]" becomes "[12.5| 30.0]", then loses its
								// brackets and spaces to give "12.5|30.0". An empty list gives "".
								String bearings=MyAngles.toString().replace(',','|');
								bearings=bearings.substring(1, bearings.length()-1).replace(" ", "");
								poiLine.setBearings(bearings);
								poiLine.setName(poiDrawRouteRemark.getText().toString());
								// Encodes the drawn points with CodeUtils into a single string
								// stored on the line.
								poiLine.setLatLngs(CodeUtils.encodeLinearCoordinates(MyGeoPoints));
								// The checkbox state is stored as an int, 1 when the end icon
								// should show and 0 when it should not.
								poiLine.setIconSetting(poiDrawRouteShowEndDrawable.isChecked()?1:0);
								PoiLineTask task=new PoiLineTask(Action.ADD_LINE);
								task.execute(poiLine);
							}
						})
		.setNegativeButton(android.R.string.cancel,null).create().show();
	}

	/*更新路线方法*/
	private void showEditLineDialog(final MPoiLine line) {
		View view = getLayoutInflater().inflate(R.layout.poi_draw_route_save_setting,null);
		final EditText poiDrawRouteRemark = (EditText) view.findViewById(R.id.poi_draw_route_remark);
		poiDrawRouteRemark.setText(line.getName());// 赋值给备注
		poiDrawRouteRemark.selectAll();// 选中所有字符串
		poiDrawRouteRemark.findFocus();// 获取焦点

		final CheckBox poiDrawRouteShowEndDrawable=(CheckBox) view.findViewById(R.id.poiDrawRoute_show_end_drawable);
		// Restores the checkbox from the stored flag, so only the value 1 counts as checked.
		poiDrawRouteShowEndDrawable.setChecked(line.getIconSetting()==1);

		new AlertDialog.Builder(MyActivity).setTitle("提示").setView(view)
				.setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener() {
							@Override
							public void onClick(
									DialogInterface dialog,
									int which) {
								String _remark = poiDrawRouteRemark.getText().toString();
								line.setName(_remark);
								line.setIconSetting(poiDrawRouteShowEndDrawable.isChecked()?1:0);
								PoiLineTask task=new PoiLineTask(Action.UPDATE_LINE);
								task.execute(line);

							}
						}).setNegativeButton(android.R.string.cancel,
						null).create().show();
	}
	
	/*重新加载当前Poi的所有路线*/
	@Override
	protected boolean resetPoiLineMarker(){
		int userId=UserHelper.getLoginedUserId(this);
		boolean result=false;
		// Fetches all lines and markers for this POI and the logged-in user as JSON.
		String jsonResult=new RestHelper(this).getRestGetResult("PoiService/GetPoiLineMarkerByPoiId/"+mPoi.getPoiId()+"/"+userId);
		// Returns false on an empty response or a parse failure; in both cases MyPoiLineMarkerList
		// and the database stay unchanged.
		if(!UtilTools.isNullOrEmpty(jsonResult)){
			MPoiLineMarkerList mPoiLineMarker=null;
			try {
				mPoiLineMarker=JsonHelper.parseObject(jsonResult, MPoiLineMarkerList.class);
			} catch (JSONException e) {
				e.printStackTrace();
				return result;
			}
			MyPoiLineMarkerList=mPoiLineMarker;
			//保存信息到本地数据库
			DBHelper.getInstance(this).addPoiMarkerLineByList(mPoiLineMarker,userId,0);
			result=true;
			
		}
		return result;
	}
	
	
	@Override
	protected void showEditLineRemarkSelectDialog(Action action,MPoiMarker poiMarker) {
		// The marker type and the POI id go into the base class before it builds its dialog, so
		// the shared remark flow knows what the marker is attached to.
		super.setType(MPoiUploadImg.MarkerOrUploadImgType.PoiMarker.getId());
		super.setRelevanceId(mPoi.getPoiId());
		super.showEditLineRemarkSelectDialog(action,poiMarker);
	}
	
	private void showEditLineRemarkDialog(final Action action,final MPoiMarker poiMarker) {
		// mCheckFlag false means the grid still shows its first icon set; the first click swaps in
		// the plain pic icons.
		mCheckFlag=false;
		View view = getLayoutInflater().inflate(R.layout.poi_draw_remark_save_setting,null);
		final EditText poiDrawRouteRemark = (EditText) view.findViewById(R.id.poi_draw_route_remark);

		GridView poiDrawRemarkGridView = (GridView) view.findViewById(R.id.poi_draw_remark_gridview);
		// Works on a copy, so changing the highlighted icon does not alter the shared pic array
		// that later clicks restore.
		int[] newPic = pic.clone();
		if(action==Action.UPDATE_LINE_REMARK){
			poiDrawRouteRemark.setText(poiMarker.getDescription());// 赋值给备注
			setPicStyle(poiMarker.getStyle());
			String attrName="icon_remark_"+poiMarker.getStyle();
			// When editing, the grid slot mapped to the marker's current style gets the drawable
			// named "icon_remark_<style>"; for style 2 that is icon_remark_2.
			newPic[style[poiMarker.getStyle()]]=RUtils.getRDrawableFiledIntValByAttr(attrName);
			mCheckFlag=false;
		}else if(action==Action.ADD_LINE_REMARK){
			newPic[0]=R.drawable.icon_remark_1;
		}
		poiDrawRouteRemark.selectAll();// 选中所有字符串
		poiDrawRouteRemark.findFocus();// 获取焦点
		final ArrayList<HashMap<String, Object>> lstImageItem = new ArrayList<HashMap<String, Object>>();
		for (int i = 0; i < newPic.length; i++) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("gridViewItemImage", newPic[i]);
			lstImageItem.add(map);
		}
		final SimpleAdapter saImageItems = new SimpleAdapter(this, lstImageItem,R.layout.poi_draw_remark_item,new String[] { "gridViewItemImage" },new int[] { R.id.gridViewItemImage });
		// 添加并且显示
		poiDrawRemarkGridView.setAdapter(saImageItems);
		
		// 添加消息处理
		// 设置选择项颜色为透明
		poiDrawRemarkGridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		poiDrawRemarkGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
						// On the first click the grid is refilled with the unmodified pic icons,
						// and the flag stops later clicks from rebuilding it. The clicked cell
						// gets the selected background, and its pic_style value becomes the chosen
						// style.
						for (int i = 0; i < parent.getCount(); i++) {
							View v = parent.getChildAt(i);
							if (position == i) {
								if (!mCheckFlag) {
									lstImageItem.clear();
									for (int j = 0; j < pic.length; j++) {
										HashMap<String, Object> map = new HashMap<String, Object>();
										map.put("gridViewItemImage", pic[j]);
										lstImageItem.add(map);
									}
									saImageItems.notifyDataSetChanged();
									mCheckFlag = true;
								}
								// 这一项为选中状态
								view.setBackgroundResource(R.drawable.group_deliver); // 选中背景
								setPicStyle(pic_style[i]);
							} else {
								v.setBackgroundResource(0); // 未选中
							}
						}
					}
				});
		
		poiDrawRemarkCancleImgBut = (Button)view.findViewById(R.id.poi_draw_remark_cancle_img);
		poiDrawRemarkCancleImgBut.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//清除相关信息
				oldCameraSaveImgPath = "";
				uploadImgPath = "";
				mImagePath = "";
				poiDrawRemarkImg.setImageBitmap(null);
				poiDrawRemarkImg.setVisibility(View.GONE);
				poiDrawRemarkCancleImgBut.setVisibility(View.GONE);
			}
		});
		
		poiDrawRemarkImg = (ImageView)view.findViewById(R.id.poi_draw_remark_img);
		// The existing image is previewed only for a marker that has one and only when its bitmap
		// is already loaded.
		if(poiMarker != null && poiMarker.hasUploadImg() && poiDrawRemarkImgBitmap != null){
			poiDrawRemarkImg.setImageBitmap(poiDrawRemarkImgBitmap);
			poiDrawRemarkImg.setVisibility(View.VISIBLE);
			poiDrawRemarkCancleImgBut.setVisibility(View.VISIBLE);
		}
		
		Button poiDrawRemarkSelectImgBut = (Button)view.findViewById(R.id.poi_draw_remark_select_img);
		poiDrawRemarkSelectImgBut.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				//点击图片选取
				oldCameraSaveImgPath = getCameraSaveImgPath();
				new ClickViewShowDialog().showSelectUploadPoiImgDialog(PoiDrawRouteMapActivity.this, mPoi.getPoiId());
			}
		});

		new AlertDialog.Builder(MyActivity).setTitle(action.getTitle()).setView(view)
				.setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,int which) {
								String _remark = poiDrawRouteRemark.getText().toString();
								// An empty remark aborts the save with a toast.
								if(TextUtils.isEmpty(_remark)){
									ViewUtils.toastShowShort(MyActivity,"请填写备注内容");
									return;
								}
								MPoiMarkerUploadImg poiMarkerUploadImg = new MPoiMarkerUploadImg();
								MPoiMarker _poiMarker = null;
								MPoiUploadImg _poiUploadImg = null;
								int userId=UserHelper.getLoginedUserId(MyActivity);
								// Id 20 creates a marker at MyRemarkPoint that is not tied to a
								// line (lineId 0) and gets a fresh image record. Id 21 edits the
								// given marker and reuses the loaded image record when one exists.
								// If the preview is hidden, the image is flagged 3, which means
								// delete.
								switch(action.getId()){
								case 20:
									_poiMarker = new MPoiMarker();
									_poiMarker.setLatitude(MyRemarkPoint.getLatitudeE6()/1e6);
									_poiMarker.setLineId(0);
									_poiMarker.setLongitude(MyRemarkPoint.getLongitudeE6()/1e6);
									_poiMarker.setPoiId(mPoi.getPoiId());
									_poiMarker.setType(1);
									
									_poiUploadImg = new MPoiUploadImg();
									break;
								case 21:
									_poiMarker = poiMarker;
									if(loadPoiUploadImg != null){
										_poiUploadImg = loadPoiUploadImg;
									}else{
										_poiUploadImg = new MPoiUploadImg();
									}
									if(poiDrawRemarkImg.getVisibility() != View.VISIBLE){
										//addOrUpdOrDelImg:3.删除
										poiMarkerUploadImg.setAddOrUpdOrDelImg(3);
									}
									break;
								default:
									break;
								}
								_poiMarker.setDescription(_remark);
								_poiMarker.setStyle(getPicStyle());
								// Picking a new image sets the flag to 1, which means add. This
								// overrides the delete flag set above.
								if(uploadImgPath != null && !"".equals(uploadImgPath)){
									//addOrUpdOrDelImg:1.新增
									poiMarkerUploadImg.setAddOrUpdOrDelImg(1);
									File file = new File(uploadImgPath);
									_poiUploadImg.setCreatorId(userId);
									_poiUploadImg.setUploadName(file.getName());
									_poiUploadImg.setRemark(_remark);
									_poiUploadImg.setType(1);
									FileInputStream input;
									try {
										input = new FileInputStream(file);
										if(input != null){
											// Reads as many bytes as available() reports and
											// stores them as Base64 with default flags; if the
											// open or the read fails, the record is sent without
											// image content.
											int len =  input.available();
											byte[] bytes = new byte[len];
											input.read(bytes);
											String jason = Base64.encodeToString(bytes,0, len, 0);
											_poiUploadImg.setImgContext(jason);
										}
									} catch (FileNotFoundException e) {
										e.printStackTrace();
									} catch (IOException e) {
										e.printStackTrace();
									}
								}
								poiMarkerUploadImg.setPoiMarker(_poiMarker);
								poiMarkerUploadImg.setPoiUploadImg(_poiUploadImg);
								// A single task receives the marker and its image record together,
								// with the dialog's action telling it whether to add or update.
								PoiLineTask task = new PoiLineTask(action);
								task.execute(poiMarkerUploadImg);
							}
						}).setNegativeButton(android.R.string.cancel,
						null).show();
	}
	
	@Override
	void setPoiLoadImgLookImgView() {
		String savePath = UtilTools.getAppExternalPath() + "Images/UploadTemp/";
		UtilTools.createDirectory(savePath);
		// Each selection gets its own timestamped temporary file under Images/UploadTemp, so a new
		// pick does not overwrite the previous one.
		uploadImgPath = savePath + System.currentTimeMillis() + ".jpg";
		try{
			// The third argument is true only when the source image lies in the app's Camera
			// folder.
			ImageUtil.zoomBitmap(mImagePath, uploadImgPath, mImagePath.startsWith(UtilTools.getAppExternalPath() + "Images/Camera"));
		}catch(OutOfMemoryError e){
			ViewUtils.toastShowShort(PoiDrawRouteMapActivity.this, R.string.poiImg_oom);
		}
		Bitmap bitmap = BitmapFactory.decodeFile(uploadImgPath);
		poiDrawRemarkImg.setImageBitmap(bitmap);
		poiDrawRemarkImg.setVisibility(View.VISIBLE);
		poiDrawRemarkCancleImgBut.setVisibility(View.VISIBLE);
	}
}
