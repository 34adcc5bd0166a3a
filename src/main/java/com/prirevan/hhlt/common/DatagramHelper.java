/*
 * Builds fixed 36-byte position reports for a terminal: a 0x40 header byte followed by BCD-encoded
 * terminal code, time, date, coordinates, speed and bearing, status value and group id, copied in
 * one fixed order. getLocationDataBytes fills the fields from a Baidu location fix.
 * getEmptyDataBytes sends zeroed position, speed and bearing with a separate no-fix status value.
 * Both methods write the same layout, so a change to field order or width must be made in both.
 */
package com.prirevan.hhlt.common;

import com.baidu.location.BDLocation;

import java.util.Date;

public class DatagramHelper {

	/**
	 * 获取本地看到的终端位置的报文
	 * @param location 终端位置
	 * @param terminalCode 终端机身号（IMIE）
	 * @param isShare true代表共享位置，false不共享
	 * @param groupId 组编号
	 * 
	 * @return 报文
	 */
	public static byte[] getLocationDataBytes(BDLocation location, String terminalCode, boolean isShare, byte[] number, int groupId) {
		// The latitude, scaled by 10^6 and truncated to int, goes in up_lng, and the longitude in
		// up_lat; below, up_lng fills the lng field and up_lat the buff field.
		int up_lng = (int) (location.getLatitude() * 1E6);
		int up_lat = (int) (location.getLongitude() * 1E6);
		int up_speed = (int) location.getSpeed();
		int up_bear = (int) location.getDerect();
		// The report time comes from TimeUtils.reportGetDate with an offset of -8 in HOUR units;
		// it is then encoded as HHmmss and ddMMyy digit strings.
		Date up_time = TimeUtils.reportGetDate(new Date(), "HOUR", -8);

		// 长度
		int len = 36;
		
		int begin = 0;
		// The buffer size is fixed; the copies below must fit in it, and any unused tail stays
		// zero.
		byte[] stream = new byte[len];
		
		byte[] head = new byte[] { 0x40 };
		byte[] id = CodeUtils.str2Bcd(terminalCode);
		byte[] time = CodeUtils.str2Bcd(TimeUtils.date2string(up_time, "HHmmss"));
		byte[] date = CodeUtils.str2Bcd(TimeUtils.date2string(up_time, "ddMMyy"));
		byte[] lng = CodeUtils.str2Bcd(String.valueOf(up_lng));//纬度
		byte[] lat = CodeUtils.str2Bcd("01");
		// The share flag is appended after the longitude digits as one final character: E when
		// sharing, F otherwise.
		byte[] buff = CodeUtils.str2Bcd(String.valueOf(up_lat) + (isShare ? "E" : "F"));//经度
		byte[] properties = null;
		// A GPS fix and every other fix type get different status constants.
		if (location.getLocType() == BDLocation.TypeGpsLocation) {
			properties = CodeUtils.str2Bcd("FFF9FFFF");// GPS定位
		} else {
			properties = CodeUtils.str2Bcd("FFFBFFFF");
		}
		
		// 速度
		String sp = String.valueOf(up_speed);
		// Speed is forced to exactly three digits: 7 becomes "007", 45 becomes "045", and 1234 is
		// cut to "123".
		if (sp.length() == 1) {
			sp = "00" + sp;
		} else if (sp.length() == 2) {
			sp = "0" + sp;
		} else {
			sp = sp.substring(0, 3);
		}
		// 方向
		String bear = String.valueOf(up_bear);
		int bearLen = bear.length();
		// Bearing gets the same three-digit treatment, e.g. 90 becomes "090"; speed and bearing
		// together make the six digits of cf.
		if (bearLen == 1) {
			bear = "00" + bear;
		} else if (bearLen == 2) {
			bear = "0" + bear;
		} else {
			bear = bear.substring(0, 3);
		}
		byte[] cf = CodeUtils.str2Bcd(sp + bear);
		
		byte[] car = { 0x01 };
		byte[] ch = CodeUtils.str2Bcd("FF");
		byte[] cl = CodeUtils.str2Bcd("00");
		String gid = "";
		// A group id is left-padded to eight digits, e.g. 42 gives "00000042"; -1 means no group
		// and becomes "FFFFFFFF". Ids longer than eight digits are not cut.
		if(groupId != -1) {
			gid = String.valueOf(groupId);
			int data10Len = gid.length();
			for(int i = 0; i < 8 - data10Len; i++) {
				gid = "0" + gid;
			}
		} else {
			gid = "FFFFFFFF";
		}
		
		
		byte[] le = CodeUtils.str2Bcd(gid);// 终端组id
		
		// The copy order defines the wire layout: header, terminal code, time, date, lng, the "01"
		// field, buff, speed and bearing, status, ch, cl, then car and group id; car is written
		// after cl, not in declaration order.
		System.arraycopy(head, 0, stream, begin, head.length);
		
		begin += head.length;
		System.arraycopy(id, 0, stream, begin, id.length);
		
		begin += id.length;
		System.arraycopy(time, 0, stream, begin, time.length);
		begin += time.length;
		
		System.arraycopy(date, 0, stream, begin, date.length);
		begin += date.length;
		System.arraycopy(lng, 0, stream, begin, lng.length);
		begin += lng.length;
		System.arraycopy(lat, 0, stream, begin, lat.length);
		begin += lat.length;
		System.arraycopy(buff, 0, stream, begin, buff.length);
		begin += buff.length;
		System.arraycopy(cf, 0, stream, begin, cf.length);
		begin += cf.length;
		System.arraycopy(properties, 0, stream, begin, properties.length);
		begin += properties.length;
		System.arraycopy(ch, 0, stream, begin, ch.length);
		begin += ch.length;
		System.arraycopy(cl, 0, stream, begin, cl.length);
		begin += cl.length;
		System.arraycopy(car, 0, stream, begin, car.length);
		begin += car.length;
		System.arraycopy(le, 0, stream, begin, le.length);
		
		return stream;
		
	}
	
	/**
	 * 未定位时的包
	 * @param terminalCode
	 * @param isShare 是否共享
	 * @param number
	 * @param groupId
	 * @return
	 */
	public static byte[] getEmptyDataBytes( String terminalCode, boolean isShare, byte[] number, int groupId) {
		// Uses the same layout as getLocationDataBytes, with zero coordinates, speed and bearing
		// and a status value that marks the terminal as not located.
		Date up_time = TimeUtils.reportGetDate(new Date(), "HOUR", -8);

		// 长度
		int len = 36;
		
		int begin = 0;
		byte[] stream = new byte[len];
		
		byte[] head = new byte[] { 0x40 };
		byte[] id = CodeUtils.str2Bcd(terminalCode);
		byte[] time = CodeUtils.str2Bcd(TimeUtils.date2string(up_time, "HHmmss"));
		byte[] date = CodeUtils.str2Bcd(TimeUtils.date2string(up_time, "ddMMyy"));
		byte[] lng = CodeUtils.str2Bcd("00000000");//纬度
		byte[] lat = CodeUtils.str2Bcd("01");
		byte[] buff = CodeUtils.str2Bcd("00000000" + (isShare ? "E" : "F"));//经度
		byte[] properties = null;
		properties = CodeUtils.str2Bcd("FFFDFFFF");// 设置成未定位状态
		
		// 速度
		String sp = "000";
		// 方向
		String bear = "000";
		byte[] cf = CodeUtils.str2Bcd(sp + bear);
		
		byte[] car = { 0x01 };
		byte[] ch = CodeUtils.str2Bcd("FF");
		byte[] cl = CodeUtils.str2Bcd("00");
		// Padding -1 yields "000000-1", which the check below replaces with all zeros, so this
		// packet encodes no group as zeros, not the FFFFFFFF used in located reports.
		String gid = String.valueOf(groupId);
		int data10Len = gid.length();
		for(int i = 0; i < 8 - data10Len; i++) {
			gid = "0" + gid;
		}
		
		if(gid.equals("000000-1")) {
			gid = "00000000";
		}
		byte[] le = CodeUtils.str2Bcd(gid);// 终端组id
		
		System.arraycopy(head, 0, stream, begin, head.length);
		
		begin += head.length;
		System.arraycopy(id, 0, stream, begin, id.length);
		
		begin += id.length;
		System.arraycopy(time, 0, stream, begin, time.length);
		begin += time.length;
		
		System.arraycopy(date, 0, stream, begin, date.length);
		begin += date.length;
		System.arraycopy(lng, 0, stream, begin, lng.length);
		begin += lng.length;
		System.arraycopy(lat, 0, stream, begin, lat.length);
		begin += lat.length;
		System.arraycopy(buff, 0, stream, begin, buff.length);
		begin += buff.length;
		System.arraycopy(cf, 0, stream, begin, cf.length);
		begin += cf.length;
		System.arraycopy(properties, 0, stream, begin, properties.length);
		begin += properties.length;
		System.arraycopy(ch, 0, stream, begin, ch.length);
		begin += ch.length;
		System.arraycopy(cl, 0, stream, begin, cl.length);
		begin += cl.length;
		System.arraycopy(car, 0, stream, begin, car.length);
		begin += car.length;
		System.arraycopy(le, 0, stream, begin, le.length);
		
		return stream;
	}
}
