package com.evsanor.pressreader.android.core.mylibrary;

import android.database.Cursor;
import android.sax.Element;
import android.sax.EndTextElementListener;
import android.sax.StartElementListener;
import android.text.TextUtils;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.core.DatabaseHelper;
import com.evsanor.pressreader.android.core.HttpRequestHelper;
import com.evsanor.pressreader.android.core.NDWrapper;
import com.evsanor.pressreader.android.core.PRRequests;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.XmlHelper;
import com.evsanor.pressreader.android.core.mylibrary.trx.MyLibraryItemDbAdapter;
import com.evsanor.pressreader.android.core.mylibrary.trx.MyLibraryStatsDbAdapter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.xml.sax.Attributes;

/**
 * The user's library: the issues stored in my_library_items, kept in memory in insertion order,
 * and filled from the server's delivery queue ("get-messages"), whose messages are acknowledged
 * with "delete-messages" once their issues are stored.
 */
public class MyLibraryCatalog {

	/**
	 * isFullySucceed is false when any service could not be asked.
	 */
	public interface OnItemsListUpdatedListener {
		void onItemsListUpdated(boolean isFullySucceed);
	}

	/**
	 * Null until items() first loads it; only synchronized methods reach it through items().
	 */
	private List<MyLibraryItem> mItems;
	private MyLibraryItem mCurrent;

	/**
	 * The items are read from the database on first use, not while GApp builds the catalog under its
	 * own lock, so a thread that holds the database and asks GApp for something can't block it.
	 */
	private List<MyLibraryItem> items() {
		// Loaded once. After that only store() and remove() change the list, and only in memory.
		if (mItems != null) {
			return mItems;
		}
		mItems = new ArrayList<MyLibraryItem>();
		Cursor c = MyLibraryItemDbAdapter.getItems();
		// Without a cursor the empty list is kept, so later calls do not query again.
		if (c == null) {
			return mItems;
		}
		try {
			while (c.moveToNext()) {
				mItems.add(fromCursor(c));
			}
		} finally {
			// The cursor and database are closed even when a row fails to convert.
			c.close();
			DatabaseHelper.closeDatabase();
		}
		return mItems;
	}

	/**
	 * Column indexes follow the projection of MyLibraryItemDbAdapter.getItems().
	 */
	private static MyLibraryItem fromCursor(Cursor c) {
		MyLibraryItem item = new MyLibraryItem();
		item.mId = c.getLong(0);
		item.mIssueId = c.getString(1);
		item.mTitle = c.getString(2);
		item.mPagesCount = c.getInt(3);
		item.mEnableSmart = c.getInt(4) != 0;
		item.mParentName = c.getString(5);
		item.mCountry = c.getString(6);
		item.mLanguage = c.getString(7);
		item.mState.set(c.getInt(8));
		if (!TextUtils.isEmpty(c.getString(9))) {
			// License URLs are stored joined by newlines. A null or empty column gives none.
			item.mLicenseUrls.addAll(Arrays.asList(c.getString(9).split("\n")));
		}
		item.mCurrentPageNumber = c.getInt(10);
		item.mCertificateString = c.getString(11);
		item.mIsAdvice = c.getInt(12) != 0;
		item.mIsRightToLeft = c.getInt(13) != 0;
		item.mMessageId = c.getLong(14);
		// Dates are stored as "yyyy-MM-dd". A null or unparsable value gives null.
		item.mDownloadDate = parseDate(c.getString(15));
		item.mExpirationDate = parseDate(c.getString(16));
		item.mPreventCleanUp = c.getInt(17) != 0;
		item.mServiceName = c.getString(18);
		item.mSoundDisabled = c.getInt(19);
		item.mLayoutVersion = c.getInt(20);
		item.mIsLanguageSupported = c.getInt(21);
		item.mIsOpened = c.getInt(22) != 0;
		item.mSmartFlowDisabled = c.getInt(23) != 0;
		item.mBookmarksRestricted = c.getInt(24) != 0;
		item.mPagePrintingDisabled = c.getInt(25) != 0;
		item.mArticlePrintingDisabled = c.getInt(26) != 0;
		item.mCommentsDisabled = c.getInt(27) != 0;
		item.mArticleEmailSharingDisabled = c.getInt(28) != 0;
		item.mDiggitDisabled = c.getInt(29) != 0;
		item.mDeliciousDisabled = c.getInt(30) != 0;
		item.mFacebookDisabled = c.getInt(31) != 0;
		item.mTwitterDisabled = c.getInt(32) != 0;
		item.mLivejournalDisabled = c.getInt(33) != 0;
		item.mWordpressDisabled = c.getInt(34) != 0;
		item.mEvernoteDisabled = c.getInt(35) != 0;
		item.mInstapaperDisabled = c.getInt(36) != 0;
		item.mTranslationDisabled = c.getInt(37) != 0;
		item.mCopyArticleDisabled = c.getInt(38) != 0;
		item.mVoteDisabled = c.getInt(39) != 0;
		item.EncryptionType = c.getInt(40);
		item.mIsTracked = c.getInt(41) != 0;
		item.mIssueOpenDate = MyLibraryStatsDbAdapter.getItemOpenDate(item.mIssueId);
		return item;
	}

	private static Date parseDate(String value) {
		try {
			// A new SimpleDateFormat per call, since instances are not thread-safe. Locale.US
			// keeps the digits ASCII.
			return value == null ? null : new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(value);
		} catch (ParseException e) {
			return null;
		}
	}

	public synchronized MyLibraryItem getCurrent() {
		return mCurrent;
	}

	public synchronized void setCurrent(MyLibraryItem item) {
		mCurrent = item;
	}

	public synchronized List<MyLibraryItem> getItems() {
		// A copy, so callers can iterate without holding the catalog lock.
		return new ArrayList<MyLibraryItem>(items());
	}

	/**
	 * The issues the home-screen widget can show: those that are at least semi-ready.
	 */
	public synchronized List<MyLibraryItem> getForWidgetItems() {
		List<MyLibraryItem> result = new ArrayList<MyLibraryItem>();
		for (MyLibraryItem item : items()) {
			if (item.isSemiReady()) {
				result.add(item);
			}
		}
		return result;
	}

	public synchronized MyLibraryItem findItem(String issueId) {
		for (MyLibraryItem item : items()) {
			// Stored items must have an issue id. A null argument matches nothing.
			if (item.getIssueId().equals(issueId)) {
				return item;
			}
		}
		return null;
	}

	public synchronized MyLibraryItem findItem(String cid, Date issueDate) {
		// The issue id is the cid followed by the date as eight digits, year, month, day.
		String date = new SimpleDateFormat("yyyyMMdd", Locale.US).format(issueDate);
		return findItem(cid + date);
	}

	public synchronized MyLibraryItem findItemById(long rowId) {
		for (MyLibraryItem item : items()) {
			if (item.getId() == rowId) {
				return item;
			}
		}
		return null;
	}

	public synchronized void remove(MyLibraryItem item) {
		items().remove(item);
	}

	/**
	 * Syncs with the server, then starts downloading the issues that came in (after an order).
	 */
	public void syncItemsList() {
		List<MyLibraryItem> added = new ArrayList<MyLibraryItem>();
		// Updated items are not downloaded here, so the synced list is dropped.
		syncItemsList(added, new ArrayList<MyLibraryItem>());
		for (MyLibraryItem item : added) {
			// Downloads start only after every service has been synced.
			item.download();
		}
	}

	/**
	 * Takes the delivery queue of every registered service: new issues and ordered advices go to
	 * added, other issues already in the library are updated and go to synced. Returns false when a
	 * service could not be asked.
	 */
	public boolean syncItemsList(List<MyLibraryItem> added, List<MyLibraryItem> synced) {
		boolean succeeded = true;
		for (Service service : Service.getServices()) {
			try {
				// Only messages whose issue was stored are acknowledged. A failed insert leaves
				// its message queued for the next sync.
				List<Long> taken = new ArrayList<Long>();
				for (MyLibraryItem received : requestMessages(service)) {
					if (store(received, added, synced)) {
						taken.add(received.getMessageId());
					}
				}
				// Runs after all of a service's messages. If the request throws, nothing is
				// deleted for that service, and the other services still sync.
				PRRequests.deleteMessages(taken);
			} catch (Exception e) {
				e.printStackTrace();
				succeeded = false;
			}
		}
		return succeeded;
	}

	private synchronized boolean store(MyLibraryItem received, List<MyLibraryItem> added, List<MyLibraryItem> synced) {
		// Safe to call here: synchronized methods re-enter the lock already held.
		MyLibraryItem item = findItem(received.getIssueId());
		if (item == null) {
			received.mId = MyLibraryItemDbAdapter.insert(received);
			// The insert reports failure as a negative row id.
			if (received.mId < 0) {
				return false;
			}
			items().add(received);
			added.add(received);
		} else {
			// An advice that comes back ordered is downloaded as a new issue: its cover alone no
			// longer makes it ready.
			boolean ordered = item.mIsAdvice && !received.mIsAdvice;
			if (ordered) {
				// Only the ready bit is cleared; the other state bits stay.
				item.mState.set(item.getState() & ~MyLibraryItem.STATE_READY);
			}
			item.mMessageId = received.mMessageId;
			item.mTitle = received.mTitle;
			item.mIsAdvice = received.mIsAdvice;
			item.mLicenseUrls.clear();
			item.mLicenseUrls.addAll(received.mLicenseUrls);
			MyLibraryItemDbAdapter.update(item);
			(ordered ? added : synced).add(item);
		}
		return true;
	}

	/**
	 * The issue opens not yet told to the server, as sent with the request; the active service
	 * reports them and marks them reported once it has answered.
	 */
	private static List<String[]> getUnreportedReads() {
		List<String[]> reads = new ArrayList<String[]>();
		// Columns: 0 is the issue id, 1 is the open time.
		Cursor c = MyLibraryStatsDbAdapter.getUnreportedItems();
		if (c != null) {
			while (c.moveToNext()) {
				reads.add(new String[] {c.getString(0), c.getString(1)});
			}
			c.close();
			DatabaseHelper.closeDatabase();
		}
		return reads;
	}

	/**
	 * Body: one &lt;read-issue issue-id='' open-time='yyyy-MM-dd HH:mm'/&gt; per unreported open.
	 * Answer: &lt;message id='1001'&gt; elements, each holding issue-id, title, parent-name, country,
	 * language, enable-smart, smartflow-disabled, pages-count, advice and one license-url per
	 * license server.
	 */
	private static List<MyLibraryItem> requestMessages(final Service service) throws Exception {
		final List<MyLibraryItem> items = new ArrayList<MyLibraryItem>();
		final NDWrapper<MyLibraryItem> item = new NDWrapper<MyLibraryItem>();
		HttpRequestHelper helper = new HttpRequestHelper("get-messages");
		Element message = helper.getResponseElement().getChild("message");
		message.setStartElementListener(new StartElementListener() {
			@Override
			public void start(Attributes attributes) {
				// A new item per message element. The child listeners fill the last item started.
				item.value = new MyLibraryItem();
				// A missing or non-numeric id throws and fails this service's sync.
				item.value.mMessageId = Long.parseLong(attributes.getValue("id"));
				item.value.mServiceName = service.getName();
				items.add(item.value);
			}
		});
		message.getChild("issue-id").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				item.value.mIssueId = body;
			}
		});
		message.getChild("title").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				item.value.mTitle = body;
			}
		});
		message.getChild("parent-name").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				item.value.mParentName = body;
			}
		});
		message.getChild("country").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				item.value.mCountry = body;
			}
		});
		message.getChild("language").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				item.value.mLanguage = body;
			}
		});
		message.getChild("enable-smart").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				// Boolean.parseBoolean() is true only for "true" in any case, unlike the "1"
				// flags.
				item.value.mEnableSmart = Boolean.parseBoolean(body);
			}
		});
		message.getChild("smartflow-disabled").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				item.value.mSmartFlowDisabled = "1".equals(body);
			}
		});
		message.getChild("pages-count").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				// A non-numeric count throws and fails this service's sync.
				item.value.mPagesCount = Integer.parseInt(body);
			}
		});
		message.getChild("advice").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				item.value.mIsAdvice = "1".equals(body);
			}
		});
		message.getChild("license-url").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				// One URL is added per license-url element, in document order.
				item.value.mLicenseUrls.add(body);
			}
		});
		Service active = Service.getActive();
		// Only the active service receives the opens, so each open is reported once.
		List<String[]> reads = active != null && active.getId() == service.getId() ? getUnreportedReads() : new ArrayList<String[]>();
		StringBuilder body = new StringBuilder();
		for (String[] read : reads) {
			// XmlEncode escapes quotes, so the values stay inside the single-quoted attributes.
			body.append("<read-issue issue-id='").append(XmlHelper.XmlEncode(read[0]))
					.append("' open-time='").append(XmlHelper.XmlEncode(read[1])).append("'/>");
		}
		helper.setRequestBody(body.toString()).sendRequest(service);
		// Reached only when the request returned without throwing. A failed request leaves the
		// opens to be sent on the next sync.
		for (String[] read : reads) {
			MyLibraryStatsDbAdapter.markReported(read[0]);
		}
		return items;
	}

	/**
	 * Syncs on the thread pool and reports whether every service answered.
	 */
	public void refreshItemsList(final OnItemsListUpdatedListener listener) {
		GApp.sInstance.getThreadPool().execute(new Runnable() {
			@Override
			public void run() {
				// Unlike syncItemsList(), nothing is downloaded here. The listener is called on
				// the pool thread.
				boolean succeeded = syncItemsList(new ArrayList<MyLibraryItem>(), new ArrayList<MyLibraryItem>());
				if (listener != null) {
					listener.onItemsListUpdated(succeeded);
				}
			}
		});
	}
}
