package ep.odyssey;

import android.graphics.Bitmap;

import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;

import java.io.File;

/**
 * Java wrapper over a native PDF document. Native calls only work when IS_SUPPORTED is true,
 * because the library load in the static block can fail.
 */
public class PdfDocument {

	public static boolean IS_SUPPORTED = false;
	static {
		// Any load or init failure, including UnsatisfiedLinkError, is caught so the class still
		// loads. IS_SUPPORTED stays false and callers must check it before using native methods.
		try {
			System.loadLibrary("odyssey");
			// initFields must run after loadLibrary, since it is itself native.
			initFields();
			IS_SUPPORTED = true;

		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	
	private final String mPdfPath;

	private boolean mIsReleased;
	/** Handle of the native document, 0 when there is none */
	public int m_nativePdfDoc = 0;
	public String m_mapFilePath;

	public PdfDocument(String path, String pass) {
		mPdfPath = path;
		m_nativePdfDoc = createNativePdfDocWithPasswordPlain(path, pass);
	}
	
	public PdfDocument(MyLibraryItem item, int userNum, String deviceId, String password) {
		mPdfPath = item.getPdfFile().getAbsolutePath();
		// EncryptionType picks how the file is opened: 0 is a plain file, 1 uses the certificate
		// and issue id, and any other value uses the certificate without an issue id.
		if (item.EncryptionType == 0) {
			m_nativePdfDoc = createNativePdfDoc(mPdfPath);
		} else if (item.EncryptionType == 1) {
			m_nativePdfDoc = createNativePdfDocWithPassword(item.getPdfFile().getAbsolutePath(), item.getCertificateString(), 
					userNum, deviceId, password, item.getIssueId());
		} else {
			m_nativePdfDoc = createNativePdfDocWithCertificate(item.getPdfFile().getAbsolutePath(), item.getCertificateString(), 
					userNum, deviceId, password);
		}
	}

	public void setEncodingDir(String path) {
		m_mapFilePath = path;
		setMapFilePath(m_mapFilePath);
		// m_mapFilePath is joined directly to "fallback/...", so the path passed in must end with
		// a separator.
		File fallbackFont = new File(m_mapFilePath + "fallback/DroidSansFallback.ttf");
		// The same fallback font is registered for all four CJK collections, and only when the
		// font file exists. Without it, no fallback is added.
		if (fallbackFont.exists()) {
			addFontFallBack("Adobe-CNS1", m_mapFilePath + "fallback/DroidSansFallback.ttf");
			addFontFallBack("Adobe-Japan1", m_mapFilePath + "fallback/DroidSansFallback.ttf");
			addFontFallBack("Adobe-GB1", m_mapFilePath + "fallback/DroidSansFallback.ttf");
			addFontFallBack("Adobe-Korea1", m_mapFilePath + "fallback/DroidSansFallback.ttf");
		}
	}
	
	/**
	 * The render methods are synchronized so that only one render runs at a time on this document.
	 * A handle of 0 returns false instead of reaching native code.
	 */
	public synchronized boolean renderPageToBitmap(Bitmap bitmap, int nPage, float fPosX, float fPosY) {
		if (m_nativePdfDoc == 0) {
			return false;
		}
		return renderPage(bitmap, nPage, fPosX, fPosY);
	}
	
	public synchronized boolean renderPageToBitmapWithBackground(Bitmap bitmap, int nPage, float fPosX, float fPosY, int nBackColor) {
		if (m_nativePdfDoc == 0) {
			return false;
		}
		return renderPageWithBackground(bitmap, nPage, fPosX, fPosY, nBackColor);
	}
	
	public synchronized boolean renderPageSliceToBitmap(Bitmap bitmap, int nPage,
			int x, int y, int width, int height, float fPosX, float fPosY) {
		if (m_nativePdfDoc == 0) {
			return false;
		}
		return renderSlice(bitmap, nPage, x, y, width, height, fPosX, fPosY);
	}
	
	public synchronized boolean renderPageSliceToBitmapWithBackground(Bitmap bitmap, int nPage,
			int x, int y, int width, int height, float fPosX, float fPosY, int nBackColor) {
		if (m_nativePdfDoc == 0) {
			return false;
		}
		return renderSliceWithBackground(bitmap, nPage, x, y, 
				width, height, fPosX, fPosY, nBackColor);
	}
	
	/**
	 * Not synchronized, so it can interrupt a render that is holding the lock on another thread.
	 */
	public void stopRenderBitmap() {
		stopRender();
	}

	private synchronized void release() {
		releaseNativePdfDoc();
		m_nativePdfDoc = 0;
	}
	
	/**
	 * The order matters. The flag is set first, then any render in progress is stopped, and only
	 * then is the native document freed. release takes the lock, so it waits for a render that is
	 * still running to finish.
	 */
	public void requestRelease() {
		mIsReleased = true;
		stopRenderBitmap();
		release();
	}
	
	public boolean isReleased() {
		return mIsReleased;
	}

	public String getPdfPath() {
		return mPdfPath;
	}
	
	/**
	 * These getters have no handle check, so they must not be called after requestRelease or on a
	 * document whose handle is 0.
	 */
	public native float getPageWidth(int pageNum);

	public native float getPageHeight(int pageNum);
	
	public native int getPageCount();

	//Set font engines encoding map file path
	private native void setMapFilePath(String mapFilePath);
	
	//Render the specified page Pdf to bitmap
	private native boolean renderPage(Bitmap bitmap, int pageIndex, float posX, float posY);
	
	//Render the specified page Pdf to bitmap, filled with color
	private native boolean renderPageWithBackground(Bitmap bitmap, int pageIndex, float posX, float posY, int backColor);
	
	/**
	 * Render the specific slice for the given page
	 * @param bitmap Bitmap object for store rendered data
	 * @param pageIndex Index of the page want to render.
	 * @param startX Start X position of the slice in page coord.
	 * @param startY Start Y position of the slice in page coord.
	 * @param srcWidth The width of the slice in page coord.
	 * @param srcHeight The height of the slice in page coord.
	 * @return Return true if operation success.
	 */
	private native boolean renderSlice(Bitmap bitmap, int pageIndex, int startX, int startY, int srcWidth, int srcHeight,
			                           float posX, float posY);
	
	/**
	 * Render the specific slice for the given page, filled with color
	 * @param bitmap Bitmap object for store rendered data
	 * @param pageIndex Index of the page want to render.
	 * @param startX Start X position of the slice in page coord.
	 * @param startY Start Y position of the slice in page coord.
	 * @param srcWidth The width of the slice in page coord.
	 * @param srcHeight The height of the slice in page coord.
	 * @return Return true if operation success.
	 */
	private native boolean renderSliceWithBackground(Bitmap bitmap, int pageIndex, int startX, int startY, int srcWidth, int srcHeight,
			                                          float posX, float posY, int backColor);

	/**
	 * Stop Renderer
	 */
	private native void stopRender();

	private native void releaseNativePdfDoc();

	/**
	 * Create native PDF document
	 */
	private native int createNativePdfDoc(String strPdfDocFileName);
	
	private native int createNativePdfDocWithCertificate(String strPdfDocFileName, String dataCertificate, 
			int numberOfClient, String deviceID, String clientPassword);
	
	private native int createNativePdfDocWithPassword(String strPdfDocFileName, String dataCertificate, 
			int userNumber, String deviceID, String clientPassword, String issueID);

	private native int createNativePdfDocWithPasswordPlain(String strPdfDocFileName, String password);

	private static native boolean addFontFallBack(String key, String fontPath);

	private static native void initFields();
}
