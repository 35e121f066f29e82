/*
 * Reads and writes two keys in the app's private preferences file. fov is an int with default 360.
 * exposure is an ExposureEnum name with default AUTO. Each setter commits synchronously before
 * returning.
 */
package com.bratatra.util.settings;

import android.content.Context;
import android.content.SharedPreferences;

import com.bratatra.BratatraApp;

/**
 * The shooter's settings, kept in the app's preferences file.
 */
public class Settings {

	private static final String FOV = "fov";
	private static final String EXPOSURE = "exposure";

	private SharedPreferences prefs;

	public Settings(Context context) {
		prefs = context.getSharedPreferences(BratatraApp.PREFS_NAME, Context.MODE_PRIVATE);
	}

	public int getFov() {
		// Any int can be stored, and nothing here checks that it matches one of FovEnum's values.
		return prefs.getInt(FOV, FovEnum.FOV_360.value);
	}

	public void setFov(int fov) {
		prefs.edit().putInt(FOV, fov).commit();
	}

	public ExposureEnum getExposure() {
		// valueOf throws IllegalArgumentException if the stored name matches no constant.
		return ExposureEnum.valueOf(prefs.getString(EXPOSURE, ExposureEnum.AUTO.name()));
	}

	public void setExposure(ExposureEnum exposure) {
		prefs.edit().putString(EXPOSURE, exposure.name()).commit();
	}
}
