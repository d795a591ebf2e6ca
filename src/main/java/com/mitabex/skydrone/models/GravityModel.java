package com.mitabex.skydrone.models;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.mitabex.skydrone.base.BaseFragment;
import com.mitabex.skydrone.utils.Dbug;

/**
 * 重力感应：the accelerometer's tilt becomes onChange(x, y), each -100..100, full at about 30°.
 * The screen is landscape (device top to the left): tilting right gives +x, forward +y.
 */
public class GravityModel {

    private static final String tag = GravityModel.class.getSimpleName();

    // g * sin(30°): the reading at full tilt
    private static final float FULL_TILT = SensorManager.GRAVITY_EARTH / 2;

    public interface OnOperationListener {
        void onChange(int x, int y);
    }

    private final SensorManager mSensorManager;
    private OnOperationListener mOnOperationListener;

    private final SensorEventListener mSensorListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            if (mOnOperationListener == null) {
                return;
            }
            // device y points to the screen's left, device x to its top
            mOnOperationListener.onChange(toPercent(event.values[1]), toPercent(-event.values[0]));
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    public GravityModel(BaseFragment fragment) {
        mSensorManager = (SensorManager) fragment.getActivity().getSystemService(Context.SENSOR_SERVICE);
    }

    public void setOnOperationListener(OnOperationListener listener) {
        mOnOperationListener = listener;
    }

    public void registerSensorListener() {
        Dbug.i(tag, "registerSensorListener");
        Sensor sensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        mSensorManager.registerListener(mSensorListener, sensor, SensorManager.SENSOR_DELAY_GAME);
    }

    public void unRegisterListener() {
        mSensorManager.unregisterListener(mSensorListener);
    }

    private static int toPercent(float value) {
        int percent = (int) (value / FULL_TILT * 100);
        return Math.max(-100, Math.min(100, percent));
    }
}
