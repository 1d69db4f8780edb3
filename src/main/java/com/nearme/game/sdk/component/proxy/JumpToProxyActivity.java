/*
 * Relays a launch to ProxyActivity with the internal-activity extra set to true, then finishes at
 * once.
 */
package com.nearme.game.sdk.component.proxy;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.nearme.plugin.framework.LogUtils;

public class JumpToProxyActivity
        extends Activity
{
    private static final String TAG = "JumpToProxyActivity";

    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Intent intent = new Intent(this, ProxyActivity.class);
        intent.putExtra("PARAM_START_PLUGIN_INTERNAL_ACTIVITIE", true);

        startActivity(intent);

        LogUtils.log("JumpToProxyActivity", "launch ProxyActivity:intent=" + intent.toString());

        // Finishing right after startActivity lets ProxyActivity take over while this activity
        // closes without ever setting any content of its own.
        finish();
    }

    public static void main(String[] args) {}
}
