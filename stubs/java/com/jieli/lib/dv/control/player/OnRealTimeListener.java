package com.jieli.lib.dv.control.player;

/**
 * Stand-in for the JieLi DV SDK's OnRealTimeListener (the chip maker's SDK, which no registry
 * serves); our own code, written from its callers.
 * Frames and state of a RealtimeStream; all calls run on the main thread.
 */
public interface OnRealTimeListener {
    /** channel is the frame type (1 video), key 1 for a key frame (every JPEG), times in ms */
    void onVideo(int channel, int key, byte[] data, long pts, long dts);

    /** channel is the frame type (2 audio), channels the audio channel count */
    void onAudio(int channel, int channels, byte[] data, long pts, long dts);

    /** 1 when receiving starts, 5 when the device ends the stream */
    void onStateChanged(int state);

    void onError(int code, String message);
}
