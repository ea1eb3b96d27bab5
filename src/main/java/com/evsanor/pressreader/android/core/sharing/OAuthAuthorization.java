/*
 * Runs the sign-in flow for the sharing service fixed at construction and keeps the resulting
 * access token. dialog works on the app thread pool. For Facebook, Twitter and Evernote it gets an
 * authorization URL and opens a SharingDialog on the UI thread, while Instapaper asks for a login
 * and password and fetches the token at once. authorize wraps the caller's listener so that, when
 * the dialog completes, an AsyncTask exchanges the returned values for an access token before the
 * caller is told. The Evernote request token saved in dialog must exist before that exchange.
 */
package com.evsanor.pressreader.android.core.sharing;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.NetworkConnectionChecker;
import com.evsanor.pressreader.android.core.sharing.exceptions.InvalidCredentialsException;
import com.evsanor.pressreader.android.view.InstapaperCredentialsDialog;
import com.evsanor.pressreader.android.view.SharingDialog;

public class OAuthAuthorization {

	public static final String CANCEL_URI = "fbconnect://cancel";
	public static final String REDIRECT_URI = "fbconnect://success";

	/**
	 * These are written on background threads and read from other threads, hence volatile. The
	 * request token is set only for Evernote in dialog and is read back in authorize.
	 */
	private volatile BaseOAuthProvider.Token mServiceRequestToken = null;
	private volatile BaseOAuthProvider.Token mServiceAccessToken = null;
	private final Sharing.ShareService mTypetype;	
	
	/**
	 * Returns the configured id for mTypetype, or null for a service not listed.
	 */
	protected String getAppId() {
		switch( mTypetype ) {
		case Facebook:
				return GApp.sInstance.getAppConfiguration().getFacebookAppId();
			
		case Twitter:
				return GApp.sInstance.getAppConfiguration().getTweeterAppId();
			
		case Instapaper:
				return GApp.sInstance.getAppConfiguration().getInstapaperAppId();
			
		case Evernote:
				return GApp.sInstance.getAppConfiguration().getEvernoteAppId();
		}
		
		return null;
	}

	protected String getAppSecret() {
		switch( mTypetype ) {
		case Facebook:
				return GApp.sInstance.getAppConfiguration().getFacebookAppSecret();
			
		case Twitter:
				return GApp.sInstance.getAppConfiguration().getTweeterAppSecret();
				
		case Instapaper:
				return GApp.sInstance.getAppConfiguration().getInstapaperAppSecret();
			
		case Evernote:
			return GApp.sInstance.getAppConfiguration().getEvernoteAppSecret();
			
		}
		
		return null;
	}
	
	public OAuthAuthorization(Sharing.ShareService type) {
		mTypetype = type;
		
	}
	
	/**
	 * Null until an authorization has produced an access token.
	 */
	public String getAccessToken() {
		return mServiceAccessToken != null ? mServiceAccessToken.getToken() : null;
	}

	public String getAccessTokenSecret() {
		return mServiceAccessToken != null ? mServiceAccessToken.getSecret() : null;
	}

	/**
	 * Runs on the thread pool because building the Evernote URL does network I/O; every UI step is
	 * posted back to the activity.
	 */
	public void dialog(final Activity context, final OAuthAuthorization.OAuthListener listener) {

		Runnable runnable = new Runnable() {
			public void run() {

				String url = null;
				try {
					switch(mTypetype ) {
						case Facebook:
						{
							url = FacebookSharing.sInstance.getAuthorizationUrl(getAppId(), getAppSecret(), OAuthAuthorization.REDIRECT_URI);
							break;
						}
						case Twitter:
						{
							url = TwitterSharing.sInstance.getAuthorizationUrl(getAppId(), getAppSecret(), OAuthAuthorization.REDIRECT_URI);
							break;
						}
						case Instapaper:
						{
							try {
								context.runOnUiThread(new Runnable() {
									
									@Override
									public void run() {
										// Instapaper uses a login and password instead of a
										// browser page; the credential check runs on the pool.
										final InstapaperCredentialsDialog dialog = InstapaperCredentialsDialog.create(context);
										dialog.setListener(new InstapaperCredentialsDialog.DialogListener() {
											

											@Override
											public void onConfirm(final String login, final String password) {
												GApp.sInstance.getThreadPool().execute(new Runnable() {
													
													@Override
													public void run() {
														try {
															// The token is stored here, so authorize has no
															// exchange case for Instapaper and passes the null
															// values straight to the caller.
															mServiceAccessToken = InstapaperSharing.sInstance.getAuthToken(getAppId(), getAppSecret(), login, password);
															
															context.runOnUiThread(new Runnable() {
																
																@Override
																public void run() {
																	listener.onComplete(null);
																	dialog.dismiss();
																}
															});
														}
														catch (InvalidCredentialsException e) {
															context.runOnUiThread(new Runnable() {
																
																@Override
																public void run() {
																	// Wrong credentials keep the dialog open with an
																	// error and re-enable input; any other failure
																	// closes it.
																	dialog.setError(context.getString(R.string.error_evernote_auth_failed));													
																	dialog.unlock();
																}
															});
														}
														catch (Exception e) {
															context.runOnUiThread(new Runnable() {
																
																@Override
																public void run() {
																	dialog.dismiss();
																	listener.onError("Network error");
																}
															});
														}
													}
												});
											}
										});
										dialog.show();
									}
								});
								// The credentials dialog handles the rest of the flow
								return;
							}
							catch (Exception e) {
								// This onError runs on the pool thread, not the UI thread.
								listener.onError("Network error");
							}
							break;
						}
						case Evernote:
						{
							// The request token is kept so authorize can send it with the verifier
							// later.
							mServiceRequestToken = EvernoteSharing.sInstance.getRequestToken(getAppId(), getAppSecret());
							url = EvernoteSharing.sInstance.getAuthorizationUrl(mServiceRequestToken);
							break;
						}
					}
				}
				catch (Exception e) {
					e.printStackTrace();
				}
				
				// A null URL means building it threw or no branch matched the service; the error
				// is posted through the main looper.
				if (url == null) {
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						public void run() {
							listener.onError("Network error");
						}
					});
                     return;
                 }

				final String finalUrl = url;
				// A finishing activity ends the flow without any listener callback.
				if (context == null || context.isFinishing())
					return;
				
				context.runOnUiThread(new Runnable() {
					public void run() {
						// When offline, only a toast is shown and the listener is never called.
						if (NetworkConnectionChecker.isNetworkAvailable()) {
							new SharingDialog(context, finalUrl, listener).show();
						} else {
							Toast.makeText(context, context.getString(R.string.error_network_error), Toast.LENGTH_SHORT).show();
						}
					}
				});
			}
		};

		GApp.sInstance.getThreadPool().execute(runnable);
	}

	/**
	 * Wraps the caller's listener so that, once the dialog completes, the returned values are
	 * exchanged for an access token before the caller hears onComplete.
	 */
	public void authorize(final Activity activity, final OAuthAuthorization.OAuthListener dialogListener) {
		dialog(activity, new OAuthAuthorization.OAuthListener() {

			public void onComplete(final Bundle values) {	
				new AsyncTask<Void, Void, Throwable>() {

					@Override
					protected Throwable doInBackground(Void... params) {
						Throwable error = null;
				
						try {
							switch( mTypetype ) {
								case Facebook:
									// A missing "code" entry throws NullPointerException, which is
									// caught below and reported through onError with its message.
									mServiceAccessToken = FacebookSharing.sInstance.getAccessToken(getAppId(), getAppSecret(), OAuthAuthorization.REDIRECT_URI, values.get("code").toString());
									break;
								
								case Twitter:
									mServiceAccessToken = TwitterSharing.sInstance.getAccessToken(values.get("oauth_verifier").toString());
									break;
									
								case Evernote:
									mServiceAccessToken = EvernoteSharing.sInstance.getAccessToken(getAppId(), getAppSecret(), mServiceRequestToken, values.get("oauth_verifier").toString());
									break;
							}
						} catch (Throwable e) {
							error = e;
						}

						return error;
					}
					@Override
					protected void onPostExecute(Throwable result) {
						// Runs on the UI thread; anything the caller's listener throws is printed
						// and swallowed.
						try {
							if (result != null)
								dialogListener.onError(result.getMessage());
							else {
								dialogListener.onComplete(values);
							}
						} catch (Throwable e) {
							e.printStackTrace();
						}
					}
					
				}.execute( (Void)null );
			}

			public void onError(String error) {
				dialogListener.onError(error);
			}


			public void onCancel() {
				dialogListener.onCancel();
			}

		});
	}


	public static interface OAuthListener {
		public void onComplete(Bundle values);

		public void onError(String error);

		public void onCancel();
	}

}
