/*
 * Builds the library settings screen in code. Rows are added for subscriptions, for the
 * auto-cleanup period, and for Wi-Fi-only downloads. An internal storage option appears only when
 * external storage is not writable. Every choice is written straight to the app's user settings.
 * The cleanup row's summary is updated in place from the dialog in showCleanupDialog.
 */
package com.evsanor.pressreader.android.settings;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.widget.ArrayAdapter;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.DataStorageHelper;

@TargetApi(11)
public class MyLibraryFragment extends PreferenceFragment {

    /**
     * Supplies the dialog labels and the day counts. showCleanupDialog expects one leading label
     * for "never" ahead of the periods.
     */
    private final AutoCleanUpPeriods autoCleanUpPeriods = new AutoCleanUpPeriods();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setPreferenceScreen(getPreferenceManager().createPreferenceScreen(getActivity()));

        PreferenceScreen pref = getPreferenceManager().createPreferenceScreen(getActivity());
        pref.setTitle(R.string.pref_autodelivery);
        pref.setSummary(R.string.pref_autodelivery_summary);
        pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            public boolean onPreferenceClick(Preference preference) {
                // Opens the subscriptions screen using the intent supplied by the page controller.
                startActivity(GApp.sInstance.getPageController().getSubscriptions());
                return true;   
            }
        });
        getPreferenceScreen().addPreference(pref);

        pref = getPreferenceManager().createPreferenceScreen(getActivity());
        pref.setTitle(R.string.pref_cleanup);

        // A value of -1 means cleanup never runs. Any other value is a day count formatted into
        // cleanup_after (7 gives cleanup_after with 7).
        final int autoCleanup = GApp.sInstance.getUserSettings().getAutoCleanUp();

        pref.setSummary(autoCleanup == -1 ? getString(R.string.cleanup_never) : getString(R.string.cleanup_after, autoCleanup));

        pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            public boolean onPreferenceClick(Preference preference) {

                showCleanupDialog(preference);
                return true;   
            }
        });

        getPreferenceScreen().addPreference(pref);

        CheckBoxPreference cpref = new CheckBoxPreference(getActivity());
        cpref.setTitle(R.string.pref_dataaccess);
        cpref.setSummary(R.string.pref_dataaccess_caption);
        cpref.setChecked(GApp.sInstance.getUserSettings().isWifiOnly());
        // Returning true lets the checkbox keep its new state after the setting is saved.
        cpref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            public boolean onPreferenceChange(Preference preference, Object newValue) {
                GApp.sInstance.getUserSettings().setWifiOnly((Boolean) newValue);
                return true;
            }
        });
        getPreferenceScreen().addPreference(cpref);
        
        // The storage toggle is offered only when external storage cannot be written.
        if (!DataStorageHelper.isExternalStorageWriteable()) {
            CheckBoxPreference cpref1 = new CheckBoxPreference(getActivity());
            cpref1.setTitle(R.string.pref_storage);
            cpref1.setSummary(R.string.pref_storage_summary);
            cpref1.setChecked(GApp.sInstance.getUserSettings().isInternalStorageAvailable());
            cpref1.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    GApp.sInstance.getUserSettings().setInternalStorageAvailable((Boolean) newValue);
                    return true;
                }
            });
            getPreferenceScreen().addPreference(cpref1);
        }
    }

    /**
     * Tapping position 0 stores -1 and shows "never". Tapping position 2 stores
     * getAutoCleanUpPeriods()[1], the label index minus one. The summary of the given row is
     * updated right away.
     */
    private void showCleanupDialog(final Preference view) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setTitle(getString(R.string.pref_cleanup));
        ArrayAdapter<String> items = new ArrayAdapter<String>(getActivity(), android.R.layout.select_dialog_item, autoCleanUpPeriods.getAutoCleanUpStrings());

        dialog.setAdapter(items, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialogInterface, int i) {

                int days;

                if (i == 0)
                    days = -1;
                else
                    days = autoCleanUpPeriods.getAutoCleanUpPeriods()[i - 1];

                GApp.sInstance.getUserSettings().setAutoCleanUp(days);

                view.setSummary(days == -1 ? getString(R.string.cleanup_never) : getString(R.string.cleanup_after, days));
        }});

        dialog.show();
    }
}
