package com.nearme.plugin.framework.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.nearme.plugin.framework.ApkFileParser;
import com.nearme.plugin.framework.LogUtils;
import com.nearme.plugin.framework.PathUtils;
import com.nearme.plugin.framework.PluginStatic;

import java.io.File;
import java.io.IOException;

/**
 * 插件代理的广播接收器
 */
public class PluginProxyBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (LogUtils.sDebug) {
            LogUtils.log(LogUtils.TAG, "PluginProxyBroadcastReceiver.onReceive intent = " + intent);
        }
        IPluginBroadcastReceiver receiver = loadReceiver(context, intent);
        if (LogUtils.sDebug) {
            LogUtils.log(LogUtils.TAG, "PluginProxyBroadcastReceiver.onReceive receiver = " + receiver);
        }
        if (receiver != null) {
            receiver.pluginOnReceive(context, intent);
        }
    }

    private IPluginBroadcastReceiver loadReceiver(Context context, Intent intent) {
        String pluginName = intent.getStringExtra("PLUGIN_NAME");
        String launcherReceiver = intent.getStringExtra("LAUNCH_COMPONENT");
        String errInfo = null;
        String pluginApkFilePath = null;
        try {
            pluginApkFilePath = PathUtils.getPluginInstallPath(context, pluginName);
        } catch (IOException e) {
            e.printStackTrace();
        }
        PackageInfo packageInfo;
        IPluginBroadcastReceiver ret = null;
        if (!TextUtils.isEmpty(pluginName) && !TextUtils.isEmpty(pluginApkFilePath)) {
            File pluginApkFile = new File(pluginApkFilePath);
            if (pluginApkFile.exists()) {
                do {
                    packageInfo = PluginStatic.sPackageInfoMap.get(pluginApkFilePath);
                    if (packageInfo != null) {
                        break;
                    }
                    packageInfo = ApkFileParser.getPackageInfo(context, pluginApkFilePath,
                            PackageManager.GET_ACTIVITIES);
                    PluginStatic.sPackageInfoMap.put(pluginApkFilePath, packageInfo);
                } while (false);
                try {
                    ClassLoader classLoader = PluginStatic.getOrCreateClassLoaderByPath(context, packageInfo,
                            pluginApkFilePath);
                    Object service = classLoader.loadClass(launcherReceiver).newInstance();
                    ret = (IPluginBroadcastReceiver) service;
                    ret.init(pluginName, pluginApkFilePath, PluginProxyBroadcastReceiver.this, classLoader, false);
                } catch (Exception e) {
                    errInfo = LogUtils.getExceptionInfo(e);
                }
            } else {
                errInfo = "plugin file not exsist!";
            }
        } else {
            errInfo = "Param error!";
        }
        if (errInfo != null) {
            LogUtils.log(LogUtils.TAG, "PluginProxyBroadcastReceiver.startPlugin errInfo = " + errInfo);
            LogUtils.log(LogUtils.TAG, "attach info : pluginApk = " + pluginName +
                    ", launchReceiver = " + launcherReceiver +
                    ", pluginApkFilePath = " + pluginApkFilePath);
        } else {
            LogUtils.log(LogUtils.TAG, "PluginProxyBroadcastReceiver start successfully!");
        }
        return ret;
    }

}
