package com.nearme.game.sdk.common.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;

import java.util.Iterator;
import java.util.List;

public class AppUtil {

    /**
     * Returns null when the process list is empty or unavailable, or when no entry matches this
     * pid.
     */
    public static String getCurrentProcessName(Context ctx) {
        String name = null;
        Iterator<RunningAppProcessInfo> i = getProcessIterator(ctx);
        if (i == null)
            return name;

        int pid = android.os.Process.myPid();
        while (i.hasNext()) {
            RunningAppProcessInfo info = i.next();
            if (info.pid == pid) {
                name = info.processName;
                break;
            }
        }

        return name;
    }

    // 关闭应用主进程
    public static void exitGameProcess(Activity ctx) {
        try {
            Iterator<RunningAppProcessInfo> i = getProcessIterator(ctx);
            int pid = 0;
            if (i != null) {
                String packageName = ctx.getPackageName();
                while (i.hasNext()) {
                    RunningAppProcessInfo pi = i.next();
                    // The main process is the one whose name equals the package name, so a process
                    // named "pkg:gcsdk" is not matched here.
                    if (pi.processName.equals(packageName)) {
                        pid = pi.pid;
                        break;
                    }
                }
            }
            // The activity is finished before the kill. killProcess is skipped when no main
            // process was found, but System.exit still ends the calling process. All exceptions
            // are swallowed.
            if (!ctx.isFinishing())
                ctx.finish();
            if (pid != 0) {
                android.os.Process.killProcess(pid);
            }
            System.exit(0);
        } catch (Exception e) {
        }
    }

    //  关闭sdk插件进程
    public static void exitSdkPluginProcess(Context ctx) {
        try {
            Iterator<RunningAppProcessInfo> i = getProcessIterator(ctx);
            int pid = 0;
            if (i != null) {
                String packageName = ctx.getPackageName();
                // The plugin runs in the ":gcsdk" process of the same package. Only that process
                // is killed, and the caller keeps running.
                String pluginPackage = packageName + ":gcsdk";
                while (i.hasNext()) {
                    RunningAppProcessInfo pi = i.next();
                    if (pi.processName.equals(pluginPackage)) {
                        pid = pi.pid;
                        break;
                    }
                }
            }
            if (pid != 0) {
                android.os.Process.killProcess(pid);
            }
        } catch (Exception e) {
        }
    }

    private static Iterator<RunningAppProcessInfo> getProcessIterator(Context ctx) {
        ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        List<RunningAppProcessInfo> runningApps = am.getRunningAppProcesses();
        Iterator<RunningAppProcessInfo> i = null;
        // An empty or null list yields null rather than an empty iterator, so callers must check
        // for null.
        if (runningApps != null && !runningApps.isEmpty()) {
            i = runningApps.iterator();
        }

        return i;
    }
}
