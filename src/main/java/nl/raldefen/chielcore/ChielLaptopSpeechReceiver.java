package nl.raldefen.chielcore;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Base64;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

public final class ChielLaptopSpeechReceiver extends BroadcastReceiver {
    public static final String ACTION = "nl.raldefen.chielcore.action.LAPTOP_SPEAK";
    private static final String TAG = "ChielLaptopSpeech";
    private static final int MAX_CHARS = 240;
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static Session current;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || !ACTION.equals(intent.getAction())) {
            return;
        }
        String encoded = intent.getStringExtra("text_b64");
        if (encoded == null || encoded.isEmpty() || encoded.length() > 1400) {
            Log.w(TAG, "rejected reason=missing-or-oversize-payload");
            return;
        }
        String text;
        try {
            text = new String(Base64.decode(encoded, Base64.NO_WRAP), StandardCharsets.UTF_8).trim();
        } catch (IllegalArgumentException ignored) {
            Log.w(TAG, "rejected reason=invalid-base64");
            return;
        }
        if (text.isEmpty() || text.length() > MAX_CHARS || text.indexOf('\u0000') >= 0) {
            Log.w(TAG, "rejected reason=invalid-length");
            return;
        }

        PendingResult pending = goAsync();
        Session session = new Session(pending);
        Log.i(TAG, "accepted chars=" + text.length());
        MAIN.post(() -> startSpeech(context.getApplicationContext(), session, text));
        MAIN.postDelayed(() -> {
            if (session.finishedBroadcast) {
                return;
            }
            Log.i(TAG, "broadcast-released-awaiting-tts started=" + session.speechStarted);
            session.finishBroadcast();
        }, 7_000);
        MAIN.postDelayed(() -> {
            if (current != session || session.speechStarted) {
                return;
            }
            Log.e(TAG, "tts-init-timeout");
            closeSession(session, "init-timeout");
        }, 25_000);
    }

    private static void startSpeech(Context context, Session session, String text) {
        Session previous = current;
        if (previous != null) {
            closeSession(previous, "replaced");
        }
        current = session;
        final TextToSpeech[] reference = new TextToSpeech[1];
        try {
            TextToSpeech engine = new TextToSpeech(context, status -> MAIN.post(() -> {
                if (current != session) {
                    return;
                }
                TextToSpeech ready = reference[0];
                if (status != TextToSpeech.SUCCESS || ready == null) {
                    Log.e(TAG, "tts-init-failed status=" + status);
                    closeSession(session, "init-failed");
                    return;
                }
                Log.i(TAG, "tts-engine-connected");
                int language = ready.setLanguage(Locale.forLanguageTag("nl-NL"));
                if (language == TextToSpeech.LANG_MISSING_DATA || language == TextToSpeech.LANG_NOT_SUPPORTED) {
                    Log.e(TAG, "tts-language-unavailable");
                    closeSession(session, "language-unavailable");
                    return;
                }
                ready.setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ASSISTANCE_ACCESSIBILITY)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build());
                ready.setSpeechRate(1.0f);
                String id = "laptop-" + System.currentTimeMillis();
                ready.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                    @Override
                    public void onStart(String utteranceId) {
                        MAIN.post(() -> {
                            if (current != session) {
                                return;
                            }
                            session.speechStarted = true;
                            Log.i(TAG, "tts-start chars=" + text.length());
                            session.finishBroadcast();
                        });
                    }

                    @Override
                    public void onDone(String utteranceId) {
                        MAIN.post(() -> {
                            if (current != session) {
                                return;
                            }
                            Log.i(TAG, "tts-done chars=" + text.length());
                            closeSession(session, "done");
                        });
                    }

                    @Override
                    public void onError(String utteranceId) {
                        MAIN.post(() -> {
                            if (current != session) {
                                return;
                            }
                            Log.e(TAG, "tts-error");
                            closeSession(session, "tts-error");
                        });
                    }
                });
                int result = ready.speak(text, TextToSpeech.QUEUE_FLUSH, null, id);
                if (result != TextToSpeech.SUCCESS) {
                    Log.e(TAG, "tts-speak-rejected");
                    closeSession(session, "speak-rejected");
                    return;
                }
                MAIN.postDelayed(() -> {
                    if (current == session) {
                        Log.w(TAG, "tts-watchdog-stop");
                        closeSession(session, "watchdog");
                    }
                }, 30_000);
            }));
            session.engine = engine;
            reference[0] = engine;
        } catch (RuntimeException exception) {
            Log.e(TAG, "tts-exception " + exception.getClass().getSimpleName());
            closeSession(session, "exception");
        }
    }

    private static void closeSession(Session session, String reason) {
        session.finishBroadcast();
        if (current == session) {
            current = null;
        }
        if (session.engine != null) {
            try {
                session.engine.stop();
            } catch (RuntimeException ignored) {
            }
            try {
                session.engine.shutdown();
            } catch (RuntimeException ignored) {
            }
            session.engine = null;
        }
        Log.i(TAG, "session-closed reason=" + reason);
    }

    private static final class Session {
        final PendingResult broadcast;
        TextToSpeech engine;
        boolean speechStarted;
        boolean finishedBroadcast;

        Session(PendingResult broadcast) {
            this.broadcast = broadcast;
        }

        void finishBroadcast() {
            if (finishedBroadcast) {
                return;
            }
            finishedBroadcast = true;
            broadcast.finish();
        }
    }
}
