/*
 * Starts a small local server set: start() binds the command and video TCP servers, retrying a
 * busy port up to 20 times 100 ms apart, opens a UDP socket on a free local port, and runs four
 * daemon threads. Each accepted command connection gets its own reader thread, and each video
 * connection its own frame writer. The threads share the volatile stream flag and the size set by
 * an open command, and sendNotify reaches every open command connection. stop() closes all
 * sockets, which ends the accept and receive loops and the frame writers with their next failed
 * call.
 */
package com.mitabex.skydrone.drone;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Stand-in for the drone: a real device is not rebuilt here, so this small program plays its part
 * for runs and tests on this machine (127.0.0.1 only).
 * - 3333/TCP: the JSON-line commands of DeviceClient (stubs/java). It answers OPEN_(PULL_)RT_STREAM
 *   with {w, h, format 0} and then sends numbered JPEG frames to every connection on 2229/TCP
 *   ([type 1B: 1 video][length 4B big-endian][JPEG]); CLOSE_* with status 1 (and ends the frames);
 *   VIDEO_CTRL PUT/GET with the record status; PHOTO_CTRL with a desc; SD_STATUS at connect.
 * - BL screen: JPEG frames by UDP to 127.0.0.1:2228; each one-byte 100 the app sends back (its
 *   first frame after a start) is answered by the one-byte resolution id 0x09 (720p).
 * It prints each command and each changed flight packet (FLYING_CTRL, 8-byte UDP packets).
 *
 * Run: java stubs/drone/FakeDrone.java [--no-sd] (from the project root)
 * In-process (tests import com.mitabex.skydrone.drone.FakeDrone; stubs/drone is a test source
 * root): FakeDrone drone = new FakeDrone(); drone.start(true); ... drone.stop();
 */
public class FakeDrone {

    private static final String HOST = "127.0.0.1";
    private static final int CTP_PORT = 3333;
    private static final int VIDEO_PORT = 2229;
    private static final int BL_PORT = 2228;
    private static final int RESOLUTION_ID = 0x09;
    private static final int FRAME_INTERVAL_MS = 100;
    private static final Pattern FIELD = Pattern.compile("\"(\\w+)\"\\s*:\\s*\"([^\"]*)\"");

    private final List<String> mCommands = new CopyOnWriteArrayList<>();
    private final List<String> mUdpCommands = new CopyOnWriteArrayList<>();
    private final List<OutputStream> mClients = new CopyOnWriteArrayList<>();
    private final List<Socket> mStreams = new CopyOnWriteArrayList<>();
    private volatile boolean mRunning;
    private volatile boolean mStreaming;
    private volatile int mWidth = 640;
    private volatile int mHeight = 480;
    private volatile String mRecordStatus = "0";
    private volatile boolean mSdOnline;
    private volatile int[] mLastFlyCommand;
    private volatile byte[] mLastUdpPacket;
    private volatile int mRtFrames;
    private volatile int mBlFrames;
    private ServerSocket mCtpServer;
    private ServerSocket mVideoServer;
    private DatagramSocket mBlSocket;

    public static void main(String[] args) throws Exception {
        FakeDrone drone = new FakeDrone();
        drone.start(!Arrays.asList(args).contains("--no-sd"));
        System.out.println("FakeDrone on " + HOST + ": commands " + CTP_PORT + ", video " + VIDEO_PORT
                + ", BL frames to " + BL_PORT);
        Thread.currentThread().join();
    }

    public synchronized void start(boolean sdOnline) throws IOException {
        System.setProperty("java.awt.headless", "true");
        mSdOnline = sdOnline;
        ServerSocket ctpServer = mCtpServer = server(CTP_PORT);
        ServerSocket videoServer = mVideoServer = server(VIDEO_PORT);
        DatagramSocket blSocket = mBlSocket = new DatagramSocket(new InetSocketAddress(HOST, 0));
        mRunning = true;
        thread(() -> acceptCommands(ctpServer));
        thread(() -> acceptVideo(videoServer));
        thread(() -> sendBlFrames(blSocket));
        thread(() -> receiveUdp(blSocket));
    }

    public synchronized void stop() {
        mRunning = false;
        mStreaming = false;
        close(mCtpServer);
        close(mVideoServer);
        close(mBlSocket);
        for (OutputStream client : mClients) close(client);
        for (Socket stream : mStreams) close(stream);
    }

    /** every command line received on 3333 but FLYING_CTRL, as sent */
    public List<String> getCommands() {
        return new ArrayList<>(mCommands);
    }

    /** BYTE0..BYTE7 of the last FLYING_CTRL, or null */
    public int[] getLastFlyCommand() {
        return mLastFlyCommand;
    }

    /** the last 8-byte flight packet the app sent back by UDP, or null */
    public byte[] getLastUdpPacket() {
        return mLastUdpPacket;
    }

    /** the other UDP commands from the app: "100" for a one-byte 100, or the text it sent */
    public List<String> getUdpCommands() {
        return new ArrayList<>(mUdpCommands);
    }

    public int getRtFrameCount() {
        return mRtFrames;
    }

    public int getBlFrameCount() {
        return mBlFrames;
    }

    /** sends a notification to every connected app, e.g. sendNotify("SD_STATUS", "online", "0") */
    public void sendNotify(String topic, String... keyValues) {
        String line = notifyLine(topic, keyValues);
        for (OutputStream client : mClients) {
            write(client, line);
        }
    }

    private void acceptCommands(ServerSocket server) {
        while (true) {
            try {
                Socket socket = server.accept();
                thread(() -> serveCommands(socket));
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serveCommands(Socket socket) {
        OutputStream out = null;
        try {
            out = socket.getOutputStream();
            mClients.add(out);
            System.out.println("app connected");
            write(out, notifyLine("SD_STATUS", "online", mSdOnline ? "1" : "0"));
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            String line;
            while ((line = in.readLine()) != null) {
                handle(out, line);
            }
            System.out.println("app disconnected");
        } catch (IOException ignored) {
        } finally {
            mClients.remove(out);
            close(socket);
        }
    }

    private void handle(OutputStream out, String line) {
        String op = field(line, "op");
        String topic = field(line, "topic");
        Map<String, String> params = params(line);
        if ("FLYING_CTRL".equals(topic)) {
            int[] bytes = new int[8];
            for (int i = 0; i < 8; i++) {
                bytes[i] = Integer.parseInt(params.getOrDefault("BYTE" + i, "0"));
            }
            if (!Arrays.equals(bytes, mLastFlyCommand)) {
                System.out.println("FLYING_CTRL " + Arrays.toString(bytes));
            }
            mLastFlyCommand = bytes;
            return;
        }
        System.out.println("command: " + line);
        mCommands.add(line);
        switch (String.valueOf(topic)) {
            case "OPEN_RT_STREAM":
            case "OPEN_PULL_RT_STREAM":
                mWidth = Integer.parseInt(params.getOrDefault("w", "640"));
                mHeight = Integer.parseInt(params.getOrDefault("h", "480"));
                write(out, notifyLine(topic, "w", String.valueOf(mWidth), "h", String.valueOf(mHeight), "format", "0"));
                mStreaming = true;
                break;
            case "CLOSE_RT_STREAM":
            case "CLOSE_PULL_RT_STREAM":
                mStreaming = false;
                for (Socket stream : mStreams) close(stream);
                write(out, notifyLine(topic, "status", "1"));
                break;
            case "VIDEO_CTRL":
                if ("PUT".equals(op)) mRecordStatus = params.getOrDefault("status", "0");
                write(out, notifyLine(topic, "status", mRecordStatus));
                break;
            case "PHOTO_CTRL":
                write(out, notifyLine(topic, "desc", "/DCIM/1/JPG_" + System.currentTimeMillis() + ".jpg"));
                break;
        }
    }

    private void acceptVideo(ServerSocket server) {
        while (true) {
            try {
                Socket socket = server.accept();
                mStreams.add(socket);
                thread(() -> sendRtFrames(socket));
            } catch (IOException e) {
                return;
            }
        }
    }

    private void sendRtFrames(Socket socket) {
        try {
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            while (mRunning && !socket.isClosed()) {
                if (mStreaming) {
                    byte[] jpeg = drawFrame("RT", mRtFrames++, mWidth, mHeight);
                    out.write(1);
                    out.writeInt(jpeg.length);
                    out.write(jpeg);
                    out.flush();
                }
                Thread.sleep(FRAME_INTERVAL_MS);
            }
        } catch (IOException | InterruptedException ignored) {
        } finally {
            mStreams.remove(socket);
            close(socket);
        }
    }

    private void sendBlFrames(DatagramSocket socket) {
        try {
            InetAddress host = InetAddress.getByName(HOST);
            while (true) {
                byte[] jpeg = drawFrame("BL", mBlFrames++, 640, 360);
                socket.send(new DatagramPacket(jpeg, jpeg.length, host, BL_PORT));
                Thread.sleep(FRAME_INTERVAL_MS);
            }
        } catch (IOException | InterruptedException ignored) {
        }
    }

    private void receiveUdp(DatagramSocket socket) {
        byte[] buf = new byte[2048];
        while (!socket.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buf, buf.length);
                socket.receive(packet);
                byte[] data = Arrays.copyOf(packet.getData(), packet.getLength());
                if (data.length == 8) {
                    if (!Arrays.equals(data, mLastUdpPacket)) {
                        System.out.println("UDP flight packet " + hex(data));
                    }
                    mLastUdpPacket = data;
                } else {
                    String command = data.length == 1 ? String.valueOf(data[0] & 0xFF)
                            : new String(data, StandardCharsets.UTF_8);
                    System.out.println("UDP command: " + command);
                    mUdpCommands.add(command);
                    if (data.length == 1 && (data[0] & 0xFF) == 100) {
                        byte[] id = {(byte) RESOLUTION_ID};
                        socket.send(new DatagramPacket(id, 1, packet.getSocketAddress()));
                    }
                }
            } catch (IOException e) {
                if (!socket.isClosed()) System.out.println("UDP: " + e.getMessage());
            }
        }
    }

    /** a numbered test picture, JPEG */
    private static byte[] drawFrame(String name, int number, int w, int h) throws IOException {
        BufferedImage image = new BufferedImage(Math.max(w, 16), Math.max(h, 16), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(Color.HSBtoRGB((number % 100) / 100f, 0.5f, 0.8f)));
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        g.setColor(Color.WHITE);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, image.getHeight() / 6));
        g.drawString(name + " " + number, image.getWidth() / 10, image.getHeight() / 2);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    private static String notifyLine(String topic, String... keyValues) {
        StringBuilder param = new StringBuilder();
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            if (param.length() > 0) param.append(',');
            param.append('"').append(keyValues[i]).append("\":\"").append(keyValues[i + 1]).append('"');
        }
        return "{\"topic\":\"" + topic + "\",\"errorType\":0,\"param\":{" + param + "}}\n";
    }

    private static String field(String line, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"([^\"]*)\"").matcher(line);
        return m.find() ? m.group(1) : null;
    }

    // the flat "param" object of a command line
    private static Map<String, String> params(String line) {
        Map<String, String> params = new LinkedHashMap<>();
        int start = line.indexOf("\"param\"");
        if (start < 0) return params;
        Matcher m = FIELD.matcher(line.substring(start, line.indexOf('}', start) + 1));
        while (m.find()) {
            params.put(m.group(1), m.group(2));
        }
        return params;
    }

    private static String hex(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte b : data) sb.append(String.format("%02X ", b));
        return sb.toString().trim();
    }

    private static ServerSocket server(int port) throws IOException {
        // a connection of the last run may hold the port for a moment after stop()
        for (int tries = 1; ; tries++) {
            ServerSocket server = new ServerSocket();
            server.setReuseAddress(true);
            try {
                server.bind(new InetSocketAddress(HOST, port));
                return server;
            } catch (BindException e) {
                close(server);
                if (tries == 20) throw e;
                try {
                    Thread.sleep(100);
                } catch (InterruptedException interrupted) {
                    throw e;
                }
            }
        }
    }

    private static void thread(Runnable runnable) {
        Thread thread = new Thread(runnable, "FakeDrone");
        thread.setDaemon(true);
        thread.start();
    }

    private synchronized void write(OutputStream out, String line) {
        try {
            out.write(line.getBytes(StandardCharsets.UTF_8));
            out.flush();
        } catch (IOException ignored) {
        }
    }

    private static void close(AutoCloseable closeable) {
        try {
            if (closeable != null) closeable.close();
        } catch (Exception ignored) {
        }
    }
}
