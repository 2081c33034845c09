package nl.raldefen.chielcore;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The README's start command (not part of the test run): MainActivity through create, start and
 * resume on Robolectric, its main looper run for a few seconds, the app's log on the terminal.
 * The kiosk host has granted the microphone, as its owner does once on the device.
 */
@RunWith(RobolectricTestRunner.class)
public class KioskStart {
    @Test
    public void start() {
        ShadowLog.stream = System.out;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Robolectric.buildActivity(MainActivity.class).create().start().resume().visible();
        ShadowLooper.idleMainLooper(Duration.ofSeconds(5).toMillis(), java.util.concurrent.TimeUnit.MILLISECONDS);
    }
}
