/*
 * Connects a game to a game-service plugin behind a bound proxy service, and routes numbered API
 * requests and plugin activity launches to it. The constructor hooks activity lifecycle, installs
 * the plugin and binds the service. On each connect the client marks itself uninitialized and
 * sends request 7001 with InitResultCallback. Each request is serialized and handed to
 * RequestSender on a shared executor, which waits on serviceLock for a messenger and on initLock
 * for init, then sends the request with replyMessenger as its reply target. Replies find their
 * callbacks in the static pendingCallbacks map by seq, while failures found locally reach
 * callbacks through mHandler.
 */
package com.nearme.game.sdk;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.TextUtils;

import com.nearme.game.sdk.callback.ApiCallback;
import com.nearme.game.sdk.callback.GameExitCallback;
import com.nearme.game.sdk.callback.SinglePayCallback;
import com.nearme.game.sdk.common.config.Constants;
import com.nearme.game.sdk.common.hook.HookUtil;
import com.nearme.game.sdk.common.hook.InstrumentationCallback;
import com.nearme.game.sdk.common.hook.ProxyInstrumentationImp;
import com.nearme.game.sdk.common.model.ApiRequest;
import com.nearme.game.sdk.common.model.ApiResult;
import com.nearme.game.sdk.common.model.biz.GameCenterSettings;
import com.nearme.game.sdk.common.model.biz.PayInfo;
import com.nearme.game.sdk.common.model.biz.ReportParam;
import com.nearme.game.sdk.common.model.biz.ReportUserGameInfoParam;
import com.nearme.game.sdk.common.model.biz.ReqUserInfoParam;
import com.nearme.game.sdk.common.util.AppUtil;
import com.nearme.game.sdk.common.util.GCExecutor;
import com.nearme.game.sdk.common.util.IOUtil;
import com.nearme.game.sdk.common.util.LongSparseArray;
import com.nearme.game.sdk.common.util.MainThreadHandler;
import com.nearme.game.sdk.component.PayResultReceiver;
import com.nearme.game.sdk.component.proxy.ExitActivity;
import com.nearme.game.sdk.component.proxy.ProxyActivity;
import com.nearme.game.sdk.component.proxy.ProxyApiService;
import com.nearme.plugin.framework.LogUtils;
import com.nearme.plugin.framework.PluginLoader;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Game Service dispatcher
 */
public abstract class GameServiceClient {
    /**
     * Sent as the parameter of init request 7001 on every connect; isSingleGame gates the request
     * whitelist.
     */
    protected GameCenterSettings mGameCenterSettings;
    /**
     * Holds the application context rather than the caller's, so binding and activity starts keep
     * no activity alive.
     */
    protected Context mContext;
    // Game Service
    Messenger serviceMessenger;
    /**
     * Allows one rebind per wait: bindRetryTask sets it to false when it rebinds, and it returns
     * to true when that wait ends or a connection arrives.
     */
    private AtomicBoolean bindRetryFlag = new AtomicBoolean(true);
    private boolean debugMode = true;
    /**
     * The one connection object used by bindApiService; unbindService passes the same instance.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            LogUtils.log("GCInternal", "onServiceDisconnected.");
            // Clearing the messenger makes later RequestSender runs wait for a new connection
            // instead of sending to a dead binder.
            serviceMessenger = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            LogUtils.log("GCInternal", "onServiceConnected service = " + service);
            serviceMessenger = new Messenger(service);
            // A new connection needs its own init, so requests that are not init-free wait again
            // until this connection's 7001 reply sets it back to true.
            initialized = false;
            // Wakes RequestSender threads blocked on serviceLock; they then move on to the init
            // wait, which the 7001 request below ends.
            synchronized (serviceLock) {
                LogUtils.log("GCInternal", "onServiceConnected release lock.");
                serviceLock.notifyAll();
            }
            // Restores the single rebind allowance for the next time the service is missing.
            bindRetryFlag.set(true);
            // Goes through the normal request path; 7001 is in initFreeCodes, so it does not wait
            // on the init it performs.
            doApiRequest(7001, mGameCenterSettings, new InitResultCallback(GameServiceClient.this));
            try {
                // Binder death runs ServiceDeathListener, which clears the messenger and rebinds;
                // a failed link only prints the error.
                service.linkToDeath(new ServiceDeathListener(), 0);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    };
    /**
     * Empty array used only as a monitor: RequestSender waits on it for a messenger, and
     * onServiceConnected and bindRetryTask notify it.
     */
    final byte[] serviceLock;
    /**
     * Posted 1s after a sender starts waiting for the service. Example with no connection ever
     * arriving: at 1s the flag is true, so it rebinds and reposts itself; at 2s the flag is false,
     * so waiters wake with a null messenger and fail with 1010, and the flag is reset. If the
     * messenger is set by then, it does nothing.
     */
    Runnable bindRetryTask = new Runnable() {

        @Override
        public void run() {
            synchronized (serviceLock) {
                if (null == serviceMessenger) {
                    // 只重试一次
                    if (bindRetryFlag.compareAndSet(true, false)) {
                        LogUtils.log("GCInternal", "retry bind service.");
                        bindApiService(mContext);
                        mHandler.postDelayed(this, 1000L);
                    } else {
                        LogUtils.log("GCInternal", "waitService time out after retry release lock.");
                        serviceLock.notifyAll();
                        bindRetryFlag.set(true);
                    }
                }
            }
        }
    };
    /**
     * Monitor for the init wait; InitResultCallback notifies it on either outcome, and
     * initTimeoutTask notifies it after 5s.
     */
    final byte[] initLock;
    /**
     * Reset on each connect; set to true only by a successful 7001 reply.
     */
    boolean initialized = false;
    /**
     * Integer.MIN_VALUE means nothing is queued; otherwise it holds the latest 7016 or 7017 seen
     * before init. Example: resume then pause before init leaves 7017, so only 7017 is sent once
     * init succeeds.
     */
    int pendingRequestCode = Integer.MIN_VALUE;
    /**
     * Wakes init waiters 5s after they start if init has not finished; they then see initialized
     * false and report 1010. Each waiting sender posts it again, and destroy removes all pending
     * posts.
     */
    Runnable initTimeoutTask = new Runnable() {

        @Override
        public void run() {
            synchronized (initLock) {
                if (!initialized) {
                    LogUtils.log("GCInternal", "do init timeout release lock.");
                    initLock.notifyAll();
                }
            }
        }
    };
    /**
     * Codes that skip the init wait: 7001 must, since it is the init request and would otherwise
     * wait for its own reply; 7015 is let through as well.
     */
    static List<Integer> initFreeCodes;
    /**
     * Static, so shared by every client instance: maps a seq to its callback until the reply
     * arrives and the entry is removed; destroy clears it.
     */
    static LongSparseArray<ApiCallback> pendingCallbacks = new LongSparseArray<>();
    /**
     * Set from the first non-proxy activity resumed; onResume never replaces it once set.
     */
    protected WeakReference<Activity> gameHomeAct;
    /**
     * Called when a reply carries result code 2001; set through onAppExit.
     */
    protected GameExitCallback mAppExitCallback;
    /**
     * Receives replies both to sent requests and from plugin activities, since both carry this
     * messenger. The ApiResult comes from the Bundle under "result"; its seq picks the callback,
     * 1001 goes to onSuccess and any other code to onFailure with that code. A reply whose seq has
     * no entry only logs.
     */
    Messenger replyMessenger = new Messenger(new MainThreadHandler() {

        @Override
        public void handleMessage(Message msg) {
            if (msg.obj instanceof Bundle) {
                Bundle bundle = (Bundle) msg.obj;
                Serializable serializable = bundle.getSerializable("result");
                if (serializable != null && serializable instanceof ApiResult) {
                    ApiResult result = (ApiResult) serializable;
                    // Result code 2001 tears the client down, closes the plugin activities, starts
                    // ExitActivity and notifies the game. destroy() clears the pending callbacks, so no
                    // callback runs for this reply.
                    if (result.resultCode == 2001) {
                        destroy();
                        //关闭插件内部各个Activity
                        ProxyInstrumentationImp.finishGameActivities();
                        try {
                            // 启动代理Activity
                            Intent exitIntent = new Intent();
                            exitIntent.putExtra("PARAM_START_PLUGIN_INTERNAL_ACTIVITIE", true);
                            exitIntent.setClass(mContext, ExitActivity.class);
                            exitIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            if (null != mContext) {
                                mContext.startActivity(exitIntent);
                            }
                        } catch (Throwable throwable) {
                            throwable.printStackTrace();
                        }
                        LogUtils.log("GCInternal", "solveServerInvoke :: RESULT_CODE_EXIT_GAME");
                        if (null != mAppExitCallback) {
                            mAppExitCallback.exitGame();
                        }
                    }

                    ApiCallback callback = pendingCallbacks == null ? null : pendingCallbacks.get(result.seq);
                    if (null != callback) {
                        if (1001 == result.resultCode) {
                            callback.onSuccess(result.resultMsg);
                        } else {
                            callback.onFailure(result.resultMsg, result.resultCode);
                        }
                        // Removed after delivery, so a repeated reply with the same seq calls
                        // nothing.
                        pendingCallbacks.remove(result.seq);
                    }
                    LogUtils.log("GCInternal", "finish handle request " + result.requestCode);
                }
            }
        }
    });
    /**
     * Delivers locally made results: a message with what 1 whose obj is {callback, result} becomes
     * onSuccess for code 1001 and onFailure otherwise, so failures found in executor tasks reach
     * callbacks through this handler. It also runs bindRetryTask and initTimeoutTask.
     */
    protected final Handler mHandler;
    // GC单机版可以使用的接口列表
    private static List<Integer> singleGameCodes;
    /**
     * Runs every RequestSender and every launch task; the lock waits happen inside those tasks.
     */
    private static GCExecutor executor = new GCExecutor();

    static {
        initFreeCodes = new ArrayList<>();
        initFreeCodes.add(7001);
        initFreeCodes.add(7015);

        singleGameCodes = new ArrayList<>();
        singleGameCodes.add(7001);
        singleGameCodes.add(7003);
        singleGameCodes.add(7008);
        singleGameCodes.add(7011);
        singleGameCodes.add(7012);
        singleGameCodes.add(7022);
        singleGameCodes.add(7013);
        singleGameCodes.add(7009);
        singleGameCodes.add(7010);
        singleGameCodes.add(7015);
        singleGameCodes.add(7016);
        singleGameCodes.add(7017);
        singleGameCodes.add(7018);
        singleGameCodes.add(7021);
        singleGameCodes.add(7023);
        singleGameCodes.add(7024);
    }

    /**
     * The locks and mHandler are created before initSdk binds the service, because
     * onServiceConnected and the retry task use them.
     */
    protected GameServiceClient(Context context, final GameCenterSettings gameCenterSettings) {
        LogUtils.log("GCInternal", "Hook init.");
        // Forwards resume and pause of the game's own activities to onResume and onPause, which
        // send 7016 and 7017; ProxyActivity instances are skipped.
        HookUtil.init(context, new InstrumentationCallback() {
            @Override
            public void onActivityCreate(Activity activity) {
            }

            @Override
            public void onActivityStart(Activity activity) {
            }

            @Override
            public void onActivityResume(Activity activity) {
                // delegate之外的Activity只关注onResume,onPause
                if (!(activity instanceof ProxyActivity)) {
                    GameServiceClient.this.onResume(activity);
                    LogUtils.log("GCInternal", "onActivityResume::" + activity);
                }
            }

            @Override
            public void onActivityPause(Activity activity) {
                // delegate之外的Activity只关注onResume,onPause
                if (!(activity instanceof ProxyActivity)) {
                    GameServiceClient.this.onPause();
                    LogUtils.log("GCInternal", "onActivityPause::" + activity);
                }
            }

            @Override
            public void onActivityStop(Activity activity) {
            }

            @Override
            public void onActivityDestroy(Activity activity) {
            }
        });
        serviceLock = new byte[0];
        initLock = new byte[0];
        mContext = context.getApplicationContext();

        mGameCenterSettings = gameCenterSettings;
        mHandler = new MainThreadHandler() {

            @Override
            public void handleMessage(Message msg) {
                // Anything other than what 1 with an Object[] is ignored; the array is read as
                // {callback, result}.
                if (1 == msg.what && msg.obj != null && msg.obj instanceof Object[]) {
                    Object[] targets = (Object[]) msg.obj;
                    ApiCallback apiCallback = (ApiCallback) targets[0];
                    ApiResult result = (ApiResult) targets[1];
                    if (null != apiCallback && null != result) {
                        if (1001 == result.resultCode) {
                            apiCallback.onSuccess(result.resultMsg);
                        } else {
                            apiCallback.onFailure(result.resultMsg, result.resultCode);
                        }
                    }
                }
            }
        };
        initSdk(context, gameCenterSettings);
    }

    /**
     * Runs from the constructor and again from doStartPluginActivity when the service is gone.
     * Throws RuntimeException if the plugin is not installed or when called outside the main
     * process; otherwise it binds the service.
     */
    private void initSdk(Context context, GameCenterSettings gameCenterSettings) {
        debugMode = gameCenterSettings.isDebugModel;
        LogUtils.logInit(debugMode, "GameCenterSDK");
        // Init，检查版本
        int installStatus = PluginLoader.installPlugin(context, "oppo_game_service.so", "oppo_game_service_201502.so");
        if (PluginLoader.STATUS_NOT_INSTALLED == installStatus) {
            throw new RuntimeException("install game service failed!");
        }
        // 防止游戏多进程重复调用init。
        if (!context.getApplicationInfo().packageName.equals(AppUtil.getCurrentProcessName(context))) {
            throw new RuntimeException("请参照接入文档只能在游戏主进程中调用init操作!");
        }
        // 此处判断安装状态，若是REINSTALL状态，则退出插件进程
        if (PluginLoader.STATUS_INSTALLED == installStatus) {
            // 退出当前插件进程
            AppUtil.exitSdkPluginProcess(context);
            LogUtils.log("GCInternal", "PluginLoader.INSTALL_STATUS_REINSTALL");
        }
        bindApiService(context);
    }

    /**
     * Binds ProxyApiService with extras naming the plugin, its service class, the proxy activity
     * and the log settings; BIND_AUTO_CREATE creates the service if needed, and the result arrives
     * later in serviceConnection.
     */
    private void bindApiService(Context context) {
        LogUtils.log("GCInternal", "bindApiService");
        Intent bindIntent = new Intent(context, ProxyApiService.class);
        bindIntent.putExtra("PLUGIN_NAME", "oppo_game_service.so");
        bindIntent.putExtra("LAUNCH_COMPONENT", "com.nearme.game.service.ui.service.ApiPluginService");
        bindIntent.putExtra("PARAM_COMM_ACT_NAME", ProxyActivity.class.getName());
        bindIntent.putExtra("LOG_ENABLE", debugMode);
        bindIntent.putExtra("LOG_TAG", "GameCenterSDK");
        context.bindService(bindIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Catches the IllegalArgumentException the platform throws for a connection that is not bound,
     * so it can be called more than once.
     */
    final void unbindService() {
        if (null != mContext && null != serviceConnection) {
            try {
                mContext.unbindService(serviceConnection);
            } catch (IllegalArgumentException e) {
                if (LogUtils.sDebug) {
                    e.printStackTrace();
                }
            }
        }
    }

    void doApiRequest(int requestCode) {
        doApiRequest(requestCode, null, null);
    }

    void doApiRequest(int requestCode, ApiCallback callback) {
        doApiRequest(requestCode, null, callback);
    }

    void doApiRequest(int requestCode, Object param) {
        doApiRequest(requestCode, param, null);
    }

    /**
     * Only queueing runs on the caller's thread: resume or pause before init is parked in
     * pendingRequestCode, the param is serialized with IOUtil, single-game mode throws for codes
     * outside singleGameCodes, and RequestSender does the rest on the executor. A null param
     * leaves request.params unset.
     */
    void doApiRequest(int requestCode, Object param, ApiCallback callback) {
        // Uses the flag at call time; InitResultCallback sends the queued code later. This check
        // comes before the single-game whitelist.
        if (!initialized && (7016 == requestCode || 7017 == requestCode)) {
            // 记录最后一次需要发送的请求，初始化成功后再发送
            LogUtils.log("GCInternal", "receive resume or pause before init accomplish, request is " + requestCode);
            pendingRequestCode = requestCode;
            return;
        }
        ApiRequest request = new ApiRequest();
        request.requestCode = requestCode;
        if (null != param) {
            request.params = IOUtil.ObjectToByte(param);
        }
        LogUtils.log("GCInternal", "receive request " + request.requestCode);

        if (mGameCenterSettings.isSingleGame) {
            // sdk只能使用单机接口
            if (!singleGameCodes.contains(request.requestCode)) {
                throw new RuntimeException("单机游戏请勿调用登录、支付、退出引导之外的其他接口, requestCode = " + request.requestCode);
            }
        }

        executor.execute(new RequestSender(this, request, callback));
    }

    /**
     * With no live service, this re-runs initSdk and returns without starting the activity or
     * waiting: the callback gets failure 1010.
     */
    void doStartPluginActivity(final Context context, final int requestCode, final ApiCallback callback) {
        // The service counts as live only when both the messenger and its binder exist.
        boolean serviceAvailable = false;
        if (serviceMessenger != null && serviceMessenger.getBinder() != null) {
            serviceAvailable = true;
        }

        if (!serviceAvailable) {
            // 重新初始化并绑定service
            if (mContext != null) {
                // Rebinds through initSdk, which also repeats the install and main-process checks.
                initSdk(mContext, mGameCenterSettings);
                if (null != callback) {
                    callback.onFailure("failed for service is null.", 1010);
                }
                return;
            } else {
                throw new RuntimeException("GameCenterSDK ::init args context is null");
            }
        }
        executor.execute(new Runnable() {

            @Override
            public void run() {
                // Resolved before any wait; the subclass maps only 7015 and 7003.
                String targetComponent = getTargetComponent(requestCode);
                // 如果当前尚未初始化，等待初始化结果(5秒超时)
                if (!initialized && !initFreeCodes.contains(requestCode)) {
                    try {
                        synchronized (initLock) {
                            if (!initialized) {
                                mHandler.postDelayed(initTimeoutTask, 5000L);
                                initLock.wait();
                            }
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // Reached after a timeout, an interrupt, or a notify from a failed init; the
                    // callback gets 1010 through mHandler.
                    if (!initialized) {
                        String errorMsg = "start " + targetComponent + " failed, for init not accomplished.";
                        if (null != callback) {
                            ApiResult result = new ApiResult();
                            result.resultCode = 1010;
                            result.resultMsg = errorMsg;
                            Object[] targets = new Object[]{callback, result};
                            Message msg = mHandler.obtainMessage(1);
                            msg.obj = targets;
                            mHandler.sendMessage(msg);
                        }
                        LogUtils.log("GCInternal", errorMsg);
                        return;
                    }
                }
                // The proxy activity loads the plugin named here and starts the activity given as
                // the launch component.
                Intent launchIntent = new Intent(context, ProxyActivity.class);
                launchIntent.putExtra("PLUGIN_NAME", "oppo_game_service.so");
                launchIntent.putExtra("LAUNCH_COMPONENT", "com.nearme.game.service.ui.activity." + targetComponent);
                if (null != callback) {
                    // The seq ties the activity's reply to the callback: time 5000 plus hashCode
                    // 42 gives 5042, which is stored in pendingCallbacks, and the plugin activity
                    // replies through replyMessenger with that seq. Without a callback, no seq or
                    // messenger is sent.
                    long seq = System.currentTimeMillis() + callback.hashCode();
                    launchIntent.putExtra("key_seq", seq);
                    launchIntent.putExtra("key_request_code", requestCode);
                    launchIntent.putExtra("key_messager", replyMessenger);
                    if (null != pendingCallbacks) {
                        pendingCallbacks.put(seq, callback);
                    }
                }
                // Starting an activity from a non-activity context needs FLAG_ACTIVITY_NEW_TASK on
                // Android.
                if (!(context instanceof Activity)) {
                    launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                context.startActivity(launchIntent);
            }
        });
    }

    /**
     * Returns the activity class name that is appended to the plugin's activity package for a
     * launch code.
     */
    protected abstract String getTargetComponent(int requestCode);

    /**
     * Cancels pending retry and timeout posts, drops all pending callbacks, then unbinds and exits
     * the plugin process. Called from the 2001 reply and from destroyAndExit.
     */
    synchronized void destroy() {
        mHandler.removeCallbacks(bindRetryTask);
        mHandler.removeCallbacks(initTimeoutTask);
        pendingCallbacks.clear();
        if (null != mContext) {
            // unbindService ignores a connection that is not bound; after a disconnect the binding
            // still stands and would reconnect this torn-down client.
            unbindService();
            // 退出插件Application所在process (即退出sdk plugin所在process)
            AppUtil.exitSdkPluginProcess(mContext);
        }
    }

    /**
     * Registered on each connected binder. A death within 1s of the last handled or skipped one
     * only moves the timestamp, so a burst causes one rebind. Example: deaths at 10000 and 10500
     * ms rebind once, and one at 11200 is 700 ms after 10500, so it is skipped as well.
     */
    final class ServiceDeathListener implements IBinder.DeathRecipient {

        private long lastDeathTime;

        @Override
        public void binderDied() {
            long crtTime = System.currentTimeMillis();
            if (crtTime - lastDeathTime < 1000) {
                lastDeathTime = crtTime;
                return;
            }
            LogUtils.log("GCInternal", "::ChildProcessStatusListener:binderDied");
            serviceMessenger = null;
            bindApiService(mContext);
            lastDeathTime = crtTime;
        }
    }

    /**
     * Sends 7016 for each resumed game activity; before init it is only queued.
     */
    void onResume(Activity activity) {
        if (null == gameHomeAct) {
            gameHomeAct = new WeakReference<>(activity);
        }
        doApiRequest(7016);
    }

    /**
     * Sends 7017, which is queued the same way as 7016 before init.
     */
    void onPause() {
        doApiRequest(7017);
    }

    /**
     * Handles one request on the executor in three stages: wait for a messenger, which
     * bindRetryTask ends after at most one rebind; wait up to 5s for init unless the code is
     * init-free; then send. Each failing stage posts code 1010 to the callback through mHandler,
     * and the request is not sent.
     */
    static final class RequestSender implements Runnable {

        final GameServiceClient client;
        final ApiRequest request;
        final ApiCallback callback;

        RequestSender(GameServiceClient client, ApiRequest request, ApiCallback callback) {
            this.client = client;
            this.request = request;
            this.callback = callback;
        }

        @Override
        public void run() {
            boolean normalProc = true;
            LogUtils.log("GCInternal", "begin send request " + request.requestCode);
            // The check is repeated under the lock, so a connection that arrives in between is not
            // waited for: a notify sent before wait would be missed.
            if (null == client.serviceMessenger) {
                try {
                    synchronized (client.serviceLock) {
                        if (null == client.serviceMessenger) {
                            // Posted while the lock is held; the retry task needs the lock and can
                            // only run once wait releases it.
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
                        // The reply's seq finds this callback in replyMessenger's handler.
                        // Requests without a callback register nothing, so their replies only log.
                        request.seq = System.currentTimeMillis() + callback.hashCode();
                        GameServiceClient.pendingCallbacks.put(request.seq, callback);
                    }
                    Message msg = Message.obtain();
                    Bundle bundle = new Bundle();
                    // The request goes under the key "requst", with replyTo set so the service
                    // answers through replyMessenger.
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
                            // Removes the entry made above, so the failed request leaves nothing
                            // in pendingCallbacks.
                            GameServiceClient.pendingCallbacks.remove(request.seq);
                        }
                        // After a failed send the connection is dropped. serviceMessenger is cleared
                        // here, since an unbind brings no onServiceDisconnected.
                        try {
                            client.unbindService();
                            client.serviceMessenger = null;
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

    /**
     * Concrete client: maps game calls to request codes, builds settings from manifest meta-data,
     * and picks plugin activities for 7015 and 7003.
     */
    public static final class GCInternalImpl extends GameServiceClient {

        /* 单机标识 */
        private static boolean isOfflineGame = true;

        GCInternalImpl(Context context, GameCenterSettings gameCenterSettings) {
            super(context, gameCenterSettings);
        }

        /**
         * Builds the settings from the manifest before the base constructor runs.
         */
        GCInternalImpl(Context context, String appKey) {
            super(context, buildSettings(context, appKey));
        }

        /**
         * 构造配置项
         *
         * @param context 运行上下文
         * @param appKey  平台appkey
         * @return 游戏中心配置项
         */
        private static GameCenterSettings buildSettings(Context context, String appKey) {
            String pkgName = context.getPackageName();
            int appType = 0;
            int gameMode = 0;
            boolean isDebug = true;
            boolean isPortraitScreen = true;
            String manifestAppKey = null;
            PackageManager pm = context.getPackageManager();
            try {
                ApplicationInfo info = pm.getApplicationInfo(pkgName,
                    PackageManager.GET_META_DATA);
                isDebug = info.metaData.getBoolean("debug_mode");
                isOfflineGame = info.metaData.getBoolean("is_offline_game");
                gameMode = info.metaData.getInt("game_mode");
                appType = info.metaData.getInt("app_type");
                try {
                    // Portrait means the launch activity declares PORTRAIT or SENSOR_PORTRAIT; if
                    // this lookup throws, for example with no launch intent, the
                    // is_orientation_portrait meta-data is used.
                    ActivityInfo actInfo = pm.getActivityInfo(pm.getLaunchIntentForPackage(pkgName).getComponent(), 0);
                    isPortraitScreen = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT == actInfo.screenOrientation
                        || ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT == actInfo.screenOrientation;
                } catch (Exception e) {
                    isPortraitScreen = info.metaData.getBoolean("is_orientation_portrait");
                }
                manifestAppKey = info.metaData.getString("app_key");
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            if (TextUtils.isEmpty(manifestAppKey)) {
                throw new RuntimeException("请参照最新sdk接入文档，正确配置AndroidManifest.xml中相关meta-data参数！");
            }
            // Both the passed appKey and the manifest's app_key are kept.
            GameCenterSettings settings =
                new GameCenterSettings(isOfflineGame, manifestAppKey, appKey, isDebug, isPortraitScreen, gameMode);
            settings.pkgName = pkgName;
            settings.appType = appType;
            try {
                // The version fields stay unset if this lookup fails.
                PackageInfo packageInfo = pm.getPackageInfo(settings.pkgName, 0);
                settings.versionCode = packageInfo.versionCode;
                settings.versionName = packageInfo.versionName;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return settings;
        }

        /**
         * With isConfirmExit it opens the 7015 activity and exits only on success; a failure
         * leaves the game running. Otherwise it exits at once.
         */
        final void onExit(final Activity activity, final GameExitCallback callback, boolean isConfirmExit) {
            if (isConfirmExit) {//确认退出请求
                doStartPluginActivity(activity, 7015, new ApiCallback() {
                    @Override
                    public final void onSuccess(String result) {
                        //成功确认退出时，SDK内部释放资源后回调接口告知退出
                        destroyAndExit(activity, callback);
                    }

                    @Override
                    public final void onFailure(String errMsg, int errCode) {

                    }
                });
            } else {//可以退出
                destroyAndExit(activity, callback);
            }
        }

        /**
         * Tears down first, then lets the game exit through its callback or, without one, ends the
         * game process through the activity; with neither, nothing exits.
         */
        private void destroyAndExit(Activity activity, GameExitCallback callback) {
            destroy();
            if (null != callback) {
                callback.exitGame();
            } else if (null != activity) {
                AppUtil.exitGameProcess(activity);
            }
        }

        /**
         * The stored callback runs when the service replies with 2001.
         */
        final void onAppExit(GameExitCallback callback) {
            mAppExitCallback = callback;
        }

        /**
         * Launches the login activity; on success it forwards the result, then 3s later sends 7009
         * and 7010 without callbacks. callback must be non-null, since it is called without a
         * check.
         */
        final void doLogin(Context context, final ApiCallback callback) {
            doStartPluginActivity(context, 7003, new ApiCallback() {
                @Override
                public final void onSuccess(String result) {
                    callback.onSuccess(result);

                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            doApiRequest(7009);
                            doApiRequest(7010);
                        }
                    }, 3000);
                }

                @Override
                public final void onFailure(String errMsg, int errCode) {
                    callback.onFailure(errMsg, errCode);
                }
            });
        }

        /**
         * 单机支付请求
         */
        final void doSinglePayRequest(Context context, final PayInfo info, final SinglePayCallback callback) {
            // Only for single-game settings; online games must use doPayRequest.
            if (!mGameCenterSettings.isSingleGame) {
                throw new RuntimeException("网游支付请调用doPay接口!");
            }
            try {
                boolean networkAvailable = false;
                ConnectivityManager cm = ((ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE));
                NetworkInfo nwInfo = cm.getActiveNetworkInfo();
                // Any available active network counts. With no network the
                // carrier-pay path is taken and a report is sent instead.
                if (nwInfo != null && nwInfo.isAvailable()) {
                    networkAvailable = true;
                }
                if (networkAvailable) {
                    doPayInternal(context, info, callback, true);
                } else {
                    if (null != callback) {
                        callback.onCallCarrierPay(info, false);
                    }
                    // Example: amount 600 reports "amount:600 type:offlineGame carrier pay." with
                    // the order as the second field; no callback is attached.
                    doApiRequest(7013,
                        new ReportParam("pay", info.getOrder(), 0, "amount:" + info.getAmount() + " " +
                            "type:" + "offlineGame carrier pay."), null);
                }
            } catch (Exception e) {
                if (LogUtils.sDebug) {
                    e.printStackTrace();
                }
                // The game waits for a pay result, so the error is reported as one.
                if (null != callback) {
                    callback.onFailure("pay failed:" + e, 1010);
                }
            }
        }

        /**
         * 网游支付请求
         */
        final void doPayRequest(Context context, final PayInfo info, final ApiCallback callback) {
            // Only for online settings; both pay entry points end in doPayInternal and differ only
            // in isSingle.
            if (mGameCenterSettings.isSingleGame) {
                throw new RuntimeException("单机支付请调用doSinglePay接口!");
            }
            doPayInternal(context, info, callback, false);
        }

        /**
         * Sends 7008 with the PayInfo and then a 7013 report; the two are queued separately, so
         * the report does not wait for the pay result.
         */
        private void doPayInternal(final Context context, final PayInfo info, final ApiCallback callback,
                                   final boolean isSingle) {
            doApiRequest(7008, info, new ApiCallback() {
                @Override
                public final void onSuccess(String result) {

                    //当游戏依赖的gamecenter版本低于2.10，或 网游支付返回订单号时，走旧支付监听
                    if (!TextUtils.isEmpty(result)) {
                        if (Constants.SDK_JAR_VERSION >= 210 && isSingle) {
                            if (null != callback) {
                                callback.onSuccess(result);
                            }
                        } else {
                            IntentFilter filter = new IntentFilter();
                            filter.addAction("nearme.pay.response");
                            filter.addAction("nearme.plugin.aciton.notify.cp_sms_pay");
                            context.registerReceiver(new PayResultReceiver(result, callback, this), filter);
                        }
                    }
                }

                @Override
                public final void onFailure(String errMsg, int errCode) {
                    if (null != callback) {
                        //异常码是10501050且为单机支付回调时，转为运营商支付，否则回调失败
                        if (Constants.CODE_CALL_CARRIER_PAY == errCode && callback instanceof SinglePayCallback) {
                            ((SinglePayCallback) callback).onCallCarrierPay(info, true);
                        } else {
                            callback.onFailure(errMsg, errCode);
                        }
                    }
                }
            });
            // Example: online pay with amount 600, type 1 and order A1 reports "amount:600
            // type:onlineGame pay. typeExt:1 CpOrder:A1".
            String type = "";
            if (isSingle) {
                type += "offlineGame";
            } else {
                type += "onlineGame";
            }
            type += " pay.";
            doApiRequest(7013,
                new ReportParam("pay", info.getOrder(), 0, "amount:" + info.getAmount() + " " + "type:"
                    + type + " " + "typeExt:" + info.getType() + " " + "CpOrder:" + info.getOrder()), null);
        }

        final void doGetUserInfo(ReqUserInfoParam reqParam, ApiCallback callback) {
            doApiRequest(7011, reqParam, callback);
        }

        final void doGetTokenAndSsoid(ApiCallback callback) {
            doApiRequest(7012, callback);
        }

        final void doGetVerifiedInfo(ApiCallback callback) {
            doApiRequest(7018, callback);
        }

        final void doGetForumUrl(ApiCallback callback) {
            doApiRequest(7021, callback);
        }

        /**
         * Sent without a callback, so failures are not reported back.
         */
        final void doReportData(ReportParam params) {
            doApiRequest(7013, params);
        }

        final void doReportUserGameInfoData(ReportUserGameInfoParam params, ApiCallback apiCallback) {
            doApiRequest(7022, params, apiCallback);
        }

        /**
         * 7020 is not in singleGameCodes, so this throws in single-game mode.
         */
        final void doGetVIPGrade(ApiCallback callback) {
            doApiRequest(7020, callback);
        }

        /**
         * Opens the game-center app's launch intent if that package resolves, then reports a
         * launch event through 7013; exceptions are only printed.
         */
        final void launchGameCenter(Context context) {
            //启动界面打点
            try {
                Intent intent = context.getPackageManager().getLaunchIntentForPackage("com.nearme.gamecenter");
                if (null != intent) {
                    if (!(context instanceof Activity)) {
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    }
                    context.startActivity(intent);
                    doApiRequest(7013, new ReportParam("100163", "6301", 0, context
                        .getPackageName()), null);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        final void doJumpGCPrivilegePage(ApiCallback callback) {
            doApiRequest(7023, callback);
        }

        /**
         * 7015 maps to the exit guide activity. 7003 maps to a brand-specific login activity when
         * the device brand matches and that login action resolves, and to LoginActivity otherwise.
         * Any other code returns null.
         */
        @Override
        protected final String getTargetComponent(int code) {
            String targetComp = null;
            switch (code) {
            case 7015:
                targetComp = "GameExitGuiderActivity";
                break;
            case 7003:
                Intent onePlusLoginIntent = new Intent("com.oneplus.account.action.login");
                if (Build.BRAND.equalsIgnoreCase("ONEPLUS")
                    && null != onePlusLoginIntent.resolveActivity(mContext.getPackageManager())) {
                    targetComp = "OnePlusLoginActivity";
                } else {
                    targetComp = "LoginActivity";
                }
                break;
            default:
                break;
            }
            return targetComp;
        }

        /**
         * 是否由游戏中心启动
         */
        static boolean startFromGameCenter(Context context, Intent intent) {
            // Offline games read a flag from the instrumentation hook, and online games read
            // key_launch_from_ogc from the launch intent. If that is false, the running list is
            // scanned: up to 5 tasks before Lollipop, processes from then on. After an entry
            // starting with this package, the first later entry that does not start with it
            // decides: true only if it starts with the game-center prefix.
            LogUtils.log("GCInternalImpl", "startFromGameCenter call.");
            boolean result = false;
            ActivityManager am;
            try {
                if (isOfflineGame) {
                    result = ProxyInstrumentationImp.isStartFromOgc();
                } else {
                    result = intent.getBooleanExtra("key_launch_from_ogc", false);
                }
                LogUtils.log("GCInternalImpl", "startFromGameCenter hook result = " + result);
                if (!result) {
                    am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                    List<?> procInfos;
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                        procInfos = am.getRunningTasks(5);
                    } else {
                        procInfos = am.getRunningAppProcesses();
                    }
                    if (null != procInfos) {
                        String gcPrefix = "com.nearme.gamecenter";
                        String pkgName = context.getPackageName();
                        int size = procInfos.size();
                        String entryName;
                        boolean self = false;
                        for (int index = 0; index < size; index++) {
                            entryName = null;
                            if (null != procInfos.get(index)) {
                                if (procInfos.get(index) instanceof ActivityManager.RunningTaskInfo) {
                                    ActivityManager.RunningTaskInfo taskInfo = (ActivityManager.RunningTaskInfo) procInfos
                                        .get(index);
                                    if (null != taskInfo.baseActivity) {
                                        entryName = taskInfo.baseActivity.getPackageName();
                                    }
                                } else {
                                    entryName = ((ActivityManager.RunningAppProcessInfo) procInfos.get(index)).processName;
                                }
                            }
                            if (TextUtils.isEmpty(entryName)) {
                                entryName = "";
                            }
                            // Example: [game, game:push, game-center] gives true, while
                            // [game-center, game, other] gives false, since only an entry after
                            // this package's entries counts. A null or empty entry becomes "" and
                            // ends the scan with false once self is set.
                            if (entryName.startsWith(pkgName)) {
                                self = true;
                            } else if (self) {
                                if (entryName.startsWith(gcPrefix)) {
                                    result = true;
                                }
                                break;
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // Any exception keeps the result found so far.
                if (LogUtils.sDebug) {
                    e.printStackTrace();
                }
            }
            LogUtils.log("GCInternalImpl", "startFromGameCenter result = " + result);
            return result;
        }

        /**
         * 100087 and 100086 are in neither singleGameCodes nor initFreeCodes: they throw in
         * single-game mode and otherwise wait for init.
         */
        public final void jumpHome() {
            doApiRequest(100087);
        }

        public final void setEnv() {
            doApiRequest(100086);
        }
    }
}
