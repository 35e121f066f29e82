/*
 * Starts the scan from the constructor and returns at once; with no callback given, callers cannot
 * learn when the scan ends.
 */
package com.welletor.dmd_lib;

import android.content.Context;
import android.media.MediaScannerConnection;

/**
 * Has the media scanner scan one file, so that galleries see it.
 */
public class SingleMediaScanner {

	public SingleMediaScanner(Context context, String path) {
		MediaScannerConnection.scanFile(context, new String[] { path }, null, null);
	}
}
