/*
 * Callbacks for local recording: prepared, completed with a file path, error, stopped.
 */
package com.mitabex.skydrone.interfaces;

/**
 * 本地录像状态回调
 */
public interface OnRecordStateListener {
    void onPrepared();

    void onCompletion(String filePath);

    void onError(String message);

    void onStop();
}
