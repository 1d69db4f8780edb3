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
	
	public interface ActivityLifecycleCallback {
		public void onActivityResumed(Activity arg0);
		public void onActivityPaused(Activity arg0);
	}
	
	/**
	 * The order of these steps matters. The ActivityThread instrumentation is replaced first so
	 * that activities created later receive the proxy. Lifecycle callbacks are registered last.
	 */
	public static void init(Context applicationContext, ActivityLifecycleCallback lifecycleCallback) {
		Log.d(TAG, "HookUtil::init start." + android.os.Process.myPid());

		resetActivityThreadInstrumentation(applicationContext);
		resetActivityInstrumentation(applicationContext);
		registerActivityLifecycleCallbacks(applicationContext, lifecycleCallback);
		
		Log.d(TAG, "HookUtil::init end.");
	}
	
	@SuppressWarnings("unchecked")
	private static void resetActivityThreadInstrumentation(Context applicationContext) {
		try {
			Class<?> cActivityThread = Class.forName("android.app.ActivityThread");
			Method mCurrentActivityThread = cActivityThread.getDeclaredMethod("currentActivityThread");
			mCurrentActivityThread.setAccessible(true);
			Object oCurrentActivityThread = mCurrentActivityThread.invoke(null);
			
			Field fInstrumentation = cActivityThread.getDeclaredField("mInstrumentation");
			fInstrumentation.setAccessible(true);
			Object oInstrumentation = fInstrumentation.get(oCurrentActivityThread);
			
            Instrumentation proxyInstrumentation = new ProxyInstrumentationImp(applicationContext, (Instrumentation) oInstrumentation); 
            fInstrumentation.set(oCurrentActivityThread, proxyInstrumentation); 
		}catch(Exception e) {
			Log.d(TAG, "HookUtil::init failed ex = " + e.getMessage());

			e.printStackTrace();
		}
	}
	
	@SuppressWarnings("unchecked")
	private static void resetActivityInstrumentation(Context applicationContext) {
		try {
			if(applicationContext instanceof Activity) {
				Class<?> cActivity = Class.forName("android.app.Activity");
				Field fInstrumentation = cActivity.getDeclaredField("mInstrumentation");
				fInstrumentation.setAccessible(true);
				Object oInstrumentation = fInstrumentation.get(applicationContext);
				
	            Instrumentation proxyInstrumentation = new ProxyInstrumentationImp(applicationContext, (Instrumentation) oInstrumentation); 
	            fInstrumentation.set(applicationContext, proxyInstrumentation); 
			}
		}catch(Exception e) {
			Log.d(TAG, "HookUtil::init failed ex = " + e.getMessage());

			e.printStackTrace();
		}
	}
	
	private static void registerActivityLifecycleCallbacks(Context applicationContext,
				final ActivityLifecycleCallback lifecycleCallback) {
		if (applicationContext != null) {
			Application application = null;
			Context context = applicationContext.getApplicationContext();
			if (context != null) {
				// Throws ClassCastException if the application context is not an Application.
				application = (Application)context;
			} else {
				application = HookApplicationUtil.getCurApplication();
			}
			
			application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {

				@Override
				public void onActivitySaveInstanceState(Activity arg0,
						Bundle arg1) {}

				@Override
				public void onActivityResumed(Activity arg0) {
					if (lifecycleCallback != null) {
						lifecycleCallback.onActivityResumed(arg0);
					}
				}

				@Override
				public void onActivityPaused(Activity arg0) {
					if (lifecycleCallback != null) {
						lifecycleCallback.onActivityPaused(arg0);
					}
				}

				@Override
				public void onActivityStopped(Activity arg0) {
					// Start and stop drive the foreground counter. Resume and pause are only
					// forwarded to the caller.
					ForegroundHelper.decrement();
				}

				@Override
				public void onActivityStarted(Activity arg0) {
					ForegroundHelper.increment();
				}

				@Override
				public void onActivityDestroyed(Activity arg0) {}

				@Override
				public void onActivityCreated(Activity arg0, Bundle arg1) {}
				
			});
		}
	}
}
