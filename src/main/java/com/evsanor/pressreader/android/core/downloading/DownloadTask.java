/*
 * Downloads one file from a list of candidate URLs into a local file, resuming from the bytes
 * already on disk with an HTTP Range request. A task's lifecycle is an integer state in an
 * AtomicInteger. execute moves it from default to pending and hands it to a shared manager. run
 * moves pending to running and ends in finished, failed or ignored. cancel stops a pending or
 * running task, and retry re-executes a failed or finished task after a delay on a shared timer.
 * Listeners sit in atomic references so cancel can clear them while the download thread reads
 * them, and storage or timeout problems post toasts whose repeats a static field suppresses.
 */
package com.evsanor.pressreader.android.core.downloading;

import android.content.Context;
import android.os.Process;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.DataStorageHelper;
import com.evsanor.pressreader.android.core.HandlerHolder;
import com.evsanor.pressreader.android.core.NetworkConnectionChecker;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Ordering is reversed on priority, so higher priorities sort first: for priorities 5 and 1,
 * Integer.valueOf(1).compareTo(5) is -1, so the task with priority 5 comes before the other.
 */
public class DownloadTask implements Comparable<DownloadTask>, Runnable {
	private static final String TAG = "DownloadTask";

	private static final int BUFFER_LENGTH = 32 * 1024; // 32 KB
	private static final String NO_SPACE_MSG = "No space left on device";
	/**
	 * One static timer holds the delayed retries of every task.
	 */
	private static final Timer mTimer = new Timer();
	private static final int RETRY_DOWNLOAD_DELAY = 60000; // delay before
														// retry
	private final static int MAX_CONNECTION_ATTEMPTS = 10;
	private static final int CONNECTION_CONNECT_TIMEOUT = 5000; // 5sec
	private static final int CONNECTION_READ_TIMEOUT = 15000;
	/**
	 * Socket timeouts are counted across all tasks; when the counter reads exactly 16 it is reset
	 * to zero and the bad-connection toast is shown.
	 */
	private static final AtomicInteger connTimeoutCtr = new AtomicInteger(0);
	private static final int CONNECTION_TIMEOUT_THRESHOLD = 16;

	public static interface OnProgressUpdateListener {
		void onProgressUpdate(int percent);
	}

	public static interface OnDownloadCompleteListener {
		void onDownloadComplete(boolean success);
	}

	private static final int STATE_DEFAULT = 0;
	private static final int STATE_RUNNING = 1;
	private static final int STATE_CANCELED = 2;
	private static final int STATE_FINISHED = 3;
	private static final int STATE_FAILED = 4;
	private static final int STATE_PENDING = 5;
	private static final int STATE_IGNORE = 6;

	private final int mPriority;
	private List<String> mUrls;
	private final File mFile;
	private final String mType;
	private final String mIssueId;
	private final AtomicReference<TimerTask> mTimerTask = new AtomicReference<TimerTask>();
	private final AtomicReference<OnProgressUpdateListener> mOnProgressUpdateListener = new AtomicReference<OnProgressUpdateListener>();
	private final AtomicReference<OnDownloadCompleteListener> mOnDownloadCompleteListener = new AtomicReference<OnDownloadCompleteListener>();
	private volatile boolean mPause = false;
	/**
	 * Static, so the last toast shown by any task suppresses a repeat of the same message from
	 * every task until resetToast or a different toast.
	 */
	private static volatile int mLastToastSent = 0;
	private final AtomicInteger mState = new AtomicInteger(STATE_DEFAULT);
	private static final DownloadManager mDownloadManager = new DownloadManager();

	/**
	 * The file must have a parent directory: its name becomes the type and the parent folder's
	 * name becomes the issue id.
	 */
	public DownloadTask(int priority, List<String> urls, File file) {
		mPriority = priority;
		setUrls(urls);
		mFile = file;
		mType = file.getName();
		mIssueId = file.getParentFile().getName();
	}

	@Override
	public boolean equals(Object o) {
		boolean equals = false;
		if (o instanceof DownloadTask) {
			DownloadTask task = (DownloadTask) o;
			equals = true;
			equals &= mIssueId == null ? task.mIssueId == null : mIssueId
					.equals(task.mIssueId);
			equals &= mType == null ? task.mType == null : mType
					.equals(task.mType);
		}
		return equals;
	}

	@Override
	public int hashCode() {
		int hashCode = 17;
		hashCode = 31 * hashCode + (mIssueId == null ? 0 : mIssueId.hashCode());
		hashCode = 31 * hashCode + (mType == null ? 0 : mType.hashCode());
		return hashCode;
	}

	@Override
	public int compareTo(DownloadTask another) {
		return Integer.valueOf(another.mPriority).compareTo(mPriority);
	}

	public DownloadTask setOnProgressUpdateListener(
			OnProgressUpdateListener listener) {
		mOnProgressUpdateListener.set(listener);
		return this;
	}

	public DownloadTask setOnDownloadCompleteListener(
			OnDownloadCompleteListener listener) {
		mOnDownloadCompleteListener.set(listener);
		return this;
	}

	public DownloadTask setUrls(List<String> urls) {
		mUrls = urls;
		// A null list becomes empty, so run tries no URL and ends failed, or ignored for an index
		// file.
		if (mUrls == null) {
			mUrls = new ArrayList<String>();
		}
		return this;
	}

	public String getKey() {
		// For a file in folder 1234 named index this gives "1234/index".
		return mIssueId + "/" + mType;
	}

	public boolean isPaused() {
		return mPause;
	}

	public boolean isStopped() {
		return mState.get() == STATE_CANCELED;
	}

	public boolean isStarted() {
		return mState.get() == STATE_RUNNING;
	}
	
	public boolean isIgnored() {
		return mState.get() == STATE_IGNORE;
	}

	public void execute() {
		// The compare-and-set queues only a task in the default state, so repeated calls while
		// pending or running do nothing.
		if (mState.compareAndSet(STATE_DEFAULT, STATE_PENDING)) {
			mPause = false;
			mDownloadManager.executeTask(this);
		}
	}

	public void cancel() {
		// Locking mState makes the check and the set a single step with respect to retry, which
		// locks the same object.
		synchronized (mState) {
			final int state = mState.get();
			if (state != STATE_PENDING && state != STATE_RUNNING) {
				return;
			}
			mState.set(STATE_CANCELED);
		}

		// Takes any scheduled retry so it cannot re-execute the task after cancellation.
		final TimerTask task = mTimerTask.getAndSet(null);
		if (task != null) {
			task.cancel();
		}

		mOnProgressUpdateListener.set(null);
		mOnDownloadCompleteListener.set(null);

		mDownloadManager.remove(this);
	}

	public void retry() {
		synchronized (mState) {
			final int state = mState.get();
			// A finished task may be retried as well as a failed one.
			if (state != STATE_FAILED && state != STATE_FINISHED) {
				return;
			}
			// Going back to default lets execute's compare-and-set succeed when the timer fires.
			mState.set(STATE_DEFAULT);
		}

		final TimerTask task = new TimerTask() {
			@Override
			public void run() {
				execute();
			}
		};

		// Replacing the previous timer task keeps at most one scheduled retry referenced by this
		// task.
		final TimerTask prevTask = mTimerTask.getAndSet(task);
		if (prevTask != null) {
			prevTask.cancel();
		}
		mTimer.schedule(task, RETRY_DOWNLOAD_DELAY);
	}

	public void run() {
		// A task cancelled before a worker picks it up is no longer pending and returns here.
		if (!mState.compareAndSet(STATE_PENDING, STATE_RUNNING)) {
			return;
		}

		Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

		File parentFolder = mFile.getParentFile();
		if (!parentFolder.exists()) {
			parentFolder.mkdirs();
		}

		// The resume offset is the length of what is already on disk.
		long startPoint = mFile.exists() ? mFile.length() : 0;

		boolean fileExists = false;
		indexUrls: for (int i = 0; i < mUrls.size(); i++) {

			HttpURLConnection connection = null;
			InputStream input = null;
			FileOutputStream fstream = null;

			try {
				final URL url = new URL(mUrls.get(i));

				// Each URL gets up to 10 attempts; a status other than 200 or 206, or a stream
				// that ends short of the known size, moves on to the next attempt.
				attempts: for (int j = 0; j < MAX_CONNECTION_ATTEMPTS; j++) {
					connection = (HttpURLConnection) url.openConnection();
					connection.setInstanceFollowRedirects(true);
					connection.setRequestMethod("GET");
					connection.setConnectTimeout(CONNECTION_CONNECT_TIMEOUT);
					connection.setReadTimeout(CONNECTION_READ_TIMEOUT);

					if (startPoint > 0) {
						connection.setRequestProperty("Range", "bytes="
								+ startPoint + "-");
					}

					connection.connect();

					final int responseCode = connection.getResponseCode();

					// A 404 for the index file skips to the next URL without setting fileExists.
					if (isIndexFile() && responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
						// index file is not always present, try the next url
						break attempts;
					}
					fileExists = true;

					if (responseCode != HttpURLConnection.HTTP_OK
							&& responseCode != HttpURLConnection.HTTP_PARTIAL) {
						continue;
					}

					// A server that answers 200 to a Range request sends the whole file, so the
					// offset is reset and the file is later overwritten instead of appended.
					if (startPoint > 0
							&& responseCode != HttpURLConnection.HTTP_PARTIAL) {
						startPoint = 0;
					}

					final boolean sizeKnown = connection.getContentLength() >= 0;
					// For 206 the content length covers only the remainder: 1000 bytes on disk
					// plus a length of 500 gives a total of 1500.
					final long totalSize = responseCode == HttpURLConnection.HTTP_OK ? connection.getContentLength()
							: connection.getContentLength() + startPoint;
					// Equal totals mean nothing remains, for example a 206 with length 0, so the
					// task finishes without opening the file.
					if (totalSize == startPoint) {
						mState.compareAndSet(STATE_RUNNING, STATE_FINISHED);
						notifyOnDownloadCompleteListener(true);
						return;
					} else if (sizeKnown && totalSize < startPoint) {
						startPoint = 0;
					}

					// Appends only when resuming from a nonzero offset.
					fstream = new FileOutputStream(mFile, startPoint != 0);

					input = connection.getInputStream();

					// 320 KB buffer on Wi-Fi, 32 KB otherwise.
					final int bufferSize = NetworkConnectionChecker
							.isWifiAvailable() ? BUFFER_LENGTH * 10
							: BUFFER_LENGTH;
							
					final byte[] buff = new byte[bufferSize];

					// Rounded up so the listener fires only past the starting point: 1000 of 1500
					// gives 67, and the first update is 68.
					int progress = (int) Math
							.ceil(100d * startPoint / totalSize);

					mPause = mDownloadManager.pausing();

					int bytesRead;
					do {
						bytesRead = input.read(buff);
						// The loop stops at end of stream, on any state change such as cancel, or
						// when the manager reports pausing.
						if (bytesRead < 0 || mState.get() != STATE_RUNNING
								|| mPause) {
							break;
						}

						fstream.write(buff, 0, bytesRead);
						startPoint += bytesRead;

						final int newProgress = (int) (100L * startPoint / totalSize);
						// Updates go out only when the size is known and the whole percentage has
						// grown, so at most one call per percent.
						if (sizeKnown && newProgress > progress) {
							progress = newProgress;
							final OnProgressUpdateListener listener = mOnProgressUpdateListener
									.get();
							if (listener != null) {
								try {
									listener.onProgressUpdate(newProgress);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}

						// The pause flag is re-read after each buffer written.
						mPause = mDownloadManager.pausing();
					} while (true);

					connection.disconnect();

					if (bytesRead >= 0) {
						// stopped or paused before the end of the stream
						mState.compareAndSet(STATE_RUNNING, STATE_FAILED);
						// After cancel the listener has already been cleared and the state stays
						// canceled, so only a pause reaches a listener here.
						notifyOnDownloadCompleteListener(false);
						return;
					}
					// With no content length, reaching end of stream counts as success.
					if (totalSize == startPoint || !sizeKnown) {
						mState.compareAndSet(STATE_RUNNING, STATE_FINISHED);
						notifyOnDownloadCompleteListener(true);
						return;
					}
					// incomplete download, try again
				} // attempts
			} catch (SocketTimeoutException tex) {
				tex.printStackTrace();
				connTimeoutCtr.incrementAndGet();
				if (connTimeoutCtr
						.compareAndSet(CONNECTION_TIMEOUT_THRESHOLD, 0)) {
					notifyBadConnection();
				}

				// After a timeout on the last URL the URLs are tried again from the first, while the
				// task has not been cancelled.
				if (i == mUrls.size() - 1 && mState.get() == STATE_RUNNING) {
					// Setting -1 makes the loop's increment restart at the first URL, with no
					// limit on the number of rounds.
					i = -1;
				}
			} catch (FileNotFoundException e) {
				// && binds tighter than ||: storage counts as available when the internal-storage
				// setting allows it, or external storage is both mounted and writeable.
				final boolean storageAvailable = GApp.sInstance.getUserSettings().isInternalStorageAvailable()
						|| DataStorageHelper.isExternalStorageAvailable()
						&& DataStorageHelper.isExternalStorageWriteable();
				if (!storageAvailable) {
					mPause = mDownloadManager.pausing();
					notifyNoSdCard();
				} else if (DataStorageHelper.getAvailableSpace(DataStorageHelper
						.getDataDir(true)) < BUFFER_LENGTH) {
					notifyNoSpace();
					break indexUrls;
				}
			} catch (IOException e) {
				final String errMsg = e.getMessage();
				// Running out of space is recognised only by this text in the exception message.
				if (errMsg != null && errMsg.contains(NO_SPACE_MSG)) {
					notifyNoSpace();
					break indexUrls;
				}
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Runs for every URL, including the returns inside the try, so each stream and
				// connection is closed before moving on.
				if (fstream != null) {
					try {
						fstream.close();
					} catch (IOException ignore) {
					}
				}
				if (input != null) {
					try {
						input.close();
					} catch (IOException ignore) {
					}
				}
				if (connection != null)
					connection.disconnect();
			}
		} // indexUrls
		
		// An index file for which every URL answered 404 is ignored but reported to the listener
		// as success.
		if(!fileExists && isIndexFile()) {
			mState.compareAndSet(STATE_RUNNING, STATE_IGNORE);
			notifyOnDownloadCompleteListener(true);
		}
		else {
			// The compare-and-set only leaves running, so a cancelled task keeps its canceled
			// state.
			mState.compareAndSet(STATE_RUNNING, STATE_FAILED);
			notifyOnDownloadCompleteListener(false);
		}
	}

	private void notifyOnDownloadCompleteListener(boolean result) {
		final OnDownloadCompleteListener listener = mOnDownloadCompleteListener
				.get();
		if (listener != null) {
			// A listener's exception is printed and swallowed so it cannot end the download
			// thread.
			try {
				listener.onDownloadComplete(result);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void notifyBadConnection() {
		if (mLastToastSent != R.string.dlg_bad_connection) {
			mLastToastSent = R.string.dlg_bad_connection;
			final Context context = GApp.sInstance;
			// The toast is built on the handler's thread, not on the download thread.
			HandlerHolder.getHandler().post(new Runnable() {
				@Override
				public void run() {
					try {
						String msg = context
								.getString(R.string.dlg_bad_connection);
						Log.e(TAG, "SocketTimeoutException: " + msg);
						Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
					} catch (WindowManager.BadTokenException e) {
					}
				}
			});
		}
	}

	public static void resetToast() {
		mLastToastSent = 0;
	}

	public void notifyNoSdCard() {
		if (mLastToastSent != R.string.error_storage_not_available) {
			mLastToastSent = R.string.error_storage_not_available;
			final Context context = GApp.sInstance;
			// The message is resolved before posting, whereas notifyBadConnection resolves it
			// inside the runnable.
			final String msg = context
					.getString(R.string.error_storage_not_available);
			HandlerHolder.getHandler().post(new Runnable() {
				@Override
				public void run() {
					try {
						Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
					} catch (WindowManager.BadTokenException e) {
					}
				}
			});
		}
	}

	private void notifyNoSpace() {
		if (mLastToastSent != R.string.dlg_no_space_on_device) {
			mLastToastSent = R.string.dlg_no_space_on_device;
			final Context context = GApp.sInstance;
			final String msg = context
					.getString(R.string.dlg_no_space_on_device);
			HandlerHolder.getHandler().post(new Runnable() {
				@Override
				public void run() {
					try {
						Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
					} catch (WindowManager.BadTokenException e) {
					}
				}
			});
		}
	}

	private boolean isIndexFile() {
		// Matches a file named exactly index, with no extension.
		return mType.equals("index");
	}

}
