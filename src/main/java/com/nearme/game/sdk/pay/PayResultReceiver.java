/*
 * Handles a payment result broadcast by parsing its "response" extra into a PayResponse and acting
 * only when that response names the order this receiver was built for. For the
 * "nearme.pay.response" action, the error code picks success, cancel or a generic failure on the
 * real callback. For the carrier SMS action, a failure goes to the proxy callback instead. Each
 * outcome is also reported through GameCenterSDK, and a matched order unregisters the receiver.
 */
package com.nearme.game.sdk.pay;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.nearme.game.sdk.GameCenterSDK;
import com.nearme.game.sdk.callback.ApiCallback;
import com.nearme.game.sdk.common.config.Constants;
import com.nearme.game.sdk.common.model.biz.ReportParam;
import com.nearme.platform.opensdk.pay.PayResponse;
import com.nearme.plugin.framework.LogUtils;

public class PayResultReceiver extends BroadcastReceiver {
    private static final String TAG = "PayResultReceiver";
    /**
     * Order id that a response must match; responses for any other order are ignored and leave the
     * receiver registered.
     */
    private String order;
    private ApiCallback realCallback;
    private ApiCallback proxyCallback;

    public PayResultReceiver(String order, ApiCallback realCallback, ApiCallback proxyCallback) {
        this.order = order;
        this.realCallback = realCallback;
        this.proxyCallback = proxyCallback;
    }

    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        LogUtils.log(TAG, "action = " + action);
        // When parsing yields null, the else branch shows a toast and reports code 1010 without
        // unregistering, so later broadcasts are still received.
        PayResponse payResponse = PayResponse.parse(intent.getStringExtra("response"));

        if (null != payResponse) {
            // order must be non-null here, or equals throws.
            if (order.equals(payResponse.mOder)) {
                if ("nearme.pay.response".equals(action)) {
                    // 1001 is success and 1004 is cancel; any other code reaches the real callback
                    // as 1010 with the response message.
                    if (1001 == payResponse.mErrorCode) {
                        if (null != realCallback) {
                            realCallback.onSuccess(payResponse.mMsg);
                        }
                        GameCenterSDK.getInstance().doReportData(
                            new ReportParam("pay_result", order, 1001, "id->5302; "));
                    } else if (1004 == payResponse.mErrorCode) {
                        if (null != realCallback) {
                            realCallback.onFailure("cancel", 1004);
                        }
                        GameCenterSDK.getInstance().doReportData(
                            new ReportParam("pay_result", order, 1004, "id->5302; payBroadcast->" + payResponse.mErrorCode + payResponse.mMsg));
                    } else {
                        if (null != realCallback) {
                            realCallback.onFailure(payResponse.mMsg, 1010);
                        }
                        GameCenterSDK.getInstance().doReportData(
                            new ReportParam("pay_result", order, 1010, "id->5302; payBroadcast->" + payResponse.mErrorCode + payResponse.mMsg));
                    }

                } else if ("nearme.plugin.aciton.notify.cp_sms_pay".equals(action)) {
                    String resultMsg = "SMS pay";
                    if (null != proxyCallback) {
                        proxyCallback.onFailure(resultMsg, Constants.CODE_CALL_CARRIER_PAY);
                    }
                    GameCenterSDK.getInstance().doReportData(
                            new ReportParam("pay_result", order, Constants.CODE_CALL_CARRIER_PAY, "id->5302; msg->" + resultMsg));
                }
                // Runs for every action once the order matches, even one that neither branch
                // handled, so later broadcasts for this order are not seen.
                context.unregisterReceiver(this);
                LogUtils.log(TAG, "onReceive payResponse not null order = " + payResponse.mOder);
            }
        } else {
            LogUtils.log(TAG, "onReceive payResponse is null.");
            Toast.makeText(context, "failed", Toast.LENGTH_SHORT).show();
            GameCenterSDK.getInstance().doReportData(
                    new ReportParam("pay_result", order, 1010, "id->5302; msg->payResponse is null."));
        }
    }
}
