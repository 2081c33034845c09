/*
 * Exposes screen brightness, native speech output and an always-on wake listener to a Capacitor
 * web layer. Wake listening runs in one of two ways. The first is the platform SpeechRecognizer,
 * restarted through wakeRestartRunnable after each pass. The second is offline: a background
 * thread reads 16 kHz microphone audio into a continuous Vosk recognizer, short three-recognizer
 * bursts, an optional Sherpa keyword spotter and queued Whisper decodes. Each accepted detection
 * reaches emitWakeWord, which clears wakeRequested so only the first counts, releases the
 * microphone, stores the wake durably and notifies JavaScript after a delay. Speech output first
 * suspends capture on the current wake owner, and starts are deferred while
 * ChielSharedTextToSpeech.blocksMicrophone() reports true.
 */
package nl.raldefen.chielcore;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.lang.ref.WeakReference;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;
import org.vosk.Model;
import org.vosk.Recognizer;
import org.vosk.android.StorageService;

/**
 * Registers the plugin under the JavaScript name ChielKiosk and maps the alias microphone to
 * RECORD_AUDIO. startWakeWord, startWakeWordFromActivity and handleOnResume all check that alias
 * before any capture can begin.
 */
@CapacitorPlugin(
    name = "ChielKiosk",
    permissions = {
        @Permission(
            alias = "microphone",
            strings = { Manifest.permission.RECORD_AUDIO }
        )
    }
)
public class ChielKioskPlugin extends Plugin {
    private static final String WAKE_LOG_TAG = "ChielWakeWord";
    // Reported as the wakeWord field in results and events. Matching never uses it; detection goes
    // through normalizeWakePhrase, the variant lists in containsWakeWord and the grammars.
    private static final String WAKE_WORD = "hee chiel";
    // Window brightness on the 0 to 1 scale of WindowManager.LayoutParams.screenBrightness, so
    // 0.02 asks for two percent of full brightness while ambient mode is on.
    private static final float AMBIENT_BRIGHTNESS = 0.02f;
    // JSON word list handed to Vosk as a grammar, so the decoder can only output these name
    // variants, or [unk] for anything else. The continuous wake recognizer, the burst name
    // recognizer and the onset window use it, and their output still has to pass
    // containsVoskWakeWord.
    private static final String VOSK_WAKE_NAME_GRAMMAR =
        "[\"chiel\",\"giel\",\"sjiel\",\"regiel\",\"machiel\",\"michiel\",\"[unk]\"]";
    // Second grammar of greeting-plus-name pairs, concatenated into one JSON array. The burst
    // phrase recognizer and the onset window use it so a full two-word phrase can be decoded as a
    // unit.
    private static final String VOSK_WAKE_PHRASE_GRAMMAR =
        "[" +
        "\"hee chiel\",\"hey chiel\",\"he chiel\"," +
        "\"hee giel\",\"hey giel\",\"he giel\"," +
        "\"hee sjiel\",\"hey sjiel\",\"he sjiel\"," +
        "\"hee machiel\",\"hey machiel\",\"he machiel\"," +
        "\"hee michiel\",\"hey michiel\",\"he michiel\"," +
        "\"regiel\",\"[unk]\"" +
        "]";
    // Restart delays picked in onError and the result handlers. The default is 900 ms; 200 ms
    // after no match or an empty result; 1.8 s after a busy, client, disconnect or startListening
    // failure; 6 s after throttling or when even the provider-default language is rejected.
    private static final long WAKE_RESTART_DELAY_MS = 900L;
    private static final long WAKE_NO_MATCH_RESTART_DELAY_MS = 200L;
    private static final long WAKE_BUSY_RESTART_DELAY_MS = 1800L;
    private static final long WAKE_THROTTLE_RESTART_DELAY_MS = 6000L;
    // Watchdog deadlines for the system recognizer: 45 s once speech or partial results are
    // flowing, and 15 s while waiting for readiness or for the terminal callback after end of
    // speech.
    private static final long WAKE_PROVIDER_SPEECH_STALL_MS = 45_000L;
    private static final long WAKE_PROVIDER_IDLE_STALL_MS = 15_000L;
    private static final long WAKE_MIC_HANDOFF_SETTLE_MS = 600L;
    // Passed as EXTRA_SPEECH_INPUT_MINIMUM_LENGTH_MILLIS on API 33 and later, where the intent
    // also carries biasing strings.
    private static final long WAKE_SEGMENTED_SESSION_MS = 60_000L;
    // Upper bound for joining the audio thread in stopVoskSpeechService, so a read that does not
    // return cannot hold the caller for more than five seconds.
    private static final long WAKE_MIC_RELEASE_JOIN_MS = 5_000L;
    // Recovery budget: up to three Vosk re-arms, each 650 ms after the failure, within a 15 s
    // window measured from the previous recovery. The next failure in that window falls back to
    // the system recognizer.
    private static final int VOSK_RECOVERY_MAX_ATTEMPTS = 3;
    private static final long VOSK_RECOVERY_WINDOW_MS = 15_000L;
    private static final long VOSK_RECOVERY_DELAY_MS = 650L;
    // Decode gains applied to raw microphone samples. Quiet chunks are multiplied by 24; louder
    // chunks are scaled toward a peak of 14,000, with the factor capped at 128 and never below 1.
    private static final float WAKE_DECODE_GAIN = 24f;
    private static final float WAKE_SPEECH_DECODE_GAIN = 128f;
    private static final float WAKE_TARGET_DECODE_PEAK = 14_000f;
    // One second of 16 kHz audio. This constant sizes both pre-roll rings, and
    // VOSK_BURST_PRE_ROLL_SAMPLES must stay equal to it because burst seeding indexes the same
    // rings modulo that other constant.
    private static final int VOSK_WHISPER_PREROLL_SAMPLES = 16_000;
    private static final int VOSK_BURST_PRE_ROLL_SAMPLES = 16_000;
    // 250 ms of pre-roll copied in front of an onset capture.
    private static final int VOSK_BURST_RECENTER_PRE_ROLL_SAMPLES = 4_000;
    // Raw peak, measured before gain, at which a chunk opens a burst, may start a Whisper probe,
    // and switches to the peak-targeting gain.
    private static final int VOSK_BURST_TRIGGER_PEAK = 65;
    // The onset threshold is the larger of 100 and the smaller of baseline times 1.35 and baseline
    // plus 45. Quiet baselines therefore need an absolute peak of 100, and loud ones a fixed
    // margin of 45.
    private static final int VOSK_BURST_RECENTER_MIN_PEAK = 100;
    private static final int VOSK_BURST_RECENTER_MIN_DELTA = 45;
    private static final float VOSK_BURST_RECENTER_FACTOR = 1.35f;
    private static final int WHISPER_PROBE_TRIGGER_PEAK = VOSK_BURST_TRIGGER_PEAK;
    // Burst length rules in samples. A burst must last at least one second before silence may end
    // it; silence means four consecutive chunks with raw peak under 35; three seconds (48,000
    // samples) ends it regardless.
    private static final int VOSK_BURST_MIN_SAMPLES = 16_000;
    private static final int VOSK_BURST_SILENCE_CHUNKS = 4;
    private static final int VOSK_BURST_SILENCE_PEAK = 35;
    // Length of an onset capture: three seconds at 16 kHz.
    private static final int WHISPER_ONSET_CAPTURE_SAMPLES = 48_000;
    private static final int VOSK_BURST_MAX_SAMPLES = WHISPER_ONSET_CAPTURE_SAMPLES;
    private static final int WHISPER_WEAK_ALIAS_MIN_RAW_PEAK = 100;
    // A capture that is still filling is replaced when a chunk reaches at least 180 and at least
    // 1.8 times the capture's peak so far.
    private static final int WHISPER_STRONG_ONSET_MIN_PEAK = 180;
    private static final float WHISPER_ONSET_SUPERSEDE_FACTOR = 1.8f;
    // Raw peak a priority capture needs for a greeting-only transcript to count as a wake on its
    // own.
    private static final int WHISPER_PREFIX_WAKE_MIN_RAW_PEAK = 300;
    // Cooldowns in wall-clock milliseconds. Ordinary probes start at most every 2.5 s and onset
    // captures at most every 3.5 s; an onset also restarts the probe cooldown.
    private static final long WHISPER_PROBE_COOLDOWN_MS = 2500L;
    private static final long WHISPER_ONSET_COOLDOWN_MS = 3500L;

    // Shared across plugin instances so speech output can silence whichever instance last started
    // or resumed listening. The weak reference lets a destroyed instance be collected, and
    // handleOnDestroy clears it when it points at this instance.
    private static volatile WeakReference<ChielKioskPlugin> currentWakeOwner = new WeakReference<>(null);

    // Main-looper handler that runs restarts and the watchdog, plus every hypothesis and wake
    // event posted from the audio and Whisper threads.
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    // Single thread, so model unpacking and recorder startup triggered by repeated restarts run
    // one at a time rather than in parallel.
    private final ExecutorService wakeVoskBootstrapExecutor = Executors.newSingleThreadExecutor();

    private SpeechRecognizer wakeRecognizer = null;
    private Intent wakeIntent = null;
    // Master switch checked by every loop, posted task and callback. emitWakeWord,
    // stopWakeWordInternal, a permission error and an unavailable fallback clear it to end
    // listening.
    private volatile boolean wakeRequested = false;
    // When set, any recognized text is emitted as a command instead of only wake phrases, and the
    // burst, onset and Whisper paths are skipped.
    private volatile boolean wakeCommandMode = false;
    // True while an engine is actively capturing; startWakeListeningInternal refuses to start the
    // system recognizer while it is set.
    private volatile boolean wakeListening = false;
    private volatile boolean wakeUsingOnDevice = false;
    // Whether the intent carries nl-NL. onError clears it after a language error so the provider
    // default is tried; stopWakeWordInternal and each start set it back.
    private boolean wakeUsingExplicitLanguage = true;
    private volatile boolean wakeUsingVosk = false;
    // Set while StorageService is unpacking the model, so a second start does not unpack again. It
    // is volatile because the loader callbacks and the bootstrap thread both touch it.
    private volatile boolean wakeVoskLoading = false;
    private Model wakeVoskModel = null;
    private Recognizer wakeVoskRecognizer = null;
    private AudioRecord wakeVoskAudioRecord = null;
    // Audio thread of the current Vosk session; the loop clears this field itself only if it still
    // refers to that thread.
    private Thread wakeVoskAudioThread = null;
    // Cleared to ask the audio loop to exit; it also marks whether a Vosk session owns the
    // microphone.
    private volatile boolean wakeVoskAudioRunning = false;
    private SherpaWakeSpotter wakeSherpaSpotter = null;
    private SherpaWhisperWakeRecognizer wakeWhisperRecognizer = null;
    // Single thread for Whisper warm-up and decoding, so decodes run strictly one after another
    // and warm-up finishes before any decode queued after it.
    private final ExecutorService wakeWhisperExecutor = Executors.newSingleThreadExecutor();
    private volatile boolean wakeWhisperWarmupScheduled = false;
    // Guards the four fields below, which form a one-slot queue between the audio thread and the
    // Whisper executor.
    private final Object wakeWhisperProbeLock = new Object();
    // True from the moment a drain task is submitted until that task finds the slot empty, so at
    // most one drain task exists.
    private boolean wakeWhisperDecodePending = false;
    private short[] wakeWhisperDeferredSamples = null;
    private boolean wakeWhisperDeferredPriority = false;
    private int wakeWhisperDeferredRawPeak = 0;
    // Wall-clock timestamps read and written by the audio thread for the probe and onset
    // cooldowns.
    private volatile long wakeWhisperLastProbeAt = 0L;
    private volatile long wakeWhisperLastOnsetAt = 0L;
    // Elapsed-realtime moment a quiet greeting was heard in ambient mode. Zero means no evidence,
    // and acceptance of an alias resets it.
    private volatile long wakeWhisperPrefixEvidenceAt = 0L;
    // Recovery counters, changed only in the main-thread task of scheduleVoskRecoveryOrFallback
    // and reset by stopWakeWordInternal.
    private int wakeVoskRecoveryAttempts = 0;
    private long wakeVoskLastRecoveryAt = 0L;

    // Fires when the system recognizer passed its deadline without onResults, onError or end of
    // segmented session. It then recreates the recognizer and restarts after 200 ms. While speech
    // output blocks the microphone, it only logs and leaves the recognizer alone.
    private final Runnable wakeProviderWatchdogRunnable = () -> {
        if (!wakeRequested || wakeRecognizer == null || wakeUsingVosk) return;
        if (ChielSharedTextToSpeech.blocksMicrophone()) {
            Log.i(WAKE_LOG_TAG, "provider-watchdog-deferred-native-tts");
            return;
        }
        Log.w(WAKE_LOG_TAG, "provider-watchdog-recreate reason=missing-terminal-callback");
        wakeListening = false;
        recreateWakeRecognizer(false);
        scheduleWakeRestart(WAKE_NO_MATCH_RESTART_DELAY_MS);
    };

    // Removing before posting keeps at most one pending watchdog, so each callback that re-arms
    // pushes the deadline forward. No watchdog is armed on API 33 and later or for the Vosk path.
    private void armWakeProviderWatchdog(long timeoutMs) {
        mainHandler.removeCallbacks(wakeProviderWatchdogRunnable);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) return;
        if (!wakeRequested || wakeRecognizer == null || wakeUsingVosk) return;
        mainHandler.postDelayed(wakeProviderWatchdogRunnable, timeoutMs);
    }

    private void cancelWakeProviderWatchdog() {
        mainHandler.removeCallbacks(wakeProviderWatchdogRunnable);
    }

    // Tears down whichever engine holds the microphone, cancelling any pending restart first so it
    // cannot reopen capture mid-teardown. It then schedules a restart 450 ms out, which keeps
    // re-polling while output still blocks the microphone.
    private void suspendCaptureForNativeOutput() {
        mainHandler.removeCallbacks(wakeRestartRunnable);
        if (wakeRecognizer != null) destroyWakeRecognizer();
        if (wakeVoskAudioRunning) stopVoskSpeechService();
        wakeListening = false;
        Log.i(WAKE_LOG_TAG, "mic-suspended-native-tts");
        if (wakeRequested) scheduleWakeRestart(450L);
    }

    private void suspendAllActiveCaptureForNativeOutput() {
        // Stop capture on the current wake owner and, if different, on this instance.
        ChielKioskPlugin owner = currentWakeOwner.get();
        // Posting to the main handler moves the teardown onto the main looper, since plugin
        // methods may be invoked off the main thread.
        if (owner != null) owner.mainHandler.post(owner::suspendCaptureForNativeOutput);
        if (owner != this) mainHandler.post(this::suspendCaptureForNativeOutput);
    }

    // Single restart entry point. While output blocks the microphone it reschedules itself every
    // 450 ms. Otherwise it restarts Vosk through the bootstrap executor, or rebuilds the system
    // recognizer and starts listening.
    private final Runnable wakeRestartRunnable = () -> {
        if (!wakeRequested) return;
        if (ChielSharedTextToSpeech.blocksMicrophone()) {
            scheduleWakeRestart(450L);
            return;
        }
        AppCompatActivity activity = getActivity();
        if (activity == null) return;
        if (wakeUsingVosk) {
            startVoskWakeAsync(activity);
            return;
        }
        ensureWakeRecognizer(activity, false);
        startWakeListeningInternal();
    };

    // Reads the ambient flag, treating a missing or null value as false, and applies it on the UI
    // thread, where window attributes are changed. Any exception while applying rejects the call
    // with that exception.
    @PluginMethod
    public void setAmbient(PluginCall call) {
        Boolean requested = call.getBoolean("ambient", false);
        boolean ambient = requested != null && requested;
        Activity activity = getActivity();

        if (activity == null) {
            call.reject("CHIEL CORE activity is niet beschikbaar");
            return;
        }

        activity.runOnUiThread(() -> {
            try {
                applyAmbientState(activity, ambient);

                JSObject result = new JSObject();
                result.put("ok", true);
                result.put("ambient", ambient);
                // BRIGHTNESS_OVERRIDE_NONE (-1) is reported when ambient is off.
                result.put("brightness", ambient ? AMBIENT_BRIGHTNESS : WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE);
                call.resolve(result);
            } catch (Exception exception) {
                call.reject("Tablethelderheid kon niet worden aangepast", exception);
            }
        });
    }

    // MainActivity handles ambient mode itself and the method returns. For any other activity, the
    // window brightness is set directly to 0.02 or back to the system value, and the
    // keep-screen-on flag is added.
    private void applyAmbientState(Activity activity, boolean ambient) {
        if (activity instanceof MainActivity) {
            ((MainActivity) activity).setChielAmbientFromPlugin(ambient);
            return;
        }

        Window window = activity.getWindow();
        WindowManager.LayoutParams attributes = window.getAttributes();
        attributes.screenBrightness = ambient ? AMBIENT_BRIGHTNESS : WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
        window.setAttributes(attributes);

        if (ambient) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            // setTurnScreenOn exists only from API 27, hence the version check.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                activity.setTurnScreenOn(true);
            }
        }
    }

    // Only logs a marker under the ChielVoiceProof tag. The message is trimmed first and the
    // prefix check is case-sensitive, so " CHIEL_VOICE_ok " passes while "chiel_voice_ok" or a
    // missing message is rejected.
    @PluginMethod
    public void voiceProof(PluginCall call) {
        String raw = call.getString("message");
        String message = raw == null ? "" : raw.trim();
        if (!message.startsWith("CHIEL_VOICE_")) {
            call.reject("Alleen CHIEL_VOICE proofmarkers zijn toegestaan");
            return;
        }
        Log.i("ChielVoiceProof", message);
        JSObject result = new JSObject();
        result.put("ok", true);
        call.resolve(result);
    }

    // Validates text and language, then reserves the microphone before suspending capture, so any
    // restart scheduled during teardown already sees the block. The call object is handed to
    // ChielSharedTextToSpeech.speak, and this method never resolves it itself.
    @PluginMethod
    public void speak(PluginCall call) {
        String raw = call.getString("text");
        String text = raw == null ? "" : raw.trim();
        String rawLang = call.getString("lang", "nl-NL");
        // A blank language falls back to nl-NL, as does a missing one through the default.
        String lang = rawLang == null || rawLang.trim().isEmpty() ? "nl-NL" : rawLang.trim();
        Context androidContext = getContext();

        if (text.isEmpty()) {
            call.reject("Tekst voor CHIEL terugspraak ontbreekt");
            return;
        }

        if (androidContext == null) {
            call.reject("CHIEL CORE context is niet beschikbaar voor terugspraak");
            return;
        }

        Integer requestedDelay = call.getInt("delayMs", 0);
        // Clamps the delay to the 0 to 8,000 ms range: 12,000 becomes 8,000, -50 becomes 0, and a
        // null from getInt becomes 0. The same value is passed to reserveMicrophoneForOutput.
        int delayMs = Math.max(0, Math.min(8_000, requestedDelay == null ? 0 : requestedDelay));
        // The application context outlives any activity, so it stays usable when the delayed task
        // runs.
        Context delayedContext = androidContext.getApplicationContext();
        // Reserve the microphone for output and stop any active capture first.
        ChielSharedTextToSpeech.reserveMicrophoneForOutput(delayMs);
        suspendAllActiveCaptureForNativeOutput();
        if (delayMs > 0) {
            Log.i("ChielTTS", "native-answer-queued delayMs=" + delayMs + " chars=" + text.length());
            new Handler(Looper.getMainLooper()).postDelayed(
                () -> {
                    Log.i("ChielTTS", "native-answer-dispatch delayMs=" + delayMs);
                    ChielSharedTextToSpeech.speak(delayedContext, call, text, lang);
                },
                delayMs
            );
            return;
        }
        ChielSharedTextToSpeech.speak(delayedContext, call, text, lang);
    }


    // Accepts only a non-blank text no longer than ChielPersonalWavPlayer.MAX_TEXT_CHARS with the
    // role "primary". clientId defaults to an empty string and is passed through unchecked, and
    // every invalid request gets the same rejection.
    @PluginMethod
    public void speakPersonal(PluginCall call) {
        String text = call.getString("text", "");
        String clientId = call.getString("clientId", "");
        String role = call.getString("role", "");
        Context androidContext = getContext();
        if (
            androidContext == null ||
            text == null ||
            text.trim().isEmpty() ||
            text.length() > ChielPersonalWavPlayer.MAX_TEXT_CHARS ||
            !"primary".equals(role)
        ) {
            call.reject("Eigen-stemaanvraag ongeldig");
            return;
        }

        // Reserves the microphone for a fixed 8,000 ms, the same upper bound speak allows, before
        // capture is suspended and playback is handed the call.
        ChielSharedTextToSpeech.reserveMicrophoneForOutput(8_000);
        suspendAllActiveCaptureForNativeOutput();
        ChielPersonalWavPlayer.speak(androidContext, call, text, clientId, role);
    }

    // Without granted microphone permission, Capacitor shows the prompt and later invokes
    // microphonePermissionCallback with the same call; otherwise starting proceeds directly.
    @PluginMethod
    public void startWakeWord(PluginCall call) {
        if (getPermissionState("microphone") != PermissionState.GRANTED) {
            requestPermissionForAlias("microphone", call, "microphonePermissionCallback");
            return;
        }

        startWakeWordGranted(call);
    }

    // Re-checks the state after the prompt, because the user may have denied it; only a grant
    // continues into startWakeWordGranted.
    @PermissionCallback
    private void microphonePermissionCallback(PluginCall call) {
        if (getPermissionState("microphone") != PermissionState.GRANTED) {
            call.reject("Microfoontoestemming is nodig om met ‘Hee Chiel’ of ‘Hee Machiel’ te kunnen wekken");
            return;
        }

        startWakeWordGranted(call);
    }

    // Only peeks at the durable store, so a wake delivered while the page was not listening stays
    // pending until ackPendingWake acknowledges its sequence. Phrase and source are added only
    // when something is pending.
    @PluginMethod
    public void consumePendingWake(PluginCall call) {
        ChielPendingWakeStore.Snapshot pending = ChielPendingWakeStore.peek(getContext());
        JSObject result = new JSObject();
        result.put("ok", true);
        result.put("pending", pending.pending());
        result.put("wakeWord", WAKE_WORD);
        result.put("sequence", pending.sequence);
        if (pending.pending()) {
            result.put("phrase", pending.phrase);
            result.put("source", pending.source);
        }
        call.resolve(result);
    }

    // A missing sequence skips the store and reports acked false. The reply carries the store's
    // state after the attempt, so the caller sees whether a newer wake is still pending.
    @PluginMethod
    public void ackPendingWake(PluginCall call) {
        Integer sequence = call.getInt("sequence");
        boolean acked = sequence != null && ChielPendingWakeStore.ack(getContext(), sequence);
        ChielPendingWakeStore.Snapshot current = ChielPendingWakeStore.peek(getContext());
        JSObject result = new JSObject();
        result.put("ok", true);
        result.put("acked", acked);
        result.put("sequence", current.sequence);
        result.put("pending", current.pending());
        call.resolve(result);
    }

    // Stops on the UI thread when an activity exists; without one it stops on the calling thread
    // and resolves with no data.
    @PluginMethod
    public void stopWakeWord(PluginCall call) {
        Activity activity = getActivity();
        if (activity == null) {
            stopWakeWordInternal();
            call.resolve();
            return;
        }

        activity.runOnUiThread(() -> {
            stopWakeWordInternal();
            JSObject result = new JSObject();
            result.put("ok", true);
            result.put("listening", false);
            call.resolve(result);
        });
    }

    /** Starts wake listening from the hosting activity unless a listener is already active. */
    public void startWakeWordFromActivity() {
        Activity activity = getActivity();
        if (activity == null) {
            Log.w(WAKE_LOG_TAG, "activity-autostart skipped reason=no-activity");
            return;
        }
        if (getPermissionState("microphone") != PermissionState.GRANTED) {
            Log.w(WAKE_LOG_TAG, "activity-autostart skipped reason=microphone-permission");
            return;
        }

        activity.runOnUiThread(() -> {
            // An unconsumed native wake defers autostart, so the page can consume it before
            // listening starts again.
            if (ChielPendingWakeStore.peek(activity).pending()) {
                Log.i(WAKE_LOG_TAG, "activity-autostart deferred reason=pending-native-wake");
                return;
            }
            // Leave an already running listener and its mode untouched.
            if (wakeRequested && (wakeCommandMode || wakeRecognizer != null || wakeVoskAudioRunning || wakeVoskLoading)) {
                Log.i(WAKE_LOG_TAG, "activity-autostart existing-listener-preserved commandMode=" + wakeCommandMode);
                return;
            }

            // Autostart always uses wake mode with the explicit nl-NL language. A failing
            // foreground-service start is only logged, and listening continues.
            wakeCommandMode = false;
            wakeRequested = true;
            wakeUsingExplicitLanguage = true;
            try {
                ChielWakeForegroundService.start(activity);
            } catch (RuntimeException error) {
                Log.e(WAKE_LOG_TAG, "activity-autostart service-error=" + error.getMessage());
            }
            Log.i(WAKE_LOG_TAG, "activity-autostart requested sdk=" + Build.VERSION.SDK_INT);
            // Because shouldUseVoskWake returns false, Vosk is chosen here only when the device
            // has no system recognition service.
            if (shouldUseVoskWake() || !SpeechRecognizer.isRecognitionAvailable(activity)) {
                wakeUsingVosk = true;
                wakeUsingOnDevice = true;
                Log.i(WAKE_LOG_TAG, "activity-autostart engine=vosk");
                startVoskWakeAsync(activity);
                return;
            }

            wakeUsingVosk = false;
            wakeUsingOnDevice = false;
            Log.i(WAKE_LOG_TAG, "activity-autostart engine=android-system");
            ensureWakeRecognizer(activity, false);
            startWakeListeningInternal();
        });
    }

    // Runs on the UI thread, records this instance as the wake owner for speech output and picks
    // the engine. In the Vosk branches the reported listening value is read before the bootstrap
    // thread has necessarily started the recorder, so it may be false.
    private void startWakeWordGranted(PluginCall call) {
        Activity activity = getActivity();
        if (activity == null) {
            call.reject("CHIEL CORE activity is niet beschikbaar");
            return;
        }

        activity.runOnUiThread(() -> {
            // Boolean.TRUE.equals treats a missing or null commandMode as wake mode.
            wakeCommandMode = Boolean.TRUE.equals(call.getBoolean("commandMode", false));
            wakeRequested = true;
            currentWakeOwner = new WeakReference<>(this);
            wakeUsingExplicitLanguage = true;
            try {
                ChielWakeForegroundService.start(activity);
                Log.i(WAKE_LOG_TAG, "foreground-listener started");
            } catch (RuntimeException error) {
                Log.e(WAKE_LOG_TAG, "foreground-listener error=" + error.getClass().getSimpleName() + ":" + error.getMessage());
            }
            Log.i(WAKE_LOG_TAG, "requested start sdk=" + Build.VERSION.SDK_INT);
            // Command mode on API 31 and later goes to Vosk here; the following branch sends any
            // mode to Vosk when no system recognizer exists.
            boolean useVosk = shouldUseVoskForCurrentMode(activity);
            if (useVosk) {
                wakeUsingVosk = true;
                wakeUsingOnDevice = true;
                startVoskWakeAsync(activity);

                JSObject result = new JSObject();
                result.put("ok", true);
                result.put("listening", wakeListening);
                result.put("wakeWord", WAKE_WORD);
                result.put("onDevice", true);
                result.put("mode", "vosk-offline");
                call.resolve(result);
                return;
            }

            if (!SpeechRecognizer.isRecognitionAvailable(activity)) {
                wakeUsingVosk = true;
                wakeUsingOnDevice = true;
                startVoskWakeAsync(activity);

                JSObject result = new JSObject();
                result.put("ok", true);
                result.put("listening", wakeListening);
                result.put("wakeWord", WAKE_WORD);
                result.put("onDevice", true);
                result.put("mode", "vosk-offline");
                call.resolve(result);
                return;
            }

            // System path: the recognizer is created without the on-device preference and
            // listening starts immediately. The reply reports listening true, plus the on-device
            // flag that ensureWakeRecognizer left.
            wakeUsingVosk = false;
            ensureWakeRecognizer(activity, false);
            startWakeListeningInternal();

            JSObject result = new JSObject();
            result.put("ok", true);
            result.put("listening", true);
            result.put("wakeWord", WAKE_WORD);
            result.put("onDevice", wakeUsingOnDevice);
            result.put("mode", "android-speech-recognizer");
            call.resolve(result);
        });
    }

    // Examples: command mode on API 31+ picks Vosk; command mode on API 30 with a recognizer picks
    // the system engine; wake mode picks the system engine because shouldUseVoskWake returns
    // false.
    private boolean shouldUseVoskForCurrentMode(Activity activity) {
        if (shouldUseVoskWake()) return true;
        // Command mode uses Vosk above API 30 or when no system recognizer exists.
        return wakeCommandMode
            && (Build.VERSION.SDK_INT > Build.VERSION_CODES.R || !SpeechRecognizer.isRecognitionAvailable(activity));
    }

    private void startVoskWakeAsync(Activity activity) {
        if (activity == null) return;
        // Model loading and recorder startup run on a background executor.
        try {
            // The task re-checks wakeRequested because a stop may arrive between submission and
            // execution. A rejection after shutdownNow in handleOnDestroy is caught and logged.
            wakeVoskBootstrapExecutor.execute(() -> {
                if (!wakeRequested) return;
                Log.i(WAKE_LOG_TAG, "vosk-bootstrap background=true thread=" + Thread.currentThread().getName());
                startVoskWake(activity);
            });
        } catch (RuntimeException error) {
            Log.e(WAKE_LOG_TAG, "vosk-bootstrap error=" + error.getClass().getSimpleName() + ":" + error.getMessage());
        }
    }

    // Proceeds in stages across repeated calls. An already running session is just re-reported as
    // listening, and a cached model goes straight to the recorder. Otherwise the model is unpacked
    // once, and the success callback re-enters through the bootstrap executor.
    private void startVoskWake(Activity activity) {
        // Runs only in command mode or while Vosk is the chosen wake engine.
        if (!wakeRequested || (!wakeCommandMode && !shouldUseVoskWake() && !wakeUsingVosk)) return;
        // While output blocks the microphone, the attempt is retried through wakeRestartRunnable
        // after 450 ms.
        if (ChielSharedTextToSpeech.blocksMicrophone()) {
            Log.i(WAKE_LOG_TAG, "vosk-mic-deferred-native-tts");
            scheduleWakeRestart(450L);
            return;
        }

        if (wakeVoskAudioThread != null && wakeVoskAudioRunning) {
            wakeListening = true;
            wakeUsingVosk = true;
            wakeUsingOnDevice = true;
            notifyWakeState("listening", null);
            return;
        }

        if (wakeVoskModel != null) {
            startVoskSpeechService();
            return;
        }
        // A second call during unpacking returns here; the pending success callback will start the
        // recorder.
        if (wakeVoskLoading) return;

        wakeVoskLoading = true;
        Log.i(WAKE_LOG_TAG, "vosk-model loading asset=model-nl");
        // StorageService.unpack copies the model-nl asset into the chiel-vosk storage folder and
        // opens it as a Model. On error the engine flags are cleared and the system recognizer
        // takes over.
        StorageService.unpack(
            activity,
            "model-nl",
            "chiel-vosk",
            model -> {
                wakeVoskLoading = false;
                wakeVoskModel = model;
                Log.i(WAKE_LOG_TAG, "vosk-model ready");
                if (wakeRequested) startVoskWakeAsync(activity);
            },
            error -> {
                wakeVoskLoading = false;
                Log.e(WAKE_LOG_TAG, "vosk-model error=" + error.getMessage());
                wakeUsingVosk = false;
                wakeUsingOnDevice = false;
                startSystemWakeFallback("vosk-model");
            }
        );
    }

    // Starts one continuous Vosk session. It destroys any system recognizer so only one engine
    // opens the microphone, builds the recognizer and recorder, publishes them in fields,
    // optionally creates the Sherpa spotter and starts the audio thread. Any failure releases what
    // was built and spends a recovery attempt.
    private void startVoskSpeechService() {
        if (!wakeRequested || wakeVoskModel == null || (wakeVoskAudioThread != null && wakeVoskAudioRunning)) return;
        if (ChielSharedTextToSpeech.blocksMicrophone()) {
            Log.i(WAKE_LOG_TAG, "vosk-recorder-deferred-native-tts");
            scheduleWakeRestart(450L);
            return;
        }
        Activity activity = getActivity();
        if (activity == null) return;

        destroyWakeRecognizer();
        Recognizer recognizer = null;
        AudioRecord audioRecord = null;
        try {
            // Command mode decodes with the full vocabulary so arbitrary commands come through;
            // wake mode restricts the recognizer to the name grammar.
            recognizer = wakeCommandMode
                ? new Recognizer(wakeVoskModel, 16_000f)
                : new Recognizer(wakeVoskModel, 16_000f, VOSK_WAKE_NAME_GRAMMAR);
            audioRecord = createVoskWakeRecorder(activity);
            audioRecord.startRecording();
            // startRecording can return without throwing while the recorder stays stopped, so the
            // state is checked and a failure goes to the catch block.
            if (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                throw new IllegalStateException("AudioRecord startte niet");
            }
            AudioDeviceInfo routedDevice = audioRecord.getRoutedDevice();
            Log.i(
                WAKE_LOG_TAG,
                "vosk-audio-start source=" + (audioRecord.getAudioSource() == MediaRecorder.AudioSource.VOICE_RECOGNITION ? "VOICE_RECOGNITION" : "MIC")
                    + " sampleRate=16000 routedType=" + (routedDevice == null ? -1 : routedDevice.getType())
                    + " routedId=" + (routedDevice == null ? -1 : routedDevice.getId())
            );

            // Fields are set before the thread starts, so stopVoskSpeechService can find and stop
            // this recorder as soon as the session exists.
            wakeVoskRecognizer = recognizer;
            wakeVoskAudioRecord = audioRecord;
            wakeVoskAudioRunning = true;
            // Sherpa keyword spotting is only used for wake listening above API 30.
            if (wakeCommandMode) {
                wakeSherpaSpotter = null;
                Log.i(WAKE_LOG_TAG, "native-decoder-ready commandMode=true");
            } else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
                wakeSherpaSpotter = null;
                Log.w(WAKE_LOG_TAG, "sherpa-kws-disabled reason=android11-native-decode-crash sdk=" + Build.VERSION.SDK_INT);
            } else {
                try {
                    wakeSherpaSpotter = new SherpaWakeSpotter(activity);
                    Log.i(WAKE_LOG_TAG, "sherpa-kws-ready continuous=true sampleRate=16000");
                } catch (Exception error) {
                    wakeSherpaSpotter = null;
                    Log.e(WAKE_LOG_TAG, "sherpa-kws-init error=" + error.getClass().getSimpleName() + ":" + error.getMessage());
                }
            }
            // The loop receives its own recognizer and recorder, so a later session replacing the
            // fields does not change which objects this thread reads and closes.
            final Recognizer finalRecognizer = recognizer;
            final AudioRecord finalAudioRecord = audioRecord;
            wakeVoskAudioThread = new Thread(() -> runVoskAudioLoop(finalRecognizer, finalAudioRecord), "ChielVoskWake");
            wakeVoskAudioThread.start();

            wakeUsingVosk = true;
            wakeUsingOnDevice = true;
            wakeListening = true;
            Log.i(WAKE_LOG_TAG, "vosk-ready continuous=true sampleRate=16000 rawMic=true");
            // Whisper is warmed only in wake mode, the only mode in which the audio loop queues
            // Whisper decodes.
            if (!wakeCommandMode) warmWhisperWakeAsync(activity.getApplicationContext());
            notifyWakeState("listening", null);
        } catch (Exception error) {
            Log.e(WAKE_LOG_TAG, "vosk-start error=" + error.getClass().getSimpleName() + ":" + error.getMessage());
            wakeVoskAudioRunning = false;
            if (audioRecord != null) {
                try { audioRecord.stop(); } catch (Exception ignored) {}
                try { audioRecord.release(); } catch (Exception ignored) {}
            }
            if (recognizer != null) {
                try { recognizer.close(); } catch (Exception ignored) {}
            }
            wakeVoskAudioRecord = null;
            wakeVoskAudioThread = null;
            wakeVoskRecognizer = null;
            scheduleVoskRecoveryOrFallback("vosk-start");
        }
    }

    // Builds a 16 kHz mono 16-bit recorder. The buffer is twice the platform minimum but at least
    // 12,800 bytes (6,400 samples, or 400 ms). A minimum of 3,840 bytes therefore yields 12,800,
    // and a minimum of 8,000 yields 16,000.
    private AudioRecord createVoskWakeRecorder(Activity activity) {
        int sampleRate = 16_000;
        int channelConfig = AudioFormat.CHANNEL_IN_MONO;
        int encoding = AudioFormat.ENCODING_PCM_16BIT;
        int minBufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, encoding);
        // A zero or negative minimum is an error code or an unsupported-format result from
        // getMinBufferSize.
        if (minBufferSize <= 0) throw new IllegalStateException("AudioRecord minBuffer ongeldig: " + minBufferSize);

        AudioFormat format = new AudioFormat.Builder()
            .setEncoding(encoding)
            .setSampleRate(sampleRate)
            .setChannelMask(channelConfig)
            .build();

        AudioRecord audioRecord = new AudioRecord.Builder()
            .setAudioSource(MediaRecorder.AudioSource.VOICE_RECOGNITION)
            .setAudioFormat(format)
            .setBufferSizeInBytes(Math.max(minBufferSize * 2, 12_800))
            .build();
        int activeSource = MediaRecorder.AudioSource.VOICE_RECOGNITION;

        // If VOICE_RECOGNITION cannot initialize, the plain MIC source is tried with the same
        // format and buffer. If that fails too, the method throws and startVoskSpeechService
        // handles the error.
        if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
            try { audioRecord.release(); } catch (Exception ignored) {}
            audioRecord = new AudioRecord.Builder()
                .setAudioSource(MediaRecorder.AudioSource.MIC)
                .setAudioFormat(format)
                .setBufferSizeInBytes(Math.max(minBufferSize * 2, 12_800))
                .build();
            activeSource = MediaRecorder.AudioSource.MIC;
        }
        if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
            try { audioRecord.release(); } catch (Exception ignored) {}
            throw new IllegalStateException("AudioRecord kon niet initialiseren");
        }

        Log.i(WAKE_LOG_TAG, "vosk-audio-source=" + (activeSource == MediaRecorder.AudioSource.VOICE_RECOGNITION ? "VOICE_RECOGNITION" : "MIC"));
        // All input devices are logged, and the first built-in microphone becomes the preferred
        // device. setPreferredDevice only expresses a preference, and whether it was accepted is
        // logged.
        AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        AudioDeviceInfo bestInput = null;
        if (audioManager != null) {
            for (AudioDeviceInfo input : audioManager.getDevices(AudioManager.GET_DEVICES_INPUTS)) {
                Log.i(WAKE_LOG_TAG, "vosk-input-device id=" + input.getId() + " type=" + input.getType() + " source=" + input.isSource());
                if (bestInput == null && input.getType() == AudioDeviceInfo.TYPE_BUILTIN_MIC) bestInput = input;
            }
        }
        if (bestInput != null) {
            boolean accepted = audioRecord.setPreferredDevice(bestInput);
            Log.i(WAKE_LOG_TAG, "vosk-preferred-input type=BUILTIN_MIC id=" + bestInput.getId() + " accepted=" + accepted);
        } else {
            Log.w(WAKE_LOG_TAG, "vosk-preferred-input builtin-mic-not-found");
        }
        return audioRecord;
    }

    // Body of the audio thread. Each pass reads up to 3,200 samples (200 ms), measures the raw
    // peak, builds a gained copy and feeds the Sherpa spotter. In wake mode it then drives onset
    // captures, Whisper probes, bursts and the peak baseline. Finally it feeds the continuous
    // recognizer and appends the chunk to the pre-roll rings. Results go to the main handler; the
    // loop ends when either flag clears or the thread is interrupted.
    private void runVoskAudioLoop(Recognizer recognizer, AudioRecord audioRecord) {
        // raw keeps unscaled samples for peak and level measurement; audio holds the gained copy
        // that every decoder receives.
        short[] raw = new short[3200];
        short[] audio = new short[3200];
        // Both rings hold 16,000 samples (1 s) and receive the same gained audio. burstPreRoll
        // seeds the burst recognizers and capturePreRoll is copied into stored capture buffers, so
        // neither copy shares an array with the other.
        short[] burstPreRoll = new short[VOSK_WHISPER_PREROLL_SAMPLES];
        short[] capturePreRoll = new short[VOSK_WHISPER_PREROLL_SAMPLES];
        // preRollIndex is the next write slot in both rings, and preRollSamples counts filled
        // slots up to 16,000. Before the ring fills, only the samples written so far are copied.
        int preRollIndex = 0;
        int preRollSamples = 0;
        long lastRmsLogAt = System.currentTimeMillis();
        long totalSamples = 0L;
        long sumSquares = 0L;
        int peak = 0;
        // A burst runs three recognizers on the same audio: one with the full vocabulary, one with
        // the name grammar and one with the phrase grammar. All three are null outside a burst.
        Recognizer burstOpenRecognizer = null;
        Recognizer burstNameRecognizer = null;
        Recognizer burstPhraseRecognizer = null;
        // Onset capture buffer with its fill count and raw peak; the buffer is null when no
        // capture is in progress.
        short[] whisperCapture = null;
        int whisperCaptureSamples = 0;
        int whisperCapturePeak = 0;
        // burstAudio keeps the gained burst audio for a Whisper decode. burstSamples counts
        // everything fed to the burst recognizers, including the seed.
        short[] burstAudio = null;
        int burstAudioSamples = 0;
        int burstSamples = 0;
        int burstSilentChunks = 0;
        // Running average of raw chunk peaks used for onset detection; zero until the first
        // wake-mode chunk.
        float voiceBaselinePeak = 0f;
        // Set only when an exception hits while the session was still wanted; the finally block
        // then triggers recovery.
        boolean fatal = false;
        try {
            // stopVoskSpeechService clears wakeVoskAudioRunning and interrupts the thread, and
            // either one ends the loop at the next check.
            while (wakeVoskAudioRunning && wakeRequested && !Thread.currentThread().isInterrupted()) {
                int read = audioRecord.read(raw, 0, raw.length);
                // These read error codes are thrown and handled as a fatal error. Zero or any
                // other negative result just retries the read.
                if (read == AudioRecord.ERROR_INVALID_OPERATION
                    || read == AudioRecord.ERROR_BAD_VALUE
                    || read == AudioRecord.ERROR_DEAD_OBJECT) {
                    throw new IllegalStateException("AudioRecord read code=" + read);
                }
                if (read <= 0) continue;

                // The per-chunk peak, and the peak and sum of squares since the last level log,
                // come from raw samples, so thresholds compare unscaled levels.
                int chunkPeak = 0;
                for (int i = 0; i < read; i += 1) {
                    int value = Math.abs(raw[i]);
                    if (value > chunkPeak) chunkPeak = value;
                    if (value > peak) peak = value;
                    sumSquares += (long) raw[i] * raw[i];
                }
                // Audible chunks are scaled toward the target decode peak;
                // quieter chunks get the fixed decode gain.
                float speechGain = chunkPeak >= VOSK_BURST_TRIGGER_PEAK
                    ? Math.max(1f, Math.min(
                        WAKE_SPEECH_DECODE_GAIN,
                        WAKE_TARGET_DECODE_PEAK / Math.max(1f, chunkPeak)
                    ))
                    : WAKE_DECODE_GAIN;
                // Worked gains: a chunk peaking at 700 gets 14,000 / 700 = 20; one peaking at 80
                // would get 175 but is capped at 128; one above 14,000 gets 1. A quiet chunk under
                // 65 gets 24, so its gained peak stays at most 64 × 24 = 1,536. The clamp bounds
                // the rounded product to the short range.
                for (int i = 0; i < read; i += 1) {
                    audio[i] = (short) Math.max(
                        Short.MIN_VALUE,
                        Math.min(Short.MAX_VALUE, Math.round(raw[i] * speechGain))
                    );
                }
                totalSamples += read;
                // The spotter field is read once into a local because stopVoskSpeechService may
                // null it at any time. Closing the spotter waits until this thread has ended, so
                // the local stays usable. Spotter errors are logged and the loop continues.
                SherpaWakeSpotter sherpaSpotter = wakeSherpaSpotter;
                if (sherpaSpotter != null && !wakeCommandMode) {
                    try {
                        String wakeKeyword = sherpaSpotter.accept(audio, read);
                        // A non-empty keyword is delivered through the main handler, where
                        // emitWakeWord ignores it if listening has already ended.
                        if (!wakeKeyword.isEmpty()) {
                            mainHandler.post(() -> emitWakeWord(wakeKeyword, "sherpa-kws"));
                        }
                    } catch (Exception error) {
                        Log.e(WAKE_LOG_TAG, "sherpa-kws-runtime error=" + error.getClass().getSimpleName() + ":" + error.getMessage());
                    }
                }

                long now = System.currentTimeMillis();
                // About once a second this logs the RMS over the samples since the last log and
                // then resets the window. For example, a sum of squares of 1.6e9 over 16,000
                // samples gives sqrt(100,000), about 316.
                if (now - lastRmsLogAt >= 1000L && totalSamples > 0L) {
                    int rms = (int) Math.round(Math.sqrt((double) sumSquares / totalSamples));
                    Log.i(
                        WAKE_LOG_TAG,
                        "vosk-audio rms=" + rms + " peak=" + peak + " samples=" + totalSamples
                            + " source=" + (audioRecord.getAudioSource() == MediaRecorder.AudioSource.VOICE_RECOGNITION ? "VOICE_RECOGNITION" : "MIC")
                            + " decodeGain=" + WAKE_DECODE_GAIN
                            + " maxSpeechGain=" + WAKE_SPEECH_DECODE_GAIN
                            + " targetPeak=" + WAKE_TARGET_DECODE_PEAK
                    );
                    lastRmsLogAt = now;
                    sumSquares = 0L;
                    totalSamples = 0L;
                    peak = 0;
                }

                // Onset capture, probes and bursts run only in wake mode; command mode relies on
                // the continuous recognizer alone.
                if (!wakeCommandMode) {
                    // Worked thresholds: baseline 40 gives min(54, 85) = 54, raised to the floor
                    // of 100; baseline 80 gives min(108, 125) = 108; baseline 200 gives min(270,
                    // 245) = 245.
                    float superThreshold = Math.max(
                        VOSK_BURST_RECENTER_MIN_PEAK,
                        Math.min(voiceBaselinePeak * VOSK_BURST_RECENTER_FACTOR, voiceBaselinePeak + VOSK_BURST_RECENTER_MIN_DELTA)
                    );

                    // Inside an open burst, a chunk clearly louder than the running
                    // baseline starts a fixed-length whisper capture; a much stronger
                    // chunk replaces a capture that is still filling.
                    boolean onsetPeak = burstOpenRecognizer != null
                        && whisperCapture == null
                        && now - wakeWhisperLastOnsetAt >= WHISPER_ONSET_COOLDOWN_MS
                        && chunkPeak >= VOSK_BURST_RECENTER_MIN_PEAK
                        && voiceBaselinePeak > 0f
                        && chunkPeak >= superThreshold;
                    // Supersede example: a capture with peak 120 needs a chunk of at least
                    // round(216) and at least 180. A 220 chunk therefore restarts the capture,
                    // while a 200 chunk is appended.
                    boolean supersededByStronger = burstOpenRecognizer != null
                        && whisperCapture != null
                        && chunkPeak >= WHISPER_STRONG_ONSET_MIN_PEAK
                        && whisperCapturePeak > 0
                        && chunkPeak >= Math.round(whisperCapturePeak * WHISPER_ONSET_SUPERSEDE_FACTOR);
                    // Exponential average with weight 0.1 on the new chunk; for example, baseline
                    // 80 and chunk 300 give 72 + 30 = 102. It is stored only at the end of the
                    // wake-mode block, so this chunk is judged against the previous baseline.
                    float nextBaselinePeak = voiceBaselinePeak <= 0f
                        ? chunkPeak
                        : (voiceBaselinePeak * 0.9f + chunkPeak * 0.1f);

                    if (onsetPeak || supersededByStronger) {
                        // Seed the capture with a short pre-roll before the onset.
                        whisperCapture = new short[WHISPER_ONSET_CAPTURE_SAMPLES];
                        // Ring read example: with preRollIndex 1,000 and a 4,000-sample prefix,
                        // the copy starts at (1,000 - 4,000 + 16,000) % 16,000 = 13,000, wraps
                        // from 15,999 to 0 and ends at 999. The current chunk is not in the ring
                        // yet, so it is appended next.
                        int prefixCopy = Math.min(preRollSamples, VOSK_BURST_RECENTER_PRE_ROLL_SAMPLES);
                        if (prefixCopy > 0) {
                            int start = (preRollIndex - prefixCopy + VOSK_WHISPER_PREROLL_SAMPLES) % VOSK_WHISPER_PREROLL_SAMPLES;
                            for (int offset = 0; offset < prefixCopy; offset += 1) {
                                whisperCapture[offset] = capturePreRoll[(start + offset) % VOSK_WHISPER_PREROLL_SAMPLES];
                            }
                            whisperCaptureSamples = prefixCopy;
                        } else {
                            whisperCaptureSamples = 0;
                        }
                        int copy = Math.min(read, whisperCapture.length - whisperCaptureSamples);
                        if (copy > 0) {
                            System.arraycopy(audio, 0, whisperCapture, whisperCaptureSamples, copy);
                            whisperCaptureSamples += copy;
                        }
                        // Setting the probe time as well means an onset also holds off ordinary
                        // probes for 2.5 s.
                        wakeWhisperLastProbeAt = now;
                        wakeWhisperLastOnsetAt = now;
                        Log.i(WAKE_LOG_TAG, "whisper-onset capture peak=" + chunkPeak
                            + " baseline=" + Math.round(voiceBaselinePeak)
                            + " threshold=" + Math.round(superThreshold)
                            + " preroll=" + prefixCopy
                            + " targetSamples=" + whisperCapture.length
                            + " samples=" + whisperCaptureSamples
                            + " superseded=" + supersededByStronger
                            + " previousPeak=" + whisperCapturePeak);
                        // The capture peak starts from the onset chunk and grows as later chunks
                        // are appended; the supersede test compares against it.
                        whisperCapturePeak = chunkPeak;
                    } else if (whisperCapture != null && whisperCaptureSamples < whisperCapture.length) {
                        // Appends as much of the chunk as still fits. A 48,000-sample capture
                        // seeded with 4,000 samples fills after 14 more 3,200-sample chunks.
                        whisperCapturePeak = Math.max(whisperCapturePeak, chunkPeak);
                        int copy = Math.min(read, whisperCapture.length - whisperCaptureSamples);
                        System.arraycopy(audio, 0, whisperCapture, whisperCaptureSamples, copy);
                        whisperCaptureSamples += copy;
                    }

                    // A full capture is decoded as a priority onset carrying its raw peak. That
                    // lets decodeWhisperWakeAsync run the Vosk onset window and lets
                    // containsWhisperWakeWord apply its peak rules.
                    if (whisperCapture != null && whisperCaptureSamples >= whisperCapture.length) {
                        Log.i(WAKE_LOG_TAG, "whisper-onset probe samples=" + whisperCapture.length + " recentered=true rawPeak=" + whisperCapturePeak);
                        decodeWhisperWakeAsync(whisperCapture, true, whisperCapturePeak);
                        whisperCapture = null;
                        whisperCaptureSamples = 0;
                        whisperCapturePeak = 0;
                    }

                    // Ordinary probes need a raw peak of 65, no capture in progress, and 2.5 s
                    // since the last probe or onset. Each probe is the pre-roll plus the current
                    // chunk, at most 16,000 + 3,200 = 19,200 samples (1.2 s), queued as
                    // non-priority with the chunk peak.
                    if (whisperCapture == null && chunkPeak >= WHISPER_PROBE_TRIGGER_PEAK
                        && now - wakeWhisperLastProbeAt >= WHISPER_PROBE_COOLDOWN_MS) {
                        int prefixCopy = Math.min(preRollSamples, VOSK_WHISPER_PREROLL_SAMPLES);
                        short[] probe = new short[prefixCopy + read];
                        if (prefixCopy > 0) {
                            int start = (preRollIndex - prefixCopy + VOSK_WHISPER_PREROLL_SAMPLES) % VOSK_WHISPER_PREROLL_SAMPLES;
                            for (int offset = 0; offset < prefixCopy; offset += 1) {
                                probe[offset] = capturePreRoll[(start + offset) % VOSK_WHISPER_PREROLL_SAMPLES];
                            }
                        }
                        System.arraycopy(audio, 0, probe, prefixCopy, read);
                        wakeWhisperLastProbeAt = now;
                        Log.i(WAKE_LOG_TAG, "whisper-probe start peak=" + chunkPeak + " samples=" + probe.length + " pcm=normalized gain=" + WAKE_DECODE_GAIN + " preroll=" + prefixCopy);
                        decodeWhisperWakeAsync(probe, false, chunkPeak);
                    }

                    // A burst opens on the first chunk reaching the trigger peak while none is
                    // open. burstStarted keeps that chunk from being fed a second time in the
                    // block below.
                    boolean burstStarted = false;
                    if (burstOpenRecognizer == null && chunkPeak >= VOSK_BURST_TRIGGER_PEAK) {
                        // Open a burst and feed it the whole pre-roll plus this chunk.
                        burstOpenRecognizer = new Recognizer(wakeVoskModel, 16_000f);
                        burstNameRecognizer = new Recognizer(wakeVoskModel, 16_000f, VOSK_WAKE_NAME_GRAMMAR);
                        burstPhraseRecognizer = new Recognizer(wakeVoskModel, 16_000f, VOSK_WAKE_PHRASE_GRAMMAR);
                        // Capacity covers the worst case: the 48,000 limit is checked after each
                        // chunk, so a burst can hold at most 47,999 + 3,200 = 51,199 samples
                        // before it closes.
                        burstAudio = new short[51_200];
                        // The whole filled pre-roll, up to one second, seeds the recognizers so
                        // audio before the loud chunk is decoded too.
                        int seedSamples = preRollSamples;
                        if (seedSamples > 0) {
                            short[] burstSeed = new short[seedSamples];
                            // The modulus is VOSK_BURST_PRE_ROLL_SAMPLES while the ring length is
                            // VOSK_WHISPER_PREROLL_SAMPLES; both are 16,000, which keeps this
                            // start index inside the ring.
                            int start = (preRollIndex - seedSamples + VOSK_BURST_PRE_ROLL_SAMPLES) % VOSK_BURST_PRE_ROLL_SAMPLES;
                            for (int offset = 0; offset < seedSamples; offset += 1) {
                                burstSeed[offset] = burstPreRoll[(start + offset) % VOSK_BURST_PRE_ROLL_SAMPLES];
                            }
                            burstOpenRecognizer.acceptWaveForm(burstSeed, seedSamples);
                            burstNameRecognizer.acceptWaveForm(burstSeed, seedSamples);
                            burstPhraseRecognizer.acceptWaveForm(burstSeed, seedSamples);

                            // The stored audio seed is read from the capture ring at the same
                            // positions, so burstAudio never shares an array with the recognizer
                            // seed.
                            short[] audioSeed = new short[seedSamples];
                            for (int offset = 0; offset < seedSamples; offset += 1) {
                                audioSeed[offset] = capturePreRoll[(start + offset) % VOSK_BURST_PRE_ROLL_SAMPLES];
                            }
                            System.arraycopy(audioSeed, 0, burstAudio, 0, seedSamples);
                            burstAudioSamples = seedSamples;
                        } else {
                            burstAudioSamples = 0;
                        }
                        burstOpenRecognizer.acceptWaveForm(audio, read);
                        burstNameRecognizer.acceptWaveForm(audio, read);
                        burstPhraseRecognizer.acceptWaveForm(audio, read);
                        int copy = Math.min(read, burstAudio.length - burstAudioSamples);
                        if (copy > 0) {
                            System.arraycopy(audio, 0, burstAudio, burstAudioSamples, copy);
                            burstAudioSamples += copy;
                        }
                        // burstSamples counts seed plus chunks, so a full one-second seed already
                        // meets the one-second minimum for silence to end the burst.
                        burstSamples = seedSamples + read;
                        Log.i(WAKE_LOG_TAG, "vosk-burst start peak=" + chunkPeak
                            + " preRollSamples=" + seedSamples
                            + " recentered=false");
                        burstStarted = true;
                        burstSilentChunks = 0;
                    }

                    // Each later chunk goes to all three recognizers and, while space remains, to
                    // burstAudio.
                    if (burstOpenRecognizer != null && !burstStarted) {
                        burstOpenRecognizer.acceptWaveForm(audio, read);
                        burstNameRecognizer.acceptWaveForm(audio, read);
                        burstPhraseRecognizer.acceptWaveForm(audio, read);
                        if (burstAudio != null && burstAudioSamples < burstAudio.length) {
                            int copy = Math.min(read, burstAudio.length - burstAudioSamples);
                            System.arraycopy(audio, 0, burstAudio, burstAudioSamples, copy);
                            burstAudioSamples += copy;
                        }
                        burstSamples += read;
                    }

                    // Silence is counted consecutively: four chunks in a row under raw peak 35,
                    // about 800 ms, end a burst that has reached one second. Any louder chunk
                    // resets the count.
                    if (burstOpenRecognizer != null) {
                        if (chunkPeak < VOSK_BURST_SILENCE_PEAK) burstSilentChunks += 1;
                        else burstSilentChunks = 0;

                        boolean silenceEnded = burstSamples >= VOSK_BURST_MIN_SAMPLES
                            && burstSilentChunks >= VOSK_BURST_SILENCE_CHUNKS;
                        boolean limitReached = burstSamples >= VOSK_BURST_MAX_SAMPLES;

                        // Finals are read before the recognizers are closed, and the stored audio
                        // is trimmed to its filled length. An empty burst gives a null candidate,
                        // which the decode call ignores.
                        if (silenceEnded || limitReached) {
                            String phrase = burstPhraseRecognizer.getFinalResult();
                            String name = burstNameRecognizer.getFinalResult();
                            String open = burstOpenRecognizer.getFinalResult();
                            Log.i(WAKE_LOG_TAG, "vosk-burst final samples=" + burstSamples + " silenceChunks=" + burstSilentChunks + " open=" + open + " name=" + name + " phrase=" + phrase);
                            short[] candidate = burstAudioSamples > 0 && burstAudio != null
                                ? Arrays.copyOf(burstAudio, burstAudioSamples)
                                : null;
                            try { burstOpenRecognizer.close(); } catch (Exception ignored) {}
                            try { burstNameRecognizer.close(); } catch (Exception ignored) {}
                            try { burstPhraseRecognizer.close(); } catch (Exception ignored) {}
                            burstOpenRecognizer = null;
                            burstNameRecognizer = null;
                            burstPhraseRecognizer = null;
                            // The three results are posted separately and each is checked on its
                            // own. Whichever passes first makes emitWakeWord clear wakeRequested,
                            // so the rest are dropped.
                            mainHandler.post(() -> handleVoskHypothesis("burst-open", open, "text"));
                            mainHandler.post(() -> handleVoskHypothesis("burst-name", name, "text"));
                            mainHandler.post(() -> handleVoskHypothesis("burst-phrase", phrase, "text"));
                            // The burst audio is queued as a non-priority Whisper decode with raw
                            // peak 0, so the peak-gated acceptance rules do not apply to it.
                            decodeWhisperWakeAsync(candidate);
                            burstAudio = null;
                            burstAudioSamples = 0;
                            burstSamples = 0;
                            burstSilentChunks = 0;
                        }
                    }
                    voiceBaselinePeak = nextBaselinePeak;
                }

                // The continuous recognizer sees every chunk in both modes. When acceptWaveForm
                // returns true at an utterance end, the completed result is read from the text
                // field; otherwise the running partial is read from the partial field.
                boolean resultReady = recognizer.acceptWaveForm(audio, read);
                String json = resultReady ? recognizer.getResult() : recognizer.getPartialResult();
                String stage = resultReady ? "result" : "partial";
                String field = resultReady ? "text" : "partial";
                mainHandler.post(() -> handleVoskHypothesis(stage, json, field));

                // Both rings are written after all the uses above, so pre-roll copies hold only
                // audio from before the current chunk.
                for (int i = 0; i < read; i += 1) {
                    burstPreRoll[preRollIndex] = audio[i];
                    capturePreRoll[preRollIndex] = audio[i];
                    preRollIndex = (preRollIndex + 1) % VOSK_WHISPER_PREROLL_SAMPLES;
                    if (preRollSamples < VOSK_WHISPER_PREROLL_SAMPLES) preRollSamples += 1;
                }
            }
            // Reached when the loop exits with both flags still set, which happens through
            // interruption; the last buffered words are then flushed as a final hypothesis.
            if (wakeRequested && wakeVoskAudioRunning) {
                String json = recognizer.getFinalResult();
                mainHandler.post(() -> handleVoskHypothesis("final", json, "text"));
            }
        } catch (Exception error) {
            if (wakeVoskAudioRunning && wakeRequested) {
                fatal = true;
                Log.e(WAKE_LOG_TAG, "vosk-audio error=" + error.getClass().getSimpleName() + ":" + error.getMessage());
            }
        } finally {
            if (burstOpenRecognizer != null) {
                try { burstOpenRecognizer.close(); } catch (Exception ignored) {}
            }
            if (burstNameRecognizer != null) {
                try { burstNameRecognizer.close(); } catch (Exception ignored) {}
            }
            if (burstPhraseRecognizer != null) {
                try { burstPhraseRecognizer.close(); } catch (Exception ignored) {}
            }
            wakeVoskAudioRunning = false;
            try { if (audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) audioRecord.stop(); } catch (Exception ignored) {}
            try { audioRecord.release(); } catch (Exception ignored) {}
            try { recognizer.close(); } catch (Exception ignored) {}
            if (wakeVoskAudioRecord == audioRecord) wakeVoskAudioRecord = null;
            if (wakeVoskRecognizer == recognizer) wakeVoskRecognizer = null;
            if (Thread.currentThread() == wakeVoskAudioThread) wakeVoskAudioThread = null;
            wakeListening = false;
            // Only a fatal error with wakeRequested still set spends a recovery attempt; a normal
            // stop does not.
            if (fatal && wakeRequested) {
                scheduleVoskRecoveryOrFallback("vosk-audio");
            }
        }
    }

    // Worked budget: failures at 0 s, 5 s and 10 s become attempts 1 to 3, and each re-arms Vosk
    // after 650 ms. A fourth failure at 14 s makes 4 and falls back to the system recognizer. A
    // failure 20 s after the previous one resets the count and re-arms again.
    private void scheduleVoskRecoveryOrFallback(String reason) {
        // Re-arm Vosk a bounded number of times within the recovery window,
        // then fall back to the system recognizer.
        mainHandler.post(() -> {
            if (!wakeRequested) return;
            long now = System.currentTimeMillis();
            if (
                wakeVoskLastRecoveryAt <= 0L ||
                    now - wakeVoskLastRecoveryAt > VOSK_RECOVERY_WINDOW_MS
            ) {
                wakeVoskRecoveryAttempts = 0;
            }
            // The timestamp is updated on every attempt, so the window slides with each failure
            // rather than starting at the first one.
            wakeVoskLastRecoveryAt = now;
            wakeVoskRecoveryAttempts += 1;
            if (wakeVoskRecoveryAttempts <= VOSK_RECOVERY_MAX_ATTEMPTS) {
                wakeUsingVosk = true;
                wakeUsingOnDevice = true;
                // Any system recognizer is destroyed so it cannot compete with the re-armed Vosk
                // session for the microphone.
                destroyWakeRecognizer();
                Log.w(
                    WAKE_LOG_TAG,
                    "vosk-rearm scheduled reason=" + reason + " attempt=" + wakeVoskRecoveryAttempts +
                        " delayMs=" + VOSK_RECOVERY_DELAY_MS
                );
                // The delayed re-arm checks again because a stop or wake may happen during the 650
                // ms.
                mainHandler.postDelayed(() -> {
                    if (!wakeRequested) return;
                    AppCompatActivity activity = getActivity();
                    if (activity != null) startVoskWakeAsync(activity);
                }, VOSK_RECOVERY_DELAY_MS);
                return;
            }
            Log.e(
                WAKE_LOG_TAG,
                "vosk-rearm exhausted reason=" + reason + " attempts=" + wakeVoskRecoveryAttempts
            );
            wakeUsingVosk = false;
            wakeUsingOnDevice = false;
            startSystemWakeFallback(reason + "-rearm-exhausted");
        });
    }

    // Creates the Whisper recognizer in the background. The scheduled flag blocks duplicate
    // submissions and is cleared even after a failure, so a later session can retry. Decode tasks
    // create the recognizer themselves if warm-up failed.
    private void warmWhisperWakeAsync(Context context) {
        if (context == null || wakeWhisperRecognizer != null || wakeWhisperWarmupScheduled) return;
        wakeWhisperWarmupScheduled = true;
        wakeWhisperExecutor.execute(() -> {
            try {
                synchronized (this) {
                    if (wakeWhisperRecognizer == null) wakeWhisperRecognizer = new SherpaWhisperWakeRecognizer(context);
                }
                Log.i(WAKE_LOG_TAG, "whisper-ready burst=true language=nl");
            } catch (Exception error) {
                Log.e(WAKE_LOG_TAG, "whisper-init error=" + error.getClass().getSimpleName() + ":" + error.getMessage());
            } finally {
                wakeWhisperWarmupScheduled = false;
            }
        });
    }

    // Burst-audio entry: non-priority, with raw peak 0.
    private void decodeWhisperWakeAsync(short[] burstAudio) {
        decodeWhisperWakeAsync(burstAudio, false, 0);
    }

    // Priority flag without a measured peak; raw peak defaults to 0.
    private void decodeWhisperWakeAsync(short[] burstAudio, boolean priorityOnset) {
        decodeWhisperWakeAsync(burstAudio, priorityOnset, 0);
    }

    // Hands audio to the Whisper executor through a one-slot queue. The newest ordinary clip
    // replaces any waiting one, but a waiting priority capture is kept against ordinary clips. A
    // single drain task decodes whatever is in the slot until it finds it empty. Clips under 1,600
    // samples (100 ms), calls after listening ends and calls without a context are dropped.
    private void decodeWhisperWakeAsync(short[] burstAudio, boolean priorityOnset, int rawPeak) {
        if (burstAudio == null || burstAudio.length < 1_600 || !wakeRequested) return;
        Context context = getContext();
        if (context == null) return;
        Context applicationContext = context.getApplicationContext();

        synchronized (wakeWhisperProbeLock) {
            // A pending priority capture is not replaced by an ordinary probe;
            // otherwise only the newest samples wait for decoding.
            if (wakeWhisperDeferredPriority && !priorityOnset) {
                Log.i(WAKE_LOG_TAG, "whisper-probe deferred-skip reason=priority-onset-pending samples=" + burstAudio.length);
            } else {
                wakeWhisperDeferredSamples = burstAudio;
                wakeWhisperDeferredPriority = priorityOnset;
                wakeWhisperDeferredRawPeak = rawPeak;
            }
            // If a drain task is already pending, it will pick up the slot just written, so no
            // second task is submitted.
            if (wakeWhisperDecodePending) return;
            wakeWhisperDecodePending = true;
        }

        // Drain loop: the slot is emptied under the lock before decoding, so audio arriving during
        // a long decode waits in the slot for the next pass.
        wakeWhisperExecutor.execute(() -> {
            while (wakeRequested) {
                short[] samples;
                boolean priority;
                int queuedRawPeak;
                synchronized (wakeWhisperProbeLock) {
                    samples = wakeWhisperDeferredSamples;
                    priority = wakeWhisperDeferredPriority;
                    queuedRawPeak = wakeWhisperDeferredRawPeak;
                    wakeWhisperDeferredSamples = null;
                    wakeWhisperDeferredPriority = false;
                    wakeWhisperDeferredRawPeak = 0;
                    // Clearing the pending flag under the same lock a producer uses means each
                    // producer either sees the flag set, and its audio is taken by this loop, or
                    // sees it clear and submits a new task.
                    if (samples == null) {
                        wakeWhisperDecodePending = false;
                        return;
                    }
                }
                try {
                    // Priority captures first go through the Vosk onset window, whose hypotheses
                    // are posted independently of the Whisper result.
                    if (priority) decodeVoskOnsetWindow(samples);
                    SherpaWhisperWakeRecognizer instance;
                    // Synchronizing on the plugin, as warm-up and handleOnDestroy do, keeps
                    // creation from interleaving with another creation or with the close in
                    // handleOnDestroy.
                    synchronized (ChielKioskPlugin.this) {
                        if (wakeWhisperRecognizer == null) wakeWhisperRecognizer = new SherpaWhisperWakeRecognizer(applicationContext);
                        instance = wakeWhisperRecognizer;
                    }
                    String hypothesis = instance.decode(samples);
                    Log.i(WAKE_LOG_TAG, "whisper candidates value=[" + hypothesis + "] samples=" + samples.length + " priority=" + priority + " rawPeak=" + queuedRawPeak);
                    // A wake needs a non-empty transcript that passes containsWhisperWakeWord with
                    // this clip's priority and raw peak. wakeRequested is checked again because
                    // decoding can take a while.
                    if (!hypothesis.isEmpty() && containsWhisperWakeWord(hypothesis, priority, queuedRawPeak) && wakeRequested) {
                        mainHandler.post(() -> emitWakeWord(hypothesis, "sherpa-whisper"));
                    }
                } catch (Exception error) {
                    Log.e(WAKE_LOG_TAG, "whisper-runtime error=" + error.getClass().getSimpleName() + ":" + error.getMessage());
                }
            }
            // Reached when wakeRequested was cleared mid-drain. The slot is emptied so the next
            // session does not decode audio from before the stop.
            synchronized (wakeWhisperProbeLock) {
                wakeWhisperDeferredSamples = null;
                wakeWhisperDeferredPriority = false;
                wakeWhisperDeferredRawPeak = 0;
                wakeWhisperDecodePending = false;
            }
        });
    }

    /** Runs the name and phrase grammars over an onset capture. */
    private void decodeVoskOnsetWindow(short[] samples) {
        // Runs on the Whisper executor with the cached model and fresh grammar recognizers that
        // are closed in finally. Without a loaded model nothing is decoded.
        if (samples == null || samples.length < 1_600 || !wakeRequested) return;
        Model model = wakeVoskModel;
        if (model == null) return;
        Recognizer name = null;
        Recognizer phrase = null;
        try {
            name = new Recognizer(model, 16_000f, VOSK_WAKE_NAME_GRAMMAR);
            phrase = new Recognizer(model, 16_000f, VOSK_WAKE_PHRASE_GRAMMAR);
            name.acceptWaveForm(samples, samples.length);
            phrase.acceptWaveForm(samples, samples.length);
            String nameResult = name.getFinalResult();
            String phraseResult = phrase.getFinalResult();
            Log.i(WAKE_LOG_TAG, "vosk-onset-window samples=" + samples.length + " name=" + nameResult + " phrase=" + phraseResult);
            mainHandler.post(() -> handleVoskHypothesis("onset-name", nameResult, "text"));
            mainHandler.post(() -> handleVoskHypothesis("onset-phrase", phraseResult, "text"));
        } catch (Exception error) {
            Log.e(WAKE_LOG_TAG, "vosk-onset-window error=" + error.getClass().getSimpleName() + ":" + error.getMessage());
        } finally {
            if (name != null) try { name.close(); } catch (Exception ignored) {}
            if (phrase != null) try { phrase.close(); } catch (Exception ignored) {}
        }
    }

    // Parses a Vosk JSON hypothesis. In command mode only completed "result" stages of the
    // continuous recognizer are emitted. In wake mode any stage, including bursts and onset
    // windows, can wake.
    private void handleVoskHypothesis(String stage, String json, String field) {
        if (!wakeRequested || json == null || json.trim().isEmpty()) return;
        String hypothesis;
        try {
            // For example, {"partial":"hee chiel"} read with field partial gives "hee chiel";
            // malformed JSON is logged and ignored.
            hypothesis = new JSONObject(json).optString(field, "").trim();
        } catch (Exception exception) {
            Log.w(WAKE_LOG_TAG, "vosk-json stage=" + stage + " raw=" + json);
            return;
        }

        Log.i(WAKE_LOG_TAG, "vosk candidates stage=" + stage + " value=[" + hypothesis + "]");
        if (wakeCommandMode) {
            if (!hypothesis.isEmpty() && stage.equals("result")) {
                emitWakeWord(hypothesis, "vosk-command");
            }
            return;
        }
        if (!hypothesis.isEmpty() && containsVoskWakeWord(hypothesis)) {
            emitWakeWord(hypothesis, "vosk-offline");
        }
    }


    // Accepts anything containsWakeWord accepts, plus a transcript that is exactly one of the
    // grammar names after normalization.
    private boolean containsVoskWakeWord(String value) {
        if (containsWakeWord(value)) return true;
        String normalized = normalizeWakePhrase(value);
        return normalized.equals("chiel")
            || normalized.equals("giel")
            || normalized.equals("sjiel")
            || normalized.equals("regiel")
            || normalized.equals("machiel")
            || normalized.equals("michiel");
    }


    // Whisper acceptance: anything the Vosk rules accept, then peak-gated extras for priority
    // onset captures. A greeting-only transcript wakes at raw peak 300 in wake mode. In ambient
    // mode, a quieter priority greeting at peak 100 or more is remembered. Four measured aliases
    // wake directly with a priority peak of 100. Short weak aliases wake only in ambient mode
    // within 2.5 s of remembered greeting evidence.
    private boolean containsWhisperWakeWord(String value, boolean nativeNominatedBurst, int rawPeak) {
        if (containsVoskWakeWord(value)) return true;
        String normalized = normalizeWakePhrase(value);
        // Ambient state is read from MainActivity; any other activity counts as not ambient, which
        // disables the evidence and weak-alias rules.
        boolean ambient = getActivity() instanceof MainActivity
            && ((MainActivity) getActivity()).isChielAmbientActive();
        // strongBurst needs a priority capture with raw peak of at least 100. Ordinary probes are
        // non-priority and burst decodes carry peak 0, so neither satisfies it.
        boolean strongBurst = nativeNominatedBurst && rawPeak >= VOSK_BURST_RECENTER_MIN_PEAK;
        long nowElapsed = SystemClock.elapsedRealtime();

        // A loud prefix-only transcript wakes directly; in ambient mode a weaker
        // one is remembered as evidence for a following weak alias.
        boolean prefix = normalized.equals("he") || normalized.equals("hee") || normalized.equals("hey");
        // Example: "hee" from a priority capture with raw peak 350 wakes immediately in wake mode
        // and clears any stored evidence. The same transcript at peak 150 falls through to the
        // evidence rule.
        if (!wakeCommandMode && nativeNominatedBurst
            && rawPeak >= WHISPER_PREFIX_WAKE_MIN_RAW_PEAK
            && prefix) {
            wakeWhisperPrefixEvidenceAt = 0L;
            Log.i(WAKE_LOG_TAG, "whisper prefix-wake accepted value=[" + normalized
                + "] ambient=" + ambient + " rawPeak=" + rawPeak + " minPeak=" + WHISPER_PREFIX_WAKE_MIN_RAW_PEAK);
            return true;
        }
        // Evidence example: in ambient mode, "hee" at peak 150 records the time and returns false,
        // waiting for a following weak alias.
        if (ambient && strongBurst && prefix) {
            wakeWhisperPrefixEvidenceAt = nowElapsed;
            Log.i(WAKE_LOG_TAG, "whisper prefix-evidence value=[" + normalized + "] rawPeak=" + rawPeak);
            return false;
        }
        // These aliases need only a strong priority capture, with or without ambient mode.
        if ((normalized.equals("hijtje")
                || normalized.equals("huien")
                || normalized.equals("hui gen")
                || normalized.equals("huigen"))
            && strongBurst) {
            Log.i(WAKE_LOG_TAG, "whisper measured-alias accepted value=[" + normalized + "] ambient=" + ambient + " priority=" + nativeNominatedBurst + " rawPeak=" + rawPeak + " minPeak=" + WHISPER_WEAK_ALIAS_MIN_RAW_PEAK);
            wakeWhisperPrefixEvidenceAt = 0L;
            return true;
        }
        boolean weakAlias = normalized.equals("hijtje")
            || normalized.equals("huien")
            || normalized.equals("hui gen")
            || normalized.equals("huigen")
            || normalized.equals("heek")
            || normalized.equals("hik")
            || normalized.equals("hx");
        if (weakAlias) {
            // Age example: evidence at elapsed 10,000 ms and an alias decoded at 11,800 ms gives
            // 1,800 ms, inside the 2,500 ms limit. With no evidence the age is Long.MAX_VALUE and
            // the alias is rejected.
            long prefixAgeMs = wakeWhisperPrefixEvidenceAt > 0L
                ? nowElapsed - wakeWhisperPrefixEvidenceAt
                : Long.MAX_VALUE;
            if (ambient && strongBurst && prefixAgeMs >= 0L && prefixAgeMs <= 2_500L) {
                Log.i(WAKE_LOG_TAG, "whisper weak-alias accepted value=[" + normalized + "] ambient=" + ambient + " priority=" + nativeNominatedBurst + " rawPeak=" + rawPeak + " minPeak=" + WHISPER_WEAK_ALIAS_MIN_RAW_PEAK + " prefixAgeMs=" + prefixAgeMs);
                wakeWhisperPrefixEvidenceAt = 0L;
                return true;
            }
            Log.i(WAKE_LOG_TAG, "whisper weak-alias rejected value=[" + normalized + "] ambient=" + ambient + " priority=" + nativeNominatedBurst + " rawPeak=" + rawPeak + " minPeak=" + WHISPER_WEAK_ALIAS_MIN_RAW_PEAK + " prefixAgeMs=" + prefixAgeMs);
            return false;
        }
        return false;
    }

    // Whole-string match that command mode uses to tell a wake-only partial from one with command
    // words. "hee chiel" and "maar regiel" match; "hee chiel doe het licht aan" does not.
    private boolean isStandaloneNativeWakePhrase(String value) {
        String normalized = normalizeWakePhrase(value);
        return normalized.matches(
            "^(?:(?:hee|hey|he) )?(?:chiel|giel|sjiel|machiel|michiel|regiel)$"
        ) || normalized.matches(
            "^(?:hee|hey|he) (?:casey|casie|keesie|kesie)$"
        ) || normalized.matches(
            "^(?:maar|waar|naar) regiel$"
        );
    }

    // Decomposes accents and strips combining marks, lowercases with the root locale, turns every
    // run of other characters into one space and trims. "Hé, Chiel!" thus becomes "he chiel", and
    // null becomes an empty string.
    private String normalizeWakePhrase(String value) {
        if (value == null) return "";
        return Normalizer.normalize(value, Normalizer.Form.NFD)
            .replaceAll("\\p{M}+", "")
            .toLowerCase(Locale.ROOT)
            .replaceAll("[^a-z0-9]+", " ")
            .trim();
    }

    // Switches to the system recognizer after Vosk failed. If the device has no recognition
    // service, listening ends with an error state instead.
    private void startSystemWakeFallback(String reason) {
        Activity activity = getActivity();
        if (activity == null || !wakeRequested) return;
        if (!SpeechRecognizer.isRecognitionAvailable(activity)) {
            wakeRequested = false;
            wakeListening = false;
            notifyWakeState("error", reason + "-speech-unavailable");
            return;
        }
        // The switch runs on the UI thread, where SpeechRecognizer is created and driven, and
        // re-checks the request before tearing anything down.
        activity.runOnUiThread(() -> {
            if (!wakeRequested) return;
            Log.w(WAKE_LOG_TAG, "vosk fallback to system reason=" + reason + " commandMode=" + wakeCommandMode);
            wakeUsingVosk = false;
            wakeUsingOnDevice = false;
            destroyWakeRecognizer();
            ensureWakeRecognizer(activity, false);
            startWakeListeningInternal();
        });
    }

    // Releases the Vosk microphone in an order that avoids closing objects still in use. First the
    // flag goes down and the fields are cleared. The recorder is then stopped and the thread
    // interrupted and joined for up to 5 s; only then is the Sherpa spotter closed. The recorder
    // release and recognizer close happen in the audio thread's own cleanup.
    private void stopVoskSpeechService() {
        wakeVoskAudioRunning = false;
        // Take the current objects and clear the fields before releasing them.
        final SherpaWakeSpotter sherpaSpotter = wakeSherpaSpotter;
        wakeSherpaSpotter = null;
        final AudioRecord recordToStop = wakeVoskAudioRecord;
        wakeVoskAudioRecord = null;
        if (recordToStop != null) {
            // Stopping the recorder makes a blocked read return, so the loop can reach its exit
            // check.
            try { if (recordToStop.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) recordToStop.stop(); } catch (Exception ignored) {}
        }
        final Thread threadToJoin = wakeVoskAudioThread;
        wakeVoskAudioThread = null;
        // Joining from the audio thread itself would wait on itself, so that case skips the
        // interrupt and the join.
        if (threadToJoin != null && threadToJoin != Thread.currentThread()) {
            try { threadToJoin.interrupt(); } catch (Exception ignored) {}
            // Bounded join so a stuck audio thread cannot block the caller.
            try { threadToJoin.join(WAKE_MIC_RELEASE_JOIN_MS); } catch (InterruptedException error) { Thread.currentThread().interrupt(); }
        }
        // Close Sherpa only after the audio thread has finished with it.
        if (sherpaSpotter != null) {
            // If the thread outlived the bounded join, a helper thread waits for it without a
            // limit and only then closes the spotter, so the loop never calls into a closed
            // spotter.
            if (threadToJoin != null && threadToJoin.isAlive()) {
                new Thread(() -> {
                    try { threadToJoin.join(); sherpaSpotter.close(); }
                    catch (InterruptedException error) { Thread.currentThread().interrupt(); }
                    catch (Exception ignored) {}
                }, "ChielWakeCleanup").start();
            } else {
                try { sherpaSpotter.close(); }
                catch (Exception ignored) {}
            }
        }
        Log.i(
            WAKE_LOG_TAG,
            "vosk-mic-release complete threadAlive=" + (threadToJoin != null && threadToJoin.isAlive())
                + " settleMs=" + WAKE_MIC_HANDOFF_SETTLE_MS
        );
        wakeListening = false;
    }



    // Creates the system recognizer once per session. It uses an on-device recognizer only when
    // asked for on API 31+ and available, and otherwise the default service. The wake intent is
    // built afterwards because its offline hint depends on which was chosen.
    private void ensureWakeRecognizer(Activity activity, boolean preferOnDevice) {
        if (wakeRecognizer != null) return;

        wakeUsingOnDevice = false;
        if (preferOnDevice && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
            && SpeechRecognizer.isOnDeviceRecognitionAvailable(activity)) {
            try {
                wakeRecognizer = SpeechRecognizer.createOnDeviceSpeechRecognizer(activity);
                wakeUsingOnDevice = true;
            } catch (Exception exception) {
                wakeRecognizer = null;
            }
        }

        if (wakeRecognizer == null) {
            wakeRecognizer = SpeechRecognizer.createSpeechRecognizer(activity);
            wakeUsingOnDevice = false;
        }

        wakeIntent = buildWakeIntent();
        // Each callback compares the current field with this captured instance and returns when
        // they differ, so late callbacks from a destroyed recognizer cannot change state or
        // schedule restarts.
        final SpeechRecognizer recognizerForCallbacks = wakeRecognizer;
        wakeRecognizer.setRecognitionListener(new RecognitionListener() {
            // Per-session state for command mode, reset in onReadyForSpeech: whether any partial
            // contained command words, the first wake-only partial seen, and whether speech began.
            private boolean partialHadCommandWords = false;
            private String pendingWakeOnlyPartial = null;
            private boolean speechStartedInSession = false;

            // Marks listening and arms the 15 s watchdog only while wake is still requested and
            // output does not block the microphone. Otherwise the ready event is treated as stale
            // and listening stays false.
            @Override
            public void onReadyForSpeech(Bundle params) {
                if (wakeRecognizer != recognizerForCallbacks) return;
                pendingWakeOnlyPartial = null;
                speechStartedInSession = false;
                partialHadCommandWords = false;
                if (wakeRequested && !ChielSharedTextToSpeech.blocksMicrophone()) {
                    wakeListening = true;
                    // Recreate the recognizer if no terminal callback follows.
                    armWakeProviderWatchdog(WAKE_PROVIDER_IDLE_STALL_MS);
                    Log.i(
                        WAKE_LOG_TAG,
                        "ready onDevice=" + wakeUsingOnDevice
                            + " languageMode=" + (wakeUsingExplicitLanguage ? "nl-NL" : "provider-default")
                            + " preferOffline=" + wakeUsingOnDevice
                            + " model=free_form"
                    );
                    notifyWakeState("listening", null);
                } else {
                    wakeListening = false;
                    Log.i(WAKE_LOG_TAG, "stale-recognizer-ready-suppressed-native-tts");
                }
            }

            // Speech onset moves the watchdog deadline to 45 s and records that this session heard
            // speech, which the no-match recovery in onError requires.
            @Override
            public void onBeginningOfSpeech() {
                if (wakeRecognizer != recognizerForCallbacks) return;
                speechStartedInSession = true;
                armWakeProviderWatchdog(WAKE_PROVIDER_SPEECH_STALL_MS);
                Log.i(WAKE_LOG_TAG, "speech-begin");
            }
            @Override public void onRmsChanged(float rmsdB) {}
            @Override public void onBufferReceived(byte[] buffer) {}

            // The shorter 15 s deadline applies again once speech ends.
            @Override
            public void onEndOfSpeech() {
                if (wakeRecognizer != recognizerForCallbacks) return;
                // Keep a watchdog running until the terminal callback arrives.
                armWakeProviderWatchdog(WAKE_PROVIDER_IDLE_STALL_MS);
                Log.i(WAKE_LOG_TAG, "speech-end waiting-terminal-callback");
            }

            // Handles failures in a fixed order, and each branch returns, so exactly one applies.
            // The order is: recovered command partial, on-device language fallback,
            // explicit-language fallback, provider-default backoff, disconnect, permission loss,
            // then a generic delayed restart.
            @Override
            public void onError(int error) {
                if (wakeRecognizer != recognizerForCallbacks) return;
                cancelWakeProviderWatchdog();
                wakeListening = false;
                Log.w(WAKE_LOG_TAG, "error=" + error + " requested=" + wakeRequested + " onDevice=" + wakeUsingOnDevice);
                if (!wakeRequested) return;
                // The remembered partial is taken and cleared at once, so it can be emitted only
                // for this session.
                String recoveredPartial = pendingWakeOnlyPartial;
                pendingWakeOnlyPartial = null;
                // On no-match in command mode, emit a wake-only partial from this session.
                if (
                    error == SpeechRecognizer.ERROR_NO_MATCH &&
                        wakeCommandMode &&
                        speechStartedInSession &&
                        !partialHadCommandWords &&
                        recoveredPartial != null &&
                        !ChielSharedTextToSpeech.blocksMicrophone()
                ) {
                    Log.i(WAKE_LOG_TAG, "partial-wake-recovered terminal=no-match");
                    emitWakeWord(recoveredPartial, "android-speech-command");
                    return;
                }
                // First step of the language ladder: an on-device recognizer that rejects the
                // language is replaced by the default service and restarted after 500 ms.
                if (
                    wakeUsingOnDevice &&
                        (
                            error == SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED ||
                                error == SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE
                        )
                ) {
                    Log.w(WAKE_LOG_TAG, "falling back from on-device recognizer");
                    recreateWakeRecognizer(false);
                    scheduleWakeRestart(500L);
                    return;
                }

                // Second step: the default service with nl-NL drops the language extra, rebuilds
                // the intent and retries after 500 ms.
                if (
                    !wakeUsingOnDevice &&
                        wakeUsingExplicitLanguage &&
                        (
                            error == SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED ||
                                error == SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE
                        )
                ) {
                    wakeUsingExplicitLanguage = false;
                    wakeIntent = buildWakeIntent();
                    Log.w(WAKE_LOG_TAG, "falling back to provider-default language");
                    scheduleWakeRestart(500L);
                    return;
                }

                // Last step: if even the provider default is rejected, restarts back off to 6 s
                // each.
                if (
                    !wakeUsingOnDevice &&
                        !wakeUsingExplicitLanguage &&
                        (
                            error == SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED ||
                                error == SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE
                        )
                ) {
                    Log.w(WAKE_LOG_TAG, "provider-default language unavailable; backing off");
                    scheduleWakeRestart(WAKE_THROTTLE_RESTART_DELAY_MS);
                    return;
                }

                // After a disconnect the recognizer is rebuilt rather than reused, and the retry
                // waits 1.8 s.
                if (error == SpeechRecognizer.ERROR_SERVER_DISCONNECTED) {
                    Log.w(WAKE_LOG_TAG, "provider-disconnected-recreate");
                    recreateWakeRecognizer(false);
                    scheduleWakeRestart(WAKE_BUSY_RESTART_DELAY_MS);
                    return;
                }

                // Lost permission ends the request, so no restart is scheduled and the page is
                // told why.
                if (error == SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS) {
                    wakeRequested = false;
                    notifyWakeState("error", "microphone-permission");
                    destroyWakeRecognizer();
                    return;
                }

                // Examples: ERROR_NO_MATCH retries after 200 ms, ERROR_RECOGNIZER_BUSY after 1.8
                // s, ERROR_TOO_MANY_REQUESTS after 6 s, and any other code, such as a speech
                // timeout, after 900 ms.
                long delay = WAKE_RESTART_DELAY_MS;
                if (error == SpeechRecognizer.ERROR_NO_MATCH) {
                    delay = WAKE_NO_MATCH_RESTART_DELAY_MS;
                } else if (
                    error == SpeechRecognizer.ERROR_RECOGNIZER_BUSY ||
                        error == SpeechRecognizer.ERROR_CLIENT
                ) {
                    delay = WAKE_BUSY_RESTART_DELAY_MS;
                } else if (error == SpeechRecognizer.ERROR_TOO_MANY_REQUESTS) {
                    delay = WAKE_THROTTLE_RESTART_DELAY_MS;
                }
                scheduleWakeRestart(delay);
            }

            // A terminal result ends the session. Results arriving while output blocks the
            // microphone are discarded with a 450 ms restart. Otherwise the candidates go to the
            // command or wake check, with a restart after 200 ms when nothing was emitted.
            @Override
            public void onResults(Bundle results) {
                if (wakeRecognizer != recognizerForCallbacks) return;
                cancelWakeProviderWatchdog();
                wakeListening = false;
                if (!wakeRequested || ChielSharedTextToSpeech.blocksMicrophone()) {
                    Log.i(WAKE_LOG_TAG, "stale-recognizer-results-suppressed-native-tts");
                    if (wakeRequested) scheduleWakeRestart(450L);
                    return;
                }
                Log.i(WAKE_LOG_TAG, "results");
                logRecognitionCandidates("final", results);
                if (wakeCommandMode) {
                    if (!emitSpeechCommand(results)) scheduleWakeRestart(WAKE_NO_MATCH_RESTART_DELAY_MS);
                    return;
                }
                if (!detectWakeWord(results)) scheduleWakeRestart(WAKE_NO_MATCH_RESTART_DELAY_MS);
            }

            // Partials extend the watchdog and are examined. In wake mode a matching partial emits
            // immediately; in command mode it is only remembered for onError.
            @Override
            public void onPartialResults(Bundle partialResults) {
                if (wakeRecognizer != recognizerForCallbacks) return;
                if (!wakeRequested || ChielSharedTextToSpeech.blocksMicrophone()) return;
                armWakeProviderWatchdog(WAKE_PROVIDER_SPEECH_STALL_MS);
                logRecognitionCandidates("partial", partialResults);
                if (!wakeCommandMode) {
                    detectWakeWord(partialResults);
                    return;
                }

                // Remember a wake-only partial unless this session has already
                // produced command words.
                ArrayList<String> values = partialResults == null
                    ? null
                    : partialResults.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                if (values == null || values.isEmpty()) return;

                // Example: partial candidates "hee chiel" and "hee chiel zet" mark the session as
                // having command words, so no wake-only partial is kept. From then on, wake-only
                // partials are ignored until the next session.
                String wakeOnlyValue = null;
                boolean sawCommandCandidate = false;
                for (String candidate : values) {
                    if (candidate == null || candidate.trim().isEmpty()) continue;
                    if (isStandaloneNativeWakePhrase(candidate)) {
                        if (wakeOnlyValue == null) wakeOnlyValue = candidate.trim();
                    } else {
                        sawCommandCandidate = true;
                    }
                }
                if (sawCommandCandidate) {
                    partialHadCommandWords = true;
                    pendingWakeOnlyPartial = null;
                } else if (!partialHadCommandWords && wakeOnlyValue != null) {
                    pendingWakeOnlyPartial = wakeOnlyValue;
                }
            }

            @Override
            public void onEvent(int eventType, Bundle params) {}

            // Segment results are handled like results without ending the session: command mode
            // emits the first non-empty candidate and wake mode checks for the phrase. No restart
            // is scheduled here.
            @Override
            public void onSegmentResults(Bundle segmentResults) {
                if (wakeRecognizer != recognizerForCallbacks) return;
                if (!wakeRequested || ChielSharedTextToSpeech.blocksMicrophone()) return;
                armWakeProviderWatchdog(WAKE_PROVIDER_SPEECH_STALL_MS);
                Log.i(WAKE_LOG_TAG, "segment-results");
                logRecognitionCandidates("segment", segmentResults);
                if (wakeCommandMode) {
                    emitSpeechCommand(segmentResults);
                } else {
                    detectWakeWord(segmentResults);
                }
            }

            // The provider ended the segmented session, so the watchdog is cancelled and a new
            // session starts after 200 ms.
            @Override
            public void onEndOfSegmentedSession() {
                if (wakeRecognizer != recognizerForCallbacks) return;
                cancelWakeProviderWatchdog();
                wakeListening = false;
                Log.i(WAKE_LOG_TAG, "segmented-session-ended requested=" + wakeRequested);
                if (wakeRequested) {
                    scheduleWakeRestart(WAKE_NO_MATCH_RESTART_DELAY_MS);
                }
            }
        });
    }

    private void logRecognitionCandidates(String stage, Bundle bundle) {
        if (bundle == null) {
            Log.i(WAKE_LOG_TAG, "candidates stage=" + stage + " values=[]");
            return;
        }
        ArrayList<String> values = bundle.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        Log.i(WAKE_LOG_TAG, "candidates stage=" + stage + " values=" + values);
    }

    // Emits the first non-blank candidate as the command and returns whether anything was emitted,
    // which decides whether onResults schedules a restart.
    private boolean emitSpeechCommand(Bundle results) {
        if (!wakeCommandMode || !wakeRequested || results == null) return false;
        ArrayList<String> values = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        if (values == null) return false;
        for (String value : values) {
            String phrase = value == null ? "" : value.trim();
            if (phrase.isEmpty()) continue;
            Log.i(WAKE_LOG_TAG, "android command accepted value=[" + phrase + "]");
            emitWakeWord(phrase, "android-speech-command");
            return true;
        }
        return false;
    }

    // Emits the first candidate containing a wake phrase, trying candidates in the provider's
    // order.
    private boolean detectWakeWord(Bundle results) {
        if (!wakeRequested || results == null) return false;
        ArrayList<String> values = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        if (values == null) return false;
        for (String value : values) {
            if (containsWakeWord(value)) {
                emitWakeWord(value, "android-speech-recognizer");
                return true;
            }
        }
        return false;
    }

    // Single-shot: clearing wakeRequested first makes every later detection from any engine return
    // at the top. Cleanup stops both engines and the foreground service before the wake is stored
    // and announced.
    private void emitWakeWord(String phrase, String source) {
        if (!wakeRequested) return;
        wakeRequested = false;
        wakeListening = false;
        Log.i(WAKE_LOG_TAG, "candidate-accepted phrase=" + phrase + " source=" + source + " cleanup=starting");

        mainHandler.removeCallbacks(wakeRestartRunnable);
        destroyWakeRecognizer();
        // This runs on the main thread and may wait up to 5 s for the audio thread to finish.
        stopVoskSpeechService();
        // Stop the foreground listener service before delivering the wake.
        Context serviceContext = getContext();
        if (serviceContext != null) {
            try { ChielWakeForegroundService.stop(serviceContext); } catch (RuntimeException ignored) {}
        }
        // String.valueOf turns a null phrase or source into the text null rather than failing.
        final String finalPhrase = String.valueOf(phrase);
        final String finalSource = String.valueOf(source);
        // The wake is stored durably before the event, so consumePendingWake can still return it
        // if the page misses the event. The returned sequence is the value ackPendingWake must
        // echo.
        ChielPendingWakeStore.Snapshot retained = ChielPendingWakeStore.retain(
            getContext(), finalPhrase, finalSource
        );
        JSObject data = new JSObject();
        data.put("wakeWord", WAKE_WORD);
        data.put("phrase", finalPhrase);
        data.put("source", finalSource);
        data.put("sequence", retained.sequence);
        Log.i(
            WAKE_LOG_TAG,
            "detected phrase=" + finalPhrase + " source=" + finalSource
                + " retained=durable sequence=" + retained.sequence
        );

        // Leave ambient mode right away.
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(() -> applyAmbientState(activity, false));
        }

        // Delivery waits 600 ms after the microphone release. The event goes to plugin listeners
        // with the retain flag, which has Capacitor keep it until a listener attaches. It is also
        // dispatched as a chiel-wake-word document event, whose failure is only logged.
        mainHandler.postDelayed(() -> {
            notifyListeners("wakeWord", data, true);
            try {
                getBridge().triggerDocumentJSEvent("chiel-wake-word", data.toString());
                Log.i(WAKE_LOG_TAG, "webview-fallback dispatched event=chiel-wake-word micSettled=true");
            } catch (RuntimeException error) {
                Log.w(WAKE_LOG_TAG, "webview-fallback error=" + error.getClass().getSimpleName() + ":" + error.getMessage());
            }
        }, 600L);
    }

    // Wake check for system and Vosk text. It accepts an exact name variant, a greeting followed
    // by one of the listed alternative names with anything after it, or a greeting plus name
    // anywhere in the normalized text as whole words.
    private boolean containsWakeWord(String phrase) {
        if (phrase == null) return false;
        String normalized = normalizeWakePhrase(phrase);
        if (
            normalized.equals("chiel") ||
                normalized.equals("giel") ||
                normalized.equals("sjiel") ||
                normalized.equals("machiel") ||
                normalized.equals("michiel")
        ) return true;
        // For example, "hey kesie zet muziek aan" matches through the optional tail.
        if (normalized.matches("^(?:hee|hey|he) (?:casey|casie|keesie|kesie)(?: .*)?$")) return true;
        // Padding with spaces makes the checks whole-word: "zeg hee chiel nu" matches " hee chiel
        // ", while "hee chielen" does not.
        String value = " " + normalized + " ";
        return value.contains(" hee chiel ")
            || value.contains(" hey chiel ")
            || value.contains(" he chiel ")
            || value.contains(" hee giel ")
            || value.contains(" hey giel ")
            || value.contains(" he giel ")
            || value.contains(" hee sjiel ")
            || value.contains(" hey sjiel ")
            || value.contains(" he sjiel ")
            || value.contains(" hee machiel ")
            || value.contains(" hey machiel ")
            || value.contains(" he machiel ")
            || value.contains(" hee michiel ")
            || value.contains(" hey michiel ")
            || value.contains(" he michiel ")
            || value.contains(" hee chiron ")
            || value.contains(" hey chiron ")
            || value.contains(" he chiron ")
            || value.contains(" regiel ");
    }

    // Builds the free-form recognition intent: nl-NL unless the language fallback cleared it,
    // partial results on, and 8 candidates on API 33+ or 5 before. On API 33+ it also adds biasing
    // strings and segmented-session extras.
    private Intent buildWakeIntent() {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        if (wakeUsingExplicitLanguage) {
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "nl-NL");
        }
        intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
        intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? 8 : 5);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ArrayList<String> biasingStrings = new ArrayList<>();
            biasingStrings.add("Hé Chiel");
            biasingStrings.add("Hee Chiel");
            biasingStrings.add("Hey Chiel");
            biasingStrings.add("Hé Machiel");
            biasingStrings.add("Hee Machiel");
            biasingStrings.add("Hey Machiel");
            biasingStrings.add("Hé Michiel");
            biasingStrings.add("Hee Michiel");
            biasingStrings.add("Hey Michiel");
            biasingStrings.add("Hé Giel");
            biasingStrings.add("Hey Giel");
            biasingStrings.add("regiel");
            intent.putStringArrayListExtra(
                RecognizerIntent.EXTRA_BIASING_STRINGS,
                biasingStrings
            );
            // Request a segmented session from the provider.
            intent.putExtra(
                RecognizerIntent.EXTRA_SEGMENTED_SESSION,
                RecognizerIntent.EXTRA_SPEECH_INPUT_MINIMUM_LENGTH_MILLIS
            );
            intent.putExtra(
                RecognizerIntent.EXTRA_SPEECH_INPUT_MINIMUM_LENGTH_MILLIS,
                WAKE_SEGMENTED_SESSION_MS
            );
        }
        // Prefer offline only when an on-device recognizer is in use.
        intent.putExtra(
            RecognizerIntent.EXTRA_PREFER_OFFLINE,
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && wakeUsingOnDevice
        );
        return intent;
    }

    // Starts one system recognition pass only when a recognizer and intent exist, nothing is
    // listening, and no Vosk session is running, loading or selected. Output blocking the
    // microphone defers the start by 450 ms.
    private void startWakeListeningInternal() {
        if (
            !wakeRequested || wakeRecognizer == null || wakeIntent == null || wakeListening
                || wakeUsingVosk || wakeVoskAudioRunning || wakeVoskLoading
        ) return;
        if (ChielSharedTextToSpeech.blocksMicrophone()) {
            Log.i(WAKE_LOG_TAG, "mic-deferred-native-tts");
            scheduleWakeRestart(450L);
            return;
        }

        // Before API 31 the offline hint is never sent, so the flag is cleared and the intent
        // rebuilt to match what the logs report.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S && wakeUsingOnDevice) {
            wakeUsingOnDevice = false;
            wakeIntent = buildWakeIntent();
            Log.w(WAKE_LOG_TAG, "system recognizer offline hint cleared sdk=" + Build.VERSION.SDK_INT);
        }

        // A queued restart is dropped because this start makes it redundant.
        mainHandler.removeCallbacks(wakeRestartRunnable);
        try {
            Log.i(
                WAKE_LOG_TAG,
                "startListening onDevice=" + wakeUsingOnDevice
                    + " languageMode=" + (wakeUsingExplicitLanguage ? "nl-NL" : "provider-default")
                    + " preferOffline=" + wakeUsingOnDevice
                    + " model=free_form"
            );
            wakeRecognizer.startListening(wakeIntent);
            // Bound the wait for the provider's first callback.
            armWakeProviderWatchdog(WAKE_PROVIDER_IDLE_STALL_MS);
        } catch (Exception exception) {
            // A failing startListening is reported to the page as an error state and retried after
            // 1.8 s.
            cancelWakeProviderWatchdog();
            wakeListening = false;
            Log.w(WAKE_LOG_TAG, "startListening exception=" + exception.getClass().getSimpleName());
            notifyWakeState("error", exception.getClass().getSimpleName());
            scheduleWakeRestart(WAKE_BUSY_RESTART_DELAY_MS);
        }
    }

    // Removing first keeps a single pending restart, so the latest delay wins: a 6 s backoff
    // followed by a 200 ms request restarts after 200 ms.
    private void scheduleWakeRestart(long delayMs) {
        if (!wakeRequested) return;
        mainHandler.removeCallbacks(wakeRestartRunnable);
        Log.i(WAKE_LOG_TAG, "restart scheduled delayMs=" + delayMs);
        mainHandler.postDelayed(wakeRestartRunnable, delayMs);
    }

    // Destroys the current recognizer and builds a new one only while wake is still requested; the
    // caller schedules the restart.
    private void recreateWakeRecognizer(boolean preferOnDevice) {
        AppCompatActivity activity = getActivity();
        destroyWakeRecognizer();
        if (activity != null && wakeRequested) {
            ensureWakeRecognizer(activity, preferOnDevice);
        }
    }

    // Full stop: clears the request and the language and recovery state so the next start begins
    // fresh. It then releases both engines, stops the foreground service and reports stopped. The
    // Vosk model stays loaded for reuse.
    private void stopWakeWordInternal() {
        Log.i(WAKE_LOG_TAG, "stop requested");
        wakeRequested = false;
        wakeListening = false;
        wakeUsingExplicitLanguage = true;
        wakeUsingVosk = false;
        wakeVoskRecoveryAttempts = 0;
        wakeVoskLastRecoveryAt = 0L;
        mainHandler.removeCallbacks(wakeRestartRunnable);
        destroyWakeRecognizer();
        stopVoskSpeechService();
        Context serviceContext = getContext();
        if (serviceContext != null) {
            try { ChielWakeForegroundService.stop(serviceContext); } catch (RuntimeException ignored) {}
        }
        notifyWakeState("stopped", null);
    }

    // cancel and destroy are guarded separately, so a failing cancel still destroys. Clearing the
    // intent makes ensureWakeRecognizer build a fresh one.
    private void destroyWakeRecognizer() {
        cancelWakeProviderWatchdog();
        if (wakeRecognizer == null) return;
        try {
            wakeRecognizer.cancel();
        } catch (Exception ignored) {
        }
        try {
            wakeRecognizer.destroy();
        } catch (Exception ignored) {
        }
        wakeRecognizer = null;
        wakeIntent = null;
        wakeListening = false;
    }

    // Builds the wakeWordState payload from the current engine flags; continuous is true only for
    // Vosk. Delivery is posted to the main looper.
    private void notifyWakeState(String state, String error) {
        JSObject data = new JSObject();
        data.put("state", state);
        data.put("wakeWord", WAKE_WORD);
        data.put("onDevice", wakeUsingOnDevice);
        data.put("mode", wakeUsingVosk ? "vosk-offline" : "android-speech-recognizer");
        data.put("continuous", wakeUsingVosk);
        if (error != null) data.put("error", error);
        mainHandler.post(() -> notifyListeners("wakeWordState", data));
    }

    // On pause the system recognizer is destroyed, while an offline Vosk session keeps capturing
    // and the page is told whether it is listening or still starting.
    @Override
    protected void handleOnPause() {
        super.handleOnPause();
        Log.i(WAKE_LOG_TAG, "lifecycle pause requested=" + wakeRequested);
        if (!wakeRequested) return;
        mainHandler.removeCallbacks(wakeRestartRunnable);
        // shouldUseVoskWake returns false, so only wakeUsingVosk decides this branch.
        if (wakeUsingVosk || shouldUseVoskWake()) {
            // The offline listener keeps running while paused.
            wakeListening = wakeVoskAudioRunning;
            Log.i(WAKE_LOG_TAG, "lifecycle pause keep-offline=true running=" + wakeVoskAudioRunning);
            notifyWakeState(wakeListening ? "listening" : "starting", null);
            return;
        }
        wakeListening = false;
        destroyWakeRecognizer();
    }

    // On resume this instance becomes the wake owner. Listening is auto-armed in wake mode when
    // permission is granted and no native wake is pending, and the engine is then chosen the same
    // way as at start.
    @Override
    protected void handleOnResume() {
        super.handleOnResume();
        currentWakeOwner = new WeakReference<>(this);
        Context lifecycleContext = getContext();
        if (
            !wakeRequested &&
                lifecycleContext != null &&
                ChielPendingWakeStore.peek(lifecycleContext).pending()
        ) {
            // An unconsumed native wake keeps listening off so the page can consume it first.
            Log.i(WAKE_LOG_TAG, "lifecycle auto-arm deferred reason=pending-native-wake");
            return;
        }
        if (!wakeRequested && getPermissionState("microphone") == PermissionState.GRANTED) {
            wakeRequested = true;
            wakeCommandMode = false;
            Log.i(WAKE_LOG_TAG, "lifecycle auto-arm");
        }
        Log.i(WAKE_LOG_TAG, "lifecycle resume requested=" + wakeRequested);
        if (!wakeRequested) return;
        AppCompatActivity activity = getActivity();
        if (activity == null) return;
        activity.runOnUiThread(() -> {
            if (shouldUseVoskForCurrentMode(activity)) {
                wakeUsingVosk = true;
                wakeUsingOnDevice = true;
                startVoskWakeAsync(activity);
                return;
            }
            wakeUsingVosk = false;
            ensureWakeRecognizer(activity, false);
            startWakeListeningInternal();
        });
    }

    @Override
    protected void handleOnDestroy() {
        // Drop the static owner reference if it points at this instance.
        if (currentWakeOwner.get() == this) currentWakeOwner = new WeakReference<>(null);
        // Stopping comes first, so the audio thread has been asked to exit and joined before the
        // model it decodes with is closed. The Whisper recognizer is closed under the same lock
        // its creators use. The executors are shut down last, interrupting any running task.
        stopWakeWordInternal();
        if (wakeVoskModel != null) {
            try {
                wakeVoskModel.close();
            } catch (Exception ignored) {
            }
            wakeVoskModel = null;
        }
        synchronized (this) {
            if (wakeWhisperRecognizer != null) {
                try { wakeWhisperRecognizer.close(); } catch (Exception ignored) {}
                wakeWhisperRecognizer = null;
            }
        }
        wakeVoskBootstrapExecutor.shutdownNow();
        wakeWhisperExecutor.shutdownNow();
        super.handleOnDestroy();
    }

    // Returns false, so every engine choice that calls it depends instead on command mode and on
    // system recognizer availability.
    private boolean shouldUseVoskWake() {
        return false;
    }
}
