/*
 * Upload modes. getById decodes by ordinal and ignores the id field, which stays 0 until setId is
 * called on the shared constant.
 */
package com.prirevan.hhlt.data;

public enum UploadType {
	Once, // 单次
	Many, // 多次
	Nothing, // 不上报
	GpsHelper; // 上报到Gps助手

	private int id;

	public int getId() {
		return id;
	}

	public static UploadType getById(int id) {
		for (UploadType type : UploadType.values())
			if (type.ordinal() == id) {
				return type;
			}
		return UploadType.Nothing;
	}

	public void setId(int id) {
		this.id = id;
	}
}
