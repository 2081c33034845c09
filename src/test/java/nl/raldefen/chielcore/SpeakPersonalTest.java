/*
 * Tests the speakPersonal ChielKiosk call end to end. While the owner-voice server runs, a valid
 * Dutch request answers ok and spoken in owner-native mode, and exactly one media source is
 * played. With no server running, blank text, a different client id and the valid request are each
 * rejected with their own message.
 */
package nl.raldefen.chielcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class SpeakPersonalTest {
    /**
     * The valid request is used twice: for the played case, and, with no server started, for the
     * unavailable case.
     */
    private static final String DUTCH = "{\"text\":\"Goedemorgen, de koffie is klaar\",\"clientId\":\"kiosk-1\",\"role\":\"primary\"}";

    @Test
    public void speakPersonalPlaysTheOwnerVoiceWav() throws Exception {
        // The provider is consulted for each data source set on a player, so the list counts
        // playbacks; each source reports a 1.5 s duration.
        List<DataSource> played = new CopyOnWriteArrayList<>();
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(1_500, 0);
        });
        try (OwnerVoiceStandIn server = OwnerVoiceStandIn.start();
             ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            WebLayer page = new WebLayer(controller.get());
            // The 30 s limit covers the round trip to the server process and the playback.
            JSONObject answer = page.answer(page.call("speakPersonal", DUTCH), 30_000);

            assertTrue(answer.toString(), answer.getBoolean("success"));
            JSONObject data = answer.getJSONObject("data");
            assertTrue(data.getBoolean("ok"));
            assertTrue(data.getBoolean("spoken"));
            assertEquals("owner-native", data.getString("mode"));
            assertEquals(1, played.size());
        }
    }

    @Test
    public void speakPersonalRejectsBadInputAndAnAbsentServer() throws Exception {
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            WebLayer page = new WebLayer(controller.get());
            // Each rejection is checked by its user-facing message in the app's Dutch: blank text,
            // client id "k1" instead of "kiosk-1", and the valid request with no server started.
            assertRejected(page, "{\"text\":\"  \",\"clientId\":\"kiosk-1\",\"role\":\"primary\"}", "Eigen-stemaanvraag ongeldig");
            assertRejected(page, "{\"text\":\"Hallo\",\"clientId\":\"k1\",\"role\":\"primary\"}", "Ongeldige privé-stemaanvraag");
            assertRejected(page, DUTCH, "Eigen stem tijdelijk niet beschikbaar");
        }
    }

    /**
     * Rejections come back with success false and the message under error.
     */
    private static void assertRejected(WebLayer page, String options, String message) throws Exception {
        JSONObject answer = page.answer(page.call("speakPersonal", options), 30_000);
        assertFalse(answer.getBoolean("success"));
        assertEquals(message, answer.getJSONObject("error").getString("message"));
    }
}
