/*
 * Stand-in for the game service plugin's user-center receiver (outside code, not part of the SDK).
 * The SDK's ProxyUserCenterOperateReceiver loads it through the plugin framework and forwards each
 * broadcast to it; it records the actions it received.
 */
package com.oppo.usercenter.sdk.helper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.nearme.plugin.framework.receiver.IPluginBroadcastReceiver;

import java.util.ArrayList;
import java.util.List;

public class UserCenterOperateReceiver implements IPluginBroadcastReceiver {

    /** Actions of the broadcasts forwarded to the plugin, in order. */
    public static final List<String> RECEIVED = new ArrayList<>();

    @Override
    public void init(String pluginName, String apkFilePath, BroadcastReceiver proxyReceiver,
                     ClassLoader classLoader, boolean useHostResources) {
    }

    @Override
    public void pluginOnReceive(Context context, Intent intent) {
        RECEIVED.add(intent.getAction());
    }
}
