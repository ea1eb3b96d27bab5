package com.evsanor.pressreader.android.core.graphics;

/**
 * Wraps a native resizer; check IS_SUPPORTED before calling resize, because the native method
 * cannot run unless the library loaded.
 */
public class ImageResize {
    public static final boolean IS_SUPPORTED;

    static {
        boolean isSupported = false;
        try {
            System.loadLibrary("opencv");
            isSupported = true;
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
        }

        // Stays false when the library is missing, so callers fall back to Java scaling.
        IS_SUPPORTED = isSupported;
    }

    /**
     * Resizes the source image file and writes the result to the destination file.
     *
     * @param fileSource path of the source image
     * @param fileDest   path of the new image file
     * @param newWidth   The new desired width of the bitmap.
     * @param newHeight  The new desired height of the bitmap.
     */

    public native void resize(final String fileSource, final String fileDest, final int newWidth, final int newHeight);
}
