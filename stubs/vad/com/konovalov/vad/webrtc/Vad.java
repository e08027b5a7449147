// Stand-in for the WebRTC VAD library's builder (its native detector can't load on this JVM): see VadWebRTC.
package com.konovalov.vad.webrtc;

import com.konovalov.vad.webrtc.config.FrameSize;
import com.konovalov.vad.webrtc.config.Mode;
import com.konovalov.vad.webrtc.config.SampleRate;

/**
 * The builder itself goes to VadWebRTC, which reads its package-visible fields on each frame;
 * unset durations stay zero.
 */
public final class Vad {
    private Vad() {}
    public static Builder builder() { return new Builder(); }

    public static final class Builder {
        SampleRate rate = SampleRate.SAMPLE_RATE_16K; FrameSize frame = FrameSize.FRAME_SIZE_320; Mode mode = Mode.NORMAL;
        int speechMs, silenceMs;
        public Builder setSampleRate(SampleRate r) { rate = r; return this; }
        public Builder setFrameSize(FrameSize f) { frame = f; return this; }
        public Builder setMode(Mode m) { mode = m; return this; }
        public Builder setSpeechDurationMs(int ms) { speechMs = ms; return this; }
        public Builder setSilenceDurationMs(int ms) { silenceMs = ms; return this; }
        public VadWebRTC build() { return new VadWebRTC(this); }
    }
}
