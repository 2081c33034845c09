/*
 * Drives MainActivity's kiosk behaviour through the callbacks the page and WebView would use. It
 * covers ambient dimming, both on request and after two minutes without a touch, and which capture
 * resources the dashboard origin gets directly. It also covers when the dashboard root is handed
 * to an external browser, which route labels navigation logging writes, and how a dead renderer is
 * dropped and the activity recreated after a growing delay. The helpers build WebView inputs
 * directly (permission requests, navigation requests, renderer-gone details) and read back window
 * brightness and log counts. Each test therefore calls the client methods itself instead of
 * loading a page.
 */
package nl.raldefen.chielcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.view.MotionEvent;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class KioskActivityTest {
    /**
     * Root URL of the dashboard, compared as-is against the browser intent's data string, so it
     * keeps its trailing slash.
     */
    private static final String ROOT = "https://dashboard.kiosk.example/";

    /**
     * A screenBrightness of -1 means the window follows the system brightness; 0.02 is the dimmed
     * level these tests expect.
     */
    static float brightness(MainActivity activity) {
        return activity.getWindow().getAttributes().screenBrightness;
    }

    /**
     * Counts the log lines for a tag whose message starts with the prefix, so any fields after the
     * prefix do not affect the count.
     */
    static long logged(String tag, String message) {
        return ShadowLog.getLogsForTag(tag).stream().filter(item -> item.msg.startsWith(message)).count();
    }

    @Test
    public void ambientDimsOnRequestAndAfterTwoMinutesWithoutTouch() throws Exception {
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            MainActivity activity = controller.get();
            // WebLayer posts ChielKiosk calls as the page would; answer waits up to the given
            // milliseconds for the reply to that call id.
            WebLayer page = new WebLayer(activity);
            JSONObject dimmed = page.answer(page.call("setAmbient", "{\"ambient\":true}"), 500).getJSONObject("data");
            assertTrue(dimmed.getBoolean("ambient"));
            assertEquals(0.02, dimmed.getDouble("brightness"), 1e-6);
            assertEquals(0.02f, brightness(activity), 1e-6);
            JSONObject lit = page.answer(page.call("setAmbient", "{\"ambient\":false}"), 500).getJSONObject("data");
            assertEquals(-1.0, lit.getDouble("brightness"), 1e-6);
            assertEquals(-1f, brightness(activity), 1e-6);

            // Timing trace: 119 s of idle leaves the screen lit, and a touch then restarts the
            // two-minute timer. At 119.9 s after the touch it is still -1. After 0.2 s more (120.1
            // s in total) it dims to 0.02.
            ShadowLooper.idleMainLooper(119, TimeUnit.SECONDS);
            activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
            ShadowLooper.idleMainLooper(119_900, TimeUnit.MILLISECONDS);
            assertEquals(-1f, brightness(activity), 1e-6);
            ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
            assertEquals(0.02f, brightness(activity), 1e-6);
            // A touch while dimmed restores -1 at once, without any looper time passing.
            activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
            assertEquals(-1f, brightness(activity), 1e-6);
        }
    }

    /** A page's capture request, as the WebView hands it to the chrome client. */
    static final class CaptureRequest extends PermissionRequest {
        final Uri origin;
        final String[] resources;
        String[] granted;

        CaptureRequest(String origin, String... resources) {
            this.origin = Uri.parse(origin);
            this.resources = resources;
        }

        @Override public Uri getOrigin() { return origin; }
        @Override public String[] getResources() { return resources; }
        @Override public void grant(String[] resources) { granted = resources; }
        @Override public void deny() {}
    }

    @Test
    public void dashboardGetsAudioCaptureOnlyAndOthersGoToTheBridge() {
        // The app holds RECORD_AUDIO here; the next test leaves it out to reach the other branch.
        KioskHost.grantMicrophone();
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            MainActivity activity = controller.get();
            android.webkit.WebChromeClient chrome = shadowOf(activity.getBridge().getWebView()).getWebChromeClient();
            CaptureRequest dashboard = new CaptureRequest("https://dashboard.kiosk.example",
                    PermissionRequest.RESOURCE_AUDIO_CAPTURE, PermissionRequest.RESOURCE_VIDEO_CAPTURE);
            chrome.onPermissionRequest(dashboard);
            // Of audio plus video, only audio is granted, and no runtime permission dialog is
            // raised for it.
            assertEquals(1, dashboard.granted.length);
            assertEquals(PermissionRequest.RESOURCE_AUDIO_CAPTURE, dashboard.granted[0]);
            assertNull(shadowOf(activity).getLastRequestedPermission());

            // Plain http on the same host, and a different host over https, both fail the origin
            // match. They get a grant other than the audio-only one, and a runtime permission
            // request is raised instead.
            for (String origin : new String[] {"http://dashboard.kiosk.example", "https://other.example"}) {
                CaptureRequest other = new CaptureRequest(origin,
                        PermissionRequest.RESOURCE_AUDIO_CAPTURE, PermissionRequest.RESOURCE_VIDEO_CAPTURE);
                chrome.onPermissionRequest(other);
                assertFalse(origin, java.util.Arrays.equals(dashboard.granted, other.granted));
                assertNotNull(shadowOf(activity).getLastRequestedPermission());
            }
        }
    }

    @Test
    public void dashboardWithoutAppMicrophoneGoesToTheBridge() {
        // Without RECORD_AUDIO granted, even the dashboard origin gets nothing granted directly
        // and a permission request is raised instead.
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            MainActivity activity = controller.get();
            CaptureRequest dashboard = new CaptureRequest("https://dashboard.kiosk.example",
                    PermissionRequest.RESOURCE_AUDIO_CAPTURE, PermissionRequest.RESOURCE_VIDEO_CAPTURE);
            shadowOf(activity.getBridge().getWebView()).getWebChromeClient().onPermissionRequest(dashboard);
            assertNull(dashboard.granted);
            assertNotNull(shadowOf(activity).getLastRequestedPermission());
        }
    }

    /** A navigation as the WebView reports it to its client. */
    static WebResourceRequest navigation(String url, boolean mainFrame, boolean redirect) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return redirect; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    /**
     * Registers a browser activity that resolves https VIEW intents, so an intent aimed at that
     * package finds a handler.
     */
    static void installBrowser() {
        ComponentName browser = new ComponentName("com.android.chrome", "com.google.android.apps.chrome.Main");
        IntentFilter view = new IntentFilter(Intent.ACTION_VIEW);
        view.addCategory(Intent.CATEGORY_DEFAULT);
        view.addDataScheme("https");
        shadowOf(KioskHost.app().getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(KioskHost.app().getPackageManager()).addIntentFilterForActivity(browser, view);
    }

    @Test
    public void dashboardRootOpensInTheBrowserOnceAndTheRestStaysInTheWebView() throws Exception {
        installBrowser();
        // With checkActivities(true), startActivity fails when nothing resolves the intent, as it
        // would on a device; the no-browser test relies on this.
        shadowOf(KioskHost.app()).checkActivities(true);
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            MainActivity activity = controller.get();
            WebView webView = activity.getBridge().getWebView();
            WebViewClient client = shadowOf(webView).getWebViewClient();
            ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);

            // A top-level load of the root that is not a redirect is taken over (true) and sent as
            // a VIEW intent to the browser package with the same URL.
            assertTrue(client.shouldOverrideUrlLoading(webView, navigation(ROOT, true, false)));
            Intent browser = shadowOf(activity).getNextStartedActivity();
            assertEquals("com.android.chrome", browser.getPackage());
            assertEquals(ROOT, browser.getDataString());
            // Repeat trace: 1.4 s after the first hand-off the root is still taken over, but no
            // second intent is started. At 1.6 s an intent starts again, so the repeat window ends
            // between those two times.
            ShadowLooper.idleMainLooper(1_400, TimeUnit.MILLISECONDS);
            assertTrue(client.shouldOverrideUrlLoading(webView, navigation(ROOT, true, false)));
            assertNull(shadowOf(activity).getNextStartedActivity());
            ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
            assertTrue(client.shouldOverrideUrlLoading(webView, navigation(ROOT, true, false)));
            assertNotNull(shadowOf(activity).getNextStartedActivity());

            // Redirects, subframe loads and a path below the root are all left to the WebView
            // (false) and start nothing.
            assertFalse(client.shouldOverrideUrlLoading(webView, navigation(ROOT, true, true)));
            assertFalse(client.shouldOverrideUrlLoading(webView, navigation(ROOT, false, false)));
            assertFalse(client.shouldOverrideUrlLoading(webView,
                    navigation(ROOT + "dashboard-v4/energy/index.html", true, false)));
            assertNull(shadowOf(activity).getNextStartedActivity());

            // With back history available, a redirect-loop error on the root load both hands the
            // root to the browser and steps the WebView back once; the 2 s idle first lets the
            // repeat window from the earlier opens run out.
            shadowOf(webView).setCanGoBack(true);
            ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
            client.onReceivedError(webView, navigation(ROOT, true, false), new WebResourceError() {
                @Override public int getErrorCode() { return WebViewClient.ERROR_REDIRECT_LOOP; }
                @Override public CharSequence getDescription() { return "redirect loop"; }
            });
            ShadowLooper.idleMainLooper();
            assertNotNull(shadowOf(activity).getNextStartedActivity());
            assertEquals(1, shadowOf(webView).getGoBackInvocations());
        }
    }

    @Test
    public void dashboardRootStaysInTheWebViewWithoutABrowser() {
        shadowOf(KioskHost.app()).checkActivities(true);
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            WebView webView = controller.get().getBridge().getWebView();
            ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
            assertFalse(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, navigation(ROOT, true, false)));
            assertEquals(1, logged("ChielNavTrace", "dashboard-open-via-chrome result=no-handler"));
        }
    }

    @Test
    public void navigationLogsOnlySafeRouteLabels() {
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            WebView webView = controller.get().getBridge().getWebView();
            WebViewClient client = shadowOf(webView).getWebViewClient();
            // Each URL maps to a fixed label. Query strings never reach the log, and any dashboard
            // path other than the energy page logs as dashboard-other. A different host logs
            // other-host whatever its path.
            String[][] routes = {
                {"https://dashboard.kiosk.example?token=secret", "dashboard-root"},
                {"https://dashboard.kiosk.example/dashboard-v4/energy/index.html?user=me", "dashboard-energy"},
                {"https://dashboard.kiosk.example/admin/users", "dashboard-other"},
                {"https://other.example/dashboard-v4/energy/index.html", "other-host"},
            };
            for (String[] route : routes) {
                // The log is reset for each route so that get(0) is this route's page-start line.
                ShadowLog.reset();
                client.onPageStarted(webView, route[0], null);
                assertEquals("page-start route=" + route[1], ShadowLog.getLogsForTag("ChielNavTrace").get(0).msg);
            }
        }
    }

    /** The WebView reporting its renderer gone. */
    static boolean rendererGone(MainActivity activity) {
        WebView webView = activity.getBridge().getWebView();
        return shadowOf(webView).getWebViewClient().onRenderProcessGone(webView, new RenderProcessGoneDetail() {
            @Override public boolean didCrash() { return true; }
            @Override public int rendererPriorityAtExit() { return 0; }
        });
    }

    /**
     * The crash count and last crash time are static on MainActivity; KioskHostApplication clears
     * them at each test's application start, so this test begins from zero.
     */
    @Test
    public void deadRendererIsDroppedAndTheActivityRebuilt() {
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            MainActivity first = controller.get();
            WebView dead = first.getBridge().getWebView();
            // Handling the loss detaches and destroys the dead WebView at once; the activity is
            // recreated later on the main looper.
            assertTrue(rendererGone(first));
            assertNull(dead.getParent());
            assertTrue(shadowOf(dead).wasDestroyCalled());
            // Delay trace: after the first crash the same activity is still there at 499 ms and a
            // new one at 500 ms. The second crash also waits 500 ms. The third waits 5 s, with the
            // same activity at 4,999 ms and a new one at 5,000 ms.
            ShadowLooper.idleMainLooper(499, TimeUnit.MILLISECONDS);
            assertSame(first, controller.get());
            ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
            assertNotSame(first, controller.get());

            assertTrue(rendererGone(controller.get()));
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
            MainActivity third = controller.get();
            assertTrue(rendererGone(third));
            ShadowLooper.idleMainLooper(4_999, TimeUnit.MILLISECONDS);
            assertSame(third, controller.get());
            ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
            assertNotSame(third, controller.get());

            // After 61 s without a crash the count starts over, so the next crash logs
            // recoveryAttempt=1.
            ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS);
            ShadowLog.reset();
            rendererGone(controller.get());
            assertEquals(1, logged("ChielWebView", "renderer-gone didCrash=true priority=0 recoveryAttempt=1"));
        }
    }
}
