/*
 * Binds to DownloadService and hides its Messenger protocol from callers. On connection it
 * registers its own Messenger, so the service's progress, completion and size messages reach
 * IncomingHandler, which hands them to whichever optional listeners are set. Commands go through
 * the service Messenger: start requests and periodic-check requests retry every second until a
 * connection exists, while a stop request is dropped if not yet connected. Call bindService before
 * the commands, and unbindService to unregister and release the binding.
 */
package com.evsanor.pressreader.android.core.downloading;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.evsanor.pressreader.android.GApp;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

public class DownloadServiceHelper {
	
	private static final String TAG = DownloadServiceHelper.class.getSimpleName();
	public interface OnServiceConnectedListener {
		void onServiceConnected(ComponentName componentName, IBinder iBinder);
	}
	public interface OnDownloadProgressListener {
		void onDownloadProgress(long id, int progress);
	}
	public interface OnDownloadCompleteListener {
		void onDownloadCopmlete(long id);
	}
	public interface OnSizeCalculatedListener {
		void onSizeCalculated(long id, int size);
	}
	private final Context mContext;
	private Messenger mService = null;
	private boolean mIsBound = false;
	private final Messenger mMessenger = new Messenger(new IncomingHandler());
	/**
	 * Created during field initialization, after mMessenger. It reads the other fields only when
	 * the system invokes its callbacks.
	 */
	private final ServiceConnection mConnection = initServiceConntection();
	private OnDownloadProgressListener mOnDownloadProgressListener;
	private OnDownloadCompleteListener mOnDownloadCompleteListener;
	private OnSizeCalculatedListener mOnSizeCalculatedListener;
	private OnServiceConnectedListener mServiceConnectedListener;
	
	public void setOnDownloadProgressListener(OnDownloadProgressListener listener) {
		mOnDownloadProgressListener = listener;
	}
	
	public void removeOnDownloadProgressListener() {
		mOnDownloadProgressListener = null;
	}
	
	public void setOnSizeCalculatedListener(OnSizeCalculatedListener l) {
		mOnSizeCalculatedListener = l;
	}
	
	public void removeOnSizeCalculatedListener() {
		mOnSizeCalculatedListener = null;
	}
	
	public void setOnDownloadCompleteListener(OnDownloadCompleteListener listener) {
		mOnDownloadCompleteListener = listener;
	}
	
	public void removeOnDownloadCompleteListener() {
		mOnDownloadCompleteListener = null;
	}
	
	public void setServiceConnectedListener(OnServiceConnectedListener l) {
		mServiceConnectedListener = l;
	}
	
	private class IncomingHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Ids arrive as int in arg1 and are widened to long. Ids above the int range were
			// already cut off on the sending side.
			case DownloadService.MSG_DOWNLOAD_PROGRESS:
				if (mOnDownloadProgressListener != null)
					mOnDownloadProgressListener.onDownloadProgress(msg.arg1, msg.arg2);
				break;
			case DownloadService.MSG_DOWNLOAD_COMPLETE:
				if (mOnDownloadCompleteListener != null)
					mOnDownloadCompleteListener.onDownloadCopmlete(msg.arg1);
				break;
			case DownloadService.MSG_SIZE_CALCULATED:
				if (mOnSizeCalculatedListener != null)
					mOnSizeCalculatedListener.onSizeCalculated(msg.arg1, msg.arg2);
				break;
			default:
				super.handleMessage(msg);
			}
		}
	}
	
	public DownloadServiceHelper(Context context) {
		mContext = context;
	}
	
	private ServiceConnection initServiceConntection() {
		return new ServiceConnection() {
			
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				// Registration happens here. The connected listener runs in the finally block, so
				// it fires even when registration throws.
				mService = new Messenger(service);
				
				try {
					final Message message = Message.obtain(null, DownloadService.MSG_REGISTER_CLIENT);
					message.replyTo = mMessenger;
					mService.send(message);
				} catch (RemoteException e) {
					e.printStackTrace();
				} finally {
					if (mServiceConnectedListener != null)
						mServiceConnectedListener.onServiceConnected(name, service);
				}
			}
			
			@Override
			public void onServiceDisconnected(ComponentName name) {
				// With mService null, start requests go back to retrying until the system
				// reconnects and onServiceConnected registers again.
				mService = null;
			}
		};
	}
	
	public void bindService() {
		// BIND_AUTO_CREATE creates the service if needed, and its onCreate starts downloading at
		// once. mIsBound records whether binding succeeded.
		mIsBound = mContext.bindService(new Intent(mContext, 
				DownloadService.class), mConnection, Context.BIND_AUTO_CREATE);
	}
	
	/**
	 * Unregisters while still bound, then unbinds. Does nothing if binding never succeeded.
	 */
	public void unbindService() {
		if (mIsBound) {
			if (mService != null) {
				try {
					final Message message = Message.obtain(null, DownloadService.MSG_UNREGISTER_CLIENT);
					message.replyTo = mMessenger;
					mService.send(message);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
			mContext.unbindService(mConnection);
			mIsBound = false;
		}
	}
	
	public void startDownloading() {
		startDownloading(-1);
	}
	
	/**
	 * -1 means all items that are not ready. The id is cast to int for arg1. Until connected, each
	 * attempt schedules a retry on a new Timer after 1 s, repeating without limit.
	 */
	public void startDownloading(final long id) {
		if (mService == null) {
			new Timer().schedule(new TimerTask() {
				@Override
				public void run() {
					startDownloading(id);
				}
			}, 1000);
		} else {
			try {
				mService.send(Message.obtain(null, DownloadService.MSG_START_DOWNLOADING, (int) id, 0));
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Without a connection the request is silently dropped, unlike startDownloading.
	 */
	public void stopDownloading(long id) {
		if (mService != null) {
			try {
				mService.send(Message.obtain(null, DownloadService.MSG_STOP_DOWNLOADING, (int) id, 0));
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Retries every second on the app's shared pool until connected, then asks the service to
	 * re-read the auto-delivery setting.
	 */
	public void startStopPeriodicChecking() {
		if (mService == null) {
			GApp.sInstance.getThreadPool().schedule(new Runnable() {
				@Override
				public void run() {
					startStopPeriodicChecking();
				}
			}, 1, TimeUnit.SECONDS);
		} else {
			try {
				mService.send(Message.obtain(null, DownloadService.MSG_CHECK_DELIVERY_QUEUE));
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}
}
