/*
 * Listens for payment result broadcasts about one order, forwards the outcome to callbacks and
 * reports it. onReceive parses the "response" extra into a PayResponse and acts only when its
 * order matches the one given at construction; after that it unregisters itself from the context.
 * Pay responses go to the real callback as success (1001), cancel (1004) or a generic 1010
 * failure, and the SMS pay action goes to the proxy callback with the carrier-pay code. Each of
 * these outcomes, and a response that parses to null, is reported through
 * GameCenterSDK.doReportData under "pay_result".
 */
package com.nearme.game.sdk.component;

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

public class PayResultReceiver
  extends BroadcastReceiver
{
  /**
   * Gets only the SMS pay notice; it is null when the two-argument constructor is used.
   */
  private ApiCallback proxyCallback;
  /**
   * Gets pay results; when null, only the report is sent.
   */
  private ApiCallback realCallback;
  private String order;
  
  public PayResultReceiver(String order, ApiCallback realCallback, ApiCallback proxyCallback)
  {
    this.order = order;
    this.realCallback = realCallback;
    this.proxyCallback = proxyCallback;
    
  }

  /**
   * Leaves the proxy callback null, so SMS pay notices are still reported but reach no callback.
   */
  public PayResultReceiver(String orderId, ApiCallback callback)
  {
    this(orderId, callback, null);
  }
  
  public void onReceive(Context context, Intent intent)
  {
    String action = intent.getAction();
    
    LogUtils.log("PayResultReceiver", "action = " + action);
    
    PayResponse payResponse = PayResponse.parse(intent.getStringExtra("response"));
    
    if (null != payResponse) {
      // A response for another order is ignored without unregistering, so this receiver keeps
      // waiting for its own order.
      if (this.order.equals(payResponse.mOder)) {
        if ("nearme.pay.response".equals(action))
        {
          if (1001 == payResponse.mErrorCode)
          {
            if (null != this.realCallback) {
              this.realCallback.onSuccess(payResponse.mMsg);
            }
            
            GameCenterSDK.getInstance().doReportData(new ReportParam("pay_result", this.order, 1001, ""));
          }
          else if (1004 == payResponse.mErrorCode)
          {
            if (null != this.realCallback) {
              this.realCallback.onFailure("cancel", 1004);
            }
            
            GameCenterSDK.getInstance().doReportData(new ReportParam("pay_result", this.order, 1004, payResponse.mMsg));
          }
          else
          {
            // Any other code, for example 1002, reaches the callback as 1010 with the response
            // message, while the report keeps the original code, as "payBroadcast->1002" followed
            // by the message.
            if (null != this.realCallback) {
              this.realCallback.onFailure(payResponse.mMsg, 1010);
            }
            
            GameCenterSDK.getInstance().doReportData(new ReportParam("pay_result", this.order, 1010, "payBroadcast->" + payResponse.mErrorCode + payResponse.mMsg));
          }
        }
        else if ("nearme.plugin.aciton.notify.cp_sms_pay".equals(action))
        {
          String resultMsg = "SMS pay";
          
          if (null != this.proxyCallback) {
            this.proxyCallback.onFailure(resultMsg, Constants.CODE_CALL_CARRIER_PAY);
          }
          GameCenterSDK.getInstance().doReportData(new ReportParam("pay_result", this.order, Constants.CODE_CALL_CARRIER_PAY, resultMsg));
        }
        
        // Runs for any action once the order matches, so this receiver acts on at most one
        // matching broadcast.
        context.unregisterReceiver(this);
        
        LogUtils.log("PayResultReceiver", "onReceive payResponse not null order = " + payResponse.mOder);
      }
    }
    else {
      LogUtils.log("PayResultReceiver", "onReceive payResponse is null.");
      

      // A null parse result carries no order, so the receiver shows a toast, reports 1010 and
      // stays registered.
      Toast.makeText(context, "failed", Toast.LENGTH_SHORT).show();
      

      GameCenterSDK.getInstance().doReportData(new ReportParam("pay_result", this.order, 1010, "payResponse is null."));
    }
  }
}
