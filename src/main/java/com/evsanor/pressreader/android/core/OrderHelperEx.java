/*
 * Subclass of OrderHelper with no added behaviour; both constructors pass their arguments
 * unchanged to the matching superclass constructors.
 */
package com.evsanor.pressreader.android.core;

import android.app.Activity;

public class OrderHelperEx extends OrderHelper {

    public OrderHelperEx() {
        super();
    }

    public OrderHelperEx(Result mResult, Activity mActivity, OnOrderCompleteListener mOnOrderCompleteListener, OnAuthorizationListener mOnAuthorizationListener) {
        super(mResult, mActivity, mOnOrderCompleteListener, mOnAuthorizationListener);
    }
}
