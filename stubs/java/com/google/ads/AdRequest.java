/*
 * Stand-in for the ad service's request (com.google.ads): it takes test devices and keeps nothing.
 */
package com.google.ads;

public class AdRequest {

    public AdRequest addTestDevice(String device) {
        return this;
    }
}
