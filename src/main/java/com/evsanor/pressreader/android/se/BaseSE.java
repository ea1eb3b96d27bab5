package com.evsanor.pressreader.android.se;

import android.sax.StartElementListener;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.core.HttpRequestHelper;
import com.evsanor.pressreader.android.core.catalog.Newspaper;

import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.xml.sax.Attributes;

/**
 * Base for the SE helpers: static lookups of the latest issue date, resource ids and URL checks
 * shared by subclasses.
 */
public abstract class BaseSE {

    public static final String DAILYTEL_JOIN = "http://pages.news-signup.example/join";

    /**
     * SimpleDateFormat is not thread-safe, so concurrent callers of this shared instance need
     * their own locking.
     */
    public static final SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd", java.util.Locale.getDefault());

    /**
     * Использовется для выяснения последней даты публикации выпуска журнала/газеты.
     * Перед тем как использовать обязательно проверьте latestIssueDate!=null после вызова и вставьте "no current issue"
     * если равна null
     *
     * @param title To get last date of.
     */
    public static void getTitleIssueDate(final Newspaper title) {
        HttpRequestHelper helper = new HttpRequestHelper("get-latest-issue-info");
        StringBuilder sb = new StringBuilder();
        // Both formats are made per call so the parser callback never shares state with another
        // request.
        final SimpleDateFormat issueDateFormat = new SimpleDateFormat("yyyy-MM-dd", java.util.Locale.getDefault());
        final SimpleDateFormat issueActivationDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.getDefault());
        sb.append("<cid>").append(title.getCid()).append("</cid>");
        helper.setRequestBody(sb.toString());

        // Only the start of each cids/item element is read; a response with several items leaves
        // the fields of the last one parsed.
        helper.getResponseElement()
                .getChild("cids")
                .getChild("item").setStartElementListener(new StartElementListener() {

            @Override
            public void start(Attributes attributes) {
                try {
                    // On a missing or bad "date" the callback returns early, leaving
                    // latestIssueDate and the activation date as they were.
                    title.latestIssueDate = issueDateFormat.parse(attributes.getValue("date"));
                } catch (ParseException e) {
                    e.printStackTrace();
                    return;
                }

                try {
                    title.latestIssueActivationDate = issueActivationDateFormat.parse(attributes.getValue("activated"));
                } catch (ParseException e) {
                    // An unparseable activation time falls back to now, so the issue counts as
                    // just activated.
                    title.latestIssueActivationDate = new Date();
                    e.printStackTrace();
                }
            }
        });

        // Network or parse failures are only logged; callers see it only as an unchanged
        // latestIssueDate.
        try {
            helper.sendRequest();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Return true if given url exists. Otherwise return false.
     *
     * @param url Url to check
     * @return True if url exits.
     */
    public boolean isUrlExists(String url) {
        try {
            // setFollowRedirects is static and affects every HttpURLConnection in the process, not
            // just this check.
            HttpURLConnection.setFollowRedirects(false);
            boolean https = url.startsWith("https");
            URL checkUrl = new URL(url);
            HttpURLConnection con = null;
            if (https) {
                con = (HttpsURLConnection) checkUrl.openConnection();
            } else {
                con = (HttpURLConnection) checkUrl.openConnection();
            }
            // HEAD fetches only the status line and headers, so the body is never downloaded.
            con.setRequestMethod("HEAD");
            con.setUseCaches(false);
            int response = con.getResponseCode();
            // Only a 404 counts as missing; any other status, including redirects left unfollowed,
            // and any exception return true.
            if (response == 404) return false;
        } catch (Exception e) {
        }
        return true;
    }

    /**
     * Use this method to get id of resource
     *
     * @param type   Folder of resource (layout, string, drawable etc)
     * @param xmlRes Name of resource to fetch
     * @return Resource id.
     */
    public static int getResourceId(String type, String xmlRes) {
        // Returns 0 when no resource with that name and type exists in the app package.
        return GApp.sInstance.getResources().getIdentifier(xmlRes, type, GApp.sInstance.getPackageName());
    }

    public static List<Newspaper> filterNewspapers(List<Newspaper> newspapers, Newspaper.NewspaperType type) {
        if (newspapers != null) {
            List<Newspaper> filtered = new ArrayList<Newspaper>();
            for (Newspaper newspaper : newspapers) {
                if (newspaper.getType() == type) {
                    filtered.add(newspaper);
                }
            }
            return filtered;
        }

        return newspapers;
    }
}
