package com.nearme.plugin.framework.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 插件中的BroadcastReceiver实现此接口，由{@link PluginProxyBroadcastReceiver}加载并转发广播
 */
public interface IPluginBroadcastReceiver {

    /**
     * The proxy always passes false for useHostResources and creates a new instance for every
     * broadcast.
     */
    void init(String pluginName, String apkFilePath, BroadcastReceiver proxyReceiver,
              ClassLoader classLoader, boolean useHostResources);

    void pluginOnReceive(Context context, Intent intent);
}
