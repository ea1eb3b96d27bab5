/*
 * Wraps one private SharedPreferences file, named after the configured database name, with typed
 * getters and setters for reader preferences, tip visibility, debug options and crash-report
 * consent. Every setter writes through commit, so the value is on disk when it returns. Several
 * getters combine the stored value with the app configuration. The configuration supplies
 * defaults, and for smart flow, tips and debug mode a disabled configuration wins over any stored
 * true. Changing auto delivery also binds the download service on the main thread so it can start
 * or stop periodic checking.
 */
package com.evsanor.pressreader.android.core.configuration;

import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.core.downloading.DownloadServiceHelper;

public class UserSettings {

    public static final String TIP_WELCOME = "welcome_screen_invisibility";
    public static final String TIP_WRONG_VERSION = "wrong_version_invisibility";
    public static final String TIP_NEWSPAPER_VIEW = "popup_tools_invisibility";
    public static final String TIP_RADIO = "radio_popup_invisibility";
    public static final String TIP_NOLAYOUT = "NewspaperView.DisableNoLayoutTip";
    public static final String GIGYA_ONLINE_KEY = "gigya_online_key";
    public static final String PRINT_SUBSCRIPTION_PHONE_LABEL = "print_subscription_phone_label";
    public static final String SHOW_PRINT_SUBSCRIPTION_PHONE = "show_print_subscription_phone";
    public static final String HOT_ZONE_DIALOG_SHOW = "hotzone_dialog_show";

    private static final String AUTO_DELIVERY = "auto_delivery";

    private static final String SEND_CRASH_REPORT_ASKED = "SEND_CRASH_REPORT_ASKED";

    private static final String SEND_CRASH_REPORT = "SEND_CRASH_REPORT";

    private static final String CHECK_OLD_DATA_DIR = "check_old_data_dir";

    private static final String LOGON_NAME = "logon_name";

    /**
     * The single preferences file that all accessors read and write; getCustom hands it out so
     * other code can use keys not wrapped here.
     */
    private final SharedPreferences mpref;

    public UserSettings() {
        // Requires the application instance and its configuration to exist before construction.
        mpref = GApp.sInstance.getSharedPreferences(GApp.sInstance.getAppConfiguration().getDatabaseName(), Context.MODE_PRIVATE);
    }

    public void clear() {
        // Removes every key, including tip flags and crash-report answers, so all getters fall
        // back to their defaults.
        mpref.edit().clear().commit();
    }

    public SharedPreferences getCustom() {
        return mpref;
    }

    public boolean isInternalStorageAvailable() {
        return mpref.getBoolean("PressReader.UseInternalMemory", false);
    }

    public void setInternalStorageAvailable(boolean value) {
        mpref.edit().putBoolean("PressReader.UseInternalMemory", value).commit();
    }

    public boolean isWifiOnly() {
        // When the user never chose, the configuration's persistent-Wi-Fi requirement is the
        // default.
        return mpref.getBoolean("data_access_wifi", GApp.sInstance.getAppConfiguration().isRequiresPersistentWifi());
    }

    public void setWifiOnly(boolean value) {
        mpref.edit().putBoolean("data_access_wifi", value).commit();
    }

    public boolean isSmartZoomEnabled() {
        return mpref.getBoolean("smart_zoom", true);
    }

    public void setSmartZoomEnabled(boolean value) {
        mpref.edit().putBoolean("smart_zoom", value).commit();
    }

    public boolean isNewArticleView() {
        // Returns false whenever smart flow is disabled in the configuration, even if true was
        // stored; otherwise returns the stored choice, defaulting to the configured smart-flow
        // default.
        return GApp.sInstance.getAppConfiguration().isSmartFlowEnabled() && mpref.getBoolean("new_article_view", GApp.sInstance.getAppConfiguration().isSmartFlowDefault());
    }

    public boolean containsNewArticleView() {
        return mpref.contains("new_article_view");
    }

    public void setNewArticleView(boolean value) {
        mpref.edit().putBoolean("new_article_view", value).commit();
    }

    public boolean isSingleTapToggleZoom() {
        return mpref.getBoolean("single_tap_zoom", GApp.sInstance.getAppConfiguration().isSingleTapZoom());
    }

    public void setSingleTapToggleZoom(boolean value) {
        mpref.edit().putBoolean("single_tap_zoom", value).commit();
    }

    /**
     * Named tip keys hold an invisibility flag, so a named tip shows while its key is false or
     * absent and is hidden once true is stored. An empty or null name instead reads the global
     * PressReader.ShowTips flag directly, defaulting to false. A configuration that turns reading
     * tips off hides everything.
     */
    public boolean isShowTips(String tipName) {
        if (GApp.sInstance.getAppConfiguration().isShowReadingTips()) {
            if (TextUtils.isEmpty(tipName)) {
                return mpref.getBoolean("PressReader.ShowTips", false);
            }
            return !mpref.getBoolean(tipName, false);
        }
        return false;
    }

    /**
     * Stores the value as given; for a named tip isShowTips reads it inverted, so passing true
     * hides that tip.
     */
    public void setShowTips(String tipName, boolean value) {
        if (TextUtils.isEmpty(tipName)) {
            mpref.edit().putBoolean("PressReader.ShowTips", value).commit();
        } else {
            mpref.edit().putBoolean(tipName, value).commit();
        }
    }

    public void resetTips() {
        // Writes false into each invisibility key in one batch so those tips show again; the My
        // Library banner flag is reset in the same commit.
        SharedPreferences.Editor edit = mpref.edit();
        edit.putBoolean(TIP_WRONG_VERSION, false);
        edit.putBoolean(TIP_WELCOME, false);
        edit.putBoolean(TIP_NEWSPAPER_VIEW, false);
        edit.putBoolean(TIP_RADIO, false);
        edit.putBoolean(TIP_NOLAYOUT, false);
        edit.putBoolean("mylib.banner.1", false);
        edit.commit();
    }

    public boolean isAutoDelivery() {
        return mpref.getBoolean(AUTO_DELIVERY, false);
    }

    /**
     * A manual call always writes. A non-manual call writes only if auto delivery was never
     * stored, or if the last write was itself non-manual (auto_delivery_manually present and
     * false); otherwise it returns early. Example: the user set true manually and later an
     * automatic false arrives. auto_delivery_manually is true, so the method returns and true
     * stays.
     */
    public void setAutoDelivery(boolean value, boolean manually) {
        // Compared before writing so the service is only contacted when the stored value actually
        // flips.
        boolean changed = isAutoDelivery() != value;

        if ((!manually) && (mpref.contains(AUTO_DELIVERY))
        ) {
            if ((mpref.contains("auto_delivery_manually")) && (!mpref.getBoolean("auto_delivery_manually", true))) {
            } else {
                return;
            }
        }
        mpref.edit().putBoolean("auto_delivery_manually", manually).putBoolean(AUTO_DELIVERY, value).commit();
        if (changed) {
            // Posted to the main looper so the binding happens on the UI thread whichever thread
            // called.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                public void run() {
                    DownloadServiceHelper helper = new DownloadServiceHelper(GApp.sInstance.getApplicationContext());
                    helper.bindService();
                    // The listener is set after bindService. The callback clears it, asks the
                    // service to start or stop periodic checking, then unbinds, so the binding
                    // lasts for just this one call.
                    helper.setServiceConnectedListener(new DownloadServiceHelper.OnServiceConnectedListener() {
                        public void onServiceConnected(ComponentName className, IBinder service) {
                            helper.setServiceConnectedListener(null);
                            helper.startStopPeriodicChecking();
                            helper.unbindService();
                        }
                    });
                }
            });
        }
    }

    public String getActiveServiceName() {
        return mpref.getString("active_service_name", null);
    }

    public void setActiveServiceName(String value) {
        mpref.edit().putString("active_service_name", value).commit();
    }

    public boolean isHideMyLibraryBanner() {
        return mpref.getBoolean("mylib.banner.1", false);
    }

    public void setHideMyLibraryBanner(boolean value) {
        mpref.edit().putBoolean("mylib.banner.1", value).commit();
    }

    public int getAutoCleanUp() {
        // Returns -1 when never set.
        return mpref.getInt("auto_cleanup", -1);
    }

    public void setAutoCleanUp(int value) {
        mpref.edit().putInt("auto_cleanup", value).commit();
    }

    public boolean isNewspaperViewSinglePageMode() {
        return mpref.getBoolean("newspaper.single_page_mode", false);
    }

    public void setNewspaperViewSinglePageMode(boolean value) {
        mpref.edit().putBoolean("newspaper.single_page_mode", value).commit();
    }

    public boolean isDebugMode() {
        // True only when the configuration allows debug mode and the stored flag is on.
        return (GApp.sInstance.getAppConfiguration().isDebugMode()) && (mpref.getBoolean("debug_mode", false));
    }

    public void setDebugMode(boolean value) {
        mpref.edit().putBoolean("debug_mode", value).commit();
    }

    public String getDebugServerName() {
        // Defaults to "Productive" when no debug server was picked.
        return mpref.getString("debug_mode.server_mode", "Productive");
    }

    public void setDebugServerName(String value) {
        mpref.edit().putString("debug_mode.server_mode", value).commit();
    }

    public int getTextViewScale() {
        // Defaults to 2 when unset.
        return mpref.getInt("text_view_scale", 2);
    }

    public void setTextViewScale(int value) {
        mpref.edit().putInt("text_view_scale", value).commit();
    }

    public boolean isCheckOldDataDir() {
        // Defaults to true, so the check runs until something stores false.
        return mpref.getBoolean(CHECK_OLD_DATA_DIR, true);
    }

    public void setCheckOldDataDir(boolean value) {
        mpref.edit().putBoolean(CHECK_OLD_DATA_DIR, value).commit();
    }

    public String getLogoName() {
        return mpref.getString(LOGON_NAME, "");
    }

    public void setLogonName(String name) {
        mpref.edit().putString(LOGON_NAME, name).commit();
    }

    public boolean isSendCrashReport() {
        // Defaults to true, so reports are sent unless false was stored; whether the question was
        // asked is kept separately under SEND_CRASH_REPORT_ASKED.
        return mpref.getBoolean(SEND_CRASH_REPORT, true);
    }

    public void setSendCrashReport(boolean send) {
        mpref.edit().putBoolean(SEND_CRASH_REPORT, send).commit();
    }

    public boolean isSendCrashReportAsked() {
        return mpref.getBoolean(SEND_CRASH_REPORT_ASKED, false);
    }

    public void setSendCrashReportAsked(boolean sent) {
        mpref.edit().putBoolean(SEND_CRASH_REPORT_ASKED, sent).commit();
    }

    public boolean isShowHotzoneDialog() {
        return mpref.getBoolean(HOT_ZONE_DIALOG_SHOW, true);
    }

    public void setShowHotzoneDialog(boolean show) {
        mpref.edit().putBoolean(HOT_ZONE_DIALOG_SHOW, show).commit();
    }
}
