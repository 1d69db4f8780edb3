/*
 * Hands results built inside the SDK to their callbacks on the handler's thread. A what-1 message
 * carrying a ResultHolder calls onSuccess for code 1001 and onFailure with message and code
 * otherwise.
 */
package com.nearme.game.sdk;

import android.os.Handler;
import android.os.Message;

import com.nearme.game.sdk.callback.ApiCallback;
import com.nearme.game.sdk.common.model.ApiResult;

final class CallbackHandler extends Handler {
    public final void handleMessage(Message msg) {
        // Other message kinds, and holders missing a callback or a result, are dropped without a
        // call.
        if (1 == msg.what && null != msg.obj && msg.obj instanceof ResultHolder) {
            ResultHolder holder = (ResultHolder) msg.obj;
            ApiCallback callback = holder.callback;
            ApiResult apiResult = holder.result;
            if (null != callback && null != apiResult) {
                if (1001 == apiResult.resultCode) {
                    callback.onSuccess(apiResult.resultMsg);
                } else {
                    callback.onFailure(apiResult.resultMsg, apiResult.resultCode);
                }
            }
        }
    }
}
