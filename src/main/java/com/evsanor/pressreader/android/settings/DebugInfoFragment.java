/*
 * Builds a debug preference screen in code with a checkbox for debug mode and a list for choosing
 * the service. Both controls write to user settings and switch HttpRequestHelper's current server.
 * The list is enabled only while debug mode is on.
 */
package com.evsanor.pressreader.android.settings;

import android.annotation.TargetApi;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.core.HttpRequestHelper;

@TargetApi(11)
public class DebugInfoFragment extends PreferenceFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        PreferenceScreen cat = getPreferenceManager().createPreferenceScreen(getActivity());

        setPreferenceScreen(cat);

        // Entries and values both come from HttpRequestHelper.getServers(), so the stored value is
        // the displayed server name itself.
        final ListPreference prefl = new ListPreference(getActivity());
        prefl.setTitle("Service name");
        prefl.setSummary(GApp.sInstance.getUserSettings().getDebugServerName());
        prefl.setEntries(HttpRequestHelper.getServers());
        prefl.setEntryValues(HttpRequestHelper.getServers());
        prefl.setDefaultValue(GApp.sInstance.getUserSettings().getDebugServerName());
        prefl.setDialogTitle("Select service");
        prefl.setEnabled(GApp.sInstance.getUserSettings().isDebugMode());
        // Persists the choice, makes it the current server and notifies the app through
        // serviceWasChanged. Returning true lets the preference accept the new value.
        prefl.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            public boolean onPreferenceChange(Preference preference, Object newValue) {

                String value = (String) newValue;

                GApp.sInstance.getUserSettings().setDebugServerName(value);
                HttpRequestHelper.setCurrentServer(value);
                GApp.sInstance.serviceWasChanged();

                preference.setSummary(value);
                return true;
            }
        });


        CheckBoxPreference prefc = new CheckBoxPreference(getActivity());
        prefc.setTitle("Enable debug mode");
        prefc.setChecked(GApp.sInstance.getUserSettings().isDebugMode());
        // Turning debug mode on switches to the stored debug server and notifies the app. Turning
        // it off only calls restoreProductiveServer. Either way, the list's enabled state follows
        // the checkbox.
        prefc.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            public boolean onPreferenceChange(Preference preference, Object newValue) {
                Boolean value = (Boolean) newValue;

                GApp.sInstance.getUserSettings().setDebugMode(value);

                prefl.setEnabled(value);

                if (value) {
                    HttpRequestHelper.setCurrentServer(GApp.sInstance.getUserSettings().getDebugServerName());
                    GApp.sInstance.serviceWasChanged();
                } else
                    HttpRequestHelper.restoreProductiveServer();

                return true;
            }
        });
        
        // The checkbox is added before the list, so it appears above it.
        cat.addPreference(prefc);


        cat.addPreference(prefl);
    }

}
