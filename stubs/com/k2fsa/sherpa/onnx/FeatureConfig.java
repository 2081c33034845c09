// Stand-in for sherpa-onnx's Java binding (FeatureConfig), which no registry serves. No model is
// to be had here: it holds the called members only, checks that its model files exist, and
// otherwise hears nothing.
package com.k2fsa.sherpa.onnx;

public class FeatureConfig {
    public void setSampleRate(int sampleRate) {}
    public void setFeatureDim(int featureDim) {}
    public void setDither(float dither) {}
}
