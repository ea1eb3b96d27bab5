/*
 * Base class for checks tied to an Activity that report a positive or negative outcome through
 * callbacks. Callers set the optional callbacks with chaining setters, which return this, and then
 * call check. Subclasses implement check and call ok or cancel to notify whichever callback is
 * set. The message and the dialog-displayed callback are only stored here for subclasses to use.
 * onActivityResult and destroy are empty hooks for subclasses to override.
 */
package com.evsanor.pressreader.android.core;

import android.app.Activity;
import android.content.Intent;

public abstract class BaseChecker {
    
    protected final Activity mActivity;
    protected String mNegativeResultMessage;
    protected OnPositiveResult mOnPositiveResult;
    protected OnNegativeResult mOnNegativeResult;
    protected OnDialogDisplayed mOnDialogDisplayed;
    
    public BaseChecker(Activity activity) 
    {
        mActivity = activity;
    }
    
    public BaseChecker setPositiveResult(OnPositiveResult positiveResult) 
    {
        mOnPositiveResult = positiveResult;
        return this;
    }
    
    public BaseChecker setNegativeResult(OnNegativeResult negativeResult) 
    {
        mOnNegativeResult = negativeResult;
        return this;
    }
    
    public BaseChecker setNegativeResultMessage(String negativeResultMsg) 
    {
        mNegativeResultMessage = negativeResultMsg;
        return this;
    }
    
    public BaseChecker setOnDialogDisplayed(OnDialogDisplayed onDialogDisplayed) 
    {
        mOnDialogDisplayed = onDialogDisplayed;
        return this;
    }
    
    public interface OnPositiveResult {
        public void onPositiveResult();
    }
    
    public interface OnNegativeResult {
        public void onNegativeResult();
    }
    
    public interface OnDialogDisplayed {
        public void onDialogDisplayed();
    }
    
    public abstract void check();
    
    public void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
        
    }
    
    public void destroy() 
    {
        
    }
    
    protected void cancel() 
    {
        if (mOnNegativeResult != null) {
            mOnNegativeResult.onNegativeResult();
        }
    }
    
    protected void ok() 
    {
        if (mOnPositiveResult != null) {
            mOnPositiveResult.onPositiveResult();
        }
    }
}
