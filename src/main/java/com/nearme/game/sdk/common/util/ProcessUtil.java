package com.nearme.game.sdk.common.util;

import android.app.ActivityManager;
import android.content.Context;

import java.util.Iterator;
import java.util.List;

public class ProcessUtil {

	/**
	 * 获取当前进程名
	 * @param context
	 * @return 进程名
	 */
	public static String getCurrentProcessName(Context context) {
		// Returns null when the process list is null or empty, or when no entry has this process's
		// pid.
		Iterator<ActivityManager.RunningAppProcessInfo> iterator = getRunningProcessIterator(context);
		if (iterator == null) {
			return null;
		} else {
			while(iterator.hasNext()) {
				ActivityManager.RunningAppProcessInfo appProcess = iterator.next();
				// Skips null entries rather than failing on them.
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
