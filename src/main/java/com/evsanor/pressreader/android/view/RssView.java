/*
 * A WebView that shows bundled RSS pages and exchanges data with their JavaScript through
 * pseudo-URLs. The client intercepts download-xml:, latest-news: and show-article: navigations. A
 * feed request either reuses the cached rss.xml, if it is under thirty minutes old, or starts a
 * background download that rewrites it. Either way, the file path is then passed back to the
 * page's data function through runJavaScript. The other two requests go to the caller's Handler as
 * LATEST_NEWS_MSG or ARTICLE_SHOW_DETAILS.
 */
package com.evsanor.pressreader.android.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.DataStorageHelper;
import com.evsanor.pressreader.android.model.RssFeed;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class RssView extends WebView {

    private static final String TAG = "RssView";
    private static final String RSS_ASSET = "file:///android_asset/rss/";
    public static final String RSS_FILE_NAME = "rss.xml";
    public static final String RSS_IMAGES_DIR = "rss_images";
    private static final String DOWNLOAD_URL_REQUEST = "download-xml:";
    private static final String LATEST_NEWS_REQUEST = "latest-news:";
    private static final String SHOW_ARTICLE_REQUEST = "show-article:";
    private static final String RELOAD_OFFLINE_DATA = "reloadOfflineXml";
    /**
     * Static, so it is shared by all instances. Each construction overwrites it from the app
     * configuration, and the download job reads it when it runs.
     */
    private static String RSS_NEWS_FEED_URL;

    public static final int LATEST_NEWS_MSG = 0;
    public static final int ARTICLE_SHOW_DETAILS = 1;
    /**
     * Names the page function that receives the feed path. It defaults to reloadOnlineXml; when it
     * equals RELOAD_OFFLINE_DATA, the images directory goes along as a second argument.
     */
    private String mSetDataMethod;
    private Handler mHandler;

    public RssView(Context context, Handler handler) {
        this(context, handler, null);
    }

    @SuppressLint("SetJavaScriptEnabled")
    public RssView(Context context, Handler handler, String setDataMethod) {
        super(context);

        setBackgroundColor(R.color.black);

        // Forces software rendering on API 11 and later; the version guard avoids calling
        // setLayerType where it does not exist.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        // runJavaScript works by loading javascript: URLs, which do nothing unless script is
        // enabled.
        this.getSettings().setJavaScriptEnabled(true);
        this.setWebChromeClient(new WebChromeClient());
        mHandler = handler;
        mSetDataMethod = setDataMethod == null ? "reloadOnlineXml" : setDataMethod;
        RSS_NEWS_FEED_URL = GApp.sInstance.getAppConfiguration().getRssUrl();
        initWebViewClient();
    }

    private void initWebViewClient() {
        WebViewClient client = new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Starts as true so the three pseudo-URLs are consumed and never loaded; only
                // other URLs get the default decision.
                boolean ret = true;

                if (DOWNLOAD_URL_REQUEST.equals(url)) {
                    // get a reference to the local file
                    File rssFile = getRssCacheFile();
                    // The cache counts as fresh for 1000*60*30 = 1,800,000 ms. File.lastModified
                    // returns 0 for a missing file, so a first run always downloads.
                    if (System.currentTimeMillis() > rssFile.lastModified() + 1000L * 60 * 30) {
                        // start a thread and download rss.xml
                        Thread downloadThread = new Thread(downloadRssAndPushDataAsync());
                        downloadThread.start();
                    } else {
                        boolean isOfflineMode = mSetDataMethod.equals(RELOAD_OFFLINE_DATA);
                        // One argument (the file URL) for the online function, and two for the
                        // offline one, which also gets the images directory.
                        final String[] args = new String[ isOfflineMode ? 2 : 1 ];
                        args[0] = "file:///" + "" + "/" + rssFile.getAbsolutePath();
                        if(isOfflineMode)
                            args[1] = RssView.getRssImagesDir().getAbsolutePath();
                        runJavaScript(mSetDataMethod, args);
                    }
                } else if (LATEST_NEWS_REQUEST.equals(url)) {
                    if (mHandler != null) {
                        mHandler.sendMessage(Message.obtain(mHandler, LATEST_NEWS_MSG));
                    }
                } else if (url.startsWith(SHOW_ARTICLE_REQUEST)) {
                    if (mHandler != null) {
                        // The whole URL, prefix included, becomes the message object;
                        // show-article: is not stripped here.
                        mHandler.sendMessage(Message.obtain(mHandler, ARTICLE_SHOW_DETAILS, url));
                    }
                } else {
                    ret = super.shouldOverrideUrlLoading(view, url);
                }

                return ret;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if ((RSS_ASSET + "pr-rss-viewer.html").equals(url)) {
                    runJavaScript("showCopyright", GApp.sInstance.getAppConfiguration().getCopyright());
                }

                super.onPageFinished(view, url);
            }
        };

        this.setWebViewClient(client);
    }

    /**
     * Returns the job without starting it, and the caller supplies the thread for the blocking
     * network and file work. The job downloads into the cache file, then pushes its path to the
     * page.
     */
    public Runnable downloadRssAndPushDataAsync() {
        return new Runnable() {

            @Override
            public void run() {
                File rssFile = getRssCacheFile();
                InputStream in = null;
                OutputStream out = null;
                try {
                    // create new request using the assigned url
                    if (rssFile.exists() || rssFile.createNewFile()) {
                        HttpClient httpClient = new DefaultHttpClient();
                        HttpGet request = new HttpGet(RSS_NEWS_FEED_URL);

                        // perform the request
                        HttpResponse response = httpClient.execute(request);
                        // get response entity
                        HttpEntity entity = response.getEntity();
                        // open the file stream
                        in = entity.getContent();
                        // Opening the stream truncates the cache file, so a failed copy can leave
                        // a partial or empty file, which is then deleted.
                        out = new FileOutputStream(rssFile);
                        // copy stream to the file
                        copyStream(in, out);
                        out.flush();

                        new RssFeed.Loader();
                    } else {
                        Log.d(TAG, "Error while creating rss cache file");
                        return;
                    }

                } catch (Exception e) {
                    // If the failure comes before the output stream opens and an older non-empty
                    // cache exists, the catch falls through and that older file is still pushed to
                    // the page.
                    Log.d(TAG, "Network exception", e);
                    // Only a file the copy began to rewrite, or one just created empty, is broken.
                    if (out != null || rssFile.length() == 0) {
                        rssFile.delete();
                        return;
                    }
                } finally {
                    try {
                        in.close();
                        out.close();
                    } catch (Exception ignore) {
                        ignore.printStackTrace();
                    }
                }

                // apply data to the rssview
                String rssPath = "file:///" + "" + "/" + rssFile.getAbsolutePath();
                // Uses the same argument rule as the fresh-cache branch; runJavaScript posts the
                // load instead of touching the WebView from this download thread.
                if (mSetDataMethod.equals(RELOAD_OFFLINE_DATA))
                    runJavaScript(mSetDataMethod, rssPath, RssView.getRssImagesDir().getAbsolutePath());
                else
                    runJavaScript(mSetDataMethod, rssPath);
            }
        };
    }

    public void loadAsTopFeed() {
        // Portrait gets se_featured.html; landscape and any other orientation value get the
        // landscape page.
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
            this.loadUrl(RSS_ASSET + "se_featured.html");
        else
            this.loadUrl(RSS_ASSET + "se_featured_land.html");
    }

    public void loadAsFullScreenFeed() {
        this.loadUrl(RSS_ASSET + "pr-rss-viewer.html");
    }

    // Calls the given JavaScript function on the page, passing the arguments as quoted strings.
    public void runJavaScript(String method, String... arguments) {
        // Example: runJavaScript("f", "a", "b") builds javascript:f('a','b'); and no arguments
        // give javascript:f();. Each argument is inserted verbatim between single quotes.
        StringBuilder builder = new StringBuilder();
        if(arguments != null && arguments.length > 0) {
            for(String arg: arguments) {
                builder.append("'").append(arg).append("',");
            }
            // Drops the comma left after the last argument.
            builder.deleteCharAt(builder.length() - 1);
        }
        // The load is posted to the Handler's looper when one was given, otherwise to the view's
        // own message queue.
        if (mHandler != null)
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    loadUrl(String.format("javascript:%s(%s);", method, builder.toString()));
                }
            });
        else
            post(new Runnable() {
                @Override
                public void run() {
                    loadUrl(String.format("javascript:%s(%s);", method, builder.toString()));
                }
            });
    }

    /**
     * Copies in 8 KB chunks until read returns -1 and returns the byte count; neither stream is
     * closed here.
     */
    private int copyStream(InputStream input, OutputStream output) throws IOException {
        byte[] buf = new byte[8192];
        int len;
        int total = 0;
        while (-1 != (len = input.read(buf))) {
            output.write(buf, 0, len);
            total += len;
        }
        return total;
    }

    /**
     * Both paths sit in the same data directory, so the cached feed and its images lie side by
     * side.
     */
    public static File getRssCacheFile() {
        return new File(DataStorageHelper.getDataDir(true), RSS_FILE_NAME);
    }

    public static File getRssImagesDir() {
        return new File(DataStorageHelper.getDataDir(true), RSS_IMAGES_DIR);
    }
}
