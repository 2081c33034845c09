package nl.raldefen.chielcore;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The README's start command (not part of the test run): MainActivity through create, start and
 * resume on Robolectric, its main looper run for a few seconds, the app's log on the terminal,
 * with the owner-voice stand-in beside it. The kiosk host has granted the microphone, as its
 * owner does once on the device, and its media player plays any WAV in three seconds.
 * -Dkiosk.call=METHOD -Dkiosk.options=JSON then posts one ChielKiosk call as the page does.
 */
@RunWith(RobolectricTestRunner.class)
public class KioskStart {
    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3_000, 0));
        try (OwnerVoiceStandIn ownerVoice = OwnerVoiceStandIn.start()) {
            ActivityController<MainActivity> controller =
                    Robolectric.buildActivity(MainActivity.class).create().start().resume().visible();
            ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
            String method = System.getProperty("kiosk.call");
            if (method != null) {
                WebLayer page = new WebLayer(controller.get());
                String id = page.call(method, System.getProperty("kiosk.options", "{}"));
                System.out.println("page: " + method + " answered " + page.answer(id, 60_000));
            }
        }
    }
}
