/*
 * Upload states for reported positions. getById matches on ordinal, so reordering the constants
 * changes how stored numbers decode, and any unknown number becomes Normal.
 */
package com.prirevan.hhlt.data;

/**
 * 上报数据状态
 */
public enum UpGpsEnum {
	Normal, // 正常发送一般情况
	Empty, // 位置信息为空
	LocationSend, // 设备上传位置信息
	MaxBearing, // 设备最大转角上報信息
	SaveLocation;

	public static UpGpsEnum getById(int id) {
		for (UpGpsEnum type : UpGpsEnum.values())
			if (type.ordinal() == id) {
				return type;
			}
		return UpGpsEnum.Normal;
	}
}
