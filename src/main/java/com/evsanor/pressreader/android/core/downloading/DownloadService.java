/*
 * Downloads library items on a fixed pool of four threads and reports their progress to bound
 * clients over Messengers. Clients send commands to IncomingHandler, and start requests go to the
 * pool, where startItemDownloading attaches progress and size listeners to each item and then
 * queues the item's own download. The progress listener refreshes the combined ongoing
 * notification, posts a completion notification, refreshes widgets and forwards the progress to
 * every registered client. mClients is shared between the handler and the item callbacks, so every
 * access to it locks the list. While auto-delivery is on, mHandler re-posts a delivery-queue check
 * to itself every 15 minutes.
 */
package com.evsanor.pressreader.android.core.downloading;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.widget.RemoteViews;

import com.evsanor.pressreader.android.BaseService;
import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.MyLibraryWidgetProvider;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryCatalog;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;

import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class DownloadService extends BaseService {
	public static final int NOTIFICATION_DOWNLOADED_ID = 100;
	public static final int NOTIFICATION_DOWNLOADING_ID = 101;
	public static final int MSG_REGISTER_CLIENT = 1;
	public static final int MSG_UNREGISTER_CLIENT = 2;
	public static final int MSG_START_DOWNLOADING = 3;
	public static final int MSG_STOP_DOWNLOADING = 4;
	public static final int MSG_DOWNLOAD_PROGRESS = 5;
	public static final int MSG_DOWNLOAD_COMPLETE = 6;
	public static final int MSG_CHECK_DELIVERY_QUEUE = 7;
	public static final int MSG_SIZE_CALCULATED = 8;
	/**
	 * 15 * 60 * 1000 = 900000 ms, so the auto-delivery check runs every 15 minutes.
	 */
	private static final int DELIVERY_QUEUE_CHECK_INTERVAL = 15 * 60 * 1000;
	private final ArrayList<Messenger> mClients = new ArrayList<Messenger>();
	/**
	 * Core and maximum sizes are both 4 and the queue is unbounded, so at most four tasks run at
	 * once and the rest wait. The 1-second keep-alive only matters once core timeout is enabled in
	 * onDestroy.
	 */
	private final ThreadPoolExecutor mThreads = new ThreadPoolExecutor(4, 4, 1, TimeUnit.SECONDS,
			new LinkedBlockingQueue<Runnable>());
	/**
	 * Built lazily and discarded by updateDownloadNotification, which can be reached from item
	 * progress callbacks as well as from the handler.
	 */
	private volatile Notification mDownloadNotification = null;
	private final Messenger mMessenger = new Messenger(new IncomingHandler());
	/**
	 * Has no explicit Looper, so it binds to the thread that constructs the service. It drives
	 * only the periodic delivery check.
	 */
	private final Handler mHandler = new Handler() {
    	@Override
    	public void handleMessage(Message msg) {
    		switch (msg.what) {
    		case MSG_CHECK_DELIVERY_QUEUE:
    			// Refreshes the catalog first, and only in the callback queues every item that is
    			// not ready, with charge false.
    			GApp.sInstance.getMyLibraryCatalog().refreshItemsList(new MyLibraryCatalog.OnItemsListUpdatedListener() {
					@Override
					public void onItemsListUpdated(boolean isFullySucceed) {
						startDownloading(-1, false);
					}
				});
    			// Re-posts the next check, or stops the loop if the user has turned auto-delivery
    			// off.
    			initPeriodicChanges();
    			break;
    		}
    		
    		super.handleMessage(msg);
    	}
	};
	
	public DownloadService() {
		
	}
	
	@Override
	public void onCreate() {
		// The first start after creation passes charge true. Every later request passes false.
		startDownloading(-1, true);
		
		initPeriodicChanges();
	}
	
	@Override
	public void onDestroy() {
		// Lets the four idle threads exit after the 1-second keep-alive. Running and queued
		// downloads are not interrupted.
		mThreads.allowCoreThreadTimeOut(true);
		super.onDestroy();
	}
	
	/**
	 * It doesn't clear a check that is already pending before posting a new one.
	 */
	private void initPeriodicChanges() {
		if (!GApp.sInstance.getUserSettings().isAutoDelivery())
			mHandler.removeMessages(MSG_CHECK_DELIVERY_QUEUE);
		else
			mHandler.sendEmptyMessageDelayed(MSG_CHECK_DELIVERY_QUEUE, DELIVERY_QUEUE_CHECK_INTERVAL);
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return mMessenger.getBinder();
	}
	
	/**
	 * A negative id queues every item that is not ready. Any other id queues that one item even if
	 * it is ready, and an unknown id gives null, which startItemDownloading ignores.
	 */
	private void startDownloading(final int id, final boolean charge) {
		mThreads.execute(new Runnable() {
			@Override
			public void run() {
				if (id < 0) {
					for (MyLibraryItem item : GApp.sInstance.getMyLibraryCatalog().getItems()) {
						if (!item.isReady())
							startItemDownloading(item, charge);
					}
				} else {
					startItemDownloading(GApp.sInstance.getMyLibraryCatalog().findItemById(id), charge);
				}
			}});
		
	}
	
	/**
	 * The progress listener is detached before stopping, so no more notification or client updates
	 * arrive for that item. A negative id stops all items, ready ones included.
	 */
	private void stopDownloading(int id) {
		if (id < 0) {
			for (MyLibraryItem item : GApp.sInstance.getMyLibraryCatalog().getItems()) {
				item.removeOnDownloadProgressListener();
				item.stopDownloading();
			}
		} else {
			MyLibraryItem item = GApp.sInstance.getMyLibraryCatalog().findItemById(id);
			if (item == null)
				return;
			
			item.removeOnDownloadProgressListener();
			item.stopDownloading();
		}

		updateDownloadNotification();
	}
    
    /**
     * The progress bar sums each active item's 0–100 progress against 100 per item. For example,
     * items A at 30 and B at 80 show 110 of 200 with the title "A, B". Advice items and ready
     * items are left out.
     */
    private void updateDownloadNotification() {
    	try {
    		NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    		if (mDownloadNotification == null) {
    			Context ctx = getApplicationContext();
                Intent notificationIntent = GApp.sInstance.getPageController().getMyLibrary();
                notificationIntent.setAction("OPEN LIBRARY");
                PendingIntent contentIntent = PendingIntent.getActivity(ctx, 0, 
                		notificationIntent, 0);
                		
    	        mDownloadNotification = new Notification(android.R.drawable.stat_sys_download, getString(R.string.downloading_new_issue), System.currentTimeMillis());
    	        mDownloadNotification.flags |= Notification.FLAG_ONGOING_EVENT;
    	        mDownloadNotification.flags |= Notification.FLAG_ONLY_ALERT_ONCE;
    	        mDownloadNotification.contentView = new RemoteViews(ctx.getPackageName(), R.layout.notification_download_progress);
   	        	mDownloadNotification.contentIntent = contentIntent;
    		}
    		
    		int progress = 0;
    		int max = 0;
    		int count = 0;
    		StringBuilder text = new StringBuilder();
	        for (MyLibraryItem item : GApp.sInstance.getMyLibraryCatalog().getItems()) {
	        	if (item.isDownloading() && !item.isAdvice() && !item.isReady()) {
	        		if (count > 0) 
	        			text.append(", ");
	        		
	        		progress += item.getProgress();
	        		max += 100;
	        		
	        		count++;
	        		text.append(item.getTitle());
	        	}
	        }
	        
	        // Once nothing is active, or all active items are at 100, the notification is
	        // cancelled and the cached object dropped, so the next download builds a fresh one.
	        if (max > 0 && progress < max && count > 0) {
    	        mDownloadNotification.contentView.setProgressBar(R.id.progress, max, progress, false);
    	        mDownloadNotification.contentView.setTextViewText(R.id.title, text.toString());
    	        
	        	nm.notify(NOTIFICATION_DOWNLOADING_ID, mDownloadNotification);
	        } else {
	        	nm.cancel(NOTIFICATION_DOWNLOADING_ID);
	        	mDownloadNotification = null;
	        }
    	} catch(NullPointerException e) {
    		e.printStackTrace();
    	}
    }
    
    /**
     * Each call replaces the item's listeners, so one item reports to a single set of callbacks
     * from this service.
     */
    private void startItemDownloading(final MyLibraryItem item, final boolean charge) {
    	if (item == null) 
    		return;
    	
		item.setOnDownloadProgressListener(new MyLibraryItem.OnDownloadProgressListener() {
			@Override
			public void onDownloadProgress(int progress) {
				updateDownloadNotification();
				
				Context ctx = getApplicationContext();
				// Widgets are refreshed on every progress callback once the item is ready.
				if (item.isReady())
					MyLibraryWidgetProvider.forceUpdateWidgets();
				
				if (item.isReady() && !item.isAdvice()) {
	                Intent notificationIntent = GApp.sInstance.getPageController().getMyLibrary();
	                long id = item.getId();
	                notificationIntent.putExtra("issue_id", id);
	                notificationIntent.setAction("OPEN ITEM");
	                // The completion notification reuses ID 100 and request code 0, so a later
	                // completion replaces the earlier one. FLAG_UPDATE_CURRENT makes the pending
	                // intent carry the newest issue_id.
	                PendingIntent contentIntent = PendingIntent.getActivity(ctx, 0, 
	                		notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	                
	                NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
	                Notification notification = new Notification(R.drawable.statusbar_paper, 
	                		String.format(getString(R.string.download_issue_complete), item.getTitle()),
	                		System.currentTimeMillis());
	                notification.setLatestEventInfo(ctx, getString(R.string.app_name), 
	                		String.format(getString(R.string.download_issue_complete), item.getTitle()), 
	                		contentIntent);
	                
	                nm.notify(NOTIFICATION_DOWNLOADED_ID, notification);
				}
				
				// dead clients are removed in place, so the index only advances on success
				synchronized (mClients) {
				int i = 0;
				while (i < mClients.size()) {
					final Messenger messenger = mClients.get(i);
					try {
						// The id is cast to int to fit arg1, and progress travels in arg2. Once
						// the item is ready, a complete message follows as well.
						messenger.send(Message.obtain(null, MSG_DOWNLOAD_PROGRESS, (int) item.getId(), progress));
						if (item.isReady())
							messenger.send(Message.obtain(null, MSG_DOWNLOAD_COMPLETE, (int) item.getId(), 0));
						i++;
					} catch (RemoteException e) {
						mClients.remove(i);
					}
				}
				}

			}
		});
		item.setOnSizeCalculatedListener(new MyLibraryItem.OnSizeCalculatedListener() {
			@Override
			public void onSizeCalculated(int size) {
				synchronized (mClients) {
				int i = 0;
				while (i < mClients.size()) {
					final Messenger messenger = mClients.get(i);
					try {
						messenger.send(Message.obtain(null, MSG_SIZE_CALCULATED, (int) item.getId(), size));
						i++;
					} catch (RemoteException e) {
						mClients.remove(i);
					}
				}
				}
			}
		});
		mThreads.execute(new Runnable() {
			@Override
			public void run() {
				// Background priority keeps download threads from competing with the UI thread.
				android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
				item.download(charge);
			}
		});
    }
    
	/**
	 * Runs on the thread that created the service. Every case except the client list changes only
	 * starts work or reschedules.
	 */
	private class IncomingHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_REGISTER_CLIENT:
				synchronized (mClients) {
					// Duplicates are allowed, so a client that registers twice gets each message
					// twice until it unregisters twice.
					mClients.add(msg.replyTo);
				}
				break;
			case MSG_UNREGISTER_CLIENT:
				synchronized (mClients) {
					mClients.remove(msg.replyTo);
				}
				break;
			case MSG_START_DOWNLOADING:
				// Client start requests always pass charge false.
				startDownloading(msg.arg1, false);
				break;
			case MSG_STOP_DOWNLOADING:
				stopDownloading(msg.arg1);
				break;
			case MSG_CHECK_DELIVERY_QUEUE:
				// Only re-reads the auto-delivery setting to start or stop the 15-minute loop. It
				// doesn't run a check now.
				initPeriodicChanges();
				break;
			default:
				super.handleMessage(msg);
			}
		}
	}
}
