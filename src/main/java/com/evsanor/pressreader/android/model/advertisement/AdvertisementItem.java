/*
 * Wraps the cid, url and duration attributes of one advertisement XML element read through a SAX
 * parser, and marks the entry invalid when its url is the literal "no url".
 */
package com.evsanor.pressreader.android.model.advertisement;

import org.xml.sax.Attributes;

public class AdvertisementItem {
    private String mCid;
    private String mUrl;
    private String mDuration;
    private boolean mIsValid;

    public AdvertisementItem(Attributes attrs) {
        mCid = attrs.getValue("cid");
        mUrl = attrs.getValue("url");
        mDuration = attrs.getValue("duration");
        // A url of exactly "no url" is the only case that makes isValid return false; any other
        // url counts as valid.
        mIsValid = !mUrl.equals("no url");
    }

    public String getCid() {
        return mCid;
    }

    public String getUrl() {
        return mUrl;
    }

    public String getDuration() {
        return mDuration;
    }

    public boolean isValid() {
        return mIsValid;
    }
}
