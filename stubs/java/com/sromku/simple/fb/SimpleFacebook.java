/*
 * Stand-in for the sign-in service (com.sromku.simple.fb), which cannot be reached here: login
 * signs in at once and invite completes, each through the listener handed in.
 */
package com.sromku.simple.fb;

import android.app.Activity;
import android.content.Intent;

public class SimpleFacebook {

    public interface OnLoginListener {
        void onFail(String reason);

        void onException(Throwable throwable);

        void onThinking();

        void onLogin();

        void onNotAcceptingPermissions();
    }

    public interface OnInviteListener {
        void onException(Throwable throwable);

        void onFail(String reason);

        void onCancel();

        void onComplete();
    }

    private static SimpleFacebook instance;

    /**
     * The configuration is ignored here, while the library keeps it for later logins.
     */
    public static void setConfiguration(SimpleFacebookConfiguration newConfiguration) {
    }

    /**
     * The activity is ignored here, while the library keeps the latest one it is handed.
     */
    public static SimpleFacebook getInstance(Activity activity) {
        if (instance == null)
            instance = new SimpleFacebook();
        return instance;
    }

    public void login(OnLoginListener listener) {
        listener.onLogin();
    }

    public void invite(String message, OnInviteListener listener) {
        listener.onComplete();
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    }
}
