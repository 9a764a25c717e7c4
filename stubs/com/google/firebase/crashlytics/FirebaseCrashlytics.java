/* Stand-in for Firebase Crashlytics (needs a Firebase project and its servers): the lines for a crash report go to logcat. */
package com.google.firebase.crashlytics;

import android.util.Log;

public final class FirebaseCrashlytics {
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    private FirebaseCrashlytics() {}

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    /**
     * Only logcat; the real call feeds crash reports.
     */
    public void log(String message) {
        Log.i("FirebaseCrashlytics", message);
    }
}
