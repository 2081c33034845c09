// Stand-in for sherpa-onnx's Java binding (OnlineModelConfig), which no registry serves. No model is
// to be had here: it holds the called members only, checks that its model files exist, and
// otherwise hears nothing.
package com.k2fsa.sherpa.onnx;

public class OnlineModelConfig {
    OnlineTransducerModelConfig transducer;
    String tokens;

    public void setTransducer(OnlineTransducerModelConfig transducer) { this.transducer = transducer; }
    public void setTokens(String tokens) { this.tokens = tokens; }
    public void setNumThreads(int numThreads) {}
    public void setDebug(boolean debug) {}
    public void setProvider(String provider) {}
    public void setModelType(String modelType) {}
}
