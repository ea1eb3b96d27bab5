/*
 * Keeps one cached rss.xml in the data directory and refreshes it from the configured feed URL on
 * a background thread when the network is up and the file is over thirty minutes old. The subclass
 * then builds its widgets in showRssView, which runs on the handler's thread. doShowRssView does
 * one of three things: starts a download, shows from the cache at once, or waits for a running
 * download through the listener. The loading flag, listener and URL are static, so all instances
 * share them.
 */
package com.evsanor.pressreader.android.view.rss;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.DataStorageHelper;
import com.evsanor.pressreader.android.core.NetworkConnectionChecker;
import com.evsanor.pressreader.android.model.RssFeed;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public abstract class BaseRssView extends LinearLayout {
	protected static final String TAG = "RssView";
	public static final String RSS_FILE_NAME = "rss.xml";

	protected static String RSS_NEWS_FEED_URL;
	
	protected Handler mHandler;
	
	/**
	 * One waiter at a time: a later waiting view replaces an earlier one.
	 */
	private static RssLoadingListener sListener;
	private static final AtomicBoolean sIsRssLoading = new AtomicBoolean(false);
	
	private interface RssLoadingListener {
		void onRssLoaded();
	}
	
	public BaseRssView(Context context, Handler handler) {
		super(context);
		mHandler = handler;
		RSS_NEWS_FEED_URL = GApp.sInstance.getAppConfiguration().getRssUrl();
	}
	
	/**
	 * Streams the response body into the cache file, then wakes any waiting view. A failure logs,
	 * drops a broken file and still wakes the waiter.
	 */
	protected Runnable downloadRssAndPushDataAsync() {
		return new Runnable() {
			@Override
			public void run() {
				sIsRssLoading.set(true);
				
				File outputFile = getRssCacheFile();
				FileOutputStream outputStream = null;
				InputStream input = null;
				try {
					if (!outputFile.exists() && !outputFile.createNewFile()) {
						Log.d(TAG, "Error while creating rss cache file");
						return;
					}

					HttpClient httpClient = new DefaultHttpClient();
					HttpGet request = new HttpGet(RSS_NEWS_FEED_URL);
					HttpResponse response = httpClient.execute(request);
					HttpEntity httpEntity = response.getEntity();
					input = httpEntity.getContent();

					// Opened only after the response arrives, since opening truncates the file; a
					// failed request leaves the old cache intact.
					outputStream = new FileOutputStream(outputFile);

					copyStream(input, outputStream);
					outputStream.flush();
					Log.d(TAG, "Rss file is ready");

					// The flag is cleared here on success and again in finally for a failed download.
					sIsRssLoading.set(false);
					if (sListener != null) {
						sListener.onRssLoaded();
						sListener = null;
					}

					// Shows the view that started this download; a failed download skips this.
					postShowRss();
				} catch (Exception e) {
					Log.d(TAG, "Network exception", e);
					// A cache file the copy began to rewrite, or one just created empty, is broken.
					if (outputStream != null || outputFile.length() == 0)
						outputFile.delete();
				} finally {
					sIsRssLoading.set(false);
					// A view that waited for this download is shown even when it failed.
					if (sListener != null) {
						sListener.onRssLoaded();
						sListener = null;
					}
					try {
						input.close();
						outputStream.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		};
	}
	
	protected int copyStream(InputStream input, OutputStream output) throws IOException {
		byte[] buffer = new byte[32 * 1024];
		int count = 0;
		int n = 0;
		while (-1 != (n = input.read(buffer))) {
			output.write(buffer, 0, n);
			count += n;
		}
		return count;
	}

	protected boolean isRssNeedToBeReloaded() {
		// Needs network and a cache older than 30 × 60 × 1000 = 1,800,000 ms. A missing file has
		// lastModified 0, so it is always stale while online.
		return (NetworkConnectionChecker.isNetworkAvailable() && System.currentTimeMillis() > getRssCacheFile().lastModified() + 30 * 60 * 1000);
	}

	protected File getRssCacheFile() {
		return new File(DataStorageHelper.getDataDir(true), RSS_FILE_NAME);
	}

	protected void doShowRssView() {
		if (isRssNeedToBeReloaded()) {
			new Thread(downloadRssAndPushDataAsync()).start();
		} else if (!sIsRssLoading.get()) {
			showRssView();
		} else {
			// Another view's download is running, so this view waits rather than read the file
			// while it is being rewritten.
			sListener = new RssLoadingListener() {
				@Override
				public void onRssLoaded() {
					postShowRss();
				}
			};
		}
	}

	/**
	 * The download thread calls this, so showRssView is moved onto the handler's thread.
	 */
	private void postShowRss() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				showRssView();
			}
		});
	}

	/**
	 * Toasts the parse error and returns false when the loader is not initialized.
	 */
	protected boolean checkLoaderInitialized(RssFeed.Loader loader) {
		if (!loader.isInitialized()) {
			Resources res = getResources();
			Toast.makeText(GApp.sInstance.getApplicationContext(), res.getString(R.string.error_parse_rss), Toast.LENGTH_LONG).show();
			return false;
		}
		return true;
	}

	protected abstract void showRssView();
}
