/*
 * isInstalled asks the package manager for the package, and shareTextWithContact sends plain text
 * through an ACTION_SEND intent limited to that package.
 */
package com.evsanor.pressreader.android.core.sharing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

/**
 * Hands a text to the WhatsApp app, which lets the user pick the contact.
 */
public class WhatsAppSharing {
	private static final String PACKAGE = "com.whatsapp";

	public static boolean isInstalled(Context context) {
		try {
			// Flags 0 is enough, since only whether the lookup throws matters.
			context.getPackageManager().getPackageInfo(PACKAGE, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	public static void shareTextWithContact(Activity activity, String text) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		// Targeting the package skips the app chooser. If the app is missing, startActivity throws
		// ActivityNotFoundException.
		intent.setPackage(PACKAGE);
		intent.putExtra(Intent.EXTRA_TEXT, text);
		activity.startActivity(intent);
	}
}
