/*
 * Stand-in base of the game service plugin's activities (outside code, not part of the SDK). The
 * SDK's ProxyActivity loads a subclass through its plugin framework and forwards its lifecycle;
 * this records those calls. On create it answers the request that started it through the
 * "key_messager" extra, with the "key_seq" and "key_request_code" it was given, then finishes.
 */
package com.nearme.game.service.ui.activity;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.Intent;
import android.os.Bundle;
import android.os.Messenger;

import com.nearme.game.sdk.common.model.ApiResult;
import com.nearme.game.service.ui.service.ApiPluginService;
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
        Intent intent = getIntent();
        Messenger client = intent.getParcelableExtra("key_messager");
        if (null != client) {
            ApiResult result = answer();
            result.seq = intent.getLongExtra("key_seq", 0);
            result.requestCode = intent.getIntExtra("key_request_code", 0);
            ApiPluginService.reply(client, result);
            proxy.finish();
        }
    }

    /** The answer to the request that started this activity. */
    protected abstract ApiResult answer();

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
