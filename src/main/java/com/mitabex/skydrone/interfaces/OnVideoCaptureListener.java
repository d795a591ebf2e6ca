/*
 * Result callbacks of VideoCapture.capture: completed then finished, or failed alone.
 */
package com.mitabex.skydrone.interfaces;

/**
 * H.264 截图回调
 */
public interface OnVideoCaptureListener {
    void onCompleted();

    void onFailed();

    void onFinished();
}
