/*
 * Sends flight commands to the connected device as PUT setting commands through the shared
 * DeviceClient. Both overloads return silently when the client is not connected. Otherwise they
 * build a SettingCmd with string parameters, send it with tryToPut, and log an error when the
 * asynchronous response code is anything other than 1. One overload sends any topic with a single
 * "state" value; the other sends eight integers under the FLYING_CTRL topic as BYTE0 to BYTE7.
 */
package com.mitabex.skydrone.utils;

import android.support.v4.util.ArrayMap;

import com.mitabex.skydrone.tools.ClientManager;
import com.jieli.lib.dv.control.DeviceClient;
import com.jieli.lib.dv.control.connect.response.SendResponse;
import com.jieli.lib.dv.control.json.bean.SettingCmd;

public class FlyCommandUtils {

    /**
     * Fetched once, when the class is first initialized, and reused by every later send.
     */
    private static DeviceClient deviceClient = ClientManager.getClient();
    private static String tag = "DeviceVideoFragment";

    /**
     * 尝试向设备发送飞行指令
     */
    public static void tryToSendFlyCommand(String topic, String value) {
        if (!deviceClient.isConnected())
            return;
        SettingCmd cmd = new SettingCmd();
        cmd.setTopic(topic);
        cmd.setOperation("PUT");
        ArrayMap<String, String> params = new ArrayMap<>();
        params.put("state", value);
        cmd.setParams(params);
        deviceClient.tryToPut(cmd, new SendResponse() {
            @Override
            public void onResponse(Integer code) {
                // A code of 1 counts as success; any other code is only logged, and the command is
                // not retried.
                if (code != 1) {
                    Dbug.e(tag, "SEND FAIL!");
                }
            }
        });
    }

    /**
     * 尝试向设备发送飞行指令
     */
    public static void tryToSendFlyCommand(int[] bytes) {
        // The array must hold at least eight entries, or an ArrayIndexOutOfBoundsException is
        // thrown before anything is sent; entries past index 7 are ignored.
        if (!deviceClient.isConnected())
            return;
        SettingCmd cmd = new SettingCmd();
        cmd.setTopic("FLYING_CTRL");
        cmd.setOperation("PUT");
        ArrayMap<String, String> params = new ArrayMap<>();
        // Each value is sent as decimal text, so 128 becomes "128", not a raw byte.
        params.put("BYTE0", String.valueOf(bytes[0]));
        params.put("BYTE1", String.valueOf(bytes[1]));
        params.put("BYTE2", String.valueOf(bytes[2]));
        params.put("BYTE3", String.valueOf(bytes[3]));
        params.put("BYTE4", String.valueOf(bytes[4]));
        params.put("BYTE5", String.valueOf(bytes[5]));
        params.put("BYTE6", String.valueOf(bytes[6]));
        params.put("BYTE7", String.valueOf(bytes[7]));
        Dbug.i(tag, "byte0:" + bytes[0] + ",byte1:" + bytes[1] + ",byte2:" + bytes[2] + ",byte3:" + bytes[3] + ",byte4:" + bytes[4] + ",byte5:" + bytes[5] + ",byte6:" + bytes[6] + ",byte7:" + bytes[7]);
        cmd.setParams(params);
        deviceClient.tryToPut(cmd, new SendResponse() {
            @Override
            public void onResponse(Integer code) {
                if (code != 1) {
                    Dbug.e(tag, "SEND FLY COMMAND FAIL!");
                }
            }
        });
    }

}
