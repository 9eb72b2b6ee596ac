/*
 * Robolectric tests that start the app through its launch intent and check the WebView setup and
 * the URL it loads. That URL joins the page address, a referrer part and the local install date.
 * installStore fakes a Play Store package and its referrer service so each lookup outcome can be
 * driven. The bridge test reads the FirebaseAnalytics log tag to see what reached analytics.
 */
package com.telvelin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.*;
import android.content.pm.*;
import android.os.*;
import android.webkit.WebView;

import com.google.android.finsky.externalreferrer.IGetInstallReferrerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenActivityTest {

    /**
     * The referrer part follows "ref=". It is either a setup answer name or "r_" plus the encoded
     * referrer, and "&install_date=" comes after it.
     */
    private static final String PAGE = "https://casino-landing.example/instant/?package=com.telvelin&ref=";
    private static final ComponentName STORE = new ComponentName("com.android.vending",
            "com.google.android.finsky.externalreferrer.GetInstallReferrerService");

    private final Application app = RuntimeEnvironment.getApplication();

    private WebView launch() {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage("com.telvelin");
        // This proves the manifest's launcher entry is SplashScreenActivity, so every test
        // exercises the real start path.
        assertEquals(SplashScreenActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(SplashScreenActivity.class, intent).setup().get().findViewById(R.id.webView);
    }

    private String loaded() {
        return shadowOf(launch()).getLastLoadedUrl();
    }

    private ShadowApplication installStore(String referrer) {
        PackageInfo store = new PackageInfo();
        store.packageName = STORE.getPackageName();
        store.versionCode = 80837300;
        store.services = new ServiceInfo[] {new ServiceInfo()};
        store.services[0].packageName = store.packageName;
        store.services[0].name = STORE.getClassName();
        shadowOf(app.getPackageManager()).installPackage(store);
        // The bound service answers call c. An empty referrer makes it throw RemoteException. Any
        // other value, null included, comes back under install_referrer.
        shadowOf(app).setComponentNameAndServiceForBindService(STORE, new IGetInstallReferrerService.Stub() {
            @Override
            public Bundle c(Bundle request) throws RemoteException {
                if ("".equals(referrer)) throw new RemoteException();
                Bundle answer = new Bundle();
                answer.putString("install_referrer", referrer);
                return answer;
            }
        });
        return shadowOf(app);
    }

    @Test
    public void startsWithBridgeAndLoadsPageWithoutPlayStore() {
        WebView webView = launch();
        assertNotNull(shadowOf(webView).getWebViewClient());
        assertTrue(webView.getSettings().getJavaScriptEnabled() && webView.getSettings().getDomStorageEnabled());
        assertTrue(shadowOf(webView).getJavascriptInterface("AnalyticsWebInterface") instanceof AnalyticsWebInterface);
        // With no store package installed, the referrer part is FEATURE_NOT_SUPPORTED.
        assertTrue(shadowOf(webView).getLastLoadedUrl().startsWith(PAGE + "FEATURE_NOT_SUPPORTED&install_date="));
    }

    @Test
    public void loadsPageWithEncodedReferrerAndLocalInstallDate() {
        // 2024-03-09 12:00 UTC is already 2024-03-10 on the device's UTC+14 clock.
        TimeZone.setDefault(TimeZone.getTimeZone("Pacific/Kiritimati"));
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo("com.telvelin").firstInstallTime = 1709985600000L;
        installStore("utm_source=a b&x");
        // The referrer is form-encoded and prefixed with "r_": the space becomes +, = becomes %3D
        // and & becomes %26.
        assertEquals(PAGE + "r_utm_source%3Da+b%26x&install_date=2024-03-10", loaded());
    }

    @Test
    public void loadsPageWithSetupAnswerWhenNoReferrer() {
        // A null referrer and a RemoteException both yield r_exception. A SecurityException thrown
        // on bind yields DEFAULT, and an unbindable service yields SERVICE_UNAVAILABLE.
        ShadowApplication device = installStore(null);
        assertTrue(loaded().startsWith(PAGE + "r_exception&"));
        installStore("");
        assertTrue(loaded().startsWith(PAGE + "r_exception&"));
        device.setThrowInBindService(new SecurityException());
        assertTrue(loaded().startsWith(PAGE + "DEFAULT&"));
        device.setThrowInBindService(null);
        device.declareComponentUnbindable(STORE);
        assertTrue(loaded().startsWith(PAGE + "SERVICE_UNAVAILABLE&"));
    }

    @Test
    public void installDateFallsBackWhenPackageUnknown() {
        SplashScreenActivity activity = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        shadowOf(app.getPackageManager()).removePackage("com.telvelin");
        // Once the package info is gone, getInstallDate falls back to this fixed date instead of
        // failing.
        assertEquals("2000-01-01", activity.getInstallDate());
    }

    @Test
    public void bridgeHandsEventsAndUserPropertiesToFirebaseAnalytics() {
        AnalyticsWebInterface bridge = (AnalyticsWebInterface) shadowOf(launch()).getJavascriptInterface("AnalyticsWebInterface");
        bridge.logEvent("buy", "{\"item\":\"gold\",\"count\":3,\"price\":1.5}");
        bridge.setUserProperty("tier", "vip");
        bridge.logEvent("broken", "not json");
        var logs = ShadowLog.getLogsForTag("FirebaseAnalytics");
        // Long values print without a decimal point and double values with one, which shows the
        // type chosen in logEvent.
        assertEquals("Event buy Bundle[{item=gold, count=3, price=1.5}]", logs.get(0).msg);
        assertEquals("User property tier=vip", logs.get(1).msg);
        // Unparseable parameters still log the event, with an empty bundle.
        assertEquals("Event broken Bundle[{}]", logs.get(2).msg);
    }
}
