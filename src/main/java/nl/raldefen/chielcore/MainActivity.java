/*
 * Runs a Capacitor kiosk activity that keeps the screen awake, dims it to a near-black ambient
 * level after two minutes without touch input, and customizes the bridge WebView. Startup
 * registers the kiosk plugin before the bridge is built, starts the foreground service, queues a
 * delayed wake-word start and forces the wake state. load() then installs a chrome client that
 * grants microphone access only to the dashboard origin, a renderer-crash listener that recreates
 * the activity, and a navigation client that sends top-level dashboard-root loads to an external
 * browser. Ambient state is a main-thread handler plus pending and active flags, shared by the
 * wake, touch, lifecycle and plugin paths.
 */
package nl.raldefen.chielcore;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.content.ContextCompat;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebChromeClient;
import com.getcapacitor.BridgeWebViewClient;
import com.getcapacitor.PluginHandle;
import com.getcapacitor.WebViewListener;

public class MainActivity extends BridgeActivity {
    /**
     * Idle time before the queued runnable switches to ambient; each wake restarts this countdown
     * from zero.
     */
    private static final long CHIEL_AMBIENT_IDLE_MS = 120_000L;
    private static final float CHIEL_AMBIENT_BRIGHTNESS = 0.02f;
    /**
     * All ambient scheduling goes through this main-looper handler, so the runnable and its
     * brightness change run on the UI thread.
     */
    private final Handler chielAmbientHandler = new Handler(Looper.getMainLooper());
    private PowerManager.WakeLock chielScreenWakeLock = null;

    /**
     * True while chielAmbientRunnable is queued; setChielAmbientFromPlugin(false) posts only when
     * this is false, so repeated calls do not stack runnables.
     */
    private boolean chielAmbientPending = false;
    /**
     * Static so the crash count and timestamp survive recreate(), which replaces this activity
     * instance but keeps the process and its static fields.
     */
    private static int chielRendererCrashesInWindow = 0;
    private static long chielRendererLastCrashAtMs = 0;

    /**
     * Clears the pending flag before dimming so the next wake can schedule a new countdown.
     */
    private final Runnable chielAmbientRunnable = () -> {
        chielAmbientPending = false;
        setChielAmbientFromPlugin(true);
    };

    private boolean chielAmbientActive = false;
    private long chielDashboardChromeLastOpenMs = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Must come before super.onCreate, where BridgeActivity builds the bridge from the plugins
        // registered so far.
        registerPlugin(ChielKioskPlugin.class);
        super.onCreate(savedInstanceState);
        ChielWakeForegroundService.start(this);
        // The wake-word start runs 900 ms later because the bridge and plugin instance may not
        // exist yet at this point.
        scheduleChielNativeWakeAutostart();
        ChielTermuxRunnerBridge.tryBootstrap(this);
        enforceKioskWakeState();
        // Starts undimmed and arms the first idle countdown.
        wakeChielAmbientFromPlugin();
    }

    private void acquireChielScreenWakeLock() {
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        if (pm == null) return;
        if (chielScreenWakeLock == null) {
            // SCREEN_DIM_WAKE_LOCK with ACQUIRE_CAUSES_WAKEUP turns the screen on when acquired
            // and keeps it at least dimly lit; the lock object is created once and reused.
            chielScreenWakeLock = pm.newWakeLock(
                    PowerManager.SCREEN_DIM_WAKE_LOCK
                            | PowerManager.ACQUIRE_CAUSES_WAKEUP,
                    "CHIELCORE:KioskScreen");
            // Without reference counting a single release() frees the lock however often acquire()
            // ran; the isHeld check below also stops repeat acquires on each resume or focus gain.
            chielScreenWakeLock.setReferenceCounted(false);
        }
        if (!chielScreenWakeLock.isHeld()) {
            chielScreenWakeLock.acquire();
            Log.i("ChielAmbient", "screen-wakelock acquired mode=SCREEN_DIM");
        }
    }

    private void releaseChielScreenWakeLock() {
        if (chielScreenWakeLock != null && chielScreenWakeLock.isHeld()) {
            chielScreenWakeLock.release();
            Log.i("ChielAmbient", "screen-wakelock released");
        }
    }

    /**
     * Called from onCreate, onResume and on focus gain so the keep-on flag, wake lock and
     * lock-screen behavior are reapplied after anything that cleared them.
     */
    private void enforceKioskWakeState() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        acquireChielScreenWakeLock();
        // setTurnScreenOn and setShowWhenLocked exist only from API 27, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setTurnScreenOn(true);
            setShowWhenLocked(true);
        }
    }

    @Override
    protected void load() {
        // super.load() creates the bridge and its WebView; each install below needs them and
        // returns early if either is still null.
        super.load();
        installChielRendererRecovery();
        installChielNavigationTrace();
        installChielWebChromeClient();
    }

    /**
     * Verleent alleen microfoontoegang aan de dashboard-origin;
     * alle overige verzoeken gaan naar de standaard Bridge-afhandeling.
     */
    private void installChielWebChromeClient() {
        if (getBridge() == null || getBridge().getWebView() == null) return;
        WebView wv = getBridge().getWebView();
        WebSettings ws = wv.getSettings();
        // Lets media start without a user tap, since nobody may touch the kiosk before audio is
        // needed.
        ws.setMediaPlaybackRequiresUserGesture(false);

        wv.setWebChromeClient(new BridgeWebChromeClient(getBridge()) {
            @Override
            public void onPermissionRequest(final PermissionRequest request) {
                final Uri origin = request.getOrigin();
                final String[] resources = request.getResources();
                // Requires https and the exact dashboard host, compared case-insensitively; a null
                // origin, another scheme or another host falls through to super.
                final boolean chielAllowedOrigin =
                        origin != null &&
                                "https".equalsIgnoreCase(origin.getScheme()) &&
                                "dashboard.kiosk.example".equalsIgnoreCase(origin.getHost());
                final boolean audioCaptureRequested = resources != null && java.util.Arrays.stream(resources).anyMatch(PermissionRequest.RESOURCE_AUDIO_CAPTURE::equals);
                // Even for the dashboard origin nothing is granted unless the app itself already
                // holds the RECORD_AUDIO runtime permission.
                final boolean recordAudioGranted = ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
                Log.i("ChielWebView", "permission request origin=" + origin +
                        " audioRequested=" + audioCaptureRequested +
                        " resourceCount=" + (resources == null ? 0 : resources.length) +
                        " recordAudioGranted=" + recordAudioGranted);

                if (chielAllowedOrigin && audioCaptureRequested && recordAudioGranted) {
                    // Least privilege: verleen ALLEEN microfoon voor de core-dashboard origin.
                    final String[] requestedResources = new String[] { PermissionRequest.RESOURCE_AUDIO_CAPTURE };
                    // The grant is posted to the UI thread, and the return below keeps super from
                    // handling the same request a second time.
                    runOnUiThread(() -> {
                        request.grant(requestedResources);
                        Log.i("ChielWebView", "microphone permission granted origin=" + origin +
                                " uiThread=true" +
                                " audioOnly=true" +
                                " userGestureRequired=false");
                    });
                    return;
                }

                super.onPermissionRequest(request);
            }
        });
        Log.i("ChielWebView", "custom WebChromeClient installed");
    }

    /**
     * Native ambient API voor ChielKiosk plugin.
     * backlight via WindowManager LayoutParams.screenBrightness.
     */
    public void setChielAmbientFromPlugin(boolean active) {
        // true dims and cancels any queued runnable; false restores the system brightness and arms
        // the idle countdown unless one is already queued.
        Window window = getWindow();
        WindowManager.LayoutParams attrs = window.getAttributes();
        // 0.02 is a near-black ambient level. BRIGHTNESS_OVERRIDE_NONE hands brightness back to the
        // system setting.
        attrs.screenBrightness = active ? CHIEL_AMBIENT_BRIGHTNESS : WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
        window.setAttributes(attrs);
        // Reapplied in both modes so the dimmed state never lets the screen time out.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        chielAmbientActive = active;
        if (active) {
            chielAmbientHandler.removeCallbacks(chielAmbientRunnable);
            chielAmbientPending = false;
        } else {
            // Does not restart a countdown already running; wakeChielAmbientFromPlugin clears the
            // flag first whenever the timer must restart.
            if (!chielAmbientPending) {
                chielAmbientPending = true;
                chielAmbientHandler.postDelayed(chielAmbientRunnable, CHIEL_AMBIENT_IDLE_MS);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                setTurnScreenOn(true);
            }
        }
        Log.i("ChielAmbient", "native ambient=" + active + " brightness=" + attrs.screenBrightness + " pending=" + chielAmbientPending);
    }

    public boolean isChielAmbientActive() {
        return chielAmbientActive;
    }

    /**
     * Cancelling and clearing before the call makes setChielAmbientFromPlugin(false) post a fresh
     * 120 s runnable, so each touch pushes dimming back by the full idle time.
     */
    public void wakeChielAmbientFromPlugin() {
        chielAmbientHandler.removeCallbacks(chielAmbientRunnable);
        chielAmbientPending = false;
        setChielAmbientFromPlugin(false);
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        wakeChielAmbientFromPlugin();
    }

    @Override
    public void onResume() {
        super.onResume();
        enforceKioskWakeState();
        wakeChielAmbientFromPlugin();
    }

    @Override
    public void onPause() {
        // Stops the countdown while in the background; onResume re-arms it through
        // wakeChielAmbientFromPlugin.
        chielAmbientHandler.removeCallbacks(chielAmbientRunnable);
        super.onPause();
    }

    @Override
    public void onDestroy() {
        chielAmbientHandler.removeCallbacks(chielAmbientRunnable);
        // The screen wake lock is freed only here; onPause leaves it held.
        releaseChielScreenWakeLock();
        super.onDestroy();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            enforceKioskWakeState();
        }
    }

    private void scheduleChielNativeWakeAutostart() {
        // Runs once, 900 ms after onCreate, on the main thread; if the bridge or plugin is not
        // ready then it only logs and does not retry.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            try {
                if (getBridge() == null) {
                    Log.w("ChielWakeWord", "activity-autostart bridge-not-ready");
                    return;
                }
                PluginHandle handle = getBridge().getPlugin("ChielKiosk");
                // Looks the plugin up by its registered name and checks the instance type before
                // casting.
                if (handle == null || !(handle.getInstance() instanceof ChielKioskPlugin)) {
                    Log.w("ChielWakeWord", "activity-autostart plugin-not-ready");
                    return;
                }
                ((ChielKioskPlugin) handle.getInstance()).startWakeWordFromActivity();
            } catch (Exception e) {
                // Any exception from the start is logged and swallowed so it cannot crash the
                // activity.
                Log.e("ChielWakeWord", "activity-autostart error=" + e.getClass().getSimpleName() + ":" + e.getMessage());
            }
        }, 900);
    }

    private void installChielRendererRecovery() {
        if (getBridge() == null || getBridge().getWebView() == null) return;
        WebViewListener listener = new WebViewListener() {
            @Override
            public boolean onRenderProcessGone(WebView webView, RenderProcessGoneDetail detail) {
                long now = SystemClock.elapsedRealtime();
                // The window is measured from the previous crash, not the first: crashes at 0 s,
                // 30 s and 80 s count 1, 2 and 3, while a crash more than 60 s after the last
                // resets the count to 1.
                if (now - chielRendererLastCrashAtMs > 60_000) {
                    chielRendererCrashesInWindow = 0;
                }
                chielRendererLastCrashAtMs = now;
                chielRendererCrashesInWindow++;
                int attempt = chielRendererCrashesInWindow;
                Log.e("ChielWebView", "renderer-gone didCrash=" + detail.didCrash() + " priority=" + detail.rendererPriorityAtExit() + " recoveryAttempt=" + attempt);
                try {
                    // The dead WebView cannot be reused, so it is detached and destroyed; a
                    // failure here is only logged so recovery is still scheduled.
                    ViewParent parent = webView.getParent();
                    if (parent instanceof ViewGroup) ((ViewGroup) parent).removeView(webView);
                    webView.destroy();
                } catch (Exception e) {
                    Log.e("ChielWebView", "renderer-cleanup-failed", e);
                }
                // Maak app zelf-herstellend: eerst snelle retry; bij herhaalde crashes een langere wachttijd.
                final long delayMs = attempt >= 3 ? 5_000 : 500;
                // Attempts 1 and 2 recreate after 500 ms, attempt 3 and later after 5 s;
                // recreate() is skipped if the activity is already finishing or destroyed.
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    if (!isFinishing() && !isDestroyed()) {
                        Log.w("ChielWebView", "renderer-recovery-recreate delayMs=" + delayMs);
                        recreate();
                    }
                }, delayMs);
                // Returning true reports the crash as handled, so the WebView does not take the
                // app process down with it.
                return true;
            }
        };
        getBridge().addWebViewListener(listener);
        Log.i("ChielWebView", "renderer-recovery-listener-installed");
    }

    /**
     * Reduces a URL to one of five fixed labels so the navigation logs carry no full address, path
     * or query; a URL with the dashboard host and path "/" gives dashboard-root, any other host
     * gives other-host.
     */
    private String chielSafeNavRoute(Uri uri) {
        if (uri == null) return "invalid-uri";
        // Only the host is checked here, so http and https URLs map to the same dashboard labels.
        if (!"dashboard.kiosk.example".equalsIgnoreCase(uri.getHost())) return "other-host";
        String path = uri.getPath();
        if (path == null || path.isEmpty() || "/".equals(path)) return "dashboard-root";
        if ("/dashboard-v4/energy/index.html".equals(path)) return "dashboard-energy";
        return "dashboard-other";
    }

    /**
     * Adds a scheme check to the root label, so only http or https loads of the dashboard root
     * qualify.
     */
    private boolean chielIsDashboardRootNav(Uri uri) {
        return uri != null
                && "dashboard-root".equals(chielSafeNavRoute(uri))
                && ("https".equalsIgnoreCase(uri.getScheme()) || "http".equalsIgnoreCase(uri.getScheme()));
    }

    private boolean chielOpenDashboardInChrome() {
        long now = SystemClock.elapsedRealtime();
        // A call within 1.5 s of the last launch returns true without launching again, so callers
        // still treat the load as handled; the timestamp changes only after a successful launch.
        if (now - chielDashboardChromeLastOpenMs < 1500) {
            return true; // absorbeer redirect-loop; eerste open is genoeg.
        }
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://dashboard.kiosk.example/"));
            // Pinning the package means a device without that app throws
            // ActivityNotFoundException, and the false result lets the WebView load the page
            // itself.
            intent.setPackage("com.android.chrome");
            startActivity(intent);
            chielDashboardChromeLastOpenMs = now;
            Log.i("ChielNavTrace", "dashboard-open-via-chrome result=launched");
            return true;
        } catch (ActivityNotFoundException e) {
            Log.w("ChielNavTrace", "dashboard-open-via-chrome result=no-handler");
            return false;
        }
    }

    private void installChielNavigationTrace() {
        if (getBridge() == null || getBridge().getWebView() == null) return;
        // Replaces the bridge's WebViewClient; every override calls super, so the bridge's default
        // loading behavior stays in place.
        BridgeWebViewClient client = new BridgeWebViewClient(getBridge()) {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                if (request != null && request.isForMainFrame()) {
                    Log.i("ChielNavTrace", "navigation route=" + chielSafeNavRoute(request.getUrl()) + " redirect=" + request.isRedirect());
                }
                // Only a non-redirect top-frame load of the dashboard root is diverted; subframes,
                // redirects and a failed launch all fall through to normal loading.
                if (request != null
                        && request.isForMainFrame()
                        && !request.isRedirect()
                        && chielIsDashboardRootNav(request.getUrl())
                        && chielOpenDashboardInChrome()) {
                    return true; // dashboard opent in Chrome buiten de WebView.
                }
                return super.shouldOverrideUrlLoading(view, request);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                Log.i("ChielNavTrace", "page-start route=" + chielSafeNavRoute(Uri.parse(url)));
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                Log.i("ChielNavTrace", "page-finished route=" + chielSafeNavRoute(Uri.parse(url)));
                super.onPageFinished(view, url);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                if (request != null && request.isForMainFrame()) {
                    Log.w("ChielNavTrace", "main-error code=" + (error == null ? 0 : error.getErrorCode()) + " route=" + chielSafeNavRoute(request.getUrl()));
                }
                super.onReceivedError(view, request, error);
                // On a redirect-loop error at the dashboard root the page opens externally and the
                // WebView steps back off the failed entry; by the && order the launch is tried
                // before canGoBack is checked.
                if (request != null
                        && request.isForMainFrame()
                        && error != null
                        && error.getErrorCode() == WebViewClient.ERROR_REDIRECT_LOOP
                        && chielIsDashboardRootNav(request.getUrl())
                        && chielOpenDashboardInChrome()
                        && view.canGoBack()) {
                    // canGoBack is checked again inside the post because history can change before
                    // the posted step runs.
                    view.post(() -> {
                        if (view.canGoBack()) view.goBack();
                    });
                }
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                if (request != null && request.isForMainFrame()) {
                    Log.w("ChielNavTrace", "main-http-error status=" + (errorResponse == null ? 0 : errorResponse.getStatusCode()) + " route=" + chielSafeNavRoute(request.getUrl()));
                }
                super.onReceivedHttpError(view, request, errorResponse);
            }
        };
        getBridge().getWebView().setWebViewClient(client);
        Log.i("ChielNavTrace", "installed local=true privacy=safe noCookies=true");
    }
}
