// Stand-in for sherpa-onnx's Java binding (OfflineModelConfig), which no registry serves. No model is
// to be had here: it holds the called members only, checks that its model files exist, and
// otherwise hears nothing.
package com.k2fsa.sherpa.onnx;

public class OfflineModelConfig {
    OfflineWhisperModelConfig whisper;
    String tokens;

    public void setWhisper(OfflineWhisperModelConfig whisper) { this.whisper = whisper; }
    public void setTokens(String tokens) { this.tokens = tokens; }
    public void setNumThreads(int numThreads) {}
    public void setDebug(boolean debug) {}
    public void setProvider(String provider) {}
    public void setModelType(String modelType) {}
}
