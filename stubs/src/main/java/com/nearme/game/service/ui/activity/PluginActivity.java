/*
 * Stand-in base of the game service plugin's activities (outside code, not part of the SDK). The
 * SDK's ProxyActivity loads a subclass through its plugin framework and forwards its lifecycle;
 * this records those calls.
 */
package com.nearme.game.service.ui.activity;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import com.nearme.plugin.framework.activity.IPluginActivity;

import java.util.ArrayList;
import java.util.List;

public abstract class PluginActivity extends Activity implements IPluginActivity {

    /** Lifecycle calls the proxy forwarded, in order. */
    public final List<String> calls = new ArrayList<>();

    protected Activity proxy;

    @Override
    public void init(String apkFilePath, Activity proxyActivity, ClassLoader classLoader,
                     PackageInfo packageInfo, boolean useHostResources) {
        proxy = proxyActivity;
    }

    @Override
    public void preOnCreate() {
        calls.add("preOnCreate");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        calls.add("onCreate");
    }

    @Override
    protected void onStart() {
        calls.add("onStart");
    }

    @Override
    protected void onResume() {
        calls.add("onResume");
    }

    @Override
    protected void onPause() {
        calls.add("onPause");
    }

    @Override
    protected void onStop() {
        calls.add("onStop");
    }

    @Override
    protected void onDestroy() {
        calls.add("onDestroy");
    }
}
