// Stand-in for the WebRTC VAD library's config (its native detector can't load on this JVM): see VadWebRTC.
package com.konovalov.vad.webrtc.config;

/** How strict the detector is: how far above the noise floor a frame's energy must be. */
public enum Mode { NORMAL(3.0); public final double factor; Mode(double f) { factor = f; } }
