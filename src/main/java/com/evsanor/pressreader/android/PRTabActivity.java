/*
 * Tab container activity that, on creation, starts Main as its first child under the id "Main".
 */
package com.evsanor.pressreader.android;

import android.content.Intent;
import android.os.Bundle;

public class PRTabActivity extends TabGroupActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent mainIntent = new Intent(this, Main.class);
		startChildActivity("Main", mainIntent);
	}
}
