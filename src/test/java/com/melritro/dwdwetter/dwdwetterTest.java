/*
 * End-to-end tests of the main screen and the download service against a local HTTP mirror. Each
 * test gets a temporary folder that the mirror serves. Image files go into gds/specials/satweather
 * under that folder. Each service run executes synchronously and then drains the main looper so
 * the result broadcast reaches its receiver before the assertions. One test checks the image
 * shown, the error toast and the legend menu. The other checks that a download keeps only the
 * newest animmax images and reports nothing new on a repeat run.
 */
package com.melritro.dwdwetter;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;

import mirror.Mirror;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class dwdwetterTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	File sat;
	HttpServer mirror;

	@Before
	public void mirrorStarten() throws Exception {
		File ordner = tmp.newFolder("mirror");
		sat = new File(ordner, "gds/specials/satweather");
		sat.mkdirs();
		// Mirror.start also sets the JVM's HTTP proxy properties to this server, so the app's
		// requests reach it.
		mirror = Mirror.start(ordner);
	}

	@After
	public void mirrorStoppen() {
		mirror.stop(0);
	}

	void bilder(int anzahl) throws Exception {
		for (int i = 0; i < anzahl; i++)
			Files.write(new File(sat, String.format("SWIS_%02d.png", i)).toPath(), new byte[10 + i]);
	}

	void dienst(Intent intent) {
		// Calling onHandleIntent directly runs the download on the test thread; idling the main
		// looper then delivers the PendingIntent broadcast.
		Robolectric.buildIntentService(download.class, intent).create().get().onHandleIntent(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void hauptbildschirmZeigtNeuestesBildOderFehler() throws Exception {
		bilder(3);
		dwdwetter a = Robolectric.buildActivity(dwdwetter.class).setup().get();
		// This is the service intent that onCreate started through laden.
		dienst(shadowOf(a).getNextStartedService());
		ImageView bild = a.findViewById(R.id.bild);
		// Of SWIS_00 to SWIS_02, the last name sorts highest and is shown.
		assertEquals(dwdwetter.DIR + "/SWIS_02.png", shadowOf(((BitmapDrawable) bild.getDrawable()).getBitmap()).getCreatedFromPath());

		for (File f : sat.listFiles())
			f.delete();
		// Without the folder the mirror answers the file list with 404, so the service reports an
		// error and the activity shows a toast.
		sat.delete();
		shadowOf(a).clickMenuItem(R.id.action_refresh);
		dienst(shadowOf(a).getNextStartedService());
		assertNotNull(ShadowToast.getTextOfLatestToast());

		shadowOf(a).clickMenuItem(R.id.action_legend);
		assertEquals(Legende.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void downloadHoltNurNeueUndNeuesteBilder() throws Exception {
		// With animmax 10 this writes SWIS_00 to SWIS_10, one more than a download keeps.
		bilder(dwdwetter.animmax + 1);
		File ziel = tmp.newFolder("bilder");
		assertEquals(download.RESULT_CODE, laden(ziel));
		assertFalse(new File(ziel, "SWIS_00.png").exists());
		assertEquals(dwdwetter.animmax, ziel.list().length);
		// SWIS_10 must be the mirror's 20-byte file.
		assertEquals(10 + dwdwetter.animmax, new File(ziel, String.format("SWIS_%02d.png", dwdwetter.animmax)).length());
		// Every listed file is already present, so the second run reports no new images.
		assertEquals(download.RESULT_NONE, laden(ziel));
	}

	int laden(File ziel) {
		Context ctx = RuntimeEnvironment.getApplication();
		// A one-element array lets the anonymous receiver store the code; -1 remains if no
		// broadcast arrives.
		int[] code = { -1 };
		BroadcastReceiver empfaenger = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				code[0] = getResultCode();
			}
		};
		ctx.registerReceiver(empfaenger, new IntentFilter("test"), Context.RECEIVER_NOT_EXPORTED);
		PendingIntent pi = PendingIntent.getBroadcast(ctx, 0, new Intent("test").setPackage(ctx.getPackageName()), PendingIntent.FLAG_MUTABLE);
		dienst(new Intent().putExtra(download.DIR_EXTRA, ziel.getPath()).putExtra(download.PENDING_RESULT_EXTRA, pi));
		// Unregistering lets each call register its own receiver without earlier ones still
		// listening.
		ctx.unregisterReceiver(empfaenger);
		return code[0];
	}
}
