/*
 * Pairs a callback with its ApiResult so both travel as one Message.obj to ResultHandler.
 */
package com.nearme.game.sdk;

import com.nearme.game.sdk.callback.ApiCallback;
import com.nearme.game.sdk.common.model.ApiResult;

public final class ResultMessage {
    /**
     * 回调
     */
    ApiCallback callback;
    /**
     * 返回的结果，封装于ApiResult
     */
    ApiResult result;
}
