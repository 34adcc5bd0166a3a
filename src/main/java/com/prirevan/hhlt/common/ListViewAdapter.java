/*
 * A base list adapter that keeps its own copy of the items and routes every change through
 * onDataSetChanged, which by default calls notifyDataSetChanged so the list view redraws.
 * Subclasses supply getView and may override onDataSetChanged, but must call super to keep the
 * refresh. The bulk add and clear methods let callers skip the notification to batch several
 * changes.
 */
package com.prirevan.hhlt.common;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

public abstract class ListViewAdapter<T> extends BaseAdapter {

	/**
	 * Final and never null; getDataList returns this live list, so edits made through it skip the
	 * notification.
	 */
	private final List<T> mDataList = new ArrayList<T>();

	public ListViewAdapter(List<T> dataList) {
		// setDataList calls onDataSetChanged here, so a subclass override runs before the
		// subclass's own fields are initialised.
		this.setDataList(dataList);
	}

	/**
	 * 获取 列表 Adapter 绑定的数据列表，不为 null
	 * 
	 * @return
	 */
	public List<T> getDataList() {
		return this.mDataList;
	}

	/**
	 * 设置列表 Adapter 绑定的数据列表
	 * 
	 * @param dataList
	 */
	public void setDataList(List<T> dataList) {
		// The elements are copied, not the list object; null or empty input just clears the list,
		// and a notification is always sent.
		this.mDataList.clear();
		if (dataList != null && !dataList.isEmpty()) {
			this.mDataList.addAll(dataList);
		}
		this.onDataSetChanged(mDataList);
	}

	/**
	 * 添加一条数据
	 * 
	 * @param item
	 */
	public void addItem(T item) {
		if (item != null) {
			this.mDataList.add(item);
			this.onDataSetChanged(mDataList);
		}
	}

	/**
	 * 添加数据列表
	 * 
	 * @param items
	 * @param notifyDataChanged
	 */
	public void addItems(List<T> items, boolean notifyDataChanged) {
		if (items != null && !items.isEmpty()) {
			this.mDataList.addAll(items);
			if (notifyDataChanged) {
				this.onDataSetChanged(mDataList);
			}
		}
	}

	/**
	 * 清空数据列表
	 */
	public void clearItems(boolean notifyDataChanged) {
		if (!this.mDataList.isEmpty()) {
			this.mDataList.clear();
			if (notifyDataChanged) {
				this.onDataSetChanged(mDataList);
			}
		}
	}

	/**
	 * 向指定位置插入一条数据
	 * 
	 * @param position
	 * @param item
	 */
	public void insertItem(int position, T item) {
		if (item != null) {
			// position is not checked; outside 0..size the List call throws
			// IndexOutOfBoundsException.
			this.mDataList.add(position, item);
			this.onDataSetChanged(mDataList);
		}
	}

	/**
	 * 向指定位置插入数据列表
	 * 
	 * @param position
	 * @param items
	 */
	public void insertItems(int position, List<T> items) {
		if (items != null && !items.isEmpty()) {
			this.mDataList.addAll(position, items);
			this.onDataSetChanged(mDataList);
		}
	}

	/**
	 * 删除指定索引位置的数据
	 * 
	 * @param position
	 */
	public void removeItem(int position) {
		// Out-of-range indexes are ignored, e.g. position 3 in a three-item list.
		if (!this.mDataList.isEmpty() && position >= 0 && position <= mDataList.size() - 1) {
			this.mDataList.remove(position);
			this.onDataSetChanged(mDataList);
		}
	}

	/**
	 * 删除指定的数据一条数据
	 * 
	 * @param item
	 */
	public void removeItem(T item) {
		if (!this.mDataList.isEmpty() && item != null) {
			// Removes the first equal element and notifies even when nothing matched.
			this.mDataList.remove(item);
			this.onDataSetChanged(mDataList);
		}
	}

	/**
	 * 删除指定的数据列表
	 * 
	 * @param items
	 */
	public void removeItems(List<T> items) {
		if (!this.mDataList.isEmpty() && items != null && !items.isEmpty()) {
			for (T item : items) {
				this.mDataList.remove(item);
			}
			this.onDataSetChanged(mDataList);
		}
	}

	/**
	 * 替换指定索引位置的一条数据
	 * 
	 * @param position
	 * @param item
	 */
	public void replaceItem(int position, T item) {
		// Only the lower bound is checked; a position at or past size makes set throw. A null item
		// is accepted here.
		if (position >= 0 && !this.mDataList.isEmpty()) {
			this.mDataList.set(position, item);
			this.onDataSetChanged(mDataList);
		}
	}

	@Override
	public int getCount() {
		return mDataList.size();
	}

	@Override
	public T getItem(int position) {
		// Out-of-range positions give null instead of throwing.
		return !mDataList.isEmpty() && position >= 0 && position <= (mDataList.size() - 1) ? mDataList.get(position)
				: null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public abstract View getView(int position, View convertView, ViewGroup parent);

	protected void onDataSetChanged(List<?> dataList) {
		super.notifyDataSetChanged();
	}

}
