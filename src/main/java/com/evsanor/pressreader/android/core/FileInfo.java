/*
 * Snapshot of a file's lowercased absolute path, modification time and length, used to tell
 * whether a file is still the same one: checkFile requires an existing, non-empty regular file
 * that matches all three.
 */
package com.evsanor.pressreader.android.core;

import java.io.File;

public class FileInfo {
    private final String mPath;
    private final long mLastModified;
    private final long mLength;

    public FileInfo(File file) {
        mPath = file.getAbsolutePath().toLowerCase();
        mLastModified = file.lastModified();
        mLength = file.length();
    }

    public boolean checkFile(File file) {
        return file.exists() &&
                file.length() > 0 &&
                file.isFile() &&
                file.length() == mLength &&
                file.lastModified() == mLastModified &&
                file.getAbsolutePath().equalsIgnoreCase(mPath);
    }
}
