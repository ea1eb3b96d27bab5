/*
 * Shows a logo above four option buttons. Subscribe opens the accounts page for an authorized user
 * and the authorization page otherwise, learn more opens registration, help opens a full-screen
 * web viewer without controls, and cancel closes the screen. Subscribe, learn more and cancel
 * finish this activity, while help leaves it underneath the viewer. initView sizes the logo and
 * buttons from the display and runs again on each configuration change, so the layout follows
 * rotation.
 */
package com.evsanor.pressreader.android;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.evsanor.pressreader.android.core.Service;

public class Instructions extends BaseActivity {

    private ImageView mLogo;
    private View mSubscribe;
    private View mLearnMore;
    private View mHelp;
    private View mCancel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.instructions);

        mLogo = (ImageView) findViewById(R.id.logo);
        mSubscribe = findViewById(R.id.instructions_subscribre);
        mLearnMore = findViewById(R.id.instructions_learn_more);
        mHelp = findViewById(R.id.instructions_help);
        mCancel = findViewById(R.id.instructions_cancel);

        mSubscribe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishing first means the instructions screen is not left beneath the page
                // opened next.
                finish();
                startActivity(Service.isUserAuthorized() ? GApp.sInstance.getPageController().getAccounts() : GApp.sInstance.getPageController().getAuthorization(true));
            }
        });
        mLearnMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                startActivity(GApp.sInstance.getPageController().getRegistration());
            }
        });
        mHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it = GApp.sInstance.getPageController().getWebViewer("http://kiosk.example/ayuda.html");
                it.putExtra("EXTRA_FULL_SCREEN", true);
                it.putExtra("EXTRA_NO_CONTROLS", true);
                startActivity(it);
            }
        });
        mCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        initView();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        initView();
    }

    private void initView() {
        Display display = getWindowManager().getDefaultDisplay();

        Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.instructions_logo);
        Matrix matrix = new Matrix();
        // The logo is capped at 70% of the shorter display side and is never enlarged. On a
        // 720x1280 display the cap is 504, so a 600px logo gets delta 0.84 and a 400px logo keeps
        // delta 1.0.
        final int maxPlacWidth = (int)(Math.min(display.getWidth(), display.getHeight()) * 0.7);
        int scaledLogoWidth = Math.min(bmp.getWidth(), maxPlacWidth);
        float delta = (float)scaledLogoWidth / (float)bmp.getWidth();
        matrix.setScale(delta, delta);
        // Scales the bitmap uniformly by delta.
        Bitmap scaledBmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, false);
        mLogo.setImageDrawable(new BitmapDrawable(scaledBmp));

        // Buttons are 80% of the scaled logo width, truncated: 504 gives 403. All four buttons
        // share one LayoutParams instance with fixed 30/8 margins.
        final int buttonsWidth = (int)(scaledLogoWidth * 0.8f);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(buttonsWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(30, 8, 30, 8);
        mSubscribe.setLayoutParams(lp);
        mLearnMore.setLayoutParams(lp);
        mHelp.setLayoutParams(lp);
        mCancel.setLayoutParams(lp);
    }
}
