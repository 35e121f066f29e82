/*
 * Stand-in for the photo editor's (com.aviary.android.feather) filter start-up: its filters are
 * plain Java, so there is nothing to load.
 */
package com.aviary.android.feather.headless.filters;

import android.content.Context;

import com.aviary.android.feather.headless.AviaryInitializationException;

public class NativeFilterProxy {

    public static void init(Context context, String apiKey) throws AviaryInitializationException {
    }
}
