/*
 * Builds the base settings screen. When the app configuration enables smart flow, it first gets
 * the settings configuration JSON from the shared ResourceUrlDownloader. If that JSON is still
 * downloading, the activity registers as the downloader's listener and shows a cancellable
 * progress dialog. The onResourceDownloaded or onError callback then applies the result or shows
 * an error. The parsed root object and translation languages stay in fields for subclasses.
 * startActivity sends launches through a tab group parent when the activity is hosted in one.
 */
package com.evsanor.pressreader.android.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.PRTabActivity;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.TabGroupActivity;
import com.evsanor.pressreader.android.core.resources.ResourceUrlDownloader;
import com.evsanor.pressreader.android.core.resources.TranslationLanguages;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseSettingsActivity extends BasePreferenceActivity implements ResourceUrlDownloader.ResourceUrlDownloaderListener {

    /**
     * Replaced on each initProgressDialog and set back to null only when dismissProgressDialog
     * really dismisses it.
     */
    protected volatile Dialog mProgressDialog;
    /**
     * Stays null when smart flow is off or the downloader has no settings JSON yet.
     */
    protected JSONObject mRootObject;
    /**
     * Keeps this default instance unless the config contains a "translation" object that parses.
     */
    protected TranslationLanguages translationLanguages = new TranslationLanguages();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The listener is set before the check so a running download can call back. If the JSON is
        // already present, or no download is running, the config is applied at once and the
        // listener is cleared. This happens even when the JSON is null.
        if (GApp.sInstance.getAppConfiguration().isSmartFlowEnabled()) {
            ResourceUrlDownloader downloader = GApp.sInstance.getResourceUrlDownloader();
            downloader.configDownloadListener = this;
            if (downloader.getSettingsConfigJson() == null && downloader.isSettingsConfigDownloading()) {
                initProgressDialog();
            } else {
                onResourceDownloaded();
                downloader.configDownloadListener = null;
            }
        }
        
        // Runs after the config step, so mRootObject and translationLanguages are already set when
        // the inherited onCreate runs.
        super.onCreate(savedInstanceState);
    }

    protected void initProgressDialog() {

        // Closes any earlier dialog first so only one progress dialog is held at a time.
        dismissProgressDialog();

        mProgressDialog = GApp.sInstance.getUserNotification().showProgressDialog(BaseSettingsActivity.this, "", getString(R.string.dlg_processing), true, true, null);

        // Cancelling the wait closes the settings screen rather than showing it without its
        // config.
        mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });

        mProgressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Returning true consumes the search key; every other key falls through to the
                // dialog's default handling.
                if (keyCode == KeyEvent.KEYCODE_SEARCH) {
                    return true;
                }
                return false;
            }
        });

        // Touches outside are ignored, so only a cancel (such as Back) triggers the finish above.
        mProgressDialog.setCanceledOnTouchOutside(false);

    }

    protected void dismissProgressDialog() {

        // Nothing happens while the activity is finishing, and in that case the field keeps its
        // reference.
        if (mProgressDialog != null && mProgressDialog.isShowing() && !isFinishing()) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    /**
     * Called directly from onCreate and later as the downloader callback. A JSONException (for
     * example, no "translation" key) keeps the previous translationLanguages. Either way, the
     * dialog is closed and the listener unregistered.
     */
    public void onResourceDownloaded() {

        ResourceUrlDownloader downloader = GApp.sInstance.getResourceUrlDownloader();
        mRootObject = downloader.getSettingsConfigJson();
        
        try {
            if (mRootObject != null)
                translationLanguages = new TranslationLanguages(mRootObject.getJSONObject("translation"));
        } catch (JSONException e) {

        }

        dismissProgressDialog();
        downloader.configDownloadListener = null;
    }

    /**
     * Both the Retry button and cancelling dismiss the alert and finish the activity. The alert is
     * skipped entirely if the activity is already finishing.
     */
    public void onError(String error) {
        if (!isFinishing()) {
            new AlertDialog.Builder(this).setMessage(error).setCancelable(true).setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    dialog.dismiss();
                    BaseSettingsActivity.this.finish();
                }
            }).setPositiveButton(GApp.sInstance.getString(R.string.btn_retry), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    BaseSettingsActivity.this.finish();
                }
            }).show();
        }

    }

    @Override
    public void startActivity(Intent intent) {
        // Inside a PRTabActivity parent, the launch goes to the tab group keyed by the target
        // class name. The intent therefore needs an explicit component.
        Activity parent = getParent();

        if (parent != null && parent instanceof PRTabActivity) {
            TabGroupActivity libraryTabActivity = (TabGroupActivity) parent;
            libraryTabActivity.startChildActivity(intent.getComponent().getClassName(), intent);
        } else
            super.startActivity(intent);
    }

    

}
