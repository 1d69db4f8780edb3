package com.nearme.game.sdk.common.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;

import java.util.Iterator;
import java.util.List;

public class AppUtil {
    
    public static String getCurrentProcessName(Context context) {
        Iterator<RunningAppProcessInfo> infos = getRunningProcessIterator(context);
        if (infos == null) {
            return null;
        }
        while (infos.hasNext()) {
            RunningAppProcessInfo info = infos.next();
            if (info != null && info.pid == android.os.Process.myPid()) {
                return info.processName;
            }
        }
        return null;
    }
    
    public static void exitGameProcess(Activity activity) {
        try {
            int gamePid = 0;
            Iterator<RunningAppProcessInfo> Iterator = getRunningProcessIterator(activity);
            String packageName = activity.getPackageName();
            if (Iterator != null) {
                while (Iterator.hasNext()) {
                    RunningAppProcessInfo info = Iterator.next();
                    if (info.processName.equals(packageName)) {
                        gamePid = info.pid;
                        break;
                    }
                }
            }
            if (!activity.isFinishing()) {
                activity.finish();
            }
            if (gamePid != 0) {
                android.os.Process.killProcess(gamePid);
            }
            System.exit(0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    public static void exitSdkPluginProcess(Context context) {
        try {
            int gamePid = 0;
            Iterator<RunningAppProcessInfo> Iterator = getRunningProcessIterator(context);
            String packageName = context.getPackageName();
            if (Iterator != null) {
                while (Iterator.hasNext()) {
                    RunningAppProcessInfo info = Iterator.next();
                    if (info.processName.equals(packageName + ":gcsdk")) {
                        gamePid = info.pid;
                        break;
                    }
                }
            }
            if (0 != gamePid) {
                android.os.Process.killProcess(gamePid);
            }
        } catch (Exception e) {

        }
    }

    private static Iterator<RunningAppProcessInfo> getRunningProcessIterator(Context context) {
        Iterator<RunningAppProcessInfo> iterator = null;
        ActivityManager mActivityManager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        List<RunningAppProcessInfo> infos = mActivityManager.getRunningAppProcesses();
        if (infos != null && !infos.isEmpty()) {
            iterator = infos.iterator();
        }
        return iterator;
    }

}
