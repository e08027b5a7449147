// Stand-in for the WebRTC VAD library's config (its native detector can't load on this JVM): see VadWebRTC.
package com.konovalov.vad.webrtc.config;

public enum SampleRate { SAMPLE_RATE_16K(16000); public final int value; SampleRate(int v) { value = v; } }
