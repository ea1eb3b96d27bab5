/*
 * Static helpers for two settings actions: sending user feedback and filling in the version row.
 * sendFeedback opens the configured feedback URL in a viewer. When no URL is configured, it
 * composes an email to the feedback address instead, with app name, version and activation
 * identifier in the subject, and device details plus stored downloader values in the body.
 * getVersionView reads the installed package's version name and code and writes them into the
 * given preference screen.
 */
package com.evsanor.pressreader.android.settings;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceScreen;
import android.text.TextUtils;
import android.widget.Toast;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.configuration.GeneralInfo;
import com.evsanor.pressreader.android.model.Extensions;

public class SettingsUtil {

    public static void sendFeedback(final Activity activity) {
        String feedbackUrl = GApp.sInstance.getAppConfiguration()
                .getPrefFeedbackUrl();
        // When the configured URL passes the non-empty check, it is opened with ACTION_VIEW and no
        // email is built.
        if (!Extensions.isNullOrEmpty(feedbackUrl)) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(feedbackUrl));
            activity.startActivity(intent);

        } else {

            // ACTION_SENDTO with a mailto URI is handled only by email apps; the recipient address
            // comes from the app configuration.
            Intent mailTo = new Intent(
                    Intent.ACTION_SENDTO, Uri.fromParts(
                            "mailto",
                            GApp.sInstance.getAppConfiguration()
                                    .getPrefFeedbackEmail(), null));

            String ver = GeneralInfo.getAppVersion();
            // Uses the active service's activation id, or its activation number when the id is
            // empty. With no active service, the subject gets an empty string.
            String activationID = "";
            Service service = Service.getActive();
            if (service != null) {
                activationID = service.getActivationId();
                if (TextUtils.isEmpty(activationID)) {
                    activationID = service.getActivationNumber();
                }
            }
            String subject = activity.getString(R.string.pref_feedback_subject,
                    activity.getString(R.string.app_name), ver, activationID);

            mailTo.putExtra(Intent.EXTRA_SUBJECT, subject);

            // The argument order must match the placeholders in pref_feedback_text: manufacturer,
            // model, Android release, device id, then four values stored under these keys in the
            // downloader preferences file, each an empty string when absent.
            SharedPreferences sp = GApp.sInstance.getSharedPreferences(
                    "resource_url_downloader_settings",
                    Context.MODE_PRIVATE);
            String text = String.format(activity
                    .getString(R.string.pref_feedback_text), GeneralInfo
                    .getSystemManufacturer(), GeneralInfo.getSystemModel(),
                    Build.VERSION.RELEASE, GeneralInfo
                            .getDeviceId(), sp
                            .getString(
                                    "online-view-files",
                                    ""),
                    sp
                            .getString(
                                    "online-view-fonts",
                                    ""),
                    sp
                            .getString(
                                    "dialogs",
                                    ""),
                    sp
                            .getString(
                                    "pdf-fonts-files",
                                    ""));
            text += "\nPackage: " + GApp.sInstance.getPackageName();
            mailTo.putExtra(Intent.EXTRA_TEXT, text);

            // If no app can handle mailto, the exception is caught and a short toast is shown on
            // the UI thread, unless the activity is already finishing.
            try {
                activity.startActivity(mailTo);
            } catch (ActivityNotFoundException ex) {
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        if (activity.isFinishing() == false) {
                            Toast.makeText(activity,
                                    activity.getString(R.string.dlg_no_email_client), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        }
    }

    /**
     * Returns nothing; it sets the title, and a summary built from the app name plus versionName,
     * a slash, versionCode, a newline and the package name. For example, versionName 2.1 and
     * versionCode 45 give "2.1/45" followed by the package on the next line.
     */
    public static void getVersionView(final PreferenceScreen screen) {
        screen.setTitle(R.string.pref_version);

        int BUILD_NUMBER = 0;
        String PACKAGE_NAME = "";
        String VERSION_NAME = "";
        try {
            PACKAGE_NAME = GApp.sInstance.getPackageName();
            PackageInfo pInfo = GApp.sInstance.getPackageManager()
                    .getPackageInfo(PACKAGE_NAME, 0);

            BUILD_NUMBER = pInfo.versionCode;
            VERSION_NAME = pInfo.versionName;

        } catch (PackageManager.NameNotFoundException e) {
            // The lookup is for the app's own package, so a miss is rethrown as an unchecked
            // exception instead of showing the default values.
            throw new IllegalStateException("Invalid package name", e);
        }

        String appName = GApp.sInstance.getAppConfiguration().getAppName();

        String buildVersion = VERSION_NAME + "/" + BUILD_NUMBER + "\n"
                + PACKAGE_NAME;
        screen.setSummary(GApp.sInstance.getString(
                R.string.pref_version_caption, appName, buildVersion));

        // The row stays enabled only on devices whose model starts with one of these two prefixes;
        // on every other device it is disabled.
        if (!(Build.MODEL.startsWith("GT-P1000") || Build.MODEL
                .startsWith("GT-P1010"))) {
            screen.setEnabled(false);
        }
    }

}
