package nl.raldefen.chielcore;

import static org.robolectric.Shadows.shadowOf;

import com.getcapacitor.MessageHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowLooper;

/** The dashboard page's side of the Capacitor bridge: posts ChielKiosk calls, reads the answers. */
final class WebLayer {
    private static final String FROM_NATIVE = "window.Capacitor.fromNative(";
    private final MessageHandler bridge;
    private int callbacks;

    WebLayer(MainActivity activity) {
        ShadowKioskWebView.EVALUATED.clear();
        bridge = (MessageHandler) shadowOf(activity.getBridge().getWebView()).getJavascriptInterface("androidBridge");
    }

    /** Posts a call as the page's Capacitor runtime does; returns its callback id. */
    String call(String method, String options) {
        String id = "cb" + (++callbacks);
        bridge.postMessage("{\"type\":\"message\",\"callbackId\":\"" + id + "\",\"pluginId\":\"ChielKiosk\","
                + "\"methodName\":\"" + method + "\",\"options\":" + options + "}");
        return id;
    }

    /** Runs the main looper, at most maxMs of its time, until the call's first answer reaches the page. */
    JSONObject answer(String id, long maxMs) throws Exception {
        for (long waited = 0; waited <= maxMs; waited += 10) {
            List<JSONObject> answers = answers(id);
            if (!answers.isEmpty()) return answers.get(0);
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            Thread.sleep(2);
        }
        throw new AssertionError("no answer to " + id);
    }

    /** Runs the main looper for ms of its time, giving the bridge's threads real time too. */
    void idle(long ms) throws InterruptedException {
        for (long waited = 0; waited < ms; waited += 10) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            Thread.sleep(2);
        }
    }

    /** Runs what is due on the main looper, without moving its clock, until the condition holds. */
    static void until(BooleanSupplier condition) throws InterruptedException {
        for (int tries = 0; !condition.getAsBoolean(); tries++) {
            if (tries == 2_500) throw new AssertionError("condition not met");
            ShadowLooper.idleMainLooper();
            Thread.sleep(4);
        }
    }

    /** Every answer the page has had for the callback id, in order. */
    List<JSONObject> answers(String id) throws JSONException {
        List<JSONObject> found = new ArrayList<>();
        for (String script : ShadowKioskWebView.EVALUATED) {
            if (!script.startsWith(FROM_NATIVE)) continue;
            JSONObject message = new JSONObject(script.substring(FROM_NATIVE.length(), script.length() - 1));
            if (id.equals(message.optString("callbackId"))) found.add(message);
        }
        return found;
    }

    /** Scripts sent to the page that contain the text, such as a document event's name. */
    long scriptsContaining(String text) {
        return ShadowKioskWebView.EVALUATED.stream().filter(script -> script.contains(text)).count();
    }
}
