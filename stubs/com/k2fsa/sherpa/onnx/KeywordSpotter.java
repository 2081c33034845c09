// Stand-in for sherpa-onnx's Java binding (KeywordSpotter), which no registry serves. No model is
// to be had here: it holds the called members only, checks that its model files exist, and
// otherwise hears nothing.
package com.k2fsa.sherpa.onnx;

import android.content.res.AssetManager;

import java.io.File;

public class KeywordSpotter {
    public KeywordSpotter(AssetManager assets, KeywordSpotterConfig config) {
        OnlineModelConfig model = config.modelConfig;
        requireFiles(model.transducer.encoder, model.transducer.decoder, model.transducer.joiner,
                model.tokens, config.keywordsFile);
    }

    static void requireFiles(String... paths) {
        for (String path : paths) {
            if (path == null || !new File(path).isFile()) {
                throw new IllegalArgumentException("Model file not found: " + path);
            }
        }
    }

    public OnlineStream createStream(String keywords) { return new OnlineStream(); }
    public boolean isReady(OnlineStream stream) { return false; }
    public void decode(OnlineStream stream) {}
    public KeywordSpotterResult getResult(OnlineStream stream) { return new KeywordSpotterResult(); }
    public void reset(OnlineStream stream) {}
    public void release() {}
}
