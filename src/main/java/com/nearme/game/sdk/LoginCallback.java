/*
 * Wraps a login callback and forwards both outcomes to it. After success it waits three seconds,
 * then sends requests 7009 and 7010 if the activity last passed to onResume is still alive and not
 * finishing.
 */
package com.nearme.game.sdk;

import android.app.Activity;

import com.nearme.game.sdk.callback.ApiCallback;

/**
 * 登录回调
 */
final class LoginCallback implements ApiCallback {
    private ApiCallback callback;
    final GameCenterImpl impl;

    /**
     * 初始化
     */
    LoginCallback(GameCenterImpl impl, ApiCallback callback) {
        this.impl = impl;
        this.callback = callback;
    }

    /**
     * 请求成功
     */
    @Override
    public final void onSuccess(String param) {
        // callback is called without a null check, so it must be non-null for both outcomes.
        callback.onSuccess(param);
        //延时3s后，若界面仍在则继续发送请求
        impl.handler.postDelayed(new Runnable() {
            @Override
            public final void run() {
                if (null != impl.activityRef) {
                    Activity activity = impl.activityRef.get();
                    if (null != activity && !activity.isFinishing()) {
                        impl.requestWithCode(7009);
                        impl.requestWithCode(7010);
                    }
                }
            }
        }, 3000);
    }

    /**
     * 请求失败
     */
    @Override
    public final void onFailure(String msg, int resultCode) {
        callback.onFailure(msg, resultCode);
    }

}
