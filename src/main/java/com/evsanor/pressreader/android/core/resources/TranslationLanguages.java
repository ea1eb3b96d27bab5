/*
 * Keeps the list of translation languages and the user's translation settings. The constructor
 * reads a JSON object whose "languages" map each code to a "pairs" array. It builds one
 * Translation per code, each with its own sorted list of targets, and sorts the top level by
 * display name. If that JSON is malformed it falls back to a string-array resource. The chosen
 * language, the enabled flag and the ignore list live in the private "translation"
 * SharedPreferences, so every instance sees the same values.
 */
package com.evsanor.pressreader.android.core.resources;

import android.content.Context;
import android.content.SharedPreferences;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.model.Extensions;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TranslationLanguages {
	public static class Translation {
		public LinkedList<Translation> mAvailableTranslations = new LinkedList<TranslationLanguages.Translation>();
		public String displayName;
		public String name2ISO;
		public boolean mIsIgnored;
	}

	private final LinkedList<Translation> items = new LinkedList<TranslationLanguages.Translation>();
	private final SharedPreferences preferences = GApp.sInstance.getSharedPreferences("translation", Context.MODE_PRIVATE);


	public TranslationLanguages(JSONObject translation){
		try {
			// This only ever clears the stored enabled flag; a true value leaves the user's saved
			// choice as it was.
			if(!Extensions.tryParse(translation.getString("enable"), false))
				setEnabled(false);

			// A missing key or a non-array "pairs" throws JSONException, which switches to the
			// resource list.
			JSONObject languages = translation.getJSONObject("languages");
			JSONArray isoCodes = languages.names();
			for (int i = 0; i < isoCodes.length(); ++i){
				items.add(extractTranslation(languages, (String)isoCodes.get(i)));
			}
			sortItems(items);
		} catch (JSONException e) {
			// Fallback: fill with standart set		
			fillCountryCodePairs(items);
		}
	}

	public TranslationLanguages() {
		fillCountryCodePairs(items);
	}

	public Translation extractTranslation(JSONObject languages, String currentCode) throws JSONException {
		JSONObject langObject = languages.getJSONObject(currentCode);
		Translation translation = createTranslation(currentCode);
		JSONArray pairsObject = langObject.getJSONArray("pairs");
		for (int i=0;i<pairsObject.length();++i){
			translation.mAvailableTranslations.add(createTranslation(pairsObject.getString(i)));
		}
		sortItems(translation.mAvailableTranslations);
		return translation;
	}

	private Translation createTranslation(String currentCode) {
		Translation translation = new Translation();
		translation.name2ISO = currentCode;
		// The code "zt" is named with the "zh" locale, while name2ISO still keeps "zt"; names are
		// in the device's default locale.
		translation.displayName = new Locale(currentCode.equals("zt")?"zh":currentCode).getDisplayLanguage(Locale.getDefault());
		return translation;
	}

	private void sortItems(List<Translation> itemsToSort) {
		final Collator collator = Collator.getInstance();
		// SECONDARY strength keeps accented letters distinct but ignores case, so "english" and
		// "English" compare equal.
		collator.setStrength(Collator.SECONDARY);   

		Collections.sort(itemsToSort, new Comparator<Translation>(){

			@Override
			public int compare(Translation lhs, Translation rhs) {
				return collator.compare(lhs.displayName, rhs.displayName);
			}});
	}

	private void fillCountryCodePairs(LinkedList<Translation> listToStore) {
		Translation item = null;
		// The array alternates name and code, each even index starting an item:
		// ["English","en","French","fr"] yields two items, and a trailing unpaired name is
		// dropped.
		String[] array = GApp.sInstance.getResources().getStringArray(R.array.translation_languages);
		for (int i = 0; i < array.length; ++ i) {
			if (i % 2 == 0) {
				item = new Translation();
				item.displayName = array[i];
				item.mAvailableTranslations = listToStore;
			} else {
				item.name2ISO = array[i];
				listToStore.add(item);
				item = null;
			}
		}
	}

	public List<Translation> getAll() {
		return items;
	}

	/**
	 * This is a case-insensitive match on name2ISO that returns null when nothing matches; iso
	 * must not be null.
	 */
	public Translation get(String iso) {
		for (Translation t : items) {
			if (iso.equalsIgnoreCase(t.name2ISO))
				return t;
		}
		return null;
	}

	public Translation getCurrent() {
		String iso = preferences.getString("name2iso", "en");
		// An empty stored code, or one not in the list, falls back to the first item; items.get(0)
		// throws if the list is empty.
		if (iso == null || iso.length() == 0)
			return items.get(0);
		for (Translation t : items) {
			if (iso.equalsIgnoreCase(t.name2ISO))
				return t;
		}
		return items.get(0);
	}

	public void setCurrent(Translation translation) {
		preferences.edit().putString("name2iso", translation.name2ISO).commit();
	}

	public boolean isEnabled() {
		return preferences.getBoolean("enabled", false);
	}

	public void setEnabled(boolean enabled) {
		preferences.edit().putBoolean("enabled", enabled).commit();
	}

	public List<String> getIgnoreLanguageList() {
		List<String> result = new ArrayList<String>();
		String value = preferences.getString("ignore_language", "");
		// split drops trailing empty strings, so the "de,fr," written by setIgnoreLanguage reads
		// back as [de, fr]; an unset value gives one empty string.
		Collections.addAll(result, value.split(","));
		return result;
	}

	public void setIgnoreLanguage(List<Translation> items) {
		StringBuilder buffer = new StringBuilder();
		for (Translation t : items)
			buffer.append(t.name2ISO).append(",");
		preferences.edit().putString("ignore_language", buffer.toString()).commit();
	}
	
	public static boolean supportTranslation(String fourLetterCode)
	{
		ResourceUrlDownloader downloader = GApp.sInstance.getResourceUrlDownloader();
		JSONObject jsonObject = downloader.getSettingsConfigJson();
		boolean result = false;

		if(jsonObject!= null)
		{
			try {
				// Building a full instance may also clear the stored enabled flag. The constructor
				// absorbs JSON errors inside "translation", so this catch only sees a missing
				// "translation" object.
				TranslationLanguages translationSettings = new TranslationLanguages(jsonObject.getJSONObject("translation"));
				if (translationSettings.get(fourLetterCode) != null)
					result = true;
			} catch (JSONException e) {
				result = false;
			}
		}

		return result;
	}
}
