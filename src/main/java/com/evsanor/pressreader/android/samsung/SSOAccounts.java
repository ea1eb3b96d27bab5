/*
 * Shows the last signed-in account's email, a button to the system sync settings and a list of
 * services. When no service is listed, the list shows a sign-in row and a sign-up row instead.
 * Each service row carries its Service as the view tag, and the click listener uses that tag to
 * tell the two kinds of row apart. Tapping a service opens a deauthorize dialog. Once a network
 * check passes, a background task activates that service, deauthorizes the device and rebuilds the
 * adapter so the list reflects the new service set.
 */
package com.evsanor.pressreader.android.samsung;

import android.accounts.Account;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.evsanor.pressreader.android.BaseActivity;
import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.BaseChecker;
import com.evsanor.pressreader.android.core.DeviceAuthorizationManager;
import com.evsanor.pressreader.android.core.NDWrapper;
import com.evsanor.pressreader.android.core.NetworkConnectionChecker;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.configuration.GeneralInfo;
import com.evsanor.pressreader.android.core.configuration.GlobalConfiguration;

public class SSOAccounts extends BaseActivity
{
	/**
	 * The action opens the sync settings of one account; the package name below is used as the
	 * account type of that Account extra.
	 */
	private static final String SAC_SYNC_SETTING = "android.settings.ACCOUNT_SYNC_SETTINGS";
	private static final String SAC_PKGNAME = "com.osp.app.signin";

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setTitle(getString(R.string.pref_accounts));
		setContentView(R.layout.samsung_sso_my_page);

		findViewById(R.id.btnAccountSettings).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				SSOAccount account = SSOAccount.getLastAccount();
				// A missing or empty email falls back to the general sync settings screen, because
				// the Account extra needs a name.
				if (account != null && account.email != null && account.email.length() != 0)
				{
					Intent intent = new Intent(SAC_SYNC_SETTING);
					Account a = new Account(account.email, SAC_PKGNAME);
					intent.putExtra("account", a);
					SSOAccounts.this.startActivity(intent);
				}
				else
				{
					SSOAccounts.this.startActivity(new Intent(Settings.ACTION_SYNC_SETTINGS));
				}

				// The activity closes in both branches, after the settings screen is started.
				SSOAccounts.this.finish();
			}
		});

		SSOAccount account = SSOAccount.getLastAccount();

		// With no last account, the email view keeps whatever text the layout gives it.
		if (account != null)
		{
			TextView txtEmail = (TextView) findViewById(R.id.txtEmail);
			txtEmail.setText(account.email);
		}

		final ListView npdAccountList = (ListView) findViewById(R.id.npdAccountList);
		npdAccountList.setAdapter(new AccountsAdapter());

		npdAccountList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id)
			{
				if (v.getTag() == null || !(v.getTag() instanceof Service))
				{
					// Untagged rows exist only when the adapter has no services, so position 0 is
					// the sign-in row and position 1 the sign-up row.
					if (position == 0)
					{
						startActivity(SSORegistrationActivity.create(SSORegistrationActivity.StateEnum.partner, true, true));
					}
					else
					{
						startActivity(GApp.sInstance.getPageController().getRegistrationIntent());
					}

					// The activity closes after starting registration only when SCREEN_SIZE is at
					// least 3 and the API level is 11 or higher; otherwise it stays underneath.
					if (GlobalConfiguration.SCREEN_SIZE >= 3 && Build.VERSION.SDK_INT >= 11)
					{
						finish();
					}
				}
				else
				{
					// Both dialog buttons share this flag so only the first tap acts, and a
					// repeated positive tap cannot start a second check or task.
					final NDWrapper<Boolean> flag = new NDWrapper<Boolean>(false);
					final Service service = (Service) v.getTag();

					// Implicitly activated services get no dialog, so tapping them does nothing.
					if (!service.isImplicitlyActivated() && !SSOAccounts.this.isFinishing())
					{
						new AlertDialog.Builder(SSOAccounts.this)
								.setTitle(service.getName())
								.setMessage(service.getUserName())
								.setPositiveButton(R.string.menu_deauthorize, new DialogInterface.OnClickListener()
								{
									public void onClick(DialogInterface dialog, int whichButton)
									{
										if (!flag.value)
										{
											flag.value = true;
											dialog.dismiss();

											NetworkConnectionChecker connectionChecker = new NetworkConnectionChecker(SSOAccounts.this);
											connectionChecker.setPositiveResult(new BaseChecker.OnPositiveResult()
											{
												@Override
												public void onPositiveResult()
												{
													// The check can finish after the user has left, so
													// the finishing state is tested again before a
													// dialog is shown.
													if (!SSOAccounts.this.isFinishing())
													{
														final AlertDialog dlg = ProgressDialog.show(SSOAccounts.this, "", SSOAccounts.this.getText(R.string.dlg_processing));

														@SuppressWarnings("unchecked")
														AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>()
														{
															@Override
															protected Void doInBackground(Void... params)
															{
																// The service is activated before deauthorizing, and
																// a deauthorize failure is only printed, so the list
																// is still rebuilt afterwards.
																service.setActive();

																try
																{
																	DeviceAuthorizationManager.deauthorize();
																}
																catch (Exception ex)
																{
																	ex.printStackTrace();
																}

																return null;
															}

															@Override
															protected void onPostExecute(Void result)
															{
																if (!SSOAccounts.this.isFinishing())
																{
																	// A new adapter re-reads Service.getServices(),
																	// which is the only way this list picks up the
																	// changed services.
																	npdAccountList.setAdapter(new AccountsAdapter());

																	if (dlg != null && dlg.isShowing())
																	{
																		dlg.dismiss();
																	}
																}
															}
														};

														task.execute((Void) null);
													}
												}
											});

											connectionChecker.check();
										}
									}
								}).setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener()
								{
									public void onClick(DialogInterface dialog, int whichButton)
									{
										if (!SSOAccounts.this.isFinishing() && !flag.value)
										{
											flag.value = true;
											dialog.dismiss();
										}
									}
								}).show();
					}
				}
			}
		});
	}

	private class AccountsAdapter extends BaseAdapter
	{
		/**
		 * A snapshot of the services taken when the adapter is built; it never changes afterwards.
		 */
		private Object[] mServices;

		public AccountsAdapter()
		{
			mServices = Service.getServices().toArray();

			// A lone implicitly activated service counts as no services, so the two sign-in and
			// sign-up rows appear instead.
			if (mServices.length == 1 && ((Service) mServices[0]).isImplicitlyActivated())
			{
				mServices = new Object[0];
			}
		}

		@Override
		public int getCount()
		{
			if (mServices.length == 0)
			{
				return 2;
			}

			return mServices.length;
		}

		@Override
		public Object getItem(int position)
		{
			// Rows are identified by their view tag rather than by item, so getItem and getItemId
			// return fixed values.
			return null;
		}

		@Override
		public long getItemId(int position)
		{
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View view = convertView;

			if (view == null)
			{
				view = LayoutInflater.from(SSOAccounts.this).inflate(R.layout.preference, parent, false);
			}

			int count = mServices.length;

			// This branch is reached only when count is 0: position 0 equals count and gets the
			// authorize or sign-in texts, position 1 gets the register or sign-up texts.
			if (position >= count)
			{
				TextView pref_title = (TextView) view.findViewById(R.id.pref_title);

				if (!SSOAccount.isEnabled())
				{
					pref_title.setText(SSOAccounts.this.getString(position == count ? R.string.menu_authorize : R.string.btn_register));
				}
				else
				{
					pref_title.setText(SSOAccounts.this.getString(position == count ? R.string.sign_in : R.string.sign_up));
				}

				TextView pref_summary = (TextView) view.findViewById(R.id.pref_summary);
				pref_summary.setText(SSOAccounts.this.getString(position == count ? R.string.menu_authorize_summary : R.string.menu_register_summary));

				if (GeneralInfo.isSmartEdition())
				{
					// This reads the live service list, not the snapshot, so it can differ from
					// mServices after a change.
					Object[] services = Service.getServices().toArray();
					boolean enabled = services.length == 0 || ((Service) services[0]).isImplicitlyActivated();
					view.findViewById(R.id.pref_title).setEnabled(enabled);
					view.setEnabled(enabled);
				}

				// A recycled view may still hold a Service from an earlier row, so the tag is
				// cleared to keep the click listener treating this row as sign-in or sign-up.
				view.setTag(null);
			}
			else
			{
				Service service = (Service) mServices[position];

				TextView pref_title = (TextView) view.findViewById(R.id.pref_title);
				pref_title.setText(service.getName());

				TextView pref_summary = (TextView) view.findViewById(R.id.pref_summary);
				pref_summary.setText(service.getUserName());
				pref_summary.setVisibility(View.VISIBLE);

				view.setTag(service);
				// Only explicitly activated services show as enabled rows.
				view.setEnabled(service.isExplicitlyActivated());

				if (GeneralInfo.isSmartEdition())
				{
					view.findViewById(R.id.pref_title).setEnabled(service.isExplicitlyActivated());
				}
			}

			return view;
		}
	}
}
