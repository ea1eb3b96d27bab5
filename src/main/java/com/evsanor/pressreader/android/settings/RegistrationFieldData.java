/*
 * Describes one field of a registration form. It holds the widget id, the XML entry name and value
 * sent for the field, the required flag with its error code, a forced value and the id of a field
 * it depends on. readFieldValue turns the field's widget into a string according to its widget
 * type. The entry value can be preset by the constructor's forceSet argument or set later. A
 * one-way flag records initialisation.
 */
package com.evsanor.pressreader.android.settings;

import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;

import com.evsanor.pressreader.android.R;

public class RegistrationFieldData {
    private int mId;
    /**
     * Used only by isPaymentField, which checks for the substring "payment".
     */
    private String mLayoutIdString;
    private int mErrorCode;
    private boolean mNotEmpty;
    private String mXmlEntryName;
    private String mXmlEntryValue;
    private boolean mIsForceSet;
    private int mDependsOnId;
    private boolean mIsInitialized;

    public RegistrationFieldData(int id, String layoutIdString, int errorCode, boolean notEmpty, String xmlEntryName, String forceSet, int dependsOnId) {
        mId = id;
        mLayoutIdString = layoutIdString;
        mErrorCode = errorCode;
        mNotEmpty = notEmpty;
        mXmlEntryName = xmlEntryName;
        // With a null forceSet, the value stays null and isForceSet returns false.
        if (forceSet != null) {
            mXmlEntryValue = forceSet;
            mIsForceSet = true;
        }
        mDependsOnId = dependsOnId;
        
        // A required field should carry a non-zero error code. A missing code is only logged and
        // does not stop construction.
        if (notEmpty && errorCode == 0) {
            Log.e("RegistrationFieldData", "Unknown error code for " + xmlEntryName);
        }
    }

    public int getId() {
        return mId;
    }

    public boolean isPaymentField() {
        return mLayoutIdString.contains("payment");
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public boolean isNotEmpty() {
        return mNotEmpty;
    }

    public String getXmlEntryName() {
        return mXmlEntryName;
    }

    /**
     * Returns null when the view is missing, is an unhandled type, is the password confirmation
     * field, or is a radio group with no option selected.
     */
    public String readFieldValue(View view) {
        String value = null;
        
        // The lookup is relative to the given view. A missing widget fails every instanceof check,
        // so the result is null.
        View v = view.findViewById(mId);
        if (v instanceof EditText) {
            if (mId == R.id.user_confrim_pwd) {
                // Do not use confirmation password
            } else {
                value = ((EditText) v).getText().toString();
            }
        } else if (v instanceof Spinner) {
            if (mId == R.id.payment_credit_card_country) {
                // Produces "label;ISO", taking the ISO code from R.array.country_iso at the same
                // position, so the spinner and that array must be in the same order.
                value = ((Spinner)v).getSelectedItem() + ";" + view.getResources().getStringArray(R.array.country_iso)[((Spinner)v).getSelectedItemPosition()];
            } else if (mId == R.id.payment_credit_card_expire_month) {
                // Stores the selected item id plus one, so id 0 gives "1".
                value = String.valueOf((int) ((Spinner)v).getSelectedItemId() + 1);
            } else {
                value = ((Spinner)v).getSelectedItem().toString();
            }
        } else if (v instanceof CheckBox) {
            value = ((CheckBox) v).isChecked() ? "1" : "0";
        } else if (v instanceof RadioGroup) {
            RadioGroup gr = (RadioGroup) v;
            // With nothing checked, the id is -1 and no view is found, so the value is null.
            // Otherwise the button's tag is the value.
            View checked = view.findViewById(gr.getCheckedRadioButtonId());
            value = checked != null ? (String) checked.getTag() : null;
        } else if (v instanceof DatePicker) {
            DatePicker dp = (DatePicker) v;
            // The month comes back 0-based and is shifted by one, with no zero padding: year Y,
            // month index 0, day 9 gives "Y-1-9".
            value = String.format("%s-%s-%s", dp.getYear(), dp.getMonth() + 1, dp.getDayOfMonth());
        }
        return value;
    }

    public void setXmlEntryValue(String xmlEntryValue) {
        mXmlEntryValue = xmlEntryValue;
    }

    public String getXmlEntryValue() {
        return mXmlEntryValue;
    }

    public boolean isForceSet() {
        return this.mIsForceSet;
    }

    public int getDependsOnId() {
        return mDependsOnId;
    }

    public boolean isInitialized() {
        return this.mIsInitialized;
    }

    /**
     * A one-way flag; nothing in this class clears it.
     */
    public void setInitialized() {
        mIsInitialized = true;
    }
}
