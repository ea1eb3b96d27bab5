/*
 * Shows progress dialogs through CustomizedProgressDialog for both overloads inherited from
 * UserNotification.
 */
package com.evsanor.pressreader.android.core;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import com.evsanor.pressreader.android.view.CustomizedProgressDialog;

public class UserNotificationKyM extends UserNotification {
	/**
	 * Declared final; it always uses an empty title, indeterminate progress, a dialog the user
	 * cannot cancel, and no cancel listener.
	 */
	@Override
	final public Dialog showProgressDialog(Context context,
			CharSequence message) {
		return CustomizedProgressDialog.show(context, "", message, true, false, null);
	}
	
	@Override
	public Dialog showProgressDialog(Context context, CharSequence title,
			CharSequence message, boolean indeterminate, boolean cancelable,
			DialogInterface.OnCancelListener onCancelListener) {
		return CustomizedProgressDialog.show(context, title, message,
				indeterminate, cancelable, onCancelListener);
	}
}
