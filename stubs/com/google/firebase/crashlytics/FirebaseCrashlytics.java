// Stand-in for Firebase Crashlytics (com.google.firebase:firebase-crashlytics), which is not
// served here: breadcrumbs and custom keys go to Android's log under the tag
// "FirebaseCrashlytics" (a key as "key = value").
package com.google.firebase.crashlytics;

import android.util.Log;

public final class FirebaseCrashlytics {

    public static final String TAG = "FirebaseCrashlytics";

    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    private FirebaseCrashlytics() {
    }

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void log(String message) {
        Log.i(TAG, message);
    }

    public void setCustomKey(String key, String value) {
        Log.i(TAG, key + " = " + value);
    }

    public void setCustomKey(String key, double value) {
        Log.i(TAG, key + " = " + value);
    }
}
