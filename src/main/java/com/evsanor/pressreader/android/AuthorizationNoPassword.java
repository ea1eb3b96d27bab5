/*
 * Authorization screen with its own layout in which the second field must equal the first. The
 * authorize button first runs a network check, and only when it passes are the two fields compared
 * before authorize() is called; the social-account button goes straight to socialLogin().
 */
package com.evsanor.pressreader.android;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.evsanor.pressreader.android.core.BaseChecker;
import com.evsanor.pressreader.android.core.NetworkConnectionChecker;

public class AuthorizationNoPassword extends Authorization {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.authorization_no_password);
	}

	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.authorization_btn_authorize) {
			new NetworkConnectionChecker(this).
			setPositiveResult(new BaseChecker.OnPositiveResult() {
				
				@Override
				public void onPositiveResult() {
					final String userName = ((EditText)findViewById(R.id.authorization_user_name)).getText().toString();
					final String password = ((EditText)findViewById(R.id.authorization_password)).getText().toString();
					// The comparison is exact and case-sensitive, so "A@x" against "a@x" shows the
					// mismatch alert, while two empty fields count as equal and still reach
					// authorize().
					if (userName.equals(password))
						authorize();
					else
						showAlertDialog(getString(R.string.error_emails_not_match));
				}
			}).
			setNegativeResult(new BaseChecker.OnNegativeResult() {
				
				@Override
				public void onNegativeResult() {
					// Without a network connection the screen closes instead of staying open for a
					// retry.
					finish();
				}
			}).
			check();
		} else if (v.getId() == R.id.authorization_social_account) {
			socialLogin();
		}
	}
}
