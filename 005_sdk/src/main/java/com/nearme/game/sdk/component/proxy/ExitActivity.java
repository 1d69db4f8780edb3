package com.nearme.game.sdk.component.proxy;

import android.app.Activity;
import android.content.Intent;

import com.nearme.plugin.framework.LogUtils;

public class ExitActivity extends Activity {

    private static final String TAG = "ExitActivity";

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (!isFinishing()) {
            finish();
            LogUtils.log(TAG, "onNewIntent:finish.");
        }
        System.exit(0);
    }

    @Override protected void onResume() {
        super.onResume();
        if (!isFinishing()) {
            finish();
            LogUtils.log(TAG, "onResume:finish.");
        }
        System.exit(0);
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        LogUtils.log(TAG, "onDestroy.");
    }
}
