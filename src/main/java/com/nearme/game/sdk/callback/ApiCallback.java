package com.nearme.game.sdk.callback;

/**
 * 接口调用结果回调：结果码1001为成功，其余为失败
 */
public interface ApiCallback {

    void onSuccess(String resultMsg);

    /**
     * This is called for every result code other than 1001.
     */
    void onFailure(String resultMsg, int resultCode);
}
