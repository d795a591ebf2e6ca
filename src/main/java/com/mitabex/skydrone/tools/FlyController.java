/*
 * Keeps the current stick values and flag bits and, while control mode is on, rebuilds and sends
 * the packet on the handler every 50 ms. Setters clamp stick values to 0..255. Pulse-style actions
 * raise a flag bit and clear it 1 s later on the same handler, so the bit rides in about twenty
 * packets. setController starts or stops the loop, and send routes the packet by the device type
 * given at construction.
 */
package com.mitabex.skydrone.tools;

import android.os.Handler;
import android.widget.ImageView;

import com.mitabex.skydrone.utils.Dbug;
import com.mitabex.skydrone.utils.FlyCommandUtils;
import com.mitabex.skydrone.utils.StreamClient;

/**
 * 飞控：holds the 8-byte flight packet and sends it every 50 ms while control mode is on.
 * Packet: [0] 0x66, [1] roll, [2] pitch, [3] throttle, [4] yaw, [5] flags, [6] XOR of 1..5, [7] 0x99.
 */
public class FlyController {

    private static final String tag = FlyController.class.getSimpleName();

    // byte 5 flag bits
    private static final int FLAG_TAKE_OFF = 1;
    private static final int FLAG_LAND = 1 << 1;
    private static final int FLAG_EMERGENCY_STOP = 1 << 2;
    private static final int FLAG_FLIP = 1 << 3;
    private static final int FLAG_FIXED_HEIGHT = 1 << 4;
    private static final int FLAG_LIGHT = 1 << 5;
    private static final int FLAG_GYRO = 1 << 7;

    private static final int SEND_INTERVAL = 50;
    private static final int PULSE_TIME = 1000;

    private final Handler mHandler;
    // 1: BL device (StreamClient), 2: JieLi device (FlyCommandUtils)
    private final int mType;

    /**
     * 128 is the centre value for each axis, so a fresh controller sends centred sticks.
     */
    private int mByte1 = 128;
    private int mByte2 = 128;
    private int mAccelerator = 128;
    private int mTurn = 128;
    private int mFlags = 0;

    private boolean mControlMode = false;
    private boolean mCircleTurn = false;
    private boolean mCircleTurnEnd = false;
    private boolean mGravitySensor = false;
    private boolean mFixedHeightMode = false;

    /**
     * Reposts itself after each send, so the loop runs until setController removes it. It runs on
     * the handler's thread, which is also where pulses clear their bits.
     */
    private final Runnable mSendRunnable = new Runnable() {
        @Override
        public void run() {
            send();
            mHandler.postDelayed(this, SEND_INTERVAL);
        }
    };

    public FlyController(Handler handler, int type) {
        mHandler = handler;
        mType = type;
    }

    public void setControlByte1(int value) {
        mByte1 = clamp(value);
    }

    public void setControlByte2(int value) {
        mByte2 = clamp(value);
    }

    public void setControlAccelerator(int value) {
        mAccelerator = clamp(value);
    }

    public void setControlTurn(int value) {
        mTurn = clamp(value);
    }

    /**
     * true starts the 50 ms send loop, false stops it.
     */
    public void setController(boolean isControl) {
        Dbug.i(tag, "setController " + isControl);
        mControlMode = isControl;
        // Removing first keeps a repeated true from starting a second loop that would double the
        // send rate.
        mHandler.removeCallbacks(mSendRunnable);
        if (isControl) {
            mHandler.post(mSendRunnable);
        }
    }

    public boolean isControlMode() {
        return mControlMode;
    }

    public void setFastFly(ImageView button) {
        pulse(FLAG_TAKE_OFF, button);
    }

    public void setFastDrop(ImageView button) {
        pulse(FLAG_LAND, button);
    }

    public void setEmergencyStop(ImageView button) {
        pulse(FLAG_EMERGENCY_STOP, button);
    }

    public void setGyroCorrection(ImageView button) {
        pulse(FLAG_GYRO, button);
    }

    /**
     * Arms or disarms the 360° turn; the button is selected while armed.
     */
    public void setCircleTurn(ImageView button) {
        // Only toggles the armed state; the flip bit itself is raised by setCircleTurnEnd.
        mCircleTurn = !mCircleTurn;
        button.setSelected(mCircleTurn);
    }

    public boolean isCircleTurn() {
        return mCircleTurn;
    }

    /**
     * The flip is under way: its bit is raised for 1 s, then bytes 1 and 2 return to 128.
     */
    public void setCircleTurnEnd() {
        mCircleTurnEnd = true;
        mFlags |= FLAG_FLIP;
        // Unlike pulse, this also disarms mCircleTurn and mCircleTurnEnd, so isCircleTurn reads
        // false once the second has passed.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mFlags &= ~FLAG_FLIP;
                mByte1 = 128;
                mByte2 = 128;
                mCircleTurn = false;
                mCircleTurnEnd = false;
            }
        }, PULSE_TIME);
    }

    public boolean isCircleTurnEnd() {
        return mCircleTurnEnd;
    }

    public void setGravitySensor(boolean isGravity) {
        mGravitySensor = isGravity;
    }

    public boolean isGravitySensor() {
        return mGravitySensor;
    }

    public void setFixedHeightMode(boolean isFixed) {
        mFixedHeightMode = isFixed;
        // Unlike pulses, the fixed-height and light bits stay set in every packet until they are
        // turned off.
        setFlag(FLAG_FIXED_HEIGHT, isFixed);
    }

    public boolean isFixedHeightMode() {
        return mFixedHeightMode;
    }

    public void setOpenLight(boolean isOpen) {
        setFlag(FLAG_LIGHT, isOpen);
    }

    // raises a flag bit for 1 s, the button selected meanwhile
    private void pulse(final int flag, final ImageView button) {
        mFlags |= flag;
        button.setSelected(true);
        // Two pulses of the same flag overlap: the first timer clears the bit and deselects the
        // button early for the second.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mFlags &= ~flag;
                button.setSelected(false);
            }
        }, PULSE_TIME);
    }

    private void setFlag(int flag, boolean on) {
        if (on) {
            mFlags |= flag;
        } else {
            mFlags &= ~flag;
        }
    }

    private static int clamp(int value) {
        // For example, 300 becomes 255 and -5 becomes 0, so every stick value fits one unsigned
        // byte.
        return Math.max(0, Math.min(255, value));
    }

    private void send() {
        int[] packet = new int[8];
        packet[0] = 0x66;
        packet[1] = mByte1;
        packet[2] = mByte2;
        packet[3] = mAccelerator;
        packet[4] = mTurn;
        packet[5] = mFlags;
        // Checksum over bytes 1..5 only; for centred sticks with no flags, 128^128^128^128^0 is 0.
        packet[6] = packet[1] ^ packet[2] ^ packet[3] ^ packet[4] ^ packet[5];
        packet[7] = 0x99;
        // Type 1 gets a signed byte array, where values above 127 such as 0x99 wrap negative but
        // keep their bit pattern; any other type gets the int array.
        if (mType == 1) {
            byte[] bytes = new byte[8];
            for (int i = 0; i < 8; i++) {
                bytes[i] = (byte) packet[i];
            }
            StreamClient.getInstance().sendCommand(bytes, 8);
        } else {
            FlyCommandUtils.tryToSendFlyCommand(packet);
        }
    }
}
