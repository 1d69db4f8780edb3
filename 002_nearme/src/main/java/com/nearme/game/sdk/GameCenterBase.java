package com.nearme.game.sdk;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;

import com.nearme.game.sdk.callback.ApiCallback;
import com.nearme.game.sdk.common.model.ApiRequest;
import com.nearme.game.sdk.common.model.ApiResult;
import com.nearme.game.sdk.common.model.biz.GameCenterSettings;
import com.nearme.game.sdk.common.util.AppUtil;
import com.nearme.game.sdk.common.util.GCExecutor;
import com.nearme.game.sdk.common.util.IOUtil;
import com.nearme.game.sdk.common.util.LongSparseArray;
import com.nearme.game.sdk.component.proxy.ProxyActivity;
import com.nearme.game.sdk.component.proxy.ProxyApiService;
import com.nearme.plugin.framework.LogUtils;
import com.nearme.plugin.framework.PluginInstaller;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Talks to the plugin service over a bound Messenger. Requests run on the executor and block on
 * bindLock until bound, then on initLock until request 7001 succeeds. Results come back through
 * replyMessenger and reach callbacks on handler.
 */
@SuppressLint("HandlerLeak")
public abstract class GameCenterBase {
	
	protected GameCenterSettings settings;
	private boolean debugMode = true;
	
	Messenger serviceMessenger;
	
	protected Context appContext;
	
	protected Handler handler;
	
	/**
	 * Static map keyed by request seq, shared by every instance. An entry is removed only when its
	 * response arrives or release clears the map.
	 */
	static LongSparseArray<ApiCallback> callbacks = new LongSparseArray<ApiCallback>();
	
	final byte[] bindLock = new byte[0];
	final byte[] initLock = new byte[0];
	
	private static GCExecutor executor;
	/**
	 * MIN_VALUE means nothing is pending. Only one resume or pause is kept, so a later one
	 * overwrites an earlier one.
	 */
	int pendingRequestCode = Integer.MIN_VALUE;
	/**
	 * Codes that may proceed before init succeeds. 7001 is the init request itself, so it must
	 * never wait for init.
	 */
	static List<Integer> initFreeCodes = new ArrayList<Integer>();
	private static List<Integer> singleGameCodes = new ArrayList<Integer>();
	
	static {
		//初始化必不要依赖初始化的请求码
		initFreeCodes.add(7001);
		initFreeCodes.add(7015);
		//可在单机游戏中使用的请求码
		singleGameCodes.add(7001);
		singleGameCodes.add(7008);
		singleGameCodes.add(7013);
		singleGameCodes.add(7015);
		singleGameCodes.add(7016);
		singleGameCodes.add(7017);
		
		executor = new GCExecutor();
	}
	
	/**
	 * Each new connection resets initDone and re-sends init, so requests wait again until the new
	 * binding succeeds.
	 */
	ServiceConnection serviceConnection = new ServiceConnection(){
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder){
        	LogUtils.log("GCInternal", "onServiceConnected service = " + iBinder);
    		serviceMessenger = new Messenger(iBinder);
    		initDone = false;
    		// Wakes RequestSender threads blocked on bindLock waiting for the service.
    		synchronized(bindLock){
    			LogUtils.log("GCInternal", "onServiceConnected release lock.");
    			bindLock.notifyAll();
    		}
    		// Re-arms the single bind retry for any later disconnect.
    		retryAllowed.set(true);
    		//服务建立Binder通道之后，发起初始化请求
    		sendRequest(7001, settings, new ApiCallback(){
    			public void onCallback(ApiResult result){
    				if(ApiResult.RESULT_CODE_SUCCESS == result.resultCode){
    					synchronized(initLock){
    						initDone = true;
        					initLock.notifyAll();
    					}
    					// 初始化完成前收到的resume或pause请求，在初始化成功后补发
						if(pendingRequestCode != Integer.MIN_VALUE){
							// Replayed with no data and no callback, matching what sendRequestCode
							// sent.
							sendRequest(pendingRequestCode, null, null);
							pendingRequestCode = Integer.MIN_VALUE;
						}
    				}
    			}
    		});
    	}
    	public final void onServiceDisconnected(ComponentName componentName){
    		LogUtils.log("GCInternal", "onServiceDisconnected.");
    		serviceMessenger = null;
    	}
    };
    private AtomicBoolean retryAllowed = new AtomicBoolean(true);
    /**
     * First run rebinds and reschedules itself 1 s later. If the service is still missing on the
     * second run, waiters are released so they report "service is null", and retry is re-armed.
     */
    Runnable bindRetryTask = new Runnable(){
    	@Override
    	public final void run() {
    		synchronized(bindLock){
    			if (null == serviceMessenger) {
					if (retryAllowed.compareAndSet(true, false)) {
						LogUtils.log("GCInternal", "retry bind service.");
						bindProxyService(appContext);
						handler.postDelayed(this, 1000L);
					} else {
						LogUtils.log("GCInternal", "waitService time out after retry release lock.");
						bindLock.notifyAll();
						retryAllowed.set(true);
					}
				}
    		}
    	}
    };
    boolean initDone = false;
    /**
     * Releases init waiters after the timeout even if init never succeeds. Waiters then see
     * initDone false and fail with 1010.
     */
    Runnable initTimeoutTask = new Runnable(){
    	@Override
    	public final void run() {
    		synchronized(initLock){
    			if(!initDone){
    				LogUtils.log("GCInternal", "do init timeout release lock.");
    				initLock.notifyAll();
    			}
    		}
    	}
    };
	
	@SuppressLint("HandlerLeak")
	Messenger replyMessenger = new Messenger(new Handler(){
		@SuppressWarnings("unchecked")
		public void handleMessage(Message message){
			if(GCConst.INTER_RESPONSE_MSG == message.what){
				if(message.obj instanceof Bundle){
					Bundle data = (Bundle)message.obj;
					ApiResult result = (ApiResult)data.getSerializable("result");
					if(null == result){
						LogUtils.log("GCInternal", "bundle get api result error, " + data.toString());
						return;
					}
					LogUtils.log("GCInternal", "receive response " + result.getRequestCode());
					ApiCallback callback = callbacks.get(result.getSeq());
					if(null != callback){
						Message msg = handler.obtainMessage(GCConst.START_RESPONSE_MSG);
						ApiResultHolder holder = new ApiResultHolder(); 
						holder.result = result;
						holder.callback = callback;
						msg.obj = holder;
						handler.sendMessage(msg);
					}
				}
			}
		}
	});
	
	/**
	 * Must run in the game's main process after the plugin installs, or it throws. Stored settings
	 * are filled with this package's name and version.
	 */
	protected GameCenterBase(Context context, GameCenterSettings settings){
		this.appContext = context;
		this.settings = settings;
		settings.pkgName = context.getPackageName();
		try {
			final PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			settings.versionCode = packageInfo.versionCode;
			settings.versionName = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		handler = new Handler(){
			@SuppressWarnings("unchecked")
			public void handleMessage(Message message){
				ApiResultHolder holder = null;
				switch(message.what){
				case GCConst.START_RESPONSE_MSG:
					holder = (ApiResultHolder)message.obj;
					callbacks.remove(holder.result.getSeq());
					holder.callback.onCallback(holder.result);
					break;
				// Local failures: the callback was never registered, so nothing is removed from
				// callbacks.
				case 1:
					holder = (ApiResultHolder)message.obj;
					holder.callback.onCallback(holder.result);
					break;
				default:
					break;
				}
			};
		};
		
		this.debugMode = settings.isDebugModel;
    	LogUtils.logInit(this.debugMode, "GameCenterSDK");
    	if(!PluginInstaller.installPlugin(context, "oppo_game_service.so", "oppo_game_service_208.so")){
    		throw new RuntimeException("install game service failed!");
    	}
    	
    	if(!context.getApplicationInfo().packageName.equals(AppUtil.getCurrentProcessName(context))){
    		throw new RuntimeException("请参照接入文档只能在游戏主进程中调用init操作!");
    	}
    	AppUtil.exitSdkPluginProcess(context);
    	
    	bindProxyService(context);
	}
	
	private void bindProxyService(Context context){
		Intent intent = new Intent(context, ProxyApiService.class);
        intent.putExtra("PLUGIN_NAME", "oppo_game_service.so");
        intent.putExtra("LAUNCH_COMPONENT",
				"com.nearme.game.service.ui.service.ApiPluginService");
        intent.putExtra("PARAM_COMM_ACT_NAME",
        		ProxyActivity.class.getName());
        intent.putExtra("LOG_ENABLE", debugMode);
        intent.putExtra("LOG_TAG", "GameCenterSDK");
        context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
	}
	
	final void sendRequestCode(final int requestCode) {
		this.sendRequest(requestCode, null, null);
	}

	final void requestToken(final ApiCallback callback) {
		this.sendRequest(7012, null, callback);
	}
	
	final void reportData(Object data) {
		this.sendRequest(7013, data, null);
	}
	
	/**
	 * Before init, resume and pause are deferred rather than sent. The single-game check runs on
	 * the caller's thread, so a forbidden code throws to the caller.
	 */
	final void sendRequest(final int requestCode, Object requestData,
			final ApiCallback callback) {
		if (!initDone) {
			if (7016 == requestCode
					|| 7017 == requestCode) {
				LogUtils.log("GCInternal",
						"receive resume or pause before init accomplish, request is " + requestCode);
				pendingRequestCode = requestCode;
				return;
			}
		}
		final ApiRequest req = new ApiRequest();
		req.requestCode = requestCode;
		if (requestData != null) {
			byte[] params = IOUtil.ObjectToByte(requestData);
			req.params = params;
		}
		LogUtils.log("GCInternal", "receive request "	+ req.requestCode);
		if (settings.isSingleGame && !singleGameCodes.contains(req.requestCode)) {
			throw new RuntimeException("单机游戏请勿调用支付、退出引导之外的其他接口, requestCode = " + req.requestCode);
		}
		executor.execute(new RequestSender(this, req, callback));
	}

	/**
	 * Launches a plugin activity through ProxyActivity instead of sending a message. A result only
	 * returns if a callback was given, which is when seq and replyMessenger are attached.
	 */
	final void startComponent(final Context context, final int requestCode, final ApiCallback callback) {
		if (settings.isSingleGame && !singleGameCodes.contains(requestCode)) {
			throw new RuntimeException("单机游戏请勿调用支付、退出引导之外的其他接口, requestCode = " + requestCode);
		}
		executor.execute(new Runnable() {
			public void run() {
				String componentSimpleName = getComponentSuffix(requestCode);
				// Blocks this executor thread for up to 5 s. Init-free codes such as exit (7015)
				// start at once.
				if(!initDone && !initFreeCodes.contains(requestCode)){
					handler.postDelayed(initTimeoutTask, 5000L);
					try {
						synchronized(initLock){
							if(!initDone){
								initLock.wait();
							}
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					if(!initDone){
						String msg = "start " + componentSimpleName + " failed, for init not accomplished.";
						if(null != callback){
							ApiResultHolder holder = new ApiResultHolder();
							ApiResult res = new ApiResult();
							res.resultCode = 1010;
							res.resultMsg = msg;
							holder.callback = callback;
							holder.result = res;
							Message message = handler.obtainMessage(1);
							message.obj = holder; 
							handler.sendMessage(message);
						}
						LogUtils.log("GCInternal", msg);
						return;
					}
				}
				Intent intent = new Intent(context, ProxyActivity.class);
				intent.putExtra("PLUGIN_NAME", "oppo_game_service.so");
				intent.putExtra("LAUNCH_COMPONENT", "com.nearme.game.service.ui.activity." + componentSimpleName);
				if(callback != null){
					// Seq is the current time plus the hash. Two callbacks can collide, for
					// example time 1000 with hash 5 and time 1001 with hash 4. The later put then
					// replaces the earlier entry.
					long seq = System.currentTimeMillis() + callback.hashCode();
					intent.putExtra("key_seq", seq);
					intent.putExtra("key_request_code", requestCode);
					intent.putExtra("key_messager", replyMessenger);
					if(null != callbacks){
						callbacks.put(seq, callback);
					}
				}
				// A Service context has no task, so starting an activity from it needs
				// FLAG_ACTIVITY_NEW_TASK.
				if (context instanceof Service) {
	        		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        	}
				context.startActivity(intent);
			}
		});
	}

	protected abstract String getComponentSuffix(final int requestCode);
	
	/**
	 * Drops pending timeout tasks and all registered callbacks, so outstanding responses are then
	 * ignored.
	 */
	final synchronized void release() {
		handler.removeCallbacks(bindRetryTask);
		handler.removeCallbacks(initTimeoutTask);
		callbacks.clear();
		if (appContext != null) {
			if (serviceMessenger != null) {
				appContext.unbindService(serviceConnection);
			}
			AppUtil.exitSdkPluginProcess(appContext);
		}
	}
}
