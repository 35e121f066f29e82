/*
 * Stand-in for the ad service's banner sizes (com.google.ads).
 */
package com.google.ads;

public class AdSize {

    public static final AdSize BANNER = new AdSize(320, 50);

    private final int width, height;

    private AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
