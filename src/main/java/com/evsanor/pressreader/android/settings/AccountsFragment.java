/*
 * Renders the same account rows as a PreferenceScreen, using AccountsAdapterUtil for the count,
 * row data and clicks. loadData replaces the whole screen with a fresh util and one preference per
 * row. It then points the util's listener back at loadData, so a completed deauthorization
 * rebuilds everything.
 */
package com.evsanor.pressreader.android.settings;

import android.annotation.TargetApi;
import android.os.Build;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class AccountsFragment extends PreferenceFragment{

	private AccountsAdapterUtil accountsAdapterUtil;
		
	public AccountsFragment(){
		super();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Rebuilt on every resume so changes made on other screens appear.
		loadData();
	}
	
	protected  void loadData(){
		PreferenceScreen cat = getPreferenceManager().createPreferenceScreen(getActivity());
		setPreferenceScreen(cat);

		accountsAdapterUtil = createAccountsAdapterUtil();
		int count = accountsAdapterUtil.getCount();
		for(int i = 0; i < count; i ++){
			final SettingsItem settingsItem = accountsAdapterUtil.bindItem(i);
			PreferenceEx preference = new PreferenceEx(getActivity(), null, settingsItem );
			preference.setTitle(settingsItem.title);
			preference.setSummary(settingsItem.summarry);
			// The preference's view is not drawn disabled even if the preference is disabled.
			preference.setShouldDisableView(false);
			cat.addPreference(preference);
		    
		    preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			    @Override
			    public boolean onPreferenceClick(Preference preference) {
			    	// Uses the values captured at bind time, whereas the list adapter reads the
			    	// tag and enabled state off the clicked view.
			    	accountsAdapterUtil.onListItemClick(settingsItem.position, settingsItem.tag, settingsItem.enabled);

			    	return true;
			    }
			});
		}
		// Assigned after the rows are built, so only later updateAll calls, such as the one after
		// deauthorization, trigger a reload.
		accountsAdapterUtil.listener = new AccountsAdapterUtil.Listener() {
			@Override
			public void onUpdateData() {
				loadData();
			}
		};
	}

	protected AccountsAdapterUtil createAccountsAdapterUtil(){
		return new AccountsAdapterUtil(getActivity());
	}
}
