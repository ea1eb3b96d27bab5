/*
 * Lazily creates one shared Handler; because Handler() binds to the calling thread's Looper, the
 * first caller of init or getHandler decides which thread it serves.
 */
package com.evsanor.pressreader.android.core;

import android.os.Handler;

public final class HandlerHolder {
    private static Handler mHandler;

    private HandlerHolder() {
    }

    public static void init() {
        if (mHandler == null)
            mHandler = new Handler();
    }

    public static Handler getHandler() {
        init();
        return mHandler;
    }
}
