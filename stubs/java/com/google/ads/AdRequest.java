/*
 * Stand-in for the ad service's request (com.google.ads): it only collects test devices.
 */
package com.google.ads;

import java.util.HashSet;
import java.util.Set;

public class AdRequest {

    private final Set<String> testDevices = new HashSet<String>();

    public AdRequest addTestDevice(String device) {
        testDevices.add(device);
        return this;
    }
}
