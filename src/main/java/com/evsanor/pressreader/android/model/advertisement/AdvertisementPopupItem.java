/*
 * Holds the settings of a pop-up advertisement taken from one SAX element: the edge it opens from,
 * its timing, its side length and one image url per orientation.
 */
package com.evsanor.pressreader.android.model.advertisement;

import com.evsanor.pressreader.android.model.ApplicationConstants;
import com.evsanor.pressreader.android.model.Extensions;

import org.xml.sax.Attributes;

public class AdvertisementPopupItem {
    private AlignmentEnum mAlignment;
    private int mDuration;
    private int mTimeOpening;
    private int mSideLength;
    private String mLandscapeUrl;
    private String mPortraitUrl;

    public AdvertisementPopupItem(Attributes attrs) {
        // Any value other than the codes AlignmentEnum.parse knows, including a missing attribute,
        // gives NONE.
        mAlignment = AlignmentEnum.parse(attrs.getValue("openFrom"));
        // Duration and opening time are multiplied by ApplicationConstants.MILLISECONDS_IN_SECOND,
        // with 0 passed to Extensions.tryParse as the fallback. sideLength below is kept unscaled.
        mDuration = Extensions.tryParse(attrs.getValue("duration"), 0) * ApplicationConstants.MILLISECONDS_IN_SECOND;
        mTimeOpening = Extensions.tryParse(attrs.getValue("timeOpening"), 0) * ApplicationConstants.MILLISECONDS_IN_SECOND;
        mSideLength = Extensions.tryParse(attrs.getValue("sideLength"), 0);
        mLandscapeUrl = attrs.getValue("landscapeUrl");
        mPortraitUrl = attrs.getValue("portraitUrl");
    }

    public AlignmentEnum getAlignment() {
        return mAlignment;
    }

    public int getDuration() {
        return mDuration;
    }

    public int getTimeOpening() {
        return mTimeOpening;
    }

    public int getSideLength() {
        return mSideLength;
    }

    public String getLandscapeUrl() {
        return mLandscapeUrl;
    }

    public String getPortraitUrl() {
        return mPortraitUrl;
    }
}
