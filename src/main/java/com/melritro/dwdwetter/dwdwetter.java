/*
 * Main screen that fetches weather images and shows the newest one. On creation it registers a
 * receiver for the ANTWORT broadcast, reads the target folder from the "dir" preference into the
 * static DIR, and starts the download service. It hands the service a PendingIntent for that
 * broadcast, so the service's result code decides the outcome: an error code shows the error text
 * as a toast, any other code shows the newest SWIS_ file. The refresh menu entry repeats the
 * download, and the other entries open the settings and legend screens.
 */
package com.melritro.dwdwetter;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;
import java.util.Arrays;

public class dwdwetter extends AppCompatActivity {

	/**
	 * Static so the settings screen and tests can read and update the folder without a reference
	 * to this activity.
	 */
	static String DIR;
	static String username = "", password = "", server = "";
	static int animmax = 10; // so viele der neuesten Bilder holt download

	static final String ANTWORT = "com.melritro.dwdwetter.ANTWORT";

	private BroadcastReceiver antwort = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The result code is the one the service passes when it fires the PendingIntent, not a
			// code carried in the intent.
			if (getResultCode() == download.ERROR_CODE)
				Toast.makeText(dwdwetter.this, intent.getStringExtra(download.ERROR_EXTRA), Toast.LENGTH_LONG).show();
			else
				zeigen();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		// The export flag only exists from API 33, so older versions use the two-argument
		// overload.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			registerReceiver(antwort, new IntentFilter(ANTWORT), RECEIVER_NOT_EXPORTED);
		else
			registerReceiver(antwort, new IntentFilter(ANTWORT));
		// Re-read on every creation; the default is the app-specific external files directory,
		// which needs no storage permission.
		DIR = PreferenceManager.getDefaultSharedPreferences(this).getString("dir", getExternalFilesDir(null).getPath());
		laden();
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(antwort);
		super.onDestroy();
	}

	void laden() {
		// setPackage makes the broadcast explicit so the non-exported receiver gets it, and
		// FLAG_MUTABLE lets extras added when the PendingIntent is sent, such as the error text,
		// reach the receiver.
		PendingIntent pi = PendingIntent.getBroadcast(this, 0, new Intent(ANTWORT).setPackage(getPackageName()), PendingIntent.FLAG_MUTABLE);
		startService(new Intent(this, download.class).putExtra(download.DIR_EXTRA, DIR).putExtra(download.PENDING_RESULT_EXTRA, pi));
	}

	// das neueste Bild (SWIS_*) des Ordners anzeigen
	void zeigen() {
		// list returns null when DIR is missing or not a directory, and an empty folder gives
		// length 0; both leave the current image unchanged.
		String[] bilder = new File(DIR).list((d, name) -> name.startsWith("SWIS_"));
		if (bilder == null || bilder.length == 0)
			return;
		// The name order stands in for the time order, so SWIS_00, SWIS_01 and SWIS_02 give
		// SWIS_02 as the last and newest.
		Arrays.sort(bilder);
		ImageView bild = findViewById(R.id.bild);
		bild.setImageBitmap(BitmapFactory.decodeFile(DIR + "/" + bilder[bilder.length - 1]));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_refresh:
			laden();
			return true;
		case R.id.action_settings:
			startActivity(new Intent(this, Einstellungen.class));
			return true;
		case R.id.action_legend:
			startActivity(new Intent(this, Legende.class));
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
}
