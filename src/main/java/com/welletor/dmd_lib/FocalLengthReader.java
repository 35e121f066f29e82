/*
 * Loads the focal length once, when constructed, and writes it into the shared Globals field that
 * other code reads.
 */
package com.welletor.dmd_lib;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Reads the focal length kept in the library's preferences into Globals.FOCAL_LENGTH; with none
 * kept, the default stays.
 */
class FocalLengthReader {

	FocalLengthReader(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(Globals.PREFERENCE_NAME, Context.MODE_PRIVATE);
		// contains() is checked first, so the getFloat fallback only satisfies the signature and
		// is never the value stored.
		if (prefs.contains(Globals.PREF_FOCAL_LENGTH))
			Globals.FOCAL_LENGTH = prefs.getFloat(Globals.PREF_FOCAL_LENGTH, (float) Globals.FOCAL_LENGTH);
	}
}
