/*
 * Checks a registration or payment page field by field and stops at the first rule that fails,
 * either marking a field with an error and focus, or posting message 16 to the Handler for a past
 * expiry date. validate walks the page's direct fields in layout order and skips any whose id is
 * not in the mapping. It remembers the email, password, confirmation, card type and expiry year
 * fields it has passed, so later fields can be compared against them. Because of that, a card
 * number is checked only when its type spinner comes earlier on the page, and a month only when
 * the year came earlier.
 */
package com.evsanor.pressreader.android.registration;

import android.content.res.Resources;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.configuration.AppConfigurationBase;
import com.evsanor.pressreader.android.core.utils.UIUtils;
import com.evsanor.pressreader.android.settings.RegistrationFieldData;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.regex.Pattern;

public class Validator {

    /**
     * The local part starts and ends with a letter or digit, the domain is one or more labels each
     * followed by a dot, and the final part is 2 to 9 letters.
     */
    private static final String PATTERN_EMAIL = "^([0-9a-zA-Z]([-\\.\\w]*[0-9a-zA-Z])*@([0-9a-zA-Z][-\\w]*[0-9a-zA-Z]\\.)+[a-zA-Z]{2,9})$";
    /**
     * A 4 followed by 12 or 15 more digits, so 13 or 16 digits in total.
     */
    private static final String CC_PATTERN_VISA = "^4[0-9]{12}(?:[0-9]{3})?$";
    private static final String CC_PATTERN_MASTER = "^5[1-5][0-9]{14}$";
    private static final String CC_PATTERN_AMERICAN_EXPRESS = "^3[47][0-9]{13}$";
    private static final String CC_PATTERN_DINERS_CLUB = "^3(?:0[0-5]|[68][0-9])[0-9]{11}$";
    private static final String CC_PATTERN_DISCOVER = "^6(?:011|5[0-9]{2})[0-9]{12}$";
    private static final String CC_PATTERN_JCB = "^(?:2131|1800|35\\d{3})\\d{11}$";

    public boolean validate(HashMap<Integer, RegistrationFieldData> registrationFieldsMapping, View container, Handler handler) {

        EditText email = null;
        EditText emailConfirm = null;
        EditText password1 = null;
        EditText password2 = null;
        // Filled from spinners as the loop passes them. They stay null when those fields come
        // later or are absent, and that turns off the checks that need them.
        String creditCardType = null;
        Integer expireYear = null;
        Resources res = GApp.sInstance.getResources();

        for (View v : getPageFields(container)) {
            int id = v.getId();


            // A view with no mapping entry gets no checks at all in its iteration, including the
            // cross-field ones below.
            RegistrationFieldData fieldData = registrationFieldsMapping.get(id);

            if (fieldData == null) {
                continue;
            }

            if (id == R.id.user_pwd) {
                password1 = (EditText) container.findViewById(R.id.user_pwd);
            } else if (id == R.id.user_confrim_pwd) {
                password2 = (EditText) container.findViewById(R.id.user_confrim_pwd);
            } else if (id == R.id.user_email) {
                email = (EditText) container.findViewById(R.id.user_email);
            }

            if (id == UIUtils.getResourcesId("id", "user_confirm_email")) {
                emailConfirm = (EditText) container.findViewById(UIUtils.getResourcesId("id", "user_confirm_email"));
            }

            if (id == R.id.payment_credit_card_type) {
                creditCardType = (String) ((Spinner) container.findViewById(R.id.payment_credit_card_type)).getSelectedItem();
            }

            if (id == R.id.payment_credit_card_expire_year) {
                expireYear = (Integer) ((Spinner) container.findViewById(R.id.payment_credit_card_expire_year)).getSelectedItem();
            }

            int errorCode = fieldData.getErrorCode();
            if (isFieldVisible(id, container) && fieldData.isNotEmpty()) {

                // check only if field was visible and should not be empty
                if (!validateEditTextNotEmpty(id, errorCode, container)) {
                    return false;
                }
            }

            // Phone rules apply only under the isKioskoymas configuration. The country comes from
            // the card-country spinner's position indexed into country_iso, so that array and the
            // spinner's entries must stay in the same order.
            if (id == R.id.user_phone && GApp.sInstance.getAppConfiguration().isKioskoymas()) {
                EditText phoneNumber = (EditText) container.findViewById(R.id.user_phone);
                String phone = phoneNumber.getText().toString();
                String[] countries = res.getStringArray(R.array.country_iso);
                Spinner countrySpinner = (Spinner) container.findViewById(R.id.payment_credit_card_country);
                int selected = countrySpinner.getSelectedItemPosition();
                String country = countries[selected];

                Pattern phonePattern = null;
                // For ES the number is nine characters after an optional plus, the first drawn
                // from [6,7,9] and the rest digits. Elsewhere it is an optional plus and at least
                // six digits, e.g. +123456 passes and 12345 fails.
                if ("ES".equals(country)) {
                    phonePattern = Pattern.compile("^\\+?[6,7,9][0-9]{8}$");
                } else {
                    phonePattern = Pattern.compile("^\\+?[0-9]{6,}$");
                }

                boolean valid = phonePattern.matcher(phone).matches();
                if (!valid) {
                    phoneNumber.setError(res.getString(R.string.error_incorrect_phone_number));
                    return false;
                }
            }


            // The format is tested in the same iteration the email field is found, before the
            // confirmation match below.
            if (email != null && !Pattern.matches(PATTERN_EMAIL, email.getText().toString())) {
                email.requestFocus();
                email.setError(res.getString(R.string.error_invalid_email));
                return false;
            }

            // Both password fields must have been passed already. The match is first tested at the
            // later of the two, and the error lands on the confirmation field.
            if (password1 != null && password2 != null && !validateMatch(password1, password2, R.string.error_passwords_not_match)) {
                return false;
            }

            if (email != null && emailConfirm != null && !validateMatch(email, emailConfirm, R.string.error_emails_not_match)) {
                return false;
            }

            if (id == R.id.payment_credit_card_number && creditCardType != null) {

                EditText cardNumber = (EditText) container.findViewById(R.id.payment_credit_card_number);

                // The number is matched against the pattern for the type chosen earlier on the
                // page.
                if (!creditCardNumberValidation(creditCardType, cardNumber.getText().toString())) {
                    container.findViewById(R.id.payment_credit_card_number).requestFocus();
                    cardNumber.setError(res.getString(R.string.error_credit_card_number_not_match));
                    return false;
                }
            }

            if (id == R.id.payment_credit_cvv) {
                EditText cvv = (EditText) container.findViewById(R.id.payment_credit_cvv);
                String cvvString = cvv.getText().toString();
                if (cvvString.length() < 3) {
                    cvv.requestFocus();
                    cvv.setError(res.getString(R.string.error_invalid_cvv));
                    return false;
                }
            }


            if (id == R.id.payment_credit_card_expire_month && expireYear != null) {
                // The month spinner's position is used directly as Calendar's zero-based month, so
                // its first entry must be January. For example, the fourth entry in the current
                // year becomes the first of May after the added month, and fails only once May has
                // begun.
                int expireMonth = ((Spinner) container.findViewById(R.id.payment_credit_card_expire_month)).getSelectedItemPosition();
                Date today = new Date();
                Calendar calendar = Calendar.getInstance();
                calendar.set(Calendar.YEAR, expireYear);
                calendar.set(Calendar.MONTH, expireMonth);
                calendar.set(Calendar.DAY_OF_MONTH, 1);
                // the card stays valid through the end of its expiry month
                calendar.add(Calendar.MONTH, 1);
                Date expiryDate = calendar.getTime();

                if (expiryDate.before(today)) {
                    handler.sendMessage(handler.obtainMessage(16, GApp.sInstance.getString(R.string.error_wrong_expiry_date)));
                    return false;
                }
            }

            final AppConfigurationBase configuration = GApp.sInstance.getAppConfiguration();
            // This runs on every iteration, not only when the zip field itself is reached. Under
            // the isPhiladelphia configuration an empty zip can therefore fail as early as the
            // first mapped field.
            if (configuration.isPhiladelphia() && isFieldOnPage(R.id.payment_credit_card_zip, container)) {
                EditText zip = (EditText) container.findViewById(R.id.payment_credit_card_zip);
                if (TextUtils.isEmpty(zip.getText().toString())) {
                    zip.requestFocus();
                    zip.setError(res.getString(R.string.error_empty_zip));
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * This searches the same direct fields that validate walks, so a field nested deeper is not
     * found.
     */
    public boolean isFieldOnPage(int fieldId, View container) {

        boolean toReturn = false;

        ArrayList<View> fields = getPageFields(container);
        for (View v : fields) {
            if (v.getId() == fieldId) {
                toReturn = true;
                break;
            }
        }
        return toReturn;
    }

    public ArrayList<View> getPageFields(View container) {
        ArrayList<View> views = new ArrayList<View>();
        try {
            // Fields are the direct children of the container's first child. If that cast fails or
            // the child is missing, the exception path treats the container itself as the only
            // field.
            ViewGroup group = (ViewGroup) ((ViewGroup) container).getChildAt(0);

            for (int i = 0; i < group.getChildCount(); i++) {
                views.add(group.getChildAt(i));
            }
        } catch (Exception e) {
            views.clear();
            views.add(container);
        }
        return views;
    }

    /**
     * A non-empty field has any earlier error cleared, so a corrected field loses its marker on
     * the next pass.
     */
    public boolean validateEditTextNotEmpty(int viewId, int viewErrorCode, View container) {
        final EditText editText = (EditText) container.findViewById(viewId);
        final String result = editText.getText().toString();
        boolean success = true;
        if (TextUtils.isEmpty(result)) {
            editText.requestFocus();
            editText.setError(GApp.sInstance.getResources().getString(viewErrorCode));
            success = false;
        } else {
            editText.setError(null);
        }
        return success;
    }

    /**
     * A missing view counts as not visible, as does INVISIBLE or GONE.
     */
    public boolean isFieldVisible(int viewId, View container) {
        View view = container.findViewById(viewId);
        return (view != null && view.getVisibility() == View.VISIBLE);
    }

    /**
     * The texts are compared exactly, case and spaces included. On a mismatch the second field is
     * focused and marked.
     */
    public boolean validateMatch(EditText edit1, EditText edit2, int error) {
        boolean success = true;
        if (!validateMatch(edit1, edit2)) {
            edit2.requestFocus();
            edit2.setError(GApp.sInstance.getResources().getString(error));
            success = false;
        }
        return success;
    }

    public boolean validateMatch(EditText edit1, EditText edit2) {
        String val1 = edit1.getText().toString();
        String val2 = edit2.getText().toString();
        return val1.equals(val2);
    }

    /**
     * An unrecognised card type returns true because no pattern is applied.
     */
    private boolean creditCardNumberValidation(String cardType, String ccn) {

        boolean toRet = true;

        if ("Visa".equals(cardType)) {
            toRet = Pattern.matches(CC_PATTERN_VISA, ccn);
        } else if ("MasterCard".equals(cardType)) {
            toRet = Pattern.matches(CC_PATTERN_MASTER, ccn);
        } else if ("Amex".equals(cardType)) {
            toRet = Pattern.matches(CC_PATTERN_AMERICAN_EXPRESS, ccn);
        } else if ("Diners Club".equals(cardType)) {
            toRet = Pattern.matches(CC_PATTERN_DINERS_CLUB, ccn);
        } else if ("Discover".equals(cardType)) {
            toRet = Pattern.matches(CC_PATTERN_DISCOVER, ccn);
        } else if ("JCB".equals(cardType)) {
            toRet = Pattern.matches(CC_PATTERN_JCB, ccn);
        }
        return toRet;
    }


}
