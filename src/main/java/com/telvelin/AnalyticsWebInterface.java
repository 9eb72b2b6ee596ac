/*
 * Lets JavaScript in a WebView report to Firebase Analytics through two bridge methods. logEvent
 * turns a JSON object of parameters into a Bundle before logging the named event. setUserProperty
 * passes its arguments straight through.
 */
package com.telvelin;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.google.firebase.analytics.FirebaseAnalytics;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

public class AnalyticsWebInterface {

    private static final String TAG = "AnalyticsWebInterface";
    private final FirebaseAnalytics mAnalytics;

    public AnalyticsWebInterface(Context context) {
        mAnalytics = FirebaseAnalytics.getInstance(context);
    }

    @JavascriptInterface
    public void logEvent(String name, String jsonParams) {
        Bundle bundle = new Bundle();
        try {
            // Only string and numeric values are copied. Booleans, nulls, arrays and nested
            // objects are skipped. For example, {"count":3,"price":1.5} gives count as a long 3
            // and price as a double 1.5.
            JSONObject json = new JSONObject(jsonParams);
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Object value = json.get(key);
                if (value instanceof String) {
                    bundle.putString(key, (String) value);
                } else if (value instanceof Integer || value instanceof Long) {
                    bundle.putLong(key, ((Number) value).longValue());
                } else if (value instanceof Number) {
                    bundle.putDouble(key, ((Number) value).doubleValue());
                }
            }
        } catch (JSONException e) {
            // Only the constructor can fail here, so the bundle stays empty and the event is still
            // sent.
            Log.w(TAG, "Failed to parse JSON, logging the event with no params", e);
        }
        mAnalytics.logEvent(name, bundle);
    }

    @JavascriptInterface
    public void setUserProperty(String name, String value) {
        mAnalytics.setUserProperty(name, value);
    }
}
