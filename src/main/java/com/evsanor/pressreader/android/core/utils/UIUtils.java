/*
 * Static display, WebView and resource helpers that reach the system through the application
 * instance in GApp.sInstance, so that instance must exist before any of them is called.
 * getOrientation judges orientation from the current width and height, while getScreenOrientation
 * maps only the display rotation, so the two answers come from different data.
 */
package com.evsanor.pressreader.android.core.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.util.Pair;
import android.view.Display;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.evsanor.pressreader.android.GApp;

public class UIUtils {

    public static final int ORIENTATION_PORTRAIT = 0;

    public static final int ORIENTATION_LANDSCAPE = 1;
    

    
    @SuppressLint("NewApi")
    public static boolean isTouchOutsideDialog(Window dialogWindow, MotionEvent ev) {
        Rect r = new Rect();
        dialogWindow.getDecorView().getHitRect(r);
        // Only a press that starts outside the decor view's hit rectangle counts; a move or
        // release outside it returns false.
        return !r.contains((int)ev.getX(), (int)ev.getY()) &&
                ev.getAction() == MotionEvent.ACTION_DOWN;
    }

    
    @SuppressLint("NewApi")
    public static Pair<Integer, Integer> getScreenSize() {
        WindowManager wm = (WindowManager) GApp.sInstance.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        // Where Display.getSize is absent, the call throws NoSuchMethodError and the older width
        // and height getters fill the point instead.
        try {
            display.getSize(size);
        }
        catch (NoSuchMethodError e) {
            size.x = display.getWidth();
            size.y = display.getHeight();
        }
            
        return new Pair<Integer, Integer>(size.x, size.y);
    }
    
    @SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
    public static void initWebViewBar(WebView webView) {
        // A null view is ignored without error.
        if (webView != null) {            
            webView.setVisibility(View.VISIBLE);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setSupportZoom(false);
            // Pages are fetched afresh each time rather than served from the cache.
            webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            webView.setVerticalScrollBarEnabled(false);
            webView.setHorizontalScrollBarEnabled(false);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {
            	webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }
        }
    }
    
    public static int getOrientation() {
        Pair<Integer, Integer> screenSize = UIUtils.getScreenSize();
        // For example, 1280 by 800 gives landscape, while a square 800 by 800 gives portrait
        // because the comparison is strict.
        return screenSize.first > screenSize.second ? UIUtils.ORIENTATION_LANDSCAPE : UIUtils.ORIENTATION_PORTRAIT;
    }
    
    @SuppressLint("NewApi")
    public static int getScreenOrientation(){
        int rotation = ((WindowManager) GApp.sInstance.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
        switch(rotation) { 
            case Surface.ROTATION_0: 
            case Surface.ROTATION_180: 
                return ORIENTATION_PORTRAIT;
            case Surface.ROTATION_90: 
            case Surface.ROTATION_270: 
                return ORIENTATION_LANDSCAPE; 
            // An unrecognised rotation value falls back to portrait.
            default: 
                return ORIENTATION_PORTRAIT; 
        }    
    }
    
    public static int getResourcesId(String type, String name) {
        // Looks up a resource in the app's own package, such as type "drawable" and name "icon";
        // the result is 0 when no such resource exists.
        return  GApp.sInstance.getResources().getIdentifier(name, type, GApp.sInstance.getPackageName());        
    }
    
}
