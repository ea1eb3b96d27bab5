/*
 * Builds the article-view settings page in code as one preference screen. Each checkbox takes its
 * starting state from the user settings on GApp.sInstance and writes every toggle straight back to
 * them. Some entries depend on the app configuration: when smart flow is enabled, a
 * new-article-view checkbox and a translation-language entry are added, and when tips are allowed,
 * a tips entry is added. The translation entry opens a dialog over the activity's shared
 * TranslationLanguages object and refreshes its summary when that dialog closes. The tips entry
 * asks for confirmation before resetting tips.
 */
package com.evsanor.pressreader.android.settings;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.NDWrapper;
import com.evsanor.pressreader.android.core.resources.TranslationLanguages;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class ArticleViewFragment extends PreferenceFragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		PreferenceScreen cat = getPreferenceManager().createPreferenceScreen(getActivity());
		setPreferenceScreen(cat);
		// The cast requires the host activity to be a BaseSettingsActivity, and any other host
		// throws here. The same object is handed to the dialog, so a language chosen there is
		// visible when the summary is rebuilt.
		final TranslationLanguages translationLanguages = ((BaseSettingsActivity)getActivity()).translationLanguages;

		CheckBoxPreference pref = new CheckBoxPreference(getActivity());
		pref.setTitle(R.string.smart_zoom);
		pref.setChecked(GApp.sInstance.getUserSettings().isSmartZoomEnabled());
		pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// The new value is stored in user settings here, and returning true lets the
				// checkbox show the new state.
				GApp.sInstance.getUserSettings().setSmartZoomEnabled(((Boolean)newValue).booleanValue());
			    return true;
			}
		});
		cat.addPreference(pref);
		if (GApp.sInstance.getAppConfiguration().isSmartFlowEnabled()) {
			// pref is reused for each checkbox, so each one is added to the screen before the
			// variable is reassigned.
			pref = new CheckBoxPreference(getActivity());
			pref.setTitle(R.string.new_article_view);
			pref.setChecked(GApp.sInstance.getUserSettings().isNewArticleView());
			pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
						
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					GApp.sInstance.getUserSettings().setNewArticleView(((Boolean)newValue).booleanValue());
				    return true;
				}
			});
			cat.addPreference(pref);

				final PreferenceScreen prefScreen = getPreferenceManager().createPreferenceScreen(getActivity());
				prefScreen.setTitle(getString(R.string.btn_text_smart) + " " + getString(R.string.autotranslate));
				// The summary shows the current language name while translation is on and the off
				// label otherwise. The dismiss listener repeats the same choice so the summary
				// stays in step with the dialog.
				if (translationLanguages.isEnabled()) {
					prefScreen.setSummary(translationLanguages.getCurrent().displayName);
				} else {
					prefScreen.setSummary(R.string.off);
				}
				
				prefScreen.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						TranslationLanguageDialog translationLanguageDialog = new TranslationLanguageDialog(getActivity(), translationLanguages);
						translationLanguageDialog.listener = new TranslationLanguageDialog.Listener() {
							@Override
							public void onDismiss(DialogInterface dialog) {
								if (translationLanguages.isEnabled()) {
									// preference is the clicked entry, which here is prefScreen
									// itself.
									preference.setSummary(translationLanguages.getCurrent().displayName);
								} else {
									preference.setSummary(R.string.off);
								}
							}
						};
						translationLanguageDialog.show();
						return true;
					}
				});
				cat.addPreference(prefScreen);
		}

		pref = new CheckBoxPreference(getActivity());
		pref.setTitle(R.string.full_sreen_setting);
		pref.setSummary(R.string.full_sreen_setting_description);
		// The checked state mirrors the single-tap toggle-zoom setting.
		pref.setChecked(GApp.sInstance.getUserSettings().isSingleTapToggleZoom());
		pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				GApp.sInstance.getUserSettings().setSingleTapToggleZoom(((Boolean)newValue).booleanValue());
			    return true;
			}
		});
		cat.addPreference(pref);
		if(GApp.sInstance.getAppConfiguration().isAllowTips()){
			//tips
			PreferenceScreen prefs = getPreferenceManager().createPreferenceScreen(getActivity());
			// Every occurrence of the literal is replaced with the app name, so text that names it
			// directly still shows this build's name.
			prefs.setTitle(getString(R.string.pref_tips, getString(R.string.app_name)).replace("PressReader", getString(R.string.app_name)));
			prefs.setSummary(getString(R.string.pref_tips_summary, getString(R.string.app_name)).replace("PressReader", getString(R.string.app_name)));
			prefs.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					showTipsDialog();
					return true;
				}
			});
			
			cat.addPreference(prefs);
		}
	}

	private void showTipsDialog() {
		// The flag is shared by both buttons, so only the first button press in this dialog takes
		// effect.
		final NDWrapper<Boolean> flag = new NDWrapper<Boolean>(false);
		new AlertDialog.Builder(getActivity()).setCancelable(true).setTitle(
                getString(R.string.pref_tips, getString(R.string.app_name)).replace("PressReader", getString(R.string.app_name)))
				.setMessage(getString(R.string.dlg_show_tips)).setPositiveButton(
                        R.string.btn_yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// No work is done once the activity is finishing. Yes closes the dialog
						// and resets tips.
						if (!getActivity().isFinishing()) {
							if (!flag.value) {
								flag.value = true;
								dialog.cancel();
								GApp.sInstance.getUserSettings().resetTips();
							}
						}
					}

				}).setNegativeButton(R.string.btn_no, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// No only closes the dialog and leaves the tips state unchanged.
				if (!getActivity().isFinishing()) {
					if (!flag.value) {
						flag.value = true;
						dialog.cancel();
					}
				}
			}
		}).show();
	}
}
