/*
 * Authorizes the device for a service, settles where data is stored, and then reports success.
 * check() skips any work while an earlier task is pending or running. It confirms network access
 * and runs a background authorization only when no services exist or service info must be
 * rechecked. Otherwise it goes straight to the storage-policy step. A separate credential path,
 * handleServices() and then authorize(username, ...), activates a user account on a chosen
 * service. Both background paths store their task in mTask so cancel() can stop it, and they pass
 * results through NDAsyncTaskResult, which rethrows a stored exception on the UI thread.
 */
package com.evsanor.pressreader.android.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.sax.EndTextElementListener;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.widget.TextView;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.catalog.BundleCatalog;
import com.evsanor.pressreader.android.core.catalog.Catalog;
import com.evsanor.pressreader.android.core.catalog.CatalogBase;
import com.evsanor.pressreader.android.core.configuration.GeneralInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class DeviceAuthorizationChecker extends BaseChecker {

	/**
	 * Dialog id passed to the activity's showDialog and dismissDialog for the progress indicator.
	 */
	private static final int DLG_PROGRESS = 1;

	/**
	 * When true, a failed network check only notifies mOnDialogDisplayed and skips the base
	 * class's failure handling.
	 */
	private final boolean showWebDialogOnFailed;

	/**
	 * Holds the most recently started task from either authorize method. check() reads its status
	 * to avoid a parallel run, and cancel() stops it.
	 */
	private AsyncTask mTask = null;

	/**
	 * Server address used for the service-info request and for explicit authorization when a
	 * service name comes back. It may be null.
	 */
	private String mServerUrl;

	/**
	 * Forces the network check and service-info lookup even when services already exist.
	 */
	private boolean mCheckServiceInfo;

	public DeviceAuthorizationChecker(Activity activity) {
		this(activity, false);
	}

	public DeviceAuthorizationChecker(Activity activity, boolean showWebDialogOnFailed) {
		super(activity);
		this.showWebDialogOnFailed = showWebDialogOnFailed;
	}

	/**
	 * Returns this so the call can be chained after construction.
	 */
	public DeviceAuthorizationChecker setAuthorization(OnAuthorization listener) {
		mOnAuthorization = listener;
		return this;
	}

	public void setServerUrl(String serverUrl) {
		mServerUrl = serverUrl;
	}

	public void setCheckServiceInfo(boolean checkServiceInfo) {
		mCheckServiceInfo = checkServiceInfo;
	}

	@Override
	public void cancel() {
		// Only a task not yet cancelled is cancelled, with interruption allowed; its onPostExecute
		// then returns early.
		if (mTask != null && !mTask.isCancelled()) {
			mTask.cancel(true);
		}
	}

	/**
	 * Does nothing while an earlier task is pending or running, so repeated calls don't start
	 * overlapping authorizations.
	 */
	@Override
	public void check() {
		// New service authorization required
		if (mTask == null || (mTask.getStatus() != AsyncTask.Status.PENDING && mTask.getStatus() != AsyncTask.Status.RUNNING)) {
			// With no known services, or when service info must be rechecked, connectivity is
			// confirmed first and authorize() runs only on a positive result. Otherwise the
			// existing services are reused and the flow goes straight to the storage policy with
			// newService false.
			if(Service.getServicesCount() == 0 || mCheckServiceInfo) {
				new NetworkConnectionChecker(mActivity) {
					// With showWebDialogOnFailed set, the failure only notifies mOnDialogDisplayed
					// instead of running the base failure handling.
					protected void onCheckFailed() {
						if (showWebDialogOnFailed) {
							if (mOnDialogDisplayed != null) {
								mOnDialogDisplayed.onDialogDisplayed();									
							}
						} else {
							super.onCheckFailed();
						}
					}
				}.setPositiveResult(new BaseChecker.OnPositiveResult() {
					public void onPositiveResult() {
						authorize();
					}
				}).setNegativeResult(mOnNegativeResult)
				.setNegativeResultMessage(mNegativeResultMessage)
				.setOnDialogDisplayed(mOnDialogDisplayed)
				.check();
			} else {
				defineStoragePolicy(false);
			}
		}
	}

	/**
	 * Registers SAX text listeners for two response elements before sendRequest, so they fill the
	 * returned object during parsing. A missing element leaves its field at the default, a null
	 * name or false authorization.
	 */
	private ServiceInfoResponse getServiceInfo() throws Exception {
		final ServiceInfoResponse value = new ServiceInfoResponse();
		HttpRequestHelper client = new HttpRequestHelper("get-service-info");
		client.getResponseElement()
		.getChild("servicename")
		.setEndTextElementListener(new EndTextElementListener() {

			@Override
			public void end(String body) {
				value.mServiceName = body;
			}
		});
		client.getResponseElement()
		.getChild("authorizedRequire")
		.setEndTextElementListener(new EndTextElementListener() {

			@Override
			public void end(String body) {
				// Only the exact text "1" means authorization is required; any other text,
				// including empty, gives false.
				value.authorization = "1".equals(body);
			}
		});
		client.sendRequest(Service.getActive(), mServerUrl);
		return value;
	}

	/**
	 * Hook called instead of the normal outcome when the server reports that authorization is
	 * required. It is empty here and meant to be overridden.
	 */
	protected void onAuthorizationRedirect(String serverUrl) {}

	/**
	 * Background authorization used by check(). Its outcome is a redirect, catalog loading plus
	 * the storage policy, or an error dialog offering retry.
	 */
	private void authorize() {
		mTask = new AsyncTask<Void, Void, NDAsyncTaskResult<Service>>() {

			// Shared by doInBackground and onPostExecute. It starts with authorization false, so
			// the redirect happens only when the server info says so.
			private ServiceInfoResponse serviceInfoResponse = new ServiceInfoResponse();

			@Override
			protected NDAsyncTaskResult<Service> doInBackground(Void... params) {
				NDAsyncTaskResult<Service> result;
				try {
					// A service-info failure becomes a null-service result, which onPostExecute
					// reports as a device authorization error rather than a connection error.
					if(mCheckServiceInfo) {
						try {
							serviceInfoResponse = getServiceInfo();
							if(!TextUtils.isEmpty(serviceInfoResponse.mServiceName)) {
								Service service = Service.get(serviceInfoResponse.mServiceName);
								// A locally known service is pointed at mServerUrl and activated.
								// Clearing authorization makes onPostExecute load its catalog
								// instead of redirecting.
								if(service != null) {
									service.setServerUrl(mServerUrl);
									if (!service.isActive()) {
										service.setActive();
									}
									serviceInfoResponse.authorization = false;
									return new NDAsyncTaskResult<Service>(service);
								}
							}
						} catch (Throwable e) {
							e.printStackTrace();

							return new NDAsyncTaskResult<Service>((Service) null);
						}
					}
					
					Service service;
					
					// Example: the lookup returned name "X", unknown locally, and mServerUrl is
					// set, so the device is explicitly authorized for X on that server. Without a
					// name or URL, the parameterless authorize() is used.
					if(!TextUtils.isEmpty(serviceInfoResponse.mServiceName) && !TextUtils.isEmpty(mServerUrl)) {
						service = DeviceAuthorizationManager.authorize(mServerUrl, serviceInfoResponse.mServiceName, Service.ActivationTypes.Explicit);
						result = new NDAsyncTaskResult<Service>(service);
					}else {
						service = DeviceAuthorizationManager.authorize();
						result = new NDAsyncTaskResult<Service>(service);
					}
				} catch (Exception e) {
					result = new NDAsyncTaskResult<Service>(e);
				}
				return result;
			}

			@Override
			protected void onPostExecute(NDAsyncTaskResult<Service> result) {
				// A finishing activity can't show dialogs, and a cancelled run must not continue
				// the flow.
				if (mActivity.isFinishing() || isCancelled()) {
					return;
				}
				if(serviceInfoResponse.authorization) {
					onAuthorizationRedirect(mServerUrl);
				} else {				
					try {
						// getResult rethrows any exception stored by doInBackground, so the catch
						// blocks below choose the message.
						if (result.getResult() != null) {
							defineStoragePolicy(true);
							startCatalogLoading(result.getResult());
						} else {
							showDeviceAuthorizationErrorDialog(mActivity.getString(R.string.error_device_authorization));
						}
					} catch (IOException e) {
						e.printStackTrace();
						showDeviceAuthorizationErrorDialog(mActivity.getString(R.string.error_connection));
					} catch (HttpRequestHelper.ResponseException e) {
						e.printStackTrace();
						String message = e.getMessage();
						if (TextUtils.isEmpty(message)) {
							message = mActivity.getString(R.string.error_device_authorization);
						}
						// Shows the code before the message. For example, code 500 with an empty
						// message becomes "500: " followed by the generic device authorization
						// text.
						showDeviceAuthorizationErrorDialog(e.getResponseErrorCode() + ": " + message);
					} catch (Exception e) {
						e.printStackTrace();
						showDeviceAuthorizationErrorDialog(mActivity.getString(R.string.error_device_authorization));
					}
				}
			}
		}.execute((Void) null);
	}

	/**
	 * Retry restarts the background authorization. Back and the Cancel button both stop the
	 * checker's task.
	 */
	private void showDeviceAuthorizationErrorDialog(String message) {
		if (mActivity.isFinishing()) {
			return;
		}

		// Shared by cancel, retry and the Cancel button so that only the first of them acts.
		final NDWrapper<Boolean> flag = new NDWrapper<Boolean>(false);

		// Any exception while building or showing the dialog is only logged.
		try {
			new AlertDialog.Builder(mActivity)
			.setMessage(message)
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					if (mActivity.isFinishing() || flag.value) {
						return;
					}
					flag.value = true;
					dialog.dismiss();
					cancel();
				}
			})
			.setPositiveButton(mActivity.getString(R.string.btn_retry), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if (mActivity.isFinishing() || flag.value) {
						return;
					}
					flag.value = true;
					dialog.dismiss();
					authorize();
				}
			})
			.setNegativeButton(mActivity.getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if (mActivity.isFinishing() || flag.value) {
						return;
					}
					flag.value = true;
					dialog.dismiss();
					cancel();
				}
			})
			.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * dismissDialog throws IllegalArgumentException for a dialog that was never shown through
	 * showDialog; that case is logged and ignored.
	 */
	private void hideProgressDialog() {
		try {
			mActivity.dismissDialog(DLG_PROGRESS);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Posts to the UI thread so it can be called from any thread. Links become clickable by
	 * linkifying the text and setting LinkMovementMethod on the message view, which exists only
	 * after show().
	 */
	private void showAlertDialog(final String msg) {
		hideProgressDialog();
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				SpannableString s = new SpannableString(msg);
				Linkify.addLinks(s, Linkify.ALL);
				final TextView textView = (TextView) new AlertDialog.Builder(mActivity)
				.setTitle(R.string.error_dialog_title)
				.setMessage(s)
				.setPositiveButton(mActivity.getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (mActivity.isFinishing()) {
							return;
						}
						dialog.dismiss();
					}
				})
				.show()
				.findViewById(android.R.id.message);
				textView.setMovementMethod(LinkMovementMethod.getInstance());
			}
		});
	}

	/**
	 * Notifies the listener, if one is set. newService is true after a fresh authorization and
	 * false when existing services were reused.
	 */
	protected void authorized(boolean newService) {
		if (mOnAuthorization != null) {
			mOnAuthorization.onAuthorization(newService);
		}
	}

	/**
	 * Keeps the names not yet explicitly activated for this username, compared ignoring case;
	 * smart editions keep only the app's own service name. With zero candidates it shows an
	 * "already activated" message if any names were given. With one candidate it authorizes
	 * directly, and with more it lets the user pick.
	 */
	public void handleServices(String username, String password, String customForm, List<String> serviceNames) {
		if (serviceNames == null) {
			hideProgressDialog();
		} else {

			final NDWrapper<Boolean> flag = new NDWrapper<Boolean>(false);
			// Stays null until a candidate is found, so null means there are no candidates.
			List<String> services = null;
			for (final String serviceName : serviceNames) {
				Service service = Service.get(serviceName);
				// Example outside smart edition: names [A, B], where A is explicitly activated for
				// "bob" and the username is "BOB". A is skipped, and B alone is authorized without
				// a picker.
				if (service == null || !service.isExplicitlyActivated() || !service.getUserName().equalsIgnoreCase(username)) {
					if (GeneralInfo.isSmartEdition() && !serviceName.equals(mActivity.getString(R.string.service_name))) {
						continue;
					}
					if (services == null) {
						services = new ArrayList<String>();
					}
					services.add(serviceName);
				}
			}
			if (mActivity.isFinishing()) {
				return;
			}
			if (services == null) {
				hideProgressDialog();
				if (serviceNames.size() > 0) {
					showAlertDialog(mActivity.getString(R.string.error_user_name_is_already_activated));
				}
			} else if (services.size() == 1) {
				authorize(username, password, customForm, services.get(0));
			} else {
				hideProgressDialog();
				final String[] items = services.toArray(new String[services.size()]);
				new AlertDialog.Builder(mActivity).setTitle(mActivity.getString(R.string.authorization_select_service))
				.setItems(items, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (mActivity.isFinishing() || flag.value) {
							return;
						}
						flag.value = true;
						dialog.dismiss();
						authorize(username, password, customForm, items[which]);
					}
				}).show();
			}
		}
	}

	/**
	 * Credential-based authorization. It shows progress, drops any existing activation of
	 * serviceName, and authorizes anew. On success it loads catalogs and reports a new service.
	 */
	public void authorize(final String username, final String password, final String customForm, final String serviceName) {
		if (mActivity.isFinishing()) {
			return;
		}
		mActivity.showDialog(DLG_PROGRESS);
		mTask = new AsyncTask<Void, Void, NDAsyncTaskResult<Service>>() {

			@Override
			protected NDAsyncTaskResult<Service> doInBackground(Void... params) {
				NDAsyncTaskResult<Service> result;
				try {
					Service service = Service.get(serviceName);
					// An existing service is deauthorized and its server URL cleared before the
					// fresh authorization.
					if (service != null) {
						DeviceAuthorizationManager.deauthorize();
						service.setServerUrl(null);
					}
					service = DeviceAuthorizationManager.authorize(serviceName, username, password, customForm);
					result = new NDAsyncTaskResult<Service>(service);
				} catch (Exception e) {
					result = new NDAsyncTaskResult<Service>(e);
				}
				return result;
			}

			@Override
			protected void onPostExecute(NDAsyncTaskResult<Service> result) {
				if (mActivity.isFinishing() || isCancelled()) {
					return;
				}
				// Shared by the buttons of whichever error dialog appears, so only the first press
				// acts.
				final NDWrapper<Boolean> flag = new NDWrapper<Boolean>(false);
				Service service = null;
				try {
					service = result.getResult();
				} catch (IOException e) {
					e.printStackTrace();
					// Retry reruns this method with the same credentials. The dialog isn't
					// cancelable, so one of the buttons must be pressed.
					new AlertDialog.Builder(mActivity).setMessage(mActivity.getString(R.string.error_connection))
					.setCancelable(false)
					.setPositiveButton(mActivity.getString(R.string.btn_retry), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							if (mActivity.isFinishing() || flag.value) {
								return;
							}
							flag.value = true;
							authorize(username, password, customForm, serviceName);
						}
					}).setNegativeButton(mActivity.getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							if (mActivity.isFinishing() || flag.value) {
								return;
							}
							flag.value = true;
							dialog.cancel();
							DeviceAuthorizationChecker.this.cancel();
						}
					}).show();
				} catch (HttpRequestHelper.ResponseException e) {
					e.printStackTrace();
					// Codes 200 and 201 get their own messages. Any other code gets a linkified
					// generic message, whose Retry only dismisses the dialog and whose Cancel also
					// finishes the activity.
					switch (e.getResponseErrorCode()) {
					case 200:
						showAlertDialog(mActivity.getString(R.string.error_response_200));
						break;
					case 201:
						showAlertDialog(mActivity.getString(R.string.error_response_201));
						break;
					default:
						final SpannableString s = new SpannableString(mActivity.getString(R.string.error_user_authorization));
						Linkify.addLinks(s, Linkify.ALL);
						final TextView textView = (TextView) new AlertDialog.Builder(mActivity)
						.setMessage(s)
						.setCancelable(false)
						.setPositiveButton(mActivity.getString(R.string.btn_retry), new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								if (mActivity.isFinishing() || flag.value) {
									return;
								}
								flag.value = true;
								dialog.dismiss();
							}
						})
						.setNegativeButton(mActivity.getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								if (mActivity.isFinishing() || flag.value) {
									return;
								}
								flag.value = true;
								dialog.cancel();
								DeviceAuthorizationChecker.this.cancel();
								mActivity.finish();
							}
						})
						.show()
						.findViewById(android.R.id.message);
						textView.setMovementMethod(LinkMovementMethod.getInstance());
						GApp.sInstance.getAnalyticsTracker().pageView("/pressreader/settings/authorize/authorize_button/unsuccessfull");
						break;
					}
				} catch (Exception e) {
					e.printStackTrace();
					new AlertDialog.Builder(mActivity).setMessage(mActivity.getString(R.string.error_user_authorization))
					.setCancelable(false)
					.setPositiveButton(mActivity.getString(R.string.btn_retry), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							if (mActivity.isFinishing() || flag.value) {
								return;
							}
							flag.value = true;
							dialog.dismiss();
						}
					}).setNegativeButton(mActivity.getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							if (mActivity.isFinishing() || flag.value) {
								return;
							}
							flag.value = true;
							dialog.cancel();
							DeviceAuthorizationChecker.this.cancel();
						}
					}).show();
					GApp.sInstance.getAnalyticsTracker().pageView("/pressreader/settings/authorize/authorize_button/unsuccessfull");
				}
				// Runs after every outcome, because doInBackground ran under the progress dialog
				// shown at the start.
				hideProgressDialog();
				// service stays null after any exception, so this success handling runs only for
				// an explicitly activated result.
				if (service != null && service.isExplicitlyActivated()) {
					// Fetches the service catalog, and with bundle support forces the bundle
					// catalog too, before authorized(true) informs the listener.
					Catalog.getCatalog(service);
					if (GApp.sInstance.getAppConfiguration().isBundlesSupport()) {
						BundleCatalog.forceGet(service);
					}
					authorized(true);
				}
			}
		}.execute((Void) null);
	}

	/**
	 * If external storage isn't writeable and internal storage isn't yet allowed, asks whether to
	 * use internal memory, showing the free internal space. Either answer is saved before
	 * authorized and ok run; otherwise both run at once.
	 */
	private void defineStoragePolicy(boolean newService) {
		if (!DataStorageHelper.isExternalStorageWriteable() && !GApp.sInstance.getUserSettings().isInternalStorageAvailable()) {
			final String spaceString = Long.toString(DataStorageHelper.getAvailableSpace(DataStorageHelper.getInternalDir()));
			String message = mActivity.getString(R.string.dlg_confirm_use_internal_memory, spaceString);
			final NDWrapper<Boolean> flag = new NDWrapper<Boolean>(false);

			Activity a = mActivity;
			// For a child activity, the dialog is attached to its parent.
			if (mActivity.isChild()) {
				a = mActivity.getParent();
			}
			new AlertDialog.Builder(a).setCancelable(false).setMessage(message)
			.setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (mActivity.isFinishing() || flag.value) {
						return;
					}
					flag.value = true;
					dialog.cancel();
					GApp.sInstance.getUserSettings().setInternalStorageAvailable(true);
					authorized(newService);
					ok();
				}
			})
			.setNegativeButton(R.string.btn_no, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if (mActivity.isFinishing() || flag.value) {
						return;
					}
					flag.value = true;
					dialog.cancel();
					GApp.sInstance.getUserSettings().setInternalStorageAvailable(false);
					authorized(newService);
					ok();
				}
			}).show();
		} else {
			authorized(newService);
			ok();
		}
	}

	/**
	 * Starts an update only when the catalog exists, is empty and isn't already updating, so
	 * repeated authorizations don't start duplicate updates.
	 */
	private void startCatalogLoading(Service service) {
		CatalogBase catalog = Catalog.getCatalog(service);
		if (catalog != null && catalog.isEmpty() && !catalog.isUpdating()) {
			catalog.update();
		}
	}

	/**
	 * Carries either a result or an exception out of doInBackground. The exception constructor
	 * leaves the result null.
	 */
	public static class NDAsyncTaskResult<T> {
		private T mResult;
		private Exception mException;

		/**
		 * Rethrows the stored exception so callers handle background failures with an ordinary
		 * try/catch.
		 */
		public T getResult() throws Exception {
			if (mException != null) {
				throw mException;
			}
			return mResult;
		}

		public NDAsyncTaskResult(T result) {
			super();
			mResult = result;
		}

		public NDAsyncTaskResult(Exception e) {
			super();
			mException = e;
		}
	}

	public static interface OnAuthorization {
		public void onAuthorization(boolean newService);
	}

	/**
	 * Parsed get-service-info reply. authorization true means the server requires authorization
	 * and leads to onAuthorizationRedirect.
	 */
	private static class ServiceInfoResponse {
		public boolean authorization;
		public String mServiceName;
	}

	/**
	 * Set through setAuthorization. When it is null, success is reported to no one.
	 */
	private OnAuthorization mOnAuthorization;
}
