/*
 * Checks network access for an activity, built on BaseChecker. The static helpers query Android's
 * ConnectivityManager through the GApp instance, and check() either calls the inherited ok() or
 * shows a retry dialog. The dialog's Retry button calls check() again, so the user can keep
 * retrying until a connection appears. Cancel, the back key or an outside tap each end in the
 * inherited cancel(). After the dialog is shown, the inherited mOnDialogDisplayed listener is
 * told, if one is set.
 */
package com.evsanor.pressreader.android.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.R;

public class NetworkConnectionChecker extends BaseChecker {

    public NetworkConnectionChecker(Activity activity) {
        super(activity);
    }

    /**
     * True only when the Wi-Fi network info exists and reports connected; a missing
     * ConnectivityManager or a missing Wi-Fi entry gives false.
     */
    public static boolean isWifiAvailable() {
        boolean result = false;
        ConnectivityManager connectivityManager = (ConnectivityManager) GApp.sInstance.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo wifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (wifi != null) {
                result = wifi.isConnected();
            }
        }
        return result;
    }

    /**
     * With the wifi-only user setting off this is always true; with it on, the result is whatever
     * isWifiAvailable() returns.
     */
    public static boolean canConnect() {
        boolean wifiRequested = GApp.sInstance.getUserSettings().isWifiOnly();
        return !wifiRequested || isWifiAvailable();
    }

    @Override
    public void check() {
        // The dialog appears only when no network is connected and the activity is not finishing;
        // a finishing activity goes to ok() even when offline, so no dialog is built on a closing
        // window.
        if (!isNetworkAvailable() && !mActivity.isFinishing()) {
            onCheckFailed();
        } else {
            ok();
        }
    }

    protected void onCheckFailed() {
        // One shared flag lets the three dialog callbacks act only once between them: whichever
        // fires first sets it, so a cancel event that follows a button click cannot also run
        // cancel() or check() a second time.
        final NDWrapper<Boolean> flag = new NDWrapper<Boolean>(false);
        // The message falls back to the error_connection string when no custom negative-result
        // message was set.
        new AlertDialog.Builder(mActivity)
                .setMessage((mNegativeResultMessage == null) ? mActivity.getString(R.string.error_connection) : mNegativeResultMessage)
                .setCancelable(true)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (!flag.value) {
                            flag.value = true;
                            dialog.dismiss();
                            cancel();
                        }
                    }
                })
                .setPositiveButton(mActivity.getString(R.string.btn_retry), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (!flag.value) {
                            flag.value = true;
                            dialog.dismiss();
                            check();
                        }
                    }
                })
                .setNegativeButton(mActivity.getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (!flag.value) {
                            flag.value = true;
                            dialog.dismiss();
                            cancel();
                        }
                    }
                }).show();

        if (mOnDialogDisplayed != null) {
            mOnDialogDisplayed.onDialogDisplayed();
        }
    }

    /**
     * Scans every network the ConnectivityManager reports and stops at the first in CONNECTED
     * state; null entries are skipped, and a null manager or a null array gives false.
     */
    public static boolean isNetworkAvailable() {
        boolean result = false;
        ConnectivityManager connectivityManager = (ConnectivityManager) GApp.sInstance.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo[] all = connectivityManager.getAllNetworkInfo();
            
            if (all != null) {
                for (NetworkInfo info : all) {
                    if (info != null) {
                        if (info.getState() == NetworkInfo.State.CONNECTED) {
                            result = true;
                            break;
                        }
                    }
                }
            }
        }
        return result;
    }

}
