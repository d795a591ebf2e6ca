/*
 * Drives the app under Robolectric against the `drone` from AppTestBase to check photos and
 * recordings saved on the phone, the media library intent and list, and VideoCapture, VideoRecord
 * and VideoModel used directly on a bare fragment. Screen tests start through startVideo or
 * startBl, tap top-bar positions and poll with waitFor. Saved files are found by file-name prefix
 * among the paths ShadowMediaScannerConnection recorded. Events keeps listener callbacks in order,
 * so a test can compare the whole sequence at once.
 */
package com.mitabex.skydrone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.mitabex.skydrone.activity.BrowseFileActivity;
import com.mitabex.skydrone.base.BaseFragment;
import com.mitabex.skydrone.base.MainApplication;
import com.mitabex.skydrone.interfaces.OnRecordStateListener;
import com.mitabex.skydrone.interfaces.OnVideoCaptureListener;
import com.mitabex.skydrone.libs.HorizontalListView;
import com.mitabex.skydrone.libs.MjpegView;
import com.mitabex.skydrone.libs.VideoCapture;
import com.mitabex.skydrone.libs.VideoRecord;
import com.mitabex.skydrone.models.VideoModel;
import com.mitabex.skydrone.tools.BufChangeHex;
import com.mitabex.skydrone.tools.IConstants;
import com.mitabex.skydrone.utils.AppUtils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

/** Photos and recordings on the phone, the media library, and the rules under them. */
public class VideoTest extends AppTestBase {

    // top bar positions (R.array.device_top_list)
    private static final int PHOTO = 0;
    private static final int RECORD = 1;
    private static final int MEDIA_LIBRARY = 6;

    // H.264-like NAL units (Annex B)
    private static final byte[] KEY = concat(
            new byte[]{0, 0, 0, 1, 0x67, 0x42, 0, 0x1f, (byte) 0xe9},
            new byte[]{0, 0, 0, 1, 0x68, (byte) 0xce, 0x3c, (byte) 0x80},
            new byte[]{0, 0, 0, 1, 0x65, (byte) 0x88, (byte) 0x84, 0x21});
    /**
     * A frame that is not a key frame; the H.264 tests send it before KEY and expect it to be
     * ignored there.
     */
    private static final byte[] SLICE = {0, 0, 0, 1, 0x41, (byte) 0x9a, 0x12, 0x34};

    /**
     * Runs before each test; a stale lastClickTime from an earlier test could be later than the
     * restarted looper clock, so the first tap of a test would count as a repeat and be dropped.
     */
    @Before
    public void resetDebounce() {
        // the debounce's last tap outlives a test, the looper's clock starts again
        ReflectionHelpers.setStaticField(BufChangeHex.class, "lastClickTime", 0L);
    }

    /**
     * The same two-tap recording flow as the video screen test, on the BL screen, which startBl
     * sets up to record on the phone.
     */
    @Test
    public void blRecordingOnPhoneLeavesMp4AndShowsTimer() throws Exception {
        startBl();
        recordOneSecond();
    }

    @Test
    public void videoScreenRecordingOnPhoneLeavesMp4AndShowsTimer() throws Exception {
        startVideo();
        recordOneSecond();
    }

    @Test
    public void videoScreenFirstPhotoOnPhoneMakesRecordFolder() throws Exception {
        startVideo();
        // a fresh install has no record folder
        assertTrue(emptyRecordFolder().delete());
        tap(PHOTO);
        // The photo has to create the folder again before a JPG_ path can be scanned.
        waitFor(() -> scanned("JPG_") != null, 3000);
        assertEquals("1280x720", size(scanned("JPG_")));
    }

    @Test
    public void deviceRecordRequestAfterPauseKeepsRecording() throws Exception {
        // Sends Robolectric's android.util.Log output to the console for this test.
        org.robolectric.shadows.ShadowLog.stream = System.out;
        startVideo();
        // a pause without a stop (a permission dialog), then the stream opens again
        controller.pause();
        // The drone logging CLOSE_RT_STREAM shows that the pause alone closed the stream.
        waitFor(() -> drone.getCommands().stream().anyMatch(c -> c.contains("\"CLOSE_RT_STREAM\"")), 2000);
        controller.resume();
        int frames = drone.getRtFrameCount();
        // At least two new frames after resume, so the stream is flowing again and not just one
        // buffered frame.
        waitFor(() -> drone.getRtFrameCount() > frames + 1, 3000);
        // the device's record button starts one phone recording, which goes on
        drone.sendNotify("APP_VIDEO_CTRL");
        // "00:0[1-9]" matches a timer between 1 and 9 seconds, so the recording is running.
        waitFor(() -> timer().matches("00:0[1-9]"), 3000);
        idle(500);
        // No REC_ file is scanned because the recording has not been closed, so it is still going.
        assertEquals(null, scanned("REC_"));
        assertTrue(timer().length() > 0);
    }

    @Test
    public void blSplitScreenTurnTurnsBothPictures() throws Exception {
        startBl();
        // Split screen comes first, so the turn has to reach both views.
        view(R.id.down_menu_btn_splitscreen).performClick();
        view(R.id.down_menu_btn_turn_screen).performClick();
        assertTrue(((MjpegView) view(R.id.device_video_view)).getTurnBitmap());
        assertTrue(((MjpegView) view(R.id.device_video_view2)).getTurnBitmap());
    }

    @Test
    public void blScreenAfterVideoScreenWithCardTakesOnPhone() throws Exception {
        // the video screen heard the drone's card; the BL screen has no link to it
        launch(IConstants.FRAGMENT_VIDEO_TAG_DEVICE, true);
        // Only this video-screen launch learns about the card, and MainApplication keeps that flag
        // after the activity is gone.
        waitFor(() -> MainApplication.getInstance().isSdcardExist(), 2000);
        // Tears down the first activity and drone before the BL screen launches.
        controller.pause().stop().destroy();
        drone.stop();
        startBl();
        tap(PHOTO);
        waitFor(() -> scanned("JPG_") != null, 3000);
        // Moves the looper clock past the 1 s debounce, so the first record tap after the photo
        // tap is not dropped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        recordOneSecond();
    }

    @Test
    public void blPhotoOnPhoneHasFakeResolutionSize() throws Exception {
        startBl();
        tap(PHOTO);
        // BL frames are 640x360; id 0x09 (type 3) makes the photo 1280x720
        waitFor(() -> scanned("JPG_") != null, 3000);
        assertEquals("1280x720", size(scanned("JPG_")));
    }

    @Test
    public void h264PhotoHasFakeResolutionSize() throws Exception {
        host();
        Events events = new Events();
        VideoCapture capture = new VideoCapture(new Handler(Looper.getMainLooper()));
        capture.setOnCaptureListener(events);
        // With these settings the photo is expected to come out at 640x480.
        capture.setTurnVideo(true);
        capture.setPhotoInterpolation(1);
        // only a key frame makes the photo
        capture.capture(SLICE);
        capture.capture(KEY);
        // Both callbacks come only after KEY; SLICE alone gives none.
        waitFor(() -> events.size() == 2, 3000);
        assertEquals(Arrays.asList("completed", "finished"), events);
        assertTrue(new File(capture.getCurrentFilePath()).getName().startsWith("JPG_"));
        assertEquals("640x480", size(capture.getCurrentFilePath()));
    }

    @Test
    public void h264RecordingMuxesWrittenFrames() {
        BaseFragment host = host();
        // Type 1 selects the H.264 path, as closeCompletesWithoutStop notes.
        MainApplication.getInstance().getDeviceDesc().setVideoType(1);
        VideoRecord record = record(host, new Events());
        // 320 bytes of 7, so the audio is easy to spot in the file.
        byte[] pcm = new byte[320];
        Arrays.fill(pcm, (byte) 7);
        // channels as the realtime stream gives them: 1 video, 2 audio
        assertTrue(record.write(1, SLICE));
        assertTrue(record.write(1, KEY));
        assertTrue(record.write(1, SLICE));
        assertTrue(record.write(2, pcm));
        record.close();
        // the slice before the first key frame is dropped; audio has its track
        assertArrayEquals(concat(KEY, SLICE, pcm), read(scanned("REC_")));
    }

    @Test
    public void mediaLibraryListsNewestFirst() throws Exception {
        startBl();
        File dir = emptyRecordFolder();
        // notes.txt is not a photo or recording and is expected to be left out of the list.
        String[] names = {"JPG_20240101_100000.jpg", "REC_20240102_100000.mp4", "notes.txt"};
        for (int i = 0; i < names.length; i++) {
            File file = new File(dir, names[i]);
            assertTrue(file.createNewFile());
            // Times rise by 1 s in array order, so the REC_ file is newer than the JPG_ file and
            // must be listed first.
            file.setLastModified(1_700_000_000_000L + i * 1000);
        }
        tap(MEDIA_LIBRARY);
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        // A one-slot array lets the lambda keep the intent it found, because a lambda cannot
        // assign a local variable.
        waitFor(() -> (started[0] = shadowOf(activity).getNextStartedActivityForResult()) != null, 2000);
        Intent intent = started[0].intent;
        assertEquals(BrowseFileActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("front_view", intent.getStringExtra("key_dir_type"));
        assertEquals(2001, started[0].requestCode);

        Activity browse = Robolectric.buildActivity(BrowseFileActivity.class, intent).setup().get();
        // The browser puts its ListView as the first child of the content view.
        ListView list = (ListView) ((ViewGroup) browse.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(names[1], list.getAdapter().getItem(0));
        assertEquals(names[0], list.getAdapter().getItem(1));
    }

    @Test
    public void leavingWhileRecordingEndsTheVideoThreads() throws Exception {
        startVideo();
        tap(RECORD);
        MjpegView video = view(R.id.device_video_view);
        // The threads are taken before leaving, so they can still be joined after the view lets go
        // of them.
        Thread frames = ReflectionHelpers.getField(video, "mVideoThread");
        Thread audio = ReflectionHelpers.getField(video, "mAudioThread");
        // A non-null timer on the frame thread means recording has started there.
        waitFor(() -> ReflectionHelpers.getField(frames, "timer") != null, 3000);
        // leaving ends the stream and the recording, then the surface goes
        controller.pause().stop();
        video.surfaceDestroyed(shadowOf(video).getFakeSurfaceHolder());
        // join only waits up to 2 s; the next assert proves the threads really ended.
        frames.join(2000);
        audio.join(2000);
        assertFalse(frames.isAlive() || audio.isAlive());
        // Ending the recording must also clear the frame thread's timer.
        assertNull(ReflectionHelpers.getField(frames, "timer"));
    }

    @Test
    public void yuvOfKnownPixels() {
        VideoModel model = new VideoModel(host());
        // 4x2: a blue 2x2 block, then a white one
        int b = 0xFF0000FF;
        int w = 0xFFFFFFFF;
        Bitmap bitmap = Bitmap.createBitmap(new int[]{b, b, w, w, b, b, w, w}, 4, 2, Bitmap.Config.ARGB_8888);
        // 4x2 pixels in 4:2:0 need 8 Y bytes and one U,V pair for each 2x2 block (2 blocks), 12
        // bytes in all.
        byte[] nv12 = new byte[12];
        byte[] i420 = new byte[12];
        model.encodeYUV420SP(nv12, i420, model.bitmap2argb(bitmap), 4, 2);
        // BT.601: blue Y 41 U 240 V 110, white Y 235 U V 128
        byte[] y = bytes(41, 41, 235, 235, 41, 41, 235, 235);
        // NV12 interleaves chroma per block: U,V of the blue block (240,110), then the white block
        // (128,128).
        assertArrayEquals(concat(y, bytes(240, 110, 128, 128)), nv12);
        // I420 stores all U bytes, then all V bytes: 240,128 and then 110,128.
        assertArrayEquals(concat(y, bytes(240, 128, 110, 128)), i420);
    }

    @Test
    public void durationFromFreeSpace() {
        BaseFragment host = host();
        MainApplication.getInstance().getDeviceDesc().setVideoType(1);
        // no limit before a recording
        assertEquals(-1, new VideoRecord().getDuration());
        // 30 minutes at most
        assertEquals(30, durationWith(host, 4096));
        // 4/5 of 600 MiB at 30 MiB a minute
        assertEquals(16, durationWith(host, 600));
    }

    @Test
    public void closeCompletesWithoutStop() {
        BaseFragment host = host();
        // JPEG stream: the VideoModel records
        Events events = new Events();
        VideoModel model = new VideoModel(host);
        VideoRecord record = new VideoRecord();
        record.setVideoModel(model);
        record.setMp4Record(new MjpegView(host.getActivity()), true, 3, host);
        record.prepare(events);
        assertTrue(model.isRecording());
        record.close();
        assertFalse(model.isRecording());
        // prepared, then completion with the scanned path, and no "stop", although stop was never
        // called.
        assertEquals(Arrays.asList("prepared", "completion " + scanned("REC_")), events);
        // H.264 stream: the MP4 is finished
        events.clear();
        // Clears the scanned paths, so scanned("REC_") finds the second recording and not the
        // first.
        ShadowMediaScannerConnection.reset();
        MainApplication.getInstance().getDeviceDesc().setVideoType(1);
        record(host, events).close();
        assertEquals(Arrays.asList("prepared", "completion " + scanned("REC_")), events);
    }

    private void startVideo() throws Exception {
        launch(IConstants.FRAGMENT_VIDEO_TAG_DEVICE, false);
        MjpegView video = view(R.id.device_video_view);
        // the TCP stream (1280x720 JPEG) is drawn
        waitFor(() -> video.getContrastCompressWidth() == 1280, 5000);
    }

    private File emptyRecordFolder() {
        // Only direct children are deleted.
        File dir = new File(AppUtils.getAppStoragePath(activity, "record", true));
        for (File old : dir.listFiles()) {
            old.delete();
        }
        return dir;
    }

    private void startBl() throws Exception {
        // the drone has a card: the BL screen has no command link to hear it, and records on the phone
        launch(IConstants.FRAGMENT_BL_TAG_DEVICE, true);
        MjpegView video = view(R.id.device_video_view);
        waitFor(() -> video.getVisibility() == View.VISIBLE
                && MainApplication.getInstance().getFakeResolutionNumber() == 0x09, 5000);
    }

    /** Two record taps: the timer shows, the file is scanned and not empty. */
    private void recordOneSecond() throws Exception {
        tap(RECORD);
        waitFor(() -> timer().length() > 0, 3000);
        assertTrue(timer().matches("00:0[1-9]"));
        // the 1 s debounce counts the looper's clock
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        tap(RECORD);
        waitFor(() -> scanned("REC_") != null, 2000);
        assertTrue(read(scanned("REC_")).length > 0);
    }

    /**
     * Text of the time view inside the RECORD item of the top bar; the tests read a non-empty
     * value as "recording".
     */
    private String timer() {
        HorizontalListView list = view(R.id.bar_device_top_list_view);
        return ((TextView) list.getChildAt(RECORD).findViewById(R.id.device_video_time_tv)).getText().toString();
    }

    private void tap(int position) {
        HorizontalListView list = view(R.id.bar_device_top_list_view);
        // Position is passed as the id too, as the list's own click handling would.
        list.performItemClick(list.getChildAt(position), position, position);
    }

    /**
     * The first scanned path whose file name starts with prefix, in scan order, or null if there
     * is none.
     */
    private static String scanned(String prefix) {
        for (String path : ShadowMediaScannerConnection.getSavedPaths()) {
            if (new File(path).getName().startsWith(prefix)) {
                return path;
            }
        }
        return null;
    }

    /** A fragment in a plain activity, for the parts used without a screen. */
    private static BaseFragment host() {
        // A plain Activity, so no app screen or drone link starts.
        Activity host = Robolectric.setupActivity(Activity.class);
        BaseFragment fragment = new BaseFragment();
        // commitNow attaches the fragment at once, so getActivity works as soon as this returns.
        host.getFragmentManager().beginTransaction().add(fragment, "host").commitNow();
        return fragment;
    }

    /** A prepared recording, joined as DeviceVideoFragment joins it. */
    private static VideoRecord record(BaseFragment fragment, Events events) {
        VideoRecord record = new VideoRecord();
        record.setVideoModel(new VideoModel(fragment));
        // Mirrors the screen's wiring with 0 as the third argument, unlike the 3 in
        // closeCompletesWithoutStop.
        record.setMp4Record(new MjpegView(fragment.getActivity()), true, 0, fragment);
        record.prepare(events);
        return record;
    }

    private static int durationWith(BaseFragment host, int freeMiB) {
        // 256 blocks of 4096 bytes (Robolectric's ShadowStatFs block size) make one MiB; the count
        // is registered as total, free and available.
        int blocks = freeMiB * 256;
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), blocks, blocks, blocks);
        VideoRecord record = record(host, new Events());
        // The duration is read after close, once prepare has worked it out from free space.
        record.close();
        return record.getDuration();
    }

    private static String size(String path) {
        byte[] jpeg = read(path);
        Bitmap photo = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        return photo.getWidth() + "x" + photo.getHeight();
    }

    private static byte[] read(String path) {
        try {
            // Wraps read errors as AssertionError, so read fits inside asserts and waitFor lambdas
            // without a throws clause.
            return Files.readAllBytes(new File(path).toPath());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static byte[] bytes(int... values) {
        byte[] out = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            // Values above 127 wrap into negative bytes, e.g. 240 becomes -16, matching what the
            // encoder writes.
            out[i] = (byte) values[i];
        }
        return out;
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }

    /** What the recording and capture listeners were told, in order. */
    private static class Events extends ArrayList<String> implements OnRecordStateListener, OnVideoCaptureListener {
        public void onPrepared() {
            add("prepared");
        }

        public void onCompletion(String filePath) {
            add("completion " + filePath);
        }

        public void onError(String message) {
            add("error " + message);
        }

        public void onStop() {
            add("stop");
        }

        public void onCompleted() {
            add("completed");
        }

        public void onFailed() {
            add("failed");
        }

        public void onFinished() {
            add("finished");
        }
    }
}
