/*
 * Builds the app's runtime configuration from string resources, some of which a server-fetched
 * name/value set cached as an XML file can override. The constructor fills the fields through
 * initParams while the online map is still empty, so that first pass reads only resources. It then
 * maps the build's service name to a primary and sometimes a secondary enum constant, renames the
 * storage keys for smart-edition builds, and computes screen-dependent flags in initValues.
 * getConfig later fetches remote values, uses a stored version number to decide whether to rewrite
 * or reload the cache file, and re-runs initParams so the fields read through readStringField,
 * readBooleanField and readIntField pick up overrides. Getters expose the fields, many of them
 * only when the smart_edition resource is true.
 */
package com.evsanor.pressreader.android.core.configuration;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.sax.EndTextElementListener;
import android.sax.StartElementListener;
import android.text.TextUtils;
import android.util.Log;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.DataStorageHelper;
import com.evsanor.pressreader.android.core.HttpRequestHelper;
import com.evsanor.pressreader.android.core.NDWrapper;
import com.evsanor.pressreader.android.core.XmlHelper;
import com.evsanor.pressreader.android.core.iap.model.IapType;
import com.evsanor.pressreader.android.core.utils.XmlNode;
import com.evsanor.pressreader.android.model.Extensions;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.xml.sax.Attributes;

public class AppConfigurationBase {

    /**
     * Classifies the build by its service name. The constructor picks one constant as primary and,
     * for names that are keys of mSunMediaApps, a second constant as secondary; OTHER is the
     * primary for any name that no branch matches.
     */
    public enum AdhocsEnum {
        OTHER,
        KATHIMERINI,
        DIARIO,
        KIOSKOYMAS,
        MAINICHI,
        SUN_MEDIA,
        PHILADELPHIA,
        PHILIPPINE,
        MY_STAR,
        DAILYTEL,
        GOLDCOAST,
        JDM,
        JDQ,
        TVA,
        CANADIAN_NEWSPAPERS,
        TORONTO_SUN,
        CALGARY_SUN,
        LONDON_FREE_PRESS,
        OTTAWA_SUN,
        WINNIPEG_SUN,
        EDMONTON_SUN,
        QUEST,
        LEAGUE_CENTRAL_NRL2012,
        GLUSKIN_SHEFF,
        BOSTON_GLOBE,
        INDICE,
        CLARIN,
        OLE,
        HNA,
        LA_NACION,
        DIARIOS_REVISTAS,
        KIOSKO_PERFIL,
        POST_MEDIA,
        YEDIOTH;

        /**
         * Scans the array in order with equals and returns true on the first match. An empty array
         * gives false, and a null enumToCheck gives false because equals(null) is false; a null
         * array or a null element throws NullPointerException. Example: isOneOf({JDM, JDQ}, JDQ)
         * returns true on the second pass.
         */
        public static boolean isOneOf(AdhocsEnum[] enums, AdhocsEnum enumToCheck){
            for(AdhocsEnum e : enums)
                if(e.equals(enumToCheck))
                    return true;
            return false;
        }
    }

    /**
     * Also names the shared-preferences file that isShowTestServer opens through getDatabaseName.
     * It starts as a fixed default and is replaced by a package-name segment in smart-edition
     * builds.
     */
    private String mDatabaseName;

    /**
     * Derived from mDatabaseName; the constructor rebuilds it whenever mDatabaseName changes, so
     * the two stay paired.
     */
    private String mUseInternalMemory;

    /**
     * Never null once the constructor finishes, because the final else of the service-name chain
     * assigns OTHER.
     */
    private AdhocsEnum mPrimaryAdhoc;

    /**
     * Assigned only when the service name is a key of mSunMediaApps and stays null otherwise, so
     * readers such as isTVA must accept null; AdhocsEnum.TVA.equals(null) is simply false.
     */
    private AdhocsEnum mSecondaryAdhoc;

    /**
     * True only when the service name equals the prefix exactly, not when it merely starts with
     * it.
     */
    private boolean mMainKioskoymas;

    /**
     * Tells apart the two names that share the PHILADELPHIA branch; it is true only for the second
     * of them.
     */
    private boolean mPhiladelphiaInquirer;

    /**
     * Maps exact service-name strings to the secondary constant. containsKey and get compare whole
     * strings, so case and whitespace must match the resource.
     */
    private HashMap<String, AdhocsEnum> mSunMediaApps = new HashMap<String, AdhocsEnum>();
    private HashMap<String, AdhocsEnum> mPostMediaApps = new HashMap<String, AdhocsEnum>();
    private String mAppId;

    /**
     * Reads GApp.sInstance throughout, so the application object must exist before construction.
     * All field initializers, including mOnlineConfig near the end of the class, run before this
     * body, so initParams here sees an empty, non-null map and takes every value from resources.
     */
    public AppConfigurationBase() {
        mDatabaseName = "PressReader";
        mUseInternalMemory = "PressReader.UseInternalMemory";

        Context context = GApp.sInstance;

        // The map must be filled before the service-name chain below, whose containsKey branch
        // depends on it.
        mSunMediaApps.put("Le Journal De Quebec SmartEdition", AdhocsEnum.JDQ);
        mSunMediaApps.put("Le Journal De Montreal SmartEdition", AdhocsEnum.JDM);
        mSunMediaApps.put("TVA e-Magazine", AdhocsEnum.TVA);
        mSunMediaApps.put("Toronto Sun SmartEdition", AdhocsEnum.TORONTO_SUN);
        mSunMediaApps.put("Calgary Sun SmartEdition", AdhocsEnum.CALGARY_SUN);
        mSunMediaApps.put("Ottawa Sun SmartEdition", AdhocsEnum.OTTAWA_SUN);
        mSunMediaApps.put("Edmonton Sun SmartEdition", AdhocsEnum.EDMONTON_SUN);
        mSunMediaApps.put("Winnipeg Sun SmartEdition", AdhocsEnum.WINNIPEG_SUN);
        mSunMediaApps.put("London Free Press SmartEdition", AdhocsEnum.LONDON_FREE_PRESS);
        mSunMediaApps.put("Sun Media SmartEdition", AdhocsEnum.CANADIAN_NEWSPAPERS);

        // Falls back to the package name when Extensions.isNullOrEmpty reports the resource value
        // as null or empty.
        mAppId = context.getString(R.string.app_id);
        if(Extensions.isNullOrEmpty(mAppId))
            mAppId = getPackageName();

        // With the online map still empty at this point, every readStringField, readBooleanField
        // and readIntField call falls through to context.getString.
        initParams();
        String serviceName = context.getString(R.string.service_name);
        // Each branch compares the whole service-name resource exactly, including case and leading
        // or trailing spaces, and a name that no branch matches ends as OTHER.
        if ("Kathimerini".equals(serviceName)) {
            mPrimaryAdhoc = AdhocsEnum.KATHIMERINI;
        } else if("Diario ABC".equals(serviceName)) {
            mPrimaryAdhoc = AdhocsEnum.DIARIO;
        } else if("The Boston Globe Replica Edition".equals(serviceName)) {
            mPrimaryAdhoc = AdhocsEnum.BOSTON_GLOBE;
        } else if (serviceName.startsWith("Kioskoymas")) {
            mPrimaryAdhoc = AdhocsEnum.KIOSKOYMAS;
            mMainKioskoymas = "Kioskoymas".equals(serviceName);
        } else if("Mainichi RT".equals(serviceName)){
            mPrimaryAdhoc = AdhocsEnum.MAINICHI;
        } else if (mSunMediaApps.containsKey(serviceName)) {
            mPrimaryAdhoc = AdhocsEnum.SUN_MEDIA;
            mSecondaryAdhoc = mSunMediaApps.get(serviceName);
        } else if ("Philadelphia Daily News".equals(serviceName )|| "The Philadelphia Inquirer Digital Edition".equals(serviceName)) {
            mPrimaryAdhoc = AdhocsEnum.PHILADELPHIA;
            mPhiladelphiaInquirer = "The Philadelphia Inquirer Digital Edition".equals(serviceName);
        } else if("Philippine Daily Inquirer SmartEdition".equals(serviceName)){
            mPrimaryAdhoc = AdhocsEnum.PHILIPPINE;
        } else if("The Star".equals(serviceName)) {
            mPrimaryAdhoc = AdhocsEnum.MY_STAR;
        } else if("The Daily Telegraph SmartEdition".equals(serviceName)) {
            mPrimaryAdhoc = AdhocsEnum.DAILYTEL;
        } else if ("Gold Coast Bulletin SmartEdition".equals(serviceName)) {
            mPrimaryAdhoc = AdhocsEnum.GOLDCOAST;
        } else if ("Quest Community eNewspapers".equals(serviceName)) {
            mPrimaryAdhoc = AdhocsEnum.QUEST;
        } else if ("League Central NRL".equals(serviceName)) {
            mPrimaryAdhoc = AdhocsEnum.LEAGUE_CENTRAL_NRL2012;
        } else if ("Gluskin Sheff".equals(serviceName)) {
            mPrimaryAdhoc = AdhocsEnum.GLUSKIN_SHEFF;
        } else if ("HNA".equals(serviceName)) {
            mPrimaryAdhoc = AdhocsEnum.HNA;
        } else if ("Indice".equals(serviceName)) {
            mPrimaryAdhoc = AdhocsEnum.INDICE;
        } else if ("Clarin - Ole Smart Edition".equals(serviceName)) {
            mPrimaryAdhoc = AdhocsEnum.CLARIN;
        } else if ("Ole V1".equals(serviceName)) {
            mPrimaryAdhoc = AdhocsEnum.OLE;
        } else if("Vancouver Sun Digital".equals(serviceName) || "Calgary Herald Digital".equals(serviceName) ||
                "The Gazette Digital".equals(serviceName) || "Leader Post Digital".equals(serviceName) ||
                "Ottawa Citizen Digital".equals(serviceName) || "The Province Digital".equals(serviceName) ||
                "The StarPhoenix Digital".equals(serviceName) || "Windsor Star Digital".equals(serviceName) ||
                "National Post Digital".equals(serviceName) || "Edmonton Journal Digital".equals(serviceName)) {
            mPrimaryAdhoc = AdhocsEnum.POST_MEDIA;
        } else if("La Nacion".equals(serviceName)) {
            mPrimaryAdhoc = AdhocsEnum.LA_NACION;
        }else if("Diarios y Revistas de Paraguay v2".equals(serviceName)) {
            mPrimaryAdhoc = AdhocsEnum.DIARIOS_REVISTAS;
        } else if(" Kiosko Perfil".equals(serviceName)) {
            mPrimaryAdhoc = AdhocsEnum.KIOSKO_PERFIL;
        } else if("Yedioth Ahronotoh Digital".equals(serviceName)) {
            mPrimaryAdhoc = AdhocsEnum.YEDIOTH;
        } else {
            mPrimaryAdhoc = AdhocsEnum.OTHER;
        }

        // In smart-edition builds the storage names come from the third dot-separated segment of
        // the package name. A package "a.b.c.d" gives database name "c" and key
        // "c.UseInternalMemory"; a package with fewer than three segments throws
        // ArrayIndexOutOfBoundsException here.
        if (GeneralInfo.isSmartEdition()) {
            String uniqueName = GApp.sInstance.getPackageName().split("\\.")[2];

            mDatabaseName = uniqueName;
            mUseInternalMemory = mDatabaseName + ".UseInternalMemory";
        }
        // Runs last. It reads only resources, the API level and GlobalConfiguration.SCREEN_SIZE,
        // and none of the fields set above.
        initValues();
    }

    /**
     * Fills the configuration fields; it is called from the constructor and again near the end of
     * getConfig. Only the fields read through readStringField, readBooleanField and readIntField
     * can take online values, and all the others always come from resources. Boolean.parseBoolean
     * returns true only for "true" in any letter case, so an empty or misspelled resource gives
     * false.
     */
    private void initParams() {
        final Context context = GApp.sInstance;
        mAppName = readStringField(context, R.string.app_name, "app_name");
        mSmartEditionName = readStringField(context, R.string.smart_edition_name, "smart_edition_name");
        mHost = readStringField(context, R.string.host, "host");

        // Read straight from resources, so online values cannot change this flag, which gates many
        // getters below.
        mSmartEdition = Boolean.parseBoolean(context.getString(R.string.smart_edition));
        mRequiresPersistentWifi = Boolean.parseBoolean(context.getString(R.string.requires_persistent_wifi));
        mShowSupplementsInStore = Boolean.parseBoolean(context.getString(R.string.show_supplements_in_store));
        mEnableSort = readBooleanField(context, R.string.enable_sort, "enable_sort");

        mIncludeDeviceInfoInFeedback = Boolean.parseBoolean(context.getString(R.string.include_device_info_in_feedback));
        mFacebookAppId = readStringField(context, R.string.facebook_app_id, "facebook_app_id");
        mFacebookAppSecret = readStringField(context, R.string.facebook_app_secret, "facebook_app_secret");
        mTweeterAppId = readStringField(context, R.string.tweeter_app_id, "tweeter_app_id");
        mTweeterAppSecret = readStringField(context, R.string.tweeter_app_secret, "tweeter_app_secret");
        mInstapaperAppId = readStringField(context, R.string.instapaper_app_id, "instapaper_app_id");
        mInstapaperAppSecret = readStringField(context, R.string.instapaper_app_secret, "instapaper_app_secret");
        mEvernoteAppId = readStringField(context, R.string.evernote_app_id, "evernote_app_id");
        mEvernoteAppSecret = readStringField(context, R.string.evernote_app_secret, "evernote_app_secret");

        // A non-numeric resource leaves the value null, and getImplicitActivationRemainingIssues
        // passes that null on.
        try {
            mImplicitActivationRemainingIssues =
                    Integer.parseInt(context.getString(R.string.implicit_activation_remaining_issues));
        } catch (NumberFormatException ignored) {
            mImplicitActivationRemainingIssues = null;
        }

        mShowRegisterConfirmation = Boolean.parseBoolean(context.getString(R.string.show_register_confirmation));
        mShowFavorites = readBooleanField(context, R.string.show_favorites, "show_favorites");
        mDefineCatalogByTypeAttribute = Boolean.parseBoolean(context.getString(R.string.define_catalog_by_type_attribute));
        mShowLanguageInStore = Boolean.parseBoolean(context.getString(R.string.show_language_in_store));
        mCutSupplementTitle = Boolean.parseBoolean(context.getString(R.string.cut_supplement_title));

        // readIntField hands the text to Extensions.tryParse with -1 as its second argument, so
        // the result comes from that helper; the catch matters only if tryParse itself throws
        // NumberFormatException.
        try {
            mCatalogUpdateInterval = readIntField(context, R.string.catalogue_update_interval, "catalogue_update_interval");
        } catch (NumberFormatException ignored) {
            mCatalogUpdateInterval = null;
        }
        mShowReadingTips = Boolean.parseBoolean(context.getString(R.string.show_reading_tips));
        mShowCategoriesInStore = Boolean.parseBoolean(context.getString(R.string.show_categories_in_store));
        mHideRegister = Boolean.parseBoolean(context.getString(R.string.hide_register));
        mIsFreeApp = Boolean.parseBoolean(context.getString(R.string.is_free_app));
        mWebRegistration = Boolean.parseBoolean(context.getString(R.string.web_registration));
        // Trimmed so that whitespace around the resource value does not end up in the URL.
        mUpdateSubscriptionWebUrl = context.getString(R.string.web_update_subscription_url).trim();
        mShowSplashScreen = Boolean.parseBoolean(context.getString(R.string.show_splash));

        // Requires both API level Honeycomb or newer and a screen-layout size of at least large;
        // initValues applies the same test to smart flow and smart search.
        mBannerEnabled = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && GlobalConfiguration.SCREEN_SIZE >= Configuration.SCREENLAYOUT_SIZE_LARGE;
        // Taken from the debuggable bit of the application flags. setDebugMode can override it,
        // but the next initParams run, for example from getConfig, sets it back from the flag.
        mDebugMode = (GApp.sInstance.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        mTrialPromotion = Boolean.parseBoolean(context.getString(R.string.trial_promotion));
        mBundlesSupport = Boolean.parseBoolean(context.getString(R.string.bundles_support));
        mShowRadioTips = Boolean.parseBoolean(context.getString(R.string.show_radio_tips));
        mPurchaseAdviceGotoOrder = Boolean.parseBoolean(context.getString(R.string.purchase_advice_goto_order));
        mShowMyLibraryItemStatuses = Boolean.parseBoolean(context.getString(R.string.show_my_library_item_statuses));
        mMyLibraryShowSortButtons = Boolean.parseBoolean(context.getString(R.string.my_library_show_sort_buttons));
        mLocalStoreSortButtons = Boolean.parseBoolean(context.getString(R.string.local_store_sort_buttons));
        // A non-numeric resource falls back to sort value 2.
        try {
            mMyLibraryDefaultSort = Integer.parseInt(context.getString(R.string.my_library_sort));
        }
        catch (NumberFormatException e) {
            mMyLibraryDefaultSort = 2;
        }

        mAudioSupport = Boolean.parseBoolean(context.getString(R.string.radio_support));
        mAutoDelivery = Boolean.parseBoolean(context.getString(R.string.show_autodelivery));

        // A non-numeric resource falls back to -1, which getAutocleanupDays returns unchanged.
        try {
            mAutocleanup = Integer.parseInt(context.getString(R.string.autocleanup_after));
        } catch (NumberFormatException e) {
            mAutocleanup = -1;
        }

        // Spaces are removed before splitting, so "12, 34" becomes ["12", "34"], and an empty
        // resource yields a one-element list holding an empty string. Arrays.asList returns a
        // fixed-size list, so callers of getSampleIssues cannot add or remove entries.
        String[] sampleCids = context.getString(R.string.sample_issues_cids).replace(" ", "").split(",");
        mSampleIssues = Arrays.asList(sampleCids);
        mExpiredRedirect = Boolean.parseBoolean(context.getString(R.string.expired_redirect));
        mEnableUpdateSubscription = Boolean.parseBoolean(context.getString(R.string.enable_update_subscription));
        mWebTextView = Boolean.parseBoolean(context.getString(R.string.web_text_view));
        // Unlike the other numeric reads, this parse has no catch: a non-numeric resource throws
        // NumberFormatException out of initParams and therefore out of the constructor or
        // getConfig.
        mMinArticleLength = Integer.valueOf(context.getString(R.string.min_article_length));
        mJanrainEnabled = Boolean.parseBoolean(context.getString(R.string.janrain_enabled));
        mGigyaEnabled = Boolean.parseBoolean(context.getString(R.string.gigya_enabled));
        mJanrainAppId = context.getString(R.string.janrain_app_id);
        mJanrainTokenUrl = context.getString(R.string.janrain_token_url);
        mGigyaAppId = context.getString(R.string.gigya_app_id);
        mRssSupport = Boolean.parseBoolean(context.getString(R.string.rss_support));
        mRssUrl = context.getString(R.string.rss_url);
        mLatestNewsSupport = Boolean.parseBoolean(context.getString(R.string.latest_news_support));
        mCopyright = context.getString(R.string.rss_copyright);
        mAdvertisementDisplay = Boolean.parseBoolean(context.getString(R.string.advertisement_display_support));
        mAmazonIapSupport = Boolean.parseBoolean(context.getString(R.string.amazon_iap_support));

        mShowContentSizeWarningMessage = Boolean.parseBoolean(context.getString(R.string.show_content_size_warning));
        mLatestNewsDetailsLabel = context.getString(R.string.latest_news_details_label);
        mRegistrationUrl = context.getString(R.string.registration_url);
        mCutRegistrationParams = Boolean.parseBoolean(context.getString(R.string.cut_registration_params));

        mEnablePrintSubscriptions = Boolean.parseBoolean(context.getString(R.string.enable_print_subscriptions));
        mEnableGoogleAnalytics = Boolean.parseBoolean(context.getString(R.string.enable_google_analytics));
        mHideSharing = Boolean.parseBoolean(context.getString(R.string.hide_sharing));

        mVoteEnabled = Boolean.parseBoolean(context.getString(R.string.vote_enabled));
        mGoogleAnalyticsWebId = context.getString(R.string.enable_google_analytics_web_id);
        mUserIdPackageAppend = Boolean.parseBoolean(context.getString(R.string.user_id_package_append));
        mArticleDateFormat = context.getString(R.string.article_view_date_format);

        mLatestNewsUrl = context.getString(R.string.latest_news_url);
        mFlowDefault = Boolean.parseBoolean(GApp.sInstance.getString(R.string.smart_flow_default));
        mIsCommentsEnabled = Boolean.parseBoolean(GApp.sInstance.getString(R.string.comments_enabled));

        mEnableOmniture = Boolean.parseBoolean(context.getString(R.string.enable_omniture));
        mOmnitureRsid = context.getString(R.string.omniture_rsid);
        mOmnitureTrackingServer = context.getString(R.string.omniture_tracking_server);

        mSkipBillingInfoDuringRegistration = Boolean.parseBoolean(context.getString(R.string.skip_billing_info_free_sub));
        mShowAllBundles = Boolean.parseBoolean(context.getString(R.string.show_all_bundles));

        mSmartFlowCustomCss = context.getString(R.string.smart_flow_custom_css);
        mTwitterTag = context.getString(R.string.twitter_tag);
        mPrefFeedbackEmail = context.getString(R.string.pref_feedback_email);
        mPrefFeedbackUrl = context.getString(R.string.pref_feedback_url);
        mIsSortByDate = Boolean.parseBoolean(context.getString(R.string.sort_by_date));
        mApplySmartFlowFilter = Boolean.parseBoolean(context.getString(R.string.apply_smart_flow_filter));
        mTermsOfUseUrl = context.getString(R.string.terms_of_use_url);
        mPrivacyPolicyUrl = context.getString(R.string.privacy_policy_url);
        mSettingsTermsOfUseUrl = context.getString(R.string.settings_terms_of_use_url);
        mSettingsPrivacyPolicyUrl = context.getString(R.string.settings_privacy_policy_url);
        mCrittercismAppId = context.getString(R.string.crittercism_app_id);
        mIsFreeRegistration = Boolean.parseBoolean(context.getString(R.string.free_registration));
        // The text goes to Extensions.tryParse with 14 as its second argument.
        mPurchaseAdviceExpirationPeriod = Extensions.tryParse(GApp.sInstance.getString(R.string.purchase_advice_expiration_period), 14);

        mPrivSortCids = context.getString(R.string.priv_sort_cids);
        mPrivSortString = context.getString(R.string.priv_sort_string);
        mPrivSortTitles = context.getString(R.string.priv_sort_titles);

        mForceDebugMode = Boolean.parseBoolean(context.getString(R.string.force_debug));
        mBokmarksEnabled = Boolean.parseBoolean(context.getString(R.string.bookmarks_enabled));
        mWhatsAppEnabled = Boolean.parseBoolean(context.getString(R.string.whatsapp_sharing_enabled));

        mIsGooglePlayIapSupport = Boolean.parseBoolean(context.getString(R.string.google_play_iap_enabled));
        mGooglePlayIapPublicKey = context.getString(R.string.google_play_iap_public_key);

        mIsNoPasswordAuthorization = Boolean.parseBoolean(context.getString(R.string.no_password_authorization));

        mFacebookSharingDisabled = Boolean.parseBoolean(context.getString(R.string.disable_facebook_sharing));
        mTwitterSharingDisabled = Boolean.parseBoolean(context.getString(R.string.disable_twitter_sharing));
        mEmailSharingDisabled = Boolean.parseBoolean(context.getString(R.string.disable_email_sharing));

        mEvernoteSharingDisabled = Boolean.parseBoolean(context.getString(R.string.disable_evernote_sharing));
        mInstapaperSharingDisabled = Boolean.parseBoolean(context.getString(R.string.disable_instapapper_sharing));

        mHideFaq = Boolean.parseBoolean(context.getString(R.string.hide_faq));
        mHideEula = Boolean.parseBoolean(context.getString(R.string.hide_eula));
        mAllowTips = Boolean.parseBoolean(context.getString(R.string.settings_allow_tips));

        mHotzoneEnabled = Boolean.parseBoolean(context.getString(R.string.hotzone_enabled));
        mIsSingleTapZoom = Boolean.parseBoolean(context.getString(R.string.single_tap_zoom));

        mFreePrintSubscriptions = Boolean.parseBoolean(context.getString(R.string.free_print_subscriptions));
    }

    /**
     * The online value wins whenever its key is present, even if that value is empty; otherwise
     * the resource is used. Example: a map holding "host" -> "x" makes mHost "x" whatever the host
     * resource says.
     */
    private String readStringField(final Context context, final int localId, final String stringId) {
        return mOnlineConfig.containsKey(stringId)
                ? mOnlineConfig.get(stringId)
                : context.getString(localId);
    }

    /**
     * Same lookup as readStringField, then parsed as a boolean, so an online "TRUE" gives true and
     * "yes" gives false.
     */
    private boolean readBooleanField(final Context context, final int localId, final String stringId) {
        final String value = (mOnlineConfig.containsKey(stringId))
                ? mOnlineConfig.get(stringId)
                : context.getString(localId);
        return Boolean.parseBoolean(value);
    }

    /**
     * Same lookup as readStringField, then parsed by Extensions.tryParse with -1 as its second
     * argument.
     */
    private int readIntField(final Context context, final int localId, final String stringId) {
        final String value = (mOnlineConfig.containsKey(stringId))
                ? mOnlineConfig.get(stringId)
                : context.getString(localId);
        return Extensions.tryParse(value, -1);
    }

    public String getAppId() {
        return mAppId;
    }

    /**
     * Read from resources on every call rather than cached in a field. Lowercasing first makes
     * "True" or "TRUE" count as true.
     */
    public boolean isOfflineMode(){
        return GApp.sInstance.getString(R.string.offline_mode).toLowerCase().equals("true");
    }

    private String mAppName;
    private String mSmartEditionName;
    private String mHost;
    private boolean mSmartEdition;
    private boolean mRequiresPersistentWifi;
    private boolean mShowSupplementsInStore;
    private boolean mEnableSort;
    private boolean mIncludeDeviceInfoInFeedback;
    private String mFacebookAppId;
    private String mFacebookAppSecret;
    private String mTweeterAppId;
    private String mTweeterAppSecret;
    private String mInstapaperAppId;
    private String mInstapaperAppSecret;
    private String mEvernoteAppId;
    private String mEvernoteAppSecret;
    private Integer mImplicitActivationRemainingIssues;
    private boolean mShowRegisterConfirmation;
    private boolean mShowFavorites;
    private boolean mDefineCatalogByTypeAttribute;
    private boolean mShowLanguageInStore;
    private boolean mCutSupplementTitle;
    private Integer mCatalogUpdateInterval;
    private boolean mShowReadingTips;
    private boolean mShowCategoriesInStore;
    private boolean mHideRegister;
    private boolean mIsFreeApp;
    private boolean mWebRegistration;
    private String mUpdateSubscriptionWebUrl;
    private boolean mShowSplashScreen;
    private boolean mBannerEnabled;
    private boolean mSmartFlowEnabled;
    private boolean mFlowDefault;
    private boolean mIsCommentsEnabled;
    private boolean mSmartSearchEnabled;
    private boolean mDebugMode;
    private boolean mForceDebugMode;
    private boolean mTrialPromotion;
    private boolean mPurchaseAdviceGotoOrder;
    private boolean mBundlesSupport;
    private boolean mShowRadioTips;
    private boolean mShowMyLibraryItemStatuses;
    private boolean mMyLibraryShowSortButtons;
    private boolean mLocalStoreSortButtons;
    private int mMyLibraryDefaultSort;
    private boolean mAudioSupport;
    private boolean mAutoDelivery;
    private int mAutocleanup;
    private List<String> mSampleIssues;
    private boolean mExpiredRedirect;
    private boolean mEnableUpdateSubscription;
    private boolean mWebTextView;
    private boolean mUserIdPackageAppend;
    private int mMinArticleLength;
    private boolean mJanrainEnabled;
    private boolean mGigyaEnabled;
    private String mJanrainAppId;
    private String mJanrainTokenUrl;
    private String mGigyaAppId;
    private boolean mRssSupport;
    private String mRssUrl;
    private boolean mLatestNewsSupport;
    private String mCopyright;
    private boolean mAdvertisementDisplay;
    private boolean mAmazonIapSupport;
    private boolean mShowContentSizeWarningMessage;
    private String mLatestNewsDetailsLabel;
    private String mRegistrationUrl;
    private boolean mCutRegistrationParams;
    private boolean mEnablePrintSubscriptions;
    private boolean mEnableGoogleAnalytics;
    private boolean mHotzoneEnabled;
    private String mGoogleAnalyticsWebId;
    private boolean mHideSharing;
    private boolean mVoteEnabled;
    private String mArticleDateFormat;
    private String mLatestNewsUrl;
    private boolean mEnableOmniture;
    private String mOmnitureRsid;
    private String mOmnitureTrackingServer;
    private boolean mSkipBillingInfoDuringRegistration;
    private boolean mShowAllBundles;
    private String mSmartFlowCustomCss;
    private String mTwitterTag;
    private String mPrefFeedbackEmail;
    private String mPrefFeedbackUrl;
    private boolean mIsSortByDate;
    private boolean mApplySmartFlowFilter;
    private String mTermsOfUseUrl;
    private String mPrivacyPolicyUrl;
    private String mSettingsTermsOfUseUrl;
    private String mSettingsPrivacyPolicyUrl;
    private String mCrittercismAppId;
    private boolean mIsFreeRegistration;
    private boolean mWhatsAppEnabled;
    private boolean mIsGooglePlayIapSupport;
    private String mGooglePlayIapPublicKey;
    private int mPurchaseAdviceExpirationPeriod;
    private boolean mBokmarksEnabled;
    private String mPrivSortCids;
    private String mPrivSortString;
    private String mPrivSortTitles;
    boolean mIsNoPasswordAuthorization;
    private boolean mIsSingleTapZoom;
    private boolean mAllowTips;
    private boolean mFreePrintSubscriptions;

    private boolean mFacebookSharingDisabled;
    private boolean mInstapaperSharingDisabled;
    private boolean mEvernoteSharingDisabled;
    private boolean mEmailSharingDisabled;
    private boolean mTwitterSharingDisabled;
    private boolean mHideFaq;
    private boolean mHideEula;

    /**
     * Comments also require smart flow, which in turn depends on API level and screen size, so
     * small screens get false whatever the comments resource says.
     */
    public boolean isCommentsEnabled() {
        return isSmartFlowEnabled() && mIsCommentsEnabled;
    }

    /**
     * Public so the two screen-dependent flags can be recomputed apart from the constructor. Each
     * flag needs its resource set to true, API level Honeycomb or newer, and
     * GlobalConfiguration.SCREEN_SIZE at least the large layout size.
     */
    public void initValues(){
        mSmartFlowEnabled = Boolean.parseBoolean(GApp.sInstance.getString(R.string.smart_flow_enabled))
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && GlobalConfiguration.SCREEN_SIZE >= Configuration.SCREENLAYOUT_SIZE_LARGE;
        mSmartSearchEnabled = Boolean.parseBoolean(GApp.sInstance.getString(R.string.smart_search_enabled))
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && GlobalConfiguration.SCREEN_SIZE >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public String getAppName() {
        return mAppName;
    }

    public String getSmartEditionName() {
        return mSmartEditionName;
    }

    public String getHost() {
        return mHost;
    }

    /**
     * Like the other getters that AND with mSmartEdition, this ignores its own resource unless the
     * smart_edition resource is true.
     */
    public boolean isRequiresPersistentWifi() {
        return mSmartEdition && mRequiresPersistentWifi;
    }

    public boolean isShowSupplementsInStore() {
        return mSmartEdition && mShowSupplementsInStore;
    }

    public boolean isEnableSort() {
        return mSmartEdition && mEnableSort;
    }

    public boolean isIncludeDeviceInfoInFeedback() {
        return mSmartEdition && mIncludeDeviceInfoInFeedback;
    }

    /**
     * A null or empty value becomes a fixed placeholder string, so callers never get null or "".
     * TextUtils.isEmpty already covers null, so the first check changes nothing. The next three
     * getters follow the same pattern.
     */
    public String getFacebookAppId() {
        return mFacebookAppId == null || TextUtils.isEmpty(mFacebookAppId) ? "YOUR_FACEBOOK_APP_ID" : mFacebookAppId;
    }

    public String getFacebookAppSecret() {
        return mFacebookAppSecret == null || TextUtils.isEmpty(mFacebookAppSecret) ? "YOUR_FACEBOOK_APP_SECRET" : mFacebookAppSecret;
    }

    public String getTweeterAppId() {
        return mTweeterAppId == null || TextUtils.isEmpty(mTweeterAppId) ? "YOUR_TWITTER_APP_ID" : mTweeterAppId;
    }

    public String getTweeterAppSecret() {
        return mTweeterAppSecret == null || TextUtils.isEmpty(mTweeterAppSecret) ? "YOUR_TWITTER_APP_SECRET" : mTweeterAppSecret;
    }

    public boolean isEnableUpdateSubscription() {
        return mEnableUpdateSubscription;
    }

    /**
     * Unlike the four getters above, these return the stored value as it is, null or empty
     * included.
     */
    public String getInstapaperAppId() {       return mInstapaperAppId;    }
    public String getInstapaperAppSecret() {       return mInstapaperAppSecret;    }
    public String getEvernoteAppId() {       return mEvernoteAppId;    }
    public String getEvernoteAppSecret() {       return mEvernoteAppSecret;    }

    /**
     * Returns null outside smart-edition builds, and also inside them when the resource was not
     * numeric.
     */
    public Integer getImplicitActivationRemainingIssues() {
        return mSmartEdition ? mImplicitActivationRemainingIssues : null;
    }

    public boolean isShowRegisterConfirmation() {
        return mSmartEdition && mShowRegisterConfirmation;
    }

    public boolean isShowFavorites() {
        return mSmartEdition && mShowFavorites;
    }

    public boolean isDefineCatalogByTypeAttribute() {
        return mSmartEdition && mDefineCatalogByTypeAttribute;
    }

    public boolean isShowLanguageInStore() {
        return mSmartEdition && mShowLanguageInStore;
    }

    public boolean isCutSupplementTitle() {
        return mSmartEdition && mCutSupplementTitle;
    }

    /**
     * Null outside smart-edition builds; inside them, whatever readIntField produced.
     */
    public Integer getCatalogUpdateInterval() {
        return mSmartEdition ? mCatalogUpdateInterval : null;
    }

    public boolean isShowReadingTips() {
        return mSmartEdition && mShowReadingTips;
    }

    public boolean isShowCategoriesInStore() {
        return mSmartEdition && mShowCategoriesInStore;
    }

    public List<String> getSampleIssues() {
        return mSampleIssues;
    }

    public String getRssUrl() {
        return mRssUrl;
    }

    public boolean isLatestNewsSupport() {
        return mLatestNewsSupport;
    }

    public boolean isRssSupport() {
        return mRssSupport;
    }

    public String getCopyright() {
        return mCopyright;
    }

    public boolean isAdvertisementDisplayEnabled() {
        return mAdvertisementDisplay;
    }

    public boolean isHideRegister() {
        return mSmartEdition && mHideRegister;
    }

    /**
     * Returns true unconditionally and does not consult mSmartEdition, which the gated getters
     * use.
     */
    public boolean isSmartEdition() {
        return true;
    }

    public boolean isBundlesSupport() {
        return mSmartEdition && mBundlesSupport;
    }

    public boolean isShowSplashScreen() {
        return mShowSplashScreen;
    }

    public boolean isSmartFlowEnabled() {
        return mSmartFlowEnabled;
    }

    public boolean isSmartFlowDefault() {
        return mFlowDefault;
    }

    public boolean isDebugMode() {
        return mDebugMode;
    }

    /**
     * True when the "ShowTestServer" preference is set in the preferences file named by the
     * database name, when debug mode is on from the debuggable flag or setDebugMode, or when the
     * force_debug resource is true. It reads the database name through GApp's configuration
     * instance rather than through this object.
     */
    public boolean isShowTestServer() {
        return GApp.sInstance.getSharedPreferences(GApp.sInstance.getAppConfiguration().getDatabaseName(),
                Context.MODE_PRIVATE).getBoolean("ShowTestServer", false) || isDebugMode() || mForceDebugMode;
    }

    /**
     * Runtime override, which lasts only until initParams next runs.
     */
    public void setDebugMode(final boolean debugMode) {
        mDebugMode = debugMode;
    }

    public boolean isPurchaseAdviceGotoOrder() {
        return mSmartEdition && mPurchaseAdviceGotoOrder;
    }

    public boolean isMyLibraryShowSortButtons() {
        return mSmartEdition && mMyLibraryShowSortButtons;
    }

    public boolean isAudioSupport() {
        return mSmartEdition && mAudioSupport;
    }

    public int getAutocleanupDays() {
        return mAutocleanup;
    }

    public boolean isVoteEnabled() {
        return mVoteEnabled;
    }

    public boolean doExpiredRedirect() {
        return mExpiredRedirect;
    }

    public final AdhocsEnum getAdhoc() {
        return mPrimaryAdhoc;
    }

    public final AdhocsEnum getSecondaryAdhoc() {return mSecondaryAdhoc;}

    public String getDatabaseName() {
        return mDatabaseName;
    }

    public String getUseInternalMemory() {
        return mUseInternalMemory;
    }

    public String getJanrainTokenUrl() { return mJanrainTokenUrl; }

    public String getJanrainAppId() { return mJanrainAppId; }

    public boolean isJanrainEnabled() { return mJanrainEnabled; }

    /**
     * A string stored in the user's custom settings takes priority, and the resource value is used
     * only when that setting is absent.
     */
    public String getGigyaAppId() {
        String onlineKey = GApp.sInstance.getUserSettings().getCustom().getString("gigya_online_key", null);
        if(onlineKey == null)
            onlineKey = mGigyaAppId;
        return onlineKey;
    }

    public boolean isGigyaEnabled() { return mGigyaEnabled; }

    public boolean isShowLocalStoreButtons() {return mLocalStoreSortButtons;}

    public boolean isUserIdPackageAppend() {
        return mUserIdPackageAppend;
    }

    /**
     * True if either of the two social-login flags is on.
     */
    public boolean isSocialAuthorizationEnabled() {
        return mJanrainEnabled || mGigyaEnabled;
    }

    public boolean isEnableOmniture() {
        return mEnableOmniture;
    }

    public String getOmnitureRsid(){
        return mOmnitureRsid;
    }

    public String getOmnitureTrackingServer() {
        return mOmnitureTrackingServer;
    }

    public boolean isAmazonIapSupport() {
        return mAmazonIapSupport;
    }

    /**
     * These checks compare the primary constant by identity, which is sound for enums.
     */
    public final boolean isKioskoymas() {
        return getAdhoc() == AdhocsEnum.KIOSKOYMAS;
    }

    public final boolean isDiario() {
        return getAdhoc() == AdhocsEnum.DIARIO;
    }

    public final boolean isSunMedia() {
        return getAdhoc() == AdhocsEnum.SUN_MEDIA;
    }

    public final boolean isPostMedia() {
        return getAdhoc() == AdhocsEnum.POST_MEDIA;
    }

    public final boolean isMainichirt() {return getAdhoc() == AdhocsEnum.MAINICHI;}

    public final boolean isPhiladelphia() {return getAdhoc() == AdhocsEnum.PHILADELPHIA;}

    /**
     * Needs both the smart-edition flag and the inquirer flag that the constructor sets.
     */
    public final boolean isPhiladelphiaInquirer() {return mSmartEdition && mPhiladelphiaInquirer;}

    public final boolean isMainKioskoymas() {return mMainKioskoymas;}

    public boolean isPhilippine() {return mSmartEdition && AdhocsEnum.PHILIPPINE.equals(mPrimaryAdhoc);}

    public boolean isMyStar() {return mSmartEdition && AdhocsEnum.MY_STAR.equals(mPrimaryAdhoc);}

    public boolean isDailyTel() {return mSmartEdition && AdhocsEnum.DAILYTEL.equals(mPrimaryAdhoc);}

    public boolean isLaNacion(){return mSmartEdition && AdhocsEnum.LA_NACION.equals(mPrimaryAdhoc); }

    /**
     * Checks the secondary constant, so it is false in every build where mSecondaryAdhoc stayed
     * null.
     */
    public boolean isTVA() {return mSmartEdition && AdhocsEnum.TVA.equals(mSecondaryAdhoc);}

    public boolean isWebTextView() {
        return mWebTextView;
    }

    public boolean isFreeApp() {
        return mIsFreeApp;
    }

    public boolean isWebRegistration() {
        return mWebRegistration;
    }

    public String getUpdateSubscriptionWebUrl() {
        return mUpdateSubscriptionWebUrl;
    }

    public String getLatestNewsUrl() {
        return mLatestNewsUrl;
    }

    public boolean isShowContentSizeWarningMessage() {
        return mShowContentSizeWarningMessage;
    }

    public String getLatestNewsDetailsLabel() {
        return mLatestNewsDetailsLabel;
    }

    public String getRegistrationUrl() {
        return mRegistrationUrl;
    }

    /**
     * Static and true only on API levels 14 and 15 exactly.
     */
    public static boolean isSignalRDisabled(){
        return Build.VERSION.SDK_INT == 14 || Build.VERSION.SDK_INT == 15;
    }

    public int getMinArticleLength() {
        return mMinArticleLength;
    }

    public boolean isCutRegistrationParams() {
        return mCutRegistrationParams;
    }

    public boolean isEnableGoogleAnalytics() {
        return mEnableGoogleAnalytics;
    }

    public String getGoogleAnalyticsWebId() {
        return mGoogleAnalyticsWebId;
    }

    public boolean isHideSharing() {
        return mHideSharing;
    }
    public boolean isFacebookSharingDisabled() {
        return mFacebookSharingDisabled;
    }

    public boolean isTwitterSharingDisabled() {
        return mTwitterSharingDisabled;
    }

    public boolean isEmailSharingDisabled() {
        return mEmailSharingDisabled;
    }
    public boolean isEvernoteSharingDisabled() {
        return mEvernoteSharingDisabled;
    }
    public boolean isInstapaperSharingDisabled() {
        return mInstapaperSharingDisabled;
    }

    public boolean isSmartSearchEnabled(){
        return mSmartSearchEnabled;
    }

    public boolean isEnablePrintSubscriptions() {
        return mEnablePrintSubscriptions;
    }

    public String getSmartFlowCustomCss() {
        return mSmartFlowCustomCss;
    }

    public String getTwitterTag() {
        return mTwitterTag;
    }

    public String getPrefFeedbackEmail() {
        return mPrefFeedbackEmail;
    }

    public String getPrefFeedbackUrl() {
        return mPrefFeedbackUrl;
    }

    public boolean isSortByDate() {
        return mIsSortByDate;
    }

    public boolean isApplySmartFlowFilter() {
        return mApplySmartFlowFilter;
    }

    public String getTermsOfUseUrl() {
        return mTermsOfUseUrl;
    }

    public String getPrivacyPolicyUrl() {
        return mPrivacyPolicyUrl;
    }

    public String getSettingsTermsOfUseUrl() {
        return mSettingsTermsOfUseUrl;
    }

    public String getSettingsPrivacyPolicyUrl() {
        return mSettingsPrivacyPolicyUrl;
    }

    public boolean isFreeRegistration() {
        return mIsFreeRegistration;
    }

    /**
     * Preference key under which getConfig records the version of the cache file it last wrote.
     */
    private static String CURRENT_CONFIG_VERSION = "current_config_version";
    /**
     * Returns -1 whenever the cache file is missing, whatever the preference holds. The same holds
     * when the file exists but no version was ever stored.
     */
    public int getConfigVersion(){
        return getConfigFile().exists() ? GApp.sInstance.getUserSettings().getCustom().getInt(CURRENT_CONFIG_VERSION, -1) : -1;
    }

    public String getPackageName() {
        return GApp.sInstance.getApplicationContext().getPackageName();
    }

    public boolean isSkipBillingInfoDuringRegistration() {
        return mSkipBillingInfoDuringRegistration;
    }

    public boolean isShowAllBundles() {
        return mShowAllBundles;
    }

    public boolean isWhatsAppEnabled() {
        return mWhatsAppEnabled;
    }

    public boolean isHideFaq() {
        return mHideFaq;
    }

    public boolean isHideEula() {
        return mHideEula;
    }

    public int getPurchaseAdviceExpirationPeriod() {
        return mPurchaseAdviceExpirationPeriod;
    }

    public String getCrittercismAppId() {
        return mCrittercismAppId;
    }

    public boolean isBookmarksEnabled() {
        return mBokmarksEnabled;
    }

    public String getPrivSortTitles() { return mPrivSortTitles; }

    public String getPrivSortString() { return mPrivSortString; }

    public String getPrivSortCids() { return mPrivSortCids; }

    public String getGooglePlayIapPublicKey() {
        return mGooglePlayIapPublicKey;
    }

    public boolean isGooglePlayIapSupport() {
        return mIsGooglePlayIapSupport;
    }

    public boolean isNoPasswordAuthorization() {
        return mIsNoPasswordAuthorization;
    }

    public boolean isSingleTapZoom() {
        return mIsSingleTapZoom;
    }

    public boolean isAllowTips() {
        return mAllowTips;
    }

    public boolean isHotzoneEnabled() {
        return mHotzoneEnabled;
    }

    public int getMyLibraryDefaultSort() { return mMyLibraryDefaultSort; }

    public boolean isFreePrintSubscriptions() {
        return mFreePrintSubscriptions;
    }

    /**
     * Google Play is chosen when both store flags are true, and null is returned when neither is.
     */
    public IapType getIapType(){
        return isGooglePlayIapSupport() ? IapType.GOOGLE_PLAY : (isAmazonIapSupport() ? IapType.AMAZON : null);
    }

    /**
     * Filled only by getConfig, from the server response and then possibly from the cache file,
     * and consulted by the read*Field helpers. As a field initializer it is already an empty map
     * when the constructor calls initParams.
     */
    final HashMap<String, String> mOnlineConfig = new HashMap<String, String>();
    /**
     * Fetches the remote configuration and applies it. SAX listeners on the response's string
     * elements collect each name/value pair during sendRequest, and the parsed values are used
     * right after it returns. The stored version then decides whether to rewrite the cache file or
     * reload it, and initParams re-reads the fields. An exception that reaches the outer catch is
     * printed and skips initParams, so earlier values stay in place.
     */
    public void getConfig(){
        final HttpRequestHelper helper = new HttpRequestHelper("get-config");
        // Holds the name attribute of the string element being parsed. The start listener sets it
        // before the end listener for the same element reads it.
        final NDWrapper<String> currentAttribute = new NDWrapper<String>();
        final NDWrapper<Integer> newConfigVersion = new NDWrapper<Integer>();
        final NDWrapper<Boolean> isMandatoryUpdate = new NDWrapper<Boolean>();
        // Collects each pair as a <string name="..."> element, which is later wrapped in a
        // resources root to form the cache file.
        final StringBuilder body = new StringBuilder();
        helper.getResponseElement().getChild("string").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String s) {
                // The text is XML-encoded before insertion, so characters such as < and & in a
                // value do not break the written file. The name attribute is inserted as received.
                body.append(String.format("<string name=\"%1$s\">%2$s</string>", currentAttribute.value, XmlHelper.XmlEncode(s)));
                if("config_version".equals(currentAttribute.value)){
                    // The version text goes to Extensions.tryParse with 0 as its second argument.
                    newConfigVersion.value = Extensions.tryParse(s, 0);
                }else if("IsMandatoryUpdate".equals(currentAttribute.value)){
                    isMandatoryUpdate.value = Extensions.tryParse(s, false);
                }
                // The map receives the same encoded text that goes into the file body.
                mOnlineConfig.put(currentAttribute.value, XmlHelper.XmlEncode(s));
            }
        });
        // Registered after the end listener, but SAX calls start first for each element, so
        // currentAttribute is set in time.
        helper.getResponseElement().getChild("string").setStartElementListener(new StartElementListener() {
            @Override
            public void start(Attributes attributes) {
                currentAttribute.value = attributes.getValue("name");
            }
        });
        try {
            // Defaults are set before the request so that a response without either element still
            // compares sensibly: -1 is not greater than the -1 reported when no version is stored.
            newConfigVersion.value = -1;
            isMandatoryUpdate.value = false;
            helper.sendRequest();
            // Example: with the file present and stored version 3, server version 5 gives true and
            // the file is rewritten, while server version 3 without the mandatory flag gives false
            // and the cached file is reloaded. A missing file always forces a rewrite.
            boolean isUpdateRequired =
                    !getConfigFile().exists() ||
                    (isMandatoryUpdate.value || newConfigVersion.value > getConfigVersion());
            Log.d("App Config", "need to update mOnlineConfig : " + isUpdateRequired);
            if(isUpdateRequired){
                FileWriter fos = null;
                try {
                    fos = new FileWriter(getConfigFile());
                    fos.write(String.format("<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
                            "<resources>%s</resources>", body.toString()));
                    // commit() writes the preference synchronously, so getConfigVersion reports
                    // the version of the file just written.
                    GApp.sInstance.getUserSettings().getCustom().edit().putInt(CURRENT_CONFIG_VERSION, newConfigVersion.value).commit();
                    fos.flush();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // close is the final step; an exception from it reaches the outer catch and
                    // skips initParams.
                    if(fos != null)
                        fos.close();
                }
            }else if(getConfigFile().exists()){
                try {
                    // Reached when no rewrite is needed. Entries from the cached file overwrite
                    // server values that share a name, so the cache wins. Example: the server sent
                    // host=a and the file holds host=b, so the map ends with b.
                    final XmlNode config = new XmlNode(getConfigFile());
                    final ArrayList<XmlNode> configParams = config.getChildren();
                    for(XmlNode param : configParams){
                        mOnlineConfig.put(param.getAttribute("name"), param.getValue());
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
            // Re-run so the overridable fields pick up map values, while fields read straight from
            // resources come back unchanged. initValues and the constructor's service-name mapping
            // are not repeated.
            initParams();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Creates a new File object on each call, so every exists() check looks at the current state
     * on disk.
     */
    public static File getConfigFile() {
        return new File(DataStorageHelper.getDataDir(true), "app_config.xml");
    }
}
