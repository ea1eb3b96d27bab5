/*
 * Shows an array of province names as dropdown rows. getCount and getItem read the array instead
 * of ArrayAdapter's own list, which is left empty.
 */
package com.evsanor.pressreader.android.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.R;

public class ProvinciesAdapter extends ArrayAdapter {

    private String[] mProvincies;

    public ProvinciesAdapter(Context context, int textViewResourceId, String[] provincies) {
        // No objects are passed to the base class, so the overrides below are the only source of
        // rows.
        super(context, textViewResourceId);
        mProvincies = provincies;
    }

    /**
     * Replaces the array without calling notifyDataSetChanged, so shown rows update only when the
     * adapter is notified.
     */
    public void setProvincies(String[] provincies) {
        mProvincies = provincies;
    }

    @Override
    public int getCount() {
        return mProvincies.length;
    }

    @Override
    public Object getItem(int position) {
        return mProvincies[position];
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            // Inflates with the application context rather than the context given to the
            // constructor.
            view = LayoutInflater.from(GApp.sInstance.getApplicationContext()).inflate(R.layout.province_dropdown_item, parent, false);
        }

        TextView textView = (TextView) view.findViewById(R.id.province_dropdown_item);
        textView.setText((String) getItem(position));

        return view;
    }

}
