/*
 * Hosts the ReminderAlert dialog fragment, showing it under the tag "ReminderAlert" as soon as the
 * activity is created.
 */
package com.coding.quranverseintamil;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

public class DialogMessageActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ReminderAlert dialogFragment = new ReminderAlert();
		dialogFragment.show(getSupportFragmentManager(), "ReminderAlert");

	}

}
