/*
 * Stand-in for the photo editor's (com.aviary.android.feather) error when its filters can't start.
 */
package com.aviary.android.feather.headless;

public class AviaryInitializationException extends Exception {

    public AviaryInitializationException(String message) {
        super(message);
    }
}
