/*
 * Receives raw video frame bytes and integer message codes from StreamClient.
 */
package com.mitabex.skydrone.interfaces;

/**
 * StreamClient 的视频帧和设备消息回调
 */
public interface OnStreamListener {
    void onVideo(byte[] data);

    void onReceiver(int code);
}
