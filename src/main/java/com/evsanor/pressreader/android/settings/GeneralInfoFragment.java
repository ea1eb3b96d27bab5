/*
 * Builds the general information screen entirely in code. Rows appear in the order they are added:
 * items from SettingsController, then the EULA, feedback and FAQ rows, then links to the terms of
 * use and privacy policy, and last the version. The EULA and FAQ rows and both links depend on app
 * configuration flags or URLs. The EULA and FAQ rows open WebViewFragment with a raw HTML resource
 * id and a title string id passed in the preference extras.
 */
package com.evsanor.pressreader.android.settings;

import android.annotation.TargetApi;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.text.TextUtils;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.controller.SettingsController;

@TargetApi(11)
public class GeneralInfoFragment extends PreferenceFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        PreferenceScreen cat = getPreferenceManager().createPreferenceScreen(getActivity());

        setPreferenceScreen(cat);

        SettingsController settingsController = new SettingsController();
        // The controller appends its rows to cat before anything else, so they sit at the top.
        settingsController.buildAdditionalGeneralInfoItems(getPreferenceManager(), cat, getActivity());

        PreferenceScreen pref = getPreferenceManager().createPreferenceScreen(getActivity());
        // Skipped when the configuration hides the EULA. The summary formats in a fixed name,
        // whereas the FAQ uses the configured app name.
        if (!GApp.sInstance.getAppConfiguration().isHideEula()) {
            pref.setTitle(R.string.pref_eula);
            pref.setSummary(getString(R.string.pref_eula_summary, "PressReader"));
            pref.setFragment(WebViewFragment.class.getName());
            // WebViewFragment receives these two extras as the content resource and the title
            // string.
            pref.getExtras().putInt("WEB_RESOURCE_ID", R.raw.eula);
            pref.getExtras().putInt("WEB_TITLE_ID", R.string.pref_eula_summary);

            cat.addPreference(pref);
        }

        pref = getPreferenceManager().createPreferenceScreen(getActivity());
        pref.setTitle(R.string.pref_feedback);
        pref.setSummary(R.string.pref_feedback_summary);
        // Delegates to SettingsUtil.sendFeedback; returning true marks the click as handled.
        pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            public boolean onPreferenceClick(Preference preference) {

                SettingsUtil.sendFeedback(getActivity());

                return true;
            }
        });
        cat.addPreference(pref);

        // A fresh screen is created even when the FAQ is hidden, but it is added only when the FAQ
        // is shown.
        pref = getPreferenceManager().createPreferenceScreen(getActivity());

        if (!GApp.sInstance.getAppConfiguration().isHideFaq()) {
            pref.setTitle(R.string.pref_faq);
            pref.setSummary(getString(R.string.pref_faq_summary, GApp.sInstance.getAppConfiguration().getAppName()));
            pref.setFragment(WebViewFragment.class.getName());
            pref.getExtras().putInt("WEB_RESOURCE_ID", R.raw.se_faq);
            pref.getExtras().putInt("WEB_TITLE_ID", R.string.pref_faq_summary);
            cat.addPreference(pref);
        }

        // Kept final so the click listeners can capture them. TextUtils.isEmpty treats null and ""
        // alike, so each link row appears only when its URL is set.
        final String termsOfUse = GApp.sInstance.getAppConfiguration().getSettingsTermsOfUseUrl();
        final String privacyPolicy = GApp.sInstance.getAppConfiguration().getSettingsPrivacyPolicyUrl();

        if (!TextUtils.isEmpty(termsOfUse)) {
            pref = getPreferenceManager().createPreferenceScreen(getActivity());
            pref.setTitle(R.string.terms_of_use);
            pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                public boolean onPreferenceClick(Preference preference) {
                    // Opens the URL with ACTION_VIEW, letting the system pick a handler such as a
                    // browser.
                    GeneralInfoFragment.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(termsOfUse)));
                    return true;   
                }
            });
            cat.addPreference(pref);
        }

        if (!TextUtils.isEmpty(privacyPolicy)) {
            pref = getPreferenceManager().createPreferenceScreen(getActivity());
            pref.setTitle(R.string.privacy_policy);
            pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                public boolean onPreferenceClick(Preference preference) {
                    GeneralInfoFragment.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(privacyPolicy)));
                    return true;
                }
            });
            cat.addPreference(pref);
        }
        

        pref = getPreferenceManager().createPreferenceScreen(getActivity());
        // The version row is prepared by SettingsUtil and added last, so it always ends the list.
        SettingsUtil.getVersionView(pref);

        cat.addPreference(pref);

    }
}
