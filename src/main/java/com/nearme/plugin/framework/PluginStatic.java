/*
 * Keeps process-wide static state for loaded plugins: the plugin activities currently registered,
 * a cache of parsed PackageInfo per APK path, and DexClassLoaders keyed both by package name plus
 * version code and by package name alone. A class loader is built only when the APK's MD5 equals
 * the MD5 PluginLoader saved at install time. When a loader for another version of the same
 * package exists, the LayoutInflater constructor cache is emptied first so views are not built
 * from the old loader's classes. The most recently returned loader is also published in
 * sClassloader.
 */
package com.nearme.plugin.framework;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.text.TextUtils;
import android.view.LayoutInflater;

import com.nearme.plugin.framework.activity.IPluginActivity;

import dalvik.system.DexClassLoader;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public abstract class PluginStatic {

    private static final String TAG = "PluginStatic";

    public static final int USER_HOST_RESOURCES = 1;

    public static final int NOT_USE_HOST_RESOURCES = -1;

    public static final String PARAM_START_PLUGIN_INTERNAL_ACTIVITIE = "PARAM_START_PLUGIN_INTERNAL_ACTIVITIE";

    public static final String PARAM_PLUGIN_NAME = "PLUGIN_NAME";

    public static final String PARAM_LOG_ENABLE = "LOG_ENABLE";

    public static final String PARAM_LOG_TAG = "LOG_TAG";

    public static final String PARAM_LAUNCH_COMPONENT = "LAUNCH_COMPONENT";

    public static final String PARAM_COMM_ACT_NAME = "PARAM_COMM_ACT_NAME";

    public static final String PARAM_USE_HOST_RESOURCES = "USE_HOST_RESOURCES";

    public static final String PARAM_CLEAR_TOP = "CLEAR_TOP";

    public static final String ACTIVITY_RESULT_CODE = "ACTIVITY_RESULT_CODE";

    public static final String ACTIVITY_RESULT_CONTENT = "ACTIVITY_RESULT_CONTENT";

    /**
     * Set on every getOrCreateClassLoaderByPath call, including to null when the MD5 check fails.
     */
    public static ClassLoader sClassloader = null;

    /**
     * Each loader is stored twice, under packageName plus versionCode and under packageName alone;
     * the name-only key is what reveals that another version was loaded before.
     */
    private static final HashMap<String, DexClassLoader> sClassLoaderMap = new HashMap<String, DexClassLoader>();

    public static final ConcurrentHashMap<String, PackageInfo> sPackageInfoMap = new ConcurrentHashMap<String, PackageInfo>();


    /**
     * getActivitys returns this list itself, so callers see later add and remove calls.
     */
    private static ArrayList<IPluginActivity> sInstances = new ArrayList<IPluginActivity>();

    public static List<IPluginActivity> getActivitys() {
        return sInstances;
    }

    public static void add(IPluginActivity activity) {
        PluginStatic.sInstances.add(activity);
    }

    public static void remove(IPluginActivity activity) {
        PluginStatic.sInstances.remove(activity);
    }

    public static PackageInfo getOrCreatePkgInfo(Context context, String apkFilePath) {
        // Cached by APK path for the life of the process; a parse failure throws instead of
        // caching null.
        PackageInfo packageInfo = sPackageInfoMap.get(apkFilePath);
        if (null == packageInfo) {
            packageInfo = ApkFileParser.getPackageInfo(context, apkFilePath, 1);
            if (packageInfo == null) {
                throw new RuntimeException("Get Package Info Failed!");
            }
            sPackageInfoMap.put(apkFilePath, packageInfo);
        }
        return packageInfo;
    }

    public static ClassLoader getOrCreateClassLoaderByPath(Context context,
                                                           PackageInfo packageInfo,
                                                           String apkFilePath) throws Exception {
        if (null == packageInfo) {
            packageInfo = getOrCreatePkgInfo(context, apkFilePath);
        }

        // Example: package p with versionCode 5 gives the key "p5".
        String pluginId = packageInfo.packageName + packageInfo.versionCode;

        DexClassLoader dexClassLoader = sClassLoaderMap.get(pluginId);
        if (dexClassLoader == null) {
            // Without a matching MD5 no loader is created, and both sClassloader and the return
            // value end up null.
            if (isMd5Matched(context, apkFilePath)) {
                DexClassLoader preClassLoader = sClassLoaderMap.get(packageInfo.packageName);
                if (preClassLoader != null) {
                    //版本不一致，清理之前的下成员变量
                    clearLayoutInflateCache();
                    // Only the name-only key is removed; the older version's versioned entry stays
                    // in the map.
                    sClassLoaderMap.remove(packageInfo.packageName);
                }

                String cache = PathUtils.getOptimizedDexPath(context);
                String libDir = PathUtils.getLibPath(context);
                // Optimized dex goes to the folder PluginLoader empties after each install, native
                // code is looked up in its lib folder, and the host's loader is the parent.
                dexClassLoader = new DexClassLoader(apkFilePath, cache, libDir,
                        context.getClassLoader());
                sClassLoaderMap.put(pluginId, dexClassLoader);
                sClassLoaderMap.put(packageInfo.packageName, dexClassLoader);
            }
        }

        sClassloader = dexClassLoader;
        return sClassloader;
    }

    /**
     * 清空LayoutInflater中缓存的View构造器, 避免沿用旧ClassLoader加载的类.
     */
    private static boolean clearLayoutInflateCache() {
        Field field = null;
        try {
            // Reflects into LayoutInflater's static constructor cache; any failure, such as a
            // missing field or an unexpected type, is logged and false is returned.
            field = LayoutInflater.class.getDeclaredField("sConstructorMap");
            field.setAccessible(true);
            HashMap<String, Constructor<?>> map =
                    (HashMap<String, Constructor<?>>)field.get(null);
            map.clear();

            return true;
        } catch (Exception e) {
            LogUtils.error(TAG, LogUtils.getExceptionInfo(e));
        }
        return false;
    }

    private static boolean isMd5Matched(Context context, String apkPath) {
        // The stored MD5 is read for PathUtils.gamePluginName, not for the APK's own package, and
        // compared with the digest of the file at apkPath; an empty path or an empty digest yields
        // false.
        String versionMd5 =
        PluginFrameworkVersionSpUtils.getInstance(context).getCurInstalledVersionMd5(PathUtils.gamePluginName);
        String md5 = "";
        if (!TextUtils.isEmpty(apkPath)) {
            md5 = MD5Util.generateMD5(apkPath);
        }
        if (!TextUtils.isEmpty(md5) && md5.equals(versionMd5)) {
            return true;
        } else {
            return false;
        }
    }
}
