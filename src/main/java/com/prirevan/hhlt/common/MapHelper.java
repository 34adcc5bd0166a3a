/*
 * Static helpers built on the Baidu map SDK: they pin text markers to map coordinates as child
 * views, draw circles, points, polygons, polylines and rectangles into a GraphicsOverlay, show or
 * hide the my-location overlay from a button, fit the camera to a set of points, compute spherical
 * and flat distances, and start location and offline-map clients. Coordinates travel as GeoPoint
 * values in micro-degrees (degrees times 1e6), built by genGeoPoint and checked by
 * isValidCoordinate. For two marker types, placement happens in two phases: addMapRemarkMarker
 * adds the view first, then reSetXY moves it on its first pre-draw, once its width has been
 * measured. Apart from the distance constants the class holds no state; toggleMyLocationClick
 * keeps its on/off state in the button's tag.
 */
package com.prirevan.hhlt.common;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.Geometry;
import com.baidu.mapapi.map.Graphic;
import com.baidu.mapapi.map.GraphicsOverlay;
import com.baidu.mapapi.map.LocationData;
import com.baidu.mapapi.map.MKOLUpdateElement;
import com.baidu.mapapi.map.MKOfflineMap;
import com.baidu.mapapi.map.MKOfflineMapListener;
import com.baidu.mapapi.map.MapController;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MyLocationOverlay;
import com.baidu.mapapi.map.Symbol;
import com.baidu.mapapi.utils.CoordinateConvert;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.baidu.platform.comapi.map.Projection;
import com.prirevan.hhlt.R;
import com.prirevan.hhlt.data.GlobalPreferences;

import java.util.ArrayList;
import java.util.List;

/**
 * 地图辅助类
 */
public class MapHelper {

	/**
	 * Constants for the distance methods, stored as rounded decimals rather than Math.PI; DEF_R is
	 * the sphere radius in metres, so distances come out in metres.
	 */
	static double DEF_PI = 3.14159265359; // PI
	static double DEF_2PI = 6.28318530712; // 2*PI
	static double DEF_PI180 = 0.01745329252; // PI/180.0
	static double DEF_R = 6370693.5; // radius of earth

	/**
	 * 在地图中添加标注Marker,同时返回label
	 * 
	 * @param point
	 *            标注的位置
	 */
	public static MarkerLabel addMapRemarkMarker(final MapView mapView,
			String text, int id, GeoPoint point, int type, int Padding,
			boolean ContainImg) {
		Context context = mapView.getContext();
		LayoutInflater inflater = LayoutInflater.from(context);
		View view = null;

		// The layout is inflated with no parent, so its root layout params are dropped and the
		// MapView.LayoutParams passed to addView below set its size and anchor.
		view = inflater.inflate(R.layout.popmark, null);

		// 显示内容
		TextView poptext = (TextView) view.findViewById(R.id.poptext);
		poptext.setText(text);

		// The background is looked up by a name built from the type, e.g. type 3 loads the
		// drawable named icon_remark3, so each type value used needs a matching resource.
		Drawable icon = ResourceUtils.getDrawableResource(context, "icon_remark"+type);
		poptext.setBackgroundDrawable(icon);

		if(ContainImg){
			Drawable nav_right = context.getResources().getDrawable(R.drawable.poi_img);;
			// setCompoundDrawables draws nothing for a drawable without bounds, so the bounds are
			// set to the icon's minimum size first.
			nav_right.setBounds(0, 0, nav_right.getMinimumWidth(), nav_right.getMinimumHeight());
			//给Textview设置右图标
			poptext.setCompoundDrawables(null, null,nav_right, null);
		}

		// The label keeps id, position and view together so the caller can find this marker later;
		// reSetXY reads the view back from it.
		MarkerLabel markerLable = new MarkerLabel();
		markerLable.setViewId(id);
		markerLable.setGeoPoint(point);
		markerLable.setViews(view);
		// Other type values leave the view unattached, yet the label is still returned. The last
		// argument of each MapView.LayoutParams is its alignment.
		switch (type) {
		case 0: // 正常
			mapView.addView(view, new MapView.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT, point,
					MapView.LayoutParams.BOTTOM));
			break;
		case 1: // 左对齐/X轴往左移动一个view的长度
			// Added with no geo point at first; reSetXY then re-anchors it to point once its width
			// is known.
			mapView.addView(view, new MapView.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT, null,
					MapView.LayoutParams.TOP_LEFT));
			reSetXY(mapView, point, view, markerLable, 0);
			break;
		case 2:
			mapView.addView(view,
					new MapView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
							ViewGroup.LayoutParams.WRAP_CONTENT, point,
							MapView.LayoutParams.RIGHT));
			break;
		case 3: // 居左对齐
			mapView.addView(view, new MapView.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT, point, 0, -5,
					MapView.LayoutParams.TOP_LEFT));
			break;
		case 4: // 底部中心,往上移动Padding的高度
			// Padding is only used here: a positive value lifts the view that many pixels above
			// the point, e.g. 20 gives a y offset of -20, while zero or a negative value uses no
			// offset.
			if (Padding > 0) {
				mapView.addView(view, new MapView.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT, point, 0, -Padding,
						MapView.LayoutParams.BOTTOM_CENTER));
			} else {
				mapView.addView(view, new MapView.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT, point,
						MapView.LayoutParams.BOTTOM_CENTER));
			}
			break;
		case 5:
			mapView.addView(view,
					new MapView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
							ViewGroup.LayoutParams.WRAP_CONTENT, point, 0, -5,
							1));
			break;
		case 6: // 居右对齐
			mapView.addView(view, new MapView.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT, null,
					MapView.LayoutParams.TOP_LEFT));
			// Same two-phase placement as type 1, but passing 1 selects reSetXY's other branch and
			// its different anchor.
			reSetXY(mapView, point, view, markerLable, 1);
			break;
		case 7: // 中间对齐
			mapView.addView(view,
					new MapView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
							ViewGroup.LayoutParams.WRAP_CONTENT, point, 0, -5,
							16));
			break;
		}

		return markerLable;
	}

	/**
	 * 将定位图层添加到地图中(启用指南针,并立即移动中心点)
	 * 
	 * @param mapView
	 * @param myLocationOverlay
	 * @param locationData
	 * @return boolean
	 */
	public static boolean addMyLocationOverlay(final MapView mapView,
			final MyLocationOverlay myLocationOverlay,
			LocationData locationData) {
		// Delegates with the compass on and immediate centring on.
		return addMyLocationOverlay(mapView, myLocationOverlay, locationData,
				true, true);
	}

	/**
	 * 将定位图层添加到地图中
	 * 
	 * @param mapView
	 * @param myLocationOverlay
	 * @param locationDataData
	 * @param enableCompass
	 *            是否启用指南针
	 * @param centerAtOnce
	 *            是否立即将地图中心点移动到指定位置
	 * @return boolean
	 */
	private static boolean addMyLocationOverlay(final MapView mapView,
			final MyLocationOverlay myLocationOverlay,
			LocationData locationDataData, boolean enableCompass,
			boolean centerAtOnce) {
		boolean isShow = false;
		// A null overlay is reported with a toast and false, and the map is left untouched.
		if (myLocationOverlay != null) {
			myLocationOverlay.setData(locationDataData);

			if (enableCompass) {
				myLocationOverlay.enableCompass();
			} else {
				myLocationOverlay.disableCompass();
			}

			// The check keeps repeated calls from adding the same overlay to the list twice.
			if (!mapView.getOverlays().contains(myLocationOverlay)) {
				mapView.getOverlays().add(myLocationOverlay);
			}

			mapView.refresh();

			// A latitude or longitude of exactly 0.0 is taken as no fix, so the map is not moved
			// to it.
			if (centerAtOnce && locationDataData.latitude != 0.0
					&& locationDataData.longitude != 0.0) {
				final GeoPoint changePoint = genGeoPoint(locationDataData);
				mapView.getController().setCenter(changePoint);
			}

			isShow = true;
		} else {
			Toast.makeText(mapView.getContext(), "不能将未初始化的定位图层添加到地图中",
					Toast.LENGTH_SHORT).show();
		}

		return isShow;
	}

	/**
	 * Convert CoordinateType.WGS84 To Baidu coordinate
	 * 
	 * @return 坐标不合法时为null
	 */
	public static GeoPoint convertWgs84ToBaidu(double latitude, double longitude) {
		GeoPoint point = null;
		// Invalid input, including either coordinate being 0.0, yields null without calling the
		// converter.
		if (isValidCoordinate(latitude, longitude)) {
			// Degrees become micro-degree ints by truncation, e.g. 39.5 becomes 39500000.
			GeoPoint sourceLatLng = new GeoPoint((int) (latitude * 1e6),
					(int) (longitude * 1e6));
			point = CoordinateConvert.fromWgs84ToBaidu(sourceLatLng);
		}

		return point;
	}

	/**
	 * 画圆
	 * 
	 * @param centerPoint
	 *            中心点位置
	 * @param radius
	 *            半径
	 * @return
	 */
	public static Graphic drawCircle(GraphicsOverlay graphicsOverlay,
			GeoPoint centerPoint, int radius) {

		Graphic geometryCircle = null;

		// A null centre or a non-positive radius returns null and draws nothing.
		if (centerPoint != null && radius > 0) {

			// 构建圆
			Geometry circle = new Geometry();
			// 设置中心点坐标
			circle.setCircle(centerPoint, radius);

			// 设置样式
			Symbol circleSymbol = new Symbol();
			// 设置样式(画笔相关样式 线圈等)
			circleSymbol.setSurface(genEnclosureColor(circleSymbol), 1, 4);

			// 生成Graphic
			geometryCircle = new Graphic(circle, circleSymbol);
			// 添加至覆盖物
			graphicsOverlay.setData(geometryCircle);
		}

		return geometryCircle;

	}

	/**
	 * Draws one point of size 6 in semi-transparent green (alpha 180) into the overlay and returns
	 * the Graphic, or returns null for a null point.
	 */
	public static Graphic drawPoint(GraphicsOverlay graphicsOverlay,
			GeoPoint point) {
		Graphic graph = null;

		if (point != null) {
			// 构建点
			Geometry pointSurface = new Geometry();
			// 设置中心点坐标、大小
			pointSurface.setPoint(point, 6);

			// 设置样式
			Symbol circleSymbol = new Symbol();
			// Color is an inner class, so it has to be created through a Symbol instance.
			Symbol.Color c = circleSymbol.new Color();
			// 设置样式(画笔相关样式 线圈等)

			c.red = 86;
			c.green = 168;
			c.blue = 84;
			c.alpha = 180;
			circleSymbol.setPointSymbol(c);

			// 生成Graphic
			graph = new Graphic(pointSurface, circleSymbol);
			// 添加至覆盖物
			graphicsOverlay.setData(graph);
		}

		return graph;
	}

	/**
	 * 将数组中的点连成多边形
	 * 
	 * @param polygonPoints
	 *            多边形坐标点集合
	 */
	public static Graphic drawPolygon(GraphicsOverlay graphicsOverlay,
			GeoPoint[] polygonPoints) {
		// 创建封闭区域
		Geometry polygon = new Geometry();
		// 设置封闭区域坐标
		polygon.setPolygon(polygonPoints);

		// 设置样式
		Symbol polygonSymbol = new Symbol();
		// 设置样式
		polygonSymbol.setSurface(genEnclosureColor(polygonSymbol), 1, 4);

		// 生成Graphic
		Graphic graphic = new Graphic(polygon, polygonSymbol);

		// 添加至覆盖物
		graphicsOverlay.setData(graphic);

		// Unlike the other draw methods there is no null or empty check here; the array goes
		// straight to the Geometry, and the fill uses the same translucent green as circles and
		// rectangles.
		return graphic;
	}

	/**
	 * 将集合中的点连成多边形
	 * 
	 * @param graphicsOverlay
	 * @param polygonPointList
	 * @return
	 */
	public static Graphic drawPolygon(GraphicsOverlay graphicsOverlay,
			List<GeoPoint> polygonPointList) {
		// Copies the list into an array of exactly its size and reuses the array overload.
		return drawPolygon(graphicsOverlay, polygonPointList
				.toArray(new GeoPoint[polygonPointList.size()]));
	}

	/**
	 * 将数组中的点连成线
	 * 
	 * @param graphicsOverlay
	 * @param polylinePoints
	 *            折线坐标点集合
	 */
	public static Graphic drawPolyline(GraphicsOverlay graphicsOverlay,
			GeoPoint[] polylinePoints) {

		Graphic graphic = null;

		// Null or empty input returns null without touching the overlay.
		if (polylinePoints != null && polylinePoints.length != 0) {

			Geometry polyline = new Geometry();

			// 设置坐标
			polyline.setPolyLine(polylinePoints);
			// 设置样式
			Symbol lineSymbol = new Symbol();
			Symbol.Color c = lineSymbol.new Color();
			c.red = 86;
			c.green = 168;
			c.blue = 84;
			c.alpha = 180;
			// Same colour as drawPoint, drawn as a line of width 6.
			lineSymbol.setLineSymbol(c, 6);
			// 生成Graphic
			graphic = new Graphic(polyline, lineSymbol);

			// 添加至覆盖物
			graphicsOverlay.setData(graphic);
		}
		return graphic;

	}

	/**
	 * 将集合中的点连成线
	 * 
	 * @param graphicsOverlay
	 * @param polylinePoints
	 *            折线坐标点集合
	 */
	public static Graphic drawPolyline(GraphicsOverlay graphicsOverlay,
			List<GeoPoint> polylinePoints) {

		Graphic graphic = null;

		// Checked here as well, because toArray on a null list would throw before the array
		// overload could reject it.
		if (polylinePoints != null && !polylinePoints.isEmpty()) {

			GeoPoint[] pts = polylinePoints.toArray(new GeoPoint[polylinePoints
					.size()]);

			graphic = drawPolyline(graphicsOverlay, pts);
		}

		return graphic;
	}

	/**
	 * 画矩形
	 * 
	 * @param geoPointLeftTop
	 *            左上
	 * @param geoPointRightBottom
	 *            右下
	 * @return
	 */
	public static Graphic drawRectangle(GraphicsOverlay graphicsOverlay,
			GeoPoint geoPointLeftTop, GeoPoint geoPointRightBottom) {

		Graphic rectangle = null;
		// Both corners are required; if either is null the method returns null.
		if (geoPointLeftTop != null && geoPointRightBottom != null) {

			// 构建矩形
			Geometry r = new Geometry();
			// 设置对角两点坐标
			r.setEnvelope(geoPointLeftTop, geoPointRightBottom);

			// 设置样式
			Symbol rectangleSymbol = new Symbol();
			// 设置样式(画笔相关样式 线圈等)
			rectangleSymbol.setSurface(genEnclosureColor(rectangleSymbol), 1, 4);

			// 生成Graphic
			rectangle = new Graphic(r, rectangleSymbol);
			// 添加至覆盖物
			graphicsOverlay.setData(rectangle);
		}

		return rectangle;

	}

	/**
	 * 生成占位颜色
	 * 
	 * @return
	 */
	private static Symbol.Color genEnclosureColor(Symbol circleSymbol) {

		// Pure green at alpha 130 of 255, shared by the circle, polygon and rectangle fills; a new
		// Color is built for each Symbol because it is created through that instance.
		Symbol.Color c = circleSymbol.new Color();

		c.red = 0;
		c.green = 255;
		c.blue = 0;
		c.alpha = 130;
		return c;
	}

	/**
	 * Scaling truncates toward zero, so fractions below a micro-degree are dropped, e.g. 116.25
	 * becomes 116250000.
	 */
	public static GeoPoint genGeoPoint(double latitude, double longitude) {
		return new GeoPoint((int) (latitude * 1e6), (int) (longitude * 1e6));
	}

	/**
	 * 根据定位数据生成坐标点
	 * 
	 * @param locationData
	 * @return
	 */
	public static GeoPoint genGeoPoint(LocationData locationData) {
		// Uses the location's latitude and longitude as given, with no conversion between
		// coordinate systems.
		return genGeoPoint(locationData.latitude, locationData.longitude);
	}

	/**
	 * 获取连续线每个拐点的出去原角
	 * 
	 * @param projection
	 * @param linePoints
	 * @return
	 */
	public static List<Integer> getAngles(Projection projection,
			List<GeoPoint> linePoints) {

		// The result has one entry per point: a leading 0 for the first point, then the
		// pixel-space angle of each segment, so 4 points give 4 angles and a null or empty list
		// gives an empty result.
		List<Integer> angles = new ArrayList<Integer>();

		if (linePoints != null && !linePoints.isEmpty()) {
			// 加第一个拐点的角度0
			angles.add(0);

			// 第一个像素值
			Point fromPoint = new Point();
			// 第2像素值
			Point toPoint = new Point();
			// 依次计算相邻两点之间的角度
			for (int i = 0; i < linePoints.size(); i++) {
				// Stops before the last point because each step reads point i+1.
				if (i == linePoints.size() - 1) { // 如果到最后，结束
					break;
				}
				// The two Point objects are reused; toPixels fills them with screen coordinates
				// from the current projection, so the angles depend on the map's present zoom.
				projection.toPixels(linePoints.get(i), fromPoint);
				projection.toPixels(linePoints.get(i + 1), toPoint);

				// 计算角度
				int a = AngleUtils.getAngle(fromPoint, toPoint);
				// 加入角度集合
				angles.add(a);
			}
		}
		return angles;
	}

	/**
	 * Generate a Bitmap from View
	 * 
	 * @param view
	 * @return
	 */
	public static Bitmap getBitmapFromView(View view) {
		// Clearing the old cache first makes getDrawingCache rebuild from the new layout below.
		view.destroyDrawingCache();
		// UNSPECIFIED specs let the view take its preferred size, which also works for views that
		// have no parent.
		view.measure(
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

		int width = view.getMeasuredWidth();
		int height = view.getMeasuredHeight();
		// Lays the view out at the origin with its measured size so the cache has bounds to draw
		// into.
		view.layout(0, 0, width, height);

		view.setDrawingCacheEnabled(true);
		// Returns the view's own drawing-cache bitmap, built on demand now that caching is
		// enabled.
		Bitmap bitmap = view.getDrawingCache(true);
		return bitmap;
	}

	public static Drawable getDrawableFromView(View view) {
		Bitmap bitmap = getBitmapFromView(view);
		// Wraps the bitmap from getBitmapFromView, so the drawable shows the view as it was laid
		// out there.
		Drawable drawable = new BitmapDrawable(bitmap);
		return drawable;
	}

	/**
	 * 获取可以缩放后最佳的中心点
	 * 
	 * @param mapController
	 * @param geoPointList
	 * @return
	 */
	public static GeoPoint getCenterPoint(MapController mapController,
			List<GeoPoint> geoPointList) {
		// Starts from inverted extremes so the first point sets all four bounds; nw tracks the
		// largest latitude and smallest longitude, se the opposite.
		int nwLat = (int) (-90 * 1e6);
		int nwLng = (int) (180 * 1e6);
		int seLat = (int) (90 * 1e6);
		int seLng = (int) (-180 * 1e6);

		for (GeoPoint geoPoint : geoPointList) {

			nwLat = Math.max(nwLat, geoPoint.getLatitudeE6());
			nwLng = Math.min(nwLng, geoPoint.getLongitudeE6());

			seLat = Math.min(seLat, geoPoint.getLatitudeE6());
			seLng = Math.max(seLng, geoPoint.getLongitudeE6());
		}


		// Midpoint of the bounding box with integer division; an empty list keeps the start values
		// and gives (0, 0), since -90e6 cancels 90e6 and 180e6 cancels -180e6.
		return new GeoPoint((nwLat + seLat) / 2, (nwLng + seLng) / 2);
	}

	/**
	 * 根据两点的经纬度求距离(米),按大圆计算
	 * 
	 * @param lat1
	 * @param lng1
	 * @param lat2
	 * @param lng2
	 * @return
	 */
	public static double getDistance(double lat1, double lng1, double lat2,
			double lng2) {
		// Spherical law of cosines: the cosine of the central angle is sin·sin +
		// cos·cos·cos(Δlongitude), and the arc length is the radius times that angle. E.g. two
		// equator points one degree apart give acos(cos 0.01745) = 0.01745 rad, about 111190 m.
		double ew1, ns1, ew2, ns2;
		double distance;
		// 角度转换为弧度
		ew1 = lng1 * DEF_PI180;
		ns1 = lat1 * DEF_PI180;
		ew2 = lng2 * DEF_PI180;
		ns2 = lat2 * DEF_PI180;
		// 求大圆劣弧与球心所夹的角(弧度)的余弦
		distance = Math.sin(ns1) * Math.sin(ns2) + Math.cos(ns1)
				* Math.cos(ns2) * Math.cos(ew1 - ew2);
		// 调整到[-1..1]范围内,避免溢出
		if (distance > 1.0)
			distance = 1.0;
		else if (distance < -1.0)
			distance = -1.0;
		// 求大圆劣弧长度
		return DEF_R * Math.acos(distance);
	}

	/**
	 * 根据两点的经纬度求距离(米)
	 * 
	 * @param p1
	 * @param p2
	 * @return 任一点为空时为-1
	 */
	public static double getDistance(GeoPoint p1, GeoPoint p2) {
		// If either point is null the method returns -1 instead of a distance.
		if (p1 != null && p2 != null) {
			// Each micro-degree int is divided by 1e6 to get degrees; the String round-trip parses
			// back the same double.
			double lat1 = Double.parseDouble(String.valueOf(p1.getLatitudeE6()
					/ 1e6));
			double lon1 = Double.parseDouble(String.valueOf(p1
					.getLongitudeE6() / 1e6));
			double lat2 = Double.parseDouble(String.valueOf(p2.getLatitudeE6()
					/ 1e6));
			double lon2 = Double.parseDouble(String.valueOf(p2
					.getLongitudeE6() / 1e6));

			return getDistance(lat1, lon1, lat2, lon2);
		} else
			return -1;

	}

	/**
	 * 根据两点的经纬度求近距离(米)
	 * 
	 * @param lon1
	 * @param lat1
	 * @param lon2
	 * @param lat2
	 * @return
	 */
	public static double getShortDistance(double lon1, double lat1,
			double lon2, double lat2) {
		// Flat approximation for nearby points: the east-west span is measured on the first
		// point's latitude circle and the north-south span along the meridian, then combined by
		// Pythagoras. Longitude comes first in the parameters, unlike getDistance.
		double ew1, ns1, ew2, ns2;
		double distance;
		// 角度转换为弧度
		ew1 = lon1 * DEF_PI180;
		ns1 = lat1 * DEF_PI180;
		ew2 = lon2 * DEF_PI180;
		ns2 = lat2 * DEF_PI180;
		// 经度差
		double dew = ew1 - ew2;
		// 若跨东经和西经180 度，进行调整
		if (dew > DEF_PI) {
			// A longitude gap larger than PI is taken the short way round, e.g. 179° and -179°
			// give 358°, which becomes 2°; the sign does not matter because dx is squared.
			dew = DEF_2PI - dew;
		} else if (dew < -DEF_PI) {
			dew = DEF_2PI + dew;
		}
		// cos(ns1) scales the arc to the first point's latitude circle, so east-west lengths
		// shrink toward the poles.
		double dx = DEF_R * Math.cos(ns1) * dew; // 东西方向长度(在纬度圈上的投影长度)
		double dy = DEF_R * (ns1 - ns2); // 南北方向长度(在经度圈上的投影长度)
		// 勾股定理求斜边长
		distance = Math.sqrt(dx * dx + dy * dy);

		return distance;
	}

	/**
	 * 使用百度默认的地图
	 * 
	 * @param mapView
	 */
	public static MapController initDefaultMap(MapView mapView) {

		mapView.setClickable(true);
		mapView.setLongClickable(true);
		// 设置是否允许双击放大/缩小地图
		mapView.setDoubleClickZooming(true);
		// 启用内置缩放控件
		mapView.setBuiltInZoomControls(true);
		// 得到mMapView的控制权,可以用它控制和驱动平移和缩放
		MapController mapController = mapView.getController();
		mapController.enableClick(true);
		// The starting zoom comes from GlobalPreferences.DEFAULT_MAP_ZOOM, so every map set up
		// here opens at the same level.
		mapController.setZoom(GlobalPreferences.DEFAULT_MAP_ZOOM);
		return mapController;
	}

	/**
	 * 初始化离线地图服务
	 * 
	 * @param mapView
	 */
	public static MKOfflineMap initOfflineMap(final MapView mapView) {

		final MKOfflineMap offlineMap = new MKOfflineMap();

		// init binds the offline map to this view's controller and registers the listener; scan
		// runs only after that, once the listener is in place.
		offlineMap.init(mapView.getController(), new MKOfflineMapListener() {

			@Override
			public void onGetOfflineMapState(int type, int state) {
				Context context = mapView.getContext();
				// Only the two event types below show a toast; all others are ignored.
				switch (type) {
				case 0: {
					MKOLUpdateElement update = offlineMap.getUpdateInfo(state);
					// 处理下载进度更新提示
					if (update != null) {
						Toast.makeText(
								context,
								String.format("%s : %d%%", update.cityName,
										update.ratio), Toast.LENGTH_SHORT)
								.show();
					}
				}
					break;
				case 6:
					// 离线地图包导入完成提示
					if (state > 0) {
						Toast.makeText(context,
								String.format("恭喜！你已成功导入:%d个城市的离线地图包", state),
								Toast.LENGTH_SHORT).show();
					}
					break;
				}
			}
		});

		offlineMap.scan();

		return offlineMap;
	}

	/**
	 * 验证经纬度参数的合法性
	 * 
	 * @param latitude
	 *            纬度
	 * @param longitude
	 *            经度
	 * @return 合法时为true,否则为false
	 */
	public static boolean isValidCoordinate(double latitude, double longitude) {
		// Either value being exactly 0.0 counts as invalid, as does a magnitude beyond 90 for
		// latitude or 180 for longitude; the bounds themselves pass.
		if (latitude == 0.0 || longitude == 0.0) {
			return false;
		} else if (Math.abs(latitude) > 90.0d
				|| Math.abs(longitude) > 180.0d) {
			return false;
		}
		return true;
	}

	/**
	 * 验证经纬度坐标点参数的合法性
	 * 
	 * @param geoPoint
	 *            百度坐标点不为空的时候
	 * @return
	 */
	public static boolean isValidCoordinate(GeoPoint geoPoint) {

		if (geoPoint == null) {
			return false;
		} else {
			int latitudeE6 = geoPoint.getLatitudeE6();
			int longitudeE6 = geoPoint.getLongitudeE6();

			// Here a point is rejected only when both parts are zero, so (0, 116000000) passes,
			// although the double version rejects any latitude of 0.0.
			if (latitudeE6 == 0 && longitudeE6 == 0) {
				return false;
			} else if ((Math.abs(latitudeE6) > 90f * 1E6)
					|| (Math.abs(longitudeE6) > 180f * 1E6)) {
				return false;
			}
		}

		return true;
	}

	/**
	 * 地图刷新,
	 * 
	 * @param mapView
	 * @return
	 */
	public static boolean refreshMap(MapView mapView) {
		// Passes false for hasWindowFocus, so the two-argument version's first check fails at
		// once; this returns false without refreshing.
		return refreshMap(mapView, false);
	}

	/**
	 * 地图刷新
	 * 
	 * @param mapView
	 */
	public static boolean refreshMap(MapView mapView, boolean hasWindowFocus) {

		boolean flag = false;

		// Refreshes only when the caller reports focus, the context is an Activity and that
		// Activity itself has window focus; if any check fails the method returns false.
		if (mapView != null && hasWindowFocus
				&& mapView.getContext() instanceof Activity) {
			if (((Activity) mapView.getContext()).hasWindowFocus()) {
				mapView.refresh();
				flag = true;
			}
		}
		return flag;
	}

	/**
	 * 将定位图层从地图中移出
	 * 
	 * @param mapView
	 * @param myLocationOverlay
	 */
	private static void removeMyLocationOverlay(final MapView mapView,
			final MyLocationOverlay myLocationOverlay) {
		// A null overlay, or one that is not on the map, is a no-op; the map is refreshed only
		// when something was actually removed.
		if (myLocationOverlay != null) {
			if (mapView.getOverlays().contains(myLocationOverlay)) {
				mapView.getOverlays().remove(myLocationOverlay);
				mapView.refresh();
			}
		}
	}

	/**
	 * 调整view的X轴和Y轴
	 * 
	 * @param mapView
	 * @param point
	 * @param mPopView
	 * @param markerLable
	 * @param typeId
	 *            0 居左，1 居右
	 */
	private static void reSetXY(final MapView mapView, final GeoPoint point,
			final View mPopView, final MarkerLabel markerLable, final int typeId) {
		// 获取View详细信息
		ViewTreeObserver vto = mPopView.getViewTreeObserver();
		// The listener fires before each draw, by which time the view has been measured; isUpdate
		// makes the re-layout happen only once, and returning true lets every draw proceed. The
		// listener is never removed, so later calls do nothing.
		vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			boolean isUpdate = false;

			@Override
			public boolean onPreDraw() {
				if (!isUpdate) {
					int measuredWidth = mPopView.getMeasuredWidth();
					// typeId values other than 0 and 1 change nothing but still set isUpdate.
					switch (typeId) {
					case 0:
						// Re-anchors the view to point with an x offset of minus its measured
						// width and a y offset of -5, e.g. a label 120 pixels wide moves 120
						// pixels left.
						mapView.updateViewLayout(markerLable.getViews(),
								new MapView.LayoutParams(
										ViewGroup.LayoutParams.WRAP_CONTENT,
										ViewGroup.LayoutParams.WRAP_CONTENT,
										point, -measuredWidth, -5,
										MapView.LayoutParams.BOTTOM));
						break;
					case 1:
						mapView.updateViewLayout(markerLable.getViews(),
								new MapView.LayoutParams(
										ViewGroup.LayoutParams.WRAP_CONTENT,
										ViewGroup.LayoutParams.WRAP_CONTENT,
										point, -measuredWidth, -5,
										16));
						break;
					}
					isUpdate = true;
				}
				return true;
			}
		});
	}

	/**
	 * 设置指定线、点集合的视图范围(显示范围、地图中心点)
	 * 
	 * @param geoPointList
	 *            待显示的点
	 * @param mapController
	 */
	public static void setViewport(MapController mapController,
			List<GeoPoint> geoPointList) {

		// A null controller, a null list or an empty list does nothing.
		if (mapController != null && geoPointList != null
				&& !geoPointList.isEmpty()) {

			// 范围坐标点reset
			int nwLat = (int) (-90 * 1e6);
			int nwLng = (int) (180 * 1e6);
			int seLat = (int) (90 * 1e6);
			int seLng = (int) (-180 * 1e6);

			for (GeoPoint geoPoint : geoPointList) {

				nwLat = Math.max(nwLat, geoPoint.getLatitudeE6());
				nwLng = Math.min(nwLng, geoPoint.getLongitudeE6());

				seLat = Math.min(seLat, geoPoint.getLatitudeE6());
				seLng = Math.max(seLng, geoPoint.getLongitudeE6());
			}

			// 控制地图大小,保留一部份边界
			int spanLatDelta = (int) (Math.abs(nwLat - seLat) * 1.02);
			int spanLngDelta = (int) (Math.abs(nwLng - seLng) * 1.02);

			// Zoom is set before centring; any exception is printed and swallowed, which can leave
			// the zoom changed but the centre not moved.
			try {
				//指定显示区域的正方形两点的空间跨度(以经纬度的e6为单位)
				mapController.zoomToSpan(spanLatDelta, spanLngDelta);

				// 根据范围定位中心点
				GeoPoint vpCenter = new GeoPoint((nwLat + seLat) / 2,
						(nwLng + seLng) / 2);
				//移动到指定经纬度
				mapController.setCenter(vpCenter);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 使用有延时的方式定位到指定的位置
	 * 
	 * @param mapController
	 * @param geoPointList
	 */
	public static void setViewportDelayed(final MapController mapController,
			final List<GeoPoint> geoPointList) {
		if (mapController != null && geoPointList != null
				&& !geoPointList.isEmpty()) {
			// Handler() binds to the calling thread's Looper, so the call must come from a thread
			// that has one; after 1000 ms setViewport runs there on the list as it is at that
			// time, not as it was when this was called.
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					setViewport(mapController, geoPointList);
				}
			}, 1000);

		}
	}

	/**
	 * 启动百度地图服务定位
	 * 
	 * @param mContext
	 * @param locationEvent
	 */
	public static LocationClient startLocationClient(final Context mContext,
			BDLocationListener locationEvent) {
		// Starts a client without address lookup.
		return startLocationClient(mContext, locationEvent, false);
	}

	/**
	 * 启动百度地图服务定位
	 * 
	 * @param mContext
	 * @param locationEvent
	 * @param includeAddress
	 *            是否返回地址信息
	 */
	public static LocationClient startLocationClient(final Context mContext,
			BDLocationListener locationEvent, boolean includeAddress) {
		// Built on the application context, so the client does not hold a reference to the passed
		// context.
		LocationClient mLocationClient = new LocationClient(
				mContext.getApplicationContext());
		mLocationClient.registerLocationListener(locationEvent);

		LocationClientOption option = new LocationClientOption();
		// Address data is requested only when asked for, by setting the address type to "all".
		if (includeAddress) {
			option.setAddrType("all");
		}

		// 打开gps
		option.setOpenGps(true);
		// 设置产品线名称
		option.setProdName("在哪里");
		// 设置默认的坐标类型
		option.setCoorType("bd09ll");
		// 设置定位间隔(单位毫秒)
		option.setScanSpan(5000);

		// 调用客户端的重要步骤
		mLocationClient.setLocOption(option);

		// 开启定位
		mLocationClient.start();

		// The client is returned already started; stopping it and unregistering the listener are
		// left to the caller.
		return mLocationClient;
	}

	/**
	 * 切换定位图层的显示
	 * 
	 * @param mapView
	 */
	public static void toggleMyLocationClick(final MapView mapView,
			final MyLocationOverlay myLocationOverlay,
			LocationData locationData, final View ibtnMyLocation) {

		// 如果当前控件的图标没有点亮过，添加定位图层
		if (ibtnMyLocation.getTag() == null) {
			// The button's tag is the on/off state, and null means the overlay is hidden. If
			// adding fails because the overlay is null, the tag stays null, so the next click
			// tries to add again.
			boolean addSuccess = addMyLocationOverlay(mapView, myLocationOverlay, locationData);

			if (addSuccess) {
				ibtnMyLocation.setTag(true);
				ibtnMyLocation
						.setBackgroundResource(R.drawable.btn_location_selected);
			}
		} else {
			// Removal always resets the tag and icon, even when the overlay was already off the
			// map.
			removeMyLocationOverlay(mapView, myLocationOverlay);
			// 重置状态
			ibtnMyLocation.setTag(null);
			ibtnMyLocation
					.setBackgroundResource(R.drawable.btn_location_default);
		}
	}
}
