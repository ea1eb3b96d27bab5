/*
 * Holds one settings row: display text, enabled flags, position and an untyped tag, with both
 * strings starting empty.
 */
package com.evsanor.pressreader.android.settings;

public class SettingsItem 
{
    public String title = "";
    public String summarry = "";
    public boolean enabled = true;
    public boolean enabledTitle = true;
    public int position;
    public Object tag;
}
