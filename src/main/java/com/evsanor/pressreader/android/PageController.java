/*
 * Builds the Intents that open the app's screens, each created fresh against the application
 * object GApp.sInstance and returned to the caller to start. Most methods target one fixed screen,
 * but several pick the screen at call time from runtime state: SSO being enabled, the platform
 * level and screen size, the flags on the app configuration, and whether web registration applies.
 * The nested classes and constants hold the extra key names and values used with these intents.
 * Several one-argument builders call an overridable no-argument one, so changing the base builder
 * changes both.
 */
package com.evsanor.pressreader.android;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import com.evsanor.pressreader.android.core.configuration.AppConfigurationBase;
import com.evsanor.pressreader.android.core.configuration.GeneralInfo;
import com.evsanor.pressreader.android.core.configuration.GlobalConfiguration;
import com.evsanor.pressreader.android.samsung.SSOAccount;
import com.evsanor.pressreader.android.samsung.SSOAccounts;
import com.evsanor.pressreader.android.settings.Accounts;
import com.evsanor.pressreader.android.settings.Settings11;
import com.evsanor.pressreader.android.settings.Subscriptions;

import java.net.URLEncoder;

/**
 * Keeps no state of its own, but every builder passes GApp.sInstance as the Intent's context, so
 * that instance must be set before any method here is called.
 */
public class PageController
{
    public final static int ACTIVITY_REQUEST_CODE_SUBSCRIBE = 10011;

    /**
     * getNewOrder(String) fills only EXTRA_CID here; the other keys are for whoever builds the
     * rest of the intent.
     */
    public static class NewOrderParams
    {
        public final static String EXTRA_TITLE = "new_order_title";
        public final static String EXTRA_CID = "new_order_cid";
        public final static String EXTRA_CALENDAR_ENABLED = "calendar_enabled";
        public final static String EXTRA_DATE = "new_order_date";
        public final static String EXTRA_THUMBNAIL_URL = "new_order_thumbnail_url";
		public final static String EXTRA_ISSUE = "new_order_issue";
		public final static String EXTRA_SUPPLEMENTS = "new_order_supplements";
        public final static String EXTRA_OTHER_EDITIONS = "new_order_other_editions";
    }

    public static class PersonalInformationParams
    {
        public final static String EXTRA_PRODUCT_ID = "product-id";
        public final static String EXTRA_PRODUCT_NAME = "extra-product-name";
        public final static String EXTRA_PRODUCT_PRICE = "extra-product-price";
    }

	/**
	 * Adds no members, so its three keys are the same strings inherited from
	 * PersonalInformationParams.
	 */
	public static class SubscriptionPlanParams extends PersonalInformationParams
	{

	}

    public static class ArticleMediaParams
    {
        public final static String EXTRA_RESOURCE_IDS = "resource_ids";
        public final static String EXTRA_VIDEO_URL = "video_url";
    }

    /**
     * getRadio fills title, cid and date; EXTRA_ISSUE_ARTICLE is left for the caller to add.
     */
    public static class RadioParams
    {
        public final static String EXTRA_ISSUE_TITLE = "issue_title";
        public final static String EXTRA_ISSUE_CID = "issue_cid";
        public final static String EXTRA_ISSUE_DATE = "issue_date";
        public final static String EXTRA_ISSUE_ARTICLE = "issue_article_id";
    }

    /**
     * EXTRA_ISSUE_CID is the same string "issue_cid" as RadioParams.EXTRA_ISSUE_CID, so the two
     * keys would collide in one intent.
     */
    public static class LocalStoreParams
    {
        public final static String EXTRA_SELECT_CATEGORY = "category";
        public final static String EXTRA_SEARCH_TEXT = "search_text";
        public final static String EXTRA_ISSUE_CID = "issue_cid";
        public final static String EXTRA_ISSUE_CID_FORCE = "issue_cid_force";
        public final static String EXTRA_FAVOURITES = "favourites";
        public final static String EXTRA_BACK_TITLE = "back_title";
    }

    public static class NewspaperViewParams
    {
        public final static String MY_LIBRARY ="my_library_text";
        public final static String PREVIOUS_ACTIVITY_MARKER = "previous_activity_string";
    }

    public static class MyLibraryParams
    {
        public static final String EXTRA_OPEN_ISSUE = "issue_id";
    }

    public static class PurchaseBundleParams
    {
        public final static String BUNDLE_ID = "bundleId";
    }

    public static class AccountsParams
    {
        public final static String SELECT_PROMOCODE = "selectPromoCode";
    }

	public static class ChangeSubscriptionParams
	{
		public final static String SUBSCRIPTION_NAME = "subscriptionName";
		public final static String EXPIRATION_DATE = "expirationDate";
		public final static String SELECTED_SERVICE_ID = "selectedServiceId";
	}

    public static class BundleListParams
    {
        public final static String EXTRA_SELECTED_NEWSPAPER_CID = "extraSelectedNewspaperCid";
    }

    public static class RegistrationParams
    {
        public static final String EXTRA_SKIP_TO_BILLING_INFO = "skip_to_billing_info";
        public static final String EXTRA_APPLY_DISCOUNT_PROMOCODE = "apply_discount_promocode";
    }

    /**
     * PARAM_TO_LOCAL_STORE is the boolean extra that getAuthorization(boolean) always writes,
     * false for the no-argument form.
     */
    public final static String PARAM_TO_LOCAL_STORE = "toLocalStore";
    public final static String PARAM_REQUEST_WINDOW_FEATURE = "request_window_feature";

    public final static String ACTION_RELOAD_CATALOG = "com.evsanor.pressreader.android.LocalStore.ReloadCalalog";
    public static final String EXTRA_ACTION = "action";
    /**
     * The values 2 and 3 are read only under the EXTRA_ACTION key.
     */
    public static final int EXTRA_ACTION_RELOAD_CATALOG = 2;
    public static final int EXTRA_ACTION_RELOAD_CATALOG_BIND = 3;


    /**
     * These indices overlap with the action values above, for example FAVORITES and RELOAD_CATALOG
     * are both 2, so a value means something only together with the key it is stored under.
     */
    public static final int EXTRA_LOCAL_STORE_NEWSPAPERS = 0;
    public static final int EXTRA_LOCAL_STORE_MAGAZINES = 1;
    public static final int EXTRA_LOCAL_STORE_FAVORITES = 2;
    public static final int EXTRA_LOCAL_STORE_CHILDHOOD = 3;
    
    public final static String EXTRA_CATEGORY_NAME = "extraCategoryName";
    public final static String EXTRA_TITLE_CID = "extraTitleCid";
    public final static String EXTRA_SHOW_SUPPLIMENT_LIST = "extraShowSupplimentList";
    
    /**
     * Chooses the SSO accounts screen whenever SSOAccount.isEnabled() is true at call time, else
     * the regular Accounts screen.
     */
    public Intent getAccounts()
    {
        return SSOAccount.isEnabled() ? new Intent(GApp.sInstance, SSOAccounts.class) : new Intent(GApp.sInstance, Accounts.class);
    }

    public Intent getSubscriptions()
    {
        return new Intent(GApp.sInstance, Subscriptions.class);
    }
    
    /**
     * Settings is the class in this package. It is picked if either test holds, so SDK 21 with
     * screen size 3 still gets Settings; only SDK 14 or higher together with size 4 or more gets
     * Settings11.
     */
    public Intent getSettings()
    {
        return Build.VERSION.SDK_INT < 14 || GlobalConfiguration.SCREEN_SIZE < 4 ?
        		new Intent(GApp.sInstance, Settings.class) :
        		new Intent(GApp.sInstance, Settings11.class);
    }
    
    /**
     * With FLAG_ACTIVITY_CLEAR_TOP, an existing LocalStore in the task has the activities above it
     * closed rather than a second copy being stacked.
     */
    public Intent getLocalStore()
    {
        return new Intent(GApp.sInstance, LocalStore.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }
    
    /**
     * Same clearing launch as getLocalStore, plus the cid under the forcing key.
     */
    public Intent getLocalStoreToOrder(String cid)
    {
        return new Intent(GApp.sInstance, LocalStore.class).putExtra(LocalStoreParams.EXTRA_ISSUE_CID_FORCE, cid).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }
    
    public Intent getMyLibrary()
    {
        return new Intent(GApp.sInstance, MyLibrary.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }

    public Intent getRegistration()
    {
        return GApp.sInstance.getAppConfiguration().isLaNacion() ? new Intent(GApp.sInstance, RegistrationActivityLaNacion.class):new Intent(GApp.sInstance, RegistrationActivity.class);
    }
    
    /**
     * Takes the external web route only when both the smart-edition check and the configuration's
     * web-registration flag are true; otherwise it falls back to getRegistration().
     */
    public Intent getRegistrationIntent()
    {
        Intent registrationIntent = null;
        AppConfigurationBase configuration = GApp.sInstance.getAppConfiguration();

        if (GeneralInfo.isSmartEdition() && configuration.isWebRegistration())
        {
            String url = configuration.getRegistrationUrl();
            // The parameters are appended with "&", so the configured URL must already carry a
            // query string, for example "reg?x=1" becomes
            // "reg?x=1&device=android&deviceusername=..." plus an optional carrier part.
            if (!configuration.isCutRegistrationParams())
            {
                url += "&device=android";
                url += "&deviceusername=" + GeneralInfo.getDeviceUserName();
                String carrierId = GeneralInfo.getNetworkOperatorName();
                // A null or empty operator name drops the carrierid parameter entirely instead of
                // sending an empty value.
                if (carrierId != null && carrierId.length() != 0)
                {
                    url += "&carrierid=" + URLEncoder.encode(carrierId);
                }
            }
            // ACTION_VIEW on the URL hands the page to whichever installed app handles it, not to
            // a screen of this app.
            registrationIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        }
        else
        {
            registrationIntent = getRegistration();
        }
        
        return registrationIntent;
    }
    
    public Intent getRssDescription(String highlightedEntry)
    {
        Intent i = new Intent(GApp.sInstance, RssDescriptionView.class);
        // The literal key "param_string" has no shared constant.
        i.putExtra("param_string", highlightedEntry);
        return i;
    }
    
    public Intent getMain()
    {
        return new Intent(GApp.sInstance, Main.class);
    }

    /**
     * Final, and delegates with false, so only the boolean overload decides the target screen.
     */
    public final Intent getAuthorization()
    {
        return getAuthorization(false);
    }

    public Intent getAuthorization(boolean toLocalStore)
    {
        // isNoPasswordAuthorization() on the configuration selects AuthorizationNoPassword,
        // otherwise Authorization.
        Intent i = new Intent(GApp.sInstance, GApp.sInstance.getAppConfiguration().isNoPasswordAuthorization() ? AuthorizationNoPassword.class : Authorization.class);
        i.putExtra(PARAM_TO_LOCAL_STORE, toLocalStore);
        return i;
    }

    public Intent getArticleView(String articleId)
    {
        // The web text screen serves both text view modes.
        Intent i = new Intent(GApp.sInstance, ArticleViewWeb.class);
        // The article id goes under a package-qualified literal key, not one of the Params
        // constants.
        i.putExtra("com.evsanor.pressreader.android.ArticleId", articleId);
        return i;
    }

    public Intent getArticleImageGallery()
    {
        return new Intent(GApp.sInstance, ArticleImageGallery.class);
    }

    public Intent getArticleVideo()
    {
        return new Intent(GApp.sInstance, ArticleVideo.class);
    }

    /**
     * The WebViewer builders share three keys: WEB_RESOURCE_ID for an int resource, WEB_URL for a
     * string address, and a title given either as a resource id under WEB_TITLE_ID or as text
     * under WEB_VIEW_TITLE.
     */
    public Intent getWebViewer(int URLid, int TitleId)
    {
        Intent webIntent = new Intent(GApp.sInstance, WebViewer.class);
        webIntent.putExtra("WEB_RESOURCE_ID", URLid);
        webIntent.putExtra("WEB_TITLE_ID", TitleId);
        return webIntent;
    }

    public Intent getWebViewer(int URLid, String TitleString)
    {
        Intent webIntent = new Intent(GApp.sInstance, WebViewer.class);
        webIntent.putExtra("WEB_RESOURCE_ID", URLid);
        webIntent.putExtra("WEB_VIEW_TITLE", TitleString);
        return webIntent;
    }
    
    public Intent getWebViewer(String urlString, String title)
    {
    	Intent webIntent = new Intent(GApp.sInstance, WebViewer.class);
    	webIntent.putExtra("WEB_URL", urlString);
    	webIntent.putExtra("WEB_VIEW_TITLE", title);
    	return webIntent;
    }
    
    /**
     * Sets no title key at all, unlike the other overloads.
     */
    public Intent getWebViewer(String urlString)
    {
        Intent webIntent = new Intent(GApp.sInstance, WebViewer.class);
        webIntent.putExtra("WEB_URL", urlString);

        return webIntent;
    }

    public Intent getNewOrder()
    {
        return new Intent(GApp.sInstance, NewOrder.class);
    }

    /**
     * Builds on the overridable getNewOrder(), so a subclass that retargets it also retargets
     * this.
     */
    public final Intent getNewOrder(String cid)
    {
        return getNewOrder().putExtra(NewOrderParams.EXTRA_CID, cid);
    }

    public Intent getNewspaperView()
    {
        return new Intent(GApp.sInstance, NewspaperView.class);
    }

    /**
     * Built on getNewspaperView() in the same way, adding only the marker extra.
     */
    public final Intent getNewspaperView(String previousActivityMarker)
    {
        return getNewspaperView().putExtra(NewspaperViewParams.PREVIOUS_ACTIVITY_MARKER, previousActivityMarker);
    }
    
    public Intent getRadio(String issueTitle, String issueCid, String issueDate)
    {
        Intent i = new Intent(GApp.sInstance, Radio.class);
        i.putExtra(RadioParams.EXTRA_ISSUE_TITLE, issueTitle);
        i.putExtra(RadioParams.EXTRA_ISSUE_CID, issueCid);
        i.putExtra(RadioParams.EXTRA_ISSUE_DATE, issueDate);
        return i;
    }
    
    public Intent getTOCView()
    {
        return new Intent(GApp.sInstance, TOCView.class);
    }

	public final Intent getSubscriptionStatus()
	{
		return new Intent(GApp.sInstance, SubscriptionStatus.class);
	}

    public final Intent getChangeSubscription()
    {
    	return new Intent(GApp.sInstance, ChangeSubscription.class);
    }
    
    public final Intent getChangeCCInfo()
    {
    	return new Intent(GApp.sInstance, ChangeCCInfo.class);
    }
    
    /**
     * "is_registration" is a literal key repeated across all four bundle builders.
     */
    public Intent getBundleList(boolean isRegistration)
    {
        return new Intent(GApp.sInstance, BundleList.class)
                .putExtra("is_registration", isRegistration);
    }
    
    public Intent getPurchaseBundle(boolean isRegistration)
    {
        return new Intent(GApp.sInstance, PurchaseBundle.class)
                .putExtra("is_registration", isRegistration);
    }
    
    public Intent getPurchasedBundleList()
    {
        return new Intent(GApp.sInstance, PurchasedBundleList.class);
    }

    /**
     * When isLaNacion() is true on the configuration it opens BundlePromoCodePrintSubscription,
     * otherwise BundlePromoCode; both get the same is_registration extra.
     */
    public Intent getBundlePromoCodeActivity(boolean isRegistration)
    {
        return GApp.sInstance.getAppConfiguration().isLaNacion() ?  (new Intent(GApp.sInstance, BundlePromoCodePrintSubscription.class)
                .putExtra("is_registration", isRegistration)) : (new Intent(GApp.sInstance, BundlePromoCode.class)
                .putExtra("is_registration", isRegistration));
    }

    /**
     * Passes getApplicationContext() instead of GApp.sInstance; the Intent takes only the package
     * name from the context, so the target is the same.
     */
    public Intent getBundlePromoList(boolean isRegistration)
    {
        return new Intent(GApp.sInstance.getApplicationContext(), BundlePromoList.class)
                .putExtra("is_registration", isRegistration);
    }
    
}
