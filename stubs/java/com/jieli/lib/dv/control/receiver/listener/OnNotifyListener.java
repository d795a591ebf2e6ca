package com.jieli.lib.dv.control.receiver.listener;

import com.jieli.lib.dv.control.json.bean.NotifyInfo;

/**
 * Stand-in for the JieLi DV SDK's OnNotifyListener (the chip maker's SDK, which no registry
 * serves); our own code, written from its callers.
 * Gets every line the device sends on the command connection. Runs on the main thread.
 */
public interface OnNotifyListener {
    void onNotify(NotifyInfo data);
}
