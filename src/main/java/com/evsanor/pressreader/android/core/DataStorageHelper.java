/*
 * Decides where the app keeps its data and cache directories and cleans them up. A broadcast
 * receiver registered by create() keeps two static flags in step with the external storage mount
 * state and notifies the registered listeners. getStorageDir reads those flags together with the
 * user settings to choose between external and internal storage, so the flags only mean something
 * after create() has run. File moves, deletes and the removal of stale cache files are done here,
 * some of them on the app thread pool.
 */
package com.evsanor.pressreader.android.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.core.configuration.GeneralInfo;
import com.evsanor.pressreader.android.core.utils.FileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class DataStorageHelper {

	private static final int BUFFER_LENGTH = 32768; // 32KB
	private static final String NOOK_DATA_DIR_NAME = "media";
	/**
	 * 1000*60*60*24*7 = 604,800,000 ms, which is seven days and still fits in an int.
	 */
	private static final long CACHE_MAX_TIME = 1000*60*60*24*7;
	
	private static final String[] NOOK_COLOR = { "NookColor", "NOOKColor", "LogicPD Zoom2" };
	public static final String DATA_DIR_NAME = GApp.sInstance.getAppConfiguration().getDatabaseName();

	private static boolean mExternalStorageAvailable = false;
	private static boolean mExternalStorageWriteable = false;
	private static BroadcastReceiver mExternalStorageReceiver;
	/**
	 * Keyed by holder, so registering again with the same holder replaces that holder's earlier
	 * listener.
	 */
	private static final Map<Object, OnExternalStorageStateChangedListener> mOnExternalStorageStateChangedListeners = new HashMap<Object, OnExternalStorageStateChangedListener>();

	public interface OnExternalStorageStateChangedListener {
		void onExternalStorageStateChanged(boolean isAvaliable,
				boolean isWriteable);
	}

	public static boolean isExternalStorageAvailable() {
		return mExternalStorageAvailable;
	}

	public static boolean isExternalStorageWriteable() {
		return mExternalStorageWriteable;
	}

	public static void addOnExternalStorageStateChangedListener(
			Object holder, OnExternalStorageStateChangedListener listener) {
		mOnExternalStorageStateChangedListeners.put(holder, listener);
	}

	public static void removeOnExternalStorageStateChangedListener(Object holder) {
		mOnExternalStorageStateChangedListeners.remove(holder);
	}

	public static void create() {
		startWatchingExternalStorage();
	}

	public static void clearAll(){
        GeneralInfo.initDeviceId();
        GeneralInfo.resetDeviceId(GApp.sInstance);
		GApp.sInstance.getUserSettings().clear();
	}

	private static void startWatchingExternalStorage() {
		mExternalStorageReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
                updateExternalStorageState();
			}
		};
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
		filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		// Mount and unmount broadcasts carry a file URI, and without this data scheme the filter
		// would not match them.
		filter.addDataScheme("file");
		GApp.sInstance.registerReceiver(mExternalStorageReceiver, filter);
		// Reads the state once right away, so the flags are correct before the first broadcast
		// arrives.
		updateExternalStorageState();
	}

	public static void stopWatchingExternalStorage() {
		GApp.sInstance.unregisterReceiver(mExternalStorageReceiver);
	}

	private static void updateExternalStorageState() {
		String state = Environment.getExternalStorageState();
		// Mounted means readable and writable. Read-only mounted means readable only. Every other
		// state clears both flags.
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			mExternalStorageWriteable = true;
			mExternalStorageAvailable = true;
		} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			mExternalStorageAvailable = true;
			mExternalStorageWriteable = false;
		} else {
			mExternalStorageWriteable = false;
			mExternalStorageAvailable = false;
		}
		// Every non-null listener is called on each update, even when the state has not changed.
		for (OnExternalStorageStateChangedListener listener : mOnExternalStorageStateChangedListeners.values()) {
			if (listener != null) {
				listener.onExternalStorageStateChanged(
						mExternalStorageAvailable, mExternalStorageWriteable);
			}
		}
	}

	private static boolean isNookColor() {
		// Compared against the device model name. These models keep their data in a media folder
		// under the system root instead of the app files directory.
		return Arrays.asList(NOOK_COLOR).contains(Build.MODEL);
		
	}
	public static File getInternalDir() {
		if (isNookColor()) {
			return new File(Environment.getRootDirectory(), NOOK_DATA_DIR_NAME);
		} else {
			return GApp.sInstance.getFilesDir();
		}
	}

	public static File getStorageDir(boolean writeable) {
		return getStorageDir(writeable, true);
	}

	public static void cleanupOldStorageDir() {
		File path = Environment.getExternalStorageDirectory();
		if (path != null) {
			// The legacy location is the data folder at the root of external storage. It is
			// deleted on the thread pool, so this method returns before the deletion finishes.
			final File fPath = new File(path, DATA_DIR_NAME);
			if (fPath.exists()) {
				GApp.sInstance.getThreadPool()
						.execute(new Runnable() {
                            @Override
                            public void run() {
                                FileUtil.deleteDirectory(fPath);
                            }
                        });
			}
		}
	}

	public static File getStorageDir(boolean writeable, boolean checkCurrentStorages) {

		// The legacy root folder is only considered when the caller asks for the current storages
		// to be checked and the user settings request it.
		boolean checkOldFolder = checkCurrentStorages && GApp.sInstance.getUserSettings().isCheckOldDataDir();

		File dataDir = null;
		// External storage is chosen when it can serve the requested access, or when the settings
		// say internal storage is unavailable. In that last case external is used even if it is
		// unmounted.
		if((writeable && mExternalStorageWriteable) ||
				(!writeable && mExternalStorageAvailable) ||
				!GApp.sInstance.getUserSettings().isInternalStorageAvailable()) {
			dataDir = Environment.getExternalStorageDirectory();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
				// On API 8 and above the app-specific external files directory is preferred. The
				// exception is when the old check is on and the legacy root folder already exists,
				// in which case the external root is kept.
				if (checkOldFolder) {
					if (!new File(dataDir, DATA_DIR_NAME).exists()) {
						dataDir = GApp.sInstance.getExternalFilesDir(null);
					}
				} else {
					dataDir = GApp.sInstance.getExternalFilesDir(null);
				}
			}
	
			// getExternalFilesDir can return null, for example when storage is not ready, so the
			// external root is used instead.
			if (dataDir == null) {
				dataDir = Environment.getExternalStorageDirectory();
			}
		} else {
			dataDir = getInternalDir();
		}
		// Every branch appends the database-name folder, so the result is never the bare storage
		// root.
		return new File(dataDir, DATA_DIR_NAME);
	}

	public static File getDataDir(boolean writeable) {
		File dataDir = getStorageDir(writeable);
		// The directory is created only for writable requests. Read-only callers may receive a
		// path that does not exist.
		if(dataDir != null && writeable && !dataDir.exists())
			dataDir.mkdirs();
		return dataDir;
	}
	
	public static File getCacheDir(String name) {
		File dataDir;
		// A null or empty name returns the base cache directory itself. Any other name gets a
		// subfolder, which is created if missing.
		if (name != null && name.length() != 0) {
			dataDir = new File(getCacheDir(), name);
			dataDir.mkdirs();
		}
		else {
			dataDir = getCacheDir();
		}
		return dataDir;
	}
	
    private static File getCacheDir() {
        File res = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            res = GApp.sInstance.getExternalCacheDir();
            // The external cache is used only if it exists. Otherwise the internal app cache is
            // returned.
            if (res != null && res.exists()) {
                return res;
            }
        }

        return GApp.sInstance.getCacheDir();
    }

	
	public static File getInternalDataDir() {
		return new File(getInternalDir(), DATA_DIR_NAME);
	}

	public static boolean isInternalContentAvailable() {
		if (GApp.sInstance.getUserSettings().isInternalStorageAvailable()) {
			File dir = getInternalDataDir();
			if (dir != null && dir.exists()) {
				// Content counts as available only when the setting allows internal storage and
				// the folder holds at least one entry.
				return dir.list().length > 0;
			}
		}
		return false;
	}

	public static long getAvailableSpace(File dataDir) {
		long availableSpace = 0;
		if (dataDir.exists()) {
			StatFs stat = new StatFs(dataDir.getPath());
			// The result is in whole megabytes, rounded down. For example, 1000 blocks of 4096
			// bytes gives 4,096,000 / 1,048,576 = 3.
			availableSpace = ((long)stat.getAvailableBlocks() * (long)stat.getBlockSize())/(1024L*1024L);
		}
		return availableSpace;
	}

	public static boolean moveData(File what, File where) {
		boolean result = false;
		if (what.exists()) {
			// Directories are moved by recursing into each entry, and the children's return values
			// are not combined into this result.
			if (what.isDirectory()) {
				if (!where.exists()) {
					where.mkdir();
				}
				for (String file : what.list()) {
					moveData(new File(what, file), new File(where, file));
				}
			} else {
				InputStream input = null;
				OutputStream output = null;
				try {
					input = new FileInputStream(what);
					output = new FileOutputStream(where);

					byte[] buf = new byte[BUFFER_LENGTH];
					int readed = 0;
					while ((readed = input.read(buf)) > 0) {
						output.write(buf, 0, readed);
					}
				} catch (IOException e) {
					// Returning inside the try still runs the finally block, so both streams get
					// closed.
					e.printStackTrace();
					// copy failed: keep the source file
					return false;
				} finally {
					if (input != null) {
						try {
							input.close();
						} catch (IOException e) {
						}
					}
					if (output != null) {
						try {
							output.close();
						} catch (IOException e) {
						}
					}
				}
			}
			// For a directory this delete only takes effect once its contents are gone. The method
			// returns true whenever the source existed and no copy of this file threw an
			// exception.
			what.delete();
			result = true;
		}
		return result;
	}

	public static void clearData(File what) {
		// Deletes depth first, so each directory is empty by the time its own delete runs.
		if (what.isDirectory()) {
			for (String file : what.list()) {
				clearData(new File(what, file));
			}
		}
		what.delete();
	}

	public static void clearCache() {
		GApp.sInstance.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                File path = getCacheDir();
				File[] files = path.listFiles();
				if (files != null) {
					for (File file : files) {
						// Top-level files in the cache are deleted regardless of age. Only
						// subdirectory contents are kept to the seven-day limit.
						if (file.isFile()) {
							file.delete();
						}
					}
				}
                // This pass can also delete the cache root itself if nothing is left in it.
                cleanupDirectory(path);
            }
        });
	}

    private static void cleanupDirectory(File path) {
        if (path != null && path.exists()) {
            if (path.isFile()) {
                deleteOldCacheFile(path);
            } else {
                File[] files = path.listFiles();
                if (files != null && files.length > 0) {
                    for (File f : files) {
                        if (f.isDirectory()) {
                            cleanupDirectory(f);
                        } else {
                            deleteOldCacheFile(f);
                        }
                    }
                }
            }

            // Checked after the recursion, so a directory emptied by the pass above is removed in
            // the same run.
            if (path.exists() && path.isDirectory()) {
                File[] files = path.listFiles();
                if (files == null || files.length == 0) {
                    path.delete();
                }
            }
        }
    }

    private static void deleteOldCacheFile(File file)
    {
        if (file.isFile() &&
                Math.abs(System.currentTimeMillis()-file.lastModified()) > CACHE_MAX_TIME) {
            file.delete();
        }
    }
}
