/*
 * Keeps device markers on a shared item overlay in step with two parallel lists, mPoints and
 * mOverlayItems, which share indexes. mHashMap maps each terminal id to that shared index.
 * addDevice is the only place that appends to all three. updateDevice uses the map either to move
 * an existing marker in place or to fall back to addDevice. clearDevices removes this manager's
 * items from the overlay and empties all three structures together. Each marker image is a layout
 * inflated with the device's name, avatar, position source and online state, then turned into a
 * drawable.
 */
package com.prirevan.hhlt.map;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.OverlayItem;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.prirevan.hhlt.R;
import com.prirevan.hhlt.common.ImageUtil;
import com.prirevan.hhlt.common.MapHelper;
import com.prirevan.hhlt.data.DBHelper;
import com.prirevan.hhlt.models.MDevice;
import com.prirevan.hhlt.models.MEnclosure;
import com.prirevan.hhlt.models.MGpsInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DeviceOverlayManager {
	private Context mContext;
	private MapView mMapView;
	private CustomOverlay mCustomOverlay;

	private List<GeoPoint> mPoints = new ArrayList<GeoPoint>();// 设备点
	private List<OverlayItem> mOverlayItems = new ArrayList<OverlayItem>();// 点项
	/**
	 * The stored index is valid only while mPoints and mOverlayItems grow and clear together, as
	 * addDevice and clearDevices do.
	 */
	private HashMap<Integer, Integer> mHashMap = new HashMap<Integer, Integer>();// 存放设备ID与其点项索引

	public DeviceOverlayManager(MapView mapView, CustomOverlay customOverlay) {
		this.mMapView = mapView;
		this.mContext = mapView.getContext();
		this.mCustomOverlay = customOverlay;
	}

	/**
	 * 获得点的数据
	 */
	public List<GeoPoint> getPoints() {
		return mPoints;
	}

	/**
	 * Copies GPS info, avatar, state, names, online flag and share level onto an existing object.
	 * The terminal id and the coordinate kind are left as they were. Nothing happens when the
	 * target is null.
	 */
	public static void fillDeviceInfo(MDevice fromDevice, MDevice toDevice) {
		if (toDevice != null) {
			// 用于切换界面时数据恢复，或基于固定对象的数据更新
			toDevice.setGpsInfo(fromDevice.getGpsInfo());
			toDevice.setIsCustomAvatar(fromDevice.getIsCustomAvatar());
			toDevice.setLastState(fromDevice.getLastState());
			toDevice.setNickName(fromDevice.getNickName());
			toDevice.setOnline(fromDevice.getOnline());
			toDevice.setShareLevel(fromDevice.getShareLevel());
			toDevice.setUserAvatar(fromDevice.getUserAvatar());
			toDevice.setUserNickName(fromDevice.getUserNickName());
		}
	}

	// 添加覆盖物
	private void addDevice(MDevice device, boolean isSelected) {
		MGpsInfo gpsInfo = device.getGpsInfo();

		// A device with no GPS info or an invalid coordinate is skipped entirely: it gets no
		// marker, no point and no map entry.
		if (gpsInfo != null
				&& MapHelper.isValidCoordinate(gpsInfo.getLat(),
						gpsInfo.getLng())) {
			GeoPoint geoPoint = null;

			// The index is taken before the append, so it equals the new point's position. With
			// three points already stored, this device maps to 3. A repeated terminal id
			// overwrites the key, but its earlier item stays in the lists.
			mHashMap.put(device.getTerminalId(), mPoints.size());

			// Other coordinates are scaled to integer millionths of a degree, so 39.9 becomes
			// 39900000; the cast truncates any remainder.
			if (device.isWGS84Coordinate()) {
				// 国际标准坐标转百度精确坐标
				geoPoint = MapHelper.convertWgs84ToBaidu(gpsInfo.getLat(),
						gpsInfo.getLng());
			} else {
				// 直接为原坐标
				geoPoint = new GeoPoint((int) (gpsInfo.getLat() * 1E6),
						(int) (gpsInfo.getLng() * 1E6));
			}

			mPoints.add(geoPoint);

			OverlayItem overlayItem = new OverlayItem(geoPoint,
					device.getNickName(), String.valueOf(device
							.getTerminalId()));

			View view = genOverlayItemView(device, isSelected);

			Drawable drawable = MapHelper.getDrawableFromView(view);

			overlayItem.setMarker(drawable);

			mCustomOverlay.addItem(overlayItem);

			mOverlayItems.add(overlayItem);
		}
	}

	// 添加监控设备覆盖物
	private void addDevices(List<MDevice> devices, MDevice currentDevice) {
		if (devices == null || devices.isEmpty()) {
			return;
		}

		MDevice lastDevice = null;

		for (MDevice device : devices) {
			if (currentDevice != null) {
				// 当前设备最后添加，使其位于最上
				if (device.getTerminalId() != currentDevice.getTerminalId()) {
					addDevice(device, false);
				} else {
					lastDevice = device;
				}
			} else {
				addDevice(device, false);
			}

		}

		if (lastDevice != null) {
			// 数据复制到当前设备（参数2）
			fillDeviceInfo(lastDevice, currentDevice);
			// lastDevice不添加到SDK里
			addDevice(currentDevice, true);
		}
	}

	/**
	 * 清除设备覆盖物
	 */
	public void clearDevices(boolean refreshMap) {
		for (OverlayItem oi : mOverlayItems) {
			mCustomOverlay.removeItem(oi);
		}

		mPoints.clear();
		mHashMap.clear();
		mOverlayItems.clear();

		if (refreshMap) {
			mMapView.refresh();
		}
	}

	public boolean containsOverlayItem(OverlayItem overlayItem) {
		return mOverlayItems.contains(overlayItem);
	}

	/**
	 * Expects non-null GPS info; both callers check for this before calling.
	 */
	private View genOverlayItemView(MDevice device, boolean bSelected) {
		View view = LayoutInflater.from(mContext).inflate(
				R.layout.map_marker, null);

		if (bSelected) {
			View layoutLabel = view.findViewById(R.id.layoutLabel);
			layoutLabel.setBackgroundResource(R.drawable.pop_select);
		}
		// 标签
		TextView txtLabelTitle = (TextView) view.findViewById(R.id.txtLabelTitle);
		txtLabelTitle.setText(device.getNickName());

		// 头像
		ImageView imgLableIcon = (ImageView) view.findViewById(R.id.imgLableIcon);
		ImageUtil.setUserAvatar(imgLableIcon, device.getUserAvatar(),
				device.getIsCustomAvatar());

		// 卫星图标

		ImageView imgStateIcon = (ImageView) view.findViewById(R.id.imgStateIcon);

		// State 0 shows the satellite icon; any other state shows the base-station icon.
		imgStateIcon.setImageResource(device.getGpsInfo().getState() == 0 ? R.drawable.icon_satellite
				: R.drawable.icon_base_station);
		imgStateIcon.setVisibility(View.VISIBLE);

		// 设备图标
		int src = device.getOnline() ? R.drawable.icon_terminal
				: R.drawable.icon_offline_terminal;

		ImageView imgMarker = (ImageView) view.findViewById(R.id.imgMarker);
		imgMarker.setImageResource(src);

		return view;
	}

	/**
	 * The three branches exclude each other, and nothing is cleared first, so each call adds to
	 * what is already shown.
	 */
	public void loadDeviceItems(boolean flagAllDevices, MDevice currentDevice,
			MEnclosure currentEnclosure) {

		if (flagAllDevices) {
			// 添加全部设备，且放置当前设备在最上面(新增最后，可见)

			List<MDevice> devices = new ArrayList<MDevice>();

			// Devices from getDevices(0) come first, followed by those from getDevices(1).
			List<MDevice> outerDevices = DBHelper.getInstance(mContext)
					.getDevices(0);
			List<MDevice> innerDevices = DBHelper.getInstance(mContext)
					.getDevices(1);

			devices.addAll(outerDevices);
			devices.addAll(innerDevices);

			addDevices(devices, currentDevice);

		} else if (currentDevice != null) {
			// 添加当前设备
			addDevice(currentDevice, true);

		} else if (currentEnclosure != null) {
			// 已选定围栏状态，添加有效设备
			addDevices(currentEnclosure.getValidDevices(), currentDevice);
		}

	}

	/**
	 * 设备定位，用于单个设备定位 移动当前终端
	 * 
	 * @param device
	 *            （SDK的当前设备对象）
	 */
	public GeoPoint updateDevice(MDevice device, boolean isInSidebar,
			boolean isCenter) {
		// Returns the converted point, or null when the device or its coordinate is unusable. In
		// that case any existing marker is left where it was.
		GeoPoint geoPoint = null;

		if (device == null) {
			return null;
		}

		try {
			MGpsInfo gpsInfo = device.getGpsInfo();

			if (gpsInfo != null
					&& MapHelper.isValidCoordinate(gpsInfo.getLat(),
							gpsInfo.getLng())) {

				if (device.isWGS84Coordinate()) {
					geoPoint = MapHelper.convertWgs84ToBaidu(gpsInfo.getLat(),
							gpsInfo.getLng());
				} else {
					geoPoint = new GeoPoint((int) (gpsInfo.getLat() * 1E6),
							(int) (gpsInfo.getLng() * 1E6));
				}

				int index = -1;

				// A linear search over the id map; an index of -1 means the device has no marker
				// yet.
				Iterator<Map.Entry<Integer, Integer>> ite = mHashMap.entrySet()
						.iterator();

				while (ite.hasNext()) {
					Map.Entry<Integer, Integer> entry = (Map.Entry<Integer, Integer>) ite
							.next();

					if (entry.getKey() == device.getTerminalId()) {
						index = entry.getValue();
						break;
					}
				}

				if (index == -1) {
					// isInSidebar doubles as the selected style for the new marker. This path does
					// not refresh the map.
					addDevice(device, isInSidebar);

					if (isCenter) {
						mMapView.getController().setCenter(geoPoint);
					}

					return geoPoint;
				} else {
					// The point and the item are replaced at the same index, so the lists stay
					// aligned.
					mPoints.set(index, geoPoint);// 更新设备点

					OverlayItem overlayItem = mOverlayItems.get(index);// 得到对应的项帧
					overlayItem.setGeoPoint(geoPoint);

					View view = genOverlayItemView(device, isInSidebar);

					Drawable drawable = MapHelper.getDrawableFromView(view);

					overlayItem.setMarker(drawable);

					mCustomOverlay.updateItem(overlayItem);

					mMapView.refresh();

					if (isCenter) {
						mMapView.getController().setCenter(geoPoint);
					}

				}
			} else {

				return null;
			}
		} catch (Exception e) {
			// An exception is only printed. The method then returns whatever point had already
			// been computed.
			e.printStackTrace();
		}

		return geoPoint;

	}
}
