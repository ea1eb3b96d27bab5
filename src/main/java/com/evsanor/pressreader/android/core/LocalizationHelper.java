/*
 * Translates known server error messages into localized strings from the app resources, and
 * returns any unrecognized message as it came.
 */
package com.evsanor.pressreader.android.core;

import android.content.res.Resources;

import com.evsanor.pressreader.android.R;

import java.util.HashMap;

public class LocalizationHelper {
    /**
     * Keys are lower-case because localize lowercases the message first, and several messages
     * share one string resource. The map is static, so every instance uses the same one.
     */
    private static HashMap<String, Integer> mLocalizationMap = new HashMap<>();
    /**
     * A shared instance; localize keeps no per-instance state.
     */
    public final static LocalizationHelper sHelper = new LocalizationHelper();

    static {
        mLocalizationMap.put("wrong expiry date", R.string.error_wrong_expiry_date);
        mLocalizationMap.put("wrong credit card expiration day", R.string.error_wrong_expiry_date);
        mLocalizationMap.put("issue buying required", R.string.error_issue_buying_required);
        mLocalizationMap.put("invalid credit card number", R.string.error_invalid_credit_card_number);
        mLocalizationMap.put("archived issue buying required", R.string.error_issue_buying_required);
        mLocalizationMap.put("cannot create subscription", R.string.error_cannot_create_subscription);
        mLocalizationMap.put("account already exists", R.string.error_account_already_exists);
        mLocalizationMap.put("invalid cvv", R.string.error_invalid_cvv);
        mLocalizationMap.put("subscription not valid", R.string.error_subscription_not_valid);

        // Address validation errors
        mLocalizationMap.put("street address required", R.string.error_empty_credit_card_street);
        mLocalizationMap.put("city required", R.string.error_empty_city);
        mLocalizationMap.put("state/province required", R.string.error_empty_state);
        mLocalizationMap.put("zip/postal code required", R.string.error_empty_zipcode);

    }

    /**
     * For example, Invalid CVV becomes the text of error_invalid_cvv, while Card declined comes
     * back unchanged. A null msg throws NullPointerException, and lowercasing uses the default
     * locale.
     */
    public String localize(Resources resources, String msg) {
        Integer localizedMsgId = mLocalizationMap.get(msg.toLowerCase());

        return localizedMsgId != null ? resources.getString(localizedMsgId) : msg;
    }
}
