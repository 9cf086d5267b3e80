/*
 * Lists the folders directly under /storage and returns the tapped one as the "dir" extra with
 * RESULT_OK. It only does so if that folder already contains Android/data/<package>; otherwise it
 * shows a dialog and stays open.
 */
package com.melritro.dwdwetter;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;

public class dir extends AppCompatActivity
{
	/**
	 * Static and rebuilt by each pseldir call. The click handler indexes it by list position,
	 * which matches because the adapter is built from this same sorted array.
	 */
	static String pdir[];
	static ListView lv;
	TextView txv=null;
	
	protected void onCreate(Bundle savedInstanceState)	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dir);
	    Toolbar toolbar = findViewById(R.id.toolbar);
	    setSupportActionBar(toolbar);
	    getSupportActionBar().setTitle("SD-Card");
	    lv = findViewById(R.id.lv);
		txv= findViewById(R.id.btn);
        pseldir("/storage");
	}

	public void messagebox(String msg)
	{
		AlertDialog.Builder al = new AlertDialog.Builder(this);
		al.setMessage(msg);
		al.setCancelable(false);
		al.setPositiveButton(getString(R.string.weiter), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) 
			{
				dialog.cancel();
			}
		});
		al.show();
	}
	private AdapterView.OnItemClickListener preclickhandler = new AdapterView.OnItemClickListener() 
	{
		@Override
		public void onItemClick(AdapterView parent, View v, int position, long id) 
		{
			if (testfolder(pdir[position]))
			{
				Intent resultIntent = new Intent();
				resultIntent.putExtra("dir", pdir[position]);
				setResult(RESULT_OK, resultIntent);
				finish();
			} 
			else
			{
				// The doesntcontain string is used as a format pattern with the package name
				// filled in.
				messagebox(String.format(getString(R.string.doesntcontain), getPackageName()));
			}
		}
	};
	
	/**
	 * Joins the absolute paths of all subfolders with ';' and splits them back into an array,
	 * sorting it alphabetically. For example, /storage/sdcard1 and /storage/emulated become
	 * [/storage/emulated, /storage/sdcard1]. With no readable subfolders, "".split(";") yields one
	 * empty string, so the list shows a single blank row.
	 */
	public void pseldir(String dir)
	{
		txv.setText(dir);
		String tmp="";
		String sp="";
		File f = new File (dir);
		File[] lf = f.listFiles();
		// listFiles() returns null for unreadable folders
		if (lf != null)
		for (File entry:lf)
		{
			if (entry.isDirectory())
			{
				tmp=tmp+sp+entry.getAbsolutePath();
				sp=";";
			}
		}
		pdir = tmp.split(";");
		Arrays.sort(pdir);
		
		ListAdapter pa = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, pdir);
	    lv.setAdapter(pa);
	    lv.setOnItemClickListener(preclickhandler);
	}
	public boolean testfolder(String dir)
	{
		// Only existence is checked, so a file with that name also passes.
		File tf = new File(dir+"/Android/data/" + getPackageName());
		if (tf.exists())
			return true;
		else
			return false;
	}
}
