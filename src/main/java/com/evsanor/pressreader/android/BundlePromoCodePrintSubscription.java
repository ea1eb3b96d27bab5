/*
 * Adds a print subscriber key check to the promo code screen. It supplies its own layout with a
 * key field and validate button, and GetPrintSubscriberInfoTask sends the trimmed key to the
 * server in the background. The task keeps any exception in a field, so onPostExecute can send
 * handler messages 11 and 12 for the two known key exceptions. Other failures and a negative
 * answer show an error, and a positive result goes to mHandler as message 14.
 */
package com.evsanor.pressreader.android;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.util.Pair;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.evsanor.pressreader.android.core.PRRequests;
import com.evsanor.pressreader.android.exceptions.AlreadyUsedPrintSubscriptionKeyException;
import com.evsanor.pressreader.android.exceptions.NotValidPrintSubscriptionKeyException;
import com.evsanor.pressreader.android.model.PrintKeyValidationEnum;

public class BundlePromoCodePrintSubscription extends BundlePromoCode 
{

  private Button mValidateCodeButton;
  private EditText mPrintSubscriberValidationCode;

  private GetPrintSubscriberInfoTask mGetPrintSubscriberInfoTask;
  
  @Override
  protected void onCreate(Bundle savedInstanceState) 
  {
    // The superclass inflates this class's layout, so that layout must also hold every view the
    // promo code screen looks up.
    super.onCreate(savedInstanceState);
    
    setTitle(R.string.pref_subscriptions);
    
    mValidateCodeButton = (Button)findViewById(R.id.print_subscription_code_validate);
    mPrintSubscriberValidationCode = (EditText)findViewById(R.id.print_sunscription_code);
    
    mValidateCodeButton.setOnClickListener(new View.OnClickListener() 
    {      
      @Override
      public void onClick(View v) 
      {
        // A new task is made per click, since each AsyncTask runs once.
        mGetPrintSubscriberInfoTask = new GetPrintSubscriberInfoTask();
        mGetPrintSubscriberInfoTask.execute();
      }
    });
  }
  
  @Override
  protected int getLayout() {
    return R.layout.bundle_promo_code_print_subscriptions;
  }

  private class GetPrintSubscriberInfoTask extends AsyncTask<Void, Void, Pair<Boolean, PrintKeyValidationEnum>>
  {
    private Exception mException;
    private String mPrintSubscriberCode;
    
    @Override
    protected void onPreExecute() 
    {
      initProgressDialog();
    }
    
    @Override
    protected Pair<Boolean, PrintKeyValidationEnum> doInBackground(Void... params) {
      // Stays null when the request throws. onPostExecute checks the exception first, so a null
      // result is read only when no exception was thrown.
      Pair<Boolean, PrintKeyValidationEnum> result = null;
      
      mPrintSubscriberCode = mPrintSubscriberValidationCode.getText().toString().trim();
      try {
        result = PRRequests.validatePrintSubscriberKey(mPrintSubscriberCode, "");
      } catch (Exception e) {
        mException = e;
      }
      
      return result;
    }
    
    @Override
    protected void onPostExecute(Pair<Boolean, PrintKeyValidationEnum> result) {
      // Results that arrive while the activity is finishing are ignored.
      if (isFinishing()) return;
      dismissProgressDialog();
      if (mException != null) {
        if (mException instanceof NotValidPrintSubscriptionKeyException) {
          mHandler.sendEmptyMessage(11);
        } else if (mException instanceof AlreadyUsedPrintSubscriptionKeyException) {
          mHandler.sendEmptyMessage(12);
        } else {
          showAlertDialog(getString(R.string.print_key_not_valid));
          // The trace is printed only for exceptions that are not one of the two known key
          // exceptions.
          mException.printStackTrace();
        }
      } else {
        // A false first value means the key was rejected without an exception.
        if (!result.first) {
          showAlertDialog(getString(R.string.print_key_not_valid));
        } else {
          Message msg = mHandler.obtainMessage(14);
          // The whole pair, including the validation enum, goes to the handler.
          msg.obj = result; 
          mHandler.sendMessage(msg);
        }
      }
    }
  }
  
}
