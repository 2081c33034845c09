package nl.raldefen.chielcore;

import android.app.Application;
import android.content.pm.PackageInfo;

import org.robolectric.shadows.ShadowWebView;

/**
 * Host configuration for the tests and the start command: the device's WebView package, which
 * Capacitor checks before it loads the dashboard. The app itself names no Application class.
 */
public class KioskHostApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "131.0.6778.200";
        ShadowWebView.setCurrentWebViewPackage(webView);
    }
}
