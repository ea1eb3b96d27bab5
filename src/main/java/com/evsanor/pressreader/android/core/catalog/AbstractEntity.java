/*
 * Base for catalog entities that carries a service id and offers lenient parsers. These turn
 * string attributes into booleans, numbers and dates, and each falls back to a default instead of
 * throwing.
 */
package com.evsanor.pressreader.android.core.catalog;

import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public abstract class AbstractEntity {
    protected long mServiceId;
    private static final SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());

    public long getServiceId() {
        return mServiceId;
    }

    public void setServiceId(long serviceId) {
        mServiceId = serviceId;
    }

    protected static boolean getBoolAttrValue(String value) {
        // True only for 1; values such as true or yes, an empty string or null all give false.
        return !TextUtils.isEmpty(value) && value.equalsIgnoreCase("1");
    }

    protected static float getFloatAttrValue(String value, float defaultValue) {
        if (!TextUtils.isEmpty(value)) {
            try {
                defaultValue = Float.parseFloat(value);
            } catch (Exception e) {
            }
        }
        return defaultValue;
    }

    protected static int getIntAttrValue(String value, int base, int defaultValue) {
        if (!TextUtils.isEmpty(value)) {
            try {
                // Parses in the given base; for example ff with base 16 gives 255. An empty or
                // unparseable value keeps the default.
                defaultValue = Integer.parseInt(value, base);
            } catch (Exception e) {
            }
        }
        return defaultValue;
    }

    protected static Date getDateAttrValue(String value) {
        try {
            // The shared SimpleDateFormat is not thread-safe, so parsing is serialized on it. A
            // null or unparseable value yields the current date instead of an error.
            synchronized (formatter) {
                return formatter.parse(value);
            }
        } catch (Exception e) {
        }
        return new Date();
    }
}
