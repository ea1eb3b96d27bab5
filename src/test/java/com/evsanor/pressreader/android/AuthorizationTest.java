package com.evsanor.pressreader.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.EditText;

import com.evsanor.pressreader.android.testing.AppTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** The sign-in form checks its fields in order before any request is sent. */
@RunWith(AppTestRunner.class)
public class AuthorizationTest {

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
        device.setText("");
        assertEquals(screen.getString(R.string.error_empty_clientname), refusal(screen));
        assertFalse(screen.isFinishing());
    }
}
