package com.nearme.game.sdk.common.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;

import java.util.Iterator;
import java.util.List;

public class AppUtil {

	/**
	 * 获取当前进程名
	 * @param context
	 * @return 进程名
	 */
	public static String getCurrentProcessName(Context context) {
		Iterator<ActivityManager.RunningAppProcessInfo> iterator = getRunningProcessIterator(context);
		if (iterator == null) {
			return null;
		} else {
			while(iterator.hasNext()) {
				ActivityManager.RunningAppProcessInfo appProcess =
						(ActivityManager.RunningAppProcessInfo) (iterator.next());
				if (appProcess != null) {
					int pid = appProcess.pid;
					if (pid == android.os.Process.myPid()) {
						return appProcess.processName;
					}
				}
			}

			return null;
		}
	}

	public static void exitGameProcess(Activity activity) {
		try {
			Context context = activity;
			Iterator<ActivityManager.RunningAppProcessInfo> iterator = getRunningProcessIterator(context);
			int processId = 0;
			String packageName = context.getPackageName();
			if (iterator != null) {
				while(iterator.hasNext()) {
					ActivityManager.RunningAppProcessInfo appProcess = iterator.next();
					if (appProcess.processName.equals(packageName)) {
						processId = appProcess.pid;
						break;
					}
				}
			}

			if ( activity != null && !activity.isFinishing()) {
				activity.finish();
			}
			if (processId != 0) {
				android.os.Process.killProcess(processId);
			}

            System.exit(0);
		} catch (Exception e) {
		}
	}

	public static void exitSdkPluginProcess(Context context) {
		try {
			Iterator<ActivityManager.RunningAppProcessInfo> iterator = getRunningProcessIterator(context);
			int processId = 0;
			String packageName = context.getPackageName();
			if (iterator != null) {
				while(iterator.hasNext()) {
					ActivityManager.RunningAppProcessInfo appProcess = iterator.next();
					if (appProcess.processName.equals(packageName + ":gcsdk")) {
						processId = appProcess.pid;
						break;
					}
				}
			}

			if (processId != 0) {
				android.os.Process.killProcess(processId);
			}
		} catch (Exception e) {
		}
	}

	private static Iterator<ActivityManager.RunningAppProcessInfo> getRunningProcessIterator(Context context) {
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = activityManager.getRunningAppProcesses();
		Iterator<ActivityManager.RunningAppProcessInfo> iterator = null;
		if (runningAppProcesses != null && !runningAppProcesses.isEmpty()) {
			iterator = runningAppProcesses.iterator();
		}
		return iterator;
	}

}
