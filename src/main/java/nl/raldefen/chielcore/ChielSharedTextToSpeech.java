/*
 * Plays spoken replies for plugin calls through one process-wide Android TextToSpeech engine, one
 * request at a time, and tells the microphone side when it must stay closed. speak posts start on
 * the main looper, where a new request rejects and replaces any active one, then either plays at
 * once on a ready engine or waits for initialize's callback, which sets up the engine and plays
 * the current request. A request ends at most once, through finish, which resolves or rejects its
 * PluginCall and clears current. Listener events, watchdog polls and timeouts first check that
 * their request is still current, so stale ones do nothing. blocksMicrophone combines the active
 * request, engine start-up, the WAV player and a guard deadline.
 */
package nl.raldefen.chielcore;

import android.content.Context;
import android.media.AudioAttributes;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.util.Locale;

final class ChielSharedTextToSpeech {
  private static final String TAG = "ChielTTS";
  /**
   * Shared by the prewarm and start timeouts; after this long an engine still starting is torn
   * down.
   */
  private static final long INIT_TIMEOUT_MS = 12_000L;

  /**
   * State changes in this class run in runnables posted here, which keeps engine, ready,
   * initializing, activeLanguage and nextSequence on the main thread.
   */
  private static final Handler MAIN = new Handler(Looper.getMainLooper());

  private static TextToSpeech engine;
  private static boolean ready;
  private static boolean initializing;
  private static String activeLanguage = "";
  private static long nextSequence;

  /**
   * Volatile so code off the main looper, such as callers of blocksMicrophone, sees the latest
   * value.
   */
  private static volatile Request current;
  private static volatile long microphoneGuardUntilMs;

  /**
   * Only pushes the deadline later. For example 10000 is capped to 8000, giving now + 8800 ms, and
   * a negative value gives now + 800 ms; an existing later deadline is kept.
   */
  static void reserveMicrophoneForOutput(int milliseconds) {
    final long cappedMs = Math.max(0, Math.min(8_000, milliseconds));
    microphoneGuardUntilMs = Math.max(
      microphoneGuardUntilMs,
      SystemClock.elapsedRealtime() + cappedMs + 800L
    );
  }

  static boolean blocksMicrophone() {
    return current != null
      || initializing
      || ChielPersonalWavPlayer.blocksMicrophone()
      || SystemClock.elapsedRealtime() < microphoneGuardUntilMs;
  }

  /**
   * Does nothing if an engine is ready, starting or serving a request. If start-up has not
   * finished after 12 s and no request is waiting, the engine is reset so the next speak starts a
   * fresh one.
   */
  static void prewarm(Context context) {
    final Context appContext = context.getApplicationContext();
    MAIN.post(() -> {
      if (ready || initializing || current != null) return;
      Log.i(TAG, "engine-prewarm-requested");
      initialize(appContext);
      MAIN.postDelayed(() -> {
        if (initializing && !ready && current == null) {
          Log.w(TAG, "engine-prewarm-timeout");
          resetEngine();
        }
      }, INIT_TIMEOUT_MS);
    });
  }

  static void speak(Context context, PluginCall call, String message, String language) {
    final Context appContext = context.getApplicationContext();
    // The engine is built from the application context, not the passed one.
    final Request request = new Request(call, message, language);
    MAIN.post(() -> start(appContext, request));
  }

  private static void start(Context context, Request request) {
    // The old utterance is stopped and its call rejected before current is replaced, because
    // finish ignores any request that is no longer current.
    if (current != null) {
      final Request previous = current;
      try {
        if (engine != null) engine.stop();
      } catch (RuntimeException ignored) {
      }
      finish(previous, false, "CHIEL spraak is vervangen door een nieuw antwoord");
    }

    current = request;
    if (ready && engine != null) {
      Log.i(TAG, "engine-reused chars=" + request.message.length());
      play(request);
      return;
    }

    // If a start-up is already running, for example from prewarm, its callback will play this
    // request once it becomes current.
    if (!initializing) initialize(context);
    // Fires only if this exact request is still waiting; the prewarm timeout stays quiet while a
    // request is current, so only this one acts.
    MAIN.postDelayed(() -> {
      if (current == request && !ready) {
        Log.e(TAG, "engine-init-timeout chars=" + request.message.length());
        finish(request, false, "Android TextToSpeech startte niet op tijd");
        resetEngine();
      }
    }, INIT_TIMEOUT_MS);
  }

  private static void initialize(Context context) {
    initializing = true;
    // Lets the init callback check that this engine is still the active one.
    final TextToSpeech[] holder = new TextToSpeech[1];
    Log.i(TAG, "engine-cold-start");

    try {
      // The callback posts back to MAIN; the identity check drops callbacks from an engine that
      // has since been reset or replaced.
      engine = holder[0] = new TextToSpeech(context, status -> MAIN.post(() -> {
        if (!initializing || engine != holder[0]) return;
        if (status != TextToSpeech.SUCCESS) {
          Log.e(TAG, "engine-init-failed status=" + status);
          if (current != null) {
            finish(current, false, "Android TextToSpeech kon niet starten");
          }
          resetEngine();
          return;
        }

        // ready is set before setup so the play(current) call at the end passes its ready check.
        initializing = false;
        ready = true;
        try {
          engine.setSpeechRate(1.0f);
          engine.setAudioAttributes(
            new AudioAttributes.Builder()
              .setUsage(AudioAttributes.USAGE_ASSISTANCE_ACCESSIBILITY)
              .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
              .build()
          );

          // Dutch is the default; if it fails, activeLanguage stays empty and play sets the
          // request's language itself.
          final int languageStatus = engine.setLanguage(Locale.forLanguageTag("nl-NL"));
          if (languageStatus == TextToSpeech.LANG_MISSING_DATA
              || languageStatus == TextToSpeech.LANG_NOT_SUPPORTED) {
            Log.w(TAG, "engine-dutch-unavailable status=" + languageStatus);
          } else {
            activeLanguage = "nl-NL";
            Log.i(TAG, "engine-dutch-ready");
          }

          // Progress events arrive off the main thread; each posts to MAIN and acts only when the
          // id matches the current request, so events from a flushed earlier utterance are
          // dropped.
          engine.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override
            public void onStart(String id) {
              MAIN.post(() -> {
                final Request active = current;
                if (active != null && id.equals(active.utteranceId)) {
                  active.started = true;
                  Log.i(TAG, "start id=" + id + " chars=" + active.message.length());
                }
              });
            }

            @Override
            public void onDone(String id) {
              MAIN.post(() -> {
                final Request active = current;
                if (active != null && id.equals(active.utteranceId)) {
                  Log.i(TAG, "done id=" + id + " chars=" + active.message.length());
                  finish(active, true, "android-tts-shared");
                }
              });
            }

            @Override
            public void onError(String id) {
              MAIN.post(() -> {
                final Request active = current;
                if (active != null && id.equals(active.utteranceId)) {
                  Log.e(TAG, "error id=" + id);
                  finish(active, false, "Android TextToSpeech gaf een afspeelfout");
                }
              });
            }
          });

          Log.i(TAG, "engine-ready shared=true");
          if (current != null) play(current);
        } catch (RuntimeException exception) {
          if (current != null) {
            finish(current, false, "Nederlandse stem initialiseren mislukte");
          }
          resetEngine();
        }
      }));
    } catch (RuntimeException exception) {
      Log.e(TAG, "engine-constructor-error", exception);
      if (current != null) {
        finish(current, false, "Android TextToSpeech kon niet starten");
      }
      resetEngine();
    }
  }

  private static void play(Request request) {
    if (request != current || !ready || engine == null) return;

    // A language that cannot be set rejects this request but keeps the engine.
    if (!request.language.equals(activeLanguage)) {
      final int languageStatus;
      try {
        languageStatus = engine.setLanguage(Locale.forLanguageTag(request.language));
      } catch (RuntimeException exception) {
        finish(request, false, "Nederlandse Android TextToSpeech-stem is niet beschikbaar");
        return;
      }
      if (languageStatus == TextToSpeech.LANG_MISSING_DATA
          || languageStatus == TextToSpeech.LANG_NOT_SUPPORTED) {
        finish(request, false, "Nederlandse Android TextToSpeech-stem is niet beschikbaar");
        return;
      }
      activeLanguage = request.language;
    }

    // Sequence plus clock gives ids such as chiel-3-52000, distinct within the process.
    request.utteranceId = "chiel-" + (++nextSequence) + "-" + SystemClock.elapsedRealtime();
    request.playbackStartedAt = SystemClock.elapsedRealtime();

    final int result;
    try {
      result = engine.speak(
        request.message,
        TextToSpeech.QUEUE_FLUSH,
        null,
        request.utteranceId
      );
    } catch (RuntimeException exception) {
      finish(request, false, "Android TextToSpeech kon het antwoord niet starten");
      resetEngine();
      return;
    }

    if (result == TextToSpeech.ERROR) {
      finish(request, false, "Android TextToSpeech kon het antwoord niet starten");
      resetEngine();
      return;
    }

    // Polling starts 900 ms in, in case onDone never arrives.
    MAIN.postDelayed(() -> watchdog(request), 900L);
  }

  private static void watchdog(Request request) {
    if (current != request || engine == null) return;
    final long ageMs = SystemClock.elapsedRealtime() - request.playbackStartedAt;
    boolean stillSpeaking = false;
    try {
      stillSpeaking = engine.isSpeaking();
    } catch (RuntimeException ignored) {
    }

    // Worked values: 100 chars gives 18000 + 5000 = 23000 ms; 20 chars gives 8600, raised to
    // 12000; 300 chars gives 59000, capped at 45000.
    final long maxMs = Math.max(12_000L, Math.min(45_000L, (request.message.length() * 180L) + 5_000L));
    // Treats a started utterance the engine no longer reports as speaking as finished.
    if (request.started && !stillSpeaking && ageMs >= 900L) {
      Log.i(TAG, "watchdog-complete id=" + request.utteranceId + " ageMs=" + ageMs);
      finish(request, true, "android-tts-shared-watchdog");
      return;
    }

    if (ageMs >= maxMs) {
      Log.w(
        TAG,
        "watchdog-timeout id=" + request.utteranceId
          + " started=" + request.started
          + " speaking=" + stillSpeaking
      );
      try {
        engine.stop();
      } catch (RuntimeException ignored) {
      }
      // A stalled utterance that did start counts as spoken; one that never started is rejected.
      finish(
        request,
        request.started,
        request.started
          ? "android-tts-shared-timeout"
          : "Android TextToSpeech startte niet op tijd"
      );
      return;
    }

    MAIN.postDelayed(() -> watchdog(request), 350L);
  }

  /**
   * After any end the microphone stays blocked at least 450 ms more.
   */
  private static void finish(Request request, boolean spoken, String detail) {
    if (request != current) return;
    current = null;
    microphoneGuardUntilMs = Math.max(
      microphoneGuardUntilMs,
      SystemClock.elapsedRealtime() + 450L
    );
    try {
      if (spoken) {
        final JSObject result = new JSObject();
        result.put("ok", true);
        result.put("spoken", true);
        result.put("mode", detail);
        request.call.resolve(result);
      } else {
        request.call.reject(detail);
      }
    } catch (RuntimeException exception) {
      Log.w(TAG, "webview-callback-lost=" + exception.getClass().getSimpleName());
    }
  }

  /**
   * engine is nulled before shutdown so any late init callback from the old engine fails its
   * identity check.
   */
  private static void resetEngine() {
    ready = false;
    initializing = false;
    activeLanguage = "";
    final TextToSpeech oldEngine = engine;
    engine = null;
    if (oldEngine != null) {
      try {
        oldEngine.stop();
      } catch (RuntimeException ignored) {
      }
      try {
        oldEngine.shutdown();
      } catch (RuntimeException ignored) {
      }
    }
  }

  private ChielSharedTextToSpeech() {}

  /**
   * utteranceId stays empty until play assigns it; started is set only by the matching onStart.
   */
  private static final class Request {
    final PluginCall call;
    final String message;
    final String language;
    String utteranceId = "";
    boolean started;
    long playbackStartedAt;

    Request(PluginCall call, String message, String language) {
      this.call = call;
      this.message = message;
      this.language = language;
    }
  }
}
