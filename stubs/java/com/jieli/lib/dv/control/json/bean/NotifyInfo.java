package com.jieli.lib.dv.control.json.bean;

import java.util.Map;

/**
 * Stand-in for the JieLi DV SDK's NotifyInfo (the chip maker's SDK, which no registry serves);
 * our own code, written from its callers.
 * One line from the device: {"topic": ..., "errorType": n, "param": {...}}.
 */
public class NotifyInfo {

    private final String mTopic;
    private final int mErrorType;
    private final Map<String, String> mParams;

    public NotifyInfo(String topic, int errorType, Map<String, String> params) {
        mTopic = topic;
        mErrorType = errorType;
        mParams = params;
    }

    public String getTopic() {
        return mTopic;
    }

    /** 0 when the device did what was asked, else an error type (see Code) */
    public int getErrorType() {
        return mErrorType;
    }

    /** null when the line had no "param" */
    public Map<String, String> getParams() {
        return mParams;
    }

    @Override
    public String toString() {
        return "NotifyInfo{topic=" + mTopic + ", errorType=" + mErrorType + ", params=" + mParams + "}";
    }
}
