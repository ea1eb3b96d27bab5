/*
 * Models one library issue: where its files live on disk, how far its download has got, and
 * whether it is ready to read. Download and readiness are tracked as bit flags in an atomic int,
 * which is written to the database through MyLibraryItemDbAdapter. download() sets the downloading
 * bit and starts a reused MyLibraryItemDownloader. updateDownloadProgress and updateState turn
 * that into progress reports and the ready bit. correctState checks the files on disk against the
 * flags, deletes damaged files and clears their bits before readiness is worked out again. The
 * parsed layout is loaded in the background; comment and vote counts from the network are then
 * merged into its articles.
 */
package com.evsanor.pressreader.android.core.mylibrary;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.core.DataStorageHelper;
import com.evsanor.pressreader.android.core.FileInfo;
import com.evsanor.pressreader.android.core.NetworkConnectionChecker;
import com.evsanor.pressreader.android.core.PRRequests;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.catalog.Newspaper;
import com.evsanor.pressreader.android.core.downloading.DownloadAdvertisementBagsTask;
import com.evsanor.pressreader.android.core.layout.Article;
import com.evsanor.pressreader.android.core.layout.Issue;
import com.evsanor.pressreader.android.core.layout.Page;
import com.evsanor.pressreader.android.core.layout.trx.PageDbAdapter;
import com.evsanor.pressreader.android.core.mylibrary.trx.MyLibraryItemDbAdapter;
import com.evsanor.pressreader.android.core.mylibrary.trx.MyLibraryStatsDbAdapter;
import com.evsanor.pressreader.android.core.resources.ResourceUrl;
import com.evsanor.pressreader.android.core.utils.FileUtil;
import com.evsanor.pressreader.android.model.advertisement.AdvertisementPlasticBag;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class MyLibraryItem {

	public static final String FOLDER = "issues";

	/**
	 * Each flag is a distinct power of two, so any mix can be packed into mState with OR and
	 * tested with AND; note that STATE_PAUSED (256) sits between STATE_HAS_PDF and
	 * STATE_HAS_INDEX.
	 */
	protected static final int STATE_READY = 1;
	protected static final int STATE_DOWNLOADING = 2;
	protected static final int STATE_HAS_THUMBNAIL = 4;
	protected static final int STATE_HAS_LAYOUT = 8;
	protected static final int STATE_HAS_PAGES = 16;
	protected static final int STATE_HAS_ZOOMS = 32;
	protected static final int STATE_HAS_PAGES_INFO = 64;
	protected static final int STATE_HAS_PDF = 128;
	protected static final int STATE_HAS_INDEX = 512;
	protected static final int STATE_PAUSED = 256;
	protected static final int STATE_TEXT_SEARCH_READY = 1024;

	/**
	 * Composite masks are fixed once, at class load, by PDF support. With PDF,
	 * STATE_HAS_EVERYTHING is 4|8|16|128|512 = 668; without, it is 4|8|16|32|512 = 572.
	 * STATE_SEMIREADY is then 212 or 84, and the but-layout mask is 148 or 52.
	 */
	private static int STATE_SEMIREADY;
	protected static int STATE_HAS_EVERYTHING;
	private static int STATE_HAS_EVERYTHING_BUT_LAYOUT;


	static {
		// Runs at class initialization, so GApp.sInstance must already be set the first time this
		// class is touched; a null there fails class initialization.
		if (GApp.sInstance.isPDFSupported()) {
			STATE_SEMIREADY = STATE_HAS_THUMBNAIL | STATE_HAS_PAGES | STATE_HAS_PAGES_INFO | STATE_HAS_PDF;
			STATE_HAS_EVERYTHING = STATE_HAS_THUMBNAIL | STATE_HAS_LAYOUT | STATE_HAS_PAGES | STATE_HAS_PDF | STATE_HAS_INDEX;
			STATE_HAS_EVERYTHING_BUT_LAYOUT = STATE_HAS_THUMBNAIL | STATE_HAS_PAGES | STATE_HAS_PDF;
		} else {
			STATE_SEMIREADY = STATE_HAS_THUMBNAIL | STATE_HAS_PAGES | STATE_HAS_PAGES_INFO;
			STATE_HAS_EVERYTHING = STATE_HAS_THUMBNAIL | STATE_HAS_LAYOUT | STATE_HAS_PAGES | STATE_HAS_ZOOMS | STATE_HAS_INDEX;
			STATE_HAS_EVERYTHING_BUT_LAYOUT = STATE_HAS_THUMBNAIL | STATE_HAS_PAGES | STATE_HAS_ZOOMS;
		}
	}

	public static interface OnSizeCalculatedListener {
		public void onSizeCalculated(int size);
	}

	public static interface OnDownloadProgressListener {
		public void onDownloadProgress(int progress);
	}

	public static interface OnLayoutLoadedListener {
		public void onLayoutLoaded();
	}

	/**
	 * Holds the OR of the STATE_ flags. Most updates read it with getState() and then set a new
	 * value, so each change is two separate atomic steps.
	 */
	protected AtomicInteger mState = new AtomicInteger();
	protected boolean mIsAdvice;
	protected Date mDownloadDate;
	protected long mId;
	protected long mMessageId;
	protected String mIssueId;
	protected String mTitle;
	private String mCid;
	protected boolean mIsRightToLeft;
	protected int mPagesCount;
	protected boolean mEnableSmart;
	/**
	 * Zero means sound is allowed; isRadioSupported requires exactly 0.
	 */
	protected int mSoundDisabled = 0;
	protected int mLayoutVersion = 0;
	/**
	 * -1 means not yet resolved; getIsLanguageSupported replaces it with 1 or 0 once the newspaper
	 * is found.
	 */
	protected int mIsLanguageSupported = -1;
	protected String mParentName;
	protected String mCountry;
	protected String mLanguage;
	protected boolean mBookmarksRestricted;
	protected boolean mPagePrintingDisabled;
	protected boolean mArticlePrintingDisabled;
	protected boolean mCopyArticleDisabled;
	protected boolean mCommentsDisabled;
	protected boolean mArticleEmailSharingDisabled;
	protected boolean mDiggitDisabled;
	protected boolean mDeliciousDisabled;
	protected boolean mFacebookDisabled;
	protected boolean mTwitterDisabled;
	protected boolean mLivejournalDisabled;
	protected boolean mWordpressDisabled;
	protected boolean mEvernoteDisabled;
	protected boolean mInstapaperDisabled;
	protected boolean mTranslationDisabled;
	protected boolean mVoteDisabled;
	private boolean mIsFree;
	protected boolean mPreventCleanUp;
	protected String mServiceName;
	protected boolean mSmartFlowDisabled;
	protected boolean mIsOpened;
	/**
	 * -1 marks the color as not yet looked up. An opaque white, whose ARGB int is also -1,
	 * therefore looks unresolved and triggers a new lookup on every call.
	 */
	private int mBackgroundColor = -1;
	private Bitmap mThumbnailBitmap;

	protected Date mIssueOpenDate = null;
	protected int mCurrentPageNumber = 1;

	protected String mCertificateString = null;
	protected final List<String> mLicenseUrls = new ArrayList<>();

	/**
	 * Last progress value sent to the listener; updateDownloadProgress only moves it forward
	 * unless forced.
	 */
	private final AtomicInteger mProgress = new AtomicInteger();
	private MyLibraryItemDownloader mDownloader;
	private OnDownloadProgressListener mOnDownloadProgressListener;
	protected File mBaseDir;
	private OnSizeCalculatedListener mOnSizeCalculatedListener;
	/**
	 * Caches zip validation results keyed by lower-cased absolute path, so an unchanged file is
	 * not reopened as a zip on each check.
	 */
	private final Hashtable<String, FileInfo> mZipFileInfo = new Hashtable<String, FileInfo>();
	protected boolean mIsTracked;
	private boolean mDownloadAsAdvice;
	public int EncryptionType = 2;
	public String ActivationPassword;

	public MyLibraryItem() {

	}

	/**
	 * optJSONObject returns null when "Issue" is missing, in which case the next line throws
	 * NullPointerException; the other fields fall back to org.json defaults ("" or 0).
	 */
	public MyLibraryItem(JSONObject issueJson) {
		JSONObject networkIssue = issueJson.optJSONObject("Issue");
		mIssueId = networkIssue.optString("Id");
		mMessageId = networkIssue.optLong("mid");
		mTitle = networkIssue.optString("Title");
	}

	public long getId() {
		return mId;
	}

	public String getIssueId() {
		return mIssueId;
	}

	public void setIssueId(String issueId) {
		this.mIssueId = issueId;
	}

	/**
	 * The cid is the first four characters of the issue id, cached after the first call; an id
	 * that is null or shorter than four characters throws here.
	 */
	public String getCid() {
		if (mCid == null) {
			mCid = mIssueId.substring(0, 4);
		}
		return mCid;
	}

	private Date mIssueDate;

	/**
	 * Parses the date segment of the id as yyyyMMdd and caches it. On a parse failure or a null id
	 * the result stays null and the parse is tried again on the next call.
	 */
	public Date getIssueDate() {
		if (mIssueDate == null) {
			try {
				mIssueDate = new SimpleDateFormat("yyyyMMdd").parse(getIssueDateString());
			} catch (ParseException | NullPointerException e) {
				// Intentionally ignored
			}
		}
		return mIssueDate;
	}

	public Date getExpirationDate() {
		return mExpirationDate;
	}

	protected Date mExpirationDate;

	public String getIssueDateString() {
		// Characters 4 to 11 of the id are the date part. A non-empty id shorter than 12
		// characters throws StringIndexOutOfBoundsException, which getIssueDate does not catch.
		return TextUtils.isEmpty(mIssueId) ? null : mIssueId.substring(4, 12);
	}

	public String getIssueDateString(String format) {
		// When getIssueDate returns null, format throws NullPointerException.
		return new SimpleDateFormat(format).format(getIssueDate());
	}

	public String getTitle() {
		return mTitle;
	}

	public void setTitle(String title) {
		mTitle = title;
	}

	public boolean isRightToLeft() {
		return mIsRightToLeft;
	}

	public int getPagesCount() {
		return mPagesCount;
	}

	public boolean getEnableSmart() {
		return mEnableSmart;
	}

	public String getParentName() {
		return mParentName;
	}

	public String getCountry() {
		return mCountry;
	}

	public String getLanguage() {
		return mLanguage;
	}

	public boolean isBookmarksRestricted() {
		// Restricted when either this issue's own flag or the app-wide hide-sharing setting says
		// so; the other sharing checks below combine per-issue and app flags the same way.
		return mBookmarksRestricted || GApp.sInstance.getAppConfiguration().isHideSharing();
	}

	public boolean isPagePrintingDisabled() {
		return mPagePrintingDisabled;
	}

	public boolean isArticlePrintingDisabled() {
		return mArticlePrintingDisabled;
	}

	public boolean isCommentsDisabled() {
		return mCommentsDisabled;
	}

	public boolean isArticleEmailSharingDisabled() {
		return mArticleEmailSharingDisabled || GApp.sInstance.getAppConfiguration().isEmailSharingDisabled();
	}

	public boolean isDiggitDisabled() {
		return mDiggitDisabled;
	}

	public boolean isDeliciousDisabled() {
		return mDeliciousDisabled;
	}

	public boolean isFacebookDisabled() {
		return mFacebookDisabled || GApp.sInstance.getAppConfiguration().isFacebookSharingDisabled();
	}

	public boolean isTwitterDisabled() {
		return mTwitterDisabled || GApp.sInstance.getAppConfiguration().isTwitterSharingDisabled();
	}

	public boolean isLivejournalDisabled() {
		return mLivejournalDisabled;
	}

	public boolean isWordpressDisabled() {
		return mWordpressDisabled;
	}

	public boolean isEvernoteDisabled() {
		return mEvernoteDisabled || GApp.sInstance.getAppConfiguration().isEvernoteSharingDisabled();
	}

	public boolean isInstapaperDisabled() {
		return mInstapaperDisabled || GApp.sInstance.getAppConfiguration().isInstapaperSharingDisabled();
	}

	public boolean isTranslationDisabled() {
		return mTranslationDisabled;
	}

	public boolean isCopyArticleDisabled() {
		return mCopyArticleDisabled;
	}

	public boolean isVoteDisabled() {
		// Unlike the other app checks, this one uses a positive setting: voting is off when the
		// app configuration does not enable it.
		return mVoteDisabled || !GApp.sInstance.getAppConfiguration().isVoteEnabled();
	}

	public boolean isFree() {
		return mIsFree;
	}

	public void setIsFree(boolean free) {
		this.mIsFree = free;
	}

	public int getState() {
		return mState.get();
	}

	public int getProgress() {
		return mProgress.get();
	}

	public boolean isReady() {
		return (getState() & STATE_READY) != 0;
	}

	public boolean hasThumbnail() {
		return (getState() & STATE_HAS_THUMBNAIL) != 0;
	}


	public boolean hasPages() {
		return (getState() & STATE_HAS_PAGES) != 0;
	}

	public boolean hasZooms() {
		// With PDF support, zooms count as present whatever the flag says, because PDF replaces
		// zoom files.
		return GApp.sInstance.isPDFSupported() || (getState() & STATE_HAS_ZOOMS) != 0;
	}

	public boolean hasLayout() {
		return (getState() & STATE_HAS_LAYOUT) != 0;
	}

	public boolean hasPdf() {
		return (getState() & STATE_HAS_PDF) != 0;
	}

	public boolean textSearchReady() {
		return (getState() & STATE_TEXT_SEARCH_READY) != 0;
	}

	public boolean isSemiReady() {
		// Semi-ready means READY, or every STATE_SEMIREADY bit set. For example, without PDF a
		// state of 4|16|64 = 84 is semi-ready even without a layout.
		return isReady() || (getState() & STATE_SEMIREADY) == STATE_SEMIREADY;
	}

	public boolean hasSmartLayout() {
		return isSemiReady() && hasLayout();
	}

	public boolean isDownloading() {
		return (getState() & STATE_DOWNLOADING) != 0;
	}

	public boolean isPaused() {
		return (getState() & STATE_PAUSED) != 0;
	}

	public boolean hasEverythingButLayout() {
		return (getState() & STATE_HAS_EVERYTHING_BUT_LAYOUT) == STATE_HAS_EVERYTHING_BUT_LAYOUT;
	}

	public Date getIssueOpenDate() {
		return mIssueOpenDate;
	}

	public int getCurrentPageNumber() {
		return mCurrentPageNumber;
	}

	public void setCurrentPageNumber(final int number) {
		// The field changes at once; the database write runs on the thread pool.
		mCurrentPageNumber = number;

		GApp.sInstance.getThreadPool().execute(new Runnable() {
			@Override
			public void run() {
				MyLibraryItemDbAdapter.updateCurrentPage(mId, number);
				// Any page past the first while mIssueOpenDate is null adds a stats row. Nothing
				// here sets mIssueOpenDate, so repeated calls can each insert one.
				if (number > 1 && mIssueOpenDate == null) {
					MyLibraryStatsDbAdapter.insert(mIssueId, new Date());
				}
			}
		});
	}

	public String getCertificateString() {
		return mCertificateString;
	}

	/**
	 * Joins the URLs with newlines and no trailing separator; an empty list yields an empty
	 * string.
	 */
	public String getLicenseUrlsString() {
		boolean first = true;
		StringBuilder builder = new StringBuilder();
		for (String url : mLicenseUrls) {
			if (first) {
				first = false;
			} else {
				builder.append('\n');
			}
			builder.append(url);
		}
		return builder.toString();
	}

	public File getAdvertisementBag() {
		// Every file getter goes through getDataDir(true), so asking for a path can create the
		// issue directory as a side effect.
		return new File(getDataDir(true), "advertisement_bag");
	}

	public File getAdvertisementAdviceBag() {
		return new File(getDataDir(true), "advertisement_advice_bag");
	}

	public File getAdvertisementUnreadBag() {
		return new File(getDataDir(true), "advertisement_unread_bag");
	}

	public File getThumbnailFile() {
		return new File(getDataDir(true), "thumbnail");
	}

	public File getLayoutFile() {
		return new File(getDataDir(true), "layout");
	}

	public File getPagesFile() {
		return new File(getDataDir(true), "pages");
	}

	public File getZoomsFile() {
		return new File(getDataDir(true), "zooms");
	}

	public File getIndexFile() {
		return new File(getDataDir(true), "index");
	}

	public File getPdfFile() {
		return new File(getDataDir(true), "pdf");
	}

	/**
	 * Moves top-level files from the old root/<id> layout into root/issues/<id>. A source file is
	 * deleted only after its copy exists, subdirectories are skipped, and the old directory itself
	 * is left in place. The new directory is always created and returned.
	 */
	public File updateDirectory() {
		File rootDir = DataStorageHelper.getDataDir(true);
		File oldDir = new File(rootDir, mIssueId);
		File newDir = new File(rootDir, FOLDER + "/" + mIssueId);
		if (oldDir.exists()) {
			File[] files = oldDir.listFiles();
			if (files != null && files.length > 0) {
				for (File f : files) {
					if (f.isFile()) {
						newDir.mkdirs();
						File f2 = new File(newDir, f.getName());
						try {
							FileUtil.copyFile(f, f2, true);
						} catch (IOException e) {
							e.printStackTrace();
						}
						if (f2.exists()) {
							f.delete();
						}
					}
				}
			}
		}
		newDir.mkdirs();
		return newDir;
	}

	protected File getDataDir(boolean create) {
		// A preset mBaseDir overrides the lookup below.
		if (mBaseDir != null) {
			return mBaseDir;
		}
		File rootDir = DataStorageHelper.getDataDir(create);
		File dir = new File(rootDir, mIssueId);
		// The old root/<id> directory wins only if it holds at least one non-empty file; otherwise
		// the issues/<id> path is used, and it is created only when create is true.
		if (dir.exists()) {
			File[] files = dir.listFiles();
			if (files != null && files.length > 0) {
				for (File f : files) {
					if (f.isFile() && f.length() > 0) {
						return dir;
					}
				}
			}
		}
		dir = new File(rootDir, FOLDER + "/" + mIssueId);
		if (create) {
			dir.mkdirs();
		}
		return dir;
	}

	public void download() {
		download(false);
	}

	public OnSizeCalculatedListener getOnSizeCalculatedListener() {
		return mOnSizeCalculatedListener;
	}

	public MyLibraryItem setOnSizeCalculatedListener(OnSizeCalculatedListener mOnSizeCalculatedListener) {
		this.mOnSizeCalculatedListener = mOnSizeCalculatedListener;
		return this;
	}

	public void download(boolean force) {
		// A paused item never starts, even when force is set.
		if ((getState() & STATE_PAUSED) != 0) {
			return;
		}
		// Skips only when the item is both ready and already downloading. For example, a state of
		// 2 (downloading, not ready) starts the downloader again, while 3 needs force.
		if ((getState() & STATE_READY) == 0 || (getState() & STATE_DOWNLOADING) == 0 || force) {
			mState.set(getState() | STATE_DOWNLOADING);
			// The downloader is created once and then reused; it receives the size listener that
			// is set at that moment.
			if (mDownloader == null) {
				mDownloader = new MyLibraryItemDownloader(this, mOnSizeCalculatedListener);
			}
			if (!isTracked()) {
				GApp.sInstance.trackDownload(this);
				setTracked(true);
			}
			mDownloader.start();
		}
	}

	public void stopDownloading() {
		if ((getState() & STATE_DOWNLOADING) != 0) {
			if (mDownloader != null) {
				mDownloader.stop();
			}
			// XOR clears the bit here, which is correct because the enclosing check proves it is
			// set.
			mState.set(getState() ^ STATE_DOWNLOADING);
			MyLibraryItemDbAdapter.updateState(mId, getState());
		}
	}

	public void pauseDownloading() {
		stopDownloading();
		// stopDownloading has already written a state; this writes again so that the PAUSED bit is
		// stored too.
		mState.set(getState() | STATE_PAUSED);
		MyLibraryItemDbAdapter.updateState(mId, getState());
	}

	public void resumeDownloading() {
		// XOR toggles the bit, so call this only on a paused item; on an item that is not paused
		// it would set PAUSED.
		mState.set(getState() ^ STATE_PAUSED);
		MyLibraryItemDbAdapter.updateState(mId, getState());
	}


	public MyLibraryItem setOnDownloadProgressListener(OnDownloadProgressListener listener) {
		mOnDownloadProgressListener = listener;
		return this;
	}

	public OnDownloadProgressListener getOnDownloadProgressListener() {
		return mOnDownloadProgressListener;
	}

	public void removeOnDownloadProgressListener() {
		mOnDownloadProgressListener = null;
	}

	public void delete() {
		// Database and catalog removal happen on the calling thread; the search index, the storage
		// files and the cache are removed later on the thread pool.
		if ((getState() & STATE_DOWNLOADING) != 0) {
			stopDownloading();
		}
		if (GApp.sInstance.getMyLibraryCatalog().getCurrent() == this) {
			GApp.sInstance.getMyLibraryCatalog().setCurrent(null);
		}
		MyLibraryItemDbAdapter.delete(this);
		GApp.sInstance.getMyLibraryCatalog().remove(this);
		PageDbAdapter.delete(this);
		MyLibraryStatsDbAdapter.deleteReported(mIssueId);
		final MyLibraryItem item = this;
		GApp.sInstance.getThreadPool().execute(new Runnable() {
			@Override
			public void run() {
				GApp.sInstance.getSearchDbAdapter().delete(item);
				cleanUpStorage();
				FileUtil.deleteDirectory(getCacheDir());
			}
		});
	}

	public void setAsCurrent() {
		if (GApp.sInstance.getMyLibraryCatalog().getCurrent() != this) {
			if (GApp.sInstance.getMyLibraryCatalog().getCurrent() != null) {
				// The previous current item drops its layout reference, so it must go through
				// loadLayout again before its layout is used.
				GApp.sInstance.getMyLibraryCatalog().getCurrent().mLayout = null;
			}
			GApp.sInstance.getMyLibraryCatalog().setCurrent(this);
		}
	}

	private Issue mLayout;

	public Issue getLayout() {
		return mLayout;
	}

	public void setLayout(Issue layout) {
		mLayout = layout;
	}

	public void loadLayout(final OnLayoutLoadedListener listener) {
		// A cached layout makes the listener fire at once on the calling thread; otherwise it
		// fires on the main thread after the background load.
		if (mLayout != null) {
			if (listener != null) {
				listener.onLayoutLoaded();
			}
			return;
		}
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				// Issue.load runs on the AsyncTask worker. The comment-count fetch is queued
				// afterwards, so the listener can run before the counts arrive. Two calls made
				// before the first load finishes each start a load.
				mLayout = Issue.load(MyLibraryItem.this);
				GApp.sInstance.getThreadPool().execute(new Runnable() {
					@Override
					public void run() {
						loadCommentsCount();
					}
				});
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				if (listener != null) {
					listener.onLayoutLoaded();
				}
			}
		}.execute((Void) null);
	}

	/**
	 * Unboxes each Integer into an int array; a null element throws NullPointerException.
	 */
	public void loadCommentsCount(List<Integer> pageIds) {
		int[] ids = new int[pageIds.size()];
		for (int i = 0; i < pageIds.size(); i++) {
			ids[i] = pageIds.get(i);
		}
		loadCommentsCount(ids);
	}

	public void loadCommentsCount(int... pageIds) {
		// Without a network connection or a non-empty online token, nothing is requested. The
		// query looks like &issue=<id>&pagenumbers=1,2,3, and the list after pagenumbers is empty
		// when no ids are given, as in the call from loadLayout.
		if (NetworkConnectionChecker.isNetworkAvailable()) {
			StringBuilder url = new StringBuilder();
			url.append("&issue=").append(getIssueId()).append("&pagenumbers=");
			if (pageIds != null && pageIds.length > 0) {
				for (int i = 0; i < pageIds.length; i++) {
					if (i > 0) {
						url.append(",");
					}
					url.append(pageIds[i]);
				}
			}

			String token = PRRequests.getOnlineToken();
			if (!TextUtils.isEmpty(token)) {
				// The service base URL and the authToken parameter are put in front of the query
				// built above.
				url.insert(0, ResourceUrl.ONLINE_SERVICES.getServiceUrl("pagesmetadata", "?authToken=" + token));
				HttpGet httpReq = new HttpGet(url.toString());
				DefaultHttpClient httpClient = new DefaultHttpClient();
				try {
					HttpResponse httpResp = httpClient.execute(httpReq);
					if (httpResp.getStatusLine().getStatusCode() == 200) {
						// The response is an array of pages, each with an Articles array. Articles
						// are matched to layout articles by RegionId, and those with no match are
						// skipped.
						JSONArray articles = new JSONArray(EntityUtils.toString(httpResp.getEntity()));
						for (int i = 0; i < articles.length(); i++) {
							JSONArray articlesArray = articles.getJSONObject(i).getJSONArray("Articles");
							for (int a = 0; a < articlesArray.length(); a++) {
								JSONObject article = articlesArray.getJSONObject(a);

								Article layoutArticle = getLayout().getArticleByRegionId(article.getString("RegionId"));
								if (layoutArticle != null) {
									layoutArticle.setLongArticleId(article.getString("ArticleId"));
									layoutArticle.setCommentsCount(article.getInt("Comments"));
									layoutArticle.updateVoteData(0, article.getInt("LikeIt"), article.getInt("HateIt"));
								}
							}
						}
					}
				} catch (Exception ex) {
					//Ignored
				}
			}
		}
	}

	/**
	 * A missing or empty file fails and loses its cache entry. A cached FileInfo that still
	 * matches the file skips reopening. Otherwise the file is opened as a ZipFile, and only a
	 * successful open is cached.
	 */
	protected boolean checkZipFileConsistency(File file) {
		boolean res = true;
		String key = file.getAbsolutePath().toLowerCase();
		if (!file.exists() || file.length() == 0) {
			mZipFileInfo.remove(key);
			res = false;
		} else {
			FileInfo fi = mZipFileInfo.get(key);
			if (fi == null || !fi.checkFile(file)) {
				mZipFileInfo.remove(key);
				try {
					ZipFile zipFile = new ZipFile(file);
					zipFile.close();
					mZipFileInfo.put(key, new FileInfo(file));
				} catch (Throwable ex) {
					ex.printStackTrace();
					res = false;
				}
			}
		}
		return res;
	}

	/**
	 * Writes a zip holding one empty entry named LOG, only when no layout file exists yet, so the
	 * layout check can pass for an issue with no real layout.
	 */
	public void createFakeLayout() {
		File fileOut = getLayoutFile();
		if (!fileOut.exists()) {
			try {
				ZipOutputStream out = new ZipOutputStream(new FileOutputStream(fileOut));
				ZipEntry entryLog = new ZipEntry("LOG");
				out.putNextEntry(entryLog);
				out.closeEntry();

				out.flush();
				out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public boolean checkFilesConsistency() {
		// The PDF check is used only when this item has a PDF and the device supports PDF;
		// otherwise the zoom file is checked. This result is computed before the other checks,
		// whatever they return.
		boolean hasPdfOrZoomsFilesConsistencyFine = (hasPdf() && GApp.sInstance.isPDFSupported()) ?
				checkPdfFileConsistency() :
				checkZoomsFileConsistency();
		return getDataDir(false) != null &&
				checkThumbnailFileConsistency() &&
				checkPagesFileConsistency() &&
				checkLayoutFileConsistency() &&
				hasPdfOrZoomsFilesConsistencyFine;
	}

	public boolean checkThumbnailFileConsistency() {
		boolean res = true;
		// An item without the thumbnail flag passes. Decoding with inSampleSize 4 reads the image
		// at a quarter of its width and height, which is enough to tell whether the file decodes.
		if (hasThumbnail()) {
			if (getDataDir(false) == null) {
				res = false;
			} else {
				File file = getThumbnailFile();
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inSampleSize = 4;
				if (!file.exists() || BitmapFactory.decodeFile(file.getAbsolutePath(), options) == null) {
					res = false;
				}
			}
		}
		return res;
	}

	/**
	 * Like the layout and zoom checks, this passes when the flag is clear and otherwise requires a
	 * readable zip.
	 */
	public boolean checkPagesFileConsistency() {
		boolean res = true;
		if (hasPages()) {
			if (getDataDir(false) == null) {
				res = false;
			} else {
				File file = getPagesFile();
				if (!file.exists() || !checkZipFileConsistency(file)) {
					res = false;
				}
			}
		}
		return res;
	}

	public boolean checkLayoutFileConsistency() {
		boolean res = true;
		if (hasLayout()) {
			if (getDataDir(false) == null) {
				res = false;
			} else {
				File file = getLayoutFile();
				if (!file.exists() || !checkZipFileConsistency(file)) {
					res = false;
				}
			}
		}
		return res;
	}

	public boolean checkZoomsFileConsistency() {
		boolean res = true;
		if (hasZooms()) {
			if (getDataDir(false) == null) {
				res = false;
			} else {
				File file = getZoomsFile();
				if (!file.exists() || !checkZipFileConsistency(file)) {
					res = false;
				}
			}
		}
		return res;
	}

	public boolean checkPdfFileConsistency() {
		// Unlike the other checks, this returns false when the PDF flag is clear.
		boolean res = false;
		if (hasPdf()) {
			res = getDataDir(false) != null && getPdfFile().exists();
		}
		return res;
	}

	protected void updateDownloadProgress(boolean force) {
		// The progress value comes from the downloader.
		int progress = 0;
		if (mDownloader != null) {
			progress = mDownloader.getProgress();
		}
		// Progress is reported only when it grows, unless force is set; it is read back from
		// mProgress, so the listener sees the stored value.
		if (progress > mProgress.get() || force) {
			mProgress.set(progress);
			if (mOnDownloadProgressListener != null) {
				mOnDownloadProgressListener.onDownloadProgress(mProgress.get());
			}
		}
		// The download date is stamped and saved once, on the first call that finds the item
		// ready.
		if (isReady() && mDownloadDate == null) {
			mDownloadDate = new Date();
			MyLibraryItemDbAdapter.updateDownloadDate(this);
		}
	}

	protected void updateState() {
		// Ready means one of three things: every bit of STATE_HAS_EVERYTHING; everything but the
		// layout when smart mode is off; or just a thumbnail for an advice item. For example,
		// without PDF a state of 52 with smart disabled becomes 53. READY is never cleared here.
		if ((getState() & STATE_HAS_EVERYTHING) == STATE_HAS_EVERYTHING ||
				(getState() & STATE_HAS_EVERYTHING_BUT_LAYOUT) == STATE_HAS_EVERYTHING_BUT_LAYOUT && !getEnableSmart() ||
				(getState() & STATE_HAS_THUMBNAIL) == STATE_HAS_THUMBNAIL && isAdvice()) {
			mState.set(getState() | STATE_READY);
		}
		// The stored state always drops the downloading bit, so an item loaded from the database
		// never appears to be downloading.
		MyLibraryItemDbAdapter.updateState(mId, getState() & ~STATE_DOWNLOADING);
	}

	public void correctState() {
		// Files must be checked before updateState, so that readiness is worked out from the
		// corrected bits; progress is reset afterwards.
		correctDownloadProgress();
		updateState();
		mProgress.set(0);
	}

	/**
	 * Each failed check deletes the file and clears both its flag and READY. Only one of zooms or
	 * PDF is checked, chosen by device support.
	 */
	private void correctDownloadProgress() {
		if (!checkThumbnailFileConsistency()) {
			File file = getThumbnailFile();
			if (file.exists()) {
				file.delete();
			}
			mState.set(getState() & ~STATE_HAS_THUMBNAIL & ~STATE_READY);
		}
		if (!checkPagesFileConsistency()) {
			File file = getPagesFile();
			if (file.exists()) {
				file.delete();
			}
			mState.set(getState() & ~STATE_HAS_PAGES & ~STATE_READY);
		}
		if (!checkLayoutFileConsistency()) {
			File file = getLayoutFile();
			if (file.exists()) {
				file.delete();
			}
			mState.set(getState() & ~STATE_HAS_LAYOUT & ~STATE_READY);
		}
		if (!GApp.sInstance.isPDFSupported()) {
			if (!checkZoomsFileConsistency()) {
				File file = getZoomsFile();
				if (file.exists()) {
					file.delete();
				}
				mState.set(getState() & ~STATE_HAS_ZOOMS & ~STATE_READY);
			}
		} else {
			if (!checkPdfFileConsistency()) {
				File file = getPdfFile();
				if (file.exists()) {
					file.delete();
				}
				mState.set(getState() & ~STATE_HAS_PDF & ~STATE_READY);
			}
		}
	}

	protected void cleanUpStorage() {
		// Deletes only top-level files; the final delete of the directory does nothing if
		// subdirectories remain.
		File dir = getDataDir(true);
		if (dir != null && dir.exists()) {
			for (File file : dir.listFiles()) {
				file.delete();
			}
			dir.delete();
		}
	}

	public boolean isAdvice() {
		return mIsAdvice;
	}

	public Long getMessageId() {
		return mMessageId;
	}

	public Date getDownloadDate() {
		return mDownloadDate;
	}

	public boolean isPreventCleanup() {
		return mPreventCleanUp;
	}

	public void setPreventCleanup(boolean preventCleanUp) {
		this.mPreventCleanUp = preventCleanUp;
	}

	public String getServiceName() {
		return mServiceName;
	}

	public boolean isOpened() {
		// An item counts as opened if the flag is set or an open date was recorded.
		return mIsOpened || mIssueOpenDate != null;
	}

	public void setIsOpened(boolean value) {
		if (value != mIsOpened) {
			mIsOpened = value;
			MyLibraryItemDbAdapter.update(this);
		}
	}

	public boolean isSmartFlowDisabled() {
		return mSmartFlowDisabled;
	}

	public int getSoundDisabled() {
		return mSoundDisabled;
	}

	public int getLayoutVersion() {
		return mLayoutVersion;
	}

	public int getIsLanguageSupported() {
		// Resolved lazily from the service and newspaper catalogs, and stored only for items that
		// have a positive database id. If either lookup misses, it stays -1 and is retried on the
		// next call.
		if (mIsLanguageSupported == -1) {
			Service service = Service.get(mServiceName);
			if (service != null) {
				Newspaper newspaper = Newspaper.getNewspaper(service.getId(), getCid());
				if (newspaper != null) {
					mIsLanguageSupported = newspaper.isLanguageSupported() ? 1 : 0;
					if (mId > 0) {
						MyLibraryItemDbAdapter.update(this);
					}
				}
			}
		}
		return mIsLanguageSupported;
	}

	public int getBackgroundColor() {
		if (mBackgroundColor == -1) {
			Service service = Service.get(mServiceName);
			if (service != null) {
				Newspaper newspaper = Newspaper.getNewspaper(service.getId(), getCid());
				if (newspaper != null) {
					mBackgroundColor = newspaper.getBackgroundColor();
				}
			}
		}
		return mBackgroundColor;
	}

	public void setThumbnailBitmap(Bitmap bm) {
		mThumbnailBitmap = bm;
	}

	public Bitmap getThumbnailBitmap() {
		return mThumbnailBitmap;
	}

	public boolean isRadioSupported() {
		// Radio needs all of: app audio support, online mode, smart layout, language support equal
		// to 1, a positive layout version or an advice item, sound not disabled, and an active
		// service that is not offline.
		boolean enabled = GApp.sInstance.getAppConfiguration().isAudioSupport();
		if (enabled) {
			enabled = !GApp.sInstance.getAppConfiguration().isOfflineMode() && getEnableSmart() && getIsLanguageSupported() == 1
					&& (getLayoutVersion() > 0 || isAdvice()) && getSoundDisabled() == 0;
			if (enabled) {
				Service service = Service.getActive();
				if (service != null && service.isOffline()) {
					enabled = false;
				}
			}
		}
		return enabled;
	}

	public List<Page> loadPagesFromDb(Issue mIssue) {
		return Page.loadFromDb(mIssue);
	}

	public void setDownloadAsAdvice(boolean value) {
		mDownloadAsAdvice = value;
	}

	public boolean isDownloadAsAdvice() {
		return mDownloadAsAdvice;
	}

	public boolean isTracked() {
		return mIsTracked;
	}

	public void setTracked(boolean isTracked) {
		// The database is written only when the value actually changes.
		if (mIsTracked != isTracked) {
			this.mIsTracked = isTracked;
			MyLibraryItemDbAdapter.update(this);
		}
	}

	public void unpackIndexFiles() {
		File indexFile = getIndexFile();
		// The index zip is checked on the calling thread; unpacking runs on the pool and needs a
		// loaded layout, otherwise it does nothing.
		if (indexFile != null && indexFile.exists() && indexFile.length() > 0) {
			GApp.sInstance.getThreadPool().execute(new Runnable() {
				@Override
				public void run() {
					Issue mIssue = getLayout();
					if (mIssue != null) {
						List<File> indexFileList = mIssue.getIndexFileList();
						if (!indexFileList.isEmpty()) {
							List<String> fileList = new ArrayList<String>();
							for (File indexFile : indexFileList) {
								if (!indexFile.exists()) {
									fileList.add(indexFile.getName());
								}
							}
							if (!fileList.isEmpty()) {
								try {
									// Only the files missing on disk are extracted, into the
									// directory of the first listed index file, so all listed
									// files are expected to share that directory.
									FileUtil.unzip(getIndexFile().getAbsolutePath(), indexFileList.get(0).getParentFile().getAbsolutePath(), fileList);
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
						}
					}
				}
			});
		}
	}

	public static void setAdvertisementPlasticBag(AdvertisementPlasticBag plasticBag) {
		// Finds the catalog item by cid and issue date; if no item matches, the bag is dropped.
		MyLibraryItem issue = GApp.sInstance.getMyLibraryCatalog().findItem(plasticBag.getCid(), plasticBag.getIssueDate());
		if (issue != null) {
			issue.mAdvertisementPlasticBag = plasticBag;
		}
	}

	public AdvertisementPlasticBag getAdvertisementPlasticBag() {
		return mAdvertisementPlasticBag;
	}

	private AdvertisementPlasticBag mAdvertisementPlasticBag;

	public void attachAdvertisementPlasticBag(AdvertisementPlasticBag plasticBag) {
		this.mAdvertisementPlasticBag = plasticBag;
	}

	public FutureTask startDownloadingAdBags() {
		// Runs on a new dedicated thread rather than the pool; the returned FutureTask lets the
		// caller wait for or cancel the bag download.
		java.util.concurrent.Callable callable = new DownloadAdvertisementBagsTask(this);
		FutureTask task = new FutureTask(callable);
		Thread t = new Thread(task);
		t.start();
		return task;
	}

	public File getCacheDir() {
		// Cache files live under issue/<id> in the storage helper's cache area; the overload below
		// also creates the named subdirectory.
		String path = "issue/" + getIssueId();
		return DataStorageHelper.getCacheDir(path);
	}

	public File getCacheDir(String thumbnailDirName) {
		File dir = new File(getCacheDir(), thumbnailDirName);
		dir.mkdirs();
		return dir;
	}

	public File getCacheThumbnail(boolean hiRes, int index, int width, int height) {
		return getCacheThumbnail("thumbnail", hiRes, index, width, height);
	}

	public File getCacheThumbnailToc(boolean hiRes, int index, int width, int height) {
		return getCacheThumbnail("thumbnail_toc", hiRes, index, width, height);
	}


	private File getCacheThumbnail(String thumbnailDirName, boolean hiRes, int index, int width, int height) {
		// With hiRes set, index 3, width 200 and height 300, the name is
		// .<id>_hq_pt_3_w200_h300.jpg. The leading dot hides the file on Unix-like file systems.
		String filename = "." +
				getIssueId() +
				(hiRes ? "_hq" : "") +
				"_pt_" +
				index +
				"_w" +
				width +
				"_h" +
				height +
				".jpg";

		return new File(getCacheDir(thumbnailDirName), filename);
	}

}
