/*
 * Process helpers that find this app's running processes by name through ActivityManager and end
 * them. The game process is the one named exactly as the package, and the plugin process is the
 * package name plus ":gcsdk". Both lookups go through getRunningAppProcessInfos, which yields null
 * when the system list is null or empty. exitGameProcess finishes the given Activity, kills each
 * matching pid and then exits the calling process.
 */
package com.nearme.game.sdk.common.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;

import com.nearme.game.sdk.common.hook.ForegroundHelper;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AppUtil {

    private static final int PID_INVALID = 0;
    private static final String SDK_PLUGIN_PROCESS_NAME_POSTFIX = ":gcsdk";

    public static String getCurrentProcessName(Context pContext) {
        return ProcessUtil.getCurrentProcessName(pContext);
    }


    /**
     * Calls Process.getParentPid through reflection. Any failure, including the method being
     * absent, is printed, and the method then returns -1.
     */
    public static int getPPid(int pid) {
        int result = -1;

        Class<?> clz = android.os.Process.class;

        try {
            Method method = clz.getDeclaredMethod("getParentPid", new Class<?>[]{int.class});
            result = (int) method.invoke(null, new Object[]{pid});


        } catch (Throwable t) {
            t.printStackTrace();
        }

        return result;
    }

    public static void exitGameProcess(Context context) {
        try {

            List<Integer> pidList = getGameProcessId(context);

            if (context instanceof Activity) {
                Activity activity = (Activity) context;
                if (!activity.isFinishing()) {
                    activity.finish();
                }
            }

            // If the caller runs in the package-named process, its own pid is in this list, so
            // killProcess can end it before System.exit is reached. System.exit matters when the
            // caller is another process, such as the plugin one.
            for (int pid : pidList) {
                if (PID_INVALID != pid) {
                    android.os.Process.killProcess(pid);
                }
            }
            System.exit(0);
        } catch (Exception e) {
        }
    }

    /**
     * Collects every process whose name equals the package exactly, so ":gcsdk" and other suffixed
     * processes are excluded. The result is empty when no process list is available.
     */
    private static List<Integer> getGameProcessId(Context context) {
        List<Integer> list = new ArrayList<>();
        Iterator<ActivityManager.RunningAppProcessInfo> iterator = getRunningAppProcessInfos(context);
        if (null != iterator) {
            String packageName = context.getPackageName();
            while (iterator.hasNext()) {
                ActivityManager.RunningAppProcessInfo info = iterator.next();

                if (info.processName.equals(packageName)) {
                    list.add(info.pid);
                }
            }
        }
        return list;
    }

    public static void exitSdkPluginProcess(Context context) {
        try {
            int pid = getSdkPluginProcessId(context);
            if (PID_INVALID != pid) {
                android.os.Process.killProcess(pid);
            }
        } catch (Exception e) {
        }
    }

    /**
     * For package p, returns the pid of the first process named "p:gcsdk". It returns PID_INVALID
     * (0) when no such process runs or the list is unavailable, and callers treat 0 as nothing to
     * kill.
     */
    public static int getSdkPluginProcessId(Context context) {
        int sdkPluginPID = PID_INVALID;
        Iterator<ActivityManager.RunningAppProcessInfo> iterator = getRunningAppProcessInfos(context);
        if (null != iterator) {
            String packageName = context.getPackageName();

            while (iterator.hasNext()) {
                ActivityManager.RunningAppProcessInfo info = iterator.next();

                if (info.processName.equals(packageName + SDK_PLUGIN_PROCESS_NAME_POSTFIX)) {
                    sdkPluginPID = info.pid;
                    break;
                }
            }
        }

        return sdkPluginPID;
    }


    /**
     * Returns null rather than an empty iterator when the system gives no list or an empty one.
     * Callers must check for null, as both lookups here do.
     */
    private static Iterator<ActivityManager.RunningAppProcessInfo> getRunningAppProcessInfos(Context context) {
        Iterator<ActivityManager.RunningAppProcessInfo> iterator = null;

        ActivityManager am = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE));

        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (null != processes) {
            if (!processes.isEmpty()) {
                iterator = processes.iterator();
            }
        }
        return iterator;
    }


    public static boolean isGameForeground(Context context) {
        return ForegroundHelper.isGameForeGround(context);

    }


}
