/*
 * Connects the game to a separately installed game-service plugin and forwards SDK calls to it as
 * numbered requests. The constructor installs the plugin and hooks activity lifecycle so that
 * resume and pause become requests 7016 and 7017. It then binds ProxyApiService, and on connection
 * sends request 7001 with the settings; only that request's success sets initialized and flushes
 * the one queued resume or pause. Each doApiRequest builds an ApiRequest and moves to an executor
 * thread, which waits on serviceLock until bound and on initLock until init ends or times out,
 * then sends it through the service Messenger. Replies arrive at replyMessenger and are matched to
 * callbacks by seq in a static map, while local failures are posted to mHandler with code 1010.
 * GCInternalImpl builds settings from manifest meta-data and adds login, pay, exit, report and
 * launch-source checks on top.
 */
package com.nearme.game.sdk;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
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
import android.widget.Toast;

import com.nearme.game.sdk.callback.ApiCallback;
import com.nearme.game.sdk.callback.GameExitCallback;
import com.nearme.game.sdk.callback.SinglePayCallback;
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
 * Abstract base that holds the connection, lock and callback state; a subclass supplies
 * getTargetComponent to map a request code to a plugin activity name.
 */
public abstract class GameCenterInternal {
    /**
     * Codes that may be sent or launched before initialization finishes. 7001 needs to be here
     * because it is sent while initialized is false: otherwise it would wait on initLock, which
     * only its own success releases. 7015 lets the exit guide open without waiting.
     */
    static List<Integer> initExemptCodes = new ArrayList<>();

    static {
        initExemptCodes.add(7001);
        initExemptCodes.add(7015);
    }

    /**
     * When the settings mark a single-player game, any request or plugin activity whose code is
     * not listed here throws a RuntimeException on the caller's thread before anything is queued.
     */
    private static List<Integer> singleGameCodes = new ArrayList<>();

    static {
        singleGameCodes.add(7001);
        singleGameCodes.add(7008);
        singleGameCodes.add(7013);
        singleGameCodes.add(7015);
        singleGameCodes.add(7016);
        singleGameCodes.add(7017);
        singleGameCodes.add(7018);
        singleGameCodes.add(7021);
    }

    /**
     * Static, so every instance queues its send work on the same executor; the blocking waits
     * below run on its threads, not on the caller's thread.
     */
    private static GCExecutor executor = new GCExecutor();
    protected GameCenterSettings mGameCenterSettings;
    private boolean debugMode = true;
    protected Context mContext;
    /**
     * Delivers locally built results: what must be 1 and obj an Object[] of {callback, ApiResult}.
     */
    protected final Handler mHandler;
    /**
     * Static map from request seq to the caller's callback, shared by all instances. Entries are
     * added before a send or activity launch. They are removed when a matching reply is handled,
     * after a RemoteException in doApiRequest, or all at once by destory.
     */
    static LongSparseArray<ApiCallback> callbacks = new LongSparseArray<ApiCallback>();
    /**
     * Monitor for threads waiting for the service binding; notified by onServiceConnected, or by
     * bindRetryTask once its retry runs out.
     */
    final byte[] serviceLock;
    /**
     * Monitor for threads waiting for init; notified on init success, on init failure, or by
     * initTimeoutTask.
     */
    final byte[] initLock;
    /**
     * Null until bound. It is set back to null on disconnect or after a failed send, which makes
     * the next request wait and rebind.
     */
    Messenger serviceMessenger;
    /**
     * True means one rebind attempt is still available. bindRetryTask clears it when it retries
     * and restores it when it gives up, and each successful connection restores it too.
     */
    private AtomicBoolean bindRetryFlag = new AtomicBoolean(true);
    /**
     * Reset to false on every connection and set true only by the success callback of request
     * 7001.
     */
    boolean initialized = false;
    int pendingRequestCode = Integer.MIN_VALUE; //Integer.MIN_VALUE 表示没有待发送的 resume/pause 请求
    /**
     * First resumed activity recorded by the base onResume; doLogin checks it before sending its
     * follow-up requests.
     */
    protected WeakReference<Activity> gameHomeAct;
    /**
     * Set through onAppExit and called when the service replies with code 2001.
     */
    protected GameExitCallback mAppExitCallback;

    protected GameCenterInternal(Context context, GameCenterSettings gameCenterSettings) {
        LogUtils.log("GCInternal", "Hook init.");
        // The lifecycle hook is installed first. Only resume and pause are acted on, and
        // ProxyActivity is skipped so the SDK's own proxy screens do not send resume or pause
        // requests.
        HookUtil.init(context, new InstrumentationCallback() {
            @Override
            public void onActivityCreate(Activity activity) {

            }

            @Override
            public void onActivityResume(Activity activity) {
                if (!(activity instanceof ProxyActivity)) {
                    GameCenterInternal.this.onResume(activity);
                    LogUtils.log("GCInternal", "onActivityResume::" + activity);
                }
            }

            @Override
            public void onActivityStart(Activity activity) {
            }

            @Override
            public void onActivityPause(Activity activity) {
                if (!(activity instanceof ProxyActivity)) {
                    GameCenterInternal.this.onPause();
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

        // Zero-length arrays serve only as monitor objects. They are final and set before
        // bindGameService, because the connection callback synchronizes on serviceLock.
        serviceLock = new byte[0];
        initLock = new byte[0];

        // The application context is kept, so the instance does not hold on to the Activity or
        // service context that was passed in.
        mContext = context.getApplicationContext();
        this.mGameCenterSettings = gameCenterSettings;

        // Turns a posted {callback, result} pair into a callback call: resultCode 1001 goes to
        // onSuccess, and any other code, such as the local 1010, goes to onFailure.
        mHandler = new MainThreadHandler() {
            @Override
            public void handleMessage(Message msg) {
                if (1 != msg.what
                        || null == msg.obj
                        || !(msg.obj instanceof Object[])) {
                    return;
                }
                Object[] objs = (Object[]) msg.obj;
                ApiCallback cb = (ApiCallback) objs[0];
                ApiResult result = (ApiResult) objs[1];
                // A null callback or result in the array means nothing is called.
                if (null != cb && null != result) {
                    if (1001 != result.resultCode) {
                        cb.onFailure(result.resultMsg, result.resultCode);
                        return;
                    }
                    cb.onSuccess(result.resultMsg);
                }
            }
        };

        // Replaces the field default before logging is set up and before the bind intent copies
        // the value as LOG_ENABLE.
        debugMode = gameCenterSettings.isDebugModel;
        LogUtils.logInit(debugMode, "GameCenterSDK");
        // NOT_INSTALLED aborts construction with an exception, and INSTALLED takes the branch
        // below that the log calls a reinstall.
        int status = PluginLoader.installPlugin(context, "oppo_game_service.so", "oppo_game_service_200905.so");
        if (PluginLoader.STATUS_NOT_INSTALLED == status) {
            //安装失败
            throw new RuntimeException("install game service failed!");
        }
        // Construction is allowed only in the process whose name equals the package name; any
        // other process throws before the service is bound.
        if (!context.getApplicationInfo().packageName.equals(AppUtil.getCurrentProcessName(context))) {
            throw new RuntimeException("请参照接入文档只能在游戏主进程中调用init操作!");
        }
        // On this status the running plugin process is exited before the bind below.
        if (PluginLoader.STATUS_INSTALLED == status) {
            AppUtil.exitSdkPluginProcess(context);
            LogUtils.log("GCInternal", "PluginLoader.INSTALL_STATUS_REINSTALL");
        }
        // Binding is asynchronous, so the constructor returns before the service connects; early
        // requests wait on their executor threads.
        bindGameService(context);
    }

    //绑定逻辑
    private void bindGameService(Context context) {
        // Binds the proxy service with extras that name the plugin file, the service class inside
        // the plugin, the proxy activity for plugin screens and the log settings. It is called
        // from the constructor and again by bindRetryTask.
        Intent it = new Intent(context, ProxyApiService.class);
        it.putExtra("PLUGIN_NAME", "oppo_game_service.so");
        it.putExtra("LAUNCH_COMPONENT", "com.nearme.game.service.ui.service.ApiPluginService");
        it.putExtra("PARAM_COMM_ACT_NAME", ProxyActivity.class.getName());
        it.putExtra("LOG_ENABLE", debugMode);
        it.putExtra("LOG_TAG", "GameCenterSDK");
        // BIND_AUTO_CREATE starts the service if needed. A bind that never connects shows up only
        // as serviceMessenger staying null, which bindRetryTask handles.
        context.bindService(it, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * On each connection it wakes request threads waiting for the binder and starts a fresh init;
     * on disconnection it only drops the messenger.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            LogUtils.log("GCInternal", "onServiceConnected service = " + service);
            serviceMessenger = new Messenger(service);
            // A reconnected service counts as uninitialized, so non-exempt requests sent after a
            // reconnect wait for the new 7001 result.
            initialized = false;
            // Waiters are woken only after serviceMessenger is set, so they find it non-null when
            // they check again.
            synchronized (serviceLock) {
                LogUtils.log("GCInternal", "onServiceConnected release lock.");
                serviceLock.notifyAll();
            }
            // Restores the single rebind allowance for a later lost connection.
            bindRetryFlag.set(true);

            // Sends init with the settings object as params; because 7001 is exempt, this request
            // does not itself wait on initLock.
            doApiRequest(7001, mGameCenterSettings, new ApiCallback() {
                @Override
                public void onSuccess(String msg) {
                    synchronized (initLock) {
                        initialized = true;
                        initLock.notifyAll();
                    }
                    LogUtils.log("GCInternal", "init success.");
                    // Sends the one resume or pause that arrived before init, then marks the slot
                    // empty. For example, a resume followed by a pause before init leaves 7017
                    // here, so only the pause is sent.
                    if (Integer.MIN_VALUE != pendingRequestCode) {
                        doApiRequest(pendingRequestCode);
                        pendingRequestCode = Integer.MIN_VALUE;
                    }
                }

                @Override
                public void onFailure(String msg, int resultCode) {
                    // Failure also wakes the waiters; they find initialized still false and fail
                    // their requests with 1010.
                    synchronized (initLock) {
                        initLock.notifyAll();
                    }
                    // A failed init is only shown as a toast, with no new bind or init attempt;
                    // later non-exempt requests each wait for their timeout and then fail with
                    // 1010.
                    Toast.makeText(mContext, "init failed : " + msg, Toast.LENGTH_SHORT).show();
                }
            });
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            LogUtils.log("GCInternal", "onServiceDisconnected.");
            // Only the messenger is cleared; initialized keeps its value until the next
            // onServiceConnected resets it.
            serviceMessenger = null;
        }
    };

    /**
     * Posted 1 s after a request finds no service. The first run rebinds and reposts itself; the
     * second run, if still unbound, wakes every waiter so they fail with "service is null".
     * Timeline: the request waits at 0 s, the rebind happens at 1 s, and the task gives up at 2 s.
     */
    Runnable bindRetryTask = new Runnable() {
        @Override
        public void run() {
            synchronized (serviceLock) {
                // Already connected: onServiceConnected has woken the waiters, so there is nothing
                // left to do.
                if (null != serviceMessenger) {
                    return;
                }
                // compareAndSet lets only one run take the rebind branch until the flag is
                // restored; a run that finds the flag cleared gives up and wakes the waiters.
                if (!bindRetryFlag.compareAndSet(true, false)) {
                    //已经重试过一次
                    LogUtils.log("GCInternal", "waitService time out after retry release lock.");
                    serviceLock.notifyAll();
                    bindRetryFlag.set(true);
                    return;
                }
                //重试一次
                LogUtils.log("GCInternal", "retry bind service.");
                // Rebinds with the application context, then checks again 1 s later.
                bindGameService(mContext);
                mHandler.postDelayed(this, 1000L);
            }
        }
    };

    /**
     * Posted 5 s after a thread starts waiting for init. If init has not succeeded by then, it
     * wakes all waiters, which then fail with 1010; once initialized is true it does nothing.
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
     * Unbinding a connection that is not bound throws IllegalArgumentException; it is swallowed
     * and printed only when debug logging is on.
     */
    void unbindGameService() {
        if (null == mContext || null == serviceConnection) {
            return;
        }
        try {
            mContext.unbindService(serviceConnection);
        } catch (IllegalArgumentException e) {
            if (LogUtils.sDebug) e.printStackTrace();
        }
    }

    /**
     * Receives replies both from the plugin service and from plugin activities launched with
     * key_messager; each reply is a Bundle holding an ApiResult under "result".
     */
    Messenger replyMessenger = new Messenger(new MainThreadHandler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.obj instanceof Bundle) {
                Serializable ser = ((Bundle) msg.obj).getSerializable("result");
                if (null != ser && ser instanceof ApiResult) {
                    ApiResult result = (ApiResult) ser;
                    // Code 2001 is an exit pushed by the service. The SDK tears down, finishes the
                    // game activities, opens ExitActivity in a new task and tells the app's exit
                    // callback, all before the callback dispatch below.
                    if (2001 == result.resultCode) {
                        GameCenterInternal.this.destory();
                        ProxyInstrumentationImp.finishGameActivities();
                        try {
                            Intent intent = new Intent();
                            intent.putExtra("PARAM_START_PLUGIN_INTERNAL_ACTIVITIE", true);
                            intent.setClass(mContext, ExitActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            if (mContext != null) {
                                mContext.startActivity(intent);
                            }
                        } catch (Throwable t) {
                            t.printStackTrace();
                        }
                        LogUtils.log("GCInternal", "solveServerInvoke :: RESULT_CODE_EXIT_GAME");
                        if (mAppExitCallback != null) {
                            mAppExitCallback.exitGame();
                        }
                    }

                    // The reply's seq selects the callback, and 1001 counts as success while any
                    // other code counts as failure. The entry is then removed, so a second reply
                    // with the same seq finds nothing.
                    ApiCallback callback = null == callbacks ? null : callbacks.get(result.seq);
                    if (null != callback) {
                        if (1001 == result.resultCode) {
                            callback.onSuccess(result.resultMsg);
                        } else {
                            callback.onFailure(result.resultMsg, result.resultCode);
                        }
                        callbacks.remove(result.seq);
                    }
                    LogUtils.log("GCInternal", "finish handle request " + result.requestCode);
                }
            }
        }
    });

    /**
     * These overloads fill in a null params object, a null callback, or both; with a null callback
     * the reply is only logged.
     */
    void doApiRequest(int requestCode) {
        doApiRequest(requestCode, null, null);
    }

    void doApiRequest(int requestCode, final ApiCallback callback) {
        doApiRequest(requestCode, null, callback);
    }

    void doApiRequest(int requestCode, final Object obj) {
        doApiRequest(requestCode, obj, null);
    }

    /**
     * Only the checks and serialization run on the caller's thread. The waits for binding and init
     * and the send itself run on an executor thread, so results reach the caller only through the
     * callback.
     */
    void doApiRequest(int requestCode, final Object obj, final ApiCallback callback) {
        // Resume and pause that come before init are not queued one per call: pendingRequestCode
        // keeps only the latest one, and that one is sent after init succeeds.
        if (!initialized && (7016 == requestCode
                || 7017 == requestCode)) {
            LogUtils.log("GCInternal", "receive resume or pause before init accomplish, request is " + requestCode);
            pendingRequestCode = requestCode;
            return;
        }
        final ApiRequest request = new ApiRequest();
        request.requestCode = requestCode;
        if (null != obj) {
            // obj is turned into bytes by IOUtil.ObjectToByte; a null obj leaves params unset.
            request.params = IOUtil.ObjectToByte(obj);
        }
        LogUtils.log("GCInternal", "receive request " + request.requestCode);
        // A code outside singleGameCodes, for example 7011 in a single-player game, throws right
        // here, before anything is queued.
        if (mGameCenterSettings.isSingleGame && !singleGameCodes.contains(request.requestCode)) {
            throw new RuntimeException("单机游戏请勿调用支付、退出引导之外的其他接口, requestCode = " + request.requestCode);
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                LogUtils.log("GCInternal", "begin send request " + request.requestCode);

                boolean sendSuccess = true;
                // The check is repeated under serviceLock, so a connection that lands between the
                // two checks is not waited for.
                if (null == serviceMessenger) {
                    try {
                        synchronized (serviceLock) {
                            if (null == serviceMessenger) {
                                //发起重试绑定
                                mHandler.postDelayed(bindRetryTask, 1000L);
                                // This wait has no timeout of its own. The thread is woken only by
                                // onServiceConnected or by bindRetryTask giving up about 2 s
                                // later; an interrupt is logged and falls through to the null
                                // check.
                                serviceLock.wait();
                            }
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                if (null != serviceMessenger) {
                    // Non-exempt codes wait for init with the same double check; the 5 s
                    // initTimeoutTask bounds the wait.
                    if (!initialized && !initExemptCodes.contains(request.requestCode)) {
                        try {
                            synchronized (initLock) {
                                if (!initialized) {
                                    // Each waiting thread posts its own timeout task, and any one
                                    // of them wakes all waiters.
                                    mHandler.postDelayed(initTimeoutTask, 5000L);
                                    initLock.wait();
                                }
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        // Still not initialized after waking, because of a timeout, an init
                        // failure or an interrupt: the callback receives 1010 through mHandler and
                        // nothing is sent.
                        if (!initialized) {
                            LogUtils.log("GCInternal", "failed send request " + request.requestCode + " for init not accomplished.");
                            if (callback != null) {
                                ApiResult apiResult = new ApiResult();
                                apiResult.resultCode = 1010;
                                apiResult.resultMsg = "failed for init not accomplished.";
                                Object[] objs = new Object[2];
                                objs[0] = callback;
                                objs[1] = apiResult;
                                Message msg = mHandler.obtainMessage(1);
                                msg.obj = objs;
                                mHandler.sendMessage(msg);
                            }
                            return;
                        }
                    }
                    // 把回调保存起来
                    if (null != callback) {
                        // seq adds the current time in milliseconds to the callback's hashCode;
                        // for example, a time of 1000 and a hashCode of 25 give 1025.
                        request.seq = System.currentTimeMillis() + callback.hashCode();
                        // The callback is registered before the send, so even a fast reply can
                        // find it.
                        callbacks.put(request.seq, callback);
                    }
                    Message msg = Message.obtain();
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("requst", request);
                    msg.obj = bundle;
                    // replyTo sends the service's answer to replyMessenger in this process.
                    msg.replyTo = replyMessenger;
                    try {
                        // A RemoteException means the binder is gone. The callback gets 1010
                        // through mHandler and is removed from the map, and the connection is
                        // dropped so the next request rebinds.
                        serviceMessenger.send(msg);
                    } catch (RemoteException e) {
                        LogUtils.log("GCInternal", "send PRC request error:" + e.getMessage());
                        sendSuccess = false;
                        if (callback != null) {
                            ApiResult apiResult = new ApiResult();
                            apiResult.resultCode = 1010;
                            apiResult.resultMsg = "failed for RemoteException.";
                            Object[] objs = new Object[2];
                            objs[0] = callback;
                            objs[1] = apiResult;
                            msg = mHandler.obtainMessage(1);
                            msg.obj = objs;
                            mHandler.sendMessage(msg);
                            callbacks.remove(request.seq);
                        }

                        try {
                            unbindGameService();
                            // An unbind brings no onServiceDisconnected: the dead messenger goes too.
                            serviceMessenger = null;
                        } catch (Exception xe) {
                            serviceMessenger = null;
                        }
                    }
                } else {
                    // The binding did not come back even after the retry, so the request fails
                    // locally with 1010.
                    sendSuccess = false;
                    LogUtils.log("GCInternal", "failed send request " + request.requestCode + " for service is null.");
                    if (callback != null) {
                        ApiResult apiResult = new ApiResult();
                        apiResult.resultCode = 1010;
                        apiResult.resultMsg = "failed for service is null.";
                        Object[] objs = new Object[2];
                        objs[0] = callback;
                        objs[1] = apiResult;
                        Message msg = mHandler.obtainMessage(1);
                        msg.obj = objs;
                        mHandler.sendMessage(msg);
                    }
                }
                // sendSuccess only controls the final log line; it means the message reached the
                // binder, not that the service answered.
                if (sendSuccess) {
                    LogUtils.log("GCInternal", "finish send request " + request.requestCode);
                }
            }
        });
    }

    /**
     * Returns the plugin activity class name for a request code; doStartPluginActivity prefixes it
     * with the plugin's activity package.
     */
    protected abstract String getTargetComponent(int requestCode);

    /**
     * Like doApiRequest, but opens a plugin screen through ProxyActivity instead of sending a
     * message. The result comes back to replyMessenger through the key_messager extra and the seq
     * stored in callbacks.
     */
    void doStartPluginActivity(final Context context, final int requestCode, final ApiCallback callback) {
        if (mGameCenterSettings.isSingleGame && !singleGameCodes.contains(requestCode)) {
            throw new RuntimeException("单机游戏请勿调用支付、退出引导之外的其他接口, requestCode = " + requestCode);
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // The name is looked up before the init wait, so the failure message can name the
                // component.
                String targetComponent = getTargetComponent(requestCode);
                // Same init wait as in doApiRequest; 7015 is exempt, so the exit guide opens even
                // before init.
                if (!initialized && !initExemptCodes.contains(requestCode)) {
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
                    if (!initialized) {
                        String failedStr = "start " + targetComponent + " failed, for init not accomplished.";
                        if (callback != null) {
                            ApiResult apiResult = new ApiResult();
                            apiResult.resultCode = 1010;
                            apiResult.resultMsg = failedStr;
                            Object[] objs = new Object[2];
                            objs[0] = callback;
                            objs[1] = apiResult;
                            Message msg = mHandler.obtainMessage(1);
                            msg.obj = objs;
                            mHandler.sendMessage(msg);
                        }
                        LogUtils.log("GCInternal", failedStr);
                        return;
                    }
                }
                // Only init is awaited here; the activity is started whether or not
                // serviceMessenger is bound.
                Intent it = new Intent(context, ProxyActivity.class);
                it.putExtra("PLUGIN_NAME", "oppo_game_service.so");
                it.putExtra("LAUNCH_COMPONENT", "com.nearme.game.service.ui.activity." + targetComponent);
                if (callback != null) {
                    // Same seq scheme as in doApiRequest. Without a callback, no seq, request code
                    // or messenger is passed, so the plugin screen has nowhere to reply.
                    long seq = System.currentTimeMillis() + callback.hashCode();
                    it.putExtra("key_seq", seq);
                    it.putExtra("key_request_code", requestCode);
                    it.putExtra("key_messager", replyMessenger);
                    if (null != callbacks) {
                        callbacks.put(seq, callback);
                    }
                }
                // A non-Activity context needs FLAG_ACTIVITY_NEW_TASK to start an activity;
                // startActivity runs here on the executor thread.
                if (!(context instanceof Activity)) {
                    it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                context.startActivity(it);
            }
        });
    }

    /**
     * Synchronized on the instance. It cancels the pending retry and timeout tasks, drops every
     * registered callback, unbinds when connected and ends the plugin process; it is called after
     * exit-guide success and on reply code 2001.
     */
    synchronized void destory() {
        mHandler.removeCallbacks(bindRetryTask);
        mHandler.removeCallbacks(initTimeoutTask);
        // callbacks is static, so this also clears callbacks registered by any other instance, and
        // replies that arrive later are dropped.
        callbacks.clear();
        if (null != mContext) {
            if (null != serviceMessenger) {
                unbindGameService();
            }
            // The plugin process is exited even when no connection was bound.
            AppUtil.exitSdkPluginProcess(mContext);
        }
    }

    /**
     * The base version records the first resumed activity. GCInternalImpl overrides this pair, so
     * for its instances the hook reaches the subclass version instead.
     */
    void onResume(Activity activity) {
        if (null == gameHomeAct) {
            gameHomeAct = new WeakReference<Activity>(activity);
        }
        doApiRequest(7016);
    }

    void onPause() {
        doApiRequest(7017);
    }

    /**
     * Concrete SDK entry point with package-private operations; its second constructor derives the
     * settings from the app's manifest meta-data.
     */
    public static final class GCInternalImpl extends GameCenterInternal {

        /**
         * Static and true until createSettings reads is_offline_game; startFromGameCenter uses it
         * to choose its first check.
         */
        private static boolean isOfflineGame = true;

        /**
         * Filled by this class's onResume with the first resumed activity.
         */
        WeakReference<Activity> activityRef;

        GCInternalImpl(Context context, GameCenterSettings settings) {
            super(context, settings);
        }

        GCInternalImpl(Context context, String appSecret) {
            // The appSecret from the caller becomes the third settings argument, while the manifest
            // "app_key" becomes the second.
            super(context, createSettings(context, appSecret));
        }

        /*
         * 读取AndroidManifest.xml中的meta-data生成GameCenterSettings
         */
        private static GameCenterSettings createSettings(Context context, String appSecret) {
            // These defaults survive only if reading the package fails. In that case appKey stays
            // null and the method throws anyway.
            boolean debugMode = true;
            boolean isOrientationPortrait = true;
            int screenMode = 0;
            //获取包名
            String packageName = context.getPackageName();
            //AndroidManifest中标签Application包含的数据
            Bundle metaData;
            // Stays null unless the meta-data is read, which makes the check below throw.
            String appKey = null;

            PackageManager packageManager = context.getPackageManager();
            try {
                final ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageName, PackageManager
                        .GET_META_DATA);
                // metaData is null when the application declares no meta-data. The resulting
                // NullPointerException on the next line is not handled by the
                // NameNotFoundException catch and leaves the method.
                metaData = applicationInfo.metaData;
                debugMode = metaData.getBoolean("debug_mode");
                // isOfflineGame获取isOfflineGame（false为网游，true为单机）的值
                isOfflineGame = metaData.getBoolean("is_offline_game");
                // Missing keys read as false or 0.
                screenMode = metaData.getInt("game_mode");
                try {
                    // getLaunchIntentForPackage returns null when there is no launcher activity;
                    // the resulting exception lands in the catch, which falls back to meta-data.
                    Intent intent = packageManager.getLaunchIntentForPackage(packageName);
                    ComponentName componentName = intent.getComponent();
                    ActivityInfo activityInfo = packageManager.getActivityInfo(componentName, 0);
                    final int screenOrientation = activityInfo.screenOrientation;
                    // 启动Activity的屏幕方向为竖屏(1/7)时视为竖屏游戏
                    isOrientationPortrait =
                            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT == screenOrientation || ActivityInfo
                                    .SCREEN_ORIENTATION_SENSOR_PORTRAIT == screenOrientation;
                } catch (Exception e) {
                    //获取游戏横竖屏状态
                    isOrientationPortrait = metaData.getBoolean("is_orientation_portrait");
                }
                // 获取app_key
                appKey = metaData.getString("app_key");
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            // A missing or empty "app_key" meta-data is fatal, even though an appSecret argument was
            // passed in.
            if (TextUtils.isEmpty(appKey)) {
                // This is thrown during the constructor's super call, so no instance is created.
                throw new RuntimeException("请参照最新sdk接入文档，正确配置AndroidManifest.xml中相关meta-data参数！");
            } else {
                // versionCode and versionName are filled in afterwards; if the lookup fails they
                // keep their defaults and the error is only printed.
                GameCenterSettings settings = new GameCenterSettings(isOfflineGame, appKey, appSecret,
                        debugMode, isOrientationPortrait, screenMode);
                //获取包名
                settings.pkgName = packageName;
                try {
                    final PackageInfo packageInfo = packageManager.getPackageInfo(settings.pkgName, 0);
                    settings.versionCode = packageInfo.versionCode;
                    settings.versionName = packageInfo.versionName;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return settings;
            }
        }

        private static GameCenterSettings buildSettings(Context context, String appSecret) {
            boolean debug;
            boolean offlineGame;
            boolean screenPort;
            String pkg = context.getPackageName();
            PackageManager pm = context.getPackageManager();
            String pureAppKey = null;
            try {
                ApplicationInfo appInfo = pm.getApplicationInfo(pkg, PackageManager.GET_META_DATA);
                debug = appInfo.metaData.getBoolean("debug_mode");
                offlineGame = appInfo.metaData.getBoolean("is_offline_game");
                try {
                    Intent intent = pm.getLaunchIntentForPackage(pkg);
                    ComponentName comp = intent.getComponent();
                    ActivityInfo activityInfo = pm.getActivityInfo(comp, 0);
                    screenPort = activityInfo.screenOrientation == 1 || activityInfo.screenOrientation == 7;
                } catch (Exception e) {
                    screenPort = appInfo.metaData.getBoolean("is_orientation_portrait");
                }
                pureAppKey = appInfo.metaData.getString("app_key");
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                debug = true;
                offlineGame = true;
                screenPort = true;
            }
            if (TextUtils.isEmpty(pureAppKey)) {
                throw new RuntimeException("请参照最新sdk接入文档，正确配置AndroidManifest.xml中相关meta-data参数！");
            }
            GameCenterSettings settings = new GameCenterSettings(offlineGame, pureAppKey, appSecret, debug, screenPort);
            settings.pkgName = pkg;
            try {
                PackageInfo pinfo = pm.getPackageInfo(settings.pkgName, 0);
                settings.versionCode = pinfo.versionCode;
                settings.versionName = pinfo.versionName;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return settings;
        }

        /**
         * Overrides the base pair. It records the first resumed activity in activityRef, not in
         * gameHomeAct, and sends 7016, which may be held as pending before init.
         */
        final void onResume(Activity activity) {
            if (activityRef == null) {
                activityRef = new WeakReference<>(activity);
            }
            doApiRequest(7016);
        }

        /**
         * Sends 7017 under the same pending rule.
         */
        final void onPause() {
            doApiRequest(7017);
        }

        /**
         * Only 7003 and 7015 map to names; any other code yields null.
         */
        @Override
        protected final String getTargetComponent(int pType) {
            String retVal = null;
            switch (pType) {
                // Login uses the brand-specific screen only when the device brand matches and some
                // activity resolves that brand's account login action; otherwise it uses the
                // generic login screen.
                case 7003:
                    Intent intent = new Intent("com.oneplus.account.action.login");
                    if (Build.BRAND.equalsIgnoreCase("ONEPLUS")
                            && null != intent.resolveActivity(mContext.getPackageManager())) {
                        retVal = "OnePlusLoginActivity";
                    } else {
                        retVal = "LoginActivity";
                    }
                    break;
                case 7015:
                    retVal = "GameExitGuiderActivity";
                    break;
            }
            return retVal;
        }

        /**
         * Opens the exit guide. On success the SDK is torn down, and then either the caller's
         * callback ends the game or AppUtil ends the process.
         */
        final void onExit(final Activity activity, final GameExitCallback callback) {
            doStartPluginActivity(activity, 7015, new ApiCallback() {
                @Override
                public void onSuccess(String s) {
                    // destory runs before the exit callback, so the service is already unbound
                    // when the game exits.
                    destory();
                    if (callback != null) {
                        callback.exitGame();
                    } else {
                        AppUtil.exitGameProcess(activity);
                    }
                }

                @Override
                public void onFailure(String s, int code) {

                }
            });
        }

        /**
         * Stores the callback that a 2001 exit pushed by the service invokes; onExit does not use
         * it.
         */
        final void onAppExit(GameExitCallback pAppExitCallback) {
            mAppExitCallback = pAppExitCallback;

        }

        /**
         * callback must be non-null, because both paths call it without a check.
         */
        final void doLogin(Context context, final ApiCallback callback) {
            doStartPluginActivity(context, 7003,
                    new ApiCallback() {

                        @Override
                        public void onSuccess(String resultMsg) {
                            // The caller is told first; the follow-up requests run later on the UI
                            // thread of the recorded activity.
                            callback.onSuccess(resultMsg);
                            if (gameHomeAct != null) {
                                final Activity act = gameHomeAct.get();
                                if (act != null && !act.isFinishing()) {
                                    act.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Checked again on the UI thread because the activity
                                            // may finish between posting and running; 7009 and
                                            // 7010 are sent only for a live activity.
                                            if (null != gameHomeAct) {
                                                Activity act = gameHomeAct.get();
                                                if (act != null && !act.isFinishing()) {
                                                    doApiRequest(7009);
                                                    doApiRequest(7010);
                                                }
                                            }
                                        }
                                    });
                                }
                            }
                        }

                        @Override
                        public void onFailure(String resultMsg, int resultCode) {
                            callback.onFailure(resultMsg, resultCode);
                        }
                    });
        }

        /**
         * Only for single-player games; other games throw. With no active, available network the
         * caller is told to use carrier pay and a report is sent; otherwise the network pay path
         * runs with isOffline true.
         */
        final void doSinglePayRequest(Context context, PayInfo pPayInfo, SinglePayCallback callback) {
            if (mGameCenterSettings.isSingleGame) {
                try {
                    //初始化获取和提示网络状态
                    ConnectivityManager connect = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo networkinfo = connect.getActiveNetworkInfo();
                    if (networkinfo == null || !networkinfo.isAvailable()) {
                        if (callback != null) {
                            callback.onCallCarrierPay(pPayInfo, false);
                        }
                        // For example, an amount of 600 gives the detail text "amount:600
                        // type:offlineGame carrier pay.".
                        doApiRequest(7013,
                                new ReportParam("pay", pPayInfo.getOrder(), 0, "amount:" + pPayInfo.getAmount() + " type:" + "offlineGame carrier pay."),
                                null);
                    } else {
                        //联网支付
                        requestPay(context, pPayInfo, callback, true);
                    }
                } catch (Exception e) {
                    // Any exception here is swallowed and printed only when debug logging is on,
                    // so the callback may receive nothing.
                    if (LogUtils.sDebug) {
                        e.printStackTrace();
                    }
                }
            } else {
                throw new RuntimeException("网游支付请调用doPay接口!");
            }
        }

        /**
         * Mirror of doSinglePayRequest: single-player games throw, and online games go to
         * requestPay with isOffline false.
         */
        final void doPayRequest(Context context, PayInfo pPayInfo, ApiCallback callback) {
            if (mGameCenterSettings.isSingleGame) {
                throw new RuntimeException("单机支付请调用doSinglePay接口!");
            } else {
                //网游支付
                requestPay(context, pPayInfo, callback, false);
            }
        }

        /**
         * isOffline is true only for single-player games. Their success registers the pay result
         * receiver for the order, while online games get the result string directly.
         */
        private void requestPay(final Context context, final PayInfo pPayInfo, final ApiCallback
                callback, final boolean isOffline) {
            // The pay request and its report are queued one after the other, so the report is sent
            // whatever the pay outcome.
            doApiRequest(7008, pPayInfo, new ApiCallback() {
                @Override
                public void onSuccess(String s) {
                    if (isOffline) {
                        new PayRegisterCallback(context, callback).onSuccess(s);
                    } else {
                        //网游支付结果回调
                        if (callback != null) {
                            callback.onSuccess(s);
                        }
                    }
                }

                @Override
                public void onFailure(String s, int code) {
                    //若SDK请求支付时发生异常，通知CP调用失败，并回传错误码及原因
                    if (callback != null) {
                        callback.onFailure(s, code);
                    }
                }
            });
            //支付上报埋点
            String type = isOffline ? "offlineGame" : "onlineGame";
            type += " pay.";
            // For example, amount 600, type 1 and order A1 on the offline path give "amount:600
            // type:offlineGame pay. typeExt:1 CpOrder:A1".
            StringBuilder sb = new StringBuilder();
            sb.append("amount:").append(pPayInfo.getAmount()).append(" ");
            sb.append("type:").append(type).append(" ");
            sb.append("typeExt:").append(pPayInfo.getType()).append(" ").append("CpOrder:").append
                    (pPayInfo.getOrder());
            doApiRequest(7013,
                    new ReportParam("pay", pPayInfo.getOrder(), 0, sb.toString()), null);
        }

        private void startPay(final Context context, final PayInfo payInfo, final ApiCallback callback, final boolean offlineGame) {
            doApiRequest(7008, payInfo, new ApiCallback() {
                @Override
                public final void onSuccess(String result) {
                    if (callback != null) {
                        callback.onSuccess(result);
                    }
                }

                @Override
                public final void onFailure(String result, int statusCode) {
                    if (callback != null) {
                        callback.onFailure(result, statusCode);
                    }
                }
            });
            String typeStr = offlineGame ? "offlineGame" : "onlineGame";
            doApiRequest(7013, new ReportParam("pay", payInfo.getOrder(), 0, "amount:" + payInfo.getAmount() + " " + "type:" + (typeStr + " pay.") + " " + "typeExt:" + payInfo.getType() + " " + "CpOrder:" + payInfo.getOrder()), null);
        }

        /**
         * These wrappers pass a request code plus optional params to doApiRequest; results come
         * back only through the callback, if one is given.
         */
        final void doGetUserInfo(ReqUserInfoParam pReqParam, ApiCallback callback) {
            doApiRequest(7011, pReqParam, callback);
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

        final void doReqVerifiy(ApiCallback callback) {

        }

        /**
         * There is no callback, so the service's reply is only logged.
         */
        final void doReportData(ReportParam pReportParam) {
            doApiRequest(7013, pReportParam);
        }

        final void doReportUserGameInfoData(ReportUserGameInfoParam pParam, ApiCallback callback) {
            doApiRequest(7022, pParam, callback);
        }

        final void doGetVIPGrade(ApiCallback callback) {
            doApiRequest(7020, callback);
        }

        /**
         * Opens the launcher activity of the package named below when it is installed, then sends
         * a 7013 report carrying this game's package name. A missing package does nothing, and any
         * exception is printed and swallowed.
         */
        final void launchGameCenter(Context context) {
            try {
                Intent intent = context.getPackageManager().getLaunchIntentForPackage("com.nearme.gamecenter");
                if (intent != null) {
                    // A non-Activity context needs NEW_TASK to start the activity.
                    if (!(context instanceof Activity)) {
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    }
                    context.startActivity(intent);
                    //拉起游戏中心埋点
                    doApiRequest(7013,
                            new ReportParam("100163",
                                    "6301",
                                    0, context.getPackageName()),
                            null);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Decides whether the launch came from the package checked below. The first check depends
         * on isOfflineGame: the hook's record for single-player games, the key_launch_from_ogc
         * intent extra for online games. If that says no, the running task or process list is
         * scanned.
         */
        static boolean startFromGameCenter(Context context, Intent intent) {
            LogUtils.log("GCInternalImpl", "startFromGameCenter call.");
            boolean result = false;
            try {
                // isOfflineGame reflects createSettings only if that has run; before that it is
                // still true.
                if (isOfflineGame) {
                    // first delivered from hook at offline game.
                    result = ProxyInstrumentationImp.isStartFromOgc();
                } else {
                    // first delivered from activity at online game.
                    result = intent.getBooleanExtra("key_launch_from_ogc", false);
                }
                LogUtils.log("GCInternalImpl", "startFromGameCenter hook result = " + result);

                // The scan runs only when the first check said false; an exception during the scan
                // keeps false.
                if (!result) {
                    ActivityManager mActivityManager = (ActivityManager) context
                            .getSystemService(Context.ACTIVITY_SERVICE);
                    List taskList = null;
                    // Before API 21 the base activity packages of up to five running tasks are
                    // read; from API 21 on, the running app process names are used instead.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                        taskList = mActivityManager.getRunningTasks(5);
                    } else {
                        taskList = mActivityManager.getRunningAppProcesses();
                    }
                    if (taskList != null) {
                        final String pkgName = context.getPackageName();
                        boolean isOnTop = false;
                        // Entries before this app's first match are ignored. For example, [x,
                        // game, game:push, checked package] yields true, while [game, x, checked
                        // package] yields false because x ends the scan.
                        for (int i = 0; i < taskList.size(); i++) {
                            Object topProcess = taskList.get(i);
                            String topProcessPkg = null;
                            if (topProcess != null) {
                                if (topProcess instanceof ActivityManager.RunningTaskInfo) {
                                    if (((ActivityManager.RunningTaskInfo) topProcess).baseActivity
                                            != null) {
                                        topProcessPkg = ((ActivityManager.RunningTaskInfo) topProcess)
                                                .baseActivity
                                                .getPackageName();
                                    }
                                } else {
                                    topProcessPkg = ((ActivityManager.RunningAppProcessInfo)
                                            topProcess).processName;
                                }
                            }
                            // Null names become empty strings so that startsWith has a string to
                            // test.
                            if (TextUtils.isEmpty(topProcessPkg)) {
                                topProcessPkg = "";
                            }
                            // startsWith also matches process names that extend the package name,
                            // such as the package plus ":push".
                            if (topProcessPkg.startsWith(pkgName)) {
                                isOnTop = true;
                                continue;
                            } else if (isOnTop) {
                                // the first entry after this game's entries decides the result
                                if (topProcessPkg.startsWith
                                        ("com.nearme.gamecenter")) {
                                    result = true;
                                }
                                break;
                            }
                        }
                    }
                }
            } catch (Exception e) {
                if (LogUtils.sDebug) {
                    e.printStackTrace();
                }
            }
            LogUtils.log("GCInternalImpl", "startFromGameCenter result = " + result);
            return result;
        }

        /**
         * Variant without an intent: it asks the hook first whatever isOfflineGame says, then
         * falls back to the same list scan.
         */
        static boolean startFromGameCenter(Context context) {
            LogUtils.log("GCInternalImpl", "startFromGameCenter call.");
            boolean fromGameCenter = false;
            try {
                fromGameCenter = ProxyInstrumentationImp.isStartFromOgc();
                LogUtils.log("GCInternalImpl", "startFromGameCenter hook result = " + fromGameCenter);
                if (!fromGameCenter) {
                    ActivityManager am = (ActivityManager) context.getSystemService("activity");
                    List<?> list = null;
                    if (Build.VERSION.SDK_INT < 21) {
                        list = am.getRunningTasks(5);
                    } else {
                        list = am.getRunningAppProcesses();
                    }
                    if (list != null) {
                        String pkg = context.getPackageName();
                        boolean found = false;
                        // The first entry after this app's own entries decides whether the game center launched it.
                        for (int i = 0; i < list.size(); i++) {
                            Object taskInfo = list.get(i);
                            String topName = null;
                            if (taskInfo != null) {
                                if (taskInfo instanceof ActivityManager.RunningTaskInfo) {
                                    ComponentName comp = ((ActivityManager.RunningTaskInfo) taskInfo).baseActivity;
                                    if (comp != null) {
                                        topName = comp.getPackageName();
                                    }
                                } else {
                                    topName = ((ActivityManager.RunningAppProcessInfo) taskInfo).processName;
                                }
                            }
                            if (TextUtils.isEmpty(topName)) {
                                topName = "";
                            }
                            if (topName.startsWith(pkg)) {
                                found = true;
                            } else if (found) {
                                if (topName.startsWith("com.nearme.gamecenter")) {
                                    fromGameCenter = true;
                                }
                                break;
                            }
                        }
                    }
                }
            } catch (Exception e) {
                if (LogUtils.sDebug) {
                    e.printStackTrace();
                }
            }
            LogUtils.log("GCInternalImpl", "startFromGameCenter result = " + fromGameCenter);
            return fromGameCenter;
        }
    }
}
