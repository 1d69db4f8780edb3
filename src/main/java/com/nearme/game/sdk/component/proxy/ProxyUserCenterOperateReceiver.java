/*
 * Forwards broadcasts to a receiver class inside the plugin by tagging the intent with the plugin
 * name and the target component, then handing it to PluginProxyBroadcastReceiver.
 */
package com.nearme.game.sdk.component.proxy;

import android.content.Context;
import android.content.Intent;

import com.nearme.plugin.framework.LogUtils;
import com.nearme.plugin.framework.receiver.PluginProxyBroadcastReceiver;

public class ProxyUserCenterOperateReceiver
        extends PluginProxyBroadcastReceiver
{
    public void onReceive(Context context, Intent intent)
    {
        try
        {
            LogUtils.log("ProxyUserCenterOperateReceiver", "onReceive action = " + intent.getAction());

            // Both extras are added before super.onReceive, so the superclass finds them on the
            // same intent.
            intent.putExtra("PLUGIN_NAME", "oppo_game_service.so");
            intent.putExtra("LAUNCH_COMPONENT", "com.oppo.usercenter.sdk.helper.UserCenterOperateReceiver");

            super.onReceive(context, intent);
        }
        catch (Exception e) {}
    }
}
