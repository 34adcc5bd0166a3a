/*
 * Holds one page of the user's POI records with page index, page size and total count, filled
 * either through setters or by slicing a full list in the constructor.
 */
package com.prirevan.hhlt.models;

import java.util.ArrayList;
import java.util.List;

/**
 * 用户Poi列表类    
 */
public class PagedPoiList {
    /**
     * 用户Poi列表—页索引
     * @category [getter]用户Poi列表—页索引
     * @category [setter]用户Poi列表—页索引
     * @category [property]用户Poi列表—页索引
     */
    private int PageIndex;

    /**
     * 用户Poi列表—页记录数大小
     * @category [getter]用户Poi列表—页记录数大小
     * @category [setter]用户Poi列表—页记录数大小
     * @category [property]用户Poi列表—页记录数大小
     */
    private int PageSize;

    /**
     * 用户Poi列表—总记录数
     * @category [getter]用户Poi列表—总记录数
     * @category [setter]用户Poi列表—总记录数
     * @category [property]用户Poi列表—总记录数
     */
    private int TotalCount;
   
	/**
     * 用户Poi列表—数据列表
     * @category [getter]用户Poi列表—数据列表
     * @category [setter]用户Poi列表—数据列表
     * @category [property]用户Poi列表—数据列表
     */
    private List<MPoi> DataList;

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

	public List<MPoi> getDataList() {
		return DataList;
	}

	public void setDataList(List<MPoi> dataList) {
		DataList = dataList;
	}

	public PagedPoiList()
    {

    }
    
	/**
	 * Invalid input returns early and leaves fields at their defaults: an index or size below 1
	 * leaves everything zero, a null or empty list keeps TotalCount at 0, and a start beyond the
	 * end keeps DataList null. Otherwise copying starts at (pageIndex - 1) * pageSize and stops
	 * after pageSize items or at the list end; for example 7 items, index 2 and size 5 copy items
	 * 5 and 6.
	 */
	public PagedPoiList(List<MPoi> totalDataList, int pageIndex, int pageSize) {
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
		DataList = new ArrayList<MPoi>();
		for (int i = beginIndex; i < TotalCount; i++) {
			DataList.add(totalDataList.get(i));
			if (counter == pageSize) {
				break;
			}
			counter++;
		}
	}
}
