/*
 * Filled by GameCenterBase on its failure paths and read by CallbackHandler from what-1 messages.
 */
package com.nearme.game.sdk;

import com.nearme.game.sdk.callback.ApiCallback;
import com.nearme.game.sdk.common.model.ApiResult;

/**
 * 将结果与回调打包，交给Handler分发
 */
public final class ResultHolder {
    ApiResult result;
    ApiCallback callback;
}
