/*
 * Wraps a WebRTC voice activity detector that judges one frame of 16 kHz samples at a time. No
 * minimum speech or silence duration is set, so each answer depends on that frame alone; close
 * releases the detector.
 */
package com.drabevik.monitor;

import com.konovalov.vad.webrtc.Vad;
import com.konovalov.vad.webrtc.VadWebRTC;
import com.konovalov.vad.webrtc.config.FrameSize;
import com.konovalov.vad.webrtc.config.Mode;
import com.konovalov.vad.webrtc.config.SampleRate;

/**
 * VAD WebRTC a 16 kHz con tramas de 320 muestras (20 ms).
 */
final class DetectorHabla implements AutoCloseable {

    private final VadWebRTC vad = Vad.builder()
            .setSampleRate(SampleRate.SAMPLE_RATE_16K)
            .setFrameSize(FrameSize.FRAME_SIZE_320)
            .setMode(Mode.NORMAL)
            .setSpeechDurationMs(0)
            .setSilenceDurationMs(0)
            .build();

    /**
     * The frame should hold 320 samples to match the configured frame size.
     */
    boolean voz(short[] muestras) {
        return vad.isSpeech(muestras);
    }

    @Override
    public void close() {
        vad.close();
    }
}
