/*
 * Adds one trailing row to any ListAdapter and uses the display of that row as the trigger to
 * fetch more data in an AsyncTask. Position, id, view type and enabled queries are forwarded to
 * the wrapped adapter except at the trailing position. A single flag, set from the task's result,
 * controls whether that trailing row exists.
 */
package com.prirevan.hhlt.lazyLoad;

import android.database.DataSetObserver;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

/**
 * Wraps a list adapter and adds a pending row at its end. When the pending row is shown,
 * cacheInBackground runs off the UI thread; then appendCachedData runs on the UI thread and the
 * list is refreshed. Once cacheInBackground returns false the pending row goes away for good.
 */
public abstract class EndlessAdapter extends BaseAdapter {
	private final ListAdapter mWrapped;
	private View mPendingView;
	/**
	 * While true, getCount adds one row at position mWrapped.getCount(); only the task result in
	 * onPostExecute changes it.
	 */
	private boolean mKeepOnAppending = true;
	/**
	 * Non-null while a load is running, so repeated getView calls for the pending row start no
	 * second task.
	 */
	private AsyncTask<Void, Void, Boolean> mCacheTask;

	public EndlessAdapter(ListAdapter wrapped) {
		mWrapped = wrapped;
		// Changes reported by the wrapped adapter reach the list through this one.
		mWrapped.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				notifyDataSetChanged();
			}

			@Override
			public void onInvalidated() {
				notifyDataSetInvalidated();
			}
		});
	}

	/**
	 * 后台线程中缓存下一批数据；返回 false 表示没有更多数据
	 */
	protected abstract boolean cacheInBackground();

	/**
	 * 界面线程中把缓存的数据加到列表
	 */
	protected abstract void appendCachedData();

	/**
	 * 列表末尾显示的等待行
	 */
	protected abstract View getPendingView(ViewGroup parent);

	@Override
	public int getCount() {
		// Example: 20 wrapped rows give 21 while more data may come, and 20 after the task reports
		// false.
		return mWrapped.getCount() + (mKeepOnAppending ? 1 : 0);
	}

	@Override
	public Object getItem(int position) {
		return isPendingRow(position) ? null : mWrapped.getItem(position);
	}

	@Override
	public long getItemId(int position) {
		return isPendingRow(position) ? -1 : mWrapped.getItemId(position);
	}

	@Override
	public boolean hasStableIds() {
		return mWrapped.hasStableIds();
	}

	@Override
	public int getViewTypeCount() {
		return mWrapped.getViewTypeCount() + 1;
	}

	@Override
	public int getItemViewType(int position) {
		// The pending row is never recycled into the wrapped adapter's rows.
		return isPendingRow(position) ? IGNORE_ITEM_VIEW_TYPE : mWrapped.getItemViewType(position);
	}

	@Override
	public boolean areAllItemsEnabled() {
		// The pending row is disabled, so not every row is enabled.
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		return !isPendingRow(position) && mWrapped.isEnabled(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (isPendingRow(position)) {
			if (mPendingView == null) {
				mPendingView = getPendingView(parent);
			}
			if (mCacheTask == null) {
				mCacheTask = new CacheTask();
				mCacheTask.execute();
			}
			return mPendingView;
		}
		return mWrapped.getView(position, convertView, parent);
	}

	private boolean isPendingRow(int position) {
		return mKeepOnAppending && position == mWrapped.getCount();
	}

	private class CacheTask extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Void... params) {
			return cacheInBackground();
		}

		@Override
		protected void onPostExecute(Boolean cacheMore) {
			// The flag is set before appendCachedData, so a change the wrapped adapter reports
			// during the append already counts the pending row correctly.
			mKeepOnAppending = cacheMore;
			appendCachedData();
			// Clearing the view makes the next pending row come from a fresh getPendingView call;
			// clearing the task lets that row start the next load.
			mPendingView = null;
			mCacheTask = null;
			notifyDataSetChanged();
		}
	}
}
