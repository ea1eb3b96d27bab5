/*
 * Holds screen-dependent sizes in static fields that other code reads directly. The static
 * initializer runs init with GApp.sInstance on first access, setting density, screen bucket, grid
 * support and thumbnail and preview widths. reloadDimensions later reads optional order-thumbnail
 * sizes from string resources and falls back to PRELOAD_THUMBNAIL_WIDTH, so it relies on init
 * having run first.
 */
package com.evsanor.pressreader.android.core.configuration;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.se.BaseSE;

public class GlobalConfiguration 
{
	public static int THUMBNAIL_WIDTH = 120;
	public static int PRELOAD_THUMBNAIL_WIDTH = 240;
	public static int ORDER_THUMBNAIL_WIDTH;
	public static int ORDER_THUMBNAIL_HEIGHT;
	public static boolean sExplicitThumbnailSize;
	public static int PAGE_PREVIEW_WIDTH = 180;
	
	public static float DPI = 1;
	
	public static int SCREEN_SIZE;
	public static int MIN_SIZE;
	
	public static boolean GRID_VIEW_SUPPORT = false;
	
	static
	{
		init(GApp.sInstance);
	}
	
	private GlobalConfiguration()
	{}
	
	public static void init(Context context)
	{
		int screenLayout = context.getResources().getConfiguration().screenLayout;
		Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		
		DPI = metrics.density;
				
		// Buckets outside small to xlarge, such as undefined, match no branch and keep the
		// previous widths and grid flag.
		SCREEN_SIZE = (screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK);
		if (SCREEN_SIZE == Configuration.SCREENLAYOUT_SIZE_XLARGE)
		{
			GRID_VIEW_SUPPORT = true;
			THUMBNAIL_WIDTH = 180;
			if (metrics.densityDpi > DisplayMetrics.DENSITY_DEFAULT)
			{
				THUMBNAIL_WIDTH = 290;
			}
			PAGE_PREVIEW_WIDTH = 800;
			PRELOAD_THUMBNAIL_WIDTH = 600;
		}
		else if (SCREEN_SIZE == Configuration.SCREENLAYOUT_SIZE_LARGE)
		{
			GRID_VIEW_SUPPORT = true;
			THUMBNAIL_WIDTH = 180;
			PAGE_PREVIEW_WIDTH = 600;
			PRELOAD_THUMBNAIL_WIDTH = 480;
			
			// A high-density large screen before Honeycomb loses grid view and keeps width 180;
			// otherwise a density above 160 dpi raises it to 290.
			if (metrics.densityDpi == DisplayMetrics.DENSITY_HIGH && Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
			{
				GRID_VIEW_SUPPORT = false;
			}
			else if (metrics.densityDpi > DisplayMetrics.DENSITY_DEFAULT)
			{
				THUMBNAIL_WIDTH = 290;
			}
		}
		else if (SCREEN_SIZE == Configuration.SCREENLAYOUT_SIZE_NORMAL)
		{
			GRID_VIEW_SUPPORT = false;
			THUMBNAIL_WIDTH = 120;
			PAGE_PREVIEW_WIDTH = 480;
			PRELOAD_THUMBNAIL_WIDTH = 320;
	
		}
		else if (SCREEN_SIZE == Configuration.SCREENLAYOUT_SIZE_SMALL)
		{
			GRID_VIEW_SUPPORT = false;
			THUMBNAIL_WIDTH = 120;				
			PAGE_PREVIEW_WIDTH = 320;
			PRELOAD_THUMBNAIL_WIDTH = 240;
		}

	}
	public static void reloadDimensions()
	{
    	// A zero id means no such resource, so the width keeps its previous value, 0 until first
    	// set.
    	int dimenID = BaseSE.getResourceId("string", "order_thumbnail_width");
    	
    	DisplayMetrics dm = GApp.sInstance.getResources().getDisplayMetrics();
    	
    	if (dimenID != 0)
    	{
    		try
    		{
    			// The product with density is truncated to an int. At density 1.5 a configured
    			// width of 100 yields 150, and at 2.0 it yields 200.
    			ORDER_THUMBNAIL_WIDTH = (int)(dm.density * 
    					Integer.parseInt(GApp.sInstance.getString(dimenID)));
    		}
    		catch (Resources.NotFoundException ex)
    		{
    			ORDER_THUMBNAIL_WIDTH = PRELOAD_THUMBNAIL_WIDTH;	
    		}
    	}
    	
    	dimenID = BaseSE.getResourceId("string", "order_thumbnail_height");
    	
    	if (dimenID != 0)
    	{
    		try
    		{
    			ORDER_THUMBNAIL_HEIGHT = (int)(dm.density 
    					* Integer.parseInt(GApp.sInstance.getString(dimenID)));
    			// Set only when a height is parsed; a missing resource leaves both the height and
    			// this flag unchanged.
    			sExplicitThumbnailSize = true;
    		}
    		catch (Resources.NotFoundException ex)
    		{
    		}
    	}
	}

}
