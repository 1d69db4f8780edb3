package com.nearme.game.sdk;

import android.widget.Toast;

import com.nearme.game.sdk.callback.ApiCallback;
import com.nearme.plugin.framework.LogUtils;

final class InitCallback implements ApiCallback {

    private GameCenterBase base;

    InitCallback(GameCenterBase base) {
        this.base = base;
    }

    @Override
    public final void onSuccess(String result) {
        synchronized (base.timeoutLock) {
            base.initDone = true;
            base.timeoutLock.notifyAll();
        }
        LogUtils.log("GCInternal", "init success.");

        if (Integer.MIN_VALUE != base.pendingRequestCode) {
            base.requestWithCode(base.pendingRequestCode);
            base.pendingRequestCode = Integer.MIN_VALUE;
        }
    }

    @Override
    public final void onFailure(String msg, int resultCode) {
        synchronized (base.timeoutLock) {
            base.timeoutLock.notifyAll();
        }
        Toast.makeText(base.appContext, "init failed : " + msg, Toast.LENGTH_SHORT).show();
    }
}
