/*
 * Shows a screen-sized popup holding an optional title and a list of labelled items, placed at the
 * bottom of the anchor view's window. setItems binds the items to the list, a tap dismisses the
 * popup and passes the tapped item's id to the registered listener, and show displays it. The
 * popup takes focus and accepts touches outside its content.
 */
package com.evsanor.pressreader.android.view;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.evsanor.pressreader.android.R;

public class PopupListView extends PopupWindow {

    /**
     * The anchor; show places the popup against it and getView uses its context to inflate rows.
     */
    protected final View  mParent;
    private OnListItemClickListener mOnListItemClickListener;
    private IdString[] mItems;
    public final View mLayout;

    /**
     * Pairs an id with the label that is displayed; only the id reaches the listener.
     */
    public static class IdString {
        private String mId;
        private String mLabel;

        public IdString(String id, String label) {
            mId = id;
            mLabel = label;
        }

        public String getId() {
            return mId;
        }

        public void setId(String id) {
            this.mId = id;
        }

        public String getLabel() {
            return mLabel ;
        }

        public void setLabel(String label) {
            this.mLabel = label;
        }

    }

    public interface OnListItemClickListener {
        void onListItemClick(String id);
    }
    
    public PopupListView(View anchor) {
    	super(anchor);

        LayoutInflater layoutInflater = (LayoutInflater) anchor.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mLayout = layoutInflater.inflate(R.layout.popup_window, null);
        setContentView(mLayout);

        setOutsideTouchable(true);
        setTouchable(true);
        setFocusable(true);
        setBackgroundDrawable(new BitmapDrawable());

        Display display = ((WindowManager) anchor.getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // Sized to the whole default display, read once at construction.
        setWidth(display.getWidth());
        setHeight(display.getHeight());

        mParent = anchor;
    }

    public void setItems(IdString[] items) {
        mItems = items;

        ListView listView = (ListView) mLayout.findViewById(R.id.popup_list);

        // getView is overridden so rows show getLabel from mItems instead of the adapter's default
        // text; mItems is the same array handed to the adapter, so positions line up.
        ArrayAdapter<IdString> mAdapter = new ArrayAdapter<IdString>(mLayout.getContext(), android.R.layout.simple_list_item_1, items) {
            public View getView(int position, View convertView, ViewGroup parent) {
                // assign the view we are converting to a local variable
                View v = convertView;

                // first check to see if the view is null. if so, we have to inflate it.
                if (v == null) {
                    // A recycled row is reused as is; a new row is inflated only when none is
                    // offered.
                    LayoutInflater vi = (LayoutInflater) mParent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    v = vi.inflate(R.layout.popup_list_item, null);
                }

            	TextView txt = (TextView) v.findViewById(R.id.text);                
            	txt.setText(mItems[position].getLabel());
            			    
            	return v;
            }
        };

        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener (new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Taps act only while showing; the popup is dismissed first and then the id at
                // that position is reported.
                if (isShowing()) {
                    dismiss();
                    if(mOnListItemClickListener != null)
                        mOnListItemClickListener.onListItemClick(mItems[position].getId());
                }
            }
        });
    }

    public void setTitle(String title) {
        mLayout.findViewById(R.id.title_header).setVisibility(View.VISIBLE);
        TextView textView = (TextView) mLayout.findViewById(R.id.popup_title);
        textView.setText(title);
    }

    /**
     * GONE removes the header's space, and requestLayout lets the list take it up.
     */
    public void hideTitle() {
        mLayout.findViewById(R.id.title_header).setVisibility(View.GONE);
        mLayout.requestLayout();
    }

    public void setOnListItemClickListener(OnListItemClickListener mOnListItemClickListener) {
        this.mOnListItemClickListener = mOnListItemClickListener;
    }
    
    public void show() {
    	// Placed at the bottom of the window holding the anchor, with no offset.
    	showAtLocation(mParent, Gravity.BOTTOM, 0, 0);
    }
}
