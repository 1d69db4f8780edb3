/*
 * Forwards each broadcast to a receiver class that is loaded from a plugin APK. onReceive calls
 * startPlugin, which reads the plugin file name and receiver class name from the intent extras. It
 * resolves the APK path, loads the class with the plugin's class loader, then creates and
 * initialises an instance. onReceive then passes the broadcast to that instance. A fresh instance
 * is built for every broadcast, and on any failure the broadcast is only logged and dropped.
 */
package com.nearme.plugin.framework.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.text.TextUtils;

import com.nearme.plugin.framework.LogUtils;
import com.nearme.plugin.framework.PathUtils;
import com.nearme.plugin.framework.PluginStatic;

import java.io.File;
import java.io.IOException;

/**
 * 此{@link BroadcastReceiver}用作插件中{@link BroadcastReceiver}的代理，由此{@link BroadcastReceiver}加载插件apk包中相应的{@link BroadcastReceiver}，并执行{@link BroadcastReceiver}的相应周期函数。
 *
 */
public class PluginProxyBroadcastReceiver extends BroadcastReceiver {

    private String TAG = "PluginProxyBroadcastReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (LogUtils.sDebug) {
            LogUtils.log(LogUtils.TAG, "PluginProxyBroadcastReceiver.onReceive intent = " + intent);
        }
        // Null when the extras are missing or invalid, the APK is absent, or loading throws, and
        // then nothing is forwarded.
        IPluginBroadcastReceiver receiver = startPlugin(context, intent);
        if (LogUtils.sDebug) {
            LogUtils.log(LogUtils.TAG, "PluginProxyBroadcastReceiver.onReceive receiver = " + receiver);
        }
        if (null != receiver) {
            receiver.pluginOnReceive(context, intent);
        }
    }

    /**
     * 按插件名到本地找到相应的apk文件，并将其{@link BroadcastReceiver}加载
     *
     * @param context
     * @param intent
     * @return 加载的插件中相应的{@link BroadcastReceiver}
     */
    private IPluginBroadcastReceiver startPlugin(Context context, Intent intent) {
        String pluginApk = intent.getStringExtra("PLUGIN_NAME");
        String launchReceiver = intent.getStringExtra("LAUNCH_COMPONENT");

        String pluginApkFilePath = null;
        // Only a name that is a single path element gets a path: "a.apk" passes, "sub/a.apk" fails
        // because getName gives "a.apk", and "." and ".." are rejected; otherwise the path stays
        // null.
        if (isPlainFileName(pluginApk)) {
            try {
                pluginApkFilePath = PathUtils.getPluginInstallPath(context, pluginApk);
            } catch (IOException e) {
                LogUtils.error(TAG, LogUtils.getExceptionInfo(e));
            }
        }
        String errInfo = null;
        IPluginBroadcastReceiver receiver = null;
        // A rejected name or an IOException during lookup leaves the path null and ends in "Param
        // error!".
        if (!TextUtils.isEmpty(pluginApk) && !TextUtils.isEmpty(pluginApkFilePath)) {
            File f = new File(pluginApkFilePath);
            if (!f.exists()) {
                errInfo = "plugin file not exsist!";
            } else {
                try {
                    PackageInfo packageInfo = PluginStatic.getOrCreatePkgInfo(context, pluginApkFilePath);
                    ClassLoader classLoader = PluginStatic.getOrCreateClassLoaderByPath(context,
                            packageInfo, pluginApkFilePath);
                    // The cast is unchecked, so a class not implementing IPluginBroadcastReceiver
                    // fails as a ClassCastException when newInstance is assigned, and the catch
                    // below records it.
                    Class<IPluginBroadcastReceiver> receiverClass = (Class<IPluginBroadcastReceiver>) classLoader
                            .loadClass(launchReceiver);
                    receiver = receiverClass.newInstance();
                    // The proxy passes itself and the plugin class loader, so the plugin instance
                    // is linked to this host receiver.
                    receiver.init(pluginApk, pluginApkFilePath, this, classLoader, false);
                } catch (Exception e) {
                    errInfo = LogUtils.getExceptionInfo(e);
                }
            }
        } else {
            errInfo = "Param error!";
        }

        // A null errInfo marks success; failures are only logged and never thrown to the caller.
        if (null != errInfo) {
            LogUtils.log(LogUtils.TAG, "PluginProxyBroadcastReceiver.startPlugin errInfo = " + errInfo);
            LogUtils.log(LogUtils.TAG, "attach info : pluginApk = " + pluginApk + ", launchReceiver = " + launchReceiver
                    + ", pluginApkFilePath = " + pluginApkFilePath);
        } else {
            LogUtils.log(LogUtils.TAG, "PluginProxyBroadcastReceiver start successfully!");
        }
        return receiver;
    }

    /**
     * A name passes only if non-empty, free of path separators (the whole string equals its File
     * name) and not "." or "..".
     */
    private static boolean isPlainFileName(String name) {
        return !TextUtils.isEmpty(name) && name.equals(new File(name).getName()) && !".".equals(name)
                && !"..".equals(name);
    }

}
