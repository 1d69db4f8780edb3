package com.nearme.game.sdk;

import android.widget.Toast;

import com.nearme.game.sdk.callback.ApiCallback;
import com.nearme.plugin.framework.LogUtils;

/**
 * Handles the reply to the 7001 init request and releases every thread waiting on initLock.
 */
final class InitCallback implements ApiCallback {
    private BaseGameCenter owner;

    InitCallback(BaseGameCenter baseGameCenter) {
        this.owner = baseGameCenter;
    }

    @Override
    public final void onSuccess(String data) {
        synchronized (owner.initLock) {
            // The flag is set under the lock before notifyAll, so woken waiters see initialized as
            // true.
            owner.initialized = true;
            owner.initLock.notifyAll();
        }

        LogUtils.log("GCInternal", "init success.");
        // The pending resume or pause is replayed only after initialized is true, so it is sent
        // and not held again.
        if (Integer.MIN_VALUE != owner.pendingCode) {
            owner.sendCode(owner.pendingCode);
            owner.pendingCode = Integer.MIN_VALUE;
        }
    }

    @Override
    public final void onFailure(String msg, int resultCode) {
        synchronized (owner.initLock) {
            // Waiters are woken with initialized still false, so each fails at once instead of
            // waiting out the 5s timeout.
            owner.initLock.notifyAll();
        }
        Toast.makeText(owner.context, "init failed : " + msg, Toast.LENGTH_SHORT).show();
    }
}
