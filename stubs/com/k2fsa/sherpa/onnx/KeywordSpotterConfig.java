// Stand-in for sherpa-onnx's Java binding (KeywordSpotterConfig), which no registry serves. No model is
// to be had here: it holds the called members only, checks that its model files exist, and
// otherwise hears nothing.
package com.k2fsa.sherpa.onnx;

public class KeywordSpotterConfig {
    OnlineModelConfig modelConfig;
    String keywordsFile;

    public void setFeatConfig(FeatureConfig featConfig) {}
    public void setModelConfig(OnlineModelConfig modelConfig) { this.modelConfig = modelConfig; }
    public void setKeywordsFile(String keywordsFile) { this.keywordsFile = keywordsFile; }
    public void setMaxActivePaths(int maxActivePaths) {}
    public void setKeywordsScore(float keywordsScore) {}
    public void setKeywordsThreshold(float keywordsThreshold) {}
    public void setNumTrailingBlanks(int numTrailingBlanks) {}
}
