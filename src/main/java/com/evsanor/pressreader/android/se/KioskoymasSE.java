/*
 * Finds the titles that list a given newspaper as their regional parent, scanning every newspaper
 * of the active service.
 */
package com.evsanor.pressreader.android.se;

import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.catalog.Newspaper;

import java.util.ArrayList;
import java.util.List;

public class KioskoymasSE extends BaseSE {
    public static final String AUTH_TOKEN_KEY = "AUTH_TOKEN_KEY_PLACEHOLDER";
    public static final String KYM_SCHEME = "kym";
    public static final String KYM_CID = "cid";
    public static final String KYM_DATE = "date";
    public static final String KYM_MAINCID = "maincid";
    public static final String KYM_PURCHASE = "purchase";
    public static final String KYM_FAVORITES = "mikiosko";

    public static List<Newspaper> getOtherEditions(Newspaper base) {
        List<Newspaper> all = Newspaper.getNewspapers(Service.getActive().getId());

        List<Newspaper> filtered = new ArrayList<Newspaper>();

        for (Newspaper title : all) {
            // The match runs on the base cid only, so the base title itself is returned only if
            // its own regional parent cid equals its cid.
            if (base.getCid().equals(title.getRegionalParentCid())) {
                filtered.add(title);
            }
        }

        return filtered;
    }

}
