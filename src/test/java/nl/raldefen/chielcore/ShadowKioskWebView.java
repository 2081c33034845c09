package nl.raldefen.chielcore;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Robolectric's WebView, keeping every script the bridge sends to the page, not just the last. */
@Implements(WebView.class)
public class ShadowKioskWebView extends ShadowWebView {
    static final List<String> EVALUATED = new CopyOnWriteArrayList<>();

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        EVALUATED.add(script);
        super.evaluateJavascript(script, callback);
    }
}
