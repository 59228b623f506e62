/*
 * Launcher hop: starts MainActivity and finishes at once, so Back from MainActivity does not
 * return here.
 */
package com.coding.quranverseintamil;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class SplashActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		startActivity(new Intent(this, MainActivity.class));
		finish();
	}

}
