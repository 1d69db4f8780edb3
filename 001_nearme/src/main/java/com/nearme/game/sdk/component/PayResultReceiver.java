package com.nearme.game.sdk.component;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.nearme.game.sdk.GameCenterSDK;
import com.nearme.game.sdk.callback.ApiCallback;
import com.nearme.game.sdk.common.model.biz.ReportParam;
import com.nearme.platform.opensdk.pay.PayResponse;
import com.nearme.plugin.framework.LogUtils;

public class PayResultReceiver extends BroadcastReceiver {
    private String orderId;
    private ApiCallback callback;

    public PayResultReceiver(String orderId, ApiCallback callback) {
        this.orderId = orderId;
        this.callback = callback;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if ("nearme.pay.response".equals(intent.getAction())) {
            String response = intent.getStringExtra("response");
            PayResponse payResponse = PayResponse.parse(response);
            if (payResponse != null) {
                if (orderId.equals(payResponse.mOder)) {
                    if (1001 == payResponse.mErrorCode) {
                        // 支付成功
                        if (callback != null) {
                            callback.onSuccess(payResponse.mMsg);
                            GameCenterSDK.getInstance().doReportData(new ReportParam("pay_result", orderId, 1001, ""));
                        }
                    } else if (1004 == payResponse.mErrorCode) {
                        // 取消支付
                        if (callback != null) {
                            callback.onFailure("取消支付", 1004);
                            GameCenterSDK.getInstance().doReportData(new ReportParam("pay_result", orderId, 1004, payResponse.mMsg));
                        }
                    } else {
                        // 支付失败
                        if (callback != null) {
                            callback.onFailure(payResponse.mMsg, 1010);
                            GameCenterSDK.getInstance().doReportData(new ReportParam("pay_result", orderId, 1010, payResponse.mMsg));
                        }
                    }
                    context.unregisterReceiver(this);
                    LogUtils.log("PayResultReceiver", "onReceive payResponse not null order = " + payResponse.mOder);
                }
            } else {
                LogUtils.log("PayResultReceiver", "onReceive payResponse is null.");
                Toast.makeText(context, "支付失败", Toast.LENGTH_SHORT).show();
                GameCenterSDK.getInstance().doReportData(new ReportParam("pay_result", orderId, 1010, "payResponse is null."));
            }
        }
    }
}
