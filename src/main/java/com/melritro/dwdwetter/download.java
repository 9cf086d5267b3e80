/*
 * Background IntentService that refreshes local copies of satellite images in the folder passed as
 * the "dir" extra. It reports through the PendingIntent in the "pending" extra. ftp is only ever
 * false here, so the HTTP branch runs: gethttpdir fetches a list of "name|size" lines, the last
 * dwdwetter.animmax entries are checked, and each file missing locally or differing in length is
 * fetched by gethttp. The reply sends RESULT_CODE if any file was fetched and RESULT_NONE if none
 * were. If the update throws, it sends ERROR_CODE with the exception message in the "file" extra.
 */
package com.melritro.dwdwetter;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.GregorianCalendar;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;

/**
 * IntentService to download the satellite images on a background thread.
 */
public class download extends IntentService {

    /**
     * Also names the IntentService worker thread through the constructor.
     */
    private static final String TAG = download.class.getSimpleName();

    public static final String DIR_EXTRA = "dir";

    public static final String ERROR_EXTRA = "file";

    public static final String PENDING_RESULT_EXTRA = "pending";

    /*
     * Result code when new files were downloaded
     */
    public static final int RESULT_CODE = 0;
    
    public static final int RESULT_NONE = 1;  // nix neues

    /*
     * Result code when the update failed
     */
    public static final int ERROR_CODE = 2;
 	public FTPClient ftpclient = new FTPClient();
/**
 * Copied from dwdwetter's static fields when the service instance is created, so later changes
 * there do not reach a running instance.
 */
private String username=dwdwetter.username,password=dwdwetter.password,server=dwdwetter.server;
private boolean ftp=false;

    public download() {
        super(TAG);
    }


    /**
     * Returns null after a successful download and "exists" when a non-empty local copy is younger
     * than 15 minutes (60 * 15000 ms = 900000 ms). Any other case returns an error text.
     * onHandleIntent counts only null as a fetched file.
     */
    @SuppressWarnings("unused")
	public String gethttp(String x) {
        try {

            URL url = new URL(x);
            String fname=url.getFile();
            // Keeps the last path segment without the query. For example, getFile "/a/b.png?x=1"
            // becomes "/b.png?x=1" and then "/b.png".
            fname=fname.substring(fname.lastIndexOf("/"));
            if (fname.contains("?"))//abschneiden bei ?
                fname=fname.substring(0,fname.indexOf("?"));
            if (fname.startsWith("/") == false)
                fname = "/" + fname;
  			GregorianCalendar cal = new GregorianCalendar();
 			File ftest = new File(DIR + "/" + fname);
 			// Rejects names whose canonical form resolves outside DIR before anything is written.
 			if (!insideDir(ftest))
 				return "invalid file name: " + fname;
 			long llocal = ftest.lastModified();
 			long diff = cal.getTimeInMillis() - llocal;				
 	        if (ftest.exists() == true && ftest.length() > 0 && diff < 60 * 15000)
 	        {
 				Log.w("dwdmarine", "Datei existiert und ist nicht älter als 1/4 Stunde: " + fname);
 	    		return "exists";
 	      	}
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

            BufferedInputStream bi = new BufferedInputStream(urlConnection.getInputStream());
            FileOutputStream fo = new FileOutputStream(DIR+"/"+fname);

            BufferedOutputStream bfo = new BufferedOutputStream(fo);

        try {
        int i;
            // Copies one byte at a time through the buffered streams; if the copy fails, the
            // partial file is deleted so a later run fetches it again.
            while ((i = bi.read()) != -1) {
                bfo.write(i);
            }
 
            }
       catch (Exception e){e.printStackTrace(); bfo.close(); ftest.delete(); return e.toString();}

            bfo.close();
            urlConnection.disconnect();
        } catch(Exception e)
        {e.printStackTrace();
        return e.toString();
        }
        return null;
}
/**
 * Reads the whole response as one char per byte, splits it on newlines and sorts the lines by
 * name. The caller's offset then keeps the last entries in that order. Any failure returns null.
 */
public String[] gethttpdir(String x) {
    try {

        URL url = new URL("http://mirror.example/getfilelist.php?dir="+x);
        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

        BufferedInputStream bi = new BufferedInputStream(urlConnection.getInputStream());

    String stemp="";
    try {
    int i;
        while ((i = bi.read()) != -1) {
            stemp+=(char)i;
        }
        }
   catch (Exception e){e.printStackTrace(); return null;}

        urlConnection.disconnect();
    String sa[]=stemp.split("\n");
   	Arrays.sort(sa);
 return sa;
    } catch(Exception e)
    {e.printStackTrace();
    }
return null;
}

    private String DIR;

    /**
     * Appending the separator stops a sibling such as /sdcard/xy from counting as inside
     * /sdcard/x. For example, /sdcard/x/../y.png resolves to /sdcard/y.png, which does not start
     * with "/sdcard/x/".
     */
    private boolean insideDir(File file) throws IOException {
        String base = new File(DIR).getCanonicalPath();
        if (!base.endsWith(File.separator))
            base = base + File.separator;
        return file.getCanonicalPath().startsWith(base);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        PendingIntent reply = intent.getParcelableExtra(PENDING_RESULT_EXTRA);

        Intent result = new Intent();

        try {
        try {

            // DIR must be set here before gethttp and insideDir run, since both build paths from
            // it.
            DIR = intent.getStringExtra(DIR_EXTRA);
            GregorianCalendar cal = new GregorianCalendar();
           int anzneu=0;
           System.err.println("Start Update");
			File fi = new File(DIR);
  				// mkdir creates only the last path level, so the second check throws when a parent
  				// is missing, and the reply becomes ERROR_CODE.
  				if (fi.isDirectory() == false)
  					fi.mkdir(); // prüfen, erstellen verzeichnis falls nicht da
  				if (fi.isDirectory() == false)	{
  					throw new Exception("cannot create DIR: " + DIR);
  				}
 			if (ftp)
 			{
 				ftpclient.connect(server);
 				ftpclient.login(username, password);
 				ftpclient.enterLocalPassiveMode();
 				ftpclient.setFileType(FTP.BINARY_FILE_TYPE);
 	            if (ftpclient.changeWorkingDirectory("/gds/specials/satweather") == false)	{ // prüfen satweather folder
 					System.err.println("failed change cwd(satweather)");
 				}
 	            else {
 	                FileOutputStream ftest=new FileOutputStream(DIR + "/" + "legend_satweather.png");
 	                if (ftpclient.retrieveFile("legend_satweather.png", ftest) == false)		{
 						System.err.println("failed get legend");
 					}
 	                ftest.close();
 	            FTPFile[] files = ftpclient.listFiles("SWIS_*");
 	            int offset=0;
 	            // Only the newest entries by list order are kept. For example, with 30 files and
 	            // animmax 20, offset is 10 and indices 10 to 29 are checked.
 	            if (files.length > dwdwetter.animmax) // die letzten XX reichen
 	            	offset=files.length-dwdwetter.animmax;
 	            for (int i=offset;i<files.length;i++) {
 					File fi1 = new File(DIR + "/" + files[i].getName());
 					if (!insideDir(fi1)) {
 						System.err.println("skipped " + files[i].getName());
 						continue;
 					}
 					// A length mismatch with the server size is treated as a changed or incomplete
 					// file and triggers a new download.
 					if ((fi1.exists() == false) || (fi1.length() != files[i].getSize())) {
 	                FileOutputStream fo = new FileOutputStream(DIR + "/" + files[i].getName());
 	                if (ftpclient.retrieveFile(files[i].getName(), fo) == false)		{
 						System.err.println("failed get " + files[i].getName());
 					}
 					System.err.println("got file: " + files[i].getName());
 					anzneu++;
 					fo.close();
 					}
 				}
 	            }
 	            }
 			else { // http
 				String liste[]=gethttpdir("gds/specials/satweather");
 	            int offset=0;
 	            if (liste.length > dwdwetter.animmax) // die letzten XX reichen
 	            	offset=liste.length-dwdwetter.animmax;
 				for (int i = offset; i < liste.length; i++) {
 					// Each line splits into name and size, as in "img.png|2048". Integer.decode
 					// also accepts hex and octal forms. A line without '|' or a null listing
 					// throws, and the outer catch then replies with ERROR_CODE.
 					String[] name_zeit = liste[i].split("\\|");
 					File fi1 = new File(DIR + "/" + name_zeit[0]);
 					if ((fi1.exists() == false) || (fi1.length() != Integer.decode(name_zeit[1]))) {
 						String res = gethttp("http://mirror.example/" + name_zeit[0]);
 						if (res != null) {
 							System.err.println("failed get " + name_zeit[0]);
 						} else {
 							System.err.println("got file: " + name_zeit[0]);
 							anzneu++;
 						}
 					}
 				}
 			}
           System.err.println("DWD: FERTIG: update");
           if (anzneu>0)
            reply.send(this, RESULT_CODE, result);
           else
               reply.send(this, RESULT_NONE, result);
        } catch (Exception e) {

            result.putExtra(ERROR_EXTRA, e.getMessage());

            reply.send(this, ERROR_CODE, result);
        }
        } catch (PendingIntent.CanceledException exc) {
            Log.i(TAG, "reply cancelled", exc);
        }


    }
}
