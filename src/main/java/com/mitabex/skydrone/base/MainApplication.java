/*
 * Holds device state for the whole process. onCreate publishes the instance and registers a notify
 * listener on the shared command client. That listener writes the record state, card presence and
 * rear-view presence from device notifications. The resolution number and UUID change only through
 * their setters. Screens read all of it through the accessors.
 */
package com.mitabex.skydrone.base;

import android.app.Application;
import android.text.TextUtils;

import com.jieli.lib.dv.control.json.bean.NotifyInfo;
import com.jieli.lib.dv.control.receiver.listener.OnNotifyListener;
import com.mitabex.skydrone.beans.DeviceDesc;
import com.mitabex.skydrone.beans.DeviceSettingInfo;
import com.mitabex.skydrone.tools.ClientManager;
import com.mitabex.skydrone.tools.IConstants;

/**
 * Keeps the device state the screens read: resolution number, UUID, card, stream and record state.
 */
public class MainApplication extends Application {

    /**
     * Set in onCreate and null before then, so getInstance returns null if it is called earlier.
     */
    private static MainApplication sInstance;

    private int mFakeResolutionNumber = 0;
    private String mDeviceUUID;
    private boolean isSdcardExist = false;
    private final DeviceDesc mDeviceDesc = new DeviceDesc();
    /**
     * These objects are final and handed out by reference, so callers change the shared state
     * through the returned instances.
     */
    private final DeviceSettingInfo mDeviceSettingInfo = new DeviceSettingInfo();

    public static MainApplication getInstance() {
        return sInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The instance is published before the listener is registered, so anything running after
        // this point finds it.
        sInstance = this;
        ClientManager.getClient().registerNotifyListener(mOnNotifyListener);
    }

    /**
     * 设备状态：record state, card and rear camera, whichever screen is showing.
     */
    private final OnNotifyListener mOnNotifyListener = new OnNotifyListener() {
        @Override
        public void onNotify(NotifyInfo data) {
            // Notifications with an error, with no params or with no topic are dropped, so the
            // stored state keeps its last value.
            if (data == null || data.getErrorType() != 0 || data.getParams() == null
                    || TextUtils.isEmpty(data.getTopic())) {
                return;
            }
            switch (data.getTopic()) {
                case "VIDEO_CTRL":
                    // Only the string "1" counts as recording; a missing status or any other value
                    // sets not recording.
                    mDeviceSettingInfo.setRecordState("1".equals(data.getParams().get("status"))
                            ? IConstants.STATUS_RECORDING : IConstants.STATUS_NOT_RECORD);
                    break;
                case "SD_STATUS":
                    // An "online" value other than "1", or none at all, marks the card absent.
                    isSdcardExist = "1".equals(data.getParams().get("online"));
                    break;
                case "PULL_VIDEO_STATUS":
                    mDeviceSettingInfo.setExistRearView("1".equals(data.getParams().get("status")));
                    break;
            }
        }
    };

    public int getFakeResolutionNumber() {
        return mFakeResolutionNumber;
    }

    public void setFakeResolutionNumber(int number) {
        mFakeResolutionNumber = number;
    }

    public String getDeviceUUID() {
        return mDeviceUUID;
    }

    public void setDeviceUUID(String uuid) {
        mDeviceUUID = uuid;
    }

    public boolean isSdcardExist() {
        return isSdcardExist;
    }

    public DeviceDesc getDeviceDesc() {
        return mDeviceDesc;
    }

    public DeviceSettingInfo getDeviceSettingInfo() {
        return mDeviceSettingInfo;
    }
}
