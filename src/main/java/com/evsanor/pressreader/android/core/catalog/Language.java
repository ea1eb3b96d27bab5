/*
 * Models a catalog language by ISO code and name, where a non-empty code replaces the given name
 * with its localized display name. The newspaper count is only stored, and it stays 0 until
 * setNewspaperCount is called.
 */
package com.evsanor.pressreader.android.core.catalog;

import android.text.TextUtils;

import java.util.Locale;

public class Language {
    private final String mIso;
    private String mName;
    private int NewspaperCount;

    public Language(String name, String iso) {
        mName = name;
        mIso = iso;

        // For example, "fr" gives "French" on an English device; the given name is kept only for
        // an empty code.
        if (!TextUtils.isEmpty(mIso)) {
            try {
                mName = new Locale(iso).getDisplayLanguage(Locale.getDefault());
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    public String getName() {
        return mName;
    }

    public String getIsoName() {
        return mIso;
    }

    public int getNewspaperCount() {
        return NewspaperCount;
    }

    public void setNewspaperCount(int newspaperCount) {
        this.NewspaperCount = newspaperCount;
    }
}
