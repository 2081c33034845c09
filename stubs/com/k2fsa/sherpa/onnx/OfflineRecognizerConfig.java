// Stand-in for sherpa-onnx's Java binding (OfflineRecognizerConfig), which no registry serves. No model is
// to be had here: it holds the called members only, checks that its model files exist, and
// otherwise hears nothing.
package com.k2fsa.sherpa.onnx;

public class OfflineRecognizerConfig {
    OfflineModelConfig modelConfig;

    public void setFeatConfig(FeatureConfig featConfig) {}
    public void setModelConfig(OfflineModelConfig modelConfig) { this.modelConfig = modelConfig; }
    public void setDecodingMethod(String decodingMethod) {}
}
