/*
 * Puts ProxyInstrumentationImp in place of the app's Instrumentation and tracks activity
 * lifecycle. init runs three steps in order. It swaps the process-wide
 * ActivityThread.mInstrumentation through reflection on hidden members, then swaps the given
 * Activity's own mInstrumentation if the context is an Activity, and then registers Application
 * callbacks. Those callbacks forward resume and pause events to the caller and drive
 * ForegroundHelper's start and stop count. Each reflection step logs and swallows its own
 * exceptions, so a failure in one step does not stop the later ones.
 */
package com.nearme.game.sdk.common.hook;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.nearme.game.sdk.common.config.Constants;
import com.nearme.game.sdk.common.util.HookApplicationUtil;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public final class HookUtil {

	private static final String TAG = Constants.LOG_TAG;
	
	/**
	 * Only resume and pause are forwarded. Start and stop go to ForegroundHelper instead.
	 */
	public interface ActivityLifecycleCallback {
		public void onActivityResumed(Activity activity);
		public void onActivityPaused(Activity activity);
	}
	
	/**
	 * The context supplies the application, and for an Activity context it also provides the
	 * instance whose field is replaced. The callback may be null.
	 */
	public static void init(Context context, ActivityLifecycleCallback lifecycleCallback) {
		Log.d(TAG, "HookUtil::init start." + android.os.Process.myPid());

		resetActivityThreadInstrumentation(context);
		resetActivityInstrumentation(context);
		registerActivityLifecycleCallbacks(context, lifecycleCallback);
		
		Log.d(TAG, "HookUtil::init end.");
	}
	
	@SuppressWarnings("unchecked")
	private static void resetActivityThreadInstrumentation(Context context) {
		try {
			Class<?> cActivityThread = Class.forName("android.app.ActivityThread");
			Method mCurrentActivityThread = cActivityThread.getDeclaredMethod("currentActivityThread");
			mCurrentActivityThread.setAccessible(true);
			// currentActivityThread is static, so it is invoked with a null receiver.
			Object oCurrentActivityThread = mCurrentActivityThread.invoke(null);
			
			Field fInstrumentation = cActivityThread.getDeclaredField("mInstrumentation");
			fInstrumentation.setAccessible(true);
			Object oInstrumentation = fInstrumentation.get(oCurrentActivityThread);
			
            // The existing instance is wrapped rather than discarded, so the proxy can delegate
            // newActivity and callActivityOnNewIntent to it.
            Instrumentation proxyInstrumentation = new ProxyInstrumentationImp(context, (Instrumentation) oInstrumentation); 
            fInstrumentation.set(oCurrentActivityThread, proxyInstrumentation); 
		}catch(Exception e) {
			Log.d(TAG, "HookUtil::init failed ex = " + e.getMessage());

			e.printStackTrace();
		}
	}
	
	@SuppressWarnings("unchecked")
	private static void resetActivityInstrumentation(Context context) {
		try {
			// Only an Activity carries its own mInstrumentation field. For any other context this
			// step does nothing.
			if(context instanceof Activity) {
				Class<?> cActivity = Class.forName("android.app.Activity");
				Field fInstrumentation = cActivity.getDeclaredField("mInstrumentation");
				fInstrumentation.setAccessible(true);
				Object oInstrumentation = fInstrumentation.get(context);
				
	            // The Activity keeps its own reference, separate from the thread's field, so the
	            // thread-level swap alone does not replace it.
	            Instrumentation proxyInstrumentation = new ProxyInstrumentationImp(context, (Instrumentation) oInstrumentation); 
	            fInstrumentation.set(context, proxyInstrumentation); 
			}
		}catch(Exception e) {
			Log.d(TAG, "HookUtil::init failed ex = " + e.getMessage());

			e.printStackTrace();
		}
	}
	
	private static void registerActivityLifecycleCallbacks(Context context,
				final ActivityLifecycleCallback lifecycleCallback) {
		// A null context skips registration entirely, so no foreground counting or forwarding
		// takes place.
		if (context != null) {
			Application application = null;
			Context appContext = context.getApplicationContext();
			if (appContext != null) {
				// Assumes that the application context is the Application. A null application
				// context falls back to HookApplicationUtil.
				application = (Application)appContext;
			} else {
				application = HookApplicationUtil.getCurApplication();
			}
			
			application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {

				@Override
				public void onActivitySaveInstanceState(Activity activity,
						Bundle outState) {}

				@Override
				public void onActivityResumed(Activity activity) {
					// Forwarding is skipped when no callback was passed, but the start and stop
					// counting below still runs.
					if (lifecycleCallback != null) {
						lifecycleCallback.onActivityResumed(activity);
					}
				}

				@Override
				public void onActivityPaused(Activity activity) {
					if (lifecycleCallback != null) {
						lifecycleCallback.onActivityPaused(activity);
					}
				}

				@Override
				public void onActivityStopped(Activity activity) {
					// Paired with the increment in onActivityStarted; ForegroundHelper keeps the
					// count from going below zero.
					ForegroundHelper.decrement();
				}

				@Override
				public void onActivityStarted(Activity activity) {
					ForegroundHelper.increment();
				}

				@Override
				public void onActivityDestroyed(Activity activity) {}

				@Override
				public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
				
			});
		}
	}
}
