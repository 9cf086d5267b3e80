/*
 * Converts a storage-framework tree URI into a file-system path by splitting its document id into
 * volume and relative folder.
 */
package com.melritro.dwdwetter;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;

public class FileUtil {

	// content://com.android.externalstorage.documents/tree/primary%3ADWD -> <externer Speicher>/DWD
	public static String getFullPathFromTreeUri(Uri treeUri, Context con) {
		// The limit of 2 keeps any further colons in the folder part; "primary:" yields an empty
		// second part and "primary" yields none, and both return the bare volume.
		String[] teile = DocumentsContract.getTreeDocumentId(treeUri).split(":", 2);
		String volume = teile[0].equals("primary") ? Environment.getExternalStorageDirectory().getPath() : "/storage/" + teile[0];
		if (teile.length < 2 || teile[1].isEmpty())
			return volume;
		return volume + "/" + teile[1];
	}
}
