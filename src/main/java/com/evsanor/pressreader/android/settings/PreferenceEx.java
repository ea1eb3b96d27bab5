/*
 * Provides a preference that can be built with a SettingsItem. Each time the row view is bound, it
 * enables or disables the row's standard title TextView according to the item's enabledTitle.
 * Without a SettingsItem it behaves as a plain preference.
 */
package com.evsanor.pressreader.android.settings;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

public class PreferenceEx extends Preference {
    private View view;
    private SettingsItem settingsItem;

    public PreferenceEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    public PreferenceEx(Context context, AttributeSet attrs, SettingsItem settingsItem) {
        super(context, attrs);
        
        this.settingsItem = settingsItem;        
        initView(view);
    }
    
    @Override
    protected void onBindView(View view) {
        super.onBindView(view);

        // The bound view is stored and the title state is reapplied on every bind, because the
        // list can rebind rows at any time.
        this.view = view;
        initView(view);        
    }
    
    private void initView(View view)
    {    	        
        if (view != null && settingsItem != null) {            
            // Depends on the row layout containing the standard android.R.id.title view.
            TextView textView = (TextView)view.findViewById(android.R.id.title);
            textView.setEnabled(settingsItem.enabledTitle);
        }
    }
}
