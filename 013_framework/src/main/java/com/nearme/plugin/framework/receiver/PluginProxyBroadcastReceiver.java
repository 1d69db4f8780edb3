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

public class PluginProxyBroadcastReceiver extends BroadcastReceiver {

    private String TAG = "PluginProxyBroadcastReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (LogUtils.sDebug) {
            LogUtils.log(LogUtils.TAG, "PluginProxyBroadcastReceiver.onReceive intent = " + intent);
        }
        IPluginBroadcastReceiver receiver = startPlugin(context, intent);
        if (LogUtils.sDebug) {
            LogUtils.log(LogUtils.TAG, "PluginProxyBroadcastReceiver.onReceive receiver = " + receiver);
        }
        if (null != receiver) {
            receiver.pluginOnReceive(context, intent);
        }
    }

    private IPluginBroadcastReceiver startPlugin(Context context, Intent intent) {
        String pluginApk = intent.getStringExtra("PLUGIN_NAME");
        String launchReceiver = intent.getStringExtra("LAUNCH_COMPONENT");

        String pluginApkFilePath = null;
        try {
            pluginApkFilePath = PathUtils.getPluginInstallPath(context, pluginApk);
        } catch (IOException e1) {
            LogUtils.error(TAG, LogUtils.getExceptionInfo(e1));
        }
        String errInfo = null;
        IPluginBroadcastReceiver receiver = null;
        if (!TextUtils.isEmpty(pluginApk) && !TextUtils.isEmpty(pluginApkFilePath)) {
            File f = new File(pluginApkFilePath);
            if (!f.exists()) {
                errInfo = "plugin file not exsist!";
            } else {
                PackageInfo packageInfo = PluginStatic.getOrCreatePkgInfo(context, pluginApkFilePath);
                try {
                    ClassLoader classLoader = PluginStatic.getOrCreateClassLoaderByPath(context,
                            packageInfo, pluginApkFilePath);
                    Class<IPluginBroadcastReceiver> receiverClass = (Class<IPluginBroadcastReceiver>) classLoader
                            .loadClass(launchReceiver);
                    receiver = receiverClass.newInstance();
                    receiver.init(pluginApk, pluginApkFilePath, this, classLoader, false);
                } catch (Exception e) {
                    errInfo = LogUtils.getExceptionInfo(e);
                }
            }
        } else {
            errInfo = "Param error!";
        }

        if (null != errInfo) {
            LogUtils.log(LogUtils.TAG, "PluginProxyBroadcastReceiver.startPlugin errInfo = " + errInfo);
            LogUtils.log(LogUtils.TAG, "attach info : pluginApk = " + pluginApk + ", launchReceiver = " + launchReceiver
                    + ", pluginApkFilePath = " + pluginApkFilePath);
        } else {
            LogUtils.log(LogUtils.TAG, "PluginProxyBroadcastReceiver start successfully!");
        }
        return receiver;
    }

}
