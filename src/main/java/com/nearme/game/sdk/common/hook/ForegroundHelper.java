/*
 * Decides whether the app is in the foreground. The method uses a static count of started
 * activities, which HookUtil's lifecycle callbacks raise on start and lower on stop. Until the
 * first increment has happened, the count means nothing, so the answer comes from the importance
 * of the app's running processes in ActivityManager.
 */
package com.nearme.game.sdk.common.hook;

import android.app.ActivityManager;
import android.content.Context;

import com.nearme.game.sdk.common.util.ProcessUtil;

import java.util.List;

public class ForegroundHelper {
    
	public static final boolean HELPER_SWITCH = true;
	
	/**
	 * Set once and never cleared, so after the first activity start the process query is never
	 * used again.
	 */
	private static boolean incrementCalled = false;
	private static int foregroundActivitiesCount = 0;
	
	public static void increment(){
		incrementCalled = true;
		foregroundActivitiesCount++;
	}
	
	public static void decrement(){
		// Floors the count at zero, so a stop without a matching start cannot make it negative.
		if(foregroundActivitiesCount > 0){
			foregroundActivitiesCount--;
		}
	}
	
	public static boolean isGameForeGround(Context context){
		if(!incrementCalled){
			return isGameForeGroundByProcess(context);
		}else{
			return foregroundActivitiesCount > 0;
		}
	}
	
	private static boolean isGameForeGroundByProcess(Context context) {
		boolean isForeground = false;
		try{
			ActivityManager am = (ActivityManager) context.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
			List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
			if (null != processes) {
				for (ActivityManager.RunningAppProcessInfo processInfo : processes) {
					// Matches on substring, so a process whose name contains the current name,
					// such as "pkg:remote" for "pkg", also counts. Foreground-service importance
					// is treated the same as foreground.
					if (processInfo.processName.contains(ProcessUtil.getCurrentProcessName(context))
							&& (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND || processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND_SERVICE)) {
						isForeground = true;
						break;
					}
				}
			}
		}catch(Exception e){}
		
		// Any exception, such as a null service, leaves this false.
		return isForeground;
	}
	
}
