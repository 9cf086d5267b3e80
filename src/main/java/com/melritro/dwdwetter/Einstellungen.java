/*
 * Settings screen for choosing the folder where the app keeps its data. Typing a path into the
 * "dir" preference creates that path first and accepts the value only if it then exists as a
 * directory. Clicking the "onclick" preference opens a folder picker, and onActivityResult
 * receives the result by request code. It turns the result into a filesystem path, checks it is
 * writable with testdir, then stores it under "dir" in the default preferences and in
 * dwdwetter.DIR.
 */
package com.melritro.dwdwetter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.support.v4.provider.DocumentFile;
import android.widget.Toast;

import java.io.File;

public class Einstellungen extends PreferenceActivity 	{

	Dialog dialog;

	/** Called when the activity is first created. */
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try	{
			// A ClassCastException here means a stored value has a different type than a
			// preference in the layout expects, so every default preference is wiped and the
			// screen closes.
			addPreferencesFromResource(R.layout.einstellungen);
			} catch	(ClassCastException ex)	{
				PreferenceManager.getDefaultSharedPreferences(getApplication()).edit().clear().commit();
				finish();
				return;
			}
		EditTextPreference pdir = (EditTextPreference) getPreferenceScreen().findPreference("dir");
		pdir.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() 
		{
			public boolean onPreferenceChange(Preference preference, Object newValue)
			{
				// Returning false makes the preference framework reject the typed value, so
				// nothing is stored for a path that could not be created as a directory.
				boolean ok = false;
				File tf = new File((String) newValue);
				tf.mkdirs();
				if (tf.exists() && tf.isDirectory())
					ok=true;
				else
				{
					ok=false;
					messagebox("Ordner existiert nicht!");
				}
				return ok;
				}
		});
		Preference myPref = findPreference("onclick");
		if (myPref != null) 
		{
			myPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() 
			{
				public boolean onPreferenceClick(Preference preference) 
				{
					// KITKAT is API 19, and the document-tree chooser used by startselect only
					// exists from API 21 on, so older devices get the app's own list-based picker.
					if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.KITKAT)
					  oldselect();
					else
				      startselect();
					return true;
				}
			});
		}
	}
	public boolean messagebox(String msg)
	{
		AlertDialog.Builder al = new AlertDialog.Builder(Einstellungen.this);
		al.setMessage(msg);
		al.setCancelable(false);
		al.setPositiveButton("Weiter", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) 
			{
				dialog.cancel();
			}
		});
		al.show();
		return true;
	}
	/**
	 * Probes the folder by creating and deleting test2.txt, then leaves a .nomedia file so media
	 * scanners skip the images. createNewFile on an existing .nomedia just returns false, so
	 * reruns still succeed. Any exception shows the folder and error text and yields false.
	 */
	boolean testdir(String fname)
	{
		try {
		    File f2 = new File(fname + "/test2.txt");
		    f2.createNewFile();
			f2.delete();
			f2 = new File(fname + "/.nomedia");
		    f2.createNewFile();	
			return true;				
		} catch (Exception e) {
			messagebox(getString(R.string.cantusefolder) + ": " + fname + "\n\n\n" + e.getMessage());
			e.printStackTrace();
			return false;
		}
	}
	
	public boolean oldselect()
	{
		try {
		Intent idir = new Intent(this,dir_select.class);
		// Request code 42 tells onActivityResult to read the path from the picker's "dir" extra.
		startActivityForResult(idir, 42);
		}
		catch (Exception ex)
		{
			Toast.makeText(this, getString(R.string.cantstartchooser), Toast.LENGTH_LONG).show();
			ex.printStackTrace();
		}
		return true;
	}
	
	public void startselect() {
		try {
	        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
	        // Request code 11 tells onActivityResult to read a tree URI instead of a path.
	        startActivityForResult(intent, 11);
		}
		catch (ActivityNotFoundException ex)
		{
			Toast.makeText(this, getString(R.string.cantstartchooser), Toast.LENGTH_LONG).show();
		}
	}
	@SuppressWarnings("deprecation")
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent resultData) 
	{
		// The document selected by the user won't be returned in the intent.
		// Instead, a URI to that document will be contained in the return intent
		// provided to this method as a parameter.
		// Pull that URI using resultData.getData().
		String path = "";
		// path stays empty when the result is OK but neither request code matches.
		Uri uri;
	    if (resultCode == Activity.RESULT_OK) {
	      if (requestCode == 42) {
	    	  path = resultData.getStringExtra("dir");
	      }
	      if (requestCode == 11) {
	          uri = resultData.getData();
	          // The tree URI is mapped to a plain path for later File access, while the .nomedia
	          // entry is also created through the document API on the chosen tree.
	          path=FileUtil.getFullPathFromTreeUri(uri, this);
	          DocumentFile df = DocumentFile.fromTreeUri(getApplicationContext(), uri);
	          df.createFile("text/plain",".nomedia");
	      }        
	      // Only a folder that passes the write probe is persisted; on KitKat and older a failure
	      // asks the user to create Android/data/<package> by hand and pick the folder again.
	      if (testdir(path))
	      {
				SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
				SharedPreferences.Editor prefedit = sharedPref.edit();
				prefedit.putString("dir", path);
				prefedit.commit();
				dwdwetter.DIR = path;
	      }
	      else
		      if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.KITKAT)
		        messagebox("Bitte legen Sie die Unterordner >>Android/data/" + this.getPackageName() + "<< vorher manuell an. (Gross-Klein beachtten). Dann wählen Sie bitte nochmal diesen Ordner an.");

	    }
	}
}
