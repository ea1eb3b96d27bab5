/*
 * Drives the sign-in screen by filling its fields and clicking the authorize button, then reads
 * the alert the screen shows. The first test walks the empty-field checks in order without
 * activating a device; the second activates one, waits for the refusal of a wrong password and
 * then for the right one to finish the screen with an OK result.
 */
package com.evsanor.pressreader.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.widget.EditText;

import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.testing.AppTestRunner;
import com.evsanor.pressreader.android.testing.Devices;
import com.evsanor.pressreader.android.testing.Wait;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** The sign-in form checks its fields in order before any request is sent, then signs the account in. */
@RunWith(AppTestRunner.class)
public class AuthorizationTest {

    /**
     * Runs the pending main-looper tasks so the alert exists, then dismisses it before returning
     * its message so the screen is free for the next attempt.
     */
    private static String refusal(Authorization screen) {
        screen.findViewById(R.id.authorization_btn_authorize).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String message = String.valueOf(shadowOf(dialog).getMessage());
        dialog.dismiss();
        return message;
    }

    @Test
    public void anEmptyUserNamePasswordOrDeviceNameIsRefusedFirst() {
        Authorization screen = Robolectric.buildActivity(Authorization.class,
                GApp.sInstance.getPageController().getAuthorization(false)).setup().get();
        EditText user = (EditText) screen.findViewById(R.id.authorization_user_name);
        EditText password = (EditText) screen.findViewById(R.id.authorization_password);
        EditText device = (EditText) screen.findViewById(R.id.authorization_client_name);

        assertEquals(screen.getString(R.string.error_empty_username), refusal(screen));
        user.setText("reader@example.com");
        assertEquals(screen.getString(R.string.error_empty_password), refusal(screen));
        password.setText("secret1");
        // The device name field is emptied explicitly so the third check meets an empty value
        // whatever the screen put there.
        device.setText("");
        assertEquals(screen.getString(R.string.error_empty_clientname), refusal(screen));
        // A refused form leaves the screen open.
        assertFalse(screen.isFinishing());
    }

    /** Signs in from the sign-in screen on the device as the launcher registered it; returns the screen. */
    private static Authorization signIn(String password) throws Exception {
        Authorization screen = Robolectric.buildActivity(Authorization.class,
                GApp.sInstance.getPageController().getAuthorization(false)).setup().get();
        ((EditText) screen.findViewById(R.id.authorization_user_name)).setText("reader@example.com");
        ((EditText) screen.findViewById(R.id.authorization_password)).setText(password);
        screen.findViewById(R.id.authorization_btn_authorize).performClick();
        return screen;
    }

    @Test
    public void aWrongPasswordIsRefusedWithItsMessageAndTheRightOneSignsTheAccountIn() throws Exception {
        Devices.activate(Service.ActivationTypes.Implicit);
        signIn("wrong");
        String refused = GApp.sInstance.getString(R.string.error_response_200);
        // The refusal arrives later, so the test waits for an alert whose message equals the
        // string for that response.
        assertTrue(Wait.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && refused.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()))));
        // The failed attempt must leave no user signed in before the right password is tried.
        assertFalse(Service.isUserAuthorized());

        Authorization screen = signIn("secret1");
        // Success finishes the screen, which the wait polls; the result code and the stored user
        // name confirm the sign-in.
        assertTrue(Wait.until(screen::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals("reader@example.com", Service.getActive().getUserName());
    }
}
