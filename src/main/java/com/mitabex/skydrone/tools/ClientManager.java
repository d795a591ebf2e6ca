/*
 * Lazily creates one shared DeviceClient; the synchronized getter keeps concurrent first calls
 * from making two.
 */
package com.mitabex.skydrone.tools;

import com.jieli.lib.dv.control.DeviceClient;

/**
 * 设备命令连接的唯一客户端
 */
public class ClientManager {

    private static DeviceClient mClient;

    public static synchronized DeviceClient getClient() {
        if (mClient == null) {
            mClient = new DeviceClient();
        }
        return mClient;
    }
}
