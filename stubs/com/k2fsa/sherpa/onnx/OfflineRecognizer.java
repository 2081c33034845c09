// Stand-in for sherpa-onnx's Java binding (OfflineRecognizer), which no registry serves. No model is
// to be had here: it holds the called members only, checks that its model files exist, and
// otherwise hears nothing.
package com.k2fsa.sherpa.onnx;

import android.content.res.AssetManager;

public class OfflineRecognizer {
    public OfflineRecognizer(AssetManager assets, OfflineRecognizerConfig config) {
        OfflineModelConfig model = config.modelConfig;
        KeywordSpotter.requireFiles(model.whisper.encoder, model.whisper.decoder, model.tokens);
    }

    public OfflineStream createStream() { return new OfflineStream(); }
    public void decode(OfflineStream stream) {}
    public OfflineRecognizerResult getResult(OfflineStream stream) { return new OfflineRecognizerResult(); }
    public void release() {}
}
