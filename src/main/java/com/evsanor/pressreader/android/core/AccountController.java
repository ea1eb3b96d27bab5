/*
 * Fetches the account status from the server and builds an AccountStatus from the reply. It also
 * hands out OrderHelper instances. getAccountStatus first attaches SAX-style listeners to the
 * request's response elements, then calls sendRequest, and returns the status object those
 * listeners filled. While the reply is being handled, several values are also written to the
 * shared custom user settings: the API key, the read-issues flag, the phone-label settings, the
 * free-trial flag and the trial end time. After the request, the stored trial end date decides
 * whether a one-hour-left reminder is scheduled or cancelled.
 */
package com.evsanor.pressreader.android.core;

import android.app.Activity;
import android.sax.EndTextElementListener;
import android.sax.StartElementListener;
import android.util.Log;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.catalog.BundleStatus;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.xml.sax.Attributes;

public class AccountController
{
    /**
     * Only a single "d" is used for the day, so when parsing, both one-digit and two-digit days of
     * the month are accepted.
     */
    private final static SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-d", Locale.getDefault());

    
    /**
     * Returns null if sendRequest or the trial-timer step that follows it throws. Otherwise it
     * returns a status whose fields stay at their Java defaults (null, 0 or false) for any element
     * or attribute missing from the reply.
     */
    public AccountStatus getAccountStatus()
    {
        final AccountStatus status = new AccountStatus();
        
        // The listeners below are all attached before sendRequest is called, and the status is
        // read only after it, so every field is filled while the reply is handled.
        HttpRequestHelper request = new HttpRequestHelper("get-account-status");
        
        // The text of this element is saved straight into the custom settings; it is not stored on
        // the status object.
        request.getResponseElement().getChild("gigya-api-key").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                GApp.sInstance.getUserSettings().getCustom().edit().putString("gigya_online_key", body).commit();
            }
        });
                
        // Every attribute of the account-status element is read in this single start callback, so
        // its children play no part here.
        request.getResponseElement().getChild("account-status").setStartElementListener(new StartElementListener() {

            public void start(Attributes attributes) {
                status.setSubscriptionPlan(attributes.getValue("subscription-plan"));
                status.setSubscriptionId(attributes.getValue("subscription-id"));
                try
                {
                    // Integer.parseInt throws NumberFormatException for a missing (null) attribute
                    // as well as for bad text, so both cases fall back to status 0.
                    status.setSubscriptionStatus(Integer.parseInt(attributes.getValue("subscription-status")));
                } catch (NumberFormatException e) 
                {
                    status.setSubscriptionStatus(0);
                    e.printStackTrace();
                }
                
                try {
                    // A missing attribute throws NumberFormatException here, so both the status
                    // field and the stored "hasreadissues" flag keep their previous values. Any
                    // value above zero counts as true; for example, "3" gives true.
                    int hasReadIssues = Integer.parseInt(attributes.getValue("has-read-issues") );
                    
                    status.setHasReaadIssues(hasReadIssues > 0);
                    
                    GApp.sInstance.getUserSettings().getCustom().edit().putBoolean("hasreadissues", hasReadIssues > 0).commit();
                    
                } catch (NumberFormatException e){
                    e.printStackTrace();
                } catch(NullPointerException e){
                    e.printStackTrace();
                }
                
                // Only the exact string "1" enables the phone option; a missing attribute or any
                // other text stores false.
                GApp.sInstance.getUserSettings().getCustom().edit().putBoolean("show_print_subscription_phone", "1".equals(attributes.getValue("show-print-subscriber-phone"))).commit();
                
                GApp.sInstance.getUserSettings().getCustom().edit().putString("print_subscription_phone_label", attributes.getValue("print-subscriber-phone-name")).commit();
                
                // "1" means true; any other value, or no attribute, means false. The same
                // convention is used for the other flag attributes here.
                final boolean isFree = "1".equals(attributes.getValue("is-free"));
                status.setIsFree(isFree);
                
                try {
                    status.setRemainingFreeCredits(Integer.parseInt(attributes.getValue("remaining-free-credits")));
                }
                catch (NumberFormatException e) 
                {
                    e.printStackTrace();
                }
                catch(NullPointerException e){
                    e.printStackTrace();
                }
                
                try {
                    // Float.parseFloat(null) throws NullPointerException, so a missing price is
                    // explicitly set to 0. Malformed text only logs and leaves the field at its
                    // default of 0.
                    status.setAdditionalNewspaperPrice(Float.parseFloat(attributes.getValue("additional-newspaper-price")));
                } 
                catch (NumberFormatException e) 
                {
                    e.printStackTrace();
                }
                catch(NullPointerException e)
                {
                    e.printStackTrace();
                    status.setAdditionalNewspaperPrice(0);
                }
                
                status.setAdditionalNewspaperPriceFormatted(attributes.getValue("additional-newspaper-price-formatted"));
                
                try
                {
                    // A missing attribute makes parse throw, and so does an unreadable one; either
                    // way the error is logged and the expiration date stays null.
                    status.setExpirationDate(sDateFormat.parse(attributes.getValue("expiration-date")));
                }
                catch(Exception e){
                    Log.e(getClass().getName(), "Unable to process expiration date");
                }
                
                String isRenewedString = attributes.getValue("is-renewed");
                // Kept as a three-state Boolean: null when the attribute is absent, true only for
                // "1", and false for any other value.
                status.setIsRenewed(isRenewedString != null ? "1".equals(isRenewedString) : null);
                
                status.setAdditionalNewspaperPriceFormatted(attributes.getValue("additional-newspaper-price-formatted"));
                status.setAdditionalNewspaperPriceCurrency(attributes.getValue("additional-newspaper-price-currency"));
                status.setShowRemainingFreeCredits("1".equals(attributes.getValue("show-remaining-free-credits")));
                status.setLogonName(attributes.getValue("logon-name"));
                // The logon name is also copied into the user settings, so code outside this
                // status object can read it.
                GApp.sInstance.getUserSettings().setLogonName(status.getLogonName());
                status.setIsTrial("1".equals(attributes.getValue("trial")));
                status.setIsSponsored("1".equals(attributes.getValue("sponsorship")));
                
            }
        
        });
        
        
        request.getResponseElement().getChild("new-version").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                status.setUpdateNewVersion(body);
            }
        });
        
        request.getResponseElement().getChild("download-url").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                status.setUpdateDownloadUrl(body);
            }
        });
        

        
        request.getResponseElement().getChild("message-subject").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                try
                {

                    status.setMessageBodyCode(Integer.parseInt(body));
                    status.setMessageBodyCode(R.string.push_message_title);
                }
                catch(Exception e){
                    Log.e(getClass().getName(), "Unable to process message subject");
                    status.setMessageBodyCode(R.string.push_message_title);
                }
            }
        });

        request.getResponseElement().getChild("message-body").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                try
                {

                    status.setMessageSubjectCode(Integer.parseInt(body));
                    status.setMessageSubjectCode(R.string.push_message_text);
                }
                catch(Exception e){
                    Log.e(getClass().getName(), "Unable to process message body");
                    status.setMessageSubjectCode(R.string.push_message_text);
                }
            }
        });

        
        
        // Runs once for each bundle element under "bundles", so the list gets one BundleStatus per
        // element, in document order.
        request.getResponseElement().getChild("bundles").getChild("bundle").setStartElementListener(new StartElementListener(){
            @Override
            public void start(Attributes attributes) {
                try
                {
                    String bundleId = attributes.getValue("bundle-id");
                    String userBundleId = attributes.getValue("user-bundle-id");
                    String issueStartDate = attributes.getValue("issue-start-date");
                    String issueFinishDate = attributes.getValue("issue-finish-date");
                    String serverTime = attributes.getValue("current-server-time");

                    // Store the bundle end time, shifted by the offset between the local and the server clock
                    if (issueFinishDate != null && serverTime != null) {
                        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z", Locale.US);
                        try {
                            // Both times are read as GMT. Example: if the server reports 12:00:00
                            // and the local clock shows 12:05:00, the offset is 300000 ms, so a
                            // finish time of 18:00:00 is stored as the local 18:05:00.
                            Date serverDate = f.parse(serverTime + " " + "GMT");
                            long serverTimeInMillis = serverDate.getTime();
                            long offset = System.currentTimeMillis() - serverTimeInMillis;
                            
                            Date date = f.parse(issueFinishDate + " " + "GMT");
                            long finalTimeInMillis = date.getTime();
                            finalTimeInMillis = finalTimeInMillis + offset;
                            
                            // With several bundles, each one overwrites "finaldate", so the last
                            // bundle that has both dates wins.
                            GApp.
                            sInstance.
                            getUserSettings().
                            getCustom().edit().
                            putLong("finaldate", finalTimeInMillis).
                            commit();
                        } 
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    
                    boolean isFreeTrialBundle = "1".equals(attributes.getValue("is-free-trial-bundle"));
                    // This is overwritten for every bundle, so the stored flag reflects only the
                    // last bundle in the reply.
                    GApp.sInstance.getUserSettings().getCustom().edit().putBoolean("is_free_trial_bundle", isFreeTrialBundle).commit();
                    BundleStatus bundle = new BundleStatus(bundleId, userBundleId, issueStartDate, issueFinishDate, isFreeTrialBundle);
                    
                    // The list is created lazily, so if the reply has no bundle elements,
                    // getAccountBundles stays null rather than empty.
                    if (status.getAccountBundles() == null)
                    {
                        status.setAccountBundles(new ArrayList<BundleStatus>());                    
                    }
                    
                    status.getAccountBundles().add(bundle);
                }
                catch(Exception e){
                    // Any failure while building a bundle skips only that bundle; the rest of the
                    // reply is still processed.
                    Log.e(getClass().getName(), "Unable to process bundle info");
                }
            }           
        });

        
        try {
            request.sendRequest();
             
            // The one-hour timer is cancelled unless a stored trial end date still lies in the
            // future.
            boolean needCancelOneHourTimer = true;
            
            Date dateFinal = AccountStatus.getTrialEndDate();
            if (dateFinal != null) {
                Date dateNow = new Date();
                if (dateNow.getTime() < dateFinal.getTime()) {
                    needCancelOneHourTimer = false;
                    // Example: if the trial ends in 3 hours, delta is 10800000 ms, which is above
                    // one hour, so the reminder is scheduled for the end time minus 3600000 ms.
                    // With 30 minutes left, nothing is scheduled, but the existing timer is not
                    // cancelled either.
                    long delta = dateFinal.getTime() - dateNow.getTime(); 
                    // one hour in milliseconds
                    if (delta > 3600000L) {
                        GApp.sInstance.getTrialController().notifyOneHourLeft(dateFinal.getTime() - 3600000L);
                    }
                }
            }
            
            if (needCancelOneHourTimer) {
                GApp.sInstance.getTrialController().cancelTimerOneHourLeft();
            }
        } catch (Exception e) {
            e.printStackTrace();
            // The partly filled status is thrown away, so callers only ever get null or a status
            // built from a complete request.
            return null;
        } 
            
        return status;
    }
        
    public final OrderHelper createOrderHelper() {
        // Creates a helper with a fresh result holder and no activity or listeners.
        return createOrderHelper(new OrderHelper.Result(), null, null, null);
    }
        
    /**
     * @param result object for store results of call
     * @param activity is optional
     * @param orderListener is optional listener for notify order result, success or fail 
     * @param authorizationListener is optional listener for notify authorization
     */
    public OrderHelper createOrderHelper(OrderHelper.Result result, Activity activity, 
            OrderHelper.OnOrderCompleteListener orderListener, OrderHelper.OnAuthorizationListener authorizationListener) {
        // Always creates an OrderHelperEx, so every caller of either overload gets that
        // implementation.
        return new OrderHelperEx(result, activity, orderListener, authorizationListener);
    }
}
