/*
 * Loads a list of items off the UI thread for a ListView and uses the list's empty-view TextView
 * to show loading, no-network and empty states. Subclasses supply the background fetch in
 * onExcuting and apply the result in onExecuted. The constructor needs a TextView empty view, or
 * the task is cancelled.
 */
package com.prirevan.hhlt.common;

import com.prirevan.hhlt.R;
import com.prirevan.hhlt.common.net.NetManager;

public abstract class ListViewLoadTask<T> extends android.os.AsyncTask<Void, Void, java.util.List<T>>
{
	private android.content.Context mContext;
	private android.widget.TextView mEmptyTextView;
	private android.widget.ListView mListView;
	
	private boolean mLoadCache;
	
	/**
	 * 静默加载，加载之前不刷新列表为空时的提示
	 */
	private boolean mSilentLoad;
	
	public android.widget.ListView getListView()
	{
		return mListView;
	}
	
	public boolean getLoadCache()
	{
		return mLoadCache;
	}
	
	public android.widget.TextView getEmptyTextView()
	{
		return mEmptyTextView;
	}
	
	public ListViewLoadTask(android.widget.ListView listView, boolean loadCache)
	{
		mListView = listView;
		mLoadCache = loadCache;
		
		// The empty view must already be attached with setEmptyView before this constructor runs,
		// and only a TextView is accepted because its text carries the status messages.
		mContext = listView.getContext();
		android.view.View emptyView = listView.getEmptyView();
		if (emptyView != null && emptyView instanceof android.widget.TextView)
			mEmptyTextView = (android.widget.TextView) emptyView;
		
		if (mEmptyTextView == null)
		{
			android.util.Log.e(mContext.getClass().getSimpleName(), "请调用ListView.setEmptyView方法设置空列表提示控件");
			// A cancelled AsyncTask hands its result to onCancelled instead of onPostExecute, so
			// onExecuted never runs for this task.
			this.cancel(true);
		}
	}
	
	public ListViewLoadTask(android.widget.ListView listView, boolean loadCache, boolean silentLoad)
	{
		this(listView, loadCache);
		
		this.mSilentLoad = silentLoad;			
	}
	
	@Override
	protected void onPreExecute()
	{
		super.onPreExecute();
		
		if (mEmptyTextView == null)
			return;
		
		mEmptyTextView.setVisibility(android.view.View.GONE);
		// A cache load skips the network check, so loadCache=true always shows the loading text
		// unless the load is silent.
		boolean isAvailable = mLoadCache ? true : NetManager.isNetworkAvailable(mContext);
		if (isAvailable)
		{
			if (!mSilentLoad)
			{
				mEmptyTextView.setText(R.string.common_loading);
				mEmptyTextView.setVisibility(android.view.View.VISIBLE);
			}
		}
		else
		{
			// Cancelling here means onExecuted never runs. Clearing the adapter leaves the list
			// empty, so the ListView shows its empty view with the no-network text.
			this.cancel(true);
			mEmptyTextView.setText(R.string.common_network_unavailable);
			mListView.setAdapter(null);
		}
	}
	
	@Override
	protected java.util.List<T> doInBackground(Void... params)
	{
		return onExcuting();
	}
	
	@Override
	protected void onPostExecute(java.util.List<T> result)
	{
		super.onPostExecute(result);
		
		// The text is set before onExecuted, so an empty result shows the empty message instead of
		// the loading message.
		mEmptyTextView.setText(R.string.common_empty);
		onExecuted(result);
	}
	
	/**
	 * Runs on the background thread, and whatever it returns is passed to onExecuted on the UI
	 * thread.
	 */
	protected abstract java.util.List<T> onExcuting();
	
	protected abstract void onExecuted(java.util.List<T> result);
}
