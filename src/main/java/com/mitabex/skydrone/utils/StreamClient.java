/*
 * Bridges the mjpeg_jni native stream library to Java. Instance methods start and stop the native
 * server and forward camera, resolution and command calls. The static functionPicture and
 * functionMessage are the entry points for incoming frames and numeric messages, and they pass
 * them on to one listener. All state is static, so the lazy singleton, both flags and the listener
 * are shared by everything that uses the class.
 */
package com.mitabex.skydrone.utils;

import android.content.Intent;
import android.content.SharedPreferences;

import com.mitabex.skydrone.base.MainApplication;
import com.mitabex.skydrone.interfaces.OnStreamListener;
import com.mitabex.skydrone.tools.PreferencesHelper;

public class StreamClient {

    static {
        System.loadLibrary("mjpeg_jni");
    }

    private static StreamClient mStreamClient;
    private static String TAG = StreamClient.class.getSimpleName();
    /**
     * Guards startServer so that only one server thread is launched until stopServer clears it.
     */
    private static boolean isStartServer = false;
    /**
     * Set by the first frame after a stop, or through setIsActive; it controls whether the start
     * command is sent.
     */
    private static boolean isActive = false;
    private static OnStreamListener mOnStreamListener;

    public static StreamClient getInstance() {
        // Created lazily. The null check is repeated inside the lock so that two first callers
        // racing here still get a single instance.
        if (mStreamClient == null) {
            synchronized (StreamClient.class) {
                if (mStreamClient == null) {
                    mStreamClient = new StreamClient();
                }
            }
        }

        return mStreamClient;
    }


    public static void setIsActive(boolean active) {
        isActive = active;
    }

    public void startServer() {
        if (!isStartServer) {
            Dbug.e(TAG, "starting BL server...");
            isStartServer = true;
            // streamStartServer runs on a new thread so that the caller returns at once.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    streamStartServer();
                }
            }).start();
        }
    }

    public void stopServer() {
        Dbug.e(TAG, "stopping BL server...");
        streamStopServer();
        isActive = false;
        // Clearing both flags lets a later startServer launch a new thread, and makes the next
        // frame send the start command again.
        isStartServer = false;
    }

    public void switchCamera(int cameraID) {
        streamSwitchCamera(cameraID);
    }

    public void setModify(String name, int cameraId, int width, int height) {
        streamSetModify(name, cameraId, width, height);
    }

    public void setOnStreamListener(OnStreamListener onStreamListener) {
        mOnStreamListener = onStreamListener;
    }

    public void release() {
        if (isStartServer)
            stopServer();
        // Drops the singleton so that the next getInstance builds a new one; the static listener
        // and flags stay as they are.
        mStreamClient = null;
    }

    private native void streamStartServer();

    private native int streamStopServer();

    private native int streamSwitchCamera(int cameraID);

    private native int streamSendCommand(byte[] data, int len);

    private native int streamSetModify(String name, int cameraId, int width, int height);

    public static int functionPicture(byte[] data, long time, byte len) {

        int num = data.length;
        Dbug.i(TAG, "data size = " + num / 1024 + "kb");
        // On the first frame while inactive, the flag is set and command byte 100 is sent once.
        // Later frames skip this until isActive is cleared again.
        if (!isActive) {
            isActive = true;
            byte[] command = new byte[]{(byte) 100};
            StreamClient.getInstance().sendCommand(command, 0);
        }

        if (mOnStreamListener != null)
            mOnStreamListener.onVideo(data);
        // Always returns 1, whether or not a listener is set.
        return 1;
    }

    public static int functionMessage(int number) {


        Dbug.i(TAG, "message : " + number);

        // messages other than 77 and 88 carry a resolution id
        if (!(number == 77 || number == 88)) {
            MainApplication app = MainApplication.getInstance();
            app.setFakeResolutionNumber(number);
            SharedPreferences sp = PreferencesHelper.getSharedPreferences(app.getApplicationContext());
            // The stored type is rewritten only when it changes. The broadcast below is still sent
            // for every resolution message, e.g. 0x0c maps to FAKE_RESOLUTION_1080.
            int currentType = sp.getInt("fake_resolution_type", 0);
            int type = WifiIdUtils.getFakeResolution(number);
            if (type != currentType) {
                PreferencesHelper.putIntValue(app.getApplicationContext(), "fake_resolution_type", type);
            }
            Intent it = new Intent("com.mitabex.s4300_fake_resolution");
            app.sendBroadcast(it);
        }
        if (mOnStreamListener != null) {
            mOnStreamListener.onReceiver(number);
        }

        // Always returns -1; messages 77 and 88 reach only the listener.
        return -1;
    }

    public void sendCommand(byte[] command, int len) {
        // len is passed through unchanged; functionPicture passes 0 with a one-byte array.
        streamSendCommand(command, len);
    }

    public boolean isActive() {
        return isActive;
    }

}
