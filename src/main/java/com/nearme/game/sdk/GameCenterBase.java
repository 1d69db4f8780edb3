/*
 * Connects a game to a service hosted in an installed plugin. The constructor fills settings with
 * package name and version, installs the plugin and binds it, but only from the main process. The
 * connection callback then sends request 7001 with those settings. sendRequest turns a parameter
 * into an ApiRequest and queues a RequestSender, while startComponent launches a proxy activity
 * named by the subclass. Both paths file callbacks in the static callbacks table under a
 * time-plus-hash seq that the reply must carry back. Single-game settings restrict the usable
 * codes, and resume or pause codes sent before init are held in pendingRequestCode.
 */
package com.nearme.game.sdk;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.widget.Toast;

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
 * 游戏中心
 *
 * Talks to the plugin service over a bound Messenger. Requests run on the executor and block on
 * bindLock until bound, then on initLock until request 7001 succeeds. Replies come back through
 * replyMessenger and reach callbacks through ResponseHandler; local failures go through handler.
 */
@SuppressLint("HandlerLeak")
public abstract class GameCenterBase {

    protected Context appContext;
    /**
     * Set on connect and cleared on disconnect or after a failed send; while it is null,
     * RequestSender waits on bindLock.
     */
    Messenger serviceMessenger;
    protected GameCenterSettings settings;

    /**
     * bindLock and initLock are zero-length arrays used only as monitors. Senders wait on bindLock
     * until a connect or a retry task notifies, and on initLock until InitCallback or
     * initTimeoutTask notifies.
     */
    final byte[] bindLock = new byte[0];
    final byte[] initLock = new byte[0];
    final byte[] timeoutLock = new byte[0];
    /**
     * Copied from settings in the constructor and passed to the plugin as its log switch by
     * bindService.
     */
    private boolean debugModel = true;
    private boolean debugMode = true;
    /**
     * CallbackHandler built in the constructor; it carries locally made failure results and runs
     * the bind-retry and init-timeout tasks.
     */
    protected Handler handler;
    private static GCExecutor executor;
    /**
     * Static, so one table serves every instance; entries are keyed by seq, removed by
     * ResponseHandler when the matching reply arrives, and all dropped by release.
     */
    static LongSparseArray<ApiCallback> callbacks = new LongSparseArray<ApiCallback>();
    static List<Integer> initCodes = new ArrayList<Integer>();
    /**
     * Codes allowed out before init finishes. 7001 must be here, or the init request would wait on
     * its own completion until the timeout fired.
     */
    static List<Integer> initFreeCodes = new ArrayList<Integer>();
    /**
     * With settings.isSingleGame set, any code outside this list makes sendRequest,
     * sendRequestWithContext and startComponent throw on the caller's thread.
     */
    private static List<Integer> singleGameCodes = new ArrayList<Integer>();

    static {
        initCodes.add(7001);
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
        // A single static executor runs each RequestSender and each component launch, so the lock
        // waits happen off the caller's thread.
        executor = new GCExecutor();
    }

    protected GameCenterBase(Context context, GameCenterSettings param) {
        appContext = context;
        settings = param;
        // settings is filled in place, so the caller's object is changed and later goes out as the
        // 7001 parameter.
        settings.pkgName = context.getPackageName();
        PackageInfo packInfo;
        try {
            packInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            settings.versionCode = packInfo.versionCode;
            settings.versionName = packInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // A plain Handler binds to the looper of the constructing thread, so callback deliveries
        // and the delayed retry and timeout tasks run there.
        handler = new CallbackHandler();

        debugModel = param.isDebugModel;
        LogUtils.logInit(debugModel, "GameCenterSDK");
        boolean isInstall = PluginInstaller.install(context, "oppo_game_service.so", "oppo_game_service_206.so");
        if (isInstall) {//检查成功后绑定Service
            ApplicationInfo appInfo = context.getApplicationInfo();
            String currentProcessName = AppUtil.getCurrentProcessName(context);
            // The main process is the one whose name equals the package name; any other process
            // gets an IllegalStateException and no bind happens.
            if (appInfo.packageName.equals(currentProcessName)) {
                AppUtil.exitSdkPluginProcess(context);
                bindService(context);
            } else {
                throw new IllegalStateException("\u8bf7\u53c2\u7167\u63a5\u5165\u6587\u6863\u53ea\u80fd\u5728\u6e38\u620f\u4e3b\u8fdb\u7a0b\u4e2d\u8c03\u7528init\u64cd\u4f5c!");
            }
        } else {
            throw new IllegalStateException("install game service failed!");
        }
    }

    /**
     * Binds ProxyApiService with extras that name the plugin archive, the service class to launch
     * inside it, the proxy activity and the log settings; the result arrives in serviceConnection.
     */
    private void bindService(final Context ctx) {
        Intent intent = new Intent(ctx, ProxyApiService.class);
        intent.putExtra("PLUGIN_NAME", "oppo_game_service.so");
        intent.putExtra("LAUNCH_COMPONENT", "com.nearme.game.service.ui.service.ApiPluginService");
        intent.putExtra("PARAM_COMM_ACT_NAME", ProxyActivity.class.getName());
        intent.putExtra("LOG_ENABLE", debugModel);
        intent.putExtra("LOG_TAG", "GameCenterSDK");
        ctx.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Same bind as bindService, used by bindRetryTask, with debugMode passed as the log switch
     * instead of debugModel.
     */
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

    /**
     * 7012 is the same code requestTokenAndSsoid sends.
     */
    final void requestToken(final ApiCallback callback) {
        this.sendRequest(7012, null, callback);
    }

    ServiceConnection serviceConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName name, IBinder service) {
            LogUtils.log("GCInternal", "onServiceConnected service = " + service);
            serviceMessenger = new Messenger(service);
            // A new connection has to be initialized again, so gated requests wait until the 7001
            // reply for this connection succeeds.
            initDone = false;

            // Wakes RequestSenders blocked for a connection so they continue with the new
            // messenger.
            synchronized (bindLock) {
                LogUtils.log("GCInternal", "onServiceConnected release lock.");
                bindLock.notifyAll();
            }

            // Re-arms the one-time retry so a later loss of connection can retry again.
            canRetryBind.set(true);
            // Init starts on every connect; InitCallback sets initDone and wakes the initLock
            // waiters.
            sendRequest(7001, settings, new InitCallback(GameCenterBase.this));
        }

        public final void onServiceDisconnected(ComponentName name) {
            LogUtils.log("GCInternal", "onServiceDisconnected.");
            // After this, new requests wait on bindLock again until a reconnect happens or the
            // retry gives up.
            serviceMessenger = null;
        }
    };

    /**
     * Each flag permits one rebind per wait: the first run of its task clears the flag and binds,
     * and the next run, one second later and still unbound, wakes the waiters and sets the flag
     * back.
     */
    private AtomicBoolean canRetryBind = new AtomicBoolean(true);
    private AtomicBoolean retryAllowed = new AtomicBoolean(true);
    /**
     * Posted by RequestSender one second into its bindLock wait. Example: still unbound at 1 s, it
     * rebinds and reposts itself. Still unbound at 2 s, it notifies bindLock, so the sender moves
     * on and reports "service is null". If a connect came first, it does nothing.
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
    /**
     * Cleared on each connect and set to true only by InitCallback.onSuccess, inside initLock.
     */
    boolean initDone = false;//用来判断init是否完成

    /**
     * service未连接时重试绑定一次
     */
    Runnable retryBindTask = new Runnable() {
        @Override
        public final void run() {
            synchronized (bindLock) {
                if (null == serviceMessenger) {
                    // Same one-retry scheme as bindRetryTask, driven by canRetryBind and
                    // bindService.
                    if (canRetryBind.compareAndSet(true, false)) {
                        LogUtils.log("GCInternal", "retry bind service.");
                        bindService(appContext);
                        handler.postDelayed(retryBindTask, 1000L);
                    } else {
                        LogUtils.log("GCInternal", "waitService time out after retry release lock.");
                        bindLock.notifyAll();
                        canRetryBind.set(true);
                    }
                }
            }
        }
    };

    /**
     * Posted five seconds ahead of each init wait. If init still has not finished when it runs, it
     * wakes every initLock waiter, and each then fails its callback with code 1010.
     */
    Runnable initTimeoutTask = new Runnable() {
        @Override
        public final void run() {
            synchronized (initLock) {
                if (!initDone) {
                    LogUtils.log("GCInternal", "do init timeout release lock.");
                    initLock.notifyAll();
                }
            }
        }
    };

    final void requestWithCode(int requestCode) {
        sendRequest(requestCode, null, null);
    }

    final void requestTokenAndSsoid(ApiCallback callback) {
        sendRequest(7012, null, callback);
    }

    /**
     * 7013 carries report data; GameCenterImpl sends ReportParam objects with it.
     */
    final void reportData(Object param) {
        sendRequest(7013, param, null);
    }

    final void sendRequest(final int requestCode, final Object param, final ApiCallback callback) {
        // Resume or pause before init is not queued. Only the latest such code is kept, and
        // InitCallback sends it once init succeeds. Example: 7017 then 7016 (the code onResume
        // sends) before init leaves only 7016 pending.
        if (!initDone && (7016 == requestCode || 7017 == requestCode)) {
            LogUtils.log("GCInternal", "receive resume or pause before init accomplish, request requestCode is " + requestCode);
            pendingRequestCode = requestCode;
            return;
        }

        ApiRequest request = new ApiRequest();
        request.requestCode = requestCode;
        if (param != null) {
            // A null parameter leaves params unset; otherwise it travels as the bytes IOUtil
            // produces.
            request.params = IOUtil.ObjectToByte(param);
        }

        LogUtils.log("GCInternal", "receive request requestCode is " + request.requestCode);
        // The single-game check throws before anything is queued, so a rejected code never reaches
        // the executor.
        if (settings.isSingleGame && !singleGameCodes.contains(request.requestCode)) {
            throw new IllegalStateException("\u5355\u673a\u6e38\u620f\u8bf7\u52ff\u8c03\u7528\u652f\u4ed8\u3001\u9000\u51fa\u5f15\u5bfc\u4e4b\u5916\u7684\u5176\u4ed6\u63a5\u53e3, requestCode = " + request.requestCode);
        }

        executor.execute(new RequestSender(this, request, callback));
    }

    /**
     * Given to the service as replyTo and as an intent extra; its ResponseHandler matches replies
     * to callbacks by seq.
     */
    @SuppressLint("HandlerLeak")
    Messenger replyMessenger = new Messenger(new ResponseHandler());

    final void sendRequestWithContext(final Context context, final int requestCode, final ApiCallback callback) {
        if (settings.isSingleGame && !singleGameCodes.contains(requestCode)) {
            throw new IllegalStateException("\u5355\u673a\u6e38\u620f\u8bf7\u52ff\u8c03\u7528\u652f\u4ed8\u3001\u9000\u51fa\u5f15\u5bfc\u4e4b\u5916\u7684\u5176\u4ed6\u63a5\u53e3, requestCode = " + requestCode);
        }

        startComponent(context, requestCode, callback);
    }

    /**
     * Maps a request code to the simple class name of the activity the plugin should open.
     */
    protected abstract String getActivityClassName(int requestCode);

    final void startComponent(final Context context, final int requestCode, final ApiCallback callback) {
        if (settings.isSingleGame && !singleGameCodes.contains(requestCode)) {
            throw new RuntimeException("单机游戏请勿调用支付、退出引导之外的其他接口, requestCode = " + requestCode);
        }
        executor.execute(new Runnable() {
            public void run() {
                // Looked up first so the failure message below can name the component.
                String componentSimpleName = getComponentSuffix(requestCode);
                // Same init gate as RequestSender: codes outside initFreeCodes wait on initLock,
                // bounded by the five-second timeout task.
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
                    // Init still unfinished after the wait means the launch is dropped, and a
                    // non-null callback gets code 1010 through the handler.
                    if(!initDone){
                        String msg = "start " + componentSimpleName + " failed, for init not accomplished.";
                        if(null != callback){
                            ResultHolder holder = new ResultHolder();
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
                    // seq is the current time in milliseconds plus the callback's hash, and the
                    // reply must carry it in ApiResult.seq. Example: time 5000 and hash 42 give
                    // seq 5042.
                    long seq = System.currentTimeMillis() + callback.hashCode();
                    intent.putExtra("key_seq", seq);
                    intent.putExtra("key_request_code", requestCode);
                    intent.putExtra("key_messager", replyMessenger);
                    if(null != callbacks){
                        callbacks.put(seq, callback);
                    }
                }
                // A Service context has no task of its own, so the activity needs
                // FLAG_ACTIVITY_NEW_TASK to start from it.
                if (context instanceof Service) {
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                context.startActivity(intent);
            }
        });
    }

    protected String getComponentSuffix(final int requestCode) {
        return getActivityClassName(requestCode);
    }

    /**
     * 回收
     */
    final synchronized void release() {
        // Removes the queued bind-retry and init-timeout tasks and drops all registered callbacks,
        // so later service replies find no callback to call.
        handler.removeCallbacks(bindRetryTask);
        handler.removeCallbacks(initTimeoutTask);
        callbacks.clear();
        if (null != appContext) {
            // Unbinds only while connected; after a disconnect serviceMessenger is null and the
            // unbind is skipped.
            if (null != serviceMessenger) {
                appContext.unbindService(serviceConnection);
            }
            AppUtil.exitSdkPluginProcess(appContext);
        }
    }

    /**
     * Integer.MIN_VALUE marks that no resume or pause code is pending.
     */
    int pendingRequestCode = Integer.MIN_VALUE;

    /**
     * 通过主线程Handler把结果回传给回调
     */
    void postResult(ApiCallback callback, String resultMsg, int code) {
        ResultHolder holder = new ResultHolder();
        ApiResult result = new ApiResult();
        result.resultCode = code;
        result.resultMsg = resultMsg;
        holder.callback = callback;
        holder.result = result;
        // what 1 is the only message kind CallbackHandler acts on.
        Message message = handler.obtainMessage(1);
        message.obj = holder;
        handler.sendMessage(message);
    }

    String getActivityFullName(String className) {
        return "com.nearme.game.service.ui.activity." + className;
    }

    void unbindGameService() {
        if (null != appContext && null != serviceConnection) {
            appContext.unbindService(serviceConnection);
        }
    }

    /**
     * Runs on the executor. It waits for a connection, then for init unless the code is init-free,
     * then stamps seq, files the callback and sends the request. Each failure path reports code
     * 1010 to a non-null callback through handler.
     */
    static final class RequestSender implements Runnable{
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
            // The null check is repeated under bindLock, so a connect landing between the two
            // checks is seen. That also keeps the wait from starting after notifyAll has already
            // run.
            if(null == owner.serviceMessenger){
                try {
                    synchronized(owner.bindLock){
                        if(null == owner.serviceMessenger){
                            // The retry task goes out before the wait; after at most one rebind it
                            // wakes this thread even if no connection comes.
                            owner.handler.postDelayed(owner.bindRetryTask, 1000L);
                            owner.bindLock.wait();
                        }
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } 

            // Getting here with no messenger means the retry gave up or the wait was interrupted.
            if(null != owner.serviceMessenger){
                if(!owner.initDone && !GameCenterBase.initFreeCodes.contains(request.requestCode)){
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
                            ResultHolder holder = new ResultHolder();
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
                // Filing happens after the init gate, so a request that fails on init leaves no
                // entry in callbacks.
                if(callback != null){
                    long seq = System.currentTimeMillis() + callback.hashCode();
                    request.seq = seq;
                    GameCenterBase.callbacks.put(seq, callback);
                }
                Message message = Message.obtain();
                Bundle data = new Bundle();
                data.putSerializable("requst", request);
                message.obj = data;
                // replyTo routes the service's answer to ResponseHandler on replyMessenger.
                message.replyTo = owner.replyMessenger;
                try {
                    owner.serviceMessenger.send(message);
                    hasError = false;
                } catch (RemoteException e) {
                    LogUtils.log("GCInternal", e.getMessage());
                    if(null != callback){
                        ResultHolder holder = new ResultHolder();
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
                        // An unbind brings no onServiceDisconnected, so the dead messenger is
                        // dropped here and the next request binds again.
                        owner.serviceMessenger = null;
                    } catch (Exception ex){
                        // serviceMessenger is cleared when unbinding throws as well.
                        owner.serviceMessenger = null;
                    }
                }
            } else {
                LogUtils.log("GCInternal", "failed send request " + request.requestCode + " for service is null.");
                if(null != callback){
                    ResultHolder holder = new ResultHolder();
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

    /**
     * Result handler for request 7001, filed in callbacks like any other request, so
     * ResponseHandler calls it with the reply.
     */
    static final class InitCallback implements ApiCallback {

        private GameCenterBase base;

        InitCallback(GameCenterBase base) {
            this.base = base;
        }

        @Override
        public final void onSuccess(String result) {
            synchronized (base.initLock) {
                // initDone is set inside initLock, so a waiter that rechecks it under the same
                // lock cannot miss the notify.
                base.initDone = true;
                base.initLock.notifyAll();
            }
            LogUtils.log("GCInternal", "init success.");

            // A resume or pause held back before init goes out now, then the slot is cleared.
            if (Integer.MIN_VALUE != base.pendingRequestCode) {
                base.requestWithCode(base.pendingRequestCode);
                base.pendingRequestCode = Integer.MIN_VALUE;
            }
        }

        @Override
        public final void onFailure(String msg, int resultCode) {
            synchronized (base.initLock) {
                // Waiters are woken at once instead of after the five-second timeout; initDone
                // stays false, so each fails with 1010.
                base.initLock.notifyAll();
            }
            Toast.makeText(base.appContext, "init failed : " + msg, Toast.LENGTH_SHORT).show();
        }
    }
}
