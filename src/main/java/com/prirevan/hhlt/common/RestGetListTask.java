/*
 * Loads a JSON list from a REST GET off the UI thread and binds it to a ListView through
 * MyListViewAdapter. onPreExecute shows a cancelable progress dialog, and doInBackground fills the
 * list field. onPostExecute then reads that field on the UI thread and either toasts an error or
 * switches between the list and an optional empty-tips view.
 */
package com.prirevan.hhlt.common;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.prirevan.hhlt.data.ActionType;

import java.util.List;

public class RestGetListTask<T> extends AsyncTask<Void, Void, Integer> {
	private ListView _listView;
	private TextView _emptyTipsView;
	private String _serviceUrl;
	private ProgressDialog mProgressDialog;
	private String _actionTypeTitle;
	private ActionType _actionType;
	private List<T> _dataList;
	private Class<T> _clazz;

	/**
	 * The action type must be non-null, since its title is read here and it is handed on to the
	 * adapter.
	 */
	public RestGetListTask(ListView listView, TextView emptyTipsView,
			String serviceUrl, ActionType actionType, Class<T> clazz) {
		_clazz = clazz;
		_serviceUrl = serviceUrl;
		_actionType = actionType;
		_actionTypeTitle = actionType.getTitle();
		_listView = listView;
		_emptyTipsView = emptyTipsView;
	}

	// 1: success, -1: empty response, -2: request or parse error
	@Override
	protected Integer doInBackground(Void... params) {
		int result = 1;

		try {
			String jsonResult = new RestHelper(_listView.getContext())
					.getRestGetResult(_serviceUrl);
			if (!UtilTools.isNullOrEmpty(jsonResult)) {
				_dataList = JsonHelper.parseList(jsonResult, _clazz);
			} else {
				result = -1;
			}
		} catch (Exception e) {
			result = -2;
			e.printStackTrace();
		}

		return result;
	}

	@Override
	protected void onPreExecute() {
		if (mProgressDialog == null) {
			mProgressDialog = ProgressDialog.show(_listView.getContext(),
					null, "正在获取[" + _actionTypeTitle + "]，请稍候...", true);
			mProgressDialog.setCancelable(true);
		}
	}

	@Override
	protected void onPostExecute(Integer result) {
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}

		// The list view's context is cast to Activity, so the list view must be created from one.
		Activity activity = (Activity) _listView.getContext();
		switch (result) {
		case -1: {
			Toast.makeText(activity, "获取[" + _actionTypeTitle + "]失败，请检查网络",
					Toast.LENGTH_SHORT).show();
			break;
		}
		case -2: {
			Toast.makeText(activity,
					"获取[" + _actionTypeTitle + "]出错，请重试或联系管理员",
					Toast.LENGTH_SHORT).show();
			break;
		}
		case 1: {
			MyListViewAdapter adapter = new MyListViewAdapter(activity,
					_dataList, _actionType);
			_listView.setAdapter(adapter);

			// An empty result hides the list and, when a tips view was given, shows it with a
			// not-found message naming the action; otherwise the list shows and the tips view
			// hides.
			if (_dataList.isEmpty()) {
				_listView.setVisibility(View.GONE);
				if (_emptyTipsView != null) {
					_emptyTipsView.setText("查找不到" + _actionTypeTitle);
					_emptyTipsView.setVisibility(View.VISIBLE);
				}
			} else {
				_listView.setVisibility(View.VISIBLE);
				if (_emptyTipsView != null) {
					_emptyTipsView.setVisibility(View.GONE);
				}
			}

			break;
		}
		default:
			break;
		}
	}
}
