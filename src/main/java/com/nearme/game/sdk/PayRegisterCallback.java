/*
 * Handles the reply to pay request 7008. A non-empty order registers a PayResultReceiver for that
 * order on the pay response broadcast, and a failure goes straight to the caller's callback when
 * there is one.
 */
package com.nearme.game.sdk;

import android.content.Context;
import android.content.IntentFilter;
import android.text.TextUtils;

import com.nearme.game.sdk.callback.ApiCallback;
import com.nearme.game.sdk.component.PayResultReceiver;

/**
 * 注册普通支付回调
 */
final class PayRegisterCallback implements ApiCallback {
    private ApiCallback callback;//支付回调
    private Context context;

    PayRegisterCallback(Context context, ApiCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    @Override
    public final void onSuccess(String order) {
        // A null or empty order registers nothing, so the caller's callback gets no call on that
        // path.
        if (!TextUtils.isEmpty(order)) {
            PayResultReceiver payResultReceiver = new PayResultReceiver(order, callback);
            context.registerReceiver(payResultReceiver, new IntentFilter("nearme.pay.response"));
        }
    }

    @Override
    public final void onFailure(String msg, int resultCode) {
        if (null != callback) {
            callback.onFailure(msg, resultCode);
        }
    }
}
