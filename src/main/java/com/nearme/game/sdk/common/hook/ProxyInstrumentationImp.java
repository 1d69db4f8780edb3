/*
 * Instrumentation subclass installed by HookUtil. It keeps a static list of the app's own
 * activities, adding each on create and removing it on destroy, so finishGameActivities can finish
 * them all. newActivity and callActivityOnNewIntent first check whether the intent targets the
 * launcher activity, where they record the "key_launch_from_ogc" extra in a static flag, and then
 * delegate to the wrapped instance. The other lifecycle overrides call the base Instrumentation
 * implementation.
 */
package com.nearme.game.sdk.common.hook;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.nearme.plugin.framework.LogUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public final class ProxyInstrumentationImp extends Instrumentation {

	private static final String TAG = "ProxyInstrumentationImp";

	private Instrumentation origInstrumentation;
	/**
	 * Static and public, so it is shared by every proxy instance and by any caller.
	 */
	public static List<Activity> mActivities = new ArrayList<Activity>();

	private Context mApplication;
	private String mBaseActName;
	/**
	 * Static, so each new proxy overwrites it and all instances use the most recent context.
	 * Because it is weak, the reference does not keep that context alive.
	 */
	private static WeakReference<Context> mContext;
	/**
	 * Resolved lazily, once per instance, by obtainStartInfo.
	 */
	private ComponentName cnMain;
	private static boolean startFromOgc;

	public ProxyInstrumentationImp(Context context, Instrumentation actInst) {
		mContext = new WeakReference<Context>(context);
		origInstrumentation = actInst;
		mApplication = context.getApplicationContext();
		// Fills mBaseActName from the top running task, for use by isBaseActivity.
		recordBaseActivity(mApplication);
	}

	@Override
	public void callActivityOnCreate(Activity activity, Bundle icicle) {
		super.callActivityOnCreate(activity, icicle);
		// Only activities whose package equals the application package are tracked.
		if (isGameActivity(activity, mApplication)) {
			mActivities.add(activity);
		}
		
	}

	@Override
	public void callActivityOnStart(Activity activity) {
		super.callActivityOnStart(activity);
	}

	@Override
	public void callActivityOnResume(Activity activity) {
		super.callActivityOnResume(activity);
	}
	
	@Override
	public void callActivityOnPause(Activity activity) {
		super.callActivityOnPause(activity);
	}
	
	@Override
	public void callActivityOnStop(Activity activity) {
		super.callActivityOnStop(activity);
	}
	
	@Override
	public void callActivityOnDestroy(Activity activity) {
		super.callActivityOnDestroy(activity);
		// Has no effect for activities that were never added.
		mActivities.remove(activity);
	}

	private void recordBaseActivity(Context context) {
		mBaseActName = null;
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		if (am != null) {
			// Asks for only the top task; its baseActivity is the first activity of that task. A
			// null at any step leaves mBaseActName null.
			List<ActivityManager.RunningTaskInfo> taskInfos = am.getRunningTasks(1);
			if (taskInfos != null && taskInfos.size() > 0) {
				ActivityManager.RunningTaskInfo taskInfo = taskInfos.get(0);
				if (taskInfo != null) {
					ComponentName componentName = taskInfo.baseActivity;
					if (componentName != null) {
						mBaseActName = componentName.getClassName();
					}
				}
			}
		}
	}

	private boolean isGameActivity(Activity activity, Context application) {
		if (TextUtils.equals(activity.getPackageName(), application.getPackageName())) {
			return true;
		}

		return false;
	}

	private boolean isBaseActivity(Activity activity) {
		if (TextUtils.equals(activity.getComponentName().getClassName(), mBaseActName)) {
			return true;
		}
		return false;
	}

	private boolean needCallback(Activity activity, Context application) {
		if (isGameActivity(activity, application)) {
			return true;
		}

		return false;
	}
	
	public static void finishGameActivities(){
        try {
            // A copy is iterated, so removing from the list cannot throw
            // ConcurrentModificationException. Any exception here ends the process.
            for (Activity activity : new ArrayList<Activity>(mActivities)) {
                // Activities that are already finishing stay in the list; callActivityOnDestroy
                // removes them later.
                if (activity.isFinishing()) {
                    continue;
                }
                mActivities.remove(activity);
                Log.d(TAG, "ProxyInstrumentationImp::finishGameActivities, activity = " + activity.getLocalClassName());
                activity.finish();
            }   
        } catch (Exception e) {
           System.exit(0);
        }
	}

	@Override
	public Activity newActivity(ClassLoader cl, String className, Intent intent)
			throws InstantiationException, IllegalAccessException, ClassNotFoundException {
		LogUtils.log(TAG, "newActivity intent = " + intent);
		// If the weak reference has been cleared, the start check is skipped, but the activity is
		// still created.
		if (null != mContext.get()) {
			obtainStartInfo(mContext.get(), intent);
		}
		return origInstrumentation.newActivity(cl, className, intent);
	}
	
	@Override
	public void callActivityOnNewIntent(Activity activity, Intent intent) {
		LogUtils.log(TAG, "callActivityOnNewIntent intent = " + intent);
		// The activity itself serves as the context for resolving the launcher component.
		obtainStartInfo(activity, intent);
		origInstrumentation.callActivityOnNewIntent(activity, intent);
	}
	

	private void obtainStartInfo(Context context, Intent intent) {
		// A null result is not cached, so resolution is tried again on the next call.
		if (cnMain == null) {
			cnMain = getMainComponent(context);
			LogUtils.log(TAG, "obtainStartInfo cnMain = " + cnMain);
		}

		LogUtils.log(TAG, "obtainStartInfo intent.getComponent() = " + intent.getComponent());
		
		// Only intents whose explicit component equals the launcher component are inspected. An
		// intent with a null component never matches.
		if (cnMain != null && (cnMain.equals(intent.getComponent()))) {
			Bundle extras = null;
		
			try {
				extras = intent.getExtras();
				// The flag defaults to false when the extra is absent. If reading the extras
				// throws, the previous flag value is kept.
				setStartFromOgc(intent.getBooleanExtra("key_launch_from_ogc", false));
				LogUtils.log(TAG, "obtainStartInfo startFromOgc = " + startFromOgc);				
			} catch (Exception e) {
				LogUtils.log(TAG, "obtainStartInfo exception = " + e.getMessage());
			}

			// extras is the snapshot taken above. It is put back only when the intent now reports
			// no extras.
			if (extras != null) {
				if (intent.getExtras() == null || intent.getExtras().size() == 0) {
					intent.putExtras(extras);
				}
			}
		}
	}
	

	@TargetApi(Build.VERSION_CODES.CUPCAKE)
    private ComponentName getMainComponent(Context context) {
	    // Looks up the MAIN/LAUNCHER entry inside this package only.
	    Intent resolveIntent = new Intent(Intent.ACTION_MAIN);
	    
		resolveIntent.setPackage(context.getPackageName());
	    resolveIntent.addCategory(Intent.CATEGORY_LAUNCHER);
	    
		ResolveInfo resolveInfo = context.getPackageManager().resolveActivity(resolveIntent, PackageManager.MATCH_ALL);
		// Built from the package name and the resolved activity class; null when nothing resolves.
		return resolveInfo == null ? null : new ComponentName(context.getPackageName(), resolveInfo.activityInfo.name);
	}
	
	private static void setStartFromOgc(boolean value) {
		startFromOgc = value;
	}
	
	/**
	 * Reflects the most recent matching launch intent across all instances, because the flag is
	 * static.
	 */
	public static boolean isStartFromOgc() {
		return startFromOgc;
	}
}
