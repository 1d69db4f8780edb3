package com.nearme.game.sdk;

import android.os.Bundle;
import android.os.Message;
import android.os.RemoteException;

import com.nearme.game.sdk.callback.ApiCallback;
import com.nearme.game.sdk.common.model.ApiRequest;
import com.nearme.game.sdk.common.model.ApiResult;
import com.nearme.plugin.framework.LogUtils;

/**
 * Sends one request on an executor thread. It waits for the service binding, then for init unless
 * the code is init-free. Every failure with a callback set yields result 1010 on handler.
 */
final class RequestSender implements Runnable{
	private GameCenterBase owner;
	private ApiRequest request;
	private ApiCallback callback;
	
	RequestSender(GameCenterBase owner, ApiRequest request, ApiCallback callback){
		this.owner = owner;
		this.request = request;
		this.callback = callback;
	}

	@Override
	public final void run() {
		LogUtils.log("GCInternal", "begin send request " + request.requestCode);
		boolean hasError = true;
		if(null == owner.serviceMessenger){
			try {
				synchronized(owner.bindLock){
					if(null == owner.serviceMessenger){
						// The retry task rebinds once and then notifies. This wait therefore ends
						// after about 2 s, or earlier on connect.
						owner.handler.postDelayed(owner.bindRetryTask, 1000L);
						owner.bindLock.wait();
					}
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		} 
		
		if(null != owner.serviceMessenger){
			if(!owner.initDone && !GameCenterBase.initFreeCodes.contains(request.requestCode)){
				// Each waiting request posts its own timeout. Any one firing wakes every waiter,
				// and those still without init give up.
				owner.handler.postDelayed(owner.initTimeoutTask, 5000L);
				try {
    				synchronized(owner.initLock){
    					if(!owner.initDone){
    						owner.initLock.wait();
    					}
    				}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if(!owner.initDone){
					LogUtils.log("GCInternal", "failed send request " + request.requestCode + " for init not accomplished.");
					if(null != callback){
						ApiResultHolder holder = new ApiResultHolder();
						ApiResult res = new ApiResult();
						res.resultCode = 1010;
						res.resultMsg = "send request failed for init not accomplished.";
						holder.callback = callback;
						holder.result = res;
						Message message = owner.handler.obtainMessage(1);
						message.obj = holder; 
						owner.handler.sendMessage(message);
					}
					return;
				}
			}
			if(callback != null){
				// Registered just before sending, so a failure above leaves no stale entry in
				// callbacks.
				long seq = System.currentTimeMillis() + callback.hashCode();
				request.seq = seq;
				GameCenterBase.callbacks.put(seq, callback);
			}
			Message message = Message.obtain();
			Bundle data = new Bundle();
			// The key "requst" must match what the service reads; it is not spelled "request".
			data.putSerializable("requst", request);
			message.obj = data;
			message.replyTo = owner.replyMessenger;
			try {
				owner.serviceMessenger.send(message);
				hasError = false;
			} catch (RemoteException e) {
				LogUtils.log("GCInternal", e.getMessage());
				if(null != callback){
					ApiResultHolder holder = new ApiResultHolder();
					ApiResult res = new ApiResult();
					res.resultCode = 1010;
					res.resultMsg = "failed for RemoteException.";
					holder.callback = callback;
					holder.result = res;
					message = owner.handler.obtainMessage(1);
					message.obj = holder; 
					owner.handler.sendMessage(message);
				}
				try{
            		if(owner.appContext != null && owner.serviceConnection != null){
            			owner.appContext.unbindService(owner.serviceConnection);
            		}
            	} catch (Exception ex){
            		// serviceMessenger is cleared only when unbinding throws. After a normal
            		// unbind it stays set until onServiceDisconnected, if that fires.
            		owner.serviceMessenger = null;
            	}
			}
		} else {
			LogUtils.log("GCInternal", "failed send request " + request.requestCode + " for service is null.");
			if(null != callback){
				ApiResultHolder holder = new ApiResultHolder();
				ApiResult res = new ApiResult();
				res.resultCode = 1010;
				res.resultMsg = "failed for service is null.";
				holder.callback = callback;
				holder.result = res;
				Message message = owner.handler.obtainMessage(1);
				message.obj = holder; 
				owner.handler.sendMessage(message);
			}
		}
		if(!hasError){
			LogUtils.log("GCInternal", "finish send request " + request.requestCode);
		}
	}
}
