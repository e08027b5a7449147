// Stand-in for the WebRTC VAD library's config (its native detector can't load on this JVM): see VadWebRTC.
package com.konovalov.vad.webrtc.config;

public enum FrameSize { FRAME_SIZE_320(320); public final int value; FrameSize(int v) { value = v; } }
