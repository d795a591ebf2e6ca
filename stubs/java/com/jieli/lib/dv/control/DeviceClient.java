/*
 * Queues the connection and each command on one sender thread, so lines are written in call order,
 * and posts each result code to the main-thread Handler. A send without a socket gets
 * ERROR_NOT_CONNECTED posted at once. connect() drops the old socket and starts a reader thread
 * for the new one, which parses each line, skips lines that fail to parse, and posts them to the
 * listeners. drop() clears mSocket only if it still holds that socket, so an old reader ending
 * never clears a newer connection.
 */
package com.jieli.lib.dv.control;

import android.os.Handler;
import android.os.Looper;

import com.jieli.lib.dv.control.connect.response.SendResponse;
import com.jieli.lib.dv.control.json.bean.NotifyInfo;
import com.jieli.lib.dv.control.json.bean.SettingCmd;
import com.jieli.lib.dv.control.receiver.listener.OnNotifyListener;
import com.jieli.lib.dv.control.utils.Code;
import com.mitabex.skydrone.utils.Dbug;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the JieLi DV SDK's DeviceClient (the chip maker's SDK, which no registry serves);
 * our own small code, written from its callers.
 * One TCP connection to the device's command port. Each command is one JSON line
 * {"op": "PUT"|"GET", "topic": ..., "param": {...}}; each line from the device,
 * {"topic": ..., "errorType": n, "param": {...}}, goes to every notify listener.
 * Socket work runs on background threads; every callback runs on the main thread, a command's
 * SendResponse always before the device's answer to it.
 */
public class DeviceClient {

    private static final String TAG = "DeviceClient";

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final ExecutorService mSender = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "DeviceClient-send");
        thread.setDaemon(true);
        return thread;
    });
    private final List<OnNotifyListener> mListeners = new CopyOnWriteArrayList<>();
    // held while a line is written and its response posted, and while a notification is posted
    private final Object mPostLock = new Object();
    private volatile Socket mSocket;
    private volatile String mAddress;

    public void connect(String address, int port, SendResponse result) {
        mAddress = address;
        mSender.execute(() -> {
            synchronized (mPostLock) {
                int code = 1;
                try {
                    drop(mSocket);
                    Socket socket = new Socket(address, port);
                    mSocket = socket;
                    Thread reader = new Thread(() -> read(socket), "DeviceClient-read");
                    reader.setDaemon(true);
                    reader.start();
                    Dbug.i(TAG, "connected to " + address + ":" + port);
                } catch (IOException e) {
                    Dbug.e(TAG, "connect failed: " + e.getMessage());
                    code = Code.ERROR_CONNECT_FAILED;
                }
                respond(result, code);
            }
        });
    }

    public void disconnect() {
        drop(mSocket);
    }

    public boolean isConnected() {
        return mSocket != null;
    }

    public String getAddress() {
        return mAddress;
    }

    public void tryToPut(SettingCmd cmd, SendResponse response) {
        send(cmd.getOperation(), cmd.getTopic(), cmd.getParams(), response);
    }

    public void tryToRecordVideo(boolean start, SendResponse response) {
        send("PUT", "VIDEO_CTRL", params("status", start ? "1" : "0"), response);
    }

    public void tryToTakePhoto(SendResponse response) {
        send("PUT", "PHOTO_CTRL", null, response);
    }

    public void tryToOpenRTStream(int cameraType, int format, int w, int h, int fps, SendResponse response) {
        send("PUT", cameraType == 2 ? "OPEN_PULL_RT_STREAM" : "OPEN_RT_STREAM",
                params("format", String.valueOf(format), "w", String.valueOf(w), "h", String.valueOf(h),
                        "fps", String.valueOf(fps)), response);
    }

    public void tryToCloseRTStream(int cameraType, SendResponse response) {
        send("PUT", cameraType == 2 ? "CLOSE_PULL_RT_STREAM" : "CLOSE_RT_STREAM", null, response);
    }

    public void tryToRequestRecordState(SendResponse response) {
        send("GET", "VIDEO_CTRL", null, response);
    }

    public void tryToSetTimeWatermark(boolean show, SendResponse response) {
        send("PUT", "TIME_WATERMARK", params("status", show ? "1" : "0"), response);
    }

    public void registerNotifyListener(OnNotifyListener listener) {
        mListeners.add(listener);
    }

    public void unregisterNotifyListener(OnNotifyListener listener) {
        mListeners.remove(listener);
    }

    private static Map<String, String> params(String... keyValues) {
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            map.put(keyValues[i], keyValues[i + 1]);
        }
        return map;
    }

    private void send(String op, String topic, Map<String, String> params, SendResponse response) {
        Socket socket = mSocket;
        if (socket == null) {
            respond(response, Code.ERROR_NOT_CONNECTED);
            return;
        }
        String line;
        try {
            JSONObject json = new JSONObject();
            json.put("op", op);
            json.put("topic", topic);
            json.put("param", new JSONObject(params != null ? params : new HashMap<String, String>()));
            line = json.toString() + "\n";
        } catch (JSONException e) {
            respond(response, Code.ERROR_SEND_FAILED);
            return;
        }
        mSender.execute(() -> {
            synchronized (mPostLock) {
                int code = 1;
                try {
                    socket.getOutputStream().write(line.getBytes(StandardCharsets.UTF_8));
                    socket.getOutputStream().flush();
                } catch (IOException e) {
                    Dbug.e(TAG, "send " + topic + " failed: " + e.getMessage());
                    code = Code.ERROR_SEND_FAILED;
                }
                respond(response, code);
            }
        });
    }

    private void respond(SendResponse response, int code) {
        if (response != null) {
            mHandler.post(() -> response.onResponse(code));
        }
    }

    private void read(Socket socket) {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            String line;
            while ((line = in.readLine()) != null) {
                NotifyInfo info = parse(line);
                if (info == null) continue;
                synchronized (mPostLock) {
                    mHandler.post(() -> {
                        for (OnNotifyListener listener : mListeners) {
                            listener.onNotify(info);
                        }
                    });
                }
            }
        } catch (IOException e) {
            Dbug.w(TAG, "read ended: " + e.getMessage());
        }
        // the device closed the connection, unless disconnect() already dropped it
        drop(socket);
    }

    private NotifyInfo parse(String line) {
        try {
            JSONObject json = new JSONObject(line);
            Map<String, String> params = null;
            JSONObject param = json.optJSONObject("param");
            if (param != null) {
                params = new HashMap<>();
                Iterator<String> keys = param.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    params.put(key, param.optString(key));
                }
            }
            return new NotifyInfo(json.optString("topic"), json.optInt("errorType"), params);
        } catch (JSONException e) {
            Dbug.e(TAG, "bad line from device: " + line);
            return null;
        }
    }

    private synchronized void drop(Socket socket) {
        if (socket != null && socket == mSocket) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
            mSocket = null;
        }
    }
}
