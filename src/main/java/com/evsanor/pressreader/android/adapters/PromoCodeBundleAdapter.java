/*
 * Shows promo-code bundle products as rows, filling each row's title, full price, discount and
 * adjusted price from the product at that position.
 */
package com.evsanor.pressreader.android.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.catalog.RegistrationPromoCodeProduct;

import java.util.ArrayList;

public class PromoCodeBundleAdapter extends ArrayAdapter {

	private ArrayList<RegistrationPromoCodeProduct> mProducts;
	private LayoutInflater mInflater;

	
	public PromoCodeBundleAdapter(ArrayList<RegistrationPromoCodeProduct> products) {
		// The same list goes to ArrayAdapter, so the base count follows mProducts. The application
		// context is used, so no caller context is needed.
		super(GApp.sInstance.getApplicationContext(), R.layout.promo_code_bundle_item, products);
		mProducts = products;
		mInflater = LayoutInflater.from(GApp.sInstance.getApplicationContext());
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		// Recycled rows are reused. Inflation happens only when there is nothing to reuse.
		if (view == null) {
			view = mInflater.inflate(R.layout.promo_code_bundle_item, parent, false);
		}
		
		TextView title = (TextView) view.findViewById(R.id.bundle_title);
		TextView totalPrice = (TextView) view.findViewById(R.id.bundle_total_price);
		TextView discount = (TextView) view.findViewById(R.id.bundle_discount);
		TextView adjustedPrice = (TextView) view.findViewById(R.id.bundle_adjusted_price);
		
		RegistrationPromoCodeProduct product = mProducts.get(position);
		// A null product leaves the reused row showing its earlier text.
		if(product != null) {
			title.setText(product.getTitle());
			totalPrice.setText(product.getFullPrice());
			discount.setText(product.getDiscount());
			adjustedPrice.setText(product.getAdjustedPrice());
		}
		
		return view;
	}
	

}
