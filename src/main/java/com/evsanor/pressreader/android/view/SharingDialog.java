/*
 * Runs an authorization flow in a web view inside a full-screen dialog and reports the outcome to
 * the listener. URL loading is intercepted so the two special addresses end the dialog, while
 * every other address loads normally.
 */
package com.evsanor.pressreader.android.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evsanor.pressreader.android.core.sharing.OAuthAuthorization;

/**
 * Shows a sharing service's authorization page. The redirect to REDIRECT_URI completes with its
 * query values ("code" or "oauth_verifier"), CANCEL_URI or Back cancels, a load error fails.
 */
public class SharingDialog extends Dialog {

	public SharingDialog(Activity activity, String url, final OAuthAuthorization.OAuthListener listener) {
		super(activity, android.R.style.Theme_Translucent_NoTitleBar);
		// Both the cancel address and the Back key go through cancel, so onCancel reaches the
		// listener from this one place.
		setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				listener.onCancel();
			}
		});

		WebView webView = new WebView(activity);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (url.startsWith(OAuthAuthorization.CANCEL_URI)) {
					cancel();
				} else if (url.startsWith(OAuthAuthorization.REDIRECT_URI)) {
					Uri uri = Uri.parse(url);
					Bundle values = new Bundle();
					// Every query parameter is copied, so an error key makes the result an error
					// whatever else is present; a repeated name keeps its first value.
					for (String name : uri.getQueryParameterNames()) {
						values.putString(name, uri.getQueryParameter(name));
					}
					// The dialog is dismissed before the listener runs, and dismiss does not
					// trigger the cancel listener.
					dismiss();
					if (values.containsKey("error")) {
						listener.onError(values.getString("error"));
					} else {
						listener.onComplete(values);
					}
				} else {
					return false;
				}
				return true;
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				dismiss();
				listener.onError(description);
			}
		});
		setContentView(webView);
		webView.loadUrl(url);
	}
}
