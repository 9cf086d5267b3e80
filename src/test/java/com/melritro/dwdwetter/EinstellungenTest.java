/*
 * Robolectric tests for the settings screen and its folder pickers. JUnit creates a new instance
 * for each test, so each test gets a freshly set-up Einstellungen activity from the field
 * initializer. One test types a folder path into the "dir" preference, and one uses the
 * document-tree picker. Two more use the older list pickers dir_select and dir, and the last
 * checks that the legend shows its graphic. Folders created under /storage are deleted after each
 * test.
 */
package com.melritro.dwdwetter;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class EinstellungenTest {

	// eigene Ordner unter /storage, wie ein Gerät sie hätte
	File karte = new File("/storage/dwdtest-karte"), leer = new File("/storage/dwdtest-leer");
	Einstellungen e = Robolectric.buildActivity(Einstellungen.class).setup().get();

	@After
	public void aufraeumen() throws Exception {
		for (File f : new File[] { karte, leer })
			if (f.exists())
				try (Stream<Path> alle = Files.walk(f.toPath())) {
					// Reverse path order puts children before their parents, so each directory is
					// already empty when it is deleted.
					alle.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
				}
	}

	String gespeichert() {
		// Returns null when no folder has been stored yet.
		return PreferenceManager.getDefaultSharedPreferences(e).getString("dir", null);
	}

	String meldung() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	int zeile(ListView lv, String eintrag) {
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			if (lv.getAdapter().getItem(i).equals(eintrag))
				return i;
		// The missing entry becomes the failure message.
		throw new AssertionError(eintrag);
	}

	@Test
	public void getippterOrdnerWirdAngelegtLeererAbgelehnt() {
		Preference dir = e.findPreference("dir");
		File neu = new File(karte, "DWD");
		// karte does not exist before this call, so accepting the path must create both folder
		// levels.
		assertTrue(dir.getOnPreferenceChangeListener().onPreferenceChange(dir, neu.getPath()));
		assertTrue(neu.isDirectory());
		// An empty path is refused and reported in an alert dialog.
		assertFalse(dir.getOnPreferenceChangeListener().onPreferenceChange(dir, ""));
		assertEquals("Ordner existiert nicht!", meldung());
	}

	@Test
	public void gewaehlterOrdnerWirdGespeichertFremderAbgelehnt() {
		Preference p = e.findPreference("onclick");
		p.getOnPreferenceClickListener().onPreferenceClick(p);
		ShadowActivity.IntentForResult auswahl = shadowOf(e).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, auswahl.intent.getAction());
		// Request code 11 marks the document-tree picker; the old picker uses 42.
		assertEquals(11, auswahl.requestCode);

		File ordner = new File(Environment.getExternalStorageDirectory(), "DWD");
		ordner.mkdirs();
		// The expected path is the one FileUtil.getFullPathFromTreeUri derives for "primary:DWD",
		// the external storage root plus /DWD.
		shadowOf(e).receiveResult(auswahl.intent, Activity.RESULT_OK, new Intent().setData(
				DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", "primary:DWD")));
		assertEquals(ordner.getPath(), gespeichert());
		assertEquals(ordner.getPath(), dwdwetter.DIR);
		// A .nomedia file in the chosen folder is also expected.
		assertTrue(new File(ordner, ".nomedia").exists());

		// A volume other than primary maps to /storage/<volume>, and this folder does not exist,
		// so the choice is refused with that path in the message.
		shadowOf(e).receiveResult(auswahl.intent, Activity.RESULT_OK, new Intent().setData(
				DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", "dwdtest-fehlt:DWD")));
		assertTrue(meldung().startsWith(e.getString(R.string.cantusefolder) + ": /storage/dwdtest-fehlt/DWD"));
		// After the refusal the previously stored folder remains in the preference.
		assertEquals(ordner.getPath(), gespeichert());
	}

	@Test
	public void alteOrdnerauswahl() {
		new File(karte, "DWD").mkdirs();
		e.oldselect();
		ShadowActivity.IntentForResult auswahl = shadowOf(e).getNextStartedActivityForResult();
		assertEquals(42, auswahl.requestCode);
		// The picker is started with exactly the intent Einstellungen launched, as the system
		// would do.
		dir_select d = Robolectric.buildActivity(dir_select.class, auswahl.intent).setup().get();
		ListView lv = d.findViewById(R.id.lv);
		// List entries are full paths, so the clicks open karte and then its DWD subfolder.
		shadowOf(lv).performItemClick(zeile(lv, karte.getPath()));
		shadowOf(lv).performItemClick(zeile(lv, karte.getPath() + "/DWD"));
		shadowOf(d).clickMenuItem(R.id.action_help);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		// The checks pin down that action_up leaves the button text at /storage while a later
		// action_select still returns karte/DWD.
		shadowOf(d).clickMenuItem(R.id.action_up);
		assertEquals("/storage", ((TextView) d.findViewById(R.id.btn)).getText().toString());
		shadowOf(d).clickMenuItem(R.id.action_select);
		assertTrue(d.isFinishing());
		// The picker's result is fed back under the original request so Einstellungen stores it.
		shadowOf(e).receiveResult(auswahl.intent, shadowOf(d).getResultCode(), shadowOf(d).getResultIntent());
		assertEquals(karte.getPath() + "/DWD", gespeichert());
	}

	@Test
	public void sdKarteMitAppOrdnerWirdGewaehlt() {
		// Only karte contains the app's data folder; leer stays empty.
		new File(karte, "Android/data/com.melritro.dwdwetter").mkdirs();
		leer.mkdirs();
		dir d = Robolectric.buildActivity(dir.class).setup().get();
		ListView lv = d.findViewById(R.id.lv);
		// A card without the app folder gets a dialog naming the package, and the picker stays
		// open.
		shadowOf(lv).performItemClick(zeile(lv, leer.getPath()));
		assertEquals(d.getString(R.string.doesntcontain, "com.melritro.dwdwetter"),
				((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
		assertFalse(d.isFinishing());
		shadowOf(lv).performItemClick(zeile(lv, karte.getPath()));
		assertEquals(Activity.RESULT_OK, shadowOf(d).getResultCode());
		assertEquals(karte.getPath(), shadowOf(d).getResultIntent().getStringExtra("dir"));

		// ein Ordner, der sich nicht auflisten lässt
		d.pseldir("/storage/dwdtest-fehlt");
		assertEquals("/storage/dwdtest-fehlt", ((TextView) d.findViewById(R.id.btn)).getText().toString());
	}

	@Test
	public void legendeZeigtGrafik() {
		Legende l = Robolectric.buildActivity(Legende.class).setup().get();
		// The legend's first content child is its image, and a positive intrinsic width shows the
		// drawable was loaded.
		ImageView grafik = (ImageView) ((ViewGroup) l.findViewById(android.R.id.content)).getChildAt(0);
		assertTrue(grafik.getDrawable().getIntrinsicWidth() > 0);
	}
}
