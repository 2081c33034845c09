package nl.raldefen.chielcore;

import android.app.Application;
import android.content.pm.PackageInfo;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.robolectric.shadows.ShadowWebView;

/**
 * Host configuration for the tests and the start command: the device's WebView package, which
 * Capacitor checks before it loads the dashboard. Robolectric keeps one class loader for all
 * tests, so each test's application start also clears the app's process-wide state, as a new
 * process on the device would. The app itself names no Application class.
 */
public class KioskHostApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "131.0.6778.200";
        ShadowWebView.setCurrentWebViewPackage(webView);
        newProcess();
    }

    private static void newProcess() {
        try {
            Method resetEngine = ChielSharedTextToSpeech.class.getDeclaredMethod("resetEngine");
            resetEngine.setAccessible(true);
            resetEngine.invoke(null);
            set(ChielSharedTextToSpeech.class, "current", null);
            set(ChielSharedTextToSpeech.class, "microphoneGuardUntilMs", 0L);
            set(ChielPersonalWavPlayer.class, "current", null);
            set(ChielPersonalWavPlayer.class, "busy", false);
            set(ChielLaptopSpeechReceiver.class, "current", null);
            set(MainActivity.class, "chielRendererCrashesInWindow", 0);
            set(MainActivity.class, "chielRendererLastCrashAtMs", 0L);
        } catch (ReflectiveOperationException error) {
            throw new IllegalStateException(error);
        }
    }

    private static void set(Class<?> owner, String name, Object value) throws ReflectiveOperationException {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
