/*
 * Robolectric checks of the wake-word path: starting and stopping listening through the page
 * bridge, matching recognizer results against wake phrases, sending wakes as page events, and
 * keeping the last wake in ChielPendingWakeStore until the page acknowledges its sequence. Each
 * case feeds results or error codes into the latest shadow SpeechRecognizer, then reads page
 * answers, ChielWakeWord log lines and the store. Cases that expect recognizer callbacks call
 * installSpeechService first; wakeModeWithoutSpeechServiceEndsInErrorState shows that without it
 * the start still answers but the state later turns to error. The store lives in
 * SharedPreferences, so a wake retained before the activity is built changes how it starts.
 */
package nl.raldefen.chielcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.speech.SpeechRecognizer;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSpeechRecognizer;

@RunWith(RobolectricTestRunner.class)
public class WakeWordTest {
    /**
     * The candidates go under RESULTS_RECOGNITION in the order given, so the matcher sees them as
     * alternatives of one result.
     */
    static Bundle heard(String... candidates) {
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(candidates)));
        return results;
    }

    static ShadowSpeechRecognizer recognizer() {
        // The latest instance is used, so after a stop or restart the checks target whichever
        // recognizer was created last.
        return shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
    }

    static long logged(String message) {
        // Counts by prefix; counts build up across a case until ShadowLog.reset is called.
        return ShadowLog.getLogsForTag("ChielWakeWord").stream().filter(item -> item.msg.startsWith(message)).count();
    }

    /** startWakeWord from the page, the owner granting the microphone when asked. */
    static JSONObject startWithDialog(WebLayer page, MainActivity activity, String options) throws Exception {
        // The call must be posted before the dialog is answered, since the grant responds to the
        // permission request that the call raises.
        String start = page.call("startWakeWord", options);
        KioskHost.answerMicrophoneDialog(activity, true);
        return page.answer(start, 1_000);
    }

    @Test
    public void heeChielAfterGrantedPermissionWakesThePage() throws Exception {
        KioskHost.installSpeechService();
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            MainActivity activity = controller.get();
            WebLayer page = new WebLayer(activity);
            // The callback id stays registered and receives every wakeWord event, which answer
            // later reads.
            String wakeEvents = page.call("addListener", "{\"eventName\":\"wakeWord\"}");
            JSONObject started = startWithDialog(page, activity, "{}").getJSONObject("data");
            assertTrue(started.getBoolean("listening"));
            assertEquals("hee chiel", started.getString("wakeWord"));
            assertEquals("android-speech-recognizer", started.getString("mode"));

            activity.setChielAmbientFromPlugin(true);
            // A non-matching phrase is dropped, and within 300 ms the recognizer has been started
            // a second time, per the two startListening lines.
            recognizer().triggerOnResults(heard("goedemorgen"));
            page.idle(300);
            assertEquals(2, logged("startListening"));

            recognizer().triggerOnResults(heard("Hee Chiel"));
            // The event keeps the phrase's original casing.
            JSONObject wake = page.answer(wakeEvents, 1_000).getJSONObject("data");
            assertEquals("Hee Chiel", wake.getString("phrase"));
            assertEquals("android-speech-recognizer", wake.getString("source"));
            // Besides the event, one script naming chiel-wake-word is sent to the page.
            assertEquals(1, page.scriptsContaining("chiel-wake-word"));
            // A wake ends ambient mode even though it was switched on just before.
            assertFalse(activity.isChielAmbientActive());
            // The event and the store share one sequence number, which the page later uses to
            // acknowledge the wake.
            assertEquals(wake.getInt("sequence"), ChielPendingWakeStore.peek(activity).sequence);
            assertTrue(ChielPendingWakeStore.peek(activity).pending());
        }
    }

    @Test
    public void deniedMicrophoneRejectsStart() throws Exception {
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            WebLayer page = new WebLayer(controller.get());
            String start = page.call("startWakeWord", "{}");
            KioskHost.answerMicrophoneDialog(controller.get(), false);
            assertFalse(page.answer(start, 1_000).getBoolean("success"));
        }
    }

    @Test
    public void commandModeFallsBackFromVoskAndEmitsTheSpokenCommand() throws Exception {
        KioskHost.installSpeechService();
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            WebLayer page = new WebLayer(controller.get());
            String wakeEvents = page.call("addListener", "{\"eventName\":\"wakeWord\"}");
            JSONObject started = startWithDialog(page, controller.get(), "{\"commandMode\":true}").getJSONObject("data");
            // The start reports vosk-offline even though the log then shows a fallback to the
            // system recognizer for reason vosk-model.
            assertEquals("vosk-offline", started.getString("mode"));
            WebLayer.until(() -> logged("vosk fallback to system reason=vosk-model commandMode=true") == 1);

            // In command mode any text is passed on whole as the phrase, with the command source
            // rather than the wake source.
            recognizer().triggerOnResults(heard("zet de lampen aan"));
            JSONObject command = page.answer(wakeEvents, 1_000).getJSONObject("data");
            assertEquals("zet de lampen aan", command.getString("phrase"));
            assertEquals("android-speech-command", command.getString("source"));

            // The handled command ends the session: resume arms wake mode again.
            page.answer(page.call("ackPendingWake", "{\"sequence\":" + command.getInt("sequence") + "}"), 1_000);
            // The ack must come first: a pending wake defers the resume arm, as
            // storedWakeDefersAutostartAndResumeArm shows.
            controller.pause().resume();
            recognizer().triggerOnResults(heard("Hee Chiel"));
            assertEquals(1, logged("candidate-accepted phrase=Hee Chiel source=android-speech-recognizer"));
        }
    }

    @Test
    public void wakeModeWithoutSpeechServiceEndsInErrorState() throws Exception {
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            WebLayer page = new WebLayer(controller.get());
            String states = page.call("addListener", "{\"eventName\":\"wakeWordState\"}");
            assertEquals("vosk-offline", startWithDialog(page, controller.get(), "{}").getJSONObject("data").getString("mode"));
            // With no speech service, a state event reports error with reason
            // vosk-model-speech-unavailable within 5 seconds.
            JSONObject state = page.answer(states, 5_000).getJSONObject("data");
            assertEquals("error", state.getString("state"));
            assertEquals("vosk-model-speech-unavailable", state.getString("error"));
        }
    }

    @Test
    public void stopWakeWordStopsListening() throws Exception {
        KioskHost.installSpeechService();
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            WebLayer page = new WebLayer(controller.get());
            startWithDialog(page, controller.get(), "{}");
            // The listener is added after the start, so the first state it receives comes from the
            // stop.
            String states = page.call("addListener", "{\"eventName\":\"wakeWordState\"}");
            JSONObject stopped = page.answer(page.call("stopWakeWord", "{}"), 1_000).getJSONObject("data");
            assertTrue(stopped.getBoolean("ok"));
            assertFalse(stopped.getBoolean("listening"));
            assertEquals("stopped", page.answer(states, 1_000).getJSONObject("data").getString("state"));
            // Stopping destroys the recognizer instead of only muting it.
            assertTrue(recognizer().isDestroyed());
        }
    }

    @Test
    public void pendingWakeIsReportedUntilItsSequenceIsAcknowledged() throws Exception {
        KioskHost.installSpeechService();
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            WebLayer page = new WebLayer(controller.get());
            startWithDialog(page, controller.get(), "{}");
            // "michiel" counts as a wake and is stored pending without any event listener.
            recognizer().triggerOnResults(heard("michiel"));
            JSONObject pending = page.answer(page.call("consumePendingWake", "{}"), 1_000).getJSONObject("data");
            assertTrue(pending.getBoolean("pending"));
            assertEquals("michiel", pending.getString("phrase"));
            int sequence = pending.getInt("sequence");

            // A sequence one higher than the stored one is refused and leaves the wake pending.
            JSONObject other = page.answer(page.call("ackPendingWake", "{\"sequence\":" + (sequence + 1) + "}"), 1_000).getJSONObject("data");
            assertFalse(other.getBoolean("acked"));
            assertTrue(other.getBoolean("pending"));
            JSONObject acked = page.answer(page.call("ackPendingWake", "{\"sequence\":" + sequence + "}"), 1_000).getJSONObject("data");
            assertTrue(acked.getBoolean("acked"));
            assertFalse(acked.getBoolean("pending"));
        }
    }

    @Test
    public void storedWakeDefersAutostartAndResumeArm() throws Exception {
        KioskHost.installSpeechService();
        KioskHost.grantMicrophone();
        // The wake is retained before the activity exists, so both lifecycle auto-arm and activity
        // autostart are deferred and no recognizer is ever created.
        ChielPendingWakeStore.retain(KioskHost.app(), "hee chiel", "android-speech-recognizer");
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            WebLayer page = new WebLayer(controller.get());
            page.idle(1_000);
            assertEquals(1, logged("lifecycle auto-arm deferred reason=pending-native-wake"));
            assertEquals(1, logged("activity-autostart deferred reason=pending-native-wake"));
            assertEquals(null, ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        }
    }

    @Test
    public void pendingStoreCountsSequencesAndDropsStaleEntries() {
        android.content.Context app = KioskHost.app();
        // Whitespace-only phrases are refused with IllegalArgumentException.
        org.junit.Assert.assertThrows(IllegalArgumentException.class, () -> ChielPendingWakeStore.retain(app, " ", "test"));
        int first = ChielPendingWakeStore.retain(app, "hee chiel", "test").sequence;
        int second = ChielPendingWakeStore.retain(app, "hee giel", "test").sequence;
        // Each retain raises the sequence by one, even when the previous wake is still pending.
        assertEquals(first + 1, second);
        // Acknowledging an older sequence fails once a newer wake has replaced it.
        assertFalse(ChielPendingWakeStore.ack(app, first));

        android.content.SharedPreferences stored = app.getSharedPreferences("chiel_pending_native_wake_v1", 0);
        // Backdating savedAt by 180001 ms makes the wake stale, so it is no longer pending, but
        // its sequence number is kept.
        stored.edit().putLong("savedAt", System.currentTimeMillis() - 180_001L).commit();
        assertFalse(ChielPendingWakeStore.peek(app).pending());
        assertEquals(second, ChielPendingWakeStore.peek(app).sequence);

        stored.edit().putInt("sequence", Integer.MAX_VALUE).commit();
        // When the stored sequence is Integer.MAX_VALUE, the next retain gives 1 instead of
        // overflowing to a negative number.
        assertEquals(1, ChielPendingWakeStore.retain(app, "hee chiel", "test").sequence);
    }

    @Test
    public void wakePhrasesMatchAsWholeWordsOrBareNames() throws Exception {
        KioskHost.installSpeechService();
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            WebLayer page = new WebLayer(controller.get());
            startWithDialog(page, controller.get(), "{}");
            // None of these four candidates counts as a wake, so nothing is stored.
            recognizer().triggerOnResults(heard("hee gieltje", "chiel is er", "michielsen", "goedemorgen"));
            assertFalse(ChielPendingWakeStore.peek(controller.get()).pending());
            for (String phrase : new String[] {"ok Hé, Giel!", "hey casey wat is het weer", "regiel"}) {
                page.idle(300);
                // Each phrase comes second after "niets", showing that later candidates are
                // searched too, and it is stored with its exact text, accents and punctuation.
                recognizer().triggerOnResults(heard("niets", phrase));
                assertEquals(phrase, ChielPendingWakeStore.peek(controller.get()).phrase);
                // A wake stops listening, so startWakeWord re-arms it before the next phrase, and
                // the 300 ms idle lets the restart settle.
                page.answer(page.call("startWakeWord", "{}"), 1_000);
            }
        }
    }

    @Test
    public void recognizerErrorsRestartAfterTheirOwnDelays() throws Exception {
        KioskHost.installSpeechService();
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            WebLayer page = new WebLayer(controller.get());
            String states = page.call("addListener", "{\"eventName\":\"wakeWordState\"}");
            startWithDialog(page, controller.get(), "{}");
            // Each row pairs an error code with the restart delay it must log;
            // LANGUAGE_NOT_SUPPORTED appears twice because its first restart waits 500 ms and its
            // repeat 6000 ms.
            int[][] delays = {
                {SpeechRecognizer.ERROR_NO_MATCH, 200},
                {SpeechRecognizer.ERROR_RECOGNIZER_BUSY, 1800},
                {SpeechRecognizer.ERROR_CLIENT, 1800},
                {SpeechRecognizer.ERROR_TOO_MANY_REQUESTS, 6000},
                {SpeechRecognizer.ERROR_NETWORK, 900},
                {SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED, 500},
                {SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED, 6000},
            };
            for (int[] delay : delays) {
                recognizer().triggerOnError(delay[0]);
                assertEquals("error " + delay[0], 1, logged("restart scheduled delayMs=" + delay[1]));
                // The log is cleared so each count sees only the line for the current error.
                ShadowLog.reset();
            }
            // A permission error schedules no restart, and the last reported state names
            // microphone-permission.
            recognizer().triggerOnError(SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS);
            assertEquals(0, logged("restart scheduled"));
            page.idle(100);
            java.util.List<JSONObject> reported = page.answers(states);
            assertEquals("microphone-permission", reported.get(reported.size() - 1).getJSONObject("data").getString("error"));
        }
    }
}
