/*
 * Hosts two tabs, the bundle list and the promo code screen, whose intents come from the page
 * controller with the registration flag read from this activity's intent. The selected newspaper
 * cid and issue date extras are copied onto both tab intents, so the two screens start from the
 * same filter.
 */
package com.evsanor.pressreader.android;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.TabHost;
import android.widget.TextView;

public class BundlePromoList extends BaseTabActivity 
{

  public static final String EXTRA_IS_REGISTRATION = "is_registration";

  @Override
  protected void onCreate(Bundle savedInstanceState) 
  {
    super.onCreate(savedInstanceState);
    setTitle(R.string.pref_subscriptions);
    setContentView(R.layout.bundle_promo_list);
    LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    // Defaults to false when there is no intent or no flag.
    boolean isRegistration = (getIntent() != null && getIntent().getBooleanExtra(EXTRA_IS_REGISTRATION, false));
    TabHost host = getTabHost();
    
    //first tab
    TextView bundleList = (TextView) inflater.inflate(R.layout.tab_indicator_button, null);
    bundleList.setText(getString(R.string.pref_subscriptions));
    bundleList.setBackgroundResource(R.drawable.bg_tab_indicator_button);
    // Each tab gets its own inflated indicator view with a shared background drawable, and tabs
    // are identified by the tags bundle_list and promo.
    host.addTab(host.newTabSpec("bundle_list")
        .setIndicator(bundleList)
        .setContent(provideIntentWithExtras(GApp.sInstance.getPageController().getBundleList(isRegistration))));
    
    //second tab
    TextView promo = (TextView) inflater.inflate(R.layout.tab_indicator_button, null);
    promo.setText(getString(R.string.bundle_promo_codes));
    promo.setBackgroundResource(R.drawable.bg_tab_indicator_button);
    host.addTab(host.newTabSpec("promo")
        .setIndicator(promo)
        .setContent(provideIntentWithExtras(GApp.sInstance.getPageController().getBundlePromoCodeActivity(isRegistration))));
  }
  
  /**
   * Copies only extras that are present, so a missing cid or date stays absent in the tab. The -1
   * default is never used because hasExtra is checked first.
   */
  private Intent provideIntentWithExtras(Intent intent) {
    if (getIntent().hasExtra(BundleList.EXTRA_SELECTED_NEWSPAPER_CID)) {
      intent.putExtra(BundleList.EXTRA_SELECTED_NEWSPAPER_CID, getIntent().getStringExtra(BundleList.EXTRA_SELECTED_NEWSPAPER_CID));
    }
    if (getIntent().hasExtra(BundleList.EXTRA_SELECTED_ISSUE_DATE)) {
      intent.putExtra(BundleList.EXTRA_SELECTED_ISSUE_DATE, getIntent().getLongExtra(BundleList.EXTRA_SELECTED_ISSUE_DATE, -1));
    }
      
    return intent;
  }
  
}
