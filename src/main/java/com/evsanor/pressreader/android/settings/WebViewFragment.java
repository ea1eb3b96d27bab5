/*
 * Shows a web page inside a preference-screen fragment. onCreateView builds a WebViewerLayout and
 * sets its title and controls from the fragment arguments. It then calls loadPage, which chooses
 * between an external URL and a bundled resource.
 */
package com.evsanor.pressreader.android.settings;

import android.annotation.TargetApi;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.view.WebViewerLayout;

@TargetApi(11)
public class WebViewFragment extends PreferenceFragment {
	public static final String EXTRA_URL = "WEB_URL";
	public static final String EXTRA_TITLE_ID = "WEB_TITLE_ID";
	public static final String EXTRA_RESOURCE_ID = "WEB_RESOURCE_ID";
	public static final String EXTRA_NO_CONTROLS = "EXTRA_NO_CONTROLS";

	private WebViewerLayout view;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = new WebViewerLayout(this.getActivity(), null);

		Bundle bundle = getArguments();
		if(bundle != null) {
			String url = bundle.getString(EXTRA_URL);
			int attrId = bundle.getInt(EXTRA_TITLE_ID, 0);
			if(attrId != 0) {
				// The title resource is used as a format string with one argument: a fixed literal
				// for the EULA summary id, and the app name for any other id.
				String title = getString(attrId, attrId == R.string.pref_eula_summary ? "PressReader" : getString(R.string.app_name));
				
				if(title != null)
					view.setTitle(title);
			}
			
			// Controls stay visible unless the argument is explicitly true.
			view.setControlsVisibility( ! bundle.getBoolean(EXTRA_NO_CONTROLS, false));		
			
			// With no resource id argument, resId is 0, and it is used only when the URL is null
			// or empty.
			loadPage(url, bundle.getInt(EXTRA_RESOURCE_ID, 0));
		}

		return view;
	}

	private void loadPage(final String url, final int resId) {
		Handler handler = new Handler();
		// The Handler is created in onCreateView, so it is tied to that thread's looper. The page
		// load therefore runs on the UI thread about 500 ms after the view is returned.
		handler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				if(!TextUtils.isEmpty(url))
					view.loadExternalResource(url);
				else
					view.loadInternalResource(resId);			
			}
		}, 500);
	}

}
