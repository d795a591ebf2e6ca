/*
 * Mutable device and stream state shared through MainApplication. The frame rates and sample rates
 * have no setters and keep their defaults. Camera type and the two stream levels have setters.
 * Record state and rear-view presence are written by the application's notify listener.
 */
package com.mitabex.skydrone.beans;

import com.mitabex.skydrone.tools.IConstants;

/**
 * 设备状态和码流设置
 */
public class DeviceSettingInfo {
    private int frontRate = IConstants.VIDEO_FRAME_RATE_DEFAULT;
    private int rearRate = IConstants.VIDEO_FRAME_RATE_DEFAULT;
    private int frontSampleRate = IConstants.AUDIO_SAMPLE_RATE_DEFAULT;
    private int rearSampleRate = IConstants.AUDIO_SAMPLE_RATE_DEFAULT;
    // 1 front, 2 rear
    private int cameraType = 1;
    /**
     * Both levels start at HD and change only through their setters.
     */
    private int frontLevel = IConstants.RTS_LEVEL_HD;
    private int rearLevel = IConstants.RTS_LEVEL_HD;
    /**
     * Stays false until a PULL_VIDEO_STATUS notification with status "1" arrives.
     */
    private boolean existRearView;
    /**
     * Stays STATUS_PREPARE until the first VIDEO_CTRL notification sets it to recording or not
     * recording.
     */
    private int recordState = IConstants.STATUS_PREPARE;
    private boolean openProjection;

    public int getFrontRate() {
        return frontRate;
    }

    public int getRearRate() {
        return rearRate;
    }

    public int getFrontSampleRate() {
        return frontSampleRate;
    }

    public int getRearSampleRate() {
        return rearSampleRate;
    }

    public int getCameraType() {
        return cameraType;
    }

    public void setCameraType(int cameraType) {
        this.cameraType = cameraType;
    }

    public int getFrontLevel() {
        return frontLevel;
    }

    public void setFrontLevel(int frontLevel) {
        this.frontLevel = frontLevel;
    }

    public int getRearLevel() {
        return rearLevel;
    }

    public void setRearLevel(int rearLevel) {
        this.rearLevel = rearLevel;
    }

    public boolean isExistRearView() {
        return existRearView;
    }

    public void setExistRearView(boolean existRearView) {
        this.existRearView = existRearView;
    }

    public int getRecordState() {
        return recordState;
    }

    public void setRecordState(int recordState) {
        this.recordState = recordState;
    }

    public boolean isOpenProjection() {
        return openProjection;
    }
}
