/*
 * Shared getter contract that every enum in this package implements.
 */
package com.prirevan.hhlt.data;

/**
 * 枚举基础接口：Id 为数据库和服务器保存的值，Title 为界面显示的名称
 */
public interface IEnumBase {
	int getId();

	String getTitle();
}
