/*
 * Receives the service's replies through replyMessenger. It reads an ApiResult from the Bundle key
 * result and looks up the callback filed under result.seq. It calls onSuccess for code 1001 and
 * onFailure otherwise, then removes the entry.
 */
package com.nearme.game.sdk;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.nearme.game.sdk.callback.ApiCallback;
import com.nearme.game.sdk.common.model.ApiResult;
import com.nearme.plugin.framework.LogUtils;

import java.io.Serializable;

//处理service返回的结果
final class ResponseHandler extends Handler {
    public final void handleMessage(Message msg) {
        // Messages without a Bundle, or whose Bundle holds no ApiResult, are ignored.
        if (msg.obj instanceof Bundle) {
            Serializable serializable = ((Bundle) msg.obj).getSerializable("result");
            if (serializable != null && serializable instanceof ApiResult) {
                ApiResult result = (ApiResult) serializable;
                ApiCallback callback = null;
                if (null != GameCenterBase.callbacks) {
                    callback = GameCenterBase.callbacks.get(result.seq);
                }

                // A reply whose seq has no entry, as after release cleared the table, is only
                // logged.
                if (null != callback) {
                    if (1001 == result.resultCode) {
                        callback.onSuccess(result.resultMsg);
                    } else {
                        callback.onFailure(result.resultMsg, result.resultCode);
                    }
                    // Removal after the call means each entry answers one reply; a second reply
                    // with the same seq finds nothing.
                    GameCenterBase.callbacks.remove(result.seq);
                }
                LogUtils.log("GCInternal", "finish handle request " + result.requestCode);
            }
        }
    }
}
