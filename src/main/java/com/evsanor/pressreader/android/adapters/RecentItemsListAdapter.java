/*
 * Builds a list adapter of recently ordered newspapers from order records, leaving out supplement
 * orders. The constructor passes the caller's lists to initRecents. initRecents sorts the records,
 * looks up each record's newspaper for the active service, and appends every match to two
 * index-aligned lists: one of newspapers and one of records. A second, filtered pair of aligned
 * lists backs getCount, getItem, getItemId and getView. The unfiltered pair stays reachable
 * through the two getters, and the static getOrderDateTimeString is also called from the
 * supplements adapter.
 */
package com.evsanor.pressreader.android.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.catalog.Newspaper;
import com.evsanor.pressreader.android.core.catalog.RecentItem;
import com.evsanor.pressreader.android.core.configuration.GlobalConfiguration;
import com.evsanor.pressreader.android.core.graphics.ImageLoaderManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class RecentItemsListAdapter extends BaseAdapter {
    
	/**
	 * Filtered pair: entry i here and entry i of mMainRecentNewspapersToShow describe the same
	 * order, so both lists must always be appended together.
	 */
	private final List<RecentItem> mMainRecentItemsToShow = new ArrayList<RecentItem>();
    private final List<Newspaper> mMainRecentNewspapersToShow = new ArrayList<Newspaper>();

    private final ImageLoaderManager mImageLoaderManager;
    private final Context mContext;

    /**
     * Sorted in place by initRecents, so the caller's list is reordered too; null or empty leaves
     * every list unchanged.
     */
    private List<RecentItem> mAllRecentItems=null;
    /**
     * Received from the caller and appended to, not copied, so the caller's lists grow as well;
     * index i here matches index i of mMainRecentItems.
     */
    private List<Newspaper> mMainRecentNewspapers = new ArrayList<Newspaper>();
    private List<RecentItem> mMainRecentItems = new ArrayList<RecentItem>();

    public RecentItemsListAdapter(Context context, final ImageLoaderManager imageLoaderManager, 
    		List<Newspaper> recentNewspapers, List<RecentItem> recentItems, List<RecentItem> allRecentItems) {
    	mAllRecentItems=allRecentItems;
    	mMainRecentNewspapers=recentNewspapers;
    	mMainRecentItems= recentItems;
        mImageLoaderManager = imageLoaderManager;
        mContext = context;
        // Must run after all fields are set, since it reads the three lists and fills the filtered
        // pair.
        initRecents();  	
    }

    /**
     * A record whose newspaper lookup returns null is dropped from all four lists.
     */
    private void initRecents() {
    	List<Newspaper> ignoreList = new ArrayList<Newspaper>();
    	if (mAllRecentItems!= null && mAllRecentItems.size() > 0) {
    		
    		// Starts as the current time and is overwritten only by a successful parse, so a
    		// record whose issue id fails to parse keeps the previous record's date, or the
    		// current time for the first record.
    		Date issueDate = new java.util.Date();
    	    SimpleDateFormat formatter = new SimpleDateFormat(
    	        "yyyyMMdd",
    	        Locale.US);
    		
    		// newest orders first
    		Collections.sort(mAllRecentItems, new Comparator<RecentItem>() {
    			public int compare(RecentItem r1, RecentItem r2) {
    				// Negating the comparison reverses the natural Date order.
    				return r1.getOrderDate().compareTo(r2.getOrderDate()) * (-1);
    			};
    		});
    		
            for (RecentItem ri : mAllRecentItems) {
               
                try {
                	// Characters 4 to 11 of the issue id, eight in all, are read as a yyyyMMdd
                	// date.
                	issueDate= formatter.parse(ri.getIssueId().substring(4, 12));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                
                // Lookup is by the active service id plus the record's CID.
                Newspaper np = Newspaper.getNewspaper(Service.getActive().getId(), ri.getCID());
                if (np != null) {
                	// Writes onto the Newspaper object returned by the lookup, so any other holder
                	// of that object sees the new date.
                	np.latestIssueDate=issueDate;
                	mMainRecentNewspapers.add(np);
                	mMainRecentItems.add(ri);
                	// supplements are not shown in the main list
                	if (!TextUtils.isEmpty(ri.getParentIssueId())) {
                        ignoreList.add(np);
                    }
                }
            }
    		
    		// ArrayList.contains compares with equals, so a record is left out whenever its
    		// newspaper equals one added for any supplement record. A non-supplement record for
    		// that same newspaper is left out too.
    		for( int i=0;mMainRecentNewspapers.size()>i;i++){
    			if (!ignoreList.contains(mMainRecentNewspapers.get(i))) {
    				mMainRecentNewspapersToShow.add(mMainRecentNewspapers.get(i));
                    mMainRecentItemsToShow.add(mMainRecentItems.get(i));
                }
    		}
        }
    }

    @Override
    public int getCount() {
        return  mMainRecentNewspapersToShow.size();
    }

    @Override
    public Newspaper getItem(int i) {
        return mMainRecentNewspapersToShow.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The id comes from the order record, not the newspaper.
        return mMainRecentItemsToShow.get(i).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Newspaper item = mMainRecentNewspapersToShow.get(position);

        View view = convertView;
        if (view == null) {
            // A recycled view is reused as is, so every field below is set or cleared on each
            // call.
            view = LayoutInflater.from(mContext).inflate(getListItemLayout(), parent, false);
        }
        
        view.setTag(item);
       
        // A layout without the supplements marker skips this step.
        View s=view.findViewById(R.id.item_contains_suplements);
        if (s != null) {
            if(mMainRecentItemsToShow.get(position).getOrderWithSupplements())
            {
                s.setVisibility(View.VISIBLE);
            }
            else 
            {
                s.setVisibility(View.GONE);
            } 
        }

        
        // The order time is shown only when the record's CID and the newspaper's Cid match
        // ignoring case; otherwise the text is cleared so a recycled row does not keep an old
        // time.
        if((mMainRecentItemsToShow.get(position)!=null)&&mMainRecentItemsToShow.get(position).getCID().equalsIgnoreCase(item.getCid())){
        	((TextView)view.findViewById(R.id.localstore_date)).setText(getOrderDateTimeString(mMainRecentItemsToShow.get(position).getOrderDate()));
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
     * Returns the unfiltered record list, supplements included, aligned with
     * getMainRecentNewspapers.
     */
    public List<RecentItem> getMainRecentItems() {
		return mMainRecentItems;
	}
    
	public List<Newspaper> getMainRecentNewspapers() {
		return mMainRecentNewspapers;
	}
	
	/**
	 * Produces "Ordered <date> \n at: <time> ", using a date pattern from a string resource and a
	 * 24-hour time, both in the default locale.
	 */
	public static String getOrderDateTimeString(Date dateTime) {
		SimpleDateFormat dateFormatter = new SimpleDateFormat(GApp.sInstance.getString(R.string.date_format_1), Locale.getDefault());
		SimpleDateFormat timeFormatter = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
		return String.format("Ordered %1$s \n at: %2$s ", dateFormatter.format(dateTime), timeFormatter.format(dateTime));
	}

    /**
     * getView inflates this for new rows: the grid item when GRID_VIEW_SUPPORT is set, otherwise
     * the list item.
     */
    public int getListItemLayout() {
        return GlobalConfiguration.GRID_VIEW_SUPPORT 
            ? R.layout.newspaper_grid_item 
            : R.layout.newspaper_list_item;
    }
}
