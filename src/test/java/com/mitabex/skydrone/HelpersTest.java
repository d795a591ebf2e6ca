/*
 * Exercises helpers the screens use: MyTimer posting counts to a main-looper handler, AppUtils
 * mapping stream levels to sizes and choosing the current camera's level, BitmapUtil.fakeBitmap
 * scaling frames by type, and the BL screen's photo tab asking for storage permission. The last
 * test drives the permission request and its result through Robolectric's ShadowActivity. The
 * launch, view, waitFor and idle calls come from AppTestBase.
 */
package com.mitabex.skydrone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.mitabex.skydrone.base.MainApplication;
import com.mitabex.skydrone.beans.DeviceSettingInfo;
import com.mitabex.skydrone.libs.HorizontalListView;
import com.mitabex.skydrone.thread.MyTimer;
import com.mitabex.skydrone.tools.IConstants;
import com.mitabex.skydrone.utils.AppUtils;
import com.mitabex.skydrone.utils.BitmapUtil;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The helpers the screens rest on: timer, stream levels, fake resolution, permission request. */
public class HelpersTest extends AppTestBase {

    private static final String WRITE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    @Test
    public void timerPostsElapsedSecondsOnceASecond() throws Exception {
        List<Integer> ticks = new ArrayList<>();
        // read as the fragments' handlers do: what 0xABC3, obj an Integer
        Handler handler = new Handler(Looper.getMainLooper(), msg -> {
            assertEquals(0xABC3, msg.what);
            // Returning add's result, which is true, marks each message as handled.
            return ticks.add((int) msg.obj);
        });
        MyTimer timer = new MyTimer(handler);
        // Counting starts from 5, so the first tick after one second carries 6 and the second
        // carries 7.
        timer.setTimer(5);
        long start = System.currentTimeMillis();
        timer.start();
        assertTrue(timer.isTimerRunning());
        waitFor(() -> ticks.size() >= 2, 5000);
        // Two ticks a second apart need about 2000 ms; 1900 leaves slack for clock granularity.
        assertTrue("not faster than a second", System.currentTimeMillis() - start >= 1900);
        assertEquals(Arrays.asList(6, 7), ticks);
        // stopping ends the thread
        timer.stopTimer();
        // The join is bounded, so a thread that does not end fails at the next assert instead of
        // hanging the run.
        timer.join(1000);
        assertFalse(timer.isAlive());
        assertFalse(timer.isTimerRunning());
    }

    @Test
    public void levelsMapToStreamSizesAndBack() {
        int[] levels = {IConstants.RTS_LEVEL_SD, IConstants.RTS_LEVEL_HD, IConstants.RTS_LEVEL_FHD};
        // Each row pairs with the level at the same index in levels.
        int[][] sizes = {{640, 480}, {1280, 720}, {1920, 1080}};
        for (int i = 0; i < levels.length; i++) {
            // open asks for the level's size; the answer's size gives the level back
            assertArrayEquals(sizes[i], AppUtils.getRtsResolution(levels[i]));
            assertEquals(levels[i], AppUtils.adjustRtsResolution(sizes[i][0], sizes[i][1]));
        }
        // the level opened is the current camera's (1 front, 2 rear)
        DeviceSettingInfo info = MainApplication.getInstance().getDeviceSettingInfo();
        info.setFrontLevel(IConstants.RTS_LEVEL_FHD);
        info.setRearLevel(IConstants.RTS_LEVEL_SD);
        // With both levels set to different values, the result shows which camera's level was
        // read.
        info.setCameraType(1);
        assertEquals(IConstants.RTS_LEVEL_FHD, AppUtils.getStreamResolutionLevel());
        info.setCameraType(2);
        assertEquals(IConstants.RTS_LEVEL_SD, AppUtils.getStreamResolutionLevel());
    }

    @Test
    public void fakeResolutionScalesThePicture() {
        Bitmap frame = Bitmap.createBitmap(640, 360, Bitmap.Config.ARGB_8888);
        // Each row is {type, expected width, expected height}; types 3 and 6 both give 1280x720.
        int[][] types = {{1, 640, 480}, {3, 1280, 720}, {6, 1280, 720}, {4, 1920, 1080}, {5, 2048, 1080}};
        for (int[] t : types) {
            Bitmap out = BitmapUtil.fakeBitmap(frame, t[0], false);
            assertEquals("type " + t[0], t[1] + "x" + t[2], out.getWidth() + "x" + out.getHeight());
        }
        // MjpegView draws the frame after saving the photo: false keeps it
        assertFalse(frame.isRecycled());
        // other types: the picture as it is
        assertSame(frame, BitmapUtil.fakeBitmap(frame, 0, false));
        // Type 2 is a gap between listed types and also gets the frame back unchanged.
        assertSame(frame, BitmapUtil.fakeBitmap(frame, 2, false));
        // true (VideoCapture) frees the source, but never the picture it returns
        BitmapUtil.fakeBitmap(frame, 4, true);
        // The frame is recycled from here on and is not passed to fakeBitmap again.
        assertTrue(frame.isRecycled());
        // A fresh source already at type 3's size of 1280x720.
        Bitmap decoded = Bitmap.createBitmap(new int[1280 * 720], 1280, 720, Bitmap.Config.ARGB_8888);
        assertFalse(BitmapUtil.fakeBitmap(decoded, 3, true).isRecycled());
    }

    @Test
    public void photoAsksForPermissionAndGoesOnOnceGranted() throws Exception {
        launch(IConstants.FRAGMENT_BL_TAG_DEVICE, false);
        View stream = view(R.id.device_video_view);
        waitFor(() -> stream.getVisibility() == View.VISIBLE, 5000);
        // The permission is denied before the first tap, so the tab must ask the system rather
        // than take the photo.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(WRITE);
        HorizontalListView tabs = view(R.id.bar_device_top_list_view);
        View photoOverlay = view(R.id.device_take_photo_bg_iv);
        ShadowActivity shadow = shadowOf(activity);

        // photo tab (position 0) without the permission: the system is asked
        tabs.performItemClick(tabs.getChildAt(0), 0, 0);
        // Robolectric records the permission request as an activity started for result; the
        // intent's extras name the permissions asked for.
        Intent ask = shadow.getNextStartedActivityForResult().intent;
        assertArrayEquals(new String[]{WRITE},
                ask.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES));
        // a second tap at once is debounced
        tabs.performItemClick(tabs.getChildAt(0), 0, 0);
        assertNull(shadow.getNextStartedActivityForResult());
        // denied, or the dialog dismissed (empty result): no photo
        shadow.receiveResult(ask, Activity.RESULT_OK, result(PackageManager.PERMISSION_DENIED));
        // A cancelled result with no data is delivered on the same request, after the denial.
        shadow.receiveResult(ask, Activity.RESULT_CANCELED, null);
        // Not equal to VISIBLE, so either INVISIBLE or GONE passes.
        assertNotEquals(View.VISIBLE, photoOverlay.getVisibility());

        // a tap 500 ms later counts; granted this time: the photo is taken
        idle(500);
        tabs.performItemClick(tabs.getChildAt(0), 0, 0);
        ask = shadow.getNextStartedActivityForResult().intent;
        // Granting in the shadow application first means any re-check of the permission inside the
        // result handler also sees it granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE);
        shadow.receiveResult(ask, Activity.RESULT_OK, result(PackageManager.PERMISSION_GRANTED));
        assertEquals(View.VISIBLE, photoOverlay.getVisibility());
    }

    /**
     * Builds the data the permission dialog returns: a names array and a results array with one
     * entry each, for WRITE at the same index.
     */
    private static Intent result(int grant) {
        return new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{WRITE})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{grant});
    }
}
