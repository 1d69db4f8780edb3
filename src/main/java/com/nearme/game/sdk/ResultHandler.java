/*
 * Delivers ResultMessage objects sent with what 1 to their callback on this handler's Looper
 * thread. resultCode 1001 calls onSuccess with resultMsg; any other code, such as the local 1010
 * failures, calls onFailure. Messages lacking a callback or result are dropped.
 */
package com.nearme.game.sdk;

import android.os.Handler;
import android.os.Message;

import com.nearme.game.sdk.callback.ApiCallback;
import com.nearme.game.sdk.common.model.ApiResult;

/**
 * 真正处理回调的逻辑
 */
final class ResultHandler extends Handler {
    public final void handleMessage(Message msg) {
        if (1 == msg.what && msg.obj != null && msg.obj instanceof ResultMessage) {
            ResultMessage message = (ResultMessage) msg.obj;
            ApiCallback callback = message.callback;
            ApiResult result = message.result;
            if (callback != null && result != null) {
                if (1001 == result.resultCode) {
                    callback.onSuccess(result.resultMsg);
                } else {
                    callback.onFailure(result.resultMsg, result.resultCode);
                }
            }
        }
    }
}
