/*
 * Writes library rows straight into the app's database, along with a zipped layout, so reader
 * tests can start from a delivered issue without downloading it. store empties the library table,
 * adds one row through add and reads it back through the catalog. add fills the columns the
 * catalog needs, using fixed values for most of them. layout builds layout.xml and the article
 * text files, and zip packs them into the item's layout file.
 */
package com.evsanor.pressreader.android.testing;

import android.content.ContentValues;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.core.DatabaseHelper;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;
import com.evsanor.pressreader.android.core.mylibrary.trx.MyLibraryItemDbAdapter;
import com.evsanor.pressreader.android.core.mylibrary.trx.MyLibraryItemDbAdapter.Columns;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Library rows, and the layout of a downloaded issue, as the reader tests start from. */
public final class LibraryRows {

    private LibraryRows() {
    }

    /** Stores the issue as the library's only row and returns it as the catalog loads it. */
    public static MyLibraryItem store(String issueId, String title, int pages, String country, String language,
            int state, String licenseUrl) {
        // A delete with a null where clause removes every row, so the stored issue becomes the
        // only one.
        DatabaseHelper.getDatabase().delete(MyLibraryItemDbAdapter.TABLE_NAME, null, null);
        DatabaseHelper.closeDatabase();
        // A new ContentValues means the row has no columns beyond the fixed ones.
        add(new ContentValues(), issueId, title, pages, country, language, state, licenseUrl);
        return GApp.sInstance.getMyLibraryCatalog().findItem(issueId);
    }

    /** Adds a row as the catalog stores a delivered issue; v may hold further columns. */
    public static void add(ContentValues v, String issueId, String title, int pages, String country, String language,
            int state, String licenseUrl) {
        // Each put replaces a same-named key already in v, so callers can add other columns
        // through v but cannot override any of these.
        v.put(Columns.ISSUE_ID, issueId);
        v.put(Columns.TITLE, title);
        v.put(Columns.PAGES_COUNT, pages);
        v.put(Columns.ENABLE_SMART, 0);
        v.put(Columns.COUNTRY, country);
        v.put(Columns.LANGUAGE, language);
        v.put(Columns.STATE, state);
        v.put(Columns.LICENSE_URLS, licenseUrl);
        v.put(Columns.CURRENT_PAGE_NUMBER, 1);
        v.put(Columns.MESSAGE_ID, 1);
        v.put(Columns.SERVICE_NAME, "test");
        v.put(Columns.ENCRYPTION_TYPE, 0);
        DatabaseHelper.getDatabase().insert(MyLibraryItemDbAdapter.TABLE_NAME, null, v);
        DatabaseHelper.closeDatabase();
    }

    /**
     * Writes the issue's layout: a page for each section; each of the first {@code articles} pages
     * holds one article, whose id ends in 1 and the page number less one.
     */
    public static void layout(MyLibraryItem item, String title, String language, int articles, String... sections)
            throws IOException {
        StringBuilder xml = new StringBuilder("<issue ID=\"" + item.getIssueId() + "\" title=\"" + title + "\" language=\""
                + language + "\" date=\"13/12/2026\" version=\"1\">");
        // Slot 0 is kept for layout.xml, filled after the loop, and slots 1 to articles hold
        // a1.txt and onward. articles must be no larger than sections.length, since a slot with no
        // page stays null.
        String[] names = new String[articles + 1];
        byte[][] data = new byte[articles + 1][];
        for (int p = 1; p <= sections.length; p++) {
            // %1$d reuses the page number for the name, so page 3 is named A3; the rect and zoom
            // values are the same on every page.
            xml.append(String.format("<page number=\"%d\" name=\"A%1$d\" section=\"%s\" rect=\"0 0 1000 1400\" zoom_scales=\"100\">",
                    p, sections[p - 1]));
            if (p <= articles) {
                // %2$d reuses p for the region id and the text file, so page 2 gets region r2 and
                // a2.txt, which matches names[2]. The AID gets p - 1 appended, which adds a
                // character from page 11 on.
                xml.append(String.format("<article AID=\"6f1c0b4e-2a7d-4c1e-9a55-0d3b8e2f7a1%d\" region-id=\"r%d\"><title><text>Headline</text>"
                        + "<rect>100 100 800 200</rect></title><text file=\"a%2$d.txt\"/><rect>100 100 800 1000</rect></article>", p - 1, p));
                names[p] = "a" + p + ".txt";
                // The text is 20 copies of a 54-byte ASCII line, 1080 bytes in all.
                data[p] = "A line of the article's text, long enough to be kept.\n".repeat(20).getBytes(StandardCharsets.UTF_8);
            }
            xml.append("</page>");
        }
        names[0] = "layout.xml";
        data[0] = xml.append("</issue>").toString().getBytes(StandardCharsets.UTF_8);
        zip(item.getLayoutFile(), names, data);
    }

    /**
     * names and data are paired by index and must be the same length. Entries are written in array
     * order, so layout.xml comes first. FileOutputStream overwrites an existing file, and closing
     * the stream finishes the archive.
     */
    public static void zip(File file, String[] names, byte[][] data) throws IOException {
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            for (int i = 0; i < names.length; i++) {
                out.putNextEntry(new ZipEntry(names[i]));
                out.write(data[i]);
                out.closeEntry();
            }
        }
    }
}
