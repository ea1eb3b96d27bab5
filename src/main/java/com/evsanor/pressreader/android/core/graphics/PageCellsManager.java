/*
 * Splits a page into a grid of fixed-size tiles and supplies each tile's bitmap on demand. Tile
 * images come from the zoom zip, read through BufferedRC4InputStream when Util.retrievePassword
 * returns a password. A background pass started in the constructor copies them into per-issue
 * cache files. Decoding runs on one static single-thread executor, trying the cache file before
 * the zip, and the listener is notified through HandlerHolder's handler when a tile arrives.
 * VisibleBitmapsCollection turns a scaled viewport into the range of tiles to draw. recycle() sets
 * a flag that the background tasks check, so they stop or drop their results.
 */
package com.evsanor.pressreader.android.core.graphics;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.core.HandlerHolder;
import com.evsanor.pressreader.android.core.layout.Page;
import com.evsanor.pressreader.android.core.utils.cipher.BufferedRC4InputStream;
import com.evsanor.pressreader.android.core.utils.cipher.Util;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class PageCellsManager {
	/**
	 * Buffer size for the streams that read cache files and zip entries.
	 */
	private static final int BUFFER_SIZE = 1024 * 64;

	private static Bitmap.Config PREFFERED_CONFIG;
	static {
		// API levels 11 and 12 decode tiles as ARGB_4444; every other level uses RGB_565.
		if (Build.VERSION.SDK_INT > 10 && Build.VERSION.SDK_INT < 13) {
			PREFFERED_CONFIG = Bitmap.Config.ARGB_4444;
		} else {
			PREFFERED_CONFIG = Bitmap.Config.RGB_565;
		}
	}

	/**
	 * Tile size in page pixels, fixed per manager by the constructor.
	 */
	private final int PAGE_CELL_WIDTH;
	private final int PAGE_CELL_HEIGHT;

	private final int mRows;
	private final int mColumns;
	/**
	 * Indexed [row][column]; row i covers page y from i*PAGE_CELL_HEIGHT, and the last row and
	 * column may be narrower.
	 */
	private final PageCell[][] mCells;
	private final Page mPage;
	private final File mCacheDir;
	/**
	 * Stays null if the zip cannot be opened, and recycle() sets it back to null; the zip readers
	 * then return null.
	 */
	private ZipFile mZipFile;
	/**
	 * Shared by all cells of this manager and resolved lazily by the first cell lookup that finds
	 * a "_fg" or plain file. After that, every cell uses the same naming.
	 */
	private BitmapTypes mBitmapsType;

	private enum BitmapTypes {
		UNKNOWN, FOREGROUND, BACKGROUND
	}

	/**
	 * Read by the executor and thread-pool tasks so work started before recycle() ends early or
	 * frees what it decoded.
	 */
	private boolean isRecycled;
	private OnBitmapLoadedListener m_OnBitmapLoadedListener;

	public PageCellsManager(Page page) {
		// Tiles are 128 pixels square when the current catalog item has a PDF, otherwise 200.
		if (GApp.sInstance.getMyLibraryCatalog().getCurrent().hasPdf()) {
			PAGE_CELL_WIDTH = 128;
			PAGE_CELL_HEIGHT = 128;
		} else {
			PAGE_CELL_WIDTH = 200;
			PAGE_CELL_HEIGHT = 200;
		}

		mPage = page;
		mCacheDir = page.getIssue().getCacheDir();
		try {
			mZipFile = new ZipFile(GApp.sInstance.getMyLibraryCatalog().getCurrent().getZoomsFile());
		} catch (Exception e) {
			e.printStackTrace();
		}
		mBitmapsType = BitmapTypes.UNKNOWN;
		int w = page.getRect().width;
		int h = page.getRect().height;
		// Example with 200-pixel tiles on a 500x300 page: columns = ceil(2.5) = 3 and rows =
		// ceil(1.5) = 2.
		mRows = (int) Math.ceil((float) h / PAGE_CELL_HEIGHT);
		mColumns = (int) Math.ceil((float) w / PAGE_CELL_WIDTH);
		mCells = new PageCell[mRows][mColumns];

		for (int i = 0; i < mRows; i++) {
			for (int j = 0; j < mColumns; j++) {
				Rect r = new Rect(PAGE_CELL_WIDTH * j, PAGE_CELL_HEIGHT * i, PAGE_CELL_WIDTH * (j + 1), PAGE_CELL_HEIGHT * (i + 1));
				// Clips edge tiles to the page, so in the example above the last column ends at
				// 500 rather than 600 and the last row at 300 rather than 400.
				if (r.right > w) {
					r.right = w;
				}
				if (r.bottom > h) {
					r.bottom = h;
				}
				mCells[i][j] = new PageCell(r);
			}
		}
		// Starts the background copy of all tiles into the cache as soon as the grid exists.
		putBitmapsIntoCache();
	}

	public VisibleBitmapsCollection getVisiblePageCells(RectF viewportRect, float scale) {
		return new VisibleBitmapsCollection(viewportRect, scale);
	}

	/**
	 * Row range [mRow0, mRow1) and column range [mCol0, mCol1) of tiles that overlap the viewport,
	 * which is given in scaled coordinates.
	 */
	public class VisibleBitmapsCollection implements Iterable<PageCell> {
		private int mRow0, mRow1;
		private int mCol0, mCol1;

		private int mCurrentRow, mCurrentColumn;

		public VisibleBitmapsCollection(RectF viewportRect, float scale) {
			// Dividing by the scale maps the viewport back to page pixels. For example, top 300 at
			// scale 1.5 with 200-pixel tiles gives 300/200/1.5 = 1, so drawing starts at row 1.
			mRow0 = (int) Math.floor((viewportRect.top / PAGE_CELL_HEIGHT / scale));
			if (mRow0 > mRows) {
				mRow0 = mRows;
			}
			if (mRow0 < 0) {
				mRow0 = 0;
			}

			// Ceiling includes a partly visible last row: bottom 900 at scale 1.5 gives exactly 3,
			// so rows 1 and 2 are drawn.
			mRow1 = (int) Math.ceil((viewportRect.bottom / PAGE_CELL_HEIGHT / scale));
			if (mRow1 > mRows) {
				mRow1 = mRows;
			}
			if (mRow1 < 1)
				mRow0 = 0;

			mCol0 = (int) Math.floor((viewportRect.left / PAGE_CELL_WIDTH / scale));
			if (mCol0 < 0) {
				mCol0 = 0;
			}
			if (mCol0 > mColumns) {
				mCol1 = mColumns;
			}

			mCol1 = (int) Math.ceil((viewportRect.right / PAGE_CELL_WIDTH / scale));
			if (mCol1 > mColumns) {
				mCol1 = mColumns;
			}
			if (mCol1 < 0) {
				mCol1 = 0;
			}

			// The cursor lives in the collection, not in the iterator, so a collection can be
			// walked only once; a second iterator() call resumes where the first stopped.
			mCurrentRow = mRow0;
			mCurrentColumn = mCol0;
		}

		public Iterator<PageCell> iterator() {
			return new Iterator<PageCell>() {

				public boolean hasNext() {
					// An empty row or column range makes this false at once, so nothing is
					// returned.
					return (mCurrentRow < mRow1 && mCurrentColumn < mCol1);
				}

				public PageCell next() {
					PageCell result = mCells[mCurrentRow][mCurrentColumn];
					mCurrentColumn++;
					// Walks row by row: after the last visible column it wraps back to mCol0 on
					// the next row.
					if (mCurrentColumn == mCol1) {
						mCurrentColumn = mCol0;
						mCurrentRow++;
					}
					return result;
				}

				public void remove() {
					throw new UnsupportedOperationException();
				}

			};
		}

	}

	public class PageCell {
		public boolean mLoading;
		public Bitmap mBitmap;

		private final Rect mRect;
		private final String mFileNamePrefix;

		public PageCell(final Rect rect) {
			mRect = rect;
			// Builds the entry and cache name stem from the page number and the clipped rect. Page
			// 3 with rect (128,0,256,128) gives "p3_l128_t0_r256_b128".
			mFileNamePrefix = "p" + mPage.getNumber() + "_l" + rect.left + "_t" + rect.top + "_r" + rect.right + "_b" + rect.bottom;
		}

		public Rect getRect() {
			return mRect;
		}

		/**
		 * Never blocks: it returns null while the tile is still loading and starts a load if
		 * needed. The listener later signals that a new call will find the bitmap.
		 */
		public Bitmap getBitmap() {
			if (mBitmap == null) {
				loadBitmap();
			}
			return mBitmap;
		}

		private void recycle() {
			if (mBitmap != null) {
				mBitmap.recycle();
				mBitmap = null;
			}
		}

		private void loadBitmap() {
			// mLoading prevents a second task from being queued for a tile that is already
			// pending.
			if (!mLoading && mBitmap == null) {
				mLoading = true;
				mBackgroundThreadService.submit(new Runnable() {

					public void run() {
						// Skips the decode if the manager was released while this task was still
						// waiting in the queue.
						if (isRecycled) {
							return;
						}

						Bitmap bmp = null;
						try {
							bmp = loadBitmapFromCache();
							if (bmp == null) {
								bmp = loadBitmapFromZipFile();
							}
						} catch (OutOfMemoryError e) {
							e.printStackTrace();
						}

						// If the manager was released during decoding, the new bitmap is freed
						// rather than stored. mLoading is left set, so no further load is queued.
						if (isRecycled) {
							if (bmp != null) {
								bmp.recycle();
							}
							return;
						}

						// Cleared even when decoding failed, so a later getBitmap() can try again.
						mLoading = false;
						if (bmp != null) {
							mBitmap = bmp;
							// The notification is posted to HandlerHolder's handler, and it is
							// dropped if the manager has been released in the meantime.
							HandlerHolder.getHandler().post(new Runnable() {

								public void run() {
									if (m_OnBitmapLoadedListener != null && !isRecycled) {
										m_OnBitmapLoadedListener.onBitmapLoaded();
									}
								}
							});
						}
					}
				});
			}
		}

		/**
		 * Returns null when the type is still unresolved and no cache file exists yet, or when
		 * decoding fails.
		 */
		private Bitmap loadBitmapFromCache() {
			Bitmap bmp = null;

			File file = getCacheFile();
			if (file != null && file.exists()) {
				BufferedInputStream istream = null;

				try {
					istream = new BufferedInputStream(new FileInputStream(file), BUFFER_SIZE);

					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inPreferredConfig = PREFFERED_CONFIG;

					bmp = BitmapFactory.decodeStream(istream, null, options);
				} catch (OutOfMemoryError e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (istream != null) {
						try {
							istream.close();
						} catch (IOException e) {
						}
					}
				}
			}

			return bmp;
		}

		private Bitmap loadBitmapFromZipFile() {
			Bitmap bmp = null;

			if (mZipFile != null) {
				// A null password means entries are stored as plain images and can be decoded
				// straight from the stream.
				byte[] password = Util.retrievePassword(mZipFile);
				BufferedInputStream istream = null;
				ByteArrayOutputStream ostream = null;
				try {
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inPreferredConfig = PREFFERED_CONFIG;

					if (password == null) {
						istream = new BufferedInputStream(getZipEntryInputStream(mZipFile), BUFFER_SIZE);
						bmp = BitmapFactory.decodeStream(istream, null, options);
					} else {
						istream = new BufferedRC4InputStream(getZipEntryInputStream(mZipFile), BUFFER_SIZE, password);

						// Encrypted entries are fully decrypted into memory before decoding
						byte[] buffer = new byte[1024 * 8];
						ostream = new ByteArrayOutputStream(buffer.length);

						int bytesRead = 0;
						while ((bytesRead = istream.read(buffer)) > 0) {
							ostream.write(buffer, 0, bytesRead);
						}

						bmp = BitmapFactory.decodeByteArray(ostream.toByteArray(), 0, ostream.size(), options);
					}
				} catch (OutOfMemoryError e) {
					e.printStackTrace();
					// When memory runs out, every tile bitmap of this manager is freed on the
					// handler thread. They reload on demand later.
					HandlerHolder.getHandler().post(new Runnable() {

						public void run() {
							recycleBitmaps();
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (ostream != null) {
						try {
							ostream.close();
						} catch (IOException e) {
						}
					}
					if (istream != null) {
						try {
							istream.close();
						} catch (IOException e) {
						}
					}
				}
			}

			return bmp;
		}

		/**
		 * Copies this tile's bytes, after decryption when a password is set, into its cache file.
		 * It does nothing if that file already exists.
		 */
		private void putBitmapIntoCache() {
			File file = getCacheFile();
			if (file != null && file.exists()) {
				return;
			}

			InputStream is = null;
			OutputStream os = null;
			byte[] password = Util.retrievePassword(mZipFile);

			try {
				if (password == null) {
					is = new BufferedInputStream(getZipEntryInputStream(mZipFile), BUFFER_SIZE);
				} else {
					is = new BufferedRC4InputStream(getZipEntryInputStream(mZipFile), BUFFER_SIZE, password);
				}

				// Opening the zip entry may have resolved the bitmap type, so the cache file can be found now
				if (file == null) {
					file = getCacheFile();
				}
				// Writing to a ".tmp" file and renaming it afterwards keeps a half-written file
				// from being seen under the final name. That name is the one that
				// loadBitmapFromCache and the exists check use.
				File tmpFile = new File(file.getPath() + ".tmp");
				os = new FileOutputStream(tmpFile);

				byte[] buffer = new byte[1024 * 8];

				int bytesRead = 0;
				while ((bytesRead = is.read(buffer)) > 0) {
					os.write(buffer, 0, bytesRead);
				}
				os.close();
				os = null;
				tmpFile.renameTo(file);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (os != null) {
					try {
						os.close();
					} catch (IOException e) {
					}
				}
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
					}
				}
			}
		}

		private InputStream getZipEntryInputStream(final ZipFile zipFile) {
			InputStream is = null;
			if (zipFile != null) {
				ZipEntry entry = null;

				// With the type known, only one name is tried. Otherwise "_fg.png" is tried before
				// ".png", and whichever is found fixes the type for all cells.
				switch (mBitmapsType) {
				case FOREGROUND:
					entry = zipFile.getEntry(mFileNamePrefix + "_fg.png");
					break;
				case BACKGROUND:
					entry = zipFile.getEntry(mFileNamePrefix + ".png");
					break;
				default:
					entry = zipFile.getEntry(mFileNamePrefix + "_fg.png");
					if (entry != null) {
						mBitmapsType = BitmapTypes.FOREGROUND;
					} else {
						entry = zipFile.getEntry(mFileNamePrefix + ".png");
						if (entry != null) {
							mBitmapsType = BitmapTypes.BACKGROUND;
						}
					}
					break;
				}

				if (entry != null) {
					try {
						is = zipFile.getInputStream(entry);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			return is;
		}

		/**
		 * Cache names are the issue id plus the stem, with "_fg" for foreground tiles. With an
		 * unresolved type, it returns null unless one of the two files already exists, and a hit
		 * resolves the type.
		 */
		private File getCacheFile() {
			File file = null;

			switch (mBitmapsType) {
			case FOREGROUND:
				file = new File(mCacheDir, mPage.getIssue().getId() + mFileNamePrefix + "_fg");
				break;
			case BACKGROUND:
				file = new File(mCacheDir, mPage.getIssue().getId() + mFileNamePrefix);
				break;
			default:
				file = new File(mCacheDir, mPage.getIssue().getId() + mFileNamePrefix + "_fg");
				if (file.exists()) {
					mBitmapsType = BitmapTypes.FOREGROUND;
				} else {
					file = new File(mCacheDir, mPage.getIssue().getId() + mFileNamePrefix);
					if (file.exists()) {
						mBitmapsType = BitmapTypes.BACKGROUND;
					} else {
						file = null;
					}
				}
				break;
			}

			return file;
		}
	}

	public void setOnBitmapLoadedListener(OnBitmapLoadedListener listener) {
		m_OnBitmapLoadedListener = listener;
	}

	public void recycle() {
		// The flag is set before anything is freed, so queued tasks see it and stop.
		isRecycled = true;

		m_OnBitmapLoadedListener = null;

		for (int i = 0; i < mRows; i++) {
			for (int j = 0; j < mColumns; j++) {
				mCells[i][j].recycle();
			}
		}

		// Closing the zip makes any later zip read return null, because the readers check for a
		// null zip.
		if (mZipFile != null) {
			try {
				mZipFile.close();
			} catch (IOException e) {
			}
			mZipFile = null;
		}
	}

	/**
	 * Frees only the bitmaps; the zip and listener are kept, so tiles decode again when next
	 * requested.
	 */
	public void recycleBitmaps() {
		for (int i = 0; i < mRows; i++) {
			for (int j = 0; j < mColumns; j++) {
				mCells[i][j].recycle();
			}
		}
	}

	public static interface OnBitmapLoadedListener {
		public void onBitmapLoaded();
	}

	/**
	 * Runs on the app thread pool and visits cells row by row. The flag is checked around each
	 * cell, so recycle() stops the pass between tiles.
	 */
	private void putBitmapsIntoCache() {
		GApp.sInstance.getThreadPool().execute(new Runnable() {
			@Override
			public void run() {
				try {
					for (int i = 0; i < mRows; i++) {
						for (int j = 0; j < mColumns; j++) {
							if (isRecycled) {
								return;
							}
							mCells[i][j].putBitmapIntoCache();
							if (isRecycled) {
								return;
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Static, so tile decodes from all managers share one worker and run one at a time.
	 */
	private static final ExecutorService mBackgroundThreadService = Executors.newSingleThreadExecutor();
}
