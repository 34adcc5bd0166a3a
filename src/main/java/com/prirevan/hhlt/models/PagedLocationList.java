/*
 * Holds one page of location records together with the page index, page size and total count,
 * filled either field by field or cut from a full list by the slicing constructor.
 */
package com.prirevan.hhlt.models;

import java.util.ArrayList;
import java.util.List;

public class PagedLocationList {
	/**
	 * 记录位置—页索引
	 * 
	 * @category [getter]记录位置—页索引
	 * @category [setter]记录位置—页索引
	 * @category [property]记录位置—页索引
	 */
	private int PageIndex;

	/**
	 * 记录位置—页记录数大小
	 * 
	 * @category [getter]记录位置—页记录数大小
	 * @category [setter]记录位置—页记录数大小
	 * @category [property]记录位置—页记录数大小
	 */
	private int PageSize;

	/**
	 * 记录位置—总记录数
	 * 
	 * @category [getter]记录位置—总记录数
	 * @category [setter]记录位置—总记录数
	 * @category [property]记录位置—总记录数
	 */
	private int TotalCount;

	/**
	 * 记录位置—数据列表
	 * 
	 * @category [getter]记录位置—数据列表
	 * @category [setter]记录位置—数据列表
	 * @category [property]记录位置—数据列表
	 */
	private List<MGpsInfo> DataList;

	public int getPageIndex() {
		return PageIndex;
	}

	public void setPageIndex(int pageIndex) {
		PageIndex = pageIndex;
	}

	public int getPageSize() {
		return PageSize;
	}

	public void setPageSize(int pageSize) {
		PageSize = pageSize;
	}

	public int getTotalCount() {
		return TotalCount;
	}

	public void setTotalCount(int totalCount) {
		TotalCount = totalCount;
	}

	public List<MGpsInfo> getDataList() {
		return DataList;
	}

	public void setDataList(List<MGpsInfo> dataList) {
		DataList = dataList;
	}

	public PagedLocationList() {

	}

	/**
	 * On a page index or size below 1, a null or empty list, or a page starting past the end, the
	 * constructor returns early and DataList stays null, so callers must check for null rather
	 * than an empty list. With 25 records, index 3 and size 10, beginIndex is 20 and records 20 to
	 * 24 are copied.
	 */
	public PagedLocationList(List<MGpsInfo> totalDataList, int pageIndex,
			int pageSize) {
		if (pageIndex < 1 || pageSize < 1) {
			return;
		}
		PageIndex = pageIndex;
		PageSize = pageSize;

		if (totalDataList == null || totalDataList.isEmpty()) {
			return;
		}
		TotalCount = totalDataList.size();
		int beginIndex = (pageIndex - 1) * pageSize;
		if (beginIndex >= TotalCount) {
			return;
		}
		int counter = 1;
		DataList = new ArrayList<MGpsInfo>();
		for (int i = beginIndex; i < TotalCount; i++) {
			DataList.add(totalDataList.get(i));
			if (counter == pageSize) {
				break;
			}
			counter++;
		}
	}
}
