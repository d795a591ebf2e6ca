package com.mitabex.skydrone.beans;

/**
 * 设备描述：码流类型和网络模式
 */
public class DeviceDesc {
    // 0 JPEG, 1 H.264
    private int videoType;
    // 0: the phone connects to the device's stream port; 1: it listens on its own UDP port
    private int netMode;

    public int getVideoType() {
        return videoType;
    }

    public void setVideoType(int videoType) {
        this.videoType = videoType;
    }

    public int getNetMode() {
        return netMode;
    }
}
