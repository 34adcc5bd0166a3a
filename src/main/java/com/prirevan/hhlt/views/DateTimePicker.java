/*
 * Builds a dialog with a DatePicker above a TimePicker, both seeded from one Calendar, and writes
 * the chosen values back into that Calendar on confirm. set24HourFormat and setDate only take
 * effect if called before showDialog. The same Calendar carries the last confirmed choice into the
 * next showDialog call.
 */
package com.prirevan.hhlt.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import java.util.Calendar;
import java.util.Date;

/**
 * A dialog that picks a date and a time of day together. Subclasses receive the choice in
 * onOkButtonClick when the user confirms; cancelling reports nothing. Seconds are always 0.
 */
public abstract class DateTimePicker {

	private Context mContext;
	/**
	 * Shared across calls and handed to onOkButtonClick itself rather than as a copy, so a
	 * subclass that keeps the reference sees later picks overwrite it.
	 */
	private Calendar mCalendar = Calendar.getInstance();
	private boolean mIs24HourView = false;

	public DateTimePicker(Context context) {
		mContext = context;
	}

	/** Called with the chosen date and time when the user presses 确定. */
	public abstract void onOkButtonClick(Calendar calendar);

	public void set24HourFormat(boolean is24HourView) {
		mIs24HourView = is24HourView;
	}

	/** Sets the date and time the dialog starts at. null keeps the current time. */
	public void setDate(Date date) {
		if (date != null) {
			mCalendar.setTime(date);
		}
	}

	public void showDialog() {
		LinearLayout layout = new LinearLayout(mContext);
		layout.setOrientation(LinearLayout.VERTICAL);
		final DatePicker datePicker = new DatePicker(mContext);
		// Months are zero-based in both Calendar and DatePicker, so values pass through unchanged;
		// no change listener is needed because the values are read on confirm.
		datePicker.init(mCalendar.get(Calendar.YEAR), mCalendar.get(Calendar.MONTH),
				mCalendar.get(Calendar.DAY_OF_MONTH), null);
		final TimePicker timePicker = new TimePicker(mContext);
		timePicker.setIs24HourView(mIs24HourView);
		timePicker.setCurrentHour(mCalendar.get(Calendar.HOUR_OF_DAY));
		timePicker.setCurrentMinute(mCalendar.get(Calendar.MINUTE));
		layout.addView(datePicker);
		layout.addView(timePicker);

		new AlertDialog.Builder(mContext).setView(layout)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The pickers keep uncommitted text edits; clearFocus commits them first.
						datePicker.clearFocus();
						timePicker.clearFocus();
						mCalendar.set(datePicker.getYear(), datePicker.getMonth(),
								datePicker.getDayOfMonth(), timePicker.getCurrentHour(),
								timePicker.getCurrentMinute(), 0);
						// Milliseconds are zeroed too, so two picks of the same minute compare
						// equal.
						mCalendar.set(Calendar.MILLISECOND, 0);
						onOkButtonClick(mCalendar);
					}
				}).setNegativeButton("取消", null).show();
	}
}
