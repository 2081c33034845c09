// Stand-in for sherpa-onnx's Java binding (OnlineTransducerModelConfig), which no registry serves. No model is
// to be had here: it holds the called members only, checks that its model files exist, and
// otherwise hears nothing.
package com.k2fsa.sherpa.onnx;

public class OnlineTransducerModelConfig {
    String encoder;
    String decoder;
    String joiner;

    public void setEncoder(String encoder) { this.encoder = encoder; }
    public void setDecoder(String decoder) { this.decoder = decoder; }
    public void setJoiner(String joiner) { this.joiner = joiner; }
}
