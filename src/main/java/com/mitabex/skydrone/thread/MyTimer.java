/*
 * Counts recording seconds on a worker thread. setTimer seeds the count, and start sets the
 * running flag before the thread runs. Each loop then sleeps one second, increments the count and
 * posts the total to the handler. stopTimer clears the volatile flag and interrupts the sleep.
 */
package com.mitabex.skydrone.thread;

import android.os.Handler;
import android.os.Message;

/**
 * 录像计时：once a second posts MSG_UPDATE_RECORDING_UI (0xABC3) with the elapsed seconds.
 */
public class MyTimer extends Thread {

    private static final int MSG_UPDATE_RECORDING_UI = 0xABC3;

    private final Handler mHandler;
    private volatile boolean isRunning = false;
    private int mSeconds;

    public MyTimer(Handler handler) {
        mHandler = handler;
    }

    public void setTimer(int startSeconds) {
        mSeconds = startSeconds;
    }

    @Override
    public synchronized void start() {
        isRunning = true;
        super.start();
    }

    @Override
    public void run() {
        while (isRunning) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                break;
            }
            // Rechecked so that a stop during the sleep posts no extra tick; after setTimer(5),
            // the first message carries 6.
            if (isRunning) {
                mSeconds++;
                Message.obtain(mHandler, MSG_UPDATE_RECORDING_UI, mSeconds).sendToTarget();
            }
        }
    }

    public boolean isTimerRunning() {
        return isRunning;
    }

    public void stopTimer() {
        isRunning = false;
        interrupt();
    }
}
