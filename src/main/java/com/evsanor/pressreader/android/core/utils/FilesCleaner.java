/*
 * Prunes stored issue data. cleanFiles first moves the old external storage tree into the new
 * location, then deletes directories under the data directory that are no longer in use. The
 * keep-list comes from each library item's updateDirectory result, and cleanFoldersInternal
 * applies the removal rules.
 */
package com.evsanor.pressreader.android.core.utils;

import com.evsanor.pressreader.android.core.DataStorageHelper;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class FilesCleaner {

	private static final String TAG = FilesCleaner.class.getSimpleName();

	/**
	 * A null list skips pruning, but the storage migration still runs first.
	 */
	public void cleanFiles(List<MyLibraryItem> itemsIssues) {
		moveOldExternalDirectory();

		if (itemsIssues != null) {
			List<File> files = new ArrayList<File>();
			for (MyLibraryItem item : itemsIssues) {
				files.add(item.updateDirectory());
			}
			File baseDir = DataStorageHelper.getDataDir(true);
			cleanFoldersInternal(baseDir, files);
		}
	}

	private void cleanFoldersInternal(File baseDir, final List<File> ignoreFiles) {
		// Ten-year window from five years before the current year to four after it. A top-level
		// directory whose name is over 20 characters and contains any of these years is deleted.
		final int year = Calendar.getInstance().get(Calendar.YEAR);
		final List<String> years = new ArrayList<String>();
		for (int i = -5; i < 5; i++) {
			years.add("" + (year + i));
		}
		if (baseDir.exists()) {
			File[] toremove = baseDir.listFiles(new FileFilter() {
				@Override
				public boolean accept(File pathname) {
					if (pathname.getName().length() > 20 && pathname.isDirectory()) {
						for (String str : years) {
							if (pathname.getName().contains(str)) {
								return true;
							}
						}
					}
					return false;
				}
			});
			for (File file : toremove) {
				FileUtil.deleteDirectory(file);
			}
		}
		File folder = new File(baseDir, "issues");
		if (folder.exists()) {
			// Inside issues, any directory with a name over 20 characters is deleted unless its
			// absolute path matches a kept item directory, ignoring case.
			File[] files = folder.listFiles(new FileFilter() {
				@Override
				public boolean accept(File pathname) {
					if (pathname.getName().length() > 20 && pathname.isDirectory()) {
						for (File file : ignoreFiles) {
							if (file.getAbsolutePath().equalsIgnoreCase(pathname.getAbsolutePath())) {
								return false;
							}
						}
						return true;
					}
					return false;
				}
			});
			for (File file : files) {
				FileUtil.deleteDirectory(file);
			}
		}
	}

	/**
	 * Copies with delete and ignoreExisted set, so non-empty files already at the new location are
	 * kept and the old tree is removed afterwards. Identical paths are left alone.
	 */
	private void moveOldExternalDirectory() {
		File fileOld = DataStorageHelper.getStorageDir(true, true);
		File fileNew = DataStorageHelper.getStorageDir(true, false);
		if (fileOld != null && fileNew != null) {
			if (fileOld.getAbsolutePath().equalsIgnoreCase(fileNew.getAbsolutePath()) == false) {
				FileUtil.copyDirectory(fileOld, fileNew, true, true);
			}
		}
	}

}
