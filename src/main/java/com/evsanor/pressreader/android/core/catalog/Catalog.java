/*
 * Keeps one catalog of newspapers, countries, languages and categories per service, backed by the
 * local SQLite database and refreshed from the server. A static map caches one instance per
 * service id, and every lookup through getCatalog checks the stored timestamps to decide between a
 * full download, a refresh of favourites only, or nothing. A full download runs on an AsyncTask:
 * the SAX listeners in load build the objects, and one transaction replaces the service's rows. On
 * success, updateItems then syncs favourites and tells the listener. When there is no network or a
 * load fails, update retries every minute, and delete waits while an update is running.
 */
package com.evsanor.pressreader.android.core.catalog;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Handler;
import android.sax.Element;
import android.sax.StartElementListener;
import android.text.format.DateUtils;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.core.DatabaseHelper;
import com.evsanor.pressreader.android.core.HttpRequestHelper;
import com.evsanor.pressreader.android.core.JsonRequestHelper;
import com.evsanor.pressreader.android.core.NDWrapper;
import com.evsanor.pressreader.android.core.NetworkConnectionChecker;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.catalog.trx.CategoryDbAdapter;
import com.evsanor.pressreader.android.core.catalog.trx.CountryDbAdapter;
import com.evsanor.pressreader.android.core.utils.NewspaperUtils;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xml.sax.Attributes;

public class Catalog implements CatalogBase
{
	/**
	 * Preference keys are suffixed with "_" and the service id, so each service keeps its own
	 * timestamps, e.g. "CatalogUpdateDate_7".
	 */
	private static final String CATALOG_UPDATE_DATE = "CatalogUpdateDate";
	private static final String ITEMS_UPDATE_DATE = "ItemsUpdateDate";
	private static final long CATALOG_UPDATE_INTERVAL = DateUtils.DAY_IN_MILLIS;
	/**
	 * Used instead of a full day when the service reports isOffline(), so such catalogs refresh
	 * every 10 minutes.
	 */
	private static final long CATALOG_UPDATE_INTERVAL_OFFLINE = DateUtils.MINUTE_IN_MILLIS * 10;
	private static final long ITEMS_UPDATE_INTERVAL = DateUtils.HOUR_IN_MILLIS;
	/**
	 * Delay in milliseconds before update() is retried after no network or a failed load.
	 */
	private static final int CHECK_NETWORK_CONNECTION_INTERVAL = 60 * 1000;
	
	/**
	 * One Catalog per service id, created lazily by getCatalogs; delete removes the entry.
	 */
	private static HashMap<Long, Catalog> mCatalogs;
	/**
	 * Created on first use in updateLater and shared by all catalogs for their delayed retries.
	 */
	private static Handler mHandler;
	
	private final Service mService;
	/**
	 * True from the start of a download until its onPostExecute; it blocks a second update and
	 * makes delete defer.
	 */
	private volatile boolean mIsUpdating;
	private boolean mIsItemsUpdating;
	/**
	 * Set by delete during an update; the update's onPostExecute then calls delete again.
	 */
	private volatile boolean mIsDeletePending;
	/**
	 * Null means unknown, so isEmpty re-reads the count; reset to null after a successful load and
	 * set true after delete.
	 */
	private Boolean mIsEmpty;
	
	/**
	 * Gives each parsed newspaper its position in the server response; reset at the start of each
	 * load.
	 */
	private long mNewspaperOrder;
	
	/**
	 * Checking expiry at once means a newly cached catalog starts downloading when it is stale or
	 * empty.
	 */
	private Catalog(Service service)
	{
		mService = service;
		
		updateIfExpired(false);
	}
	
	@Override
	public boolean isEmpty()
	{
		if (mIsEmpty == null)
			mIsEmpty = Newspaper.getNewspapersCount(mService.getId()) == 0;
		
		return mIsEmpty;
	}
	
	/**
	 * A missing timestamp reads as 0, so the difference is huge and a full update runs. Example:
	 * an online service updated 3 hours ago is under a day, so only the items age is checked; if
	 * that was 2 hours ago (≥ 1 hour), updateItems runs. Math.abs also treats a clock set
	 * backwards as elapsed time.
	 */
	private void updateIfExpired(boolean force)
	{
		SharedPreferences userSettings = GApp.sInstance.getUserSettings().getCustom();
		String catalogPrefName = CATALOG_UPDATE_DATE + "_" + mService.getId();
		String itemsPrefName = ITEMS_UPDATE_DATE + "_" + mService.getId();
		// Removing both timestamps makes them read 0 below, forcing a full update.
		if (force)
			userSettings.edit().remove(catalogPrefName).remove(itemsPrefName).commit();
		
		long timeFromLastCatalogUpdate = userSettings.getLong(catalogPrefName, 0);
		
		long catalogUpdateInterval = DateUtils.DAY_IN_MILLIS;
		if (mService != null && mService.isOffline())
			catalogUpdateInterval = CATALOG_UPDATE_INTERVAL_OFFLINE;
		
		// An empty catalog is downloaded regardless of age.
		if (Math.abs(System.currentTimeMillis() - timeFromLastCatalogUpdate) >= catalogUpdateInterval || isEmpty())
		{
			update();
		}
		else
		{
			long timeFromLastItemsUpdate = userSettings.getLong(itemsPrefName, 0);
			
			if (Math.abs(System.currentTimeMillis() - timeFromLastItemsUpdate) >= ITEMS_UPDATE_INTERVAL)
				updateItems();
		}
	}
	
	private static HashMap<Long, Catalog> getCatalogs()
	{
		if (mCatalogs == null)
			mCatalogs = new HashMap<Long, Catalog>();
		
		return mCatalogs;
	}
	
	public static Catalog getCatalog(Service service)
	{
		return getCatalog(service, false);
	}
	
	/**
	 * Returns the cached instance without creating one or checking expiry; null when none is
	 * cached.
	 */
	public static Catalog dryLoad(Service service)
	{
		return service == null || mCatalogs == null || !mCatalogs.containsKey(service.getId()) ? null : mCatalogs.get(service.getId());
	}
	
	/**
	 * A cached instance is rechecked for expiry (forceUpdate clears its timestamps first);
	 * otherwise a new one is created and cached, and its constructor runs the check.
	 */
	public static Catalog getCatalog(final Service service, boolean forceUpdate)
	{
		if (service == null)
			return null;
		
		Catalog result;
		
		if (getCatalogs().containsKey(service.getId()))
		{
			result = getCatalogs().get(service.getId());
			result.updateIfExpired(forceUpdate);
		}
		else
		{
			result = new Catalog(service);
			getCatalogs().put(service.getId(), result);
		}
		
		return result;
	}
	
	/**
	 * True when the stored catalog has at most one country and at most one language; counts
	 * reflect the database as it is now, even if getCatalog just started an update.
	 */
	public static boolean skipSourcesLevel(Service service)
	{
		if (service != null)
		{ 
			CatalogBase catalog = Catalog.getCatalog(service);
			return catalog.getCountries().size() < 2 && catalog.getLanguages().size() < 2;
		}
		return false;
	}
	
	/**
	 * True only when NewspaperUtils finds exactly one main title.
	 */
	public static boolean isOnlyOneMainTitle(Service service)
	{
		CatalogBase catalog = Catalog.getCatalog(service);
		if (catalog.getCountries().isEmpty())
			return false;
		catalog.getCountries().get(0);
		// Reads only the first country's newspapers; a catalog with no country yet has no main
		// title.
		List<Newspaper> allNewspapers = catalog.getCountries().get(0).getNewspapers();

		return NewspaperUtils.getMainTitles(allNewspapers).size() == 1;
	}
	
	@Override
	public boolean isUpdating()
	{
		return mIsUpdating;
	}
	
	@Override
	public void update()
	{
		// Prevents two downloads of the same catalog running in parallel.
		if (mIsUpdating) return;
		
		if (NetworkConnectionChecker.isNetworkAvailable())
		{
			// Set before the task starts, so repeated calls and delete see the update in progress.
			mIsUpdating = true;

			new AsyncTask<Void, Void, Boolean>()
			{
				@Override
				protected Boolean doInBackground(Void... params)
				{
					return Catalog.this.load();
				}

				@Override
				protected void onPostExecute(Boolean result)
				{
					// Cleared before a pending delete so that delete does not defer again.
					mIsUpdating = false;

					// A delete requested while loading is carried out now
					if (mIsDeletePending)
					{
						delete();
					}
					else if (!result)
					{
						updateLater();
					}
					else
					{
						// The catalog timestamp is recorded only on success. onCatalogLoaded fires
						// right after updateItems starts its own task, so it comes before
						// onLatestDatesLoaded.
						GApp.sInstance.getUserSettings().getCustom().edit().putLong(CATALOG_UPDATE_DATE + "_" + mService.getId(), new Date().getTime()).commit();
						mIsEmpty = null;
						updateItems();
						if (mOnCatalogLoadedListener != null)
							mOnCatalogLoadedListener.onCatalogLoaded();
					}
				}
			}.execute((Void)null);
		}
		else
		{
			updateLater();
		}
	}
	
	/**
	 * Each failed attempt schedules another call, so retries repeat every minute until a load
	 * succeeds.
	 */
	private void updateLater()
	{
		if (mHandler == null)
			mHandler = new Handler();
		
		Runnable task = new Runnable()
		{
			@Override
			public void run()
			{
				update();
			}
		};
		mHandler.postDelayed(task, CHECK_NETWORK_CONNECTION_INTERVAL);
	}

	/**
	 * mIsItemsUpdating keeps a single favourites refresh running per catalog.
	 */
	private void updateItems()
	{
		if (!mIsItemsUpdating)
		{
			mIsItemsUpdating = true;
			new AsyncTask<Void, Void, Void>()
			{
				// Newspapers of this service keyed by cid; handed to the listener in
				// onPostExecute.
				HashMap<String, Newspaper> mData;
				
				@Override
				protected Void doInBackground(Void... params)
				{
					List<Newspaper> newspapers = Newspaper.getNewspapers(mService.getId());
					mData = new HashMap<String, Newspaper>(newspapers.size());
					for (Newspaper newspaper : newspapers)
					{
						mData.put(newspaper.getCid(), newspaper);
					}
					
					// Runs before the network check, so the map reaches the listener even offline.
					NewspaperUtils.getIssuesDates(mData);

					// Offline, the favourites sync is skipped but onPostExecute still records the
					// items timestamp.
					if (!NetworkConnectionChecker.isNetworkAvailable())
						return null;

					JsonRequestHelper request = new JsonRequestHelper("mynewspapers");
					JSONObject response = request.sendRequest();
					if (response != null && response.optJSONArray("data") != null)
					{
						JSONArray array = response.optJSONArray("data");

						// Every favourite is cleared before the server list is applied, so titles
						// missing from the response end up not favourite. A response with no
						// "data" array leaves the flags as they are.
						for (Newspaper newspaper : Newspaper.getFavoriteNewspapers(mService.getId()))
						{
							GApp.sInstance.getNewspaperDbAdapter().updateFavorite(newspaper.getCid(), false);
						}

						for (int i = 0; i < array.length(); i++)
						{
							JSONObject json = array.optJSONObject(i);
							GApp.sInstance.getNewspaperDbAdapter().updateFavorite(json.optString("CID"), true);
						}
					}

					return null;
				}
				
				@Override
				protected void onPostExecute(Void result)
				{
					mIsItemsUpdating = false;
					mIsUpdating = false;
					
					// Written even when offline or when the server sent no list, so the next items
					// refresh waits another hour.
					GApp.sInstance.getUserSettings().getCustom().edit().putLong(ITEMS_UPDATE_DATE + "_" + mService.getId(), new Date().getTime()).commit();
					
					if (mOnCatalogLoadedListener != null)
						mOnCatalogLoadedListener.onLatestDatesLoaded(mData);
				}
			}.execute((Void)null);
		}
	}

	/**
	 * Returns true only when the replacing transaction commits; a request, parse or database
	 * failure returns false and leaves the stored catalog as it was.
	 */
	private boolean load()
	{
		boolean result = false;
		final NDWrapper<Newspaper> newspaper = new NDWrapper<Newspaper>();
		final List<Newspaper> newspapers = new ArrayList<Newspaper>();
		final HashMap<String, Country> allCountries = new HashMap<String, Country>();
		final HashMap<String, Category> allCategories = new HashMap<String,Category>();
		
		mNewspaperOrder = 0;

		HttpRequestHelper request = new HttpRequestHelper("get-titles");
		// The country and category listeners attach to the newspaper held in the NDWrapper, i.e.
		// the one most recently started, which relies on their elements being nested inside it.
		Element newspaperElm = request.getResponseElement().getChild("newspaper");
		newspaperElm.setStartElementListener(new StartElementListener()
		{
			@Override
			public void start(Attributes attributes)
			{
				newspaper.value = Newspaper.create(mService.getId(), attributes);
				// First newspaper gets order 0, the second 1, and so on.
				newspaper.value.setOrder(mNewspaperOrder++);
				newspapers.add(newspaper.value);
			}
		});

		Element countryElement = newspaperElm.getChild("countries").getChild("country");
		countryElement.setStartElementListener(new StartElementListener()
		{
			@Override
			public void start(Attributes attributes)
			{
				Country country = null;
				String isoCode = attributes.getValue("ISOCode");
				// Two newspapers with ISOCode "CA" share one Country object, so it is inserted
				// once.
				if (allCountries.containsKey(isoCode))
					country = allCountries.get(isoCode);
				else
				{
					country = Country.create(mService.getId(), attributes);
					allCountries.put(isoCode, country);
				}
								
				if (newspaper.value.Countries == null)
					newspaper.value.Countries = new ArrayList<Country>();
				
				newspaper.value.Countries.add(country);
			}
		});

		Element categoriesElement = newspaperElm.getChild("categories").getChild("category");
		categoriesElement.setStartElementListener(new StartElementListener()
		{
			@Override
			public void start(Attributes attributes)
			{
				Category category = null;
				String name = attributes.getValue("name");
				// Categories are deduplicated by name the same way countries are by ISO code.
				if (allCategories.containsKey(name))
					category = allCategories.get(name);
				else
				{
					category = Category.create(mService.getId(), attributes);
					allCategories.put(name, category);
				}
				
				if (newspaper.value.categories == null)
					newspaper.value.categories = new ArrayList<Category>();
				
				newspaper.value.categories.add(category);
			}
		});

		try
		{
			// The listeners above fire while this call parses the response.
			request.sendRequest(mService);
		
			SQLiteDatabase db = DatabaseHelper.getDatabase();
			if (db != null)
			{
				try
				{
					// Deletes and inserts share one transaction, so a failure rolls back to the
					// previous catalog; link rows go before newspapers and countries.
					db.beginTransaction();

					GApp.sInstance.getNewspapersToCountriesDbAdapter().deleteAll(db, mService.getId());
					GApp.sInstance.getNewspaperDbAdapter().deleteAll(db, mService.getId());
					CountryDbAdapter.deleteAll(db, mService.getId());
					
					CountryDbAdapter.insertCountries(db,allCountries.values());
					
					GApp.sInstance.getNewspaperDbAdapter().insertNewspapers(db, newspapers);
					
					CategoryDbAdapter.deleteAll(db,mService.getId());
					CategoryDbAdapter.insertCategories(db,allCategories.values());

					// Reached only when every step succeeded; otherwise endTransaction rolls back.
					db.setTransactionSuccessful();

					result = true;
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				finally
				{
					db.endTransaction();
					DatabaseHelper.closeDatabase();
				}
			}
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}

		return result;
	}

	@Override
	public List<Country> getCountries()
	{
		return Country.getCountries(mService.getId());
	}
	
	@Override
	public List<Language> getLanguages()
	{
		// Stays null when the adapter returns no cursor; otherwise a list sorted by name.
		List<Language> result = null; 
		
		Cursor c = GApp.sInstance.getNewspaperDbAdapter().getLanguages(mService.getId());
		if (c == null) return result;
	
		result = new ArrayList<Language>();
		try
		{
			int indexLanguage = c.getColumnIndex("language");
			int indexNewsCount = c.getColumnIndex("news_count");
			int indexIso = c.getColumnIndex("language_iso");
			
			while (c.moveToNext())
			{
				Language language = new Language(c.getString(indexLanguage), c.getString(indexIso));
				// Without a news_count column, getColumnIndex returns -1 and the count is left
				// unset.
				if (indexNewsCount >= 0)
					language.setNewspaperCount(c.getInt(indexNewsCount));
				
				result.add(language);
			}
		}
		finally
		{
			c.close();
			DatabaseHelper.closeDatabase();
		}
		
		final Collator collator = Collator.getInstance();
		// SECONDARY strength compares accents but ignores case, so "english" and "English" sort as
		// equal.
		collator.setStrength(Collator.SECONDARY);
		Collections.sort(result, new Comparator<Language> () {
		    @Override
		    public int compare(Language language1, Language language2) {
		        return collator.compare(language1.getName(), language2.getName());
		    }
		});
		
		return result;
	}
	
	public int getNewspapersCount()
	{
		return Newspaper.getNewspapersCount(mService.getId());
	}
	
	@Override
	public int getNewspapersCountByLanguage(String language)
	{
		return GApp.sInstance.getNewspaperDbAdapter().getNewspapersCountByLanguage(mService.getId(), language);
	}
	
	@Override
	public List<Newspaper> getNewspapersByLanguage(String language)
	{
		return Newspaper.getNewspapers(GApp.sInstance.getNewspaperDbAdapter().getNewspapersByLanguage(mService.getId(), language));
	}
	
	/**
	 * While an update runs, this only marks the delete as pending.
	 */
	@Override
	public void delete()
	{
		if (mIsUpdating)
		{
			mIsDeletePending = true;
			return;
		}

		mIsDeletePending = false;
		
		SQLiteDatabase db = DatabaseHelper.getDatabase();
		if (db != null)
		{
			try
			{
				db.beginTransaction();

				GApp.sInstance.getNewspapersToCountriesDbAdapter().deleteAll(db, mService.getId());
				GApp.sInstance.getNewspaperDbAdapter().deleteAll(db, mService.getId());
				CountryDbAdapter.deleteAll(db, mService.getId());

				db.setTransactionSuccessful();
				
				// Only reached when the transaction body did not throw.
				mIsEmpty = true;
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				db.endTransaction();
				DatabaseHelper.closeDatabase();
			}
		}
		
		// The instance leaves the cache even when the database was unavailable, so the next
		// getCatalog builds a new one.
		mCatalogs.remove(mService.getId());
		
		// Clearing the timestamp makes a new instance for this service download at once.
		GApp.sInstance.getUserSettings().getCustom().edit().remove(CATALOG_UPDATE_DATE + "_" + mService.getId()).commit();
	}

	@Override
	public boolean isCatalogNeedToBeUpdated()
	{
		return false;
	}
	
	/**
	 * Only one listener at a time; setting another replaces it.
	 */
	private OnCatalogLoadedListener mOnCatalogLoadedListener;
	@Override
	public void setOnCatalogLoadedListener(OnCatalogLoadedListener onCatalogLoadedListener)
	{
		mOnCatalogLoadedListener = onCatalogLoadedListener;
	}
	@Override
	public void removeOnCatalogLoadedListener()
	{
		mOnCatalogLoadedListener = null;
	}

	/**
	 * Returns the first matching row as a Language, or null when there is no cursor or no row.
	 */
	@Override
	public Language getLanguagyByIso(String selected)
	{
		Language result = null; 
		
		Cursor c = GApp.sInstance.getNewspaperDbAdapter().getLanguage(mService.getId(), selected);
		if (c == null) return result;
		try
		{
			int indexLanguage = c.getColumnIndex("language");
			int indexNewsCount = c.getColumnIndex("news_count");
			int indexIso = c.getColumnIndex("language_iso");

			if (c.moveToNext())
			{
				result = new Language(c.getString(indexLanguage), c.getString(indexIso));
				
				if (indexNewsCount >= 0)
					result.setNewspaperCount(c.getInt(indexNewsCount));
			}
		}
		finally
		{
			c.close();
			DatabaseHelper.closeDatabase();
		}
		
		return result;
	}
}
