/*
 * Static helpers for file-system work: writing streams and strings to files, recursive delete and
 * copy, zip extraction, checksums and query-string parsing. Most writers report I/O failure by
 * wrapping it in a RuntimeException, while the delete and directory-copy helpers swallow errors
 * and either print them or ignore them. The unzip overloads all lead to the three-argument form.
 * It creates the output directory and extracts all entries or a named subset. It then extracts any
 * extracted .zip files into sibling folders named without the extension. copyDirectory walks a
 * tree through copyDirectoryInternal and copyFile, optionally removing each source file once its
 * copy exists.
 */
package com.evsanor.pressreader.android.core.utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.Checksum;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class FileUtil {

    /**
     * Largest chunk handed to a single FileChannel.transferFrom call in copyFile: 30 × 1024 × 1024
     * = 31,457,280 bytes.
     */
    private static final long FILE_COPY_BUFFER_SIZE = 30L * 1024 * 1024;
    /**
     * The number of bytes in a kilobyte.
     */
    public static final long ONE_KB = 1024;

    /**
     * The number of bytes in a megabyte.
     */
    public static final long ONE_MB = ONE_KB * ONE_KB;

    /**
     * Copies in to a newly created or truncated file at path in reads of up to 20,480 bytes until
     * read returns -1. The output is closed in finally, but in is left open for the caller. Both
     * IOException and OutOfMemoryError surface as a RuntimeException naming the path.
     */
    public static void streamToFile(final InputStream in, final String path)   {
        FileOutputStream out = null;
        try {
            byte[] buffer = new byte[20480];
            int readedBytes = 0;

            out = new FileOutputStream(path);

            while (true) {
                readedBytes = in.read(buffer);
                // End of stream: flush before returning; the finally block still closes out.
                if (readedBytes == -1) {
                    out.flush();
                    return;
                }
                out.write(buffer, 0, readedBytes);
            }
        } catch (IOException e) {
            throw new RuntimeException("Unable to copy data to " + path, e);
        } catch (OutOfMemoryError e) {
            throw new RuntimeException("There are no memory to copy data to " + path, e);
        } finally {
            closeStream(out);
        }
    }

    /**
     * Null-tolerant close that discards any exception, so it can be called unconditionally from
     * finally blocks.
     */
    public static void closeStream(final Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // Should not occur
            } catch (Exception e) {
                // Should not occur
            }
        }
    }

    /**
     * Does nothing for null, empty or root paths. The result of mkdirs is not relied on; existence
     * is checked again, and only a still-missing directory throws.
     */
    public static void createDirectory(final String path) throws IOException {
        if (path == null || path.length() == 0 || path.equals("/")) {
            return;
        }
        File file = new File(path);
        if (file.exists() == false) {
            file.mkdirs();
            if (file.exists() == false) {
                throw new IOException("Unable to create directory " + file.getAbsolutePath());
            }
        }
    }

    /**
     * Removes path only if it exists as a regular file; directories are left untouched and delete
     * failures are ignored.
     */
    public static void deleteFile(final File path) {
        if (path.exists() && path.isFile()) {
            try {
                path.delete();
            } catch (Exception e) {
                // don't care
            }
        }
    }

    /**
     * Depth-first delete: children go first so the final delete sees an empty directory. Failures
     * on children are not reported; the result reflects only whether path itself was deleted, and
     * is false for a missing path.
     */
    public static boolean deleteDirectory(final File path) {
        if (path.exists()) {
            File[] files = path.listFiles();
            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    if (files[i].isDirectory()) {
                        deleteDirectory(files[i]);
                    } else {
                        files[i].delete();
                    }
                }
            }
        }
        return (path.delete());
    }

    /**
     * Reads with the platform default charset line by line and appends each line plus '\n', so
     * line endings become '\n' and the last line also gets one. Closing the readers also closes
     * stream. A null stream yields an empty builder.
     */
    public static StringBuilder readStream(InputStream stream) throws IOException {
        StringBuilder builder = new StringBuilder();

        if (stream != null) {
            InputStreamReader stringReader = new InputStreamReader(stream);
            BufferedReader bufferedReader = new BufferedReader(stringReader);
            try {
                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    String addstr = line + '\n';
                    builder.append(addstr);
                }
            } finally {
                bufferedReader.close();
                stringReader.close();
            }
        }

        return builder;
    }

    /**
     * Unzip it
     *
     * @param scryptSource     input zip file
     * @param scryptDirectory  output folder
     * @param clearDestination whether the output folder is deleted first
     */
    public static void unzip(File scryptSource, File scryptDirectory, boolean clearDestination) throws IOException {
        // Missing or empty archives are skipped entirely, so the destination is not cleared for
        // them either.
        if (scryptSource.exists() && scryptSource.length() > 0) {
            if (clearDestination) {
                deleteDirectory(scryptDirectory);
            }
            FileUtil.unzip(scryptSource.getAbsolutePath(), scryptDirectory.getAbsolutePath());
        }
    }

    public static void unzip(String zipFile, String outputFolder) throws IOException {
        unzip(zipFile, outputFolder, null);
    }

    /**
     * Maps each non-directory entry's lowercase name to a relative File built from its original
     * name, so lookups can ignore case. Names that differ only in case collapse to one key, and
     * the later entry wins. Any failure is printed, and whatever was collected so far is returned,
     * possibly an empty table.
     */
    public static Hashtable<String, File> getZipRootFiles(final String zipFileString) {
        Hashtable<String, File> zipFiles = new Hashtable<String, File>();
        File sourceZipFile = new File(zipFileString);
        ZipFile bookZipFile = null;
        try {
            bookZipFile = new ZipFile(sourceZipFile, ZipFile.OPEN_READ);
            Enumeration<? extends ZipEntry> zipFileEntries = bookZipFile.entries();
            // Process each entry
            while (zipFileEntries.hasMoreElements()) {
                // grab a zip file entry
                ZipEntry entry = zipFileEntries.nextElement();
                if (!entry.isDirectory()) {
                    zipFiles.put(entry.getName().toLowerCase(), new File(entry.getName()));
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            if (bookZipFile != null) {
                try {
                    bookZipFile.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return zipFiles;
    }

    /**
     * Extracts every entry, or, when filesUnpack is non-null, only the listed names that exist in
     * the archive, in list order. Entries resolving outside outputFolder are skipped. Nested .zip
     * entries are recorded and, after the archive is closed, each is extracted recursively into a
     * folder beside it named without the extension; the nested archive file itself is kept.
     */
    public static void unzip(String zipFile, String outputFolder, final List<String> filesUnpack) throws IOException {
        final int BUFFER = 5120;
        List<String> zipFiles = new ArrayList<String>();
        File sourceZipFile = new File(zipFile);
        File unzipDestinationDirectory = new File(outputFolder);
        // Open Zip file for reading
        createDirectory(outputFolder);
        ZipFile bookZipFile = new ZipFile(sourceZipFile, ZipFile.OPEN_READ);
        try {
            Enumeration<? extends ZipEntry> zipFileEntries = null;
            if (filesUnpack != null) {
                // Copy, so the caller's list is not consumed by the removals below.
                final List<String> filesUnpackInternal = new ArrayList<String>(filesUnpack);
                zipFileEntries = new Enumeration<ZipEntry>() {
                    @Override
                    public boolean hasMoreElements() {
                        // Drops leading names with no matching entry until one matches or the list
                        // is empty; this lookahead is why nextElement can take the head as valid.
                        while (true) {
                            if (filesUnpackInternal.isEmpty()) {
                                return false;
                            }
                            if (bookZipFile.getEntry(filesUnpackInternal.get(0)) != null) {
                                return true;
                            }
                            filesUnpackInternal.remove(0);
                        }
                    }

                    @Override
                    public ZipEntry nextElement() {
                        ZipEntry zipEntry = null;
                        if (filesUnpackInternal.isEmpty() == false) {
                            try {
                                zipEntry = bookZipFile.getEntry(filesUnpackInternal.get(0));
                            } finally {
                                filesUnpackInternal.remove(0);
                            }
                        }
                        return zipEntry;
                    }
                };
            } else {
                zipFileEntries = bookZipFile.entries();
            }
            // Process each entry
            while (zipFileEntries.hasMoreElements()) {
                // grab a zip file entry
                ZipEntry entry = zipFileEntries.nextElement();
                String currentEntry = entry.getName();
                File destFile = new File(unzipDestinationDirectory, currentEntry);
                // Canonical containment check: a name such as ../x resolves above the destination
                // and is ignored instead of written.
                if (!isInsideDirectory(unzipDestinationDirectory, destFile)) {
                    continue;
                }
                if (currentEntry.endsWith(".zip")) {
                    zipFiles.add(destFile.getAbsolutePath());
                }
                // Directory entries create themselves and file entries create their parent,
                // because archives need not list a directory before its files.
                if (entry.isDirectory()) {
                    createDirectory(destFile.getAbsolutePath());
                } else {
                    createDirectory(destFile.getParentFile().getAbsolutePath());
                }
                if (!entry.isDirectory()) {
                    try {
                        // throws java.io.FileNotFoundException
                        BufferedInputStream is = new BufferedInputStream(bookZipFile.getInputStream(entry));
                        int currentByte;
                        // establish buffer for writing file
                        byte[] data = new byte[BUFFER];
                        // write the current file to disk
                        FileOutputStream fos = new FileOutputStream(destFile);
                        BufferedOutputStream dest = new BufferedOutputStream(fos, BUFFER);
                        // read and write until last byte is encountered
                        while ((currentByte = is.read(data, 0, BUFFER)) != -1) {
                            dest.write(data, 0, currentByte);
                        }
                        // close the file
                        dest.flush();
                        dest.close();
                        is.close();
                    } catch (IOException e) {
                        throw e;
                    }
                }
            }
        } finally {
            bookZipFile.close();
        }
        for (String zipName : zipFiles) {
            // Example: /out/a/b.zip is extracted into /out/a/b, and any zips inside it recurse the
            // same way.
            FileUtil.unzip(zipName, zipName.substring(0, zipName.lastIndexOf(".zip")));
        }
    }

    /**
     * Canonical paths resolve .. and symbolic links before the comparison. The separator is
     * appended to the base so that /data/out does not match a sibling such as /data/output.
     */
    private static boolean isInsideDirectory(final File directory, final File file) throws IOException {
        String basePath = directory.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        if (filePath.equals(basePath)) {
            return true;
        }
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return filePath.startsWith(prefix);
    }

    /**
     * Copies with FileChannel.transferFrom in chunks of at most FILE_COPY_BUFFER_SIZE, advancing
     * by the bytes actually transferred. Example: a 70 MB file moves as 30, 30 and 10 MB when each
     * call transfers in full. Afterwards the lengths are compared; on a mismatch the partial
     * destination is deleted and IOException is thrown. The timestamp is copied only after the
     * length check passes.
     */
    public static void copyFile(final File srcFile, final File destFile, final boolean preserveFileDate) throws IOException {

        if (destFile.exists() && destFile.isDirectory()) {
            throw new IOException("Destination '" + destFile + "' exists but is a directory");
        }

        FileInputStream fis = null;
        FileOutputStream fos = null;
        FileChannel input = null;
        FileChannel output = null;
        try {
            fis = new FileInputStream(srcFile);
            fos = new FileOutputStream(destFile);
            input = fis.getChannel();
            output = fos.getChannel();
            long size = input.size();
            long pos = 0;
            long count = 0;
            while (pos < size) {
                count = size - pos > FILE_COPY_BUFFER_SIZE ? FILE_COPY_BUFFER_SIZE : size - pos;
                pos += output.transferFrom(input, pos, count);
            }
        } finally {
            // Channels are closed before their streams; closeStream ignores errors, so every
            // handle gets a close attempt.
            closeStream(output);
            closeStream(fos);
            closeStream(input);
            closeStream(fis);
        }

        if (srcFile.length() != destFile.length()) {
            destFile.delete();
            throw new IOException("Failed to copy full contents from '" + srcFile + "' to '" + destFile + "'");
        }
        if (preserveFileDate) {
            destFile.setLastModified(srcFile.lastModified());
        }
    }

    public static void copyDirectory(File source, File dest, boolean delete, boolean ignoreExisted) {
        copyDirectoryInternal(source, source, dest, delete, ignoreExisted);
    }

    /**
     * Mirrors source into dest one level at a time; sourceBase is passed through the recursion
     * unchanged. With ignoreExisted, a destination file that exists and is non-empty is kept
     * instead of overwritten. With delete, a source file is removed once its destination exists,
     * whether freshly copied or kept, and source is finally deleted recursively. Copy errors are
     * printed and the walk continues.
     */
    private static void copyDirectoryInternal(final File sourceBase, File source, File dest, boolean delete, boolean ignoreExisted) {
        if (source.exists() == false) {
            return;
        }
        // create dest directory
        dest.mkdirs();
        // This check runs after mkdirs: copying a directory onto itself (case-insensitive path
        // match) stops here, before the delete branch could remove the only copy.
        if (source.getAbsolutePath().equalsIgnoreCase(dest.getAbsolutePath())) {
            return;
        }
        // copy all files
        File[] files = source.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isFile()) {
                    File destFile = new File(dest, file.getName());
                    try {
                        // copy file
                        boolean fileExists = false;
                        if (ignoreExisted) {
                            fileExists = destFile.exists() && destFile.isFile() && destFile.length() > 0;
                        }
                        if (fileExists == false) {
                            copyFile(file, destFile, true);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // delete file
                    if (delete && destFile.exists()) {
                        if (file.delete() == false) {
                            try {
                                // Retries through the canonical path when deleting by the given
                                // path fails.
                                file.getCanonicalFile().delete();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } else {
                    copyDirectoryInternal(sourceBase, file, new File(dest, file.getName()), delete, ignoreExisted);
                    // delete dir
                    if (delete) {
                        deleteFile(file);
                    }
                }
            }
        }
        // delete dir
        if (delete) {
            deleteDirectory(source);
        }
    }

    /**
     * Writes string with the platform default charset, replacing any existing content; failures
     * surface as RuntimeException.
     */
    public static void writeToFile(String string, File file) {
        FileWriter out = null;
        try {
            out = new FileWriter(file);
            out.write(string);
            out.flush();
        } catch (IOException e) {
            throw new RuntimeException("Unable to save data to " + file, e);
        } finally {
            closeStream(out);
        }
    }

    /**
     * Checksums the bytes of the name string in the platform default charset, not the file
     * contents. The hex form has no leading zeros, so its length varies up to 8 digits.
     */
    public static String computeCRC32(final String fileName) {
        Checksum checksum = new CRC32();
        byte bytes[] = fileName.getBytes();
        checksum.update(bytes, 0, bytes.length);
        return "" + Long.toHexString(checksum.getValue());
    }

    /**
     * Splits the text after the first ? on & and each piece on =. Example: a?x=1&y&z=2=3 gives
     * x→1, y→empty and z→2; text after a second = is dropped, and a bare = piece is skipped. Input
     * without ? gives an empty table, and later duplicate keys overwrite earlier ones.
     */
    public static Hashtable<String, String> getUrlParams(String input) {
        Hashtable<String, String> ret = new Hashtable<String, String>();
        int idx = input.indexOf("?");
        if (idx != -1) {
        	String params = input.substring(idx + 1);
        	String[] tmp = params.split("&");
        	for (String val : tmp) {
        		String[] tmp2 = val.split("=");
        		if (tmp2.length == 0) {
        			continue;
        		} else if (tmp2.length == 1) {
        			ret.put(tmp2[0], "");
        		} else {
        			ret.put(tmp2[0], tmp2[1]);
        		}
        	}
        }
        return ret;
    }
}
