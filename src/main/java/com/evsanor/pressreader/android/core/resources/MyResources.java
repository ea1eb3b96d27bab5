/*
 * Replaces the app's string, text and string-array lookups with translations loaded from a
 * downloaded zip archive. On construction it unpacks two XML entries from that archive into the
 * strings cache folder: a locale-specific one and the default string.xml. It parses each into its
 * own pair of in-memory tables. The getString, getText and getStringArray overrides map a resource
 * id to its entry name and answer from the locale tables first, then the default tables, then the
 * compiled resources. prepareResources installs a LayoutInflater factory that re-resolves text,
 * hint, prompt and entries attributes for a fixed set of widget tags.
 */
package com.evsanor.pressreader.android.core.resources;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.sax.Element;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.core.DataStorageHelper;
import com.evsanor.pressreader.android.core.utils.FileUtil;
import com.evsanor.pressreader.android.view.TitleView;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

import org.xml.sax.Attributes;

public class MyResources extends Resources {
    private static final String TAG = "MyResources";

    /**
     * Parsed content of one XML file: plain strings by name, arrays by name in document order, and
     * the unpacked file they came from. The file is null when none was found, and both tables then
     * stay empty.
     */
    private static final class MyResourceItems {
        public final Hashtable<String, String> hash = new Hashtable<String, String>();
        public final Hashtable<String, List<String>> hashArrays = new Hashtable<String, List<String>>();
        public File file;
    }

    private static final class MyResourceItem {
        public String tag;
    }

    /**
     * items holds the locale-specific translations and itemsDefault holds the archive's
     * string.xml; lookups consult them in that order.
     */
    private final MyResourceItems items = new MyResourceItems();
    private final MyResourceItems itemsDefault = new MyResourceItems();

    @SuppressWarnings("deprecation")
    public MyResources(AssetManager assets, DisplayMetrics metrics, Configuration config) {
        super(assets, metrics, config);

        // getLanguageFile returns null when the archive is missing or empty or has no matching
        // entry, and readData then does nothing.
        items.file = getLanguageFile(false);
        readData(items);

        itemsDefault.file = getLanguageFile(true);
        // The default file is parsed only when its path differs from the locale file's or either
        // is absent, so the same content is not read twice.
        if (items.file == null || itemsDefault.file == null || !items.file.getAbsolutePath().equals(itemsDefault.file.getAbsolutePath())) {
            readData(itemsDefault);
        }

        // Runs each time an instance is built; it only logs and changes no table.
        debugCheckValues();
    }

    /**
     * Parses a resources XML with android.sax listeners. myResourceItem is shared state: each
     * string or string-array start element stores its name attribute, and the following text
     * callbacks file their values under that name. A repeated string name keeps the last value,
     * while a repeated array name keeps appending to the one list created on its first item. A
     * parse or IO failure is only printed, and any entries stored before it remain.
     */
    private static void readData(final MyResourceItems items) {
        if (items.file != null) {
            final MyResourceItem myResourceItem = new MyResourceItem();

            final RootElement root = new RootElement("resources");
            Element chapter = root.getChild("string");

            chapter.setStartElementListener(new StartElementListener() {
                @Override
                public void start(Attributes attributes) {
                    myResourceItem.tag = attributes.getValue("name");
                }
            });

            chapter.setEndTextElementListener(new EndTextElementListener() {

                @Override
                public void end(String body) {
                    items.hash.put(myResourceItem.tag, getConvertedString(body));
                }
            });

            final Element chapterArray = root.getChild("string-array");

            chapterArray.setStartElementListener(new StartElementListener() {
                @Override
                public void start(Attributes attributes) {
                    myResourceItem.tag = attributes.getValue("name");
                }
            });

            // Only item elements nested in string-array are matched, so an array with no items
            // never gets an entry and lookups for it fall back.
            Element item = chapterArray.getChild("item");

            item.setEndTextElementListener(new EndTextElementListener() {
                @Override
                public void end(String body) {
                    List<String> itemsList = items.hashArrays.get(myResourceItem.tag);
                    if (itemsList == null) {
                        itemsList = new ArrayList<String>();
                        items.hashArrays.put(myResourceItem.tag, itemsList);
                    }
                    itemsList.add(getConvertedString(body));
                }
            });
            InputStream stream = null;
            try {
                stream = new FileInputStream(items.file);
                Xml.parse(stream, Xml.Encoding.UTF_8, root.getContentHandler());
            } catch (Throwable e) {
                e.printStackTrace();
            } finally {
                // The stream is closed whether or not parsing succeeded.
                FileUtil.closeStream(stream);
            }
        }
    }

    /**
     * Turns the two-character sequences backslash-n and backslash-t into a newline and a tab. A
     * backslash followed by any other character is dropped and that character is kept, so
     * backslash-quote becomes a quote. A backslash at the very end is kept. Example: a, backslash,
     * t, b yields a, tab, b.
     */
    private static String getConvertedString(String body) {
        StringBuilder buffer = new StringBuilder();
        for (int i = 0; i < body.length(); i++) {
            char c = body.charAt(i);
            if (c == '\\' && i + 1 < body.length()) {
                char next = body.charAt(i + 1);
                if (next == 'n') {
                    buffer.append('\n');
                    i++;
                } else if (next == 't') {
                    buffer.append('\t');
                    i++;
                }
            } else {
                buffer.append(c);
            }
        }
        return buffer.toString();
    }

    /**
     * Finds the translation archive in the string resource's download directory, lists its root
     * entries, and unpacks one of them into the strings cache folder. With defaultFile true it
     * unpacks string.xml; otherwise it tries entries named from the configured locale's language.
     * Returns null when the archive is absent, empty or not a plain file, or when no suitable
     * entry unpacks.
     */
    private File getLanguageFile(boolean defaultFile) {
        ResourceUrl.StringResourceUrl resourceUrl = new ResourceUrl.StringResourceUrl();

        File file = new File(resourceUrl.getDirectory(), resourceUrl.documentName);

        if (!file.exists() || file.length() == 0 || !file.isFile()) {
            return null;
        }

        Hashtable<String, File> hashTable = FileUtil.getZipRootFiles(file.getAbsolutePath());

        File folder = DataStorageHelper.getCacheDir("strings");

        if (defaultFile) {
            File file2 = hashTable.get("string.xml");
            if (file2 == null) {
                Log.e(TAG, "Unable to find default resource string.xml in file " + file.getAbsolutePath());
                return null;
            }

            return unpackStringResource(resourceUrl, folder, file2.getName());
        } else {
            // Candidates have the form string-<...>.xml and are checked against the archive's root
            // entries. The first one that also unpacks to a non-empty file wins; if none does,
            // only the default table is used.
            Locale locale = getConfiguration().locale;
            if (locale != null) {
                String language = locale.getLanguage();
                if (language != null && language.length() != 0) {
                    String[] sp = language.split("-");
                    for (int i = sp.length - 1; i >= 0; i--) {
                        StringBuilder buffer = new StringBuilder();
                        for (int j = 0; j <= i; j++) {
                            if (buffer.length() != 0) {
                                buffer.append("-");
                            }
                            buffer.append(sp[i]);
                        }

                        String resourceName = "string" + "-" + buffer.toString() + ".xml";
                        // Lowercasing makes the lookup match lowercase entry names whatever case
                        // the language code has.
                        resourceName = resourceName.toLowerCase();
                        File file2 = hashTable.get(resourceName);
                        if (file2 != null) {
                            File result = unpackStringResource(resourceUrl, folder, resourceName);
                            if (result != null) {
                                return result;
                            }
                        }
                    }
                }
            }

            return null;
        }
    }

    /**
     * Extracts a single named entry from the archive into folder and returns the extracted file.
     * Returns null if unzipping throws or the result is missing or empty.
     */
    private File unpackStringResource(ResourceUrl.StringResourceUrl resourceUrl, File folder, String filename) {
        List<String> filesUnpack = new ArrayList<String>();
        filesUnpack.add(filename);

        File outFile = new File(folder, filename);
        // Deleting any earlier copy first means the existence check below reflects this
        // extraction, not a stale file from a previous run.
        outFile.delete();

        try {
            FileUtil.unzip(new File(resourceUrl.getDirectory(), resourceUrl.documentName).getAbsolutePath(), folder.getAbsolutePath(), filesUnpack);
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        }

        if (!outFile.exists() || !outFile.isFile() || outFile.length() == 0) {
            return null;
        }

        return outFile;
    }

    /**
     * Compares the loaded translations with the compiled resources. Keys with no matching string
     * id are logged as unknown, and values that differ from the compiled text are logged with both
     * values. super.getString is used so the comparison sees the compiled value rather than this
     * class's override.
     */
    private void debugCheckValues() {
        for (String tag : items.hash.keySet()) {
            int resId = getIdentifier(tag, "string", GApp.sInstance.getPackageName());
            if (resId == 0 || resId == -1) {
                Log.e(TAG, "Unknown translation for " + tag);
                continue;
            }

            if (!items.hash.get(tag).equals(super.getString(resId))) {
                Log.e(TAG, "Key=" + tag + " Value: " + items.hash.get(tag) + " Expected: " + super.getString(resId));
            }
        }

    }

    /**
     * Maps an id to its resource entry name. Ids 0 and -1 are treated as no resource, and a lookup
     * failure is printed and yields null, so callers fall back to the compiled resources.
     */
    private String getResourceIdentification(int id) {
        if (id == 0 || id == -1) {
            return null;
        }

        String resourceID = null;
        try {
            resourceID = super.getResourceEntryName(id);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return resourceID;
    }

    /**
     * Lookup order is locale table, then default table, then compiled resource. Example: if only
     * string.xml defines the entry name, its value is returned even when a locale file was loaded.
     */
    @Override
    public String getString(int id) throws NotFoundException {
        String resourseName = getResourceIdentification(id);

        if (resourseName == null || resourseName.length() <= 0) {
            return super.getString(id);
        }

        if (items.hash.containsKey(resourseName)) {
            return items.hash.get(resourseName);
        } else if (itemsDefault.hash.containsKey(resourseName)) {
            return itemsDefault.hash.get(resourseName);
        }

        return super.getString(id);
    }

    /**
     * Uses the same lookup order as getString; a hit returns the table's plain String as the
     * CharSequence.
     */
    @Override
    public CharSequence getText(int id) throws NotFoundException {
        String resourseName = getResourceIdentification(id);

        if (resourseName == null || resourseName.length() <= 0) {
            return super.getText(id);
        }

        if (items.hash.containsKey(resourseName)) {
            return items.hash.get(resourseName);
        } else if (itemsDefault.hash.containsKey(resourseName)) {
            return itemsDefault.hash.get(resourseName);
        }

        return super.getText(id);
    }

    /**
     * Arrays follow the same order but as whole lists: a locale array, if present, replaces the
     * default one entirely rather than merging with it. A fresh array is built from the list on
     * each call.
     */
    @Override
    public String[] getStringArray(int id) throws NotFoundException {
        String resourseName = getResourceIdentification(id);

        if (resourseName == null || resourseName.length() <= 0) {
            return super.getStringArray(id);
        }

        List<String> itemsList = items.hashArrays.get(resourseName);
        if (itemsList == null) {
            itemsList = itemsDefault.hashArrays.get(resourseName);
        }

        if (itemsList != null) {
            return itemsList.toArray(new String[itemsList.size()]);
        }

        return super.getStringArray(id);
    }

    /**
     * Linear search by attribute name; returns -1 when the attribute is not present.
     */
    private static int getAttributeIndex(AttributeSet attrs, String name) {
        for (int i = 0; i < attrs.getAttributeCount(); i++) {
            String attrName = attrs.getAttributeName(i);
            if (attrName.equals(name)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the resource id referenced by the named attribute. It returns -1 when the attribute
     * is absent or is not a resource reference, such as a literal text value, so callers leave
     * that attribute as inflated.
     */
    private static int getAttributeResourceValue(AttributeSet attrs, String name) {
        int idx = getAttributeIndex(attrs, name);
        return idx == -1 ? -1 : attrs.getAttributeResourceValue(idx, -1);
    }

    /**
     * Installs the factory on the context's LayoutInflater; the platform allows only one factory
     * per inflater, so a second call on the same inflater throws. Tag names are compared
     * case-insensitively as bare names. Any unlisted tag returns null, so normal inflation creates
     * it.
     */
    public static void prepareResources(Context context) {
        LayoutInflater mInflater = LayoutInflater.from(context);

        mInflater.setFactory(new LayoutInflater.Factory() {

            @Override
            public View onCreateView(String name, Context context, AttributeSet attrs) {
                View view = null;
                if (name.equalsIgnoreCase("TextView") || name.equalsIgnoreCase("TitleView")) {
                    if (name.equalsIgnoreCase("TextView")) {
                        view = new TextView(context, attrs);
                    } else if (name.equalsIgnoreCase("TitleView")) {
                        view = new TitleView(context, attrs);
                    } else {
                        return null;
                    }

                    // The view is first built from attrs. Its text is then replaced by resolving
                    // the same resource id through the application's Resources, which is where a
                    // translated value can take effect.
                    int textRes = getAttributeResourceValue(attrs, "text");
                    if (textRes != -1) {
                        ((TextView) view).setText(GApp.sInstance.getResources().getString(textRes));
                    }

                } else if (name.equalsIgnoreCase("CheckBox")) {
                    view = new CheckBox(context, attrs);
                    int textRes = getAttributeResourceValue(attrs, "text");
                    if (textRes != -1) {
                        ((CheckBox) view).setText(GApp.sInstance.getResources().getString(textRes));
                    }
                } else if (name.equalsIgnoreCase("Button")) {
                    view = new Button(context, attrs);
                    int textRes = getAttributeResourceValue(attrs, "text");
                    if (textRes != -1) {
                        ((Button) view).setText(GApp.sInstance.getResources().getString(textRes));
                    }
                } else if (name.equalsIgnoreCase("EditText")) {
                    view = new EditText(context, attrs);
                    int textRes = getAttributeResourceValue(attrs, "text");
                    if (textRes != -1) {
                        ((EditText) view).setText(GApp.sInstance.getResources().getString(textRes));
                    }
                    // EditText also gets its hint re-resolved the same way.
                    textRes = getAttributeResourceValue(attrs, "hint");
                    if (textRes != -1) {
                        ((EditText) view).setHint(GApp.sInstance.getResources().getString(textRes));
                    }

                } else if (name.equalsIgnoreCase("Spinner")) {
                    Spinner spinner = new Spinner(context, attrs);

                    int textRes = getAttributeResourceValue(attrs, "prompt");
                    if (textRes != -1) {
                        spinner.setPrompt(GApp.sInstance.getResources().getString(textRes));
                    }
                    // A non-null entries array replaces the spinner's entries with an adapter that
                    // uses the platform's simple spinner layouts.
                    textRes = getAttributeResourceValue(attrs, "entries");
                    if (textRes != -1) {
                        String[] list = GApp.sInstance.getResources().getStringArray(textRes);
                        if (list != null) {
                            ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(context, android.R.layout.simple_spinner_item, list);
                            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                            spinner.setAdapter(adapter);
                        }
                    }
                    view = spinner;
                }
                return view;
            }
        });
    }
}
