/*
 * Adapts AccountsAdapterUtil to a ListView: the row count and row contents come from the util. The
 * util's listener is pointed at notifyDataSetChanged, so reloading its service list redraws the
 * rows. Each row view carries its SettingsItem tag and enabled state, and the click handler reads
 * both back from the view to pass to the util.
 */
package com.evsanor.pressreader.android.settings;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.R;

public class AccountsAdapter extends BaseAdapter {
    private final AccountsAdapterUtil accountsAdapterUtil;

    public AccountsAdapter(Activity activity){
        accountsAdapterUtil = createAccountsAdapterUtil(activity);
        // This replaces any listener the util had. The util's constructor has already run
        // updateAll, so that first load fires no callback.
        accountsAdapterUtil.listener = new AccountsAdapterUtil.Listener() {
            @Override
            public void onUpdateData() {
                notifyDataSetChanged();
            }
        };
    }

    protected AccountsAdapterUtil createAccountsAdapterUtil(Activity activity){
        return new AccountsAdapterUtil(activity);
    }

	@Override
	public int getCount() {
        return accountsAdapterUtil.getCount();
	}

	/**
	 * Items are not exposed by position; row data is produced by bindItem inside getView.
	 */
	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

    @Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;		
		if (v == null){
            // Inflated with the application instance's inflater; the parent only supplies layout
            // parameters and the view is not attached here.
            v = LayoutInflater.from(GApp.sInstance).inflate(R.layout.preference, parent, false);
        }
        SettingsItem settingsItem = accountsAdapterUtil.bindItem(position);

        TextView pref_title = (TextView)v.findViewById(R.id.pref_title);
        pref_title.setText(settingsItem.title);
        ((TextView)v.findViewById(R.id.pref_summary)).setText(settingsItem.summarry);
        // onListItemClick reads the enabled state and tag back from the view, so both are set on
        // every bind, including recycled views.
        v.setEnabled(settingsItem.enabled);
        v.setTag(settingsItem.tag);
        pref_title.setEnabled(settingsItem.enabledTitle);
        return v;
	}

    public void onListItemClick(ListView l, View v, int position, long id) {
        accountsAdapterUtil.onListItemClick(position, v.getTag(), v.isEnabled());
	}

}
