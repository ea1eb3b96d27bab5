/*
 * Fills the activity with a latest-news RSS view. A handler passed to that view starts the RSS
 * description page when it receives message code 1, and ignores any other message code.
 */
package com.evsanor.pressreader.android;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;

import com.evsanor.pressreader.android.view.rss.RssLatestNewsView;

public class LatestNews extends BaseActivity {

    private RssLatestNewsView mRssView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mRssView = new RssLatestNewsView(this, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                switch (msg.what) {
                    // a news item was selected; msg.obj holds its identifier
                    case 1: {
                        String res = (String) msg.obj;
                        startActivity(GApp.sInstance.getPageController().getRssDescription(res));
                        break;
                    }
                }
            }
        });

        // On API 11 and above the view is given a software layer, so it is drawn without hardware
        // acceleration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            mRssView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        // The RSS view is the whole content and fills the window in both directions.
        setContentView(mRssView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }
}
