package com.nearme.game.sdk;

import android.os.Bundle;
import android.os.Message;
import android.os.RemoteException;

import com.nearme.game.sdk.callback.ApiCallback;
import com.nearme.game.sdk.common.model.ApiRequest;
import com.nearme.game.sdk.common.model.ApiResult;
import com.nearme.plugin.framework.LogUtils;

final class RequestSender implements Runnable {

    final GameServiceClient client;
    final ApiRequest request;
    final ApiCallback callback;
    
    RequestSender(GameServiceClient client, ApiRequest request, ApiCallback callback) {
        this.client = client;
        this.request = request;
        this.callback = callback;
    }
    
    /**
     * Blocks an executor thread until the service connects or the bind-retry task gives up after
     * about 2 s, then waits up to 5 s more for init unless the code is init-free.
     */
    @Override
    public void run() {
        boolean normalProc = true;
        LogUtils.log("GCInternal", "begin send request " + request.requestCode);
        if (null == client.serviceMessenger) {
            try {
                synchronized (client.serviceLock) {
                    if (null == client.serviceMessenger) {
                        client.mHandler.postDelayed(client.bindRetryTask, 1000L);
                        client.serviceLock.wait();
                    }
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        if (null != client.serviceMessenger) {
            // 如果当前尚未初始化，等待初始化结果(5秒超时)
            if (!client.initialized && !GameServiceClient.initFreeCodes.contains(request.requestCode)) {
                try {
                    synchronized (client.initLock) {
                        if (!client.initialized) {
                            client.mHandler.postDelayed(client.initTimeoutTask, 5000L);
                            client.initLock.wait();
                        }
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (!client.initialized) {
                    LogUtils.log("GCInternal", "failed send request " + request.requestCode + " for init not accomplished.");
                    // 尚未初始化成功
                    if (null != callback) {
                        ApiResult result = new ApiResult();
                        result.resultCode = 1010;
                        result.resultMsg = "failed for init not accomplished.";
                        Object[] targets = new Object[]{callback, result};
                        Message msg = client.mHandler.obtainMessage(1);
                        msg.obj = targets;
                        client.mHandler.sendMessage(msg);
                    }
                    normalProc = false;
                }
            }
            if (normalProc) {
                if (null != callback) {
                    // Registers the callback before sending so a fast reply can find it. The seq
                    // uses the same time-plus-hash scheme and collision risk as
                    // doStartPluginActivity.
                    request.seq = System.currentTimeMillis() + callback.hashCode();
                    GameServiceClient.pendingCallbacks.put(request.seq, callback);
                }
                Message msg = Message.obtain();
                Bundle bundle = new Bundle();
                // The bundle key "requst" must match what the service reads; renaming it breaks
                // every request.
                bundle.putSerializable("requst", request);
                msg.obj = bundle;
                msg.replyTo = client.replyMessenger;
                try {
                    client.serviceMessenger.send(msg);
                } catch (RemoteException e) {
                    LogUtils.log("GCInternal", "send PRC request error:" + e.getMessage());
                    if (null != callback) {
                        ApiResult result = new ApiResult();
                        result.resultCode = 1010;
                        result.resultMsg = "failed for RemoteException.";
                        Object[] targets = new Object[]{callback, result};
                        msg = client.mHandler.obtainMessage(1);
                        msg.obj = targets;
                        client.mHandler.sendMessage(msg);
                        GameServiceClient.pendingCallbacks.remove(request.seq);
                    }
                    // After a failed send the connection is dropped. serviceMessenger is cleared
                    // here only if the unbind throws; otherwise it is cleared in
                    // onServiceDisconnected.
                    try {
                        client.unbindService();
                    } catch (Exception e1) {
                        client.serviceMessenger = null;
                    }
                    normalProc = false;
                }
            }
        } else {
            LogUtils.log("GCInternal", "failed send request " + request.requestCode + " for service is null.");
            if (null != callback) {
                ApiResult result = new ApiResult();
                result.resultCode = 1010;
                result.resultMsg = "failed for service is null.";
                Object[] targets = new Object[]{callback, result};
                Message msg = client.mHandler.obtainMessage(1);
                msg.obj = targets;
                client.mHandler.sendMessage(msg);
            }
            normalProc = false;
        }
        if (normalProc) {
            LogUtils.log("GCInternal", "finish send request " + request.requestCode);
        }
    }
}
