package com.jieli.lib.dv.control.json.bean;

import android.support.v4.util.ArrayMap;

/**
 * Stand-in for the JieLi DV SDK's SettingCmd (the chip maker's SDK, which no registry serves);
 * our own code, written from its callers.
 * One command for DeviceClient.tryToPut: topic, operation ("PUT" or "GET") and parameters.
 */
public class SettingCmd {

    private String mTopic;
    private String mOperation;
    private ArrayMap<String, String> mParams;

    public String getTopic() {
        return mTopic;
    }

    public void setTopic(String topic) {
        mTopic = topic;
    }

    public String getOperation() {
        return mOperation;
    }

    public void setOperation(String operation) {
        mOperation = operation;
    }

    public ArrayMap<String, String> getParams() {
        return mParams;
    }

    public void setParams(ArrayMap<String, String> params) {
        mParams = params;
    }
}
