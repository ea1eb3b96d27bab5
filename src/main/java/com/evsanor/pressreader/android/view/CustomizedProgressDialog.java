/*
 * Subclasses the platform progress dialog without changing its behavior and adds a static factory
 * that configures and shows it in one call.
 */
package com.evsanor.pressreader.android.view;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * The progress dialog of the KIOSKOYMAS build.
 */
public class CustomizedProgressDialog extends ProgressDialog {

	public CustomizedProgressDialog(Context context) {
		super(context);
	}

	public static CustomizedProgressDialog show(Context context, CharSequence title,
			CharSequence message, boolean indeterminate, boolean cancelable,
			DialogInterface.OnCancelListener cancelListener) {
		// The dialog is shown before it is returned, so callers get a visible dialog to dismiss
		// later.
		CustomizedProgressDialog dialog = new CustomizedProgressDialog(context);
		dialog.setTitle(title);
		dialog.setMessage(message);
		dialog.setIndeterminate(indeterminate);
		dialog.setCancelable(cancelable);
		dialog.setOnCancelListener(cancelListener);
		dialog.show();
		return dialog;
	}
}
