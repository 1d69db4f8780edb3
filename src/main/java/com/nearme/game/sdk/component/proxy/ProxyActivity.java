/*
 * Hosts an activity from the plugin named by getPluginName, leaving its lifecycle to
 * PluginProxyActivity and adding only logging and a fullscreen window.
 */
package com.nearme.game.sdk.component.proxy;

import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;

import com.nearme.plugin.framework.LogUtils;
import com.nearme.plugin.framework.activity.PluginProxyActivity;

public class ProxyActivity
        extends PluginProxyActivity
{
    private static final String TAG = "ProxyActivity";

    public void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
    }

    protected void onCreate(Bundle savedInstanceState)
    {
        LogUtils.log("ProxyActivity", "onCreate:pre");

        super.onCreate(savedInstanceState);

        LogUtils.log("ProxyActivity", "onCreate:post");

        // Runs after super.onCreate, so the fullscreen flag is applied once the superclass setup
        // has finished.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /**
     * ProxyApiService and ProxyUserCenterOperateReceiver use the same plugin file name, so all
     * three proxies name one plugin.
     */
    protected String getPluginName()
    {
        return "oppo_game_service.so";
    }
}
