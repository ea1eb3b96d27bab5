/*
 * Builds the app's main settings screen in code rather than from XML, and writes each change
 * straight into the shared user settings held by GApp. onCreate assembles one PreferenceScreen
 * from these groups, in order: accounts (paid apps only), My library, article view, and general
 * information. Each item's click or change listener acts on GApp's user settings, page controller
 * or HttpRequestHelper at the moment the user acts. A touch-down outside the window closes the
 * screen. Dialogs for cleanup period, tips reset and translation language refresh the summary of
 * the item that opened them.
 */
package com.evsanor.pressreader.android;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.widget.ArrayAdapter;

import com.evsanor.pressreader.android.controller.SettingsController;
import com.evsanor.pressreader.android.core.DataStorageHelper;
import com.evsanor.pressreader.android.core.HttpRequestHelper;
import com.evsanor.pressreader.android.core.NDWrapper;
import com.evsanor.pressreader.android.settings.AutoCleanUpPeriods;
import com.evsanor.pressreader.android.settings.BaseSettingsActivity;
import com.evsanor.pressreader.android.settings.SettingsUtil;
import com.evsanor.pressreader.android.settings.TranslationLanguageDialog;

/**
 * Activity that hosts the settings hierarchy; translationLanguages, used by the article view
 * group, is not declared here.
 */
public class Settings extends BaseSettingsActivity {

	/**
	 * Supplies both the cleanup dialog's labels and the day counts behind them, so both come from
	 * one object and stay in step.
	 */
	private final AutoCleanUpPeriods autoCleanUpPeriods = new AutoCleanUpPeriods();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.main_settings);
		// The whole hierarchy is built in one pass on creation, so each summary and checkbox shows
		// the user settings as read at that moment.
		setPreferenceScreen(createPreferenceHierarchy());
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Fills the rectangle with the decor view's hit bounds, which the touch point is tested
		// against below.
		Rect dialogBounds = new Rect();
		getWindow().getDecorView().getHitRect(dialogBounds);
		// Only a press that starts outside those bounds closes the screen, which makes a
		// dialog-styled window dismiss on an outside tap.
		if (!dialogBounds.contains((int) ev.getX(), (int) ev.getY()) && ev.getAction() == MotionEvent.ACTION_DOWN) {
			finish();
		}
		// The event is still dispatched after finish() is requested, so normal touch handling
		// continues for this gesture.
		return super.dispatchTouchEvent(ev);
	}

	@Override
	protected void onResume() {
		// The page view is logged on every resume, including a return from a screen this one
		// started.
		GApp.sInstance.getAnalyticsTracker().pageView("/pressreader/settings");
		super.onResume();
	}

	/**
	 * Adding order decides display order; the accounts entry is skipped entirely when the
	 * configuration marks the app as free.
	 */
	private PreferenceScreen createPreferenceHierarchy() {
		PreferenceScreen root = getPreferenceManager().createPreferenceScreen(this);

		// Accounts
		if (!GApp.sInstance.getAppConfiguration().isFreeApp())
			buildAccounts(root);

		// My library
		buildMyLibrary(root);

		// Article View
		buildArticleView(root);

		// Information
		buildGeneralInfo(root);

		return root;
	}

	/**
	 * Fills the general information category; optional items appear only when the configuration
	 * allows them, and the version item is always last among them.
	 */
	private void buildGeneralInfo(PreferenceScreen root) {

		PreferenceCategory cat = new PreferenceCategory(this);
		cat.setTitle(R.string.general_information);
		root.addPreference(cat);

		SettingsController settingsController = new SettingsController();
		// The controller may add its own items to the category before the fixed items below, so
		// they appear first.
		settingsController.buildAdditionalGeneralInfoItems(getPreferenceManager(), cat, this);

		// A screen object is created even when the EULA is hidden; it is simply never added and
		// the variable is reassigned next.
		PreferenceScreen pref = getPreferenceManager().createPreferenceScreen(this);
		if (!GApp.sInstance.getAppConfiguration().isHideEula()){
			pref.setTitle(R.string.pref_eula);
			pref.setSummary(getString(R.string.pref_eula_summary, GApp.sInstance.getAppConfiguration().getAppName()));
			pref.setOnPreferenceClickListener(
					new OnPreferenceClickListener() {
						public boolean onPreferenceClick(Preference preference) {
							startEula();
							return true;
						}
					});
			cat.addPreference(pref);
		}
		pref = getPreferenceManager().createPreferenceScreen(this);
		pref.setTitle(R.string.pref_feedback);
		pref.setSummary(R.string.pref_feedback_summary);
		pref.setOnPreferenceClickListener(
				new OnPreferenceClickListener() {
					public boolean onPreferenceClick(Preference preference) {
						sendFeedback();
						return true;
					}
				});
		cat.addPreference(pref);
		if (!GApp.sInstance.getAppConfiguration().isHideFaq()){
			pref = getPreferenceManager().createPreferenceScreen(this);
			pref.setTitle(R.string.pref_faq);
			pref.setSummary(getString(R.string.pref_faq_summary, GApp.sInstance.getAppConfiguration().getAppName()));
			pref.setOnPreferenceClickListener(
					new OnPreferenceClickListener() {
						public boolean onPreferenceClick(Preference preference) {
							startFaq();
							return true;
						}
					});
			cat.addPreference(pref);
		}


		// A null or empty URL leaves its item out, since TextUtils.isEmpty treats both as empty.
		final String termsOfUse = GApp.sInstance.getAppConfiguration().getSettingsTermsOfUseUrl();
		final String privacyPolicy = GApp.sInstance.getAppConfiguration().getSettingsPrivacyPolicyUrl();

		if (!TextUtils.isEmpty(termsOfUse)) {
			pref = getPreferenceManager().createPreferenceScreen(this);
			pref.setTitle(R.string.terms_of_use);
			pref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					// The link opens in whatever app handles ACTION_VIEW for the parsed URL.
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(termsOfUse)));
					return true;
				}
			});
			cat.addPreference(pref);
		}

		if (!TextUtils.isEmpty(privacyPolicy)) {
			pref = getPreferenceManager().createPreferenceScreen(this);
			pref.setTitle(R.string.privacy_policy);
			pref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(privacyPolicy)));
					return true;
				}
			});
			cat.addPreference(pref);
		}

		pref = getPreferenceManager().createPreferenceScreen(this);
		// The helper fills the version item's content itself; this method only creates the screen
		// and adds it.
		SettingsUtil.getVersionView(pref);
		cat.addPreference(pref);

		// Debug controls are added as a separate root category after general information, and only
		// when the configuration enables a test server.
		if (GApp.sInstance.getAppConfiguration().isShowTestServer()) {
			PreferenceCategory debugCategory = new PreferenceCategory(this);
			debugCategory.setTitle("Debug mode");
			root.addPreference(debugCategory);

			final ListPreference serviceListPref = new ListPreference(this);
			serviceListPref.setTitle("Service name");
			serviceListPref.setSummary(GApp.sInstance.getUserSettings().getDebugServerName());
			// Entries and entry values are the same array, so the value passed to the change
			// listener is the displayed server name.
			serviceListPref.setEntries(HttpRequestHelper.getServers());
			serviceListPref.setEntryValues(HttpRequestHelper.getServers());
			serviceListPref.setDefaultValue(GApp.sInstance.getUserSettings().getDebugServerName());
			serviceListPref.setDialogTitle("Select service");
			// Picking a server only makes sense while debug mode is on; the checkbox below toggles
			// this enabled state live.
			serviceListPref.setEnabled(GApp.sInstance.getUserSettings().isDebugMode());
			serviceListPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				public boolean onPreferenceChange(Preference preference,
												  Object newValue) {
					// Stores the choice, points HTTP requests at it and tells the app the service
					// changed; returning true lets the list accept the new value.
					String value = (String) newValue;
					GApp.sInstance.getUserSettings().setDebugServerName(value);
					HttpRequestHelper.setCurrentServer(value);
					GApp.sInstance.serviceWasChanged();

					preference.setSummary(value);
					return true;
				}
			});


			final CheckBoxPreference debugModePref = new CheckBoxPreference(this);
			debugModePref.setTitle("Enable debug mode");
			debugModePref.setChecked(GApp.sInstance.getUserSettings().isDebugMode());
			debugModePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				public boolean onPreferenceChange(Preference preference,
												  Object newValue) {
					Boolean value = (Boolean) newValue;
					GApp.sInstance.getUserSettings().setDebugMode(value);
					// Keeps the server list's enabled state matched to the checkbox.
					serviceListPref.setEnabled(value);
					if (value) {
						// Turning debug mode on switches to the stored debug server and notifies
						// the app; turning it off restores the production server without that
						// notification.
						HttpRequestHelper.setCurrentServer(GApp.sInstance.getUserSettings().getDebugServerName());
						GApp.sInstance.serviceWasChanged();
					} else {
						HttpRequestHelper.restoreProductiveServer();
					}
					return true;
				}
			});
			debugCategory.addPreference(debugModePref);
			debugCategory.addPreference(serviceListPref);
		}
	}

	protected void sendFeedback() {
		SettingsUtil.sendFeedback(this);
	}

	protected void startFaq() {
		// Both FAQ and EULA open in the page controller's web viewer, built from a bundled raw
		// resource and a title string.
		startActivity(GApp.sInstance.getPageController().getWebViewer(R.raw.se_faq, R.string.pref_faq_summary));
	}

	protected void startEula() {
		startActivity(GApp.sInstance.getPageController().getWebViewer(R.raw.eula, R.string.pref_eula_summary));
	}

	private void buildArticleView(PreferenceScreen root) {
		PreferenceCategory cat = new PreferenceCategory(this);
		cat.setTitle(R.string.settings_article_view);
		root.addPreference(cat);

		// Smart Zoom
		CheckBoxPreference pref = new CheckBoxPreference(this);
		pref.setTitle(R.string.smart_zoom);
		pref.setChecked(GApp.sInstance.getUserSettings().isSmartZoomEnabled());
		pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference,
											  Object newValue) {
				GApp.sInstance.getUserSettings().setSmartZoomEnabled((Boolean) newValue);
				return true;
			}
		});
		cat.addPreference(pref);

		if (GApp.sInstance.getAppConfiguration().isSmartFlowEnabled()) {
			CheckBoxPreference newArticleViewPref = new CheckBoxPreference(this);
			newArticleViewPref.setTitle(R.string.new_article_view);
			newArticleViewPref.setChecked(GApp.sInstance.getUserSettings().isNewArticleView());
			newArticleViewPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					GApp.sInstance.getUserSettings().setNewArticleView((Boolean) newValue);
					return true;
				}
			});

			cat.addPreference(newArticleViewPref);
			PreferenceScreen prefScreen = getPreferenceManager().createPreferenceScreen(this);
			// The title joins two strings with a space; the summary shows the current language's
			// display name, or the "off" text when translation is disabled.
			prefScreen.setTitle(getString(R.string.btn_text_smart)+" "+getString(R.string.autotranslate));
			if (translationLanguages.isEnabled()) {
				prefScreen.setSummary(translationLanguages.getCurrent().displayName);
			} else {
				prefScreen.setSummary(R.string.off);
			}
			prefScreen.setOnPreferenceClickListener(new OnPreferenceClickListener() {

				@Override
				public boolean onPreferenceClick(final Preference preference) {
					TranslationLanguageDialog translationLanguageDialog = new TranslationLanguageDialog(Settings.this, translationLanguages);
					translationLanguageDialog.listener = new TranslationLanguageDialog.Listener() {

						@Override
						public void onDismiss(DialogInterface dialog) {
							// The summary is recomputed whenever the dialog closes, whether or not
							// the user changed anything.
							if (translationLanguages.isEnabled()) {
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

		CheckBoxPreference fullScreenPref = new CheckBoxPreference(this);
		fullScreenPref.setTitle(R.string.full_sreen_setting);
		fullScreenPref.setSummary(R.string.full_sreen_setting_description);
		// The full-screen checkbox reads and writes the single-tap zoom toggle setting.
		fullScreenPref.setChecked(GApp.sInstance.getUserSettings().isSingleTapToggleZoom());
		fullScreenPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference,
											  Object newValue) {
				GApp.sInstance.getUserSettings().setSingleTapToggleZoom((Boolean) newValue);
				return true;
			}
		});
		cat.addPreference(fullScreenPref);

		if (GApp.sInstance.getAppConfiguration().isAllowTips()) {
			final PreferenceScreen prefs = getPreferenceManager().createPreferenceScreen(this);
			// The literal text "PressReader" in the formatted string is replaced with the app
			// name, so branded builds show their own name.
			prefs.setTitle(getString(R.string.pref_tips, getString(R.string.app_name)).replace("PressReader", getString(R.string.app_name)));
			prefs.setSummary(getString(R.string.pref_tips_summary, getString(R.string.app_name)).replace("PressReader", getString(R.string.app_name)));
			prefs.setOnPreferenceClickListener(
					new OnPreferenceClickListener() {
						public boolean onPreferenceClick(Preference preference) {
							showTipsDialog();
							return true;
						}
					});
			// The tips item goes on the root screen rather than into the article view category, so
			// it appears after that category's items.
			root.addPreference(prefs);
		}
	}

	private void buildMyLibrary(PreferenceScreen root) {
		PreferenceCategory cat = new PreferenceCategory(this);
		cat.setTitle(R.string.main_my_library);
		root.addPreference(cat);

		PreferenceScreen pref = getPreferenceManager().createPreferenceScreen(this);
		pref.setTitle(R.string.pref_autodelivery);
		pref.setSummary(R.string.pref_autodelivery_summary);
		pref.setOnPreferenceClickListener(
				new OnPreferenceClickListener() {
					public boolean onPreferenceClick(Preference preference) {
						startActivity(GApp.sInstance.getPageController().getSubscriptions());
						return true;
					}
				});
		cat.addPreference(pref);

		pref = getPreferenceManager().createPreferenceScreen(this);
		pref.setTitle(R.string.pref_cleanup);
		int autoCleanup = GApp.sInstance.getUserSettings().getAutoCleanUp();
		// -1 stands for never clean up; any other value is a day count, which is put into the
		// "cleanup after" text.
		pref.setSummary(autoCleanup == -1 ? getString(R.string.cleanup_never) : getString(R.string.cleanup_after, autoCleanup));
		pref.setOnPreferenceClickListener(
				new OnPreferenceClickListener() {
					public boolean onPreferenceClick(Preference preference) {
						showCleanupDialog(preference);
						return true;
					}
				});
		cat.addPreference(pref);

		CheckBoxPreference dataAccessPref = new CheckBoxPreference(this);
		dataAccessPref.setTitle(R.string.pref_dataaccess);
		dataAccessPref.setSummary(R.string.pref_dataaccess_caption);
		dataAccessPref.setChecked(GApp.sInstance.getUserSettings().isWifiOnly());
		dataAccessPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference,
											  Object newValue) {
				GApp.sInstance.getUserSettings().setWifiOnly((Boolean) newValue);
				return true;
			}
		});
		cat.addPreference(dataAccessPref);

		// The internal storage option is offered only when external storage cannot be written.
		if (!DataStorageHelper.isExternalStorageWriteable()) {
			CheckBoxPreference storagePref = new CheckBoxPreference(this);
			storagePref.setTitle(R.string.pref_storage);
			storagePref.setSummary(R.string.pref_storage_summary);
			storagePref.setChecked(GApp.sInstance.getUserSettings().isInternalStorageAvailable());
			storagePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				public boolean onPreferenceChange(Preference preference,
												  Object newValue) {
					GApp.sInstance.getUserSettings().setInternalStorageAvailable((Boolean) newValue);
					return true;
				}
			});
			cat.addPreference(storagePref);
		}
	}

	/**
	 * Adds a single top-level entry, with no category, that opens the accounts screen.
	 */
	protected void buildAccounts(PreferenceScreen root) {
		PreferenceScreen pref = getPreferenceManager().createPreferenceScreen(this);
		pref.setTitle(R.string.pref_accounts);
		pref.setSummary(R.string.pref_accounts_summary);
		pref.setOnPreferenceClickListener(
				new OnPreferenceClickListener() {
					public boolean onPreferenceClick(Preference preference) {
						startActivity(GApp.sInstance.getPageController().getAccounts());
						return true;
					}
				});
		root.addPreference(pref);
	}

	private void showCleanupDialog(final Preference view) {
		Builder builder = new Builder(this);
		builder.setTitle(getString(R.string.pref_cleanup));

		// The adapter shows the cleanup strings as a plain pick list; no current choice is marked.
		final ArrayAdapter<String> items = new ArrayAdapter<String>(this, android.R.layout.select_dialog_item, autoCleanUpPeriods.getAutoCleanUpStrings());

		builder.setAdapter(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				int days;
				// Row 0 means never (-1), and every later row is offset by one into the periods
				// array, e.g. row 2 reads periods[1].
				if (item == 0) {
					days = -1;
				} else {
					int periods[] = autoCleanUpPeriods.getAutoCleanUpPeriods();
					days = periods[item - 1];
				}
				GApp.sInstance.getUserSettings().setAutoCleanUp(days);
				// Updates the opening item's summary right away, using the same text rule as when
				// the screen was built.
				view.setSummary(days == -1 ? getString(R.string.cleanup_never) : getString(R.string.cleanup_after, days));
			};
		});
		builder.show();
	}

	private void showTipsDialog() {

		// Mutable flag shared by both buttons so that only the first button press acts, even if a
		// second click arrives before the dialog goes away.
		final NDWrapper<Boolean> flag = new NDWrapper<Boolean>(false);
		new AlertDialog.Builder(this)
				.setCancelable(true)
				.setTitle(getString(R.string.pref_tips, getString(R.string.app_name)).replace("PressReader", getString(R.string.app_name)))
				.setMessage(getString(R.string.dlg_show_tips))
				.setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Clicks arriving while the activity is finishing are ignored.
						if (!isFinishing()) {
							if (!flag.value) {
								flag.value = true;
								dialog.cancel();
								// Only the Yes button resets tips; No just closes the dialog.
								GApp.sInstance.getUserSettings().resetTips();
							}
						}
					}
				})
				.setNegativeButton(R.string.btn_no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						if(!isFinishing()) {
							if (!flag.value) {
								flag.value = true;
								dialog.cancel();
							}
						}
					}
				})
				.show();
	}

}
