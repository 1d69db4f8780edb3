package com.nearme.game.sdk.common.util;

import android.app.Application;

/**
 * 在拿不到Context时，通过ActivityThread取得当前进程的Application
 */
public class HookApplicationUtil {

    /**
     * ActivityThread.currentApplication is a hidden API reached through reflection. Any failure
     * yields null.
     */
    public static Application getCurApplication() {
        try {
            Class<?> cActivityThread = Class.forName("android.app.ActivityThread");
            return (Application) cActivityThread.getDeclaredMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
