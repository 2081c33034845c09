// Stand-in for sherpa-onnx's Java binding (OfflineWhisperModelConfig), which no registry serves. No model is
// to be had here: it holds the called members only, checks that its model files exist, and
// otherwise hears nothing.
package com.k2fsa.sherpa.onnx;

public class OfflineWhisperModelConfig {
    String encoder;
    String decoder;

    public void setEncoder(String encoder) { this.encoder = encoder; }
    public void setDecoder(String decoder) { this.decoder = decoder; }
    public void setLanguage(String language) {}
    public void setTask(String task) {}
    public void setTailPaddings(int tailPaddings) {}
    public void setEnableTokenTimestamps(boolean enable) {}
    public void setEnableSegmentTimestamps(boolean enable) {}
}
