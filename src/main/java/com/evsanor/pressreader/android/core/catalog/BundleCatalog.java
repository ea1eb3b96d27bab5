/*
 * Keeps one bundle catalog per service in a static cache and refills the local bundle tables from
 * a "get-bundles" XML response read through SAX listeners. get and forceGet build a catalog whose
 * constructor either calls update() or loads from the server and records the refresh time,
 * depending on how old the stored timestamp is and whether the table is empty.
 * refreshPurchasedBundles merges the user's purchased bundle entries into two static structures:
 * each cid's latest end date, and all of its purchased periods. isCidNeedToBePurchased and
 * getNotPurchasedIssueDates read those structures, and refreshPurchasedBundles clears them, so get
 * must have run first to create them.
 */
package com.evsanor.pressreader.android.core.catalog;

import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.sax.Element;
import android.sax.StartElementListener;
import android.util.Pair;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.core.DatabaseHelper;
import com.evsanor.pressreader.android.core.HttpRequestHelper;
import com.evsanor.pressreader.android.core.NDWrapper;
import com.evsanor.pressreader.android.core.PRRequests;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.catalog.trx.BundleDbAdapter;
import com.evsanor.pressreader.android.core.catalog.trx.NewspapersToBundlesDbAdapter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.xml.sax.Attributes;

public class BundleCatalog extends AbstractCatalog implements CatalogBase

{
	private static final String BUNDLE_CATALOG_UPDATE_DATE = "BundleCatalogUpdateDate";
	private static final long BUNDLE_CATALOG_UPDATE_INTERVAL = MILLISECONDS_IN_DAY;

	/**
	 * One catalog per service id, filled by get; dryLoad only reads it and returns null until get
	 * has cached that service.
	 */
	private static HashMap<Long, BundleCatalog> mBundleCatalogs;
		
	private long mBundleOrder;
	
    /**
     * Holds at most one pair per cid, with the latest purchased end date, because
     * refreshPurchasedBundles replaces an existing pair instead of adding a second one.
     */
    private static ArrayList<Pair<String, Date>> sAllPurchasedCids;
    /**
     * Every purchased start/end period for each cid, so single issue dates can be checked against
     * all of them.
     */
    private static HashMap<String, ArrayList<Pair<Date, Date>>> sAllPurchasedCidPeriods;
    
    /**
     * Parses issue date strings in year-month-day form; formatDate falls back to the current time
     * when parsing fails.
     */
    private static SimpleDateFormat sFormatter = new SimpleDateFormat("yyyy-MM-dd");
   
	
	public static BundleCatalog dryLoad(Service service) {
		
		if (service != null && mBundleCatalogs != null && mBundleCatalogs.containsKey(service.getId())){
			return mBundleCatalogs.get(service.getId());
		}
		
		return null;
	}

	public static BundleCatalog forceGet(Service service) {
		return get(service, true);
	}
	
	public static BundleCatalog get(Service service) {
		return get(service, false);
	}
	
	/**
	 * The force flag only matters when a new catalog is built; a catalog already cached for the
	 * service is returned unchanged, so forceGet does not reload it.
	 */
	private static BundleCatalog get(Service service, boolean force){
		
		if (service == null)
			return null;
		
		if (mBundleCatalogs == null){
			mBundleCatalogs = new HashMap<Long, BundleCatalog>();
		}

        if (sAllPurchasedCids == null)
        {
            sAllPurchasedCids = new ArrayList<Pair<String, Date>>();
        }

        // the cached catalog is only reused once the purchase periods map has been created
        if (sAllPurchasedCidPeriods == null)
        {
            sAllPurchasedCidPeriods = new HashMap<String, ArrayList<Pair<Date, Date>>>();
        }
        else
        {
            if (mBundleCatalogs.containsKey(service.getId())) {
                return mBundleCatalogs.get(service.getId());
            }
        }
        
        BundleCatalog catalog =  new BundleCatalog(service, force);
        mBundleCatalogs.put(service.getId(), catalog);
        return catalog;
    }

    /**
     * Clears the static list shared by every catalog, but leaves the period map alone, so
     * getNotPurchasedIssueDates still sees the old periods.
     */
    public void resetPurchasedCids() {
        if(sAllPurchasedCids != null)           
            sAllPurchasedCids.clear();
    }

    private BundleCatalog(Service service, boolean force){
		
		mService = service;	
		
		// A stale or empty catalog that is not forced goes through update(); a forced or
		// still-fresh one is loaded from the server and its refresh time is stored.
		if (isCatalogNeedToBeUpdated() && !force){
			update();
		}else {
			load();
			putUpdateRecord();
		}
	}
	
	@Override
	public boolean isCatalogNeedToBeUpdated() {
		
		SharedPreferences prefs = GApp.sInstance.getUserSettings().getCustom();
		
		final String preferenceKey = getCatalogUpdateKey() + "_" + mService.getId();
		final long currentDate = new Date().getTime();
		
		// The key is per service, for example "BundleCatalogUpdateDate_3". A missing key reads as
		// 0, so the first check is always stale. With a 24-hour interval and a last update 25
		// hours ago, the difference exceeds the interval and the result is true.
		return currentDate - prefs.getLong(preferenceKey, 0) >= getCatalogUpdateInterval() || isEmpty();
	}

	@Override
	public Language getLanguagyByIso(String iso) {
		
		return null;
	}

	@Override
	public boolean isEmpty() {
		
		// The bundle count is queried only while mIsEmpty is null; later calls return the stored
		// answer.
		if (mIsEmpty == null){
			
			mIsEmpty = BundleDbAdapter.getBundlesCount(mService.getId()) == 0;
		}
		
		return mIsEmpty;
	}

	public static void refreshPurchasedBundles() {
		
		ArrayList<Bundle> bundles = Bundle.getBundles(Service.getActive().getId());
		refreshPurchasedBundles(bundles);
	}

    /**
     * Both static structures are cleared before the loop, even when bundles is null. A bundle is
     * marked purchased when its id is a key of the server response.
     */
    public static void refreshPurchasedBundles(ArrayList<Bundle> bundles) {
    	
        HashMap<String, ArrayList<PurchasedBundleCid>> purchasedNewspaperCids = PRRequests.getUserBundles();
        sAllPurchasedCids.clear();
        sAllPurchasedCidPeriods.clear();

        if (bundles != null) {
            for(Bundle theBundle : bundles){
                String id = theBundle.getId();
                    if (purchasedNewspaperCids.containsKey(id)) {
                        theBundle.setIsPurchased(true);
                        ArrayList<PurchasedBundleCid> cids = purchasedNewspaperCids.get(id);
                        theBundle.setPurchasedFlexibleCids(cids);

                        for (PurchasedBundleCid bundleCid : cids) {
                            String cid = bundleCid.getCid();
                            Date startDate = getStartDate(bundleCid);
                            Date endDate = getEndDate(bundleCid);

                            // If cid X is bought through two bundles ending on day 10 and day 20,
                            // the list keeps X with day 20, and the period map keeps both periods.
                            Pair<String, Date> theCid = PurchasedBundleCid.find(sAllPurchasedCids, cid);
                            if(theCid == null) {
                                sAllPurchasedCids.add(new Pair<String, Date>(cid, endDate));
                                sAllPurchasedCidPeriods.put(cid, new ArrayList<Pair<Date, Date>>());
                                sAllPurchasedCidPeriods.get(cid).add(new Pair<Date, Date>(startDate, endDate));
                            }
                            else {
                                // The stored end date is replaced only by a strictly later one; an
                                // equal or earlier end date keeps the existing pair.
                                if(endDate.compareTo(theCid.second) > 0) {
                                    sAllPurchasedCids.remove(theCid);
                                    sAllPurchasedCids.add(new Pair<String, Date>(cid, endDate));
                                }

                                sAllPurchasedCidPeriods.get(cid).add(new Pair<Date, Date>(startDate, endDate));
                            }

                            // For a non-flexible bundle, the flag is set once per cid, so the last
                            // cid's period decides it. It is true only when today falls strictly
                            // between that period's start and end.
                            if(!theBundle.isFlexible()) {
                                Date today = new Date();
                                theBundle.setIsDisableForPurchase(today.after(startDate) && today.before(endDate));
                            }
                        }
                    } else {
                        theBundle.setIsPurchased(false);
                    }
            }
        }
    }

    /**
     * A cid never seen in the purchased list must be bought. A known cid must be bought only once
     * its latest end date is earlier than now.
     */
    public static boolean isCidNeedToBePurchased(String cid) {
        Date cidEndDate = null;

        for (Pair<String, Date> pair : sAllPurchasedCids) {
            if(pair.first.equals(cid)) {
                cidEndDate = pair.second;
            }
        }

        if (cidEndDate == null)
        {
            return true;
        }

        return cidEndDate.compareTo(new Date()) < 0;
    }

    /**
     * With no periods for the cid, the same list object that was passed in is returned. Otherwise
     * a new list holds the dates that fall outside every period.
     */
    public static List<Date> getNotPurchasedIssueDates(List<Date> allIssueDates, String cid) {
        ArrayList<Pair<Date, Date>> periods = sAllPurchasedCidPeriods.get(cid);
        if(periods != null) {
            List<Date> notPurchasedIssueDates = new ArrayList<Date>();

            for (Date date : allIssueDates) {
                boolean isPurchased = false;
                for (Pair<Date, Date> period : periods) {
                    // Both bounds are inclusive. For a period from day 1 to day 5, issues on day 3
                    // and day 6 give a result of day 6 only.
                    if (date.compareTo(period.first) >= 0 && date.compareTo(period.second) <= 0) {
                        isPurchased = true;
                    }
                }

                if (!isPurchased) {
                    notPurchasedIssueDates.add(date);
                }
            }

            allIssueDates = notPurchasedIssueDates;
        }

        return allIssueDates;
    }

    @Override
    protected boolean load() {
    	
    	final Service service = mService;
    	boolean result = false;
    	
    	// The wrapper holds the bundle currently being parsed, so the item listener attaches each
    	// NewspaperBundleInfo to the most recently started bundle element.
    	final NDWrapper<Bundle> bundle = new NDWrapper<Bundle>();
    	final List<Bundle> bundles = new ArrayList<Bundle>();
    	
	    	HttpRequestHelper helper = new HttpRequestHelper("get-bundles");
	    	
	    	// Bundles get orders 0, 1, 2 and so on, in the order they appear in the response.
	    	mBundleOrder = 0;
	    	
	    	Element bundleElement = helper.getResponseElement().getChild("bundles").getChild("bundle");
	    	
	    	
	    	bundleElement.setStartElementListener(new StartElementListener() {
				
				@Override
				public void start(Attributes attributes) {
					
					bundle.value = Bundle.create(service.getId(), attributes);
					bundle.value.setOrder(mBundleOrder++);
					bundles.add(bundle.value);
					bundle.value.setNewspapersBundleInfo(new ArrayList<NewspaperBundleInfo>());
				}
			});
	    	
	    	Element cidsElement = bundleElement.getChild("cids").getChild("item");
	    	
	    	cidsElement.setStartElementListener(new StartElementListener() {						
						@Override
						public void start(Attributes attributes) {
						
							NewspaperBundleInfo info = new NewspaperBundleInfo(attributes);
							bundle.value.getNewspapersBundleInfo().add(info);
							
						}
				   });
	    	
		    try
			{
				// The request is sent and its response is parsed here, which fires the listeners
				// above and fills bundles before the database step.
				helper.sendRequest(service);

				SQLiteDatabase db = DatabaseHelper.getDatabase();

				if (db != null) {
					
					try {
						
						db.beginTransaction();
						
						// Link rows are deleted before bundle rows, and both deletes run in the
						// same transaction as the insert, so a failure leaves the old rows in
						// place.
						NewspapersToBundlesDbAdapter.deleteAll(db, mService.getId());
						BundleDbAdapter.deleteAll(db, mService.getId());

						BundleDbAdapter.insertBundles(db, bundles);			
	
						// The commit mark is only reached when every step succeeds; otherwise
						// endTransaction rolls back and the method returns false. A null database
						// also returns false.
						db.setTransactionSuccessful();
						result = true;
	
					} catch (Exception e) {
						
						e.printStackTrace();
						
					} finally {
						db.endTransaction();
						DatabaseHelper.closeDatabase();		
					}
				}
				
			}catch(Exception e){e.printStackTrace();}
		    
		    
	    return result;
    	}

	@Override
	protected void postDelete() {
		
		// Dropping the cache entry and the timestamp means the next get builds a new catalog that
		// counts as stale.
		mBundleCatalogs.remove(mService.getId());
		GApp.sInstance.getUserSettings().getCustom().edit().remove(getCatalogUpdateKey() + "_" + mService.getId()).commit();
	}

	@Override
	protected void deleteDatabaseRecords(SQLiteDatabase db) {
		
		// Deletes in the same order as load: links first, then bundles.
		NewspapersToBundlesDbAdapter.deleteAll(db, mService.getId());
		BundleDbAdapter.deleteAll(db, mService.getId());
	}

	@Override
	public long getCatalogUpdateInterval() {
		
		Integer hours = GApp.sInstance.getAppConfiguration().getCatalogUpdateInterval();
		
		// The interval comes from the app configuration in hours; for example, 6 gives 6 ×
		// MILLISECONDS_IN_HOUR. When no value is configured, the interval is one day.
		return hours != null ? hours * MILLISECONDS_IN_HOUR :  BUNDLE_CATALOG_UPDATE_INTERVAL ;
	}

	@Override
	public String getCatalogUpdateKey() {

		return BUNDLE_CATALOG_UPDATE_DATE;
	}

	@Override
	public long getServiceId() {

		return mService.getId();
	}

	/**
	 * These CatalogBase lookups return null, or 0 for the count, in this catalog, so callers must
	 * handle that.
	 */
	@Override
	public List<Language> getLanguages() {

		return null;
	}

	@Override
	public List<Country> getCountries() {

		return null;
	}

	@Override
	public List<Newspaper> getNewspapersByLanguage(
			String pLastSelectedLanguage) {

		return null;
	}
        
        @Override
        public void setOnCatalogLoadedListener(OnCatalogLoadedListener onCatalogLoadedListener) {
        	
        	mOnCatalogLoadedListener = onCatalogLoadedListener;
        }

		@Override
		public int getNewspapersCountByLanguage(String pLanguage) {

			return 0;
		}

    private static Date getStartDate(PurchasedBundleCid bundleCid) {

        return formatDate(bundleCid.getIssueStartDate());
    }

    private static Date getEndDate(PurchasedBundleCid bundleCid) {

        return formatDate(bundleCid.getIssueEndDate());
    }

    /**
     * An unparseable date becomes the current time, so a bad end date makes that period end now.
     */
    private static Date formatDate(String stringDate) {
        Date date;
        try {
            date = sFormatter.parse(stringDate);
        } catch (ParseException e) {
            date = new Date();
        }
        return date;
    }

}
