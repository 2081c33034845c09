/*
 * Wraps a Sherpa-ONNX keyword spotter that scans 16 kHz mono PCM16 audio for the keywords in a
 * bundled file. The constructor copies the model, token and keyword assets into app storage,
 * because the spotter is built with a null asset manager and reads absolute file paths, then opens
 * one stream holding every non-blank keyword line. accept() feeds each audio block into that
 * stream and returns the first keyword found or an empty string; close() releases the native
 * stream and spotter.
 */
package nl.raldefen.chielcore;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import com.k2fsa.sherpa.onnx.FeatureConfig;
import com.k2fsa.sherpa.onnx.KeywordSpotter;
import com.k2fsa.sherpa.onnx.KeywordSpotterConfig;
import com.k2fsa.sherpa.onnx.KeywordSpotterResult;
import com.k2fsa.sherpa.onnx.OnlineModelConfig;
import com.k2fsa.sherpa.onnx.OnlineStream;
import com.k2fsa.sherpa.onnx.OnlineTransducerModelConfig;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStream;

/**
 * Lokale Sherpa-ONNX Android KWS wrapper.
 * Verwerkt 16 kHz mono PCM16 en geeft een keyword-match terug.
 */
final class SherpaWakeSpotter implements AutoCloseable {
    private static final String TAG = "ChielSherpaWake";
    private static final String ASSET_ROOT = "sherpa-kws";
    private static final String MODEL_ID = "sherpa-onnx-kws-zipformer-gigaspeech-3.3M-2024-01-01";
    private static final int SAMPLE_RATE = 16_000;

    private final KeywordSpotter spotter;
    private final OnlineStream stream;
    /**
     * Running totals since construction, used only in logs; a match does not reset them.
     */
    private long acceptedSamples = 0;
    private long decodeCalls = 0;
    private long lastDiagMs = 0;

    SherpaWakeSpotter(Context context) throws Exception {
        File modelDir = new File(context.getFilesDir(), "chiel-sherpa-kws");
        // Fails when the directory is missing and cannot be created; an existing directory is
        // reused.
        if (!modelDir.exists() && !modelDir.mkdirs()) {
            throw new IllegalStateException("Sherpa modelmap kon niet worden gemaakt");
        }

        AssetManager assets = context.getAssets();
        // Each construction copies all five assets again, overwriting earlier copies.
        File encoder = copyAsset(assets, modelDir, "encoder-epoch-12-avg-2-chunk-16-left-64.onnx");
        File decoder = copyAsset(assets, modelDir, "decoder-epoch-12-avg-2-chunk-16-left-64.onnx");
        File joiner = copyAsset(assets, modelDir, "joiner-epoch-12-avg-2-chunk-16-left-64.onnx");
        File tokens = copyAsset(assets, modelDir, "tokens.txt");
        File keywords = copyAsset(assets, modelDir, "keywords.txt");

        FeatureConfig featureConfig = new FeatureConfig();
        featureConfig.setSampleRate(SAMPLE_RATE);
        featureConfig.setFeatureDim(80);
        // Deterministische on-device match; geen dither.
        featureConfig.setDither(0.0f);

        OnlineTransducerModelConfig transducer = new OnlineTransducerModelConfig();
        transducer.setEncoder(encoder.getAbsolutePath());
        transducer.setDecoder(decoder.getAbsolutePath());
        transducer.setJoiner(joiner.getAbsolutePath());

        OnlineModelConfig modelConfig = new OnlineModelConfig();
        modelConfig.setTransducer(transducer);
        modelConfig.setTokens(tokens.getAbsolutePath());
        modelConfig.setNumThreads(1);
        modelConfig.setDebug(false);
        modelConfig.setProvider("cpu");
        modelConfig.setModelType("zipformer2");

        KeywordSpotterConfig config = new KeywordSpotterConfig();
        config.setFeatConfig(featureConfig);
        config.setModelConfig(modelConfig);
        config.setKeywordsFile(keywords.getAbsolutePath());
        config.setMaxActivePaths(4);
        config.setKeywordsScore(4.0f);
        config.setKeywordsThreshold(0.05f);
        // Eén trailing blank-frame na een keyword.
        config.setNumTrailingBlanks(1);

        // Read before the spotter is built, so an empty keyword file throws before any native
        // object exists.
        String keywordStream = readKeywordStream(keywords);
        spotter = new KeywordSpotter(null, config);
        stream = spotter.createStream(keywordStream);
        // A null stream or zero native pointer means creation failed; the spotter is released here
        // because close() never runs on an object whose constructor threw.
        if (stream == null || stream.getPtr() == 0L) {
            spotter.release();
            throw new IllegalStateException("Sherpa keyword stream kon niet worden gemaakt");
        }
        // The threshold and score in this line are literals, so change them together with the
        // config values above.
        Log.i(TAG, "ready model=" + MODEL_ID
                + " quant=float32 threshold=0.05 score=4.0 explicitKeywords=true chars=" + keywordStream.length());
    }

    /**
     * count must not exceed pcm.length and only the first count samples are read; zero or negative
     * count returns "" without touching the stream.
     */
    String accept(short[] pcm, int count) {
        if (count <= 0) return "";
        float[] samples = new float[count];
        for (int index = 0; index < count; index++) {
            // Dividing by 32768 maps PCM16 onto roughly -1.0 to 1.0; for example 16384 becomes 0.5
            // and -32768 becomes -1.0.
            samples[index] = pcm[index] / 32768.0f;
        }
        stream.acceptWaveform(samples, SAMPLE_RATE);
        acceptedSamples += count;
        int decodedThisCall = 0;
        // Decodes every frame the stream has ready and stops at the first non-empty keyword;
        // frames still ready after a match wait for the next call.
        while (spotter.isReady(stream)) {
            spotter.decode(stream);
            decodeCalls++;
            decodedThisCall++;
            KeywordSpotterResult result = spotter.getResult(stream);
            String keyword = result == null ? "" : String.valueOf(result.getKeyword()).trim();
            if (!keyword.isEmpty()) {
                Log.i(TAG, "detected keyword=" + keyword
                        + " acceptedSamples=" + acceptedSamples
                        + " decodeCalls=" + decodeCalls);
                // Resetting after a match keeps the same utterance from being reported again on
                // later decodes.
                spotter.reset(stream);
                return keyword;
            }
        }
        long now = System.currentTimeMillis();
        // Limits the diagnostic line to once per second of wall-clock time, however often accept
        // is called.
        if (now - lastDiagMs >= 1000L) {
            lastDiagMs = now;
            Log.i(TAG, "tick acceptedSamples=" + acceptedSamples
                    + " decodedThisCall=" + decodedThisCall
                    + " decodeCalls=" + decodeCalls
                    + " readyAfterLoop=" + spotter.isReady(stream));
        }
        return "";
    }

    /**
     * Joins the trimmed non-blank lines with '/', so lines "A", blank, "B" become "A/B"; a file
     * with no non-blank line throws.
     */
    private static String readKeywordStream(File keywordsFile) throws Exception {
        StringBuilder joined = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new FileReader(keywordsFile))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String normalized = line.trim();
                if (normalized.isEmpty()) continue;
                if (joined.length() > 0) joined.append('/');
                joined.append(normalized);
            }
        }
        if (joined.length() == 0) {
            throw new IllegalStateException("Sherpa keywords.txt is leeg");
        }
        return joined.toString();
    }

    /**
     * Always overwrites the target (append is false) and copies in 64 KiB chunks; a missing asset
     * throws from assets.open.
     */
    private static File copyAsset(AssetManager assets, File targetDir, String name) throws Exception {
        File out = new File(targetDir, name);
        try (InputStream in = assets.open(ASSET_ROOT + "/" + name);
             FileOutputStream fos = new FileOutputStream(out, false)) {
            byte[] buffer = new byte[64 * 1024];
            int read;
            while ((read = in.read(buffer)) > 0) {
                fos.write(buffer, 0, read);
            }
        }
        return out;
    }

    @Override
    public void close() {
        // Each release has its own try, so a failure freeing the stream still frees the spotter;
        // both errors are dropped.
        try {
            stream.release();
        } catch (Exception ignored) {
        }
        try {
            spotter.release();
        } catch (Exception ignored) {
        }
    }
}
