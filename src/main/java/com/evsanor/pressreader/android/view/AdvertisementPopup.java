/*
 * Shows a timed advertisement as a popup window whose content is a web page. The constructor
 * stores the item and anchor, turns the item's alignment into a gravity, and posts the layout
 * setup to the anchor's UI queue. activate starts a Timer that later posts the show and dismiss
 * steps onto that same queue, so all window calls run on the UI thread. deactivate cancels that
 * timer. The anchor view is shared by the layout post, the show location and both timer tasks.
 */
package com.evsanor.pressreader.android.view;

import android.content.Context;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.PopupWindow;

import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.utils.UIUtils;
import com.evsanor.pressreader.android.model.advertisement.AdvertisementPopupItem;
import com.evsanor.pressreader.android.model.advertisement.AlignmentEnum;

import java.util.Timer;
import java.util.TimerTask;

public class AdvertisementPopup extends PopupWindow {
    private final String mTAG = "Advertisement Popup";
    private Context mContext;
    private WebView mWebView;
    private AdvertisementPopupItem mAdvertisement;
    private int mGravity;
    private View mAnchor;
    private Timer mTimer;

    public AdvertisementPopup(Context context, View anchor, AdvertisementPopupItem item) {
        super(context);
        mContext = context;
        mAdvertisement = item;
        mAnchor = anchor;
        try {
            // If parsing throws, the exception is only printed and mGravity keeps its default of
            // 0.
            mGravity = AlignmentEnum.parseGravity(item.getAlignment());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Initialize layout on the UI thread.
        mAnchor.post(new Runnable() {
            @Override
            public void run() {
                initLayout();
            }
        });
    }

    private void initLayout() {
        // Initialize layout
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.advertisement, null);
        setContentView(view);

        Pair<Integer, Integer> screenSize = UIUtils.getScreenSize();
        boolean isPortrait = UIUtils.getOrientation() == UIUtils.ORIENTATION_PORTRAIT;
        // Side placement decides which dimension the item's side length controls.
        boolean isSide = mAdvertisement.getAlignment() == AlignmentEnum.LEFT || mAdvertisement.getAlignment() == AlignmentEnum.RIGHT;

        // A side-aligned popup is side length wide and screenSize.second tall; otherwise it is
        // screenSize.first wide and side length tall. For example, RIGHT with side length 300 and
        // a screen pair of (1080, 1920) gives 300x1920.
        if (isPortrait) {
            setWidth(isSide ? mAdvertisement.getSideLength() : screenSize.first);
            setHeight(isSide ? screenSize.second : mAdvertisement.getSideLength());
        } else {
            setWidth(isSide ? mAdvertisement.getSideLength() : screenSize.first);
            setHeight(isSide ? screenSize.second : mAdvertisement.getSideLength());
        }

        mWebView = (WebView) view.findViewById(R.id.web_view);
        if (mWebView == null) {
            Log.w(mTAG, "Web view not found");
        } else {
            mWebView.setWebViewClient(new WebViewClient() {
                // Returning true after loading the URL here keeps followed links inside this same
                // WebView.
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    view.loadUrl(url);
                    return true;
                }
            });

            mWebView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Don't tap, scroll, or anything else, it just should be displayed
                    return true;
                }
            });

            // The page is picked from the orientation read once, when this layout is built.
            mWebView.loadUrl(isPortrait ? mAdvertisement.getPortraitUrl() : mAdvertisement.getLandscapeUrl());
        }
    }

    private void defineTimers() {
        final TimerTask mShowTimerTask = new TimerTask() {
            @Override
            public void run() {
                // A TimerTask runs on the Timer's background thread, so the window work is posted
                // back to the anchor's UI thread.
                mAnchor.post(new Runnable() {
                    @Override
                    public void run() {
                        setAnimationStyle(R.style.PopupAnimation);
                        show();
                    }
                });
            }
        };
        final TimerTask mDismissTimerTask = new TimerTask() {
            @Override
            public void run() {
                mAnchor.post(new Runnable() {
                    @Override
                    public void run() {
                        dismiss();
                    }
                });
            }
        };

        mTimer = new Timer();
        // Both delays are in milliseconds from this call. With an opening time of 2000 and a
        // duration of 5000, the popup appears after 2 s and is dismissed after 7 s.
        mTimer.schedule(mShowTimerTask, mAdvertisement.getTimeOpening());
        mTimer.schedule(mDismissTimerTask, mAdvertisement.getTimeOpening() + mAdvertisement.getDuration());
    }

    private void show() {
        // The offsets are zero, so placement comes only from mGravity within the anchor's window.
        showAtLocation(mAnchor, mGravity, 0, 0);
    }

    public void activate() {
        defineTimers();
    }

    public void deactivate() {
        if (mTimer != null) {
            // Cancelling discards every task that has not run yet; a task already running is not
            // interrupted.
            mTimer.cancel();
        }
    }
}
