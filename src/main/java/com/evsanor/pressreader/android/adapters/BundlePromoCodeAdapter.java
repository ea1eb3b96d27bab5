/*
 * Shows promo-code products as radio-selectable rows and remembers which one is chosen. getView
 * builds each row with the product's title, its adjusted price and up to three newspaper titles
 * looked up for the active service. It adds each row's radio button to a shared list, so a click
 * unchecks the other buttons. The getSelected methods read the product at the remembered position,
 * which starts at 0.
 */
package com.evsanor.pressreader.android.adapters;

import android.content.Context;
import android.graphics.Color;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.catalog.RegistrationPromoCodeProduct;

import java.util.ArrayList;
import java.util.Date;

public class BundlePromoCodeAdapter extends BaseAdapter {
    private ArrayList<RegistrationPromoCodeProduct> mProducts;
    private LayoutInflater mLayoutInflater;
    /**
     * Every radio button registered so far. Since getView inflates a fresh row on each call, this
     * list grows as rows are redrawn.
     */
    private ArrayList<RadioButton> mBundlesSelectors;
    /**
     * Starts at 0, so the first product counts as chosen before any click. With an empty product
     * list, the getSelected methods throw IndexOutOfBoundsException.
     */
    private int mSelectedItemPosition;

    public BundlePromoCodeAdapter(ArrayList<RegistrationPromoCodeProduct> products) {
        super();
        mProducts = products;
        mLayoutInflater = (LayoutInflater) GApp.sInstance.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mBundlesSelectors = new ArrayList<>();
        mSelectedItemPosition = 0;
    }

    @Override
    public int getCount() {
        return mProducts.size();
    }

    @Override
    public Object getItem(int i) {
        return mProducts.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    public RegistrationPromoCodeProduct getSelectedBundle() {
        return mProducts.get(mSelectedItemPosition);
    }

    public String getSelectedBundleId() {
        return mProducts.get(mSelectedItemPosition).getId();
    }

    /**
     * Each flexible cid of the chosen product is paired with a null date.
     */
    public ArrayList<Pair<String, Date>> getSelectedCids() {
        ArrayList<Pair<String, Date>> selectedCids = new ArrayList<>();
        RegistrationPromoCodeProduct product = mProducts.get(mSelectedItemPosition);
        for (String cid : product.getFlexibleCids()) {
            selectedCids.add(new Pair<>(cid, null));
        }
        return selectedCids;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // convertView is not reused; every call inflates a new row.
        View view = mLayoutInflater.inflate(R.layout.bundle_promo_code_item, parent, false);
        RegistrationPromoCodeProduct product = mProducts.get(position);
        TextView title = (TextView) view.findViewById(R.id.bundle_title);
        TextView price = (TextView) view.findViewById(R.id.bundle_price);
        ViewGroup infoArea = (ViewGroup) view.findViewById(R.id.promo_code_info);
        ArrayList<String> cids = product.getFlexibleCids();
        ArrayList<String> titles = GApp.sInstance.getNewspaperDbAdapter().getNewspaperTitles(Service.getActive().getId(), cids);
        infoArea.removeAllViews();

        int current = 0;
        int titlesCount = titles.size();

        for (String s : titles) {
            TextView cidText = new TextView(GApp.sInstance.getApplicationContext());
            cidText.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            cidText.setTextColor(Color.WHITE);
            // At most three titles are shown; the fourth entry reads "..." and the loop stops.
            // Example: five titles show three names and then "...", while exactly three titles are
            // all shown with no ellipsis.
            boolean endOfItems = titlesCount > 3 && current >= 3;
            cidText.setText(endOfItems ? "..." : s);
            infoArea.addView(cidText);
            if (endOfItems) {
                break;
            }
            current++;
        }
        infoArea.requestLayout();

        title.setText(product.getTitle());
        price.setText(product.getAdjustedPrice());
        RadioButton selection = (RadioButton) view.findViewById(R.id.promo_code_selection);

        // Only a button not seen before is registered and given its initial checked state from
        // mSelectedItemPosition.
        if (!mBundlesSelectors.contains(selection)) {
            mBundlesSelectors.add(selection);
            if (position == mSelectedItemPosition) {
                selection.setChecked(true);
            }
        }
        selection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears every registered button before checking the clicked one, giving single
                // selection across rows.
                mSelectedItemPosition = position;
                for (RadioButton radioButton : mBundlesSelectors) {
                    radioButton.setChecked(false);
                    radioButton.invalidate();
                }
                ((RadioButton) v).setChecked(true);
                v.invalidate();
            }
        });

        return view;
    }
}
