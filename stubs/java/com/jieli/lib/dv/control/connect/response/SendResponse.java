package com.jieli.lib.dv.control.connect.response;

/**
 * Stand-in for the JieLi DV SDK's SendResponse (the chip maker's SDK, which no registry serves);
 * our own code, written from its callers.
 * Result of sending one command: 1 when the line was sent, another code (see Code) when not.
 * Runs on the main thread.
 */
public interface SendResponse {
    void onResponse(Integer code);
}
