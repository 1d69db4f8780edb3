/*
 * Sends Android logcat output only while a static debug flag is set, and formats throwables as
 * stack-trace text. Every message goes out under the shared TAG, with the caller's tag prefixed as
 * "tag:content".
 */
package com.nearme.plugin.framework;

import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;

public class LogUtils {
	
	public static String TAG = "PluginDebug";
	public static boolean sDebug = true;
	
	public static void logInit(boolean debug, String tag) {
		sDebug = debug;
		if (!TextUtils.isEmpty(tag)) {
			TAG = tag;
		}
		// Runs after the flag is assigned, so the marker file on external storage can only switch
		// debugging on, never off.
		readDebugConfig();
	}

    private static void readDebugConfig() {
        try {
            String SDCardRootDir = Environment.getExternalStorageDirectory().getPath();
            File file = new File(SDCardRootDir + File.separator
                    + "super_key_debug");
            if (file.exists()) {
                sDebug = true;
            }
        } catch (Exception e) {

        }
    }
    
    public static void log(String tag, String content) {
    	log(tag, content, null);
    }
	
	public static void log(String tag, String content, Throwable tr) {
		if (sDebug)
			Log.d(TAG, tag + ":" + content, tr);
	}
	
	public static void error(String tag, String content) {
		error(tag, content, null);
	}
	
	public static void error(String tag, String content, Throwable tr) {
		if (sDebug)
			Log.e(TAG, tag + ":" + content, tr);
	}
	
    /**
     * Walks to the deepest cause and prints only that throwable's stack trace, so the frames of
     * outer wrappers are dropped.
     */
    public static String getExceptionInfo(Throwable e) {
		while (e.getCause() != null){
			e = e.getCause();
		}
		
        StringWriter writer = new StringWriter();
        PrintWriter printWriter = new PrintWriter(writer, true);
        e.printStackTrace(printWriter);
        return writer.getBuffer().toString();
    }
}
