// Stand-in for the Google Analytics library/service, which is not available here: send() writes
// the hit and the current screen name to the log instead of reporting it.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {

    private static final String TAG = "Analytics";

    private final String trackingId;
    private String screenName;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> params) {
        Log.d(TAG, trackingId + " screen=" + screenName + " hit=" + params);
    }
}
