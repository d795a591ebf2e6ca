package com.jieli.lib.dv.control.player;

import android.os.Handler;
import android.os.Looper;

import com.jieli.lib.dv.control.utils.Code;
import com.mitabex.skydrone.utils.Dbug;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the JieLi DV SDK's RealtimeStream (the chip maker's SDK, which no registry serves);
 * our own small code, written from its callers.
 * The device's live stream. Mode 0: TCP to the device's port (2229); mode 1: datagrams on the
 * phone's UDP port (2224/2225). A frame is [type 1B: 1 video, 2 audio][length 4B big-endian]
 * [payload], one datagram a frame over UDP. Frames carry no time, so pts/dts are counted from
 * the frame rate (video) and sample rate (16-bit audio), in ms. Socket work runs on a background
 * thread; the listeners run on the main thread and hear nothing from a stream after close().
 */
public class RealtimeStream {

    private static final String TAG = "RealtimeStream";
    private static final int TYPE_VIDEO = 1;
    private static final int TYPE_AUDIO = 2;

    private final int mMode;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<OnRealTimeListener> mListeners = new CopyOnWriteArrayList<>();
    // bumped by every create and close; a receiving thread only reports for its own session
    private volatile int mSession;
    private volatile boolean mReceiving;
    private Closeable mSocket;
    private int mSoTimeout;
    private boolean mDeviceTimestamp;
    private int mVideoPort;
    private int mAudioPort;
    private int mWidth;
    private int mHeight;
    private volatile int mFrameRate = 30;
    private volatile int mSampleRate = 8000;

    public RealtimeStream(int mode) {
        mMode = mode;
    }

    public boolean create(int port, String address) {
        return open(port, address);
    }

    public boolean create(int port) {
        return open(port, null);
    }

    public synchronized void setSoTimeout(int ms) {
        mSoTimeout = ms;
        applyTimeout();
    }

    public void useDeviceTimestamp(boolean use) {
        mDeviceTimestamp = use;
    }

    public void configure(int videoPort, int audioPort) {
        mVideoPort = videoPort;
        mAudioPort = audioPort;
    }

    public void setResolution(int w, int h) {
        mWidth = w;
        mHeight = h;
    }

    public void setFrameRate(int fps) {
        mFrameRate = fps;
    }

    public void setSampleRate(int rate) {
        mSampleRate = rate;
    }

    public boolean isReceiving() {
        return mReceiving;
    }

    public synchronized void close() {
        mSession++;
        mReceiving = false;
        closeQuietly(mSocket);
        mSocket = null;
    }

    public void release() {
        close();
        mListeners.clear();
    }

    public void registerStreamListener(OnRealTimeListener listener) {
        mListeners.add(listener);
    }

    public void unregisterStreamListener(OnRealTimeListener listener) {
        mListeners.remove(listener);
    }

    private synchronized boolean open(int port, String address) {
        if (mReceiving) return false;
        int session = ++mSession;
        mReceiving = true;
        Thread thread = new Thread(() -> receive(session, port, address), "RealtimeStream");
        thread.setDaemon(true);
        thread.start();
        return true;
    }

    private void receive(int session, int port, String address) {
        Closeable socket = null;
        try {
            if (mMode == 0) {
                Socket tcp = new Socket(address, port);
                socket = tcp;
                if (!attach(session, tcp)) return;
                post(session, () -> stateChanged(1));
                DataInputStream in = new DataInputStream(tcp.getInputStream());
                long[] counts = new long[2];
                int type;
                while ((type = in.read()) >= 0) {
                    byte[] data = new byte[in.readInt()];
                    in.readFully(data);
                    deliver(session, type, data, counts);
                }
                // the device ended the stream
                if (end(session)) post(session, () -> stateChanged(5));
            } else {
                DatagramSocket udp = new DatagramSocket(port);
                socket = udp;
                if (!attach(session, udp)) return;
                post(session, () -> stateChanged(1));
                DatagramPacket packet = new DatagramPacket(new byte[65536], 65536);
                long[] counts = new long[2];
                while (true) {
                    udp.receive(packet);
                    ByteBuffer buffer = ByteBuffer.wrap(packet.getData(), 0, packet.getLength());
                    int type = buffer.get();
                    byte[] data = new byte[buffer.getInt()];
                    buffer.get(data);
                    deliver(session, type, data, counts);
                }
            }
        } catch (SocketTimeoutException e) {
            if (end(session)) post(session, () -> error(Code.ERROR_TIMEOUT, "no data for " + mSoTimeout + " ms"));
        } catch (IOException e) {
            if (end(session)) post(session, () -> error(Code.ERROR_SOCKET, String.valueOf(e.getMessage())));
        } finally {
            closeQuietly(socket);
        }
    }

    // counts: video frames and audio bytes so far, for the timestamps
    private void deliver(int session, int type, byte[] data, long[] counts) {
        if (type == TYPE_VIDEO) {
            long pts = counts[0]++ * 1000 / Math.max(mFrameRate, 1);
            post(session, () -> {
                for (OnRealTimeListener listener : mListeners) {
                    listener.onVideo(TYPE_VIDEO, 1, data, pts, pts);
                }
            });
        } else if (type == TYPE_AUDIO) {
            long pts = counts[1] * 1000 / (Math.max(mSampleRate, 1) * 2L);
            counts[1] += data.length;
            post(session, () -> {
                for (OnRealTimeListener listener : mListeners) {
                    listener.onAudio(TYPE_AUDIO, 1, data, pts, pts);
                }
            });
        }
    }

    private synchronized boolean attach(int session, Closeable socket) {
        if (session != mSession) return false;
        mSocket = socket;
        applyTimeout();
        return true;
    }

    // the receiving thread stops; true when the stream was not closed meanwhile
    private synchronized boolean end(int session) {
        if (session != mSession) return false;
        mReceiving = false;
        mSocket = null;
        return true;
    }

    private void applyTimeout() {
        try {
            if (mSocket instanceof Socket) ((Socket) mSocket).setSoTimeout(mSoTimeout);
            if (mSocket instanceof DatagramSocket) ((DatagramSocket) mSocket).setSoTimeout(mSoTimeout);
        } catch (IOException e) {
            Dbug.w(TAG, "setSoTimeout: " + e.getMessage());
        }
    }

    private void post(int session, Runnable runnable) {
        mHandler.post(() -> {
            if (session == mSession) runnable.run();
        });
    }

    private void stateChanged(int state) {
        for (OnRealTimeListener listener : mListeners) {
            listener.onStateChanged(state);
        }
    }

    private void error(int code, String message) {
        Dbug.e(TAG, "stream error " + code + ": " + message);
        for (OnRealTimeListener listener : mListeners) {
            listener.onError(code, message);
        }
    }

    private static void closeQuietly(Closeable socket) {
        if (socket == null) return;
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }
}
