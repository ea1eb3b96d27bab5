/*
 * Lists one parent issue followed by its supplement issues, taken from aligned lists of newspapers
 * and order records where index i of one matches index i of the other. initRecents copies out the
 * newspapers whose record names the given parent issue id. getItem serves the parent at position
 * 0, found by matching the records' own issue ids, and the supplements from position 1 on. getView
 * builds on getItem and maps each newspaper back to its order record to show the order time.
 */
package com.evsanor.pressreader.android.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.catalog.Newspaper;
import com.evsanor.pressreader.android.core.catalog.RecentItem;
import com.evsanor.pressreader.android.core.configuration.GlobalConfiguration;
import com.evsanor.pressreader.android.core.graphics.ImageLoaderManager;

import java.util.ArrayList;
import java.util.List;

public class RecentSupplementsItemsListAdapter extends BaseAdapter {
    private final List<Newspaper> mRecentSupplementsNewspapersToShow = new ArrayList<Newspaper>();

    private final ImageLoaderManager mImageLoaderManager;
    private final Context mContext;

    /**
     * Kept by reference and only read here; must stay index-aligned with mMainRecentItems.
     */
    private final List<Newspaper> mMainRecentNewspapers;
    private final List<RecentItem> mMainRecentItems;
    private final String mParentIssueId;
    
    public RecentSupplementsItemsListAdapter(Context context, final ImageLoaderManager imageLoaderManager, 
    		List<Newspaper> recentNewspapers, List<RecentItem> recentItems, String parentIssueId) {
        mImageLoaderManager = imageLoaderManager;
        mContext = context;
        mMainRecentNewspapers=recentNewspapers;
        mMainRecentItems= recentItems;
        mParentIssueId= parentIssueId;
        initRecents();  	
    }

    /**
     * Entry i of the newspapers list is taken whenever record i's parent issue id equals
     * mParentIssueId, and records with a null parent id are skipped. If either list is null or
     * empty, the supplement list stays empty.
     */
    private void initRecents() {

    	if (mMainRecentNewspapers!= null && mMainRecentNewspapers.size() > 0 && mMainRecentItems!= null && mMainRecentItems.size()>0) {
            for( int i=0;mMainRecentItems.size()>i;i++){
            	RecentItem ri=mMainRecentItems.get(i);
            	if(ri.getParentIssueId()!=null &&ri.getParentIssueId().equals(mParentIssueId))
            		mRecentSupplementsNewspapersToShow.add(mMainRecentNewspapers.get(i));
    		}
        }
    }

    @Override
    public int getCount() {
        // the parent issue comes first, followed by its supplements
        return  mRecentSupplementsNewspapersToShow.size()+1;
    }

    @Override
    public Newspaper getItem(int i) {
    	// Scans the records in order and returns the newspaper of the first one whose own issue id
    	// equals mParentIssueId.
    	if(i==0){
    		for( int k=0;mMainRecentItems.size()>k;k++){
            	RecentItem ri=mMainRecentItems.get(k);
            	if(ri.getIssueId().equals(mParentIssueId))
            		return mMainRecentNewspapers.get(k);
    		}
           
    	}
    		
        // Supplement positions are shifted by one because position 0 is the parent.
        return mRecentSupplementsNewspapersToShow.get(i-1);
    }

    @Override
    public long getItemId(int i) {
        // Every position reports id 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Newspaper item = getItem(position);

        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(mContext).inflate(getListItemLayout(), parent, false);
        }
        view.setTag(item);
        
        if(position==0){
        	view.setBackgroundColor(Color.DKGRAY);
        }
        
        
        // indexOf returns the first newspaper equal to item, so when several records share a
        // newspaper, the earliest record in the list supplies the order time.
        final RecentItem recentItem = mMainRecentItems.get(mMainRecentNewspapers.indexOf(item));
        
        // As in the main list, the order time shows only when the record's CID and the newspaper's
        // Cid match ignoring case, and is cleared otherwise.
        if((recentItem!=null)&&recentItem.getCID().equalsIgnoreCase(item.getCid())){
        	((TextView)view.findViewById(R.id.localstore_date)).setText(RecentItemsListAdapter.getOrderDateTimeString(recentItem.getOrderDate()));
        }else{
        	((TextView) view.findViewById(R.id.localstore_date)).setText("");
        }

        ((TextView) view.findViewById(R.id.localstore_other)).setText(item.getLanguage().getName());
        ((TextView) view.findViewById(R.id.localstore_title)).setText(item.getTitle());
        
        if (item.getEnableSmart()) 
            view.findViewById(R.id.localstore_smart).setVisibility(View.VISIBLE);
        else 
            view.findViewById(R.id.localstore_smart).setVisibility(View.GONE);
        
        mImageLoaderManager.loadThumbnail((ImageView) view.findViewById(R.id.localstore_thumbnail), item);
       
        return view;
    }
    
	
    /**
     * Same choice as the main recent list: grid item layout under GRID_VIEW_SUPPORT, list item
     * layout otherwise.
     */
    public int getListItemLayout() {
        return GlobalConfiguration.GRID_VIEW_SUPPORT 
            ? R.layout.newspaper_grid_item 
            : R.layout.newspaper_list_item;
    }
}
