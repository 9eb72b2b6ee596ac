// Stand-in for Firebase Analytics (served only as an AAR over ~18 further AARs, needing Google's servers and
// a Firebase project): it writes each event and user property to the log.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public final class FirebaseAnalytics {

    private static final String TAG = "FirebaseAnalytics";

    public static FirebaseAnalytics getInstance(Context context) {
        // Returns a new object each call, unlike Firebase, which returns one shared instance.
        return new FirebaseAnalytics();
    }

    public void logEvent(String name, Bundle params) {
        Log.i(TAG, "Event " + name + " " + params);
    }

    public void setUserProperty(String name, String value) {
        Log.i(TAG, "User property " + name + "=" + value);
    }
}
