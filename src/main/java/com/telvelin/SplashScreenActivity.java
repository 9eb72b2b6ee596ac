/*
 * Loads one web page that reports how the app was installed. When the activity is created it sets
 * up a WebView with JavaScript, DOM storage and a script bridge, then asks the Play install
 * referrer service for the referrer. The service's callback picks a ref value from the result and
 * passes it to loadUrl, which adds the install date from getInstallDate. The page therefore loads
 * only after the referrer service answers, and that answer can arrive asynchronously.
 */
package com.telvelin;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerClient.InstallReferrerResponse;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SplashScreenActivity extends AppCompatActivity {

    private static final String TAG = "SplashScreenActivity";
    private boolean webview_lock = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);

        final WebView webview = findViewById(R.id.webView);
        // A plain WebViewClient makes links open inside this WebView instead of being handed to
        // another app.
        webview.setWebViewClient(new WebViewClient());
        webview.getSettings().setJavaScriptEnabled(true);
        webview.getSettings().setDomStorageEnabled(true);
        // The script bridge is added only on API 17 and later; older versions log that it was
        // skipped and load the page without it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            webview.addJavascriptInterface(new AnalyticsWebInterface(this), "AnalyticsWebInterface");
        } else {
            Log.w(TAG, "Not adding JavaScriptInterface, API Version: " + Build.VERSION.SDK_INT);
        }

        final InstallReferrerClient referrerClient = InstallReferrerClient.newBuilder(this).build();
        // Each response code leads to exactly one loadUrl call. In the OK branch, a
        // RemoteException is thrown before the first call, so the catch's call replaces it rather
        // than adding a second.
        referrerClient.startConnection(new InstallReferrerStateListener() {
            @Override
            public void onInstallReferrerSetupFinished(int responseCode) {
                switch (responseCode) {
                    case InstallReferrerResponse.OK:
                        // Connection established.
                        try {
                            ReferrerDetails response = referrerClient.getInstallReferrer();
                            String referrer = response.getInstallReferrer();
                            long referrerClickTime = response.getReferrerClickTimestampSeconds();
                            long appInstallTime = response.getInstallBeginTimestampSeconds();
                            response.getGooglePlayInstantParam();

                            // If encoding fails, ref becomes r_exception, the same value used when
                            // the referrer call fails. Encoding keeps the referrer inside one
                            // query value: utm_source=a&b becomes utm_source%3Da%26b.
                            String encodedReferrer = "exception";
                            try {
                                encodedReferrer = URLEncoder.encode(referrer, "UTF-8");
                            } catch (Exception e) {
                            }
                            loadUrl(webview, "r_" + encodedReferrer);

                            Log.w(TAG, "Referrer is : \n" + encodedReferrer + "\nReferrer Click Time is : " + referrerClickTime + "\nApp Install Time : " + appInstallTime);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                            loadUrl(webview, "r_exception");
                        }
                        break;
                    case InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
                        // API not available on the current Play Store app.
                        loadUrl(webview, "FEATURE_NOT_SUPPORTED");
                        Log.w(TAG, "Feature not supported..");
                        break;
                    case InstallReferrerResponse.SERVICE_UNAVAILABLE:
                        loadUrl(webview, "SERVICE_UNAVAILABLE");
                        // Connection could not be established.
                        Log.w(TAG, "Fail to establish connection");
                        break;
                    default:
                        loadUrl(webview, "DEFAULT");
                }
                // Closing after the switch releases the service connection in every branch once
                // the result has been used.
                referrerClient.endConnection();
            }

            @Override
            public void onInstallReferrerServiceDisconnected() {
                // A disconnect is only logged and does not load the page.
                Log.w(TAG, "Service disconnected..");
            }
        });
    }

    protected void loadUrl(WebView webview, String ref) {
        // ref is inserted as given. Callers pass either a fixed token or r_ followed by an already
        // encoded referrer, so the query stays well formed.
        webview.loadUrl("https://casino-landing.example/instant/?package=com.telvelin&ref=" + ref + "&install_date=" + getInstallDate());
        webview_lock = true;
    }

    protected String getInstallDate() {
        // This fallback value is returned if the package lookup throws.
        String installDate = "2000-01-01";
        try {
            PackageManager packageManager = this.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(this.getPackageName(), 0);
            // firstInstallTime is in milliseconds since the epoch, which is the unit Date expects.
            long installed = packageInfo.firstInstallTime;
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
            // The formatter uses the device's default time zone, so an install near midnight UTC can
            // yield a different day than UTC would.
            installDate = formatter.format(new Date(installed));
        } catch (PackageManager.NameNotFoundException e) {
        }
        return installDate;
    }
}
