// Stand-in for sherpa-onnx's Java binding (KeywordSpotterConfig), which no registry serves. No model is
// to be had here: it holds the called members only, checks that its model files exist, and
// otherwise hears nothing.
package com.k2fsa.sherpa.onnx;

public class KeywordSpotterConfig {
    FeatureConfig featConfig;
    OnlineModelConfig modelConfig;
    String keywordsFile;
    int maxActivePaths;
    float keywordsScore;
    float keywordsThreshold;
    int numTrailingBlanks;

    public void setFeatConfig(FeatureConfig featConfig) { this.featConfig = featConfig; }
    public void setModelConfig(OnlineModelConfig modelConfig) { this.modelConfig = modelConfig; }
    public void setKeywordsFile(String keywordsFile) { this.keywordsFile = keywordsFile; }
    public void setMaxActivePaths(int maxActivePaths) { this.maxActivePaths = maxActivePaths; }
    public void setKeywordsScore(float keywordsScore) { this.keywordsScore = keywordsScore; }
    public void setKeywordsThreshold(float keywordsThreshold) { this.keywordsThreshold = keywordsThreshold; }
    public void setNumTrailingBlanks(int numTrailingBlanks) { this.numTrailingBlanks = numTrailingBlanks; }
}
