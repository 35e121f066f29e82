/*
 * Stand-in for the ad service's banner view (com.google.ads), which the Pro build never shows:
 * an empty view that loads nothing.
 */
package com.google.ads;

import android.app.Activity;
import android.view.View;

public class AdView extends View {

    public AdView(Activity activity, AdSize adSize, String adUnitId) {
        super(activity);
    }

    /**
     * The request is ignored here; the real banner view fetches and shows an ad.
     */
    public void loadAd(AdRequest request) {
    }

    /**
     * Does nothing here; the real view releases the ad's resources.
     */
    public void destroy() {
    }
}
