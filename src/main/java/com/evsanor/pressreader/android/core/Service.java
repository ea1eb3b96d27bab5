/*
 * Keeps a process-wide registry of service records and tracks which one is active. The records are
 * read lazily from a database table into a static map keyed by name. Every static accessor first
 * calls loadServices when the map is unset, and loading runs once under a class lock. The active
 * service is picked from the name saved in user settings, falling back to the first row read.
 * create inserts or updates a record, and delete removes it everywhere and then picks another
 * active service. Each service's server URL lives in private shared preferences, and its images
 * location is fetched once by a request and cached per instance.
 */
package com.evsanor.pressreader.android.core;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.sax.EndTextElementListener;
import android.text.TextUtils;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.core.trx.ServiceDbAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class Service {
	private long mId;

	private String mName;
	private String mClientName;
	private String mUrl;
	private String mApplicationUrl;
	private String mUserName;
	private String mActivationNumber;
	private boolean mIsActive;
	private ActivationTypes mActivationType;
	private String mActivationId;
	/**
	 * Volatile so the unlocked first read in getImagesUrl sees a value published under mLocker by
	 * another thread.
	 */
	private volatile ImagesUrl mImagesUrl;
	
	/**
	 * Stays null until loadServices succeeds. Because it is keyed by name, calling create with an
	 * existing name updates that record instead of adding a second one.
	 */
	private static volatile HashMap<String, Service> sServices;
	private static volatile Service sActiveService;
	
	private static final String DEFAULT_APPLICATION_URL = "http://www.pressdisplay.com/pressdisplay/";

	public long getId() {
		return mId;
	}

	public String getName() {
		return mName;
	}

	public String getClientName() {
		return mClientName;
	}

	public String getUrl() {
		return mUrl;
	}
	
	public String getApplicationUrl() {
		return mApplicationUrl;
	}

	public String getUserName() {
		return mUserName;
	}

	public String getActivationNumber() {
		return mActivationNumber;
	}

	public boolean isImplicitlyActivated() {
		return mActivationType == ActivationTypes.Implicit;
	}

	public boolean isExplicitlyActivated() {
		return mActivationType == ActivationTypes.Explicit;
	}

	public String getActivationId() {
		return mActivationId;
	}

	public boolean isActive() {
		return mIsActive;
	}
	
	/**
	 * Clears the flag on the previously active service before taking over, then saves the name so
	 * loadServices can restore this choice on the next load.
	 */
	public void setActive() {
		if (sActiveService != null)
			sActiveService.mIsActive = false;
		
		mIsActive = true;
		sActiveService = this;
		
		GApp.sInstance.getUserSettings().setActiveServiceName(mName);
	}
	
	/**
	 * Removes the stored server URL, then the database row, then the map entry, so getServerUrl
	 * returns an empty string for this name afterwards.
	 */
	public void delete() throws SQLiteException {
		GApp.sInstance.getSharedPreferences("services", Context.MODE_PRIVATE).edit().remove(mName + "_url").commit();
		
		mIsActive = false;

		ServiceDbAdapter.delete(this);

		sServices.remove(mName);
		
		// A new active service is chosen when the deleted one was active or when none remain; with
		// none left, resetActiveService clears both the field and the saved name.
		if (sActiveService == this || sServices.size() == 0) {
			resetActiveService();
		}
	}
	
	/**
	 * Returns an empty string when no URL has been stored under this service's name plus the
	 * "_url" suffix.
	 */
	public String getServerUrl() {
		return GApp.sInstance.getSharedPreferences("services", Context.MODE_PRIVATE).getString(mName + "_url", "");
	}
	
	public void setServerUrl(String url) {
		GApp.sInstance.getSharedPreferences("services", Context.MODE_PRIVATE).edit().putString(mName + "_url", url).commit();
	}
	
	/**
	 * Picks the first value in HashMap iteration order, which need not be the order in which the
	 * services were added or loaded.
	 */
	private static void resetActiveService() {
		if (sServices.size() == 0) {
			sActiveService = null;
			GApp.sInstance.getUserSettings().setActiveServiceName(null);
			return;
		}

		Iterator<Service> it = sServices.values().iterator();
		if (it.hasNext()) {
			Service service = it.next();
			service.setActive();
		}
	}

	/**
	 * Guards the one-time load in getImagesUrl so that concurrent callers don't each send the
	 * request.
	 */
	private final Object mLocker = new Object();

	private Service() {
	}

	public static Collection<Service> getServices() {
		if (sServices == null) {
			loadServices();
		}
		
		return sServices.values();
	}
	
	/**
	 * Groups services by their current server URL so each distinct server is probed only once. For
	 * example, three services spread over two servers cause two reachability checks. The result
	 * holds services whose server answered, grouped in the order the URLs were first seen. An
	 * empty collection is returned as is.
	 */
	public static Collection<Service> getServicesReachable(int milliseconds) {
		Collection<Service> services = getServices();
		if (services == null || services.isEmpty())
			return services;
		
		List<String> distinctUrls = new ArrayList<String>();
		for (Service service : services) {
			String url = HttpRequestHelper.getCurrentServer(service);
			if (!distinctUrls.contains(url))
				distinctUrls.add(url);
		}
		
		List<Service> result = new ArrayList<Service>();
		for (String distinctUrl : distinctUrls) {
			if (PRRequests.isServerReachable(distinctUrl, milliseconds)) {
				for (Service service2 : services) {
					if (distinctUrl.equals(HttpRequestHelper.getCurrentServer(service2))) {
						result.add(service2);
					}
				}
			}
		}
		
		return result;
	}

	public static int getServicesCount() {
		if (sServices == null) {
			loadServices();
		}

		return sServices != null ? sServices.size() : 0;
	}

	public static Service get(String name) {
		if (sServices == null) {
			loadServices();
		}

		return sServices.get(name);
	}

	/**
	 * The map is keyed by name, so lookup by id is a linear scan over all services.
	 */
	public static Service getById(long id) {
		if (sServices == null) {
			loadServices();
		}

		for (Service ps : sServices.values()) {
			if (id == ps.getId()) {
				return ps;
			}
		}

		return null;
	}

	public static Service getActive() {
		if (sServices == null) {
			loadServices();
		}
		
		return sActiveService;
	}
	
	/**
	 * Returns true as soon as any loaded service was explicitly activated.
	 */
	public static boolean isUserAuthorized() {
		for (Service service : getServices())
			if (service.isExplicitlyActivated())
				return true;
		
		return false;
	}

	/**
	 * Inserts or updates the record by name. A null applicationUrl is replaced with the default.
	 * Returns null when the insert returns -1 or the update reports failure.
	 */
	public static Service create(String name, String clientName, String url,
			String applicationUrl, String userName, String activationNumber, ActivationTypes activationType,
			String activationId) {
		boolean isNewService = false;

		if (sServices == null) {
			loadServices();
		}
		
		Service s = sServices.get(name);
		if (s == null) {
			s = new Service();
			isNewService = true;
		}

		s.mName = name;
		s.mClientName = clientName;
		s.mUrl = url;
		
		if (applicationUrl == null)
			applicationUrl = DEFAULT_APPLICATION_URL;
		s.mApplicationUrl = applicationUrl;
		
		s.mUserName = userName;
		s.mActivationNumber = activationNumber;
		s.mActivationType = activationType;
		s.mActivationId = activationId;

		if (isNewService) {
			s.mId = ServiceDbAdapter.insert(s);
			// An id of -1 means the insert failed, so the new object is never added to the map.
			if (s.mId != -1)
				sServices.put(name, s);
			else
				s = null;
		} else {
			if (!ServiceDbAdapter.update(s))
				s = null;
		}

		return s;
	}

	public static Service getImplicitService() {
		if (sServices == null) {
			loadServices();
		}

		if (sServices.size() != 0) {
			Iterator<Service> it = sServices.values().iterator();
			while (it.hasNext()) {
				Service ps = it.next();
				if (ps.isImplicitlyActivated()) {
					return ps;
				}
			}
		}

		return null;
	}

	public static boolean explicitServiceExists() {
		
		if (sServices == null) {
			loadServices();
		}

		if (sServices.size() != 0) {
			Iterator<Service> it = sServices.values().iterator();
			while (it.hasNext()) {
				Service ps = it.next();
				if (ps.isExplicitlyActivated()) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Synchronized, with the re-check below, so concurrent first callers load only once. Other
	 * code reads sServices without the lock, which is why that field is volatile.
	 */
	private static synchronized void loadServices() {
		if (sServices != null)
			return;
		
		Cursor cur = ServiceDbAdapter.getServices();
		// With no cursor, sServices stays null, so the next accessor call tries the load again.
		if(cur == null) {
			return;
		}

		HashMap<String, Service> services = new HashMap<String, Service>();
		String activeServiceName = GApp.sInstance.getUserSettings().getActiveServiceName();
		Service firstService = null;
		try {
			int idxId = cur.getColumnIndex("id");
			int idxName = cur.getColumnIndex("name");
			int idxClientName = cur.getColumnIndex("client_name");
			int idxUrl = cur.getColumnIndex("url");
			int idxApplicationUrl = cur.getColumnIndex("application_url");
			int idxUserName = cur.getColumnIndex("user_name");
			int idxActivationNumber = cur.getColumnIndex("activation_number");
			int idxActivationType = cur.getColumnIndex("activation_type");
			int idxActivationId = cur.getColumnIndex("activation_id");
			while (cur.moveToNext()) {
				Service s = new Service();
				s.mId = cur.getLong(idxId);
				s.mName = cur.getString(idxName);
				s.mClientName = cur.getString(idxClientName);
				s.mUrl = cur.getString(idxUrl);
				s.mApplicationUrl = cur.getString(idxApplicationUrl);
				s.mUserName = cur.getString(idxUserName);
				s.mActivationNumber = cur.getString(idxActivationNumber);
				
				// A stored value of 1 means Explicit; any other value becomes Implicit.
				s.mActivationType = cur.getInt(idxActivationType) == 1 ? ActivationTypes.Explicit : ActivationTypes.Implicit;
				s.mActivationId = cur.getString(idxActivationId);

				// The saved name is matched ignoring case; a null saved name matches no row.
				if (s.mName.equalsIgnoreCase(activeServiceName)) {
					s.mIsActive = true;
					sActiveService = s;
				}
				
				if (firstService == null)
					firstService = s;
				
				services.put(s.mName, s);
			}
		} finally {
			cur.close();
			DatabaseHelper.closeDatabase();
			sServices = services;
		}
		
		// A saved name that matched no row is cleared from settings.
		if (sActiveService == null && activeServiceName != null) {
			GApp.sInstance.getUserSettings().setActiveServiceName(null);
		}
		
		// Falls back to the first row read; setActive also saves its name as the new active one.
		if (sActiveService == null && firstService != null)
			firstService.setActive();
	}

	/**
	 * True only when a server URL is stored for this service and it differs, ignoring case, from
	 * the current server.
	 */
	public boolean isOffline() {
		String serverUrl = getServerUrl();
		return !TextUtils.isEmpty(serverUrl) && !HttpRequestHelper.getCurrentServer(null).equalsIgnoreCase(serverUrl);
	}
	
	/**
	 * Uses double-checked locking on mImagesUrl. A loaded value is cached only if both its URL and
	 * version are non-empty. The default is cached only when the service isn't offline, so offline
	 * callers get the default and retry the request on the next call.
	 */
	public ImagesUrl getImagesUrl() {
		ImagesUrl result = mImagesUrl;
		if (result == null) {
			synchronized (mLocker) {
				result = mImagesUrl;
				if (result == null) {
					result = loadImagesUrl();
					if (result != null && result.isValid()) {
						mImagesUrl = result;
					} else {
						result = new ImagesUrl();
						result.setDefault();
						if (!isOffline())
							mImagesUrl = result;
					}
				}
			}
		}
		
		return result;
	}
	

	/**
	 * Listeners fill the result while the response is parsed. A failed request is only logged, so
	 * the result may have one field set or none, and getImagesUrl's validity check then rejects
	 * it.
	 */
	private ImagesUrl loadImagesUrl() {
		final ImagesUrl result = new ImagesUrl();
		HttpRequestHelper helper = new HttpRequestHelper("get-images-url");
		helper.getResponseElement().getChild("images-url").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				// A body starting with "/" is a path, so a fixed host is prefixed to make it an
				// absolute URL.
				result.mUrl = (body.startsWith("/") ? "http://cache-styles.pressdisplay.com" : "") + body;
			}
		});
		helper.getResponseElement().getChild("images-version").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				result.mVersion = body;
			}
		});
		
		try {
			helper.sendRequest(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return result;
	}
	
	public static enum ActivationTypes {
		Explicit, Implicit
	}
	
	
	public static class ImagesUrl {
		public static final String DEFAULT_URL = "http://cache-styles.pressdisplay.com/res/v480/images/";
		public static final String DEFAULT_VERSION = "480";
		
		private String mUrl;
		private String mVersion;

		public String getUrl() {
			return mUrl;
		}
		
		public String getVersion() {
			return mVersion;
		}
		
		/**
		 * Valid only when both the URL and the version are non-empty.
		 */
		private boolean isValid() {
			return !TextUtils.isEmpty(mUrl) && !TextUtils.isEmpty(mVersion);
		}
		
		private void setDefault() {
			mUrl = DEFAULT_URL;
			mVersion = DEFAULT_VERSION;
		}
	}
}
