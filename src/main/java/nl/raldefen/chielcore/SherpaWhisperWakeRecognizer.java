/*
 * Wraps a sherpa-onnx offline Whisper tiny recognizer that transcribes short 16 kHz clips as Dutch
 * text. The constructor copies the int8 encoder, decoder and token file from the APK assets into
 * app-private storage, then builds the feature, model and greedy decoding configuration around
 * those absolute paths. decode turns 16-bit samples into normalized floats, runs them through a
 * fresh stream and returns trimmed text. It is synchronized, so concurrent callers share the
 * single recognizer one at a time. close releases the native recognizer.
 */
package nl.raldefen.chielcore;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import com.k2fsa.sherpa.onnx.FeatureConfig;
import com.k2fsa.sherpa.onnx.OfflineModelConfig;
import com.k2fsa.sherpa.onnx.OfflineRecognizer;
import com.k2fsa.sherpa.onnx.OfflineRecognizerConfig;
import com.k2fsa.sherpa.onnx.OfflineRecognizerResult;
import com.k2fsa.sherpa.onnx.OfflineStream;
import com.k2fsa.sherpa.onnx.OfflineWhisperModelConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

final class SherpaWhisperWakeRecognizer implements AutoCloseable {
    private static final String TAG = "ChielWhisperWake";
    private static final int SAMPLE_RATE = 16_000;
    private static final String MODEL_ID = "sherpa-onnx-whisper-tiny";
    private static final String ASSET_ROOT = "sherpa-whisper";
    private static final String ENCODER = "tiny-encoder.int8.onnx";
    private static final String DECODER = "tiny-decoder.int8.onnx";
    private static final String TOKENS = "tiny-tokens.txt";

    private final OfflineRecognizer recognizer;

    SherpaWhisperWakeRecognizer(Context context) throws Exception {
        // Files already present and non-empty in this fixed directory are reused on later launches
        // instead of being copied again.
        File modelDir = new File(context.getFilesDir(), "chiel-sherpa-whisper-tiny-v1");
        if (!modelDir.exists() && !modelDir.mkdirs()) {
            throw new IllegalStateException("Whisper modelmap kon niet worden gemaakt");
        }
        AssetManager assets = context.getAssets();
        File encoder = copyAssetOnce(assets, modelDir, ENCODER);
        File decoder = copyAssetOnce(assets, modelDir, DECODER);
        File tokens = copyAssetOnce(assets, modelDir, TOKENS);
        FeatureConfig features = new FeatureConfig();
        features.setSampleRate(SAMPLE_RATE);
        // Whisper tiny expects 80 mel bins, and dither is off so the same audio gives the same
        // features.
        features.setFeatureDim(80);
        features.setDither(0.0f);
        OfflineWhisperModelConfig whisper = new OfflineWhisperModelConfig();
        whisper.setEncoder(encoder.getAbsolutePath());
        whisper.setDecoder(decoder.getAbsolutePath());
        whisper.setLanguage("nl");
        whisper.setTask("transcribe");
        whisper.setTailPaddings(1000);
        whisper.setEnableTokenTimestamps(false);
        whisper.setEnableSegmentTimestamps(false);
        OfflineModelConfig model = new OfflineModelConfig();
        model.setWhisper(whisper);
        model.setTokens(tokens.getAbsolutePath());
        model.setNumThreads(2);
        model.setDebug(false);
        model.setProvider("cpu");
        model.setModelType("whisper");
        OfflineRecognizerConfig config = new OfflineRecognizerConfig();
        config.setFeatConfig(features);
        config.setModelConfig(model);
        config.setDecodingMethod("greedy_search");
        // No AssetManager is passed, so the model is loaded from the copied files in filesDir
        // named by the paths set above.
        recognizer = new OfflineRecognizer(null, config);
        Log.i(TAG, "ready model=" + MODEL_ID + " language=nl quant=int8 threads=2");
    }

    synchronized String decode(short[] samples) {
        // Clips shorter than 1600 samples (0.1 s at 16 kHz) return an empty string without
        // creating a native stream.
        if (samples == null || samples.length < SAMPLE_RATE / 10) return "";
        float[] pcm = new float[samples.length];
        // Dividing by 32768 maps -32768 to -1.0 and 32767 to about 0.99997, the float range the
        // recognizer takes.
        for (int i = 0; i < samples.length; i++) pcm[i] = samples[i] / 32768.0f;
        OfflineStream stream = recognizer.createStream();
        try {
            stream.acceptWaveform(pcm, SAMPLE_RATE);
            recognizer.decode(stream);
            OfflineRecognizerResult result = recognizer.getResult(stream);
            String text = result == null ? "" : String.valueOf(result.getText()).trim();
            Log.i(TAG, "decoded samples=" + samples.length + " text=[" + text + "]");
            return text;
        } finally {
            // Releasing in finally frees the native stream even when decoding throws, and a
            // failing release cannot hide the result.
            try { stream.release(); } catch (Exception ignored) {}
        }
    }

    // Copies through a temporary file so a partially written model is never used.
    private static File copyAssetOnce(AssetManager assets, File modelDir, String name) throws Exception {
        File target = new File(modelDir, name);
        // A zero-length target counts as incomplete and is copied again.
        if (target.isFile() && target.length() > 0L) return target;
        File tmp = new File(modelDir, name + ".tmp");
        try (InputStream input = assets.open(ASSET_ROOT + "/" + name);
             FileOutputStream output = new FileOutputStream(tmp, false)) {
            byte[] buffer = new byte[256 * 1024];
            for (int read; (read = input.read(buffer)) > 0;) output.write(buffer, 0, read);
        }
        // An existing target, such as an empty one, is deleted first because renameTo may fail
        // when the destination already exists.
        if (target.exists() && !target.delete()) {
            throw new IllegalStateException("Oud Whisper-modelbestand kon niet worden vervangen: " + name);
        }
        if (!tmp.renameTo(target)) throw new IllegalStateException("Whisper-modelbestand kon niet atomair worden geplaatst: " + name);
        return target;
    }

    @Override
    public void close() {
        // Exceptions from the native release are swallowed, so close never throws.
        try { recognizer.release(); } catch (Exception ignored) {}
    }
}
