/*
 * Describes downloadable resource bundles, one object per service name, each stored under
 * resources/<folderName> inside the app data directory. An optional document's presence marks a
 * bundle as downloaded. Six shared instances are created at class load and registered in SERVICES
 * by service name. Building any of them reads the stored version from shared preferences through
 * GApp.sInstance, so the application instance must exist before the class is first used.
 * Subclasses change where files live, what counts as downloaded and whether a download is wanted.
 */
package com.evsanor.pressreader.android.core.resources;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.webkit.WebView;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.DataStorageHelper;
import com.evsanor.pressreader.android.core.HandlerHolder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class ResourceUrl {

    /**
     * Default answer of needDownload for services without their own rule; OnlineServices sets it
     * to false.
     */
    protected boolean isDownloadable = true;
    public static final String SERVICE_ONLINE_SERVICES = "online-view-url";
    public static final String SERVICE_ONLINE_VIEW_FILES = "online-view-files";
    public static final String SERVICE_ONLINE_VIEW_FONTS = "online-view-fonts";
    public static final String SERVICE_DIALOGS = "dialogs";
    public static final String SERVICE_MAP_FILES = "pdf-fonts-files";
    public static final String SERVICE_STRINGS = "translation-res";

    public static final ResourceUrl ARTICLE_HTML = new ResourceUrl(SERVICE_ONLINE_VIEW_FILES);
    public static final ResourceUrl ARTICLE_FONTS = new ResourceUrl(SERVICE_ONLINE_VIEW_FONTS);
    public static final DialogResourceUrl DIALOGS = new DialogResourceUrl();
    public static final PDFFontsResourceUrl PDF_FONTS = new PDFFontsResourceUrl();
    public static final OnlineServices ONLINE_SERVICES = new OnlineServices();
    public static final StringResourceUrl STRING_RESOURCE = new StringResourceUrl();

    /**
     * Maps each service name to its shared instance. It is filled once in the static block, which
     * runs after the instance fields above are initialized.
     */
    public static final ConcurrentHashMap<String, ResourceUrl> SERVICES = new ConcurrentHashMap<String, ResourceUrl>(6);
    static {
        SERVICES.put(ResourceUrl.SERVICE_ONLINE_VIEW_FILES, ARTICLE_HTML);
        SERVICES.put(ResourceUrl.SERVICE_ONLINE_VIEW_FONTS, ARTICLE_FONTS);
        SERVICES.put(ResourceUrl.SERVICE_DIALOGS, DIALOGS);
        SERVICES.put(ResourceUrl.SERVICE_MAP_FILES, PDF_FONTS);
        SERVICES.put(ResourceUrl.SERVICE_ONLINE_SERVICES, ONLINE_SERVICES);
        SERVICES.put(ResourceUrl.SERVICE_STRINGS, STRING_RESOURCE);
    }

    public final String service;
    public final List<String> url = new ArrayList<String>();
    /**
     * documentName, when set, is the file whose existence isDownloaded checks; folderName defaults
     * to the service name.
     */
    public String documentName;
    public boolean isMandatory = false;
    public String folderName;
    public String version;
    public String onlineVersion;

    public ResourceUrl(final String service) {
        this.service = service;
        folderName = service;
        final Context context = GApp.sInstance;
        SharedPreferences sharedPref = context.getSharedPreferences("resource_url_downloader_settings", Context.MODE_PRIVATE);
        // version is the stored version for this service, or "0" when none was saved.
        this.version = sharedPref.getString(service, "0");

        // The fonts service shares the article files folder and is tracked by a "fonts" entry
        // inside it. The article files service is mandatory only when smart flow or web text view
        // is enabled in the app configuration.
        if (SERVICE_ONLINE_VIEW_FONTS.equalsIgnoreCase(service)) {
            folderName = SERVICE_ONLINE_VIEW_FILES;
            documentName = "fonts";
        } else if (SERVICE_ONLINE_VIEW_FILES.equalsIgnoreCase(service)) {
            documentName = "ftvhtmlmain.html";
            isMandatory = GApp.sInstance.getAppConfiguration().isSmartFlowEnabled() || GApp.sInstance.getAppConfiguration().isWebTextView();
        }
    }

    public File getDirectory() {
        return new File(DataStorageHelper.getDataDir(true), "resources/" + folderName);
    }

    /**
     * With no documentName, the directory's existence alone counts as downloaded.
     */
    public boolean isDownloaded() {

        if (!TextUtils.isEmpty(documentName)) {
            return new File(getDirectory(), documentName).exists();
        } else {
            return getDirectory().exists();
        }
    }

    public boolean needDownload() {
        if (service.equals(SERVICE_ONLINE_VIEW_FILES) || service.equals(SERVICE_ONLINE_VIEW_FONTS)) {
            return GApp.sInstance.getAppConfiguration().isSmartFlowEnabled() || GApp.sInstance.getAppConfiguration().isWebTextView();
        } else
            return isDownloadable;
    }

    /**
     * After article files or dialogs are updated, clears the WebView cache including disk files,
     * posted through the shared handler, so web content is reloaded from the new files.
     */
    public void done() {
        if (service.equals(SERVICE_ONLINE_VIEW_FILES) || service.equals(SERVICE_DIALOGS))
            HandlerHolder.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    new WebView(GApp.sInstance).clearCache(true);
                }
            });
    }

    public static class PDFFontsResourceUrl extends ResourceUrl {
        public PDFFontsResourceUrl() {
            super(ResourceUrl.SERVICE_MAP_FILES);
        }

        @Override
        public boolean needDownload() {
            return GApp.sInstance.isPDFSupported();
        }

        /**
         * Fonts count as downloaded only when the directory exists and lists at least one entry;
         * list returns null for a missing directory.
         */
        @Override
        public boolean isDownloaded() {
            File file = getDirectory();
            String[] children = file.list();
            return file.exists() && children != null && children.length > 0;
        }

    }

    /**
     * Compares dotted versions numerically, component by component, treating a missing or empty
     * component as 0. Example: "1.10" vs "1.9" compares 10 with 9 and returns 1. When all
     * components match numerically, as with "1.0" vs "1", it falls back to plain string
     * comparison, here positive. A non-numeric component throws NumberFormatException.
     */
    public static int compareVersions(final String oneVersion, final String twoVersion) {
        if (oneVersion.equalsIgnoreCase(twoVersion)) {
            return 0;
        }

        final String[] oneVersionArray = oneVersion.split("\\.");
        final String[] twoVersionArray = twoVersion.split("\\.");

        for (int i = 0; i < Math.max(oneVersionArray.length, twoVersionArray.length); i++) {
            int first = 0;

            if (i < oneVersionArray.length && !TextUtils.isEmpty(oneVersionArray[i])) {
                first = Integer.parseInt(oneVersionArray[i]);
            }

            int second = 0;

            if (i < twoVersionArray.length && !TextUtils.isEmpty(twoVersionArray[i])) {
                second = Integer.parseInt(twoVersionArray[i]);
            }

            if (first != second) {
                return first > second ? 1 : -1;
            }
        }

        return oneVersion.compareTo(twoVersion);
    }

    public static class DialogResourceUrl extends ResourceUrl {
        private static final String SETTINGS = "WebViewDialog";
        private static final String SETTINGS_CHECK_FREE_TRIAL = "checkfreetrial";
        private static final String DOCUMENT_NAME = "alert%s.html";

        public DialogResourceUrl() {
            super(ResourceUrl.SERVICE_DIALOGS);
            isMandatory = true;
        }

        /**
         * Uses the dialogs_new subfolder when platformAdapter.js is found there but not at the top
         * level.
         */
        @Override
        public File getDirectory() {
            File dir = super.getDirectory();
            if (!new File(dir, "platformAdapter.js").exists()) {
                if (new File(dir, "dialogs_new/platformAdapter.js").exists()) {
                    dir = new File(dir, "dialogs_new");
                }
            }
            return dir;
        }

        /**
         * Example: idx 1 gives alert1.html in the current dialog directory.
         */
        public File getStartDocument(int idx) {
            return new File(getDirectory(), String.format(DOCUMENT_NAME, idx));
        }

        public File getTrial24Dialog() {
            return getStartDocument(1);
        }

        public File getBanner() {
            return new File(getDirectory(), "mylibrary-billboard.html");
        }

        public File getBannerNext() {
            return new File(getDirectory(), "mylibrary-billboard-next.html");
        }

        public File getLearnMoreOnline() {
            return new File(getDirectory(), "alert_learn_more.html");
        }

        public File getRegistrationConfirmation() {
            return new File(getDirectory(), "alert_reg_confirmation.html");
        }

        public File getLearnMoreOffline() {
            return new File(getDirectory(), "_alert_learn_more.html");
        }

        public File getStartDocumentOffline() {
            return new File(getDirectory(), "_alert3.html");
        }

        public int getLastCheckFreeTrial(int def) {
            return GApp.sInstance.getSharedPreferences(SETTINGS, Context.MODE_PRIVATE).getInt(SETTINGS_CHECK_FREE_TRIAL, def);
        }

        /**
         * Dialogs count as downloaded only when both billboard pages exist.
         */
        @Override
        public boolean isDownloaded() {
            return getBanner().exists() && getBannerNext().exists();
        }

        /**
         * commit writes the preference synchronously before returning.
         */
        public void setLastCheckFreeTrial(int value) {
            GApp.sInstance.getSharedPreferences(SETTINGS, Context.MODE_PRIVATE).edit().putInt(SETTINGS_CHECK_FREE_TRIAL, value).commit();
        }
    }

    public static class OnlineServices extends ResourceUrl {

        public OnlineServices() {
            // This service is not downloadable; its only URL comes from an app string resource.
            super(ResourceUrl.SERVICE_ONLINE_SERVICES);
            isDownloadable = false;
            url.add(GApp.sInstance.getString(R.string.online_services));
        }

        /**
         * Returns an empty string when no URL is set. The helpers below append their paths
         * directly to it with no separator added.
         */
        public String getBaseUrl() {
            return url.isEmpty() ? "" : url.get(0);
        }

        public String getTokenUrl(String hash) {
            return getBaseUrl() + String.format("auth/?ticket=%s", hash);
        }

        public String getServiceUrl(String token, String service) {
            return getBaseUrl() + String.format("%s/%s", token, service);
        }
    }

    /**
     * The translation archive that MyResources opens as a zip is stored under the name strings.xml
     * in the translation-res folder, and its download is optional.
     */
    public static class StringResourceUrl extends ResourceUrl {

        public StringResourceUrl() {
            super(ResourceUrl.SERVICE_STRINGS);
            isMandatory = false;
            documentName = "strings.xml";
        }
    }

}
