package com.nearme.game.sdk;

import android.os.Bundle;
import android.os.Message;
import android.os.RemoteException;

import com.nearme.game.sdk.callback.ApiCallback;
import com.nearme.game.sdk.common.model.ApiRequest;
import com.nearme.game.sdk.common.model.ApiResult;
import com.nearme.plugin.framework.LogUtils;

/**
 * 请求的发送
 */
final class RequestSender implements Runnable {
    private BaseGameCenter owner;
    private ApiRequest request;
    private ApiCallback callback;

    RequestSender(BaseGameCenter base, ApiRequest req, ApiCallback callback) {
        this.owner = base;
        this.request = req;
        this.callback = callback;
    }

    @Override
    public final void run() {
        LogUtils.log("GCInternal", "begin send request = " + request.requestCode);
        // serviceMessenger由onServiceConnected和onServiceDisconnected共同修改
        if (null == owner.serviceMessenger) {
            try {
                synchronized (owner.bindLock) {
                    // 等待onServiceConnected通知
                    if (null == owner.serviceMessenger) {
                        // Posted before wait, still inside the lock. The task needs the same lock,
                        // so its notifyAll cannot run before this thread is waiting.
                        owner.handler.postDelayed(owner.bindRetryTask, 1000);
                        owner.bindLock.wait();
                    }
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (IllegalMonitorStateException e) {
                e.printStackTrace();
            }
        }
        if (null != owner.serviceMessenger) {
            // The init request itself passes here; all other requests wait, up to 5s, for init.
            if (!owner.initialized && !BaseGameCenter.initCodes.contains(request.requestCode)) {
                owner.handler.postDelayed(owner.initTimeoutTask, 5000L);
                try {
                    synchronized (owner.initLock) {
                        owner.initLock.wait();
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                if (!owner.initialized) {
                    String error = "send request failed, for init not accomplished.";
                    if (callback != null) {
                        ResultMessage msg = new ResultMessage();
                        ApiResult result = new ApiResult();
                        result.requestCode = 1010;
                        result.resultMsg = error;
                        msg.callback = callback;
                        msg.result = result;
                        Message response = owner.handler.obtainMessage(1);
                        response.obj = msg;
                        owner.handler.sendMessage(response);
                    }
                    LogUtils.log("GCInternal", error);
                    return;
                }
            }

            if (callback != null) {
                // Set only when a callback is present; requests without one are sent with the
                // default seq.
                request.seq = System.currentTimeMillis() + callback.hashCode();
                BaseGameCenter.callbacks.put(request.seq, callback);
            }

            Message msg = Message.obtain();
            Bundle bundle = new Bundle();
            // The key spelling "requst" must match what the service reads.
            bundle.putSerializable("requst", request);
            msg.obj = bundle;
            // The service answers on replyMessenger, which routes each reply to its callback by
            // seq.
            msg.replyTo = owner.replyMessenger;

            try {
                owner.serviceMessenger.send(msg);
            } catch (RemoteException e) {
                if (callback != null) {
                    ResultMessage message = new ResultMessage();
                    ApiResult result = new ApiResult();
                    result.requestCode = 1010;
                    result.resultMsg = "onfailure RemoteException.";
                    message.callback = callback;
                    message.result = result;
                    Message response = owner.handler.obtainMessage(1);
                    response.obj = message;
                    owner.handler.sendMessage(response);
                } else {
                    LogUtils.log("GCInternal", e.getMessage());
                }
                // Unbinding after a failed send leaves the next request to wait for a fresh bind.
                // serviceMessenger is cleared only if the unbind itself throws.
                try {
                    if (owner.context != null && owner.serviceConnection != null) {
                        owner.context.unbindService(owner.serviceConnection);
                    }
                } catch (Exception ex) {
                    owner.serviceMessenger = null;
                }
            }
        } else {
            // Binding timed out: requests without a callback are dropped with no log and no
            // result.
            if (callback != null) {
                ResultMessage message = new ResultMessage();
                ApiResult result = new ApiResult();
                result.requestCode = 1010;
                result.resultMsg = "onfailure service is null.";
                message.callback = callback;
                message.result = result;
                Message response = owner.handler.obtainMessage(1);
                response.obj = message;
                owner.handler.sendMessage(response);
            }
        }

        LogUtils.log("GCInternal", "finish send request = " + request.requestCode);
    }
}
