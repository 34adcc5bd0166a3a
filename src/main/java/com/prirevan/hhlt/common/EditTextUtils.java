/*
 * Limits an EditText to a maximum length and toasts a message each time typed or pasted text is
 * cut to fit.
 */
package com.prirevan.hhlt.common;

import android.content.Context;
import android.text.InputFilter;
import android.text.Spanned;
import android.widget.EditText;
import android.widget.Toast;

public class EditTextUtils {

	/**
	 * 限制输入框的最大长度，超出时提示
	 */
	public static void lengthFilter(Context context, EditText editText, int maxLength, int msgResId) {
		// The string resource is turned into its text once, at setup.
		lengthFilter(context, editText, maxLength, context.getString(msgResId));
	}

	/**
	 * 限制输入框的最大长度，超出时提示
	 */
	public static void lengthFilter(final Context context, EditText editText, final int maxLength,
			final String msg) {
		// setFilters replaces every filter the view already had, including a maxLength set in the
		// layout.
		editText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxLength) {
			@Override
			public CharSequence filter(CharSequence source, int start, int end, Spanned dest,
					int dstart, int dend) {
				CharSequence result = super.filter(source, start, end, dest, dstart, dend);
				// null means the input is accepted as it is; anything else was cut.
				if (result != null) {
					Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
				}
				return result;
			}
		} });
	}
}
