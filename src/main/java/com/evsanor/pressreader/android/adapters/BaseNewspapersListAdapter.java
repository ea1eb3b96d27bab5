/*
 * Lets a newspapers list adapter report which layout resource its rows use.
 */
package com.evsanor.pressreader.android.adapters;

public interface BaseNewspapersListAdapter {
    int getListItemLayout();
}
