package com.evsanor.pressreader.android.core;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.evsanor.pressreader.android.R;

/**
 * Builds the app's progress and alert dialogs; GApp hands out one instance.
 */
public class UserNotification {
	/**
	 * Shows an indeterminate progress dialog that cannot be cancelled.
	 */
	public Dialog showProgressDialog(Context context, CharSequence message) {
		// Empty title, no cancel listener.
		return showProgressDialog(context, "", message, true, false, null);
	}

	public Dialog showProgressDialog(Context context, CharSequence title,
			CharSequence message, boolean indeterminate, boolean cancelable,
			DialogInterface.OnCancelListener onCancelListener) {
		// ProgressDialog.show() creates and shows the dialog in one call.
		return ProgressDialog.show(context, title, message, indeterminate,
				cancelable, onCancelListener);
	}

	/**
	 * Returns the alert built but not shown; callers call show().
	 */
	public Dialog showAlertDialog(Context context, String title, String message) {
		// The OK button has no listener, so it only dismisses the dialog.
		return new AlertDialog.Builder(context).setTitle(title).setMessage(message)
				.setPositiveButton(R.string.btn_ok, null).create();
	}
}
