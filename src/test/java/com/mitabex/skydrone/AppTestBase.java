/*
 * Base for Robolectric app tests. launch points the app at the local drone, grants storage, marks
 * external storage mounted, starts the drone and builds MainActivity on the requested screen. It
 * then fires the surface callbacks and waits for the command link. waitFor and idle advance the
 * paused main looper alongside wall-clock sleeps, so handler posts and network threads progress
 * together. tearDown closes the activity before stopping the drone, even if closing throws.
 */
package com.mitabex.skydrone;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Fragment;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.mitabex.skydrone.activity.MainActivity;
import com.mitabex.skydrone.drone.FakeDrone;
import com.mitabex.skydrone.tools.ClientManager;
import com.mitabex.skydrone.tools.IConstants;
import com.mitabex.skydrone.tools.PreferencesHelper;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSurfaceView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * The host's part: the stand-in drone on 127.0.0.1, MainActivity with the chosen screen, the
 * video surfaces Android would create, and a main looper that runs in step with real time.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTestBase {

    /**
     * JUnit builds a new test instance per test, so each test gets its own drone.
     */
    protected final FakeDrone drone = new FakeDrone();
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    /** Starts the drone (with or without a card) and the screen, and waits for the link. */
    protected MainActivity launch(String screen, boolean sdOnline) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PreferencesHelper.getSharedPreferences(app).edit()
                .putString(IConstants.KEY_CONNECT_IP, "127.0.0.1").commit();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // storage mounted, 4 GB free on the phone
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Robolectric's StatFs block size is 4096, so 2^20 blocks give 4 GiB total, free and
        // available.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 20, 1 << 20);
        drone.start(sdOnline);
        controller = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra(IConstants.KEY_FRAGMENT_TAG, screen)).setup();
        activity = controller.get();
        // Robolectric does not create surfaces by itself, so the surface callbacks run only
        // through this call.
        createSurfaces(activity.getWindow().getDecorView());
        // the BL screen has no command link
        waitFor(() -> IConstants.FRAGMENT_BL_TAG_DEVICE.equals(screen) || ClientManager.getClient().isConnected(), 3000);
        return activity;
    }

    protected <T extends Fragment> T fragment(String tag) {
        // Unchecked cast: a tag holding another fragment type fails with ClassCastException at the
        // caller's assignment, and an unknown tag gives null.
        return (T) activity.getFragmentManager().findFragmentByTag(tag);
    }

    protected <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    /** Runs the main looper in step with real time until the condition holds. */
    protected void waitFor(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            // Checked only while the condition is false, so a condition that already holds returns
            // even after the deadline.
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle(10);
        }
    }

    protected void idle(long ms) throws InterruptedException {
        Thread.sleep(ms);
        // Sleeping first lets network threads work in real time; idleFor then runs main-looper
        // tasks due within the same span, keeping both clocks roughly aligned.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static void createSurfaces(View view) {
        if (view instanceof SurfaceView) {
            ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) view).getFakeSurfaceHolder();
            for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
                callback.surfaceCreated(holder);
                // Reports a 1280x720 surface with format 0 to each registered callback.
                callback.surfaceChanged(holder, 0, 1280, 720);
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                createSurfaces(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    @After
    public void tearDown() {
        try {
            if (controller != null) {
                controller.pause().stop().destroy();
            }
        } finally {
            drone.stop();
        }
    }
}
