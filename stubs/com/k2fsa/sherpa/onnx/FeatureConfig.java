// Stand-in for sherpa-onnx's Java binding (FeatureConfig), which no registry serves. No model is
// to be had here: it holds the called members only, checks that its model files exist, and
// otherwise hears nothing.
package com.k2fsa.sherpa.onnx;

public class FeatureConfig {
    int sampleRate;
    int featureDim;
    float dither;

    public void setSampleRate(int sampleRate) { this.sampleRate = sampleRate; }
    public void setFeatureDim(int featureDim) { this.featureDim = featureDim; }
    public void setDither(float dither) { this.dither = dither; }
}
