/*
 * Stand-in for the photo editor's (com.aviary.android.feather) error when an image can't be
 * loaded or saved.
 */
package com.aviary.android.feather.headless;

public class AviaryExecutionException extends Exception {

    public AviaryExecutionException(String message) {
        super(message);
    }
}
