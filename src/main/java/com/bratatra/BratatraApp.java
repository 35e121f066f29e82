/*
 * Holds the preferences file name and a static free flag that isFree reports and subclasses can
 * set.
 */
package com.bratatra;

import android.app.Application;

public class BratatraApp extends Application {

    public static final String PREFS_NAME = "BratatraPrefsFile";

    protected static boolean FREE_VERSION = false;

    public static boolean isFree() {
        return FREE_VERSION;
    }
}
