/*
 * Handles the reply to init request 7001: success marks the client initialized, wakes init waiters
 * and sends any queued 7016 or 7017, while failure only wakes the waiters, which then fail with
 * 1010, and shows a toast.
 */
package com.nearme.game.sdk;

import android.widget.Toast;

import com.nearme.game.sdk.callback.ApiCallback;
import com.nearme.plugin.framework.LogUtils;

final class InitResultCallback implements ApiCallback {
    final GameServiceClient client;

    InitResultCallback(GameServiceClient client) {
        this.client = client;
    }

    @Override
    public void onSuccess(String resultMsg) {
        synchronized (client.initLock) {
            client.initialized = true;
            client.initLock.notifyAll();
        }
        LogUtils.log("GCInternal", "init success.");
        // Sent after the flag is set, so the queued code passes the pre-init check.
        if (Integer.MIN_VALUE != client.pendingRequestCode) {
            client.doApiRequest(client.pendingRequestCode);
            client.pendingRequestCode = Integer.MIN_VALUE;
        }
    }

    @Override
    public void onFailure(String resultMsg, int resultCode) {
        synchronized (client.initLock) {
            client.initLock.notifyAll();
        }
        Toast.makeText(client.mContext, "init failed : " + resultMsg, Toast.LENGTH_SHORT).show();
    }
}
