package nl.raldefen.chielcore;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.CookieManager;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

final class ChielPersonalWavPlayer {
    private static final String TAG = "ChielPersonalWav";
    private static final String VOICE_ID = "owner-openvoice-v2";
    private static final String ORIGIN = "https://owner-voice.example";
    private static final String ENDPOINT = ORIGIN + "/api/voice/personal-speak";
    static final int MAX_TEXT_CHARS = 115;
    private static final int MAX_WAV_BYTES = 1024 * 1024;
    private static final long WATCHDOG_MS = 46_000L;
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor();
    private static Request current;
    private static volatile boolean busy = false;

    static boolean blocksMicrophone() {
        return busy;
    }

    static void speak(Context context, PluginCall call, String text, String clientId, String role) {
        if (context == null || text == null || text.trim().isEmpty() || text.length() > MAX_TEXT_CHARS
                || clientId == null || clientId.length() < 4 || clientId.length() > 140
                || clientId.contains("\n") || clientId.contains("\r") || clientId.contains("\u0000")
                || !"primary".equals(role)) {
            call.reject("Ongeldige privé-stemaanvraag");
            return;
        }
        Request request = new Request(context.getApplicationContext(), call, text.trim(), clientId);
        busy = true;
        MAIN.post(() -> {
            if (current != null) {
                finish(current, false, "Vervangen door nieuw antwoord");
            }
            current = request;
            busy = true;
            MAIN.postDelayed(() -> {
                if (current == request && !request.finished) {
                    finish(request, false, "Eigen stem duurde te lang");
                }
            }, WATCHDOG_MS);
            WORKER.execute(() -> download(request));
        });
    }

    private static void download(Request request) {
        HttpsURLConnection connection = null;
        File wav = null;
        try {
            connection = (HttpsURLConnection) new URL(ENDPOINT).openConnection();
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(5_000);
            connection.setReadTimeout(33_000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Origin", ORIGIN);
            connection.setRequestProperty("X-Chiel-Action", "1");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Accept", "audio/wav");
            try {
                String cookie = CookieManager.getInstance().getCookie(ORIGIN);
                if (cookie != null && !cookie.isEmpty()) {
                    connection.setRequestProperty("Cookie", cookie);
                }
            } catch (RuntimeException ignored) {}

            JSONObject body = new JSONObject();
            body.put("clientId", request.clientId);
            body.put("role", "primary");
            body.put("text", request.text);
            byte[] payload = body.toString().getBytes(StandardCharsets.UTF_8);
            connection.getOutputStream().write(payload);

            int status = connection.getResponseCode();
            if (status != 200) {
                throw new IllegalStateException("HTTP " + status);
            }
            if (!VOICE_ID.equals(connection.getHeaderField("X-Chiel-Voice"))) {
                throw new IllegalStateException("Eigen stem-ID niet bevestigd");
            }
            String type = connection.getContentType();
            if (!"audio/wav".equalsIgnoreCase(type)) {
                throw new IllegalStateException("Geen WAV");
            }
            int declaredLength = connection.getContentLength();
            if (declaredLength < 44 || declaredLength > MAX_WAV_BYTES) {
                throw new IllegalStateException("Ongeldige WAV-grootte");
            }

            ByteArrayOutputStream output = new ByteArrayOutputStream(declaredLength);
            byte[] buffer = new byte[8_192];
            try (InputStream input = connection.getInputStream()) {
                int read;
                while ((read = input.read(buffer)) != -1) {
                    if (output.size() + read > MAX_WAV_BYTES) {
                        throw new IllegalStateException("WAV te groot");
                    }
                    output.write(buffer, 0, read);
                }
            }
            byte[] wavBytes = output.toByteArray();
            if (wavBytes.length != declaredLength || wavBytes.length < 44
                    || wavBytes[0] != 'R' || wavBytes[1] != 'I' || wavBytes[2] != 'F' || wavBytes[3] != 'F'
                    || wavBytes[8] != 'W' || wavBytes[9] != 'A' || wavBytes[10] != 'V' || wavBytes[11] != 'E') {
                throw new IllegalStateException("WAV validatie mislukt");
            }
            wav = File.createTempFile("chiel-ownvoice-", ".wav", request.app.getCacheDir());
            try (FileOutputStream fileOutput = new FileOutputStream(wav)) {
                fileOutput.write(wavBytes);
            }
            File file = wav;
            MAIN.post(() -> {
                if (request.finished || current != request) {
                    delete(file);
                    return;
                }
                request.temporary = file;
                play(request);
            });
            // Ownership of the file has passed to the main-thread task.
            wav = null;
        } catch (Exception error) {
            Log.w(TAG, "private-voice-error type=" + error.getClass().getSimpleName());
            MAIN.post(() -> {
                if (!request.finished && current == request) {
                    finish(request, false, "Eigen stem tijdelijk niet beschikbaar");
                }
            });
        } finally {
            if (connection != null) connection.disconnect();
            delete(wav);
        }
    }

    private static void play(Request request) {
        if (current != request || request.finished || request.temporary == null) return;
        try {
            MediaPlayer player = new MediaPlayer();
            request.player = player;
            player.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ASSISTANCE_ACCESSIBILITY)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build());
            try (FileInputStream input = new FileInputStream(request.temporary)) {
                player.setDataSource(input.getFD());
            }
            player.setOnPreparedListener(ready -> {
                if (request.finished || current != request) return;
                try {
                    ready.start();
                    Log.i(TAG, "ownvoice-start voice=" + VOICE_ID);
                } catch (RuntimeException ignored) {
                    finish(request, false, "Eigen stem kon niet starten");
                }
            });
            player.setOnCompletionListener(done -> finish(request, true, "owner-native"));
            player.setOnErrorListener((broken, error, detail) -> {
                finish(request, false, "Eigen stem kon niet afspelen");
                return true;
            });
            player.prepareAsync();
        } catch (Exception error) {
            finish(request, false, "Android kon WAV niet voorbereiden");
        }
    }

    // On success the message is reported as the mode, otherwise as the rejection reason.
    private static void finish(Request request, boolean success, String message) {
        if (request.finished) return;
        request.finished = true;
        if (request.player != null) {
            try { request.player.stop(); } catch (RuntimeException ignored) {}
            request.player.release();
            request.player = null;
        }
        delete(request.temporary);
        request.temporary = null;
        if (current == request) {
            current = null;
            busy = false;
        }
        try {
            if (success) {
                JSObject result = new JSObject();
                result.put("ok", true);
                result.put("spoken", true);
                result.put("mode", message);
                request.call.resolve(result);
                Log.i(TAG, "ownvoice-complete voice=" + VOICE_ID);
            } else {
                request.call.reject(message);
            }
        } catch (RuntimeException unavailable) {
            Log.w(TAG, "webview-callback-unavailable");
        }
    }

    private static void delete(File file) {
        if (file != null && file.isFile() && !file.delete()) {
            Log.w(TAG, "temp-wav-cleanup-delayed");
        }
    }

    private static final class Request {
        final Context app;
        final PluginCall call;
        final String text;
        final String clientId;
        MediaPlayer player;
        File temporary;
        boolean finished;

        Request(Context app, PluginCall call, String text, String clientId) {
            this.app = app;
            this.call = call;
            this.text = text;
            this.clientId = clientId;
        }
    }

    private ChielPersonalWavPlayer() {}
}
