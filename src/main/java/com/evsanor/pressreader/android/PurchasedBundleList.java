/*
 * Lists the bundles the user has already purchased in the active service. loadBundles takes every
 * bundle of the service, beforeCatalogLoad shows a loading indicator in place of the list, and
 * afterCatalogLoad keeps only purchased bundles and shows them in an expandable list, or an
 * empty-state message when there are none.
 */
package com.evsanor.pressreader.android;

import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.evsanor.pressreader.android.adapters.BundleExpandableListAdapter;

import java.util.ArrayList;

public class PurchasedBundleList extends BaseBundleListActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.purchased_bundle_list);
    }

    @Override
    protected void loadBundles() {
        mBundlesToDisplay = com.evsanor.pressreader.android.core.catalog.Bundle.getBundles(mCurrentService.getId());
    }

    @Override
    protected void beforeCatalogLoad() {
        findViewById(R.id.purchased_bundle_categories_loading).setVisibility(View.VISIBLE);
        findViewById(R.id.purchased_bundle_list).setVisibility(View.GONE);
    }

    @Override
    protected void afterCatalogLoad() {
        ArrayList<com.evsanor.pressreader.android.core.catalog.Bundle> allPurchasedBundles =
                new ArrayList<com.evsanor.pressreader.android.core.catalog.Bundle>();
        // Unpurchased bundles are left out here, so loadBundles can keep returning every bundle of
        // the service.
        for (com.evsanor.pressreader.android.core.catalog.Bundle bundle : mBundlesToDisplay) {
            if (bundle.isPurchased()) {
                allPurchasedBundles.add(bundle);
            }
        }

        findViewById(R.id.purchased_bundle_categories_loading).setVisibility(View.GONE);
        ExpandableListView bundlesList = (ExpandableListView) findViewById(R.id.purchased_bundle_list);
        TextView emptyView = (TextView) findViewById(R.id.android_empty_subscriptions);
        // Exactly one of the list and the empty message is visible, and the loading indicator is
        // hidden in both cases.
        if (allPurchasedBundles.size() > 0) {
            emptyView.setVisibility(View.GONE);
            bundlesList.setVisibility(View.VISIBLE);
            bundlesList.setAdapter(new BundleExpandableListAdapter(
                    getApplicationContext(), allPurchasedBundles));
        } else {
            emptyView.setVisibility(View.VISIBLE);
            bundlesList.setVisibility(View.GONE);
        }
    }

}
