/*
 * Helpers over Newspaper catalog entries. getIssuesDates asks the server for the latest issue of
 * each given title and stores the answer, while findByCid and getMainTitles filter an in-memory
 * list. getIssuesDates builds a body of cid elements and registers a listener on the response
 * items before sending. That listener writes dates and flags onto the matching map entries. Only
 * after the send succeeds are all map values persisted through NewspaperDbAdapter.
 */
package com.evsanor.pressreader.android.core.utils;

import android.sax.Element;
import android.sax.StartElementListener;
import android.text.TextUtils;

import com.evsanor.pressreader.android.core.HttpRequestHelper;
import com.evsanor.pressreader.android.core.catalog.Newspaper;
import com.evsanor.pressreader.android.core.catalog.trx.NewspaperDbAdapter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.xml.sax.Attributes;

public class NewspaperUtils {

	public static Boolean getIssuesDates(final HashMap <String, Newspaper> newspapers) {
		HttpRequestHelper helper = new HttpRequestHelper("get-latest-issue-info");

		StringBuilder sb = new StringBuilder();
		final SimpleDateFormat issueDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		final SimpleDateFormat issueActivationDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		for(String cid : newspapers.keySet()) {
			sb.append("<cid>").append(cid).append("</cid>");
		}

		helper.setRequestBody(sb.toString());

		// The listener is attached before sendRequest so it is in place when the cids/item
		// elements of the response are handled.
		Element newspapersElement = helper.getResponseElement().getChild("cids").getChild("item");
		newspapersElement.setStartElementListener(new StartElementListener() {
			@Override
			public void start(Attributes attributes) {
				// Looks up by the exact cid attribute, so an item whose cid is not a key in the
				// map gives null here.
				Newspaper newmeta = newspapers.get(attributes.getValue("cid"));					
				try {
					newmeta.latestIssueDate = issueDateFormat.parse(attributes.getValue("date"));
				} catch (ParseException e) {
					e.printStackTrace();
					// An unparseable issue date skips the remaining fields for this item, whereas
					// a bad activation timestamp falls back to the current time.
					return;
				}
				try {
					newmeta.latestIssueActivationDate = issueActivationDateFormat.parse(attributes.getValue("activated"));
				}
				catch(ParseException e) {
					newmeta.latestIssueActivationDate = new Date();
					e.printStackTrace();
				}
				// When these optional attributes are absent, the existing layoutVersion and
				// soundDisabled values stay as they were.
				if (attributes.getIndex("layout-version") != -1 ) {
					newmeta.layoutVersion = Integer.parseInt(attributes.getValue("layout-version"));
				}
				if (attributes.getIndex("sound-disabled") != -1 ) {
					newmeta.soundDisabled = Integer.parseInt(attributes.getValue("sound-disabled"));
				}

			}

		});

		try {
			helper.sendRequest();
			NewspaperDbAdapter.updateLatestIssueDates(newspapers.values());
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	public static Newspaper findByCid(List<Newspaper> allNewspapers, String cid) {
        for (Newspaper newspaper : allNewspapers) {
            // Case-insensitive match that returns the first hit, or null when nothing matches.
            if (newspaper.getCid().equalsIgnoreCase(cid))
                return newspaper;
        }
        return null;
    }

    public static List<Newspaper> getMainTitles(List<Newspaper> allNewspapers) {
        List<Newspaper> mainTitles = new ArrayList<Newspaper>();
        for (Newspaper np : allNewspapers) {
            // A title counts as main when its supplement name is null or empty.
            if (TextUtils.isEmpty(np.getSupplementName())) {
                mainTitles.add(np);
            }
        }
        return mainTitles;
    }
}
