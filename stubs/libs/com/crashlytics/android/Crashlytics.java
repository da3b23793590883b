// Stand-in for the Crashlytics crash reporting library/service, which is not available here:
// reported exceptions are written to the log.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {

    private static final String TAG = "Crashlytics";

    public static void logException(Throwable throwable) {
        if (throwable == null) {
            Log.e(TAG, "logException called with no throwable");
        } else {
            Log.e(TAG, "Logged exception", throwable);
        }
    }
}
