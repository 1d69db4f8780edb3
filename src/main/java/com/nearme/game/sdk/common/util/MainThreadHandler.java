package com.nearme.game.sdk.common.util;

import android.os.Handler;
import android.os.Looper;

/**
 * 在主线程处理消息的Handler
 */
public class MainThreadHandler extends Handler {

    /**
     * Bound to the main looper whatever thread builds it, so handleMessage always runs on the main
     * thread.
     */
    public MainThreadHandler() {
        super(Looper.getMainLooper());
    }
}
