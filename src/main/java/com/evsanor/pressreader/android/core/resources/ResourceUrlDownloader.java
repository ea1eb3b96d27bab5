/*
 * Keeps a set of resource bundles, the entries of ResourceUrl.SERVICES, current by fetching zip
 * archives over HTTP or, when the resource-url request reports no connection, from the app assets
 * under "resources/", and unzipping each into its entry's directory. A private SharedPreferences
 * file holds the time of the last successful check, the app version that time belongs to, and a
 * stored version per service name. A changed app version resets that time so the next check runs.
 * download() asks needDownload whether to work, then runs on the app thread pool while the static
 * sIsDownloading flag makes other calls skip, and reports through the listener. A separate path
 * fetches a JSON settings config, caching it in the temp cache directory.
 */
package com.evsanor.pressreader.android.core.resources;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.DataStorageHelper;
import com.evsanor.pressreader.android.core.NetworkConnectionChecker;
import com.evsanor.pressreader.android.core.PRRequests;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.utils.FileUtil;
import com.evsanor.pressreader.android.core.utils.FilesCleaner;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class ResourceUrlDownloader {

	/**
	 * Preference key for the full app version string that the stored last-checked time belongs to.
	 */
	private static final String LAST_TIME_CHECKED_VERSION = "LAST_TIME_CHECKED_VERSION";

	/**
	 * 1000 * 60 * 60 = 3,600,000 ms; once this much time passes after the last successful check,
	 * needDownload returns true even when everything is downloaded.
	 */
	private static final long CHECK_PERIOD = 1000 * 60 * 60; // one hour

	public static final String SETTINGS_RESOURCES_URL_DOWNLOADER = "resource_url_downloader_settings";
	private static final String LAST_TIME_CHECKED = "LAST_TIME_CHECKED";

	/**
	 * Static, so it is shared by every instance; set before the background task is queued and
	 * cleared in its finally block.
	 */
	private static volatile Boolean sIsDownloading = false;

	/**
	 * Called back on the pool thread after a background run, or on the caller's thread when
	 * download finds nothing to do.
	 */
	public ResourceUrlDownloaderListener listener;
	/**
	 * Told only by downloadSettingsConfig, and it gets onResourceDownloaded even when the fetched
	 * config is null.
	 */
	public ResourceUrlDownloaderListener configDownloadListener;

	private volatile boolean mIsSettingsConfigDownloading = false;

	/**
	 * Clearing removes every key, including per-service versions and the stored app version; the
	 * zero time then makes isDownloadedAll return false.
	 */
	public static void resetAll() {
		final SharedPreferences prefs = GApp.sInstance.getSharedPreferences(SETTINGS_RESOURCES_URL_DOWNLOADER, Context.MODE_PRIVATE);

		prefs.edit().clear().commit();

		setLastTimeChecked(0);
	}

    /**
     * Returns false before any successful check (stored time 0). Otherwise checks each entry whose
     * needDownload() is true: only mandatory ones when isImportant, all otherwise, stopping at the
     * first one not downloaded. With no entries it returns true.
     */
    public boolean isDownloadedAll(boolean isImportant) {
        boolean result = true;
        if (getLastTimeChecked() == 0) {
            return false;
        }
        for (ResourceUrl url : ResourceUrl.SERVICES.values()) {
            if (url.needDownload() && (url.isMandatory || !isImportant)) {
                result = result && url.isDownloaded();
                if (!result) {
                    break;
                }
            }
        }
        return result;
    }

	public ResourceUrlDownloader() {
		resetTimeOnVersionChanged();
	}

	/**
	 * On a mismatch with the stored version, zeroes the last-checked time and stores the new
	 * version, so the next call sees a match and does not reset again.
	 */
	private void resetTimeOnVersionChanged() {
		final String fullVersion = getFullVersion();
		final SharedPreferences prefs = GApp.sInstance.getSharedPreferences(SETTINGS_RESOURCES_URL_DOWNLOADER, Context.MODE_PRIVATE);

		if (!prefs.getString(LAST_TIME_CHECKED_VERSION, "").equals(fullVersion)) {
			setLastTimeChecked(0);

			prefs.edit().putString(LAST_TIME_CHECKED_VERSION, fullVersion).commit();
		}
	}

	/**
	 * A versionName of "2.1" with versionCode 42 gives "2.1 VersionCode:42". If the package lookup
	 * throws, the app_version string resource is used instead.
	 */
	private static String getFullVersion() {
		try {
			PackageInfo info = GApp.sInstance.getPackageManager()
					.getPackageInfo(GApp.sInstance.getPackageName(), 0);
			return info.versionName + " VersionCode:" + info.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		return GApp.sInstance.getString(R.string.app_version);
	}

	/**
	 * False while a run is in progress, or in online mode with no active Service. Otherwise true
	 * when something is missing or more than an hour passed since the last check, provided offline
	 * mode is on or a network is available. Math.abs also counts a clock set back by over an hour.
	 */
	private boolean needDownload(boolean isImportant) {
	    boolean result = false;
	    boolean offline = GApp.sInstance.getAppConfiguration().isOfflineMode();

		if (sIsDownloading || (!offline && Service.getActive() == null)) {
			return result;
		}

		// Checked again here so an app update after construction still forces a fresh check.
		resetTimeOnVersionChanged();

		if ((!isDownloadedAll(isImportant) || Math.abs(System.currentTimeMillis() - getLastTimeChecked()) > CHECK_PERIOD) && (offline || NetworkConnectionChecker.isNetworkAvailable())) {
			result = true;
		}
		return result;
	}

	/**
	 * When no download is needed, the listener is told at once, except while another run is in
	 * progress; then that run's own callback is the only notice. Listener exceptions are
	 * swallowed.
	 */
	public void download(final boolean isImportant) {

	    if (!needDownload(isImportant)) {
			try {
				if (listener != null && !sIsDownloading) {
					listener.onResourceDownloaded();
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}
			return;
		}

		// Set before queuing so a second call made before the task starts already sees it.
		sIsDownloading = true;

		GApp.sInstance.getThreadPool().execute(new Runnable() {
			public void run() {
				boolean isDownloadingDone = true;
				try {
				    if (isImportant) {
				        FilesCleaner cleaner = new FilesCleaner();
				        cleaner.cleanFiles(GApp.sInstance.getMyLibraryCatalog().getItems());
				    }
				    
					// Fills SERVICES from the request; the returned flag decides whether archives
					// come over HTTP or from the assets.
					final boolean isOnline = PRRequests.getResourceUrl(ResourceUrl.SERVICES);
					final SharedPreferences settings = GApp.sInstance.getSharedPreferences(SETTINGS_RESOURCES_URL_DOWNLOADER,
							Context.MODE_PRIVATE);
					OUTER: for (ResourceUrl resourceUrl : ResourceUrl.SERVICES.values()) {
                        if (isImportant && !resourceUrl.isMandatory) {
                            continue;
                        }

                        if (!resourceUrl.needDownload()) {
                            continue;
                        }

                        boolean needDownload = !resourceUrl.version.equals(resourceUrl.onlineVersion);

                        // offline, only a newer bundled version replaces the current one
                        if (needDownload && !isOnline && !TextUtils.isEmpty(resourceUrl.version.replace("0", ""))
                                && !TextUtils.isEmpty(resourceUrl.onlineVersion.replace("0", ""))) {
                            needDownload = ResourceUrl.compareVersions(resourceUrl.version, resourceUrl.onlineVersion) == -1;
                        }

                        // An entry whose version matches, or whose bundled version is not newer
                        // when offline, is still refetched if it is not downloaded.
                        if (!needDownload && resourceUrl.isDownloaded()) {
                            continue;
                        }

                        // URLs are tried in order; the first that yields data wins and continue
                        // OUTER moves to the next entry. If none yields data the entry is left
                        // unchanged without an error.
                        for (String online_url : resourceUrl.url) {
                            if (TextUtils.isEmpty(online_url)) {
                                continue;
                            }

                            InputStream zipStream = null;
                            HttpResponse httpResponse = null;
                            int statusCode = 0;
                            final DefaultHttpClient client = new DefaultHttpClient();
                            HttpGet httpGet;
                            if (isOnline) {
                                httpGet = new HttpGet(online_url);
                                httpResponse = client.execute(httpGet);
                                statusCode = httpResponse.getStatusLine().getStatusCode();
                            } else {
                                try {
                                    // Only the file name of the URL path is used: a path ending in
                                    // /x/fonts.zip opens "resources/fonts.zip". Any failure leaves
                                    // zipStream null, so this URL is skipped.
                                    File offlineFile = new File(new URL(online_url).getFile());

                                    String filePath = "resources/" + offlineFile.getName();
                                    zipStream = GApp.sInstance.getAssets().open(filePath);
                                } catch (Throwable exception) {}
                            }

                            // nothing available here, try the next url
                            if (statusCode != 200 && zipStream == null) {
                                continue;
                            }

                            // Prefix is the service name and suffix "zip" without a dot; the
                            // finally block deletes the file whether or not unzipping worked.
                            File zipOutputFile = File.createTempFile(resourceUrl.service,
                                    "zip", DataStorageHelper.getCacheDir("temp"));
                            try {
                                if (zipStream == null) {
                                    FileOutputStream fileOutputStream = null;
                                    try {
                                        fileOutputStream = new FileOutputStream(zipOutputFile);
                                        httpResponse.getEntity().writeTo(fileOutputStream);
                                    } finally {
                                        FileUtil.closeStream(fileOutputStream);
                                    }
                                } else {
                                    FileUtil.streamToFile(zipStream, zipOutputFile.getAbsolutePath());
                                }
                                FileUtil.unzip(zipOutputFile, resourceUrl.getDirectory(), false);
                            } catch (IOException e) {
                                // When the data came from assets, or the HTTP content length
                                // exceeds free space in the data directory, the no-space message
                                // is sent; otherwise the exception's own text. The whole run then
                                // stops, so the last-checked time is not updated and the next call
                                // retries.
                                String errorMsg;
                                long availableSpace = DataStorageHelper
                                        .getAvailableSpace(DataStorageHelper
                                                .getDataDir(true));
                                if (zipStream != null
                                        || (httpResponse != null
                                            && httpResponse.getEntity() != null 
                                            && availableSpace < httpResponse
                                                .getEntity().getContentLength())) {
                                    errorMsg = GApp.sInstance
                                            .getString(R.string.dlg_no_space_on_device);
                                } else {
                                	errorMsg = e.getLocalizedMessage();
                                }
                                if (listener != null) {
                                    listener.onError(errorMsg);
                                }
                                isDownloadingDone = false;
                                break OUTER;
                            } finally {
                                FileUtil.closeStream(zipStream);
                                zipOutputFile.delete();
                            }

                            // Reached only after a successful unzip: the entry adopts the online
                            // version, which is stored under its service name.
                            resourceUrl.done();
                            resourceUrl.version = resourceUrl.onlineVersion;
                            settings.edit().putString(resourceUrl.service, resourceUrl.version).commit();
                            continue OUTER;
                        }
                    }
                    // The time is stored only when no IOException broke the loop.
                    if (isDownloadingDone) {
                        setLastTimeChecked(System.currentTimeMillis());
                    }
			    } catch (Exception e) {
					e.printStackTrace();
		            if (listener != null) {
	                    listener.onError(GApp.sInstance.getString(R.string.error_connection));
	                    isDownloadingDone = false;
		            }
				} finally {
					// Cleared on every path so later download calls can start a new run.
					sIsDownloading = false;
				}

				// Runs after the flag is cleared, so the listener may call download again.
				try {
					if (isDownloadingDone) {
						if (listener != null) {
							listener.onResourceDownloaded();
						}
					}
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
		});
	}

	public static interface ResourceUrlDownloaderListener {
		void onResourceDownloaded();

		void onError(String e);
	}

	/**
	 * Milliseconds since the epoch; 0 means no successful check since the last reset.
	 */
	private static long getLastTimeChecked() {
		return GApp.sInstance.getSharedPreferences(SETTINGS_RESOURCES_URL_DOWNLOADER,
				Context.MODE_PRIVATE).getLong(LAST_TIME_CHECKED, 0);
	}

	private static void setLastTimeChecked(long time) {
		GApp.sInstance.getSharedPreferences(SETTINGS_RESOURCES_URL_DOWNLOADER,
				Context.MODE_PRIVATE).edit()
				.putLong(LAST_TIME_CHECKED, time).commit();
	}

	private JSONObject mSettingsConfigJson;

	/**
	 * Downloads the online configuration in the background when smart flow is enabled.
	 * The config is cached in the temp folder; the cached copy is used when there is
	 * no connection.
	 */
	public void downloadSettingsConfig() {
		// When smart flow is off nothing is queued and the downloading flag stays false.
		if (GApp.sInstance.getAppConfiguration().isSmartFlowEnabled()) {
			mIsSettingsConfigDownloading = true;
			GApp.sInstance.getThreadPool().execute(
					new Runnable() {

						public void run() {
							mSettingsConfigJson = downloadSettingsAutoTranslation();
							mIsSettingsConfigDownloading = false;
							if (configDownloadListener != null) {
								configDownloadListener.onResourceDownloaded();
							}
						}
					});
		}
	}

	public boolean isSettingsConfigDownloading() {
		return mIsSettingsConfigDownloading;
	}

	/**
	 * Returns the current value at once; the first call usually returns null while it starts the
	 * background fetch, so callers wait via configDownloadListener or isSettingsConfigDownloading.
	 */
	public JSONObject getSettingsConfigJson(){
		if (mSettingsConfigJson == null && !mIsSettingsConfigDownloading){
			downloadSettingsConfig();
		}
		return mSettingsConfigJson;
	}

	/**
	 * Reads the cached file first, then, with a network and a non-empty token, fetches the config;
	 * a 200 reply overwrites the cache and replaces the cached copy. Returns the "config" child
	 * object, or null.
	 */
	public static JSONObject downloadSettingsAutoTranslation() {
		final String ONLINE_AUTO_TRANSLATION_CONFIG_JSON = "onlineconfig.json";
		File onlineConfigFile = new File(DataStorageHelper.getCacheDir("temp"),
				ONLINE_AUTO_TRANSLATION_CONFIG_JSON);

		JSONObject rootObject = null;

		// Unreadable or invalid cached JSON leaves rootObject null.
		if(onlineConfigFile.exists()) {
			try {
				FileInputStream inputStream = new FileInputStream(onlineConfigFile);
				rootObject = new JSONObject(FileUtil.readStream(inputStream).toString());
				inputStream.close();
			} catch (JSONException ignored) {
			} catch (FileNotFoundException ignored) {
			} catch (IOException ignored) {
			}
		}

		if (NetworkConnectionChecker.isNetworkAvailable()) {
			String onlineToken = PRRequests.getOnlineToken();
			if (!TextUtils.isEmpty(onlineToken)) {
				String url = ResourceUrl.ONLINE_SERVICES.getServiceUrl(onlineToken, "config");
				HttpGet httpGet = new HttpGet(url);
				DefaultHttpClient client = new DefaultHttpClient();
				try {
					HttpResponse httpResponse = client.execute(httpGet);
					int statusCode = httpResponse.getStatusLine().getStatusCode();
					// Any other status, or an exception, keeps whatever the cached file gave.
					if (statusCode == 200) {
						String response = EntityUtils.toString(httpResponse.getEntity());
						FileUtil.writeToFile(response, onlineConfigFile);
						rootObject = new JSONObject(response);
					}
				} catch (Exception ignored) {
				}

			}
		}

		JSONObject config = null;

		// A root without a "config" key also yields null.
		if (rootObject != null) {
			try {
				config = rootObject.getJSONObject("config");
			} catch (JSONException ignored) {
			}
		}

		return config;
	}
}
