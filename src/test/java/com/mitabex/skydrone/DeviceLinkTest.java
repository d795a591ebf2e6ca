package com.mitabex.skydrone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.jieli.lib.dv.control.DeviceClient;
import com.jieli.lib.dv.control.player.OnRealTimeListener;
import com.jieli.lib.dv.control.player.RealtimeStream;
import com.jieli.lib.dv.control.receiver.listener.OnNotifyListener;
import com.jieli.lib.dv.control.utils.Code;
import com.mitabex.skydrone.base.MainApplication;
import com.mitabex.skydrone.libs.HorizontalListView;
import com.mitabex.skydrone.libs.MjpegView;
import com.mitabex.skydrone.tools.ClientManager;
import com.mitabex.skydrone.tools.IConstants;
import com.mitabex.skydrone.tools.PreferencesHelper;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The device link: MainActivity connects ClientManager's client, the screens get the
 * device's stream and notifications and send it the flight packet; then the link's rules.
 */
public class DeviceLinkTest extends AppTestBase {

    private static final String VIDEO = IConstants.FRAGMENT_VIDEO_TAG_DEVICE;
    private static final String BL = IConstants.FRAGMENT_BL_TAG_DEVICE;

    @Test
    public void videoScreenOpensStreamDrawsFrameAndSendsFlightPacket() throws Exception {
        launch(VIDEO, true);
        assertEquals("127.0.0.1", ClientManager.getClient().getAddress());
        assertTrue(shadowOf(activity.getApplication()).getBroadcastIntents().stream()
                .anyMatch(intent -> "com.mitabex.s4300_connect_device".equals(intent.getAction())));
        // the connect broadcast opens the stream at the HD level; the drone draws 1280x720 frames
        waitFor(() -> has("\"OPEN_RT_STREAM\""), 2000);
        assertTrue(has("\"w\":\"1280\"") && has("\"h\":\"720\"") && has("\"format\":\"0\""));
        MjpegView jpeg = fragment(VIDEO).getView().findViewById(R.id.device_video_view);
        waitFor(() -> jpeg.getContrastCompressWidth() == 1280 && jpeg.getContrastCompressHeight() == 720, 3000);
        // the loading spinner is the H.264 player's: gone with it once the open result is in
        waitFor(() -> !view(R.id.rts_loading).isShown(), 2000);
        // control mode sends FLYING_CTRL through FlyCommandUtils
        view(R.id.view_control_button_on).performClick();
        waitFor(() -> drone.getLastFlyCommand() != null, 2000);
        assertEquals(0x66, drone.getLastFlyCommand()[0]);
        assertEquals(0x99, drone.getLastFlyCommand()[7]);
    }

    @Test
    public void deviceRecordStateAndCardReachTopBarAndApplication() throws Exception {
        launch(VIDEO, true);
        MainApplication app = MainApplication.getInstance();
        assertTrue(app.isSdcardExist());
        // the answer to the record state request: not recording
        waitFor(() -> app.getDeviceSettingInfo().getRecordState() == IConstants.STATUS_NOT_RECORD, 2000);
        HorizontalListView top = view(R.id.bar_device_top_list_view);
        top.performItemClick(top.getChildAt(1), 1, 1);
        // the device records and says so: the top bar shows the record timer
        waitFor(() -> has("{\"op\":\"PUT\",\"topic\":\"VIDEO_CTRL\",\"param\":{\"status\":\"1\"}}"), 2000);
        waitFor(() -> app.getDeviceSettingInfo().getRecordState() == IConstants.STATUS_RECORDING, 2000);
        waitFor(() -> timerText(top).length() > 0, 2500);
        // the card goes offline: the application knows, the fragment hides the record UI
        drone.sendNotify("SD_STATUS", "online", "0");
        waitFor(() -> !app.isSdcardExist(), 2000);
        waitFor(() -> timerText(top).isEmpty(), 1000);
    }

    @Test
    public void cameraSwitchReopensTheOtherCamera() throws Exception {
        launch(VIDEO, true);
        MjpegView jpeg = view(R.id.device_video_view);
        waitFor(() -> jpeg.getContrastCompressWidth() == 1280, 3000);
        // the device's camera button: the rear camera, then the front one again, frames after each
        String[][] switches = {{"CLOSE_RT_STREAM", "OPEN_PULL_RT_STREAM"}, {"CLOSE_PULL_RT_STREAM", "OPEN_RT_STREAM"}};
        for (String[] expected : switches) {
            int sent = drone.getCommands().size();
            drone.sendNotify("SWITCH_CAMERA");
            waitFor(() -> drone.getCommands().size() == sent + 2, 2000);
            assertTrue(drone.getCommands().get(sent).contains("\"" + expected[0] + "\""));
            assertTrue(drone.getCommands().get(sent + 1).contains("\"" + expected[1] + "\""));
            int frames = drone.getRtFrameCount();
            waitFor(() -> drone.getRtFrameCount() > frames + 1, 2000);
        }
    }

    @Test
    public void streamErrorThenLeavingOpensNoStream() throws Exception {
        launch(VIDEO, true);
        MjpegView jpeg = view(R.id.device_video_view);
        waitFor(() -> jpeg.getContrastCompressWidth() == 1280, 3000);
        idle(300);
        OnRealTimeListener stream = ReflectionHelpers.getField(fragment(VIDEO), "realtimePlayerListener");
        // the stream breaks, and the user leaves before it opens again
        stream.onError(Code.ERROR_SOCKET, "reset");
        controller.pause().stop();
        long opens = opens();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        idle(300);
        assertEquals(opens, opens());
    }

    @Test
    public void blScreenDrawsFrameTakesResolutionAndSendsFlightPacket() throws Exception {
        launch(BL, true);
        MjpegView jpeg = fragment(BL).getView().findViewById(R.id.device_video_view);
        waitFor(() -> jpeg.getVisibility() == View.VISIBLE && jpeg.getContrastCompressHeight() == 360, 3000);
        // the first frame asks for the resolution (100); the drone answers 0x09 (720p, type 3)
        MainApplication app = MainApplication.getInstance();
        waitFor(() -> app.getFakeResolutionNumber() == 0x09, 2000);
        assertTrue(drone.getUdpCommands().contains("100"));
        assertEquals(3, PreferencesHelper.getSharedPreferences(activity).getInt("fake_resolution_type", 0));
        // a later message (0x0c, 1080p) reaches the fragment, which keeps it as the device id
        try (DatagramSocket device = new DatagramSocket()) {
            device.send(new DatagramPacket(new byte[]{0x0c}, 1, InetAddress.getByName("127.0.0.1"),
                    IConstants.AP_MODE_UDP_PORT));
        }
        waitFor(() -> "12".equals(app.getDeviceUUID()), 2000);
        assertEquals(4, PreferencesHelper.getSharedPreferences(activity).getInt("fake_resolution_type", 0));
        // control mode sends the 8-byte packet by UDP
        view(R.id.view_control_button_on).performClick();
        waitFor(() -> drone.getLastUdpPacket() != null, 2000);
        assertEquals((byte) 0x66, drone.getLastUdpPacket()[0]);
        assertEquals((byte) 0x99, drone.getLastUdpPacket()[7]);
    }

    @Test
    public void streamFramingEndAndTimeout() throws Exception {
        // RealtimeStream as DeviceVideoFragment uses it in net mode 0, against a device socket
        List<String> events = new CopyOnWriteArrayList<>();
        List<byte[]> data = new CopyOnWriteArrayList<>();
        RealtimeStream stream = new RealtimeStream(0);
        stream.registerStreamListener(new OnRealTimeListener() {
            public void onVideo(int channel, int key, byte[] bytes, long pts, long dts) {
                events.add(main() + "video");
                data.add(bytes);
            }

            public void onAudio(int channel, int channels, byte[] bytes, long pts, long dts) {
                events.add(main() + "audio");
                data.add(bytes);
            }

            public void onStateChanged(int state) {
                events.add(main() + "state " + state);
            }

            public void onError(int code, String message) {
                events.add(main() + "error");
            }
        });
        byte[] jpeg = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9};
        byte[] pcm = {9, 8, 7, 6};
        try (ServerSocket server = new ServerSocket(2229, 1, InetAddress.getByName("127.0.0.1"))) {
            assertTrue(stream.create(2229, "127.0.0.1"));
            try (Socket device = server.accept()) {
                OutputStream out = device.getOutputStream();
                byte[] video = frame(1, jpeg);
                // split inside the length field and inside the payload
                out.write(video, 0, 3);
                out.flush();
                Thread.sleep(50);
                out.write(video, 3, 5);
                out.flush();
                Thread.sleep(50);
                out.write(video, 8, video.length - 8);
                out.write(frame(2, pcm));
                out.flush();
                waitFor(() -> events.size() == 3, 2000);
            }
            // the device ended the stream; the app opens it again, with its timeout, and nothing comes
            waitFor(() -> events.size() == 4, 2000);
            assertFalse(stream.isReceiving());
            assertTrue(stream.create(2229, "127.0.0.1"));
            stream.setSoTimeout(300);
            try (Socket device = server.accept()) {
                waitFor(() -> events.size() == 6, 2000);
            }
        }
        assertEquals(Arrays.asList("main state 1", "main video", "main audio", "main state 5",
                "main state 1", "main error"), events);
        assertArrayEquals(jpeg, data.get(0));
        assertArrayEquals(pcm, data.get(1));
        assertFalse(stream.isReceiving());
        stream.release();
    }

    @Test
    public void commandsWhileDisconnected() throws Exception {
        launch(VIDEO, true);
        drone.stop();
        waitFor(() -> !ClientManager.getClient().isConnected(), 2000);
        // a command gets a failure code, on the main thread
        String[] result = {null};
        ClientManager.getClient().tryToTakePhoto(code -> result[0] = main() + code);
        waitFor(() -> result[0] != null, 1000);
        assertTrue(result[0].startsWith("main "));
        assertNotEquals("main 1", result[0]);
        // control mode's packets are dropped by FlyCommandUtils before any send
        ShadowLog.clear();
        view(R.id.view_control_button_on).performClick();
        idle(200);
        assertFalse(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.startsWith("SEND")));
        // a record tap says there is no device
        HorizontalListView top = view(R.id.bar_device_top_list_view);
        top.performItemClick(top.getChildAt(1), 1, 1);
        assertEquals(activity.getString(R.string.connect_device_tip), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void clientCallbacksOnMainThreadResponseBeforeAnswer() throws Exception {
        drone.start(true);
        DeviceClient client = ClientManager.getClient();
        List<String> events = new CopyOnWriteArrayList<>();
        OnNotifyListener listener = info -> events.add(main() + info.getTopic());
        client.registerNotifyListener(listener);
        client.connect("127.0.0.1", IConstants.CTP_TCP_PORT, code -> events.add(main() + "connect " + code));
        waitFor(() -> events.size() == 2, 2000);
        // DeviceVideoFragment marks the open as sent in the response and acts on the answer
        client.tryToOpenRTStream(1, 0, 640, 480, 30, code -> events.add(main() + "sent " + code));
        waitFor(() -> events.size() == 4, 2000);
        client.unregisterNotifyListener(listener);
        client.disconnect();
        assertEquals(Arrays.asList("main connect 1", "main SD_STATUS", "main sent 1", "main OPEN_RT_STREAM"), events);
    }

    private boolean has(String text) {
        return drone.getCommands().stream().anyMatch(c -> c.contains(text));
    }

    private long opens() {
        return drone.getCommands().stream().filter(c -> c.contains("\"OPEN_RT_STREAM\"")).count();
    }

    private static String main() {
        return Looper.getMainLooper().isCurrentThread() ? "main " : "other ";
    }

    // the record item's timer text in the top bar
    private static String timerText(HorizontalListView top) {
        return ((TextView) top.getChildAt(1).findViewById(R.id.device_video_time_tv)).getText().toString();
    }

    private static byte[] frame(int type, byte[] payload) {
        return ByteBuffer.allocate(5 + payload.length).put((byte) type).putInt(payload.length).put(payload).array();
    }
}
