/*
 * Defines what a per-service newspaper catalog offers: its state, a refresh, lookups by country
 * and language, deletion, and a listener for load events.
 */
package com.evsanor.pressreader.android.core.catalog;

import java.util.HashMap;
import java.util.List;

public interface CatalogBase
{
	public abstract boolean isEmpty();

	public abstract boolean isUpdating();

	public abstract void update();

	public abstract List<Country> getCountries();

	public abstract List<Language> getLanguages();

	public abstract int getNewspapersCountByLanguage(String language);

	public abstract List<Newspaper> getNewspapersByLanguage(String language);

	public abstract void delete();

	public abstract boolean isCatalogNeedToBeUpdated();

	/**
	 * In Catalog, onCatalogLoaded follows a successful download; onLatestDatesLoaded follows each
	 * favourites refresh, with newspapers keyed by cid.
	 */
	public interface OnCatalogLoadedListener
	{
		public void onCatalogLoaded();
		public void onLatestDatesLoaded(HashMap<String, Newspaper> data);
	}
	public abstract void setOnCatalogLoadedListener(OnCatalogLoadedListener onCatalogLoadedListener);
	public abstract void removeOnCatalogLoadedListener();

	public abstract Language getLanguagyByIso(String selected);



}
