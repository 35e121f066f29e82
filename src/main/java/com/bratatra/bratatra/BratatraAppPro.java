/*
 * Sets the inherited free flag to false when the application is created.
 */
package com.bratatra.bratatra;

import com.bratatra.BratatraApp;

public class BratatraAppPro extends BratatraApp {

    @Override
    public void onCreate() {
        super.onCreate();
        FREE_VERSION = false;
    }
}
