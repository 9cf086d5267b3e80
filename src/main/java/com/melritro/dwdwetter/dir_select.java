/*
 * Folder browser that starts at /storage. Tapping a row records it as the current selection and
 * relists that folder's subfolders. The up action returns to /storage, and the select action hands
 * back the last tapped path as the "dir" extra with RESULT_OK. seldir shows an alternative flat
 * list of a whole tree, and tapping a row there returns it at once. The static fields hold listing
 * and selection state shared by all instances in the process.
 */
package com.melritro.dwdwetter;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class dir_select extends AppCompatActivity
{
	/**
	 * pdir backs the browse list used by preclickhandler, while dirs backs the flat tree list used
	 * by selclickhandler.
	 */
	static String pdir[];
	static String dirs[];
	static ListView lv;
	TextView txv=null;
	
	protected void onCreate(Bundle savedInstanceState)	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sdcardselect);
	    Toolbar toolbar = findViewById(R.id.toolbar);
	    setSupportActionBar(toolbar);
	    getSupportActionBar().setTitle("Ordner");
	    lv = findViewById(R.id.lv);
		txv= findViewById(R.id.btn);
        pseldir("/storage");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		getMenuInflater().inflate(R.menu.dir, menu);
		return true;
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
			// The selection is taken from the current listing before pseldir replaces pdir with
			// the tapped folder's children.
			curritem=position;
			selitem=pdir[position];
		    pseldir(new File(pdir[position]).getAbsolutePath());
		}
	};
	private AdapterView.OnItemClickListener selclickhandler = new AdapterView.OnItemClickListener() 
	{
		@Override
	    public void onItemClick(AdapterView parent, View v, int position, long id)
		{
			Intent resultIntent = new Intent();
			resultIntent.putExtra("dir", dirs[position]);
			setResult(RESULT_OK, resultIntent);
			finish();
		}
	};
	
	/**
	 * Same listing as in dir: subfolder paths are joined with ';', split and sorted. An empty or
	 * unreadable folder yields a single blank row.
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
	/**
	 * The list starts with ".." and uses ";" as its separator from the first join. After sorting,
	 * ".." stays on top because '.' sorts before the '/' that starts every absolute path.
	 */
	public void seldir(String dir)
	{
		Set<String> ar = listFileTree(dir);
		Iterator<String> iar = ar.iterator();
		String tmp=".."; // on top .. for parent
		String sp=";";
		while (iar.hasNext())
		{
			tmp=tmp+sp+iar.next();
			sp=";";
		}
		dirs = tmp.split(";");
		Arrays.sort(dirs);
		
		ListAdapter sa = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, dirs);
	    lv.setAdapter(sa);
	    lv.setOnItemClickListener(selclickhandler);
	}
	/**
	 * Recursively collects the absolute path of dir and every folder beneath it, including dir
	 * itself. The HashSet drops duplicates, and a folder whose listing fails contributes only its
	 * own path. Recursion depth equals the nesting depth of the tree.
	 */
	public static Set<String> listFileTree(String dir) 
	{
	    Set<String> fileTree = new HashSet<String>();
	    File f = new File (dir);
	    fileTree.add(f.getAbsolutePath());
	    File[] lf = f.listFiles();
	    if (lf != null)
	        for (File entry: lf) {
	            if (entry.isDirectory())
	            	fileTree.addAll(listFileTree(entry.getAbsolutePath()));
	        }                
	    return fileTree;
	}
	/**
	 * Starts empty, so choosing select before tapping any row returns an empty "dir" extra.
	 */
	static String selitem="";
	static int curritem=0;
	
    @Override
	public boolean onOptionsItemSelected(MenuItem item) 
    {
    	Intent resultIntent;
		switch (item.getItemId())
		{
		case R.id.action_help:
			// After showing the help text, control falls through to the superclass handler instead
			// of reporting the item as handled.
			messagebox("Bitte Ordner <<SD-CARTE>>/Android/data/" + getPackageName() + " mit externem Dateimanager erstellen und auswählen.");
			return super.onOptionsItemSelected(item);
		case R.id.action_up:
			pseldir("/storage");
			return true;
		case R.id.action_select:
			resultIntent = new Intent();
			resultIntent.putExtra("dir", selitem);
			setResult(RESULT_OK, resultIntent);
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
		
	}
	   
}
