package com.mitabex.skydrone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.mitabex.skydrone.fragment.DeviceVideoFragment;
import com.mitabex.skydrone.libs.MyScaleView;
import com.mitabex.skydrone.tools.IConstants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.SensorEventBuilder;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Flight controls on both screens: the BL screen sends the packet by UDP, the video screen
 * as FLYING_CTRL. Every packet read is checked whole: 0x66, bytes 1..5, XOR of 1..5, 0x99.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class FlightTest extends AppTestBase {

    // top bar positions (device_top_list)
    private static final int TAB_POWER = 2;
    private static final int TAB_GRAVITY = 3;
    private static final int TAB_TRACK = 4;
    private static final int TAB_FIXED_HEIGHT = 5;
    // flag bits (the light is set at start)
    private static final int TAKE_OFF = 1;
    private static final int FLIP = 0x08;
    private static final int FIXED_HEIGHT = 0x10;
    private static final int LIGHT = 0x20;

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][]{
                {IConstants.FRAGMENT_BL_TAG_DEVICE}, {IConstants.FRAGMENT_VIDEO_TAG_DEVICE}});
    }

    private final String screen;

    public FlightTest(String screen) {
        this.screen = screen;
    }

    @Before
    public void controlMode() throws Exception {
        // a static of the video screen, left over from the last test
        DeviceVideoFragment.currPower = 4;
        launch(screen, true);
        view(R.id.view_control_button_on).performClick();
        // the BL link waits for the first frame; the free throttle rests at 0
        waitFor(() -> packet() != null, 5000);
        expect(128, 128, 0, 128, LIGHT);
    }

    @Test
    public void leftStickSendsThrottleAndYaw() throws Exception {
        // up-right past the reach, at 0.8 up and 0.6 right of it
        drag(view(R.id.view_control_device_left_rocker), 300, -400);
        expect(128, 128, 128 + 101, 128 + 76, LIGHT);
    }

    @Test
    public void takeOffRaisesItsBitForOneSecond() throws Exception {
        View takeOff = view(R.id.view_control_device_take_off);
        assertEquals(View.INVISIBLE, takeOff.getVisibility());
        // fixed height shows the take off button, holds the throttle at the centre
        tab(TAB_FIXED_HEIGHT);
        assertEquals(View.VISIBLE, takeOff.getVisibility());
        expect(128, 128, 128, 128, LIGHT | FIXED_HEIGHT);
        takeOff.performClick();
        expect(128, 128, 128, 128, LIGHT | FIXED_HEIGHT | TAKE_OFF);
        assertTrue(takeOff.isSelected());
        later(900);
        assertTrue(takeOff.isSelected());
        expect(128, 128, 128, 128, LIGHT | FIXED_HEIGHT);
        assertFalse(takeOff.isSelected());
    }

    @Test
    public void trimStepMovesByte1() throws Exception {
        view(R.id.view_control_device_horizontal_right).performClick();
        assertEquals(13, ((MyScaleView) view(R.id.view_control_device_horizontal_center_bar)).getCurrentValue());
        // 1 step, x2 at power 30%
        expect(130, 128, 0, 128, LIGHT);
    }

    @Test
    public void powerTabWidensTheReach() throws Exception {
        View right = view(R.id.view_control_device_right_rocker);
        // 30%, 60%, 100%, back to 30%
        int[] reach = {45, 60, 127};
        for (int i = 0; i < 3; i++) {
            drag(right, 500, 0);
            expect(128 + reach[i], 128, 0, 128, LIGHT);
            touch(right, MotionEvent.ACTION_UP, 0, 0);
            tab(TAB_POWER);
            idle(350);
        }
        // two quick taps (a double tap's time apart): 60%, then 100%
        tab(TAB_POWER);
        idle(100);
        tab(TAB_POWER);
        drag(right, 500, 0);
        expect(128 + 127, 128, 0, 128, LIGHT);
    }

    @Test
    public void powerIconMatchesTheSticksAfterARestart() throws Exception {
        // 60%, then the screen is made again
        tab(TAB_POWER);
        controller.recreate();
        activity = controller.get();
        view(R.id.view_control_button_on).performClick();
        // laid out
        idle(50);
        ImageView power = (ImageView) ((ViewGroup) view(R.id.bar_device_top_list_view)).getChildAt(TAB_POWER);
        int icon = Arrays.asList(R.mipmap.icon_power_30, R.mipmap.icon_power_60, R.mipmap.icon_power_100)
                .indexOf(shadowOf(power.getDrawable()).getCreatedFromResId());
        drag(view(R.id.view_control_device_right_rocker), 500, 0);
        expect(128 + new int[]{45, 60, 127}[icon], 128, 0, 128, LIGHT);
    }

    @Test
    public void drawnTrackSendsItsLegsAndEndsCentred() throws Exception {
        // the animation runs on the looper's clock, not within one idle
        ShadowChoreographer.setPaused(true);
        tab(TAB_TRACK);
        ViewGroup pad = view(R.id.view_control_right_draw);
        View track = view(R.id.view_control_device_track_view);
        assertEquals(View.VISIBLE, pad.getVisibility());
        // 40 px right, then 40 px up: 3 points, 2 legs
        touch(track, MotionEvent.ACTION_DOWN, 20, 100);
        touch(track, MotionEvent.ACTION_MOVE, 60, 100);
        touch(track, MotionEvent.ACTION_MOVE, 60, 60);
        touch(track, MotionEvent.ACTION_UP, 60, 60);
        assertEquals(2, pad.getChildCount());
        List<String> seen = new ArrayList<>();
        seen.add("128,128");
        long end = System.currentTimeMillis() + 3000;
        while (System.currentTimeMillis() < end && (pad.getChildCount() > 1 || seen.size() < 4)) {
            idle(10);
            int[] p = packet();
            String bytes = p[1] + "," + p[2];
            if (!seen.get(seen.size() - 1).equals(bytes)) {
                seen.add(bytes);
            }
        }
        // full reach at 30% is 45; the icon is gone at the end
        assertEquals("[128,128, 173,128, 128,173, 128,128]", seen.toString());
        assertEquals(1, pad.getChildCount());
    }

    @Test
    public void tiltMovesTheRightStick() throws Exception {
        SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        ShadowSensorManager shadow = shadowOf(sensors);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadow.addSensor(accelerometer);
        tab(TAB_GRAVITY);
        // full tilt to the right, half forward (landscape: device y to the left, x up)
        float g = SensorManager.GRAVITY_EARTH;
        shadow.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                .setValues(new float[]{-g / 4, g, g / 2}).build());
        expect(128 + 45, 128 + 22, 0, 128, LIGHT);
        // the touch is ignored meanwhile; gravity off centres the stick
        drag(view(R.id.view_control_device_right_rocker), 0, 500);
        idle(100);
        expect(128 + 45, 128 + 22, 0, 128, LIGHT);
        // tilted a while (longer than a double tap)
        idle(300);
        tab(TAB_GRAVITY);
        expect(128, 128, 0, 128, LIGHT);
    }

    @Test
    public void trimmedFullPushIsClamped() throws Exception {
        // 100%, taps longer than a double tap apart
        tab(TAB_POWER);
        idle(350);
        tab(TAB_POWER);
        for (int i = 0; i < 12; i++) {
            // roll trim right, pitch trim up (pitch down)
            view(R.id.view_control_device_horizontal_right).performClick();
            view(R.id.view_control_device_vertical_add).performClick();
        }
        expect(128 + 48, 128 - 48, 0, 128, LIGHT);
        View right = view(R.id.view_control_device_right_rocker);
        drag(right, 500, 0);
        expect(255, 128 - 48, 0, 128, LIGHT);
        touch(right, MotionEvent.ACTION_UP, 0, 0);
        drag(right, 0, 500);
        expect(128 + 48, 0, 0, 128, LIGHT);
    }

    @Test
    public void circleTurnFlipsOnce() throws Exception {
        View turn = view(R.id.view_control_device_turn360);
        View right = view(R.id.view_control_device_right_rocker);
        turn.performClick();
        assertTrue(turn.isSelected());
        // a push past 0.7 of the region to the left flips left: byte 1 at 1, the flip bit
        drag(right, -500, 0);
        expect(1, 128, 0, 128, LIGHT | FLIP);
        // the stick is ignored during the flip
        touch(right, MotionEvent.ACTION_UP, 0, 0);
        drag(right, 0, -500);
        idle(100);
        expect(1, 128, 0, 128, LIGHT | FLIP);
        // after 1 s centred and disarmed
        touch(right, MotionEvent.ACTION_UP, 0, 0);
        later(900);
        expect(128, 128, 0, 128, LIGHT);
        assertFalse(turn.isSelected());
        drag(right, -500, 0);
        expect(128 - 45, 128, 0, 128, LIGHT);
    }

    @Test
    public void eachAxisSpringsBack() throws Exception {
        View left = view(R.id.view_control_device_left_rocker);
        View right = view(R.id.view_control_device_right_rocker);
        // the free throttle stays where it is left, the yaw returns
        drag(left, 300, -400);
        touch(left, MotionEvent.ACTION_UP, 0, 0);
        expect(128, 128, 128 + 101, 128, LIGHT);
        // both axes of the right stick return
        drag(right, 400, -400);
        expect(128 + 31, 128 + 31, 128 + 101, 128, LIGHT);
        touch(right, MotionEvent.ACTION_UP, 0, 0);
        expect(128, 128, 128 + 101, 128, LIGHT);
        // a throttle with height hold returns too
        tab(TAB_FIXED_HEIGHT);
        drag(left, 0, -500);
        expect(128, 128, 255, 128, LIGHT | FIXED_HEIGHT);
        touch(left, MotionEvent.ACTION_UP, 0, 0);
        expect(128, 128, 128, 128, LIGHT | FIXED_HEIGHT);
    }

    // the last packet the device got, unsigned, or null
    private int[] packet() {
        if (!screen.equals(IConstants.FRAGMENT_BL_TAG_DEVICE)) {
            return drone.getLastFlyCommand();
        }
        byte[] udp = drone.getLastUdpPacket();
        if (udp == null) {
            return null;
        }
        int[] p = new int[8];
        for (int i = 0; i < 8; i++) {
            p[i] = udp[i] & 0xFF;
        }
        return p;
    }

    // waits up to 1.5 s for the device to get this packet
    private void expect(int roll, int pitch, int throttle, int yaw, int flags) throws Exception {
        int[] want = {0x66, roll, pitch, throttle, yaw, flags, roll ^ pitch ^ throttle ^ yaw ^ flags, 0x99};
        long end = System.currentTimeMillis() + 1500;
        while (!Arrays.equals(want, packet()) && System.currentTimeMillis() < end) {
            idle(10);
        }
        assertEquals(Arrays.toString(want), Arrays.toString(packet()));
    }

    // a finger down on the centre of the view, then moved (dx, dy) px (screen axes)
    private void drag(View v, float dx, float dy) {
        float x = v.getWidth() / 2f;
        float y = v.getHeight() / 2f;
        touch(v, MotionEvent.ACTION_DOWN, x, y);
        touch(v, MotionEvent.ACTION_MOVE, x + dx, y + dy);
    }

    private void touch(View v, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        v.dispatchTouchEvent(event);
        event.recycle();
    }

    // the main looper's clock moves on without waiting
    private void later(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    // a tap on the top bar's item
    private void tab(int position) throws Exception {
        ViewGroup list = view(R.id.bar_device_top_list_view);
        View item = list.getChildAt(position);
        float x = item.getLeft() + item.getWidth() / 2f;
        float y = item.getTop() + item.getHeight() / 2f;
        touch(list, MotionEvent.ACTION_DOWN, x, y);
        touch(list, MotionEvent.ACTION_UP, x, y);
        idle(20);
    }
}
