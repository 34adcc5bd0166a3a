/*
 * Turns a list adapter into a paged, endlessly scrolling one. Pages are numbered from 1, and page
 * 1 is treated as already loaded. When the host asks for more, cacheInBackground checks whether
 * pages read so far times page size is still below the total count. If so, it moves to the next
 * page and hands its number to the subclass's cacheNextPageData. getPendingView builds the loading
 * row and hides it once nothing remains.
 */
package com.prirevan.hhlt.lazyLoad;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.prirevan.hhlt.R;
import com.prirevan.hhlt.common.ListViewAdapter;

public abstract class LazyListAdapter<T> extends EndlessAdapter {
	private Context mContext;
	private int mPageIndex = 1;// 从1开始
	private int mPageSize;// 表单每页的数量
	private int mTotalCount;// 总条数
	private ListViewAdapter<T> mListAdapter;

	public ListViewAdapter<T> getListAdapter() {
		return mListAdapter;
	}

	public LazyListAdapter(Context context, ListViewAdapter<T> listAdapter,
			int totalCount, int pageSize) {
		super(listAdapter);

		mPageSize = pageSize;
		mTotalCount = totalCount;
		mContext = context;
		mListAdapter = listAdapter;
	}

	// 是否还可以缓存更多
	public boolean canCacheNextPage() {
		// With page size 20 and a total of 45, pages 1 and 2 pass (20 and 40 are below 45) and
		// page 3 fails (60), so three pages are read in all.
		return mPageIndex * mPageSize < mTotalCount;// 当前缓存的数量<总数
	}

	// 重置初始页索引
	public void resetPageIndex() {
		mPageIndex = 1;
	}

	@Override
	protected void appendCachedData() {

	}

	// 后台工作：缓存下一页
	@Override
	protected boolean cacheInBackground() {
		boolean cacheMore = canCacheNextPage();

		if (cacheMore) {
			// The index is raised before the call, so the subclass gets the number of the page it
			// must load, never the one just shown.
			mPageIndex++;// 先+1，再使用
			cacheNextPageData(mPageIndex);
		}

		return cacheMore;
	}

	// 缓存下一页数据
	public abstract void cacheNextPageData(int pageIndex);

	@Override
	protected View getPendingView(ViewGroup parent) {
		View view = LayoutInflater.from(mContext).inflate(
				R.layout.progress_bar, null);

		boolean cacheMore = canCacheNextPage();

		if (!cacheMore) {
			ProgressBar bar = (ProgressBar) view
					.findViewById(R.id.myProgressBar);
			bar.setVisibility(View.GONE);
			view.setVisibility(View.GONE);
		}

		// The tag carries the same Boolean, so whoever gets the row can tell whether more pages
		// are coming.
		view.setTag(cacheMore);

		return view;
	}

}
