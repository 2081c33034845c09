/*
 * Robolectric checks of the app's speech output, driven from the page bridge and from a broadcast,
 * that look at what the shadow engine speaks, which answers reach the page, and which log lines
 * appear. Each case builds MainActivity, wraps it in WebLayer to post ChielKiosk calls, and then
 * advances the main looper by set amounts so that delays and timeouts can be bracketed.
 * engineConnects must follow a call that creates the engine, and answers that need the engine
 * arrive only after it. The microphone guard is static state and is exercised without an activity.
 */
package nl.raldefen.chielcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class SpeechOutputTest {
    /**
     * The cases that register this tag with addLanguageAvailability get Dutch speech; the case
     * that skips it expects the missing-voice error.
     */
    private static final Locale DUTCH = Locale.forLanguageTag("nl-NL");

    /** The device's TTS engine finishing its start-up. */
    static TextToSpeech engineConnects() throws InterruptedException {
        // The clock does not move while waiting, so this fails after WebLayer.until's try limit if
        // no call has created an engine.
        WebLayer.until(() -> ShadowTextToSpeech.getLastTextToSpeechInstance() != null);
        TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // The shadow's init listener is called by hand with SUCCESS, which is what lets speech
        // that waits for the engine go out.
        shadowOf(engine).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        return engine;
    }

    static long logged(String tag, String message) {
        // Matches by prefix, so a short text such as "native-answer-queued" also counts longer
        // lines that begin with it.
        return ShadowLog.getLogsForTag(tag).stream().filter(item -> item.msg.startsWith(message)).count();
    }

    static ActivityController<MainActivity> startedApp() {
        // setup() takes the activity through create, start and resume, so the bridge's WebView
        // exists before WebLayer looks it up.
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    @Test
    public void speakSpeaksDutchAndSuspendsWakeCapture() throws Exception {
        ShadowTextToSpeech.addLanguageAvailability(DUTCH);
        // The speech service and microphone grant make the wake recognizer run at start, which the
        // next check confirms before any speech.
        KioskHost.installSpeechService();
        KioskHost.grantMicrophone();
        try (ActivityController<MainActivity> controller = startedApp()) {
            WebLayer page = new WebLayer(controller.get());
            assertFalse(shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).isDestroyed());
            String first = page.call("speak", "{\"text\":\"Goedemiddag\"}");
            String second = page.call("speak", "{\"text\":\"Goedemorgen\"}");
            // Two speak calls are made before the engine is ready, and the first is answered with
            // the replaced error without waiting for init.
            assertEquals("CHIEL spraak is vervangen door een nieuw antwoord",
                    page.answer(first, 1_000).getJSONObject("error").getString("message"));
            // The wake recognizer is already destroyed before init, so capture is suspended as
            // soon as speech is requested.
            assertTrue(shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).isDestroyed());

            TextToSpeech engine = engineConnects();
            JSONObject spoken = page.answer(second, 1_000).getJSONObject("data");
            assertEquals("android-tts-shared", spoken.getString("mode"));
            assertTrue(spoken.getBoolean("spoken"));
            assertEquals("Goedemorgen", shadowOf(engine).getLastSpokenText());
            assertEquals(DUTCH, shadowOf(engine).getCurrentLanguage());

            // Speech waits for delayMs 1500: after 1400 ms the old text is still the last spoken,
            // and answer allows 300 ms more, so it goes out between 1400 and 1700 ms.
            String delayed = page.call("speak", "{\"text\":\"Later\",\"delayMs\":1500}");
            page.idle(1_400);
            assertEquals("Goedemorgen", shadowOf(engine).getLastSpokenText());
            page.answer(delayed, 300);
            assertEquals("Later", shadowOf(engine).getLastSpokenText());

            page.idle(1_500);
            // After another 1500 ms the latest recognizer is not destroyed, so wake capture is
            // back once speaking ends.
            assertFalse(shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).isDestroyed());
        }
    }

    @Test
    public void speakRejectsEmptyTextAndAMissingDutchVoice() throws Exception {
        try (ActivityController<MainActivity> controller = startedApp()) {
            WebLayer page = new WebLayer(controller.get());
            // Whitespace-only text is rejected within 500 ms without an engine.
            assertEquals("Tekst voor CHIEL terugspraak ontbreekt",
                    page.answer(page.call("speak", "{\"text\":\" \"}"), 500).getJSONObject("error").getString("message"));
            String id = page.call("speak", "{\"text\":\"Goedemorgen\"}");
            engineConnects();
            // Dutch is not registered in this case, so the call fails after init instead of
            // speaking.
            assertEquals("Nederlandse Android TextToSpeech-stem is niet beschikbaar",
                    page.answer(id, 500).getJSONObject("error").getString("message"));
        }
    }

    @Test
    public void delayIsClampedToEightSeconds() throws Exception {
        try (ActivityController<MainActivity> controller = startedApp()) {
            WebLayer page = new WebLayer(controller.get());
            page.call("speak", "{\"text\":\"Later\",\"delayMs\":12000}");
            page.call("speak", "{\"text\":\"Nu\",\"delayMs\":-5}");
            // The engine starts cold once for both calls.
            WebLayer.until(() -> logged("ChielTTS", "engine-cold-start") == 1);
            // Two calls were made, yet the prefix count on the next line is also 1: only the 12000
            // ms request logs a queued line, with its delay cut to 8000, and the -5 request logs
            // no line with that start.
            assertEquals(1, logged("ChielTTS", "native-answer-queued delayMs=8000"));
            assertEquals(1, logged("ChielTTS", "native-answer-queued"));
        }
    }

    @Test
    public void watchdogEndsAnUtteranceTheEngineNeverFinishes() throws Exception {
        ShadowTextToSpeech.addLanguageAvailability(DUTCH);
        try (ActivityController<MainActivity> controller = startedApp()) {
            WebLayer page = new WebLayer(controller.get());
            String first = page.call("speak", "{\"text\":\"Goedemorgen\"}");
            TextToSpeech engine = engineConnects();
            page.answer(first, 100);
            UtteranceProgressListener app = shadowOf(engine).getUtteranceProgressListener();
            // With the listener removed, the engine reports neither start nor done for the next
            // utterance.
            engine.setOnUtteranceProgressListener(null);

            String silent = page.call("speak", "{\"text\":\"Goedemorgen\"}");
            // No answer after 11800 ms and the start-timeout error within 600 ms more place that
            // timeout between 11.8 and 12.4 seconds.
            page.idle(11_800);
            assertTrue(page.answers(silent).isEmpty());
            assertEquals("Android TextToSpeech startte niet op tijd",
                    page.answer(silent, 600).getJSONObject("error").getString("message"));

            // Only onStart reaches the app's listener and done never does, so the watchdog must
            // end the utterance, answering with its own mode within 1500 ms.
            engine.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                @Override public void onStart(String id) { app.onStart(id); }
                @Override public void onDone(String id) {}
                @Override public void onError(String id) {}
            });
            String started = page.call("speak", "{\"text\":\"Goedemorgen\"}");
            assertEquals("android-tts-shared-watchdog",
                    page.answer(started, 1_500).getJSONObject("data").getString("mode"));
        }
    }

    @Test
    public void microphoneGuardIsCappedAndOnlyExtended() {
        // A 20000 ms request followed by 0 still blocks at 8700 ms and no longer at 8900 ms, so
        // the request is capped in that window and the later 0 does not shorten it.
        ChielSharedTextToSpeech.reserveMicrophoneForOutput(20_000);
        ChielSharedTextToSpeech.reserveMicrophoneForOutput(0);
        ShadowLooper.idleMainLooper(8_700, TimeUnit.MILLISECONDS);
        assertTrue(ChielSharedTextToSpeech.blocksMicrophone());
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertFalse(ChielSharedTextToSpeech.blocksMicrophone());
    }

    @Test
    public void voiceProofLogsOnlyItsMarkers() throws Exception {
        try (ActivityController<MainActivity> controller = startedApp()) {
            WebLayer page = new WebLayer(controller.get());
            // The CHIEL_VOICE_OK marker is answered ok and logged once; any other message gets
            // success false.
            assertTrue(page.answer(page.call("voiceProof", "{\"message\":\"CHIEL_VOICE_OK\"}"), 500)
                    .getJSONObject("data").getBoolean("ok"));
            assertEquals(1, logged("ChielVoiceProof", "CHIEL_VOICE_OK"));
            assertFalse(page.answer(page.call("voiceProof", "{\"message\":\"hallo\"}"), 500).getBoolean("success"));
        }
    }

    static Intent laptopSpeak(String textB64) {
        // The explicit package limits delivery to this app's receivers.
        Intent intent = new Intent(ChielLaptopSpeechReceiver.ACTION).setPackage("nl.raldefen.chielcore");
        // null leaves out the extra so the missing-payload case can be sent.
        return textB64 == null ? intent : intent.putExtra("text_b64", textB64);
    }

    static String base64(String text) {
        // NO_WRAP keeps the encoding on one line with no line breaks added.
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    @Test
    public void laptopSpeechSpeaksDutch() throws Exception {
        ShadowTextToSpeech.addLanguageAvailability(DUTCH);
        // The first idle lets the receiver create the engine; the second, after init, lets the
        // text go out and the session close with reason done.
        KioskHost.app().sendBroadcast(laptopSpeak(base64("De wasmachine is klaar.")));
        ShadowLooper.idleMainLooper();
        TextToSpeech engine = engineConnects();
        ShadowLooper.idleMainLooper();
        assertEquals("De wasmachine is klaar.", shadowOf(engine).getLastSpokenText());
        assertEquals(DUTCH, shadowOf(engine).getCurrentLanguage());
        assertEquals(1, logged("ChielLaptopSpeech", "session-closed reason=done"));
    }

    @Test
    public void laptopSpeechRejectsBadPayloads() {
        KioskHost.app().sendBroadcast(laptopSpeak(null));
        // A five-character string is expected to fail with invalid-base64.
        KioskHost.app().sendBroadcast(laptopSpeak("SGFsb"));
        // 241 bytes encode to 4 × ceil(241/3) = 324 characters, which passes the payload-size
        // check and is rejected only as invalid-length.
        KioskHost.app().sendBroadcast(laptopSpeak(base64("a".repeat(241))));
        ShadowLooper.idleMainLooper();
        assertEquals(1, logged("ChielLaptopSpeech", "rejected reason=missing-or-oversize-payload"));
        assertEquals(1, logged("ChielLaptopSpeech", "rejected reason=invalid-base64"));
        assertEquals(1, logged("ChielLaptopSpeech", "rejected reason=invalid-length"));
        // None of the three payloads got far enough to create an engine.
        assertEquals(null, ShadowTextToSpeech.getLastTextToSpeechInstance());
    }
}
