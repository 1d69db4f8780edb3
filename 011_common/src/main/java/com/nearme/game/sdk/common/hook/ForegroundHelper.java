package com.nearme.game.sdk.common.hook;

import android.app.ActivityManager;
import android.content.Context;

import com.nearme.game.sdk.common.util.ProcessUtil;

import java.util.List;

public class ForegroundHelper {
    
	/**
	 * Counts started activities, falling back to a process importance check until the first start
	 * is seen.
	 */
	public static final boolean HELPER_SWITCH = true;
	
	private static boolean incrementCalled = false;
	/**
	 * Raised in onActivityStarted and lowered in onActivityStopped. It never goes below zero, so
	 * an unmatched stop cannot make it negative.
	 */
	private static int foregroundActivitiesCount = 0;
	
	public static void increment(){
		incrementCalled = true;
		foregroundActivitiesCount++;
	}
	
	public static void decrement(){
		if(foregroundActivitiesCount > 0){
			foregroundActivitiesCount--;
		}
	}
	
	public static boolean isGameForeGround(Context mContext){
		// Before any start callback arrives, the counter means nothing, so the process list is
		// asked instead.
		if(!incrementCalled){
			return isGameForeGroundByProcess(mContext);
		}else{
			return foregroundActivitiesCount > 0;
		}
	}
	
	private static boolean isGameForeGroundByProcess(Context mContext) {
		boolean isInforeGround = false;
		try{
			ActivityManager am = (ActivityManager) mContext.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
			List<ActivityManager.RunningAppProcessInfo> l = am.getRunningAppProcesses();
			if (null != l) {
				for (ActivityManager.RunningAppProcessInfo ra : l) {
					// Matching uses contains, so a process whose name includes the current process
					// name also counts. A foreground service counts as foreground too.
					if (ra.processName.contains(ProcessUtil.getCurrentProcessName(mContext))
							&& (ra.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND || ra.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND_SERVICE)) {
						isInforeGround = true;
						break;
					}
				}
			}
		}catch(Exception e){}
		
		return isInforeGround;
	}
	
}
