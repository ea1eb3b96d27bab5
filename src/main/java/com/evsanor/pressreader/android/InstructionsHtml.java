/*
 * Renders the instructions string resource from HTML into the text view, makes its links respond
 * to taps, and closes the screen when OK is pressed.
 */
package com.evsanor.pressreader.android;

import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

/**
 * The instructions page shown once after device registration, as HTML text with an OK button.
 */
public class InstructionsHtml extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.instructions_dialog);

		TextView text = (TextView) findViewById(R.id.instructions_text);
		text.setText(Html.fromHtml(getResources().getString(R.string.dlg_instructions)));
		// Html.fromHtml only styles the links; without LinkMovementMethod they would show but not
		// open when tapped.
		text.setMovementMethod(LinkMovementMethod.getInstance());
		findViewById(R.id.instructions_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
