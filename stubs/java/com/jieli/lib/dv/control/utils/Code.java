package com.jieli.lib.dv.control.utils;

/**
 * Stand-in for the JieLi DV SDK's Code (the chip maker's SDK, which no registry serves);
 * our own code, written from its callers.
 * Readable texts for the codes of this SDK: a notification's error type (0 is success; 15-17 as
 * the fragments treat them) and our own negative codes for send and stream failures.
 */
public class Code {

    public static final int ERROR_NOT_CONNECTED = -1;
    public static final int ERROR_SEND_FAILED = -2;
    public static final int ERROR_CONNECT_FAILED = -3;
    public static final int ERROR_SOCKET = -4;
    public static final int ERROR_TIMEOUT = -5;

    public static String getCodeDescription(int code) {
        switch (code) {
            case 0:
                return "Success";
            case 15:
                return "Rear camera offline";
            case 16:
                return "Rear camera not supported";
            case 17:
                return "Stream closed by the device";
            case ERROR_NOT_CONNECTED:
                return "Not connected";
            case ERROR_SEND_FAILED:
                return "Send failed";
            case ERROR_CONNECT_FAILED:
                return "Connect failed";
            case ERROR_SOCKET:
                return "Socket error";
            case ERROR_TIMEOUT:
                return "Timed out";
            default:
                return "Unknown error (" + code + ")";
        }
    }
}
