/*
 * Turns page images stored in a pages zip archive, or a rendered PdfDocument page, into Android
 * bitmaps. Entries are looked up by page number in a fixed order (pN.jpg, pN.png, pN_bg.jpg), with
 * an optional pN_fg.png overlay. Each entry is decoded straight from the zip, or, when
 * Util.retrievePassword returns a password, read fully through BufferedRC4InputStream into memory
 * first. Thumbnails go through a file cache: a cached file is reused, otherwise the page is
 * rendered or composed, scaled and written back as JPEG. Failures are printed and surface as null
 * results.
 */
package com.evsanor.pressreader.android.core.graphics;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Build;

import com.evsanor.pressreader.android.core.DataStorageHelper;
import com.evsanor.pressreader.android.core.layout.Page;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;
import com.evsanor.pressreader.android.core.utils.cipher.BufferedRC4InputStream;
import com.evsanor.pressreader.android.core.utils.cipher.Util;

import ep.odyssey.PdfDocument;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class PageBitmapLoader {
	/**
	 * Config for PNG entries and the foreground overlay, fixed once by the static block from the
	 * running SDK level.
	 */
	private static Bitmap.Config PREFFERED_CONFIG_PNG;
	private final static int BUFFER_SIZE = 64 * 1024;
	
	static {
		// Only SDK levels 11 and 12 decode PNG pages as ARGB_4444; every other level uses RGB_565,
		// the same config as JPEG pages.
		if (Build.VERSION.SDK_INT > 10 && Build.VERSION.SDK_INT < 13) { // 3.0 and 3.1
			PREFFERED_CONFIG_PNG = Bitmap.Config.ARGB_4444;
		} else {
			PREFFERED_CONFIG_PNG = Bitmap.Config.RGB_565;
		}
	}
	
	/**
	 * In loadThumbnailBitmap, load false means nothing is returned and only the cache is filled,
	 * and a non-null pdfDocument makes PDF rendering the first source.
	 */
	public static class ThumbnailParams {
		public boolean useCache = true;
		public boolean useHighQualityScale;
		public boolean load;
		public BitmapFactory.Options options;
		public PdfDocument pdfDocument;
		
		public ThumbnailParams() {
			options = new BitmapFactory.Options();
			options.inPreferredConfig = Bitmap.Config.RGB_565;
			// Zip entries for thumbnails decode at half size per side, e.g. a 2000x3000 page
			// becomes 1000x1500 before the final scale.
			options.inSampleSize = 2;
		}
	}

	private PageBitmapLoader() {
	}

	/**
	 * Returns [background, overlay]. A missing pages file or an exception leaves null slots, while
	 * a zip with none of the three background entries returns null itself.
	 */
	public static Bitmap[] loadPurgeableBitmaps(File pagesFile, Page page) {
		ZipFile zipFile = null;
		Bitmap[] bitmaps = new Bitmap[2];
		if (pagesFile != null && pagesFile.exists()) {
			try {
				zipFile = new ZipFile(pagesFile);
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inPurgeable = true;
				// inInputShareable false makes the purgeable bitmap keep its own copy of the
				// input, as the zip is closed before the bitmap can be re-decoded.
				options.inInputShareable = false;
				options.inPreferredConfig = Bitmap.Config.RGB_565;
				ZipEntry entry = zipFile.getEntry("p" + page.getNumber() + ".jpg");
				if (entry == null) {
					entry =  zipFile.getEntry("p" + page.getNumber() + ".png");
					if (entry == null) {
					    entry =  zipFile.getEntry("p" + page.getNumber() + "_bg.jpg");
					    if (entry == null){
					        return null;
					    }
					} else {
					    // Only a .png match switches to the PNG config; .jpg and _bg.jpg stay
					    // RGB_565.
					    options.inPreferredConfig = PREFFERED_CONFIG_PNG;    
					}
				}
				bitmaps[0] = loadBitmap(zipFile, entry, options);
				entry = zipFile.getEntry("p" + page.getNumber() + "_fg.png");
				if (entry != null) {
					// The options object is shared, so the overlay always decodes with the PNG
					// config whichever background matched.
					options.inPreferredConfig = PREFFERED_CONFIG_PNG;
					bitmaps[1] = loadBitmap(zipFile,entry, options);
				} else {
					bitmaps[1] = null;
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (zipFile != null) {
					try {
						zipFile.close();
					} catch (IOException e) {
					}
				}
			}
		}
		return bitmaps;
	}
	
	/**
	 * Returns null when the entry is absent or decoding fails; the zip is closed either way.
	 */
	public static Bitmap loadBitmap(File pagesFile, String file) {
		ZipFile zipFile = null;
		Bitmap result = null;
		try {
			zipFile = new ZipFile(pagesFile);
			BitmapFactory.Options options = null;
			ZipEntry entry = zipFile.getEntry(file);
			if (entry != null) {
				options = new BitmapFactory.Options();
				options.inPreferredConfig = Bitmap.Config.RGB_565;
				result = loadBitmap(zipFile, entry, options);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (zipFile != null) {
				try {
					zipFile.close();
				} catch (IOException e) {
				}
			}
		}
		return result;
	}
	
	private static Bitmap loadBitmap(ZipFile zf, ZipEntry entry,
			BitmapFactory.Options options) {
		BufferedInputStream bis = null;
		ByteArrayOutputStream baos = null;
		Bitmap result = null;
		try {
			final byte[] password = Util.retrievePassword(zf);
			if (password == null) {
				bis = new BufferedInputStream(zf.getInputStream(entry), BUFFER_SIZE);
				result = BitmapFactory.decodeStream(bis, null, options);
			} else {
				// With a password the whole entry is read in 8 KB chunks into memory and decoded
				// from the byte array.
				bis = new BufferedRC4InputStream(zf.getInputStream(entry), BUFFER_SIZE, password);
				byte[] bytes = new byte[8 * 1024];
				baos = new ByteArrayOutputStream(bytes.length);
				int count;
				while ((count = bis.read(bytes)) > 0) {
					baos.write(bytes, 0, count);
				}
				result = BitmapFactory.decodeByteArray(baos.toByteArray(), 0, baos
						.size(), options);
			}
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (baos != null) {
				try {
					baos.close();
				} catch (IOException ignored) {
				}
			}
			if (bis != null) {
				try {
					bis.close();
				} catch (IOException ignored) {
				}
			}
		}
		return result;
	}

	/**
	 * Derives a missing side from the layout rect's ratio, e.g. a 1200x1800 rect with newWidth 200
	 * and newHeight 0 gives 200x300. Only outWidth and outHeight are set; pagesFile is not read.
	 */
	public static BitmapFactory.Options getThumbnailBitmapSize(MyLibraryItem mLibraryItem, int page, ZipFile pagesFile,
															   int newWidth, int newHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;

		if (newWidth <= 0 || newHeight <= 0) {
			options.outWidth = mLibraryItem.getLayout().getPage(page).getRect().width;
			options.outHeight = mLibraryItem.getLayout().getPage(page).getRect().height;
			if (newHeight <= 0) {
				options.outHeight = options.outHeight * newWidth / options.outWidth;
				options.outWidth = newWidth;
			} else if (newWidth <= 0) {
				options.outWidth = options.outWidth * newHeight / options.outHeight;
				options.outHeight = newHeight;
			}
		} else {
			options.outHeight = newHeight;
			options.outWidth = newWidth;
		}

		return options;
	}

	public static Bitmap loadThumbnailBitmap(File bitmapFile, MyLibraryItem mLibraryItem, int page, ZipFile pagesFile,
			int newWidth, int newHeight, ThumbnailParams params) {
		Bitmap bitmap = null;
		Bitmap result = null;
		InputStream inputStream = null;
		boolean cacheFileExists = false;
		
		// One side may be zero or negative and is then derived from the source ratio; both
		// non-positive returns null.
		if (newWidth <= 0 && newHeight <= 0) {
			return null;
		}
		
		// A non-empty cache file short-circuits everything; an undecodable one is deleted and the
		// page is rebuilt.
		if (bitmapFile.exists() && 
				bitmapFile.length() > 0 && 
				params.useCache) {
			
			if (!params.load) {
				return null;
			}
				
			try {
				bitmap = BitmapFactory.decodeFile(bitmapFile.getAbsolutePath());
			} catch (Throwable t) {
				t.printStackTrace();
			}
			
			if (bitmap != null) {
				return bitmap;
			}
			
			bitmapFile.delete();
		}
		
		if (params.pdfDocument != null) {
			int bgColor = Color.WHITE;
			// A positive library color is made opaque by adding full alpha; otherwise the
			// background is white.
			if(mLibraryItem.getBackgroundColor() > 0){
				bgColor = 0xFF000000+mLibraryItem.getBackgroundColor();
			}
			
			int pdfWidth = newWidth;
			int pdfHeight = newHeight;
			if (newHeight <= 0) {
				// The missing side follows the PDF page ratio, e.g. newWidth 300 on a 600x900 page
				// gives height 450.
				pdfHeight = (int) (pdfWidth * params.pdfDocument.getPageHeight(page) * 1.0f / params.pdfDocument.getPageWidth(page));
			} else if (newWidth <= 0) {
				pdfWidth = (int) (pdfHeight * params.pdfDocument.getPageWidth(page) * 1.0f / params.pdfDocument.getPageHeight(page));
			}

			result = Bitmap.createBitmap(pdfWidth, pdfHeight, Bitmap.Config.RGB_565);
			
			float sw = result.getWidth() / params.pdfDocument.getPageWidth(page);
			float sh = result.getHeight() / params.pdfDocument.getPageHeight(page);
			
			// If rendering fails the bitmap is freed and the zip entries become the fallback
			// source.
			if (!params.pdfDocument.renderPageToBitmapWithBackground(result, page, sw, sh, bgColor)) {
				result.recycle();
				result = null;
			}
		}
		
		// The cache file is deleted first so a stale file never outlives a rebuild.
		if (result == null && pagesFile != null) {
			BitmapFactory.Options options = params.options;
			bitmapFile.delete();
			try {
				ZipEntry entry = pagesFile.getEntry("p" + page + ".jpg");
				if (entry == null) {
					entry = pagesFile.getEntry("p" + page + ".png");
					if (entry == null) {
						entry = pagesFile.getEntry("p" + page + "_bg.jpg");
						if (entry == null) {
							return null;
						}
					}
				}
				inputStream = pagesFile.getInputStream(entry);
				bitmap = BitmapFactory.decodeStream(inputStream, null,
						options);
				inputStream.close();

				if (bitmap == null) {
					return null;
				}
				inputStream = null;

				// Drawing the overlay needs a mutable bitmap, so an immutable decode is copied and
				// the original recycled.
				if (bitmap.isMutable()) {
					result = bitmap;
				} else {
					result = bitmap.copy(Bitmap.Config.RGB_565, true);
					bitmap.recycle();
				}

				entry = pagesFile.getEntry("p" + page + "_fg.png");
				if (entry != null) {
					Canvas c = new Canvas(result);
					inputStream = pagesFile.getInputStream(entry);
					bitmap = BitmapFactory.decodeStream(inputStream,
							null, options);
					inputStream.close();
					inputStream = null;
					// Both layers decode with the same params.options sample size, so the overlay
					// lines up at the origin.
					c.drawBitmap(bitmap, 0, 0, null);
					bitmap.recycle();
				}

				bitmap = result;

				// The missing side comes from the composed bitmap, e.g. 1000x1500 with newWidth
				// 200 gives height 300.
				if (newHeight <= 0) {
					newHeight = bitmap.getHeight() * newWidth
							/ bitmap.getWidth();
				} else if (newWidth <= 0) {
					newWidth = bitmap.getWidth() * newHeight
							/ bitmap.getHeight();
				}

				result = null;
				// The native path writes straight into bitmapFile; cacheFileExists then keeps the
				// JPEG write below from overwriting it.
				if (params.useHighQualityScale && ImageResize.IS_SUPPORTED) {
					highQualityScaleNative(bitmap, newWidth, newHeight, bitmapFile);
					cacheFileExists = bitmapFile.exists();

					if (bitmapFile.exists() && params.load) {
						result = BitmapFactory.decodeFile(bitmapFile.getAbsolutePath());
					}

					if (!params.useCache) {
						bitmapFile.delete();
					}
				}

				// createScaledBitmap is the fallback when native resizing is unsupported, produced
				// no file, or load was false.
				if (result == null) {
					result = Bitmap.createScaledBitmap(bitmap, newWidth,
							newHeight, true);
				}

				bitmap.recycle();

			} catch (Throwable t) {
				t.printStackTrace();
				// A partly built result is freed so nothing half-composed is cached or returned.
				if (result != null) {
					result.recycle();
					result = null;
				}
			} finally {
				if (inputStream != null) {
					try {
						inputStream.close();
					} catch (IOException e) {
					}
				}
			}
		}

		// Writes a quality-100 JPEG unless the native resizer already wrote the file; write errors
		// are ignored.
		if (params.useCache && !cacheFileExists && result != null) {
			OutputStream outputStream = null;
			try {
				outputStream = new FileOutputStream(bitmapFile);
				result.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
			} catch (Exception e) {
			} finally {
				if (outputStream != null) {
					try {
						outputStream.close();
					} catch (IOException e) {
					}
				}
			}
		}
		
		// With load false the caller only wanted the cache filled, so the bitmap is freed.
		if (!params.load && result != null) {
			result.recycle();
			result = null;
		}

		return result;
	}
    
    /**
     * @param src original bitmap
     * @param dstWidth dst bitmap width
     * @param dstHeight dst bitmap height
     * @return resized bitmap (or case of an error, null)
     */
    public static Bitmap highQualityScale(final Bitmap src, int dstWidth, int dstHeight) {
        Bitmap result = null;
        if (dstWidth <= 0 || dstHeight <= 0) {
            return result;
        }
        // Without native support this is a filtered createScaledBitmap; otherwise a
        // timestamp-named temp JPEG is decoded and always deleted, giving null when none was
        // produced.
        if (!ImageResize.IS_SUPPORTED) {
            try {
                return Bitmap.createScaledBitmap(src, dstWidth, dstHeight, true);
            } catch (Throwable t) {
            	t.printStackTrace();
            }
        } else {
            File fileDest = new File(DataStorageHelper.getCacheDir("temp"), System.currentTimeMillis() + "_resize.jpg");
            try {
                highQualityScaleNative(src, dstWidth, dstHeight, fileDest);
                if (fileDest.exists()) {
                    return BitmapFactory.decodeFile(fileDest.getAbsolutePath());
                }
            } finally {
                fileDest.delete();
            }
        }
        return result;
    }
	
	/**
	 * The temp source file is always deleted; dstFile is left to the caller, and if the source
	 * could not be written no resize runs.
	 */
	public static void highQualityScaleNative(final Bitmap srcBitmap, int dstWidth, int dstHeight, File dstFile) {
		File fileSrc = new File(DataStorageHelper.getCacheDir("temp"), System.currentTimeMillis() + ".jpg");

	    try {
	    	// The native resizer works on files, so the source bitmap is written out first
	    	OutputStream fileSrcOS = null;
	    	try {
	    	    fileSrcOS = new FileOutputStream(fileSrc);
	    		srcBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileSrcOS);
	    	} catch (Throwable t) {
	    		t.printStackTrace();
			} finally {
	    	    if (fileSrcOS != null) {
                    try {
                        fileSrcOS.close();
                    } catch (IOException ignored){}
                }
	    	}
	        if (fileSrc.exists()) {
	        	// Locking on the ImageResize class lets only one native resize run at a time
	        	// across threads.
	        	synchronized(ImageResize.class) {
	            	ImageResize imageResize = new ImageResize();
	            	imageResize.resize(fileSrc.getAbsolutePath(), dstFile.getAbsolutePath(), dstWidth, dstHeight);
	        	}
	        }
	    } finally {
	        fileSrc.delete();
	    }
	}
}
