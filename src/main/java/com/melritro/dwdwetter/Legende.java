/*
 * Activity that only displays the legende layout; it reads no extras and sets no result.
 */
package com.melritro.dwdwetter;

import android.app.Activity;
import android.os.Bundle;
import android.preference.PreferenceManager;

public class Legende extends Activity {

	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
        setContentView(R.layout.legende);
		PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
	}
}
