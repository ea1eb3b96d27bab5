/*
 * Shows a map of Amazon items keyed by SKU as a list. The constructor copies the SKUs into a list,
 * so each position indexes that list and each row looks its item up in the map. Rows reuse a
 * passed convert view instead of inflating a new one.
 */
package com.evsanor.pressreader.android.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.amazon.inapp.purchasing.Item;
import com.evsanor.pressreader.android.R;

import java.util.ArrayList;
import java.util.Map;

/**
 * Lists the Amazon products of an item data response; each row's tag is the product's SKU.
 */
public class AmazonIapProductsAdapter extends BaseAdapter {
	private final Map<String, Item> mItems;
	private final ArrayList<String> mSkus;

	public AmazonIapProductsAdapter(Map<String, Item> items) {
		mItems = items;
		// The SKU order is the map's key iteration order at construction. Keys added to the map
		// later never show up, because the list is a copy.
		mSkus = new ArrayList<String>(items.keySet());
	}

	@Override
	public int getCount() {
		return mSkus.size();
	}

	@Override
	public Object getItem(int position) {
		return mItems.get(mSkus.get(position));
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView != null ? convertView
				: LayoutInflater.from(parent.getContext()).inflate(R.layout.amazon_product_item, parent, false);
		Item item = (Item) getItem(position);
		((TextView) view.findViewById(R.id.product_name)).setText(item.getTitle());
		((TextView) view.findViewById(R.id.product_price)).setText(item.getPrice());
		((TextView) view.findViewById(R.id.product_description)).setText(item.getDescription());
		// The tag is set on every call, so a recycled view never keeps the SKU of the row it
		// showed before.
		view.setTag(mSkus.get(position));
		return view;
	}
}
