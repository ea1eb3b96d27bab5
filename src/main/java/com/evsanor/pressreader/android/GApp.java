/*
 * Application subclass that serves as the process-wide registry of controllers, adapters and
 * settings, reached by other classes through the static sInstance. onCreate runs the one-time
 * startup: it creates the thread pool and core helpers, sets up crash reporting and analytics,
 * applies first-run defaults to user settings and picks an in-app purchase service. Most other
 * objects are built lazily by synchronized getters that call protected create methods, so a
 * subclass can supply its own implementations. A configuration change drops cached resources and
 * reinitializes the configuration and image holder.
 */
package com.evsanor.pressreader.android;

import android.annotation.TargetApi;
import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.StrictMode;
import android.util.Log;
import android.util.Pair;

import com.crittercism.app.Crittercism;
import com.evsanor.pressreader.android.controller.ActivityController;
import com.evsanor.pressreader.android.core.AccountController;
import com.evsanor.pressreader.android.core.DataStorageHelper;
import com.evsanor.pressreader.android.core.DatabaseHelper;
import com.evsanor.pressreader.android.core.HandlerHolder;
import com.evsanor.pressreader.android.core.ThreadPool;
import com.evsanor.pressreader.android.core.UserNotification;
import com.evsanor.pressreader.android.core.UserNotificationKyM;
import com.evsanor.pressreader.android.core.analytics.AnalyticsService;
import com.evsanor.pressreader.android.core.analytics.AnalyticsTracker;
import com.evsanor.pressreader.android.core.analytics.readingmap.ReadingMapService;
import com.evsanor.pressreader.android.core.catalog.trx.NewspaperDbAdapter;
import com.evsanor.pressreader.android.core.catalog.trx.NewspapersToCountriesDbAdapter;
import com.evsanor.pressreader.android.core.catalog.trx.NewspapersToCountriesDbAdapterBase;
import com.evsanor.pressreader.android.core.configuration.AppConfigurationBase;
import com.evsanor.pressreader.android.core.configuration.GeneralInfo;
import com.evsanor.pressreader.android.core.configuration.GlobalConfiguration;
import com.evsanor.pressreader.android.core.configuration.UserSettings;
import com.evsanor.pressreader.android.core.graphics.ImageLoaderManager;
import com.evsanor.pressreader.android.core.hotzone.HotzoneController;
import com.evsanor.pressreader.android.core.iap.AmazonIapService;
import com.evsanor.pressreader.android.core.iap.GooglePlayIapService;
import com.evsanor.pressreader.android.core.iap.IapService;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryCatalog;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;
import com.evsanor.pressreader.android.core.resources.MyResources;
import com.evsanor.pressreader.android.core.resources.ResourceUrlDownloader;
import com.evsanor.pressreader.android.search.SearchDbAdapter;
import com.evsanor.pressreader.android.search.SearchDbAdapterNDK;
import com.evsanor.pressreader.android.view.TrialController;

import ep.odyssey.PdfDocument;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class GApp extends Application {

    public static final boolean DYNAMIC_STRING_RESOUCES = false;
    private static final String FORCE_LOCALE = "";

    private MyLibraryCatalog myLibraryCatalog;
    private TrialController trialController;
    private NewspaperDbAdapter newspaperDbAdapter;
    private NewspapersToCountriesDbAdapterBase newspapersToCountriesDbAdapter;
    private ActivityController activityController;
    private PageController pageController;
    private ResourceUrlDownloader resourceUrlDownloader;
    private MyResources myResources;
    private UserNotification userNotification;
    private AppConfigurationBase appConfiguration;
    private UserSettings userSettings;
    private AccountController accountController;
    private PurchaseBundleHistory mPurchaseBundleHistory;
    private ReadingMapService mReadingMapService;
    private SearchDbAdapter searchDbAdapter;

    /**
     * Assigned in the constructor, so it is set before onCreate runs; receivers and activities
     * call getters through it without holding a Context.
     */
    public static GApp sInstance;

    /**
     * Mutable holder with public fields describing a bundle purchase; mCids pairs each id with a
     * date. The application keeps only the last instance passed to setPurchaseBundleHistory, and
     * the getter returns null until one is set.
     */
    public static class PurchaseBundleHistory {
        public String mBundle;
        public String mSelectedCid;
        public String mPromoCode;
        public ArrayList<Pair<String, Date>> mCids;
    }

    public GApp() {
        sInstance = this;
    }

    /**
     * Acts only when FORCE_LOCALE is non-empty: it makes that locale the JVM default and pushes it
     * into the base context's resource configuration. It is called from onCreate and again on each
     * configuration change.
     */
    private void setLocale() {
        if (FORCE_LOCALE != null && FORCE_LOCALE.length() != 0) {
            Locale locale = new Locale(FORCE_LOCALE);
            Locale.setDefault(locale);
            Configuration config = new Configuration();
            config.locale = locale;
            getBaseContext().getResources().updateConfiguration(config, null);
        }
    }

    /**
     * Created in onCreate and shut down in onTerminate; getThreadPool returns null before onCreate
     * has run.
     */
    private ThreadPool mThreadPool;

    @Override
    public void onTerminate() {
        mThreadPool.shutdown();
        super.onTerminate();
    }

    
    @Override
	public void onCreate() {
		super.onCreate();
        
        mThreadPool = new ThreadPool();
        
        // Creates the handler holder, database and data storage helpers once per process, in that
        // order.
        AppInitHelper.init();

        // Calling getAppConfiguration here also creates the appConfiguration field that
        // setSmartFlowDefaultValue later reads directly, so that call has to come after this one.
        if (!getAppConfiguration().isDebugMode()) {
            JSONObject config = new JSONObject();
            Crittercism.init(getApplicationContext(), getAppConfiguration().getCrittercismAppId(), config);
        }

        setLocale();

        isCreatingResources = true;

        mAnalyticsTracker = new AnalyticsService();
        mAnalyticsTracker.start(getApplicationContext());

        // Runs before the auto-cleanup step and only writes the article-view setting when the user
        // has not chosen one yet.
        setSmartFlowDefaultValue();
        Resources r = getResources();
        // Startup stops with an exception when no Resources object is available.
        if (r == null) {
            throw new RuntimeException();
        }

        // A stored value of 0, or no stored value, counts as unset. For example, stored 0 with 7
        // configured days writes 7, while a stored 3 is left unchanged.
        int currentCleanupParam = getUserSettings().getCustom().getInt("auto_cleanup", 0);
        int configCleanupParam = getAppConfiguration().getAutocleanupDays();

        if (currentCleanupParam == 0) {
            getUserSettings().setAutoCleanUp(configCleanupParam);
        }

        mReadingMapService = new ReadingMapService();

        isCreatingResources = false;
        
        // Amazon is checked first, so it wins when both flags are on. With neither flag on,
        // mIapService stays null and getIapService returns null.
        if (sInstance.getAppConfiguration().isAmazonIapSupport())
        {
            mIapService = new AmazonIapService();
        }
        else if (sInstance.getAppConfiguration().isGooglePlayIapSupport())
        {
            mIapService = new GooglePlayIapService();
        }

        // The data storage cache is cleared on every application start.
        DataStorageHelper.clearCache();
        // Crash reporting is opted out exactly when the user has turned off sending crash reports.
        Crittercism.setOptOutStatus(!sInstance.getUserSettings().isSendCrashReport());
        Log.d(getString(R.string.app_name), "Started version " + GeneralInfo.getAppVersion());
	}
    
    private IapService mIapService;
    
    public IapService getIapService(){
        return mIapService;
    }

    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    private void configureStrictMode() {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO && getAppConfiguration().isDebugMode()) {
            StrictMode.enableDefaults();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Cleared before the rest of the handling so the cached resources are not reused under the
        // new configuration.
        myResources = null;
        super.onConfigurationChanged(newConfig);
        // Reapplies the forced locale, if any, on top of the incoming configuration before
        // configuration values and the image holder are rebuilt.
        setLocale();
        GlobalConfiguration.init(this);
        getAppConfiguration().initValues();
        ImageLoaderManager.ImageHolder.init();
    }

    /**
     * Like the other synchronized getters, it locks on the application object, so concurrent first
     * calls from different threads still create a single instance.
     */
    public synchronized MyLibraryCatalog getMyLibraryCatalog() {
        if (myLibraryCatalog == null) {
            myLibraryCatalog = new MyLibraryCatalog();
        }
        return myLibraryCatalog;
    }

    public synchronized TrialController getTrialController() {
        if (trialController == null) {
            trialController = createTrialController();
        }
        return trialController;
    }

    public synchronized ResourceUrlDownloader getResourceUrlDownloader() {
        if (resourceUrlDownloader == null) {
            resourceUrlDownloader = createResourceUrlDownloader();
        }
        return resourceUrlDownloader;
    }

    /**
     * The protected create methods are the only places these objects are constructed, so
     * overriding one in a subclass changes what the matching getter returns.
     */
    protected TrialController createTrialController() {
        return new TrialController();
    }

    public synchronized UserNotification getUserNotification() {
        if (userNotification == null) {
            // The KIOSKOYMAS adhoc mode gets its own notification class. Every other mode goes
            // through createUserNotification.
            switch (getAppConfiguration().getAdhoc()) {
                case KIOSKOYMAS:
                    userNotification = new UserNotificationKyM();
                    break;
                default:
                    userNotification = createUserNotification();
                    break;
            }
        }
        return userNotification;
    }

    public synchronized AppConfigurationBase getAppConfiguration() {
        if (appConfiguration == null) {
            appConfiguration = createAppConfiguration();
        }
        return appConfiguration;
    }

    public synchronized UserSettings getUserSettings() {
        if (userSettings == null) {
            userSettings = createUserSettings();
        }
        return userSettings;
    }

    public synchronized AccountController getAccountController() {
        if (accountController == null) {
            accountController = createAccountController();
        }
        return accountController;
    }

    public synchronized NewspaperDbAdapter getNewspaperDbAdapter() {
        if (newspaperDbAdapter == null) {
            newspaperDbAdapter = createNewspaperDbAdapter();
        }
        return newspaperDbAdapter;
    }

    public synchronized NewspapersToCountriesDbAdapterBase getNewspapersToCountriesDbAdapter() {
        if (newspapersToCountriesDbAdapter == null) {
            newspapersToCountriesDbAdapter = createNewspapersToCountriesDbAdapter();
        }
        return newspapersToCountriesDbAdapter;
    }

    public synchronized PageController getPageController() {
        if (pageController == null) {
            pageController = createPageController();
        }
        return pageController;
    }

    public synchronized ActivityController getActivityController() {
        if (activityController == null) {
            activityController = new ActivityController();
        }
        return activityController;
    }

    protected PageController createPageController() {
        return new PageController();
    }

    protected NewspapersToCountriesDbAdapterBase createNewspapersToCountriesDbAdapter() {
        return new NewspapersToCountriesDbAdapter();
    }

    protected NewspaperDbAdapter createNewspaperDbAdapter() {
        return new NewspaperDbAdapter();
    }

    protected UserNotification createUserNotification() {
        return new UserNotification();
    }

    protected AppConfigurationBase createAppConfiguration() {
        return new AppConfigurationBase();
    }

    protected AccountController createAccountController() {
        return new AccountController();
    }

    protected UserSettings createUserSettings() {
        return new UserSettings();
    }

    protected ResourceUrlDownloader createResourceUrlDownloader() {
        return new ResourceUrlDownloader();
    }

    public void prepareResources(Context context) {
    }

    /**
     * Resets every URL downloader so resources are fetched again for the new service.
     */
    public void serviceWasChanged() {
        ResourceUrlDownloader.resetAll();
    }

    public PurchaseBundleHistory getPurchaseBundleHistory() {
        return mPurchaseBundleHistory;
    }

    public void setPurchaseBundleHistory(
            PurchaseBundleHistory mPurchaseBundleHistory) {
        this.mPurchaseBundleHistory = mPurchaseBundleHistory;
    }

    /**
     * inMutable is applied only on API 11 and above. On older versions the options are returned
     * with their defaults, whatever the argument.
     */
    public BitmapFactory.Options createBitmapFactoryOptions(boolean inMutable) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            setBitmapFactoryOptions11(options, inMutable);
        }
        return options;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void setBitmapFactoryOptions11(BitmapFactory.Options options, boolean inMutable) {
        options.inMutable = inMutable;
    }

    /**
     * Requires API 11 or above and a PDF library that reports support; either failing gives false.
     */
    public boolean isPDFSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && PdfDocument.IS_SUPPORTED;
    }

    /**
     * Sets the default only when all three conditions hold: no stored article-view choice, smart
     * flow as the configured default, and the device filter switched on. The stored value then
     * comes from getSmartFlowCharacteristics.
     */
    private void setSmartFlowDefaultValue() {
        //(!containsNewArticleView) then set smart flow as default for white-listed devices
        if (!getUserSettings().containsNewArticleView() && appConfiguration.isSmartFlowDefault() && appConfiguration.isApplySmartFlowFilter()) {
            getUserSettings().setNewArticleView(getSmartFlowCharacteristics());
        }
    }

    /**
     * By SDK level: 10 or below gives false, 14 or above gives true, and 11 to 13 gives true only
     * for a model matching the white list. For example, SDK 12 with a model containing an entry's
     * text returns true.
     */
    private boolean getSmartFlowCharacteristics() {
        boolean result = false;

        if (Build.VERSION.SDK_INT > 10) {
            if (Build.VERSION.SDK_INT < 14) {
                String deviceModel = Build.MODEL;
                String[] deviceWhiteList = getResources().getStringArray(R.array.smart_flow_white_list_11);
                for (String model : deviceWhiteList) {
                    // Each entry is compiled as a regular expression, and both it and the model
                    // are lowercased. find() matches anywhere in the model string, so an entry
                    // "tab" matches the model "MyTab 10".
                    Pattern pattern = Pattern.compile(model.toLowerCase());
                    Matcher matcher = pattern.matcher(deviceModel.toLowerCase());
                    if (matcher.find()) {
                        return true;
                    }
                }
            } else {
                result = true;
            }
        }

        return result;
    }

    /**
     * Uses the native search adapter when SearchDbAdapterNDK reports support and the plain one
     * otherwise, and caches the choice after the first call.
     */
    public SearchDbAdapter getSearchDbAdapter() {
        if (searchDbAdapter == null) {
            if (!SearchDbAdapterNDK.IsSupported) {
                searchDbAdapter = new SearchDbAdapter();
            } else {
                searchDbAdapter = new SearchDbAdapterNDK();
            }
        }

        return searchDbAdapter;
    }

    private boolean isCreatingResources;
    @Override
    public Resources getResources() {
        return super.getResources();
    }

    private HotzoneController mHotzoneController;

    public synchronized HotzoneController getHotzoneController() {
        if (mHotzoneController == null) {
            mHotzoneController = new HotzoneController();
        }
        return mHotzoneController;
    }

    private AnalyticsTracker mAnalyticsTracker;

    public AnalyticsTracker getAnalyticsTracker() {
        return mAnalyticsTracker;
    }

    public ReadingMapService getReadingMapService() {
        return mReadingMapService;
    }

    public void trackDownload(MyLibraryItem item) {
    }

    public ThreadPool getThreadPool() {
        return mThreadPool;
    }

    /**
     * The static mInstance acts as a done-flag, so repeated calls to init after the first do
     * nothing.
     */
    private static class AppInitHelper {
        private static AppInitHelper mInstance;

        private AppInitHelper() {
        }

        public static void init() {
            if (mInstance == null) {
                HandlerHolder.init();
                DatabaseHelper.create();
                DataStorageHelper.create();
                mInstance = new AppInitHelper();
            }
        }
    }
}
