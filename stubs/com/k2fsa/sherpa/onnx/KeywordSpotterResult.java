// Stand-in for sherpa-onnx's Java binding (KeywordSpotterResult), which no registry serves. No model is
// to be had here: it holds the called members only, checks that its model files exist, and
// otherwise hears nothing.
package com.k2fsa.sherpa.onnx;

public class KeywordSpotterResult {
    public String getKeyword() { return ""; }
}
