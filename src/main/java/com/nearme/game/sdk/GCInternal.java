/*
 * Connects the game process to a game-service plugin that runs in a separate process, and relays
 * API requests to it. The constructor installs the plugin, checks that it runs in the app's main
 * process, and binds ProxyApiService. onServiceConnected stores the Messenger and sends the init
 * request (7001). doApiRequest wraps a code and a serialized parameter in an ApiRequest, and a
 * pool thread sends it after waiting on lockForService and lockForInit, each wait bounded by a
 * timeout runnable posted to mHandler. Replies reach mMessenger, which finds the pending
 * ApiCallback by seq in the static callbacks map; locally detected failures reach callbacks
 * through mHandler with code 1010.
 */
package com.nearme.game.sdk;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.widget.Toast;

import com.nearme.game.sdk.callback.ApiCallback;
import com.nearme.game.sdk.callback.GameExitCallback;
import com.nearme.game.sdk.common.hook.HookUtil;
import com.nearme.game.sdk.common.hook.InstrumentationCallbackImpl;
import com.nearme.game.sdk.common.hook.ProxyInstrumentationImp;
import com.nearme.game.sdk.common.model.ApiRequest;
import com.nearme.game.sdk.common.model.ApiResult;
import com.nearme.game.sdk.common.model.biz.GameCenterSettings;
import com.nearme.game.sdk.common.model.biz.ReportParam;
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
 * Subclasses supply getTargetComponent, which maps a request code to the plugin activity that
 * doStartPluginActivity opens.
 */
public abstract class GCInternal {

    private static final String TAG = "GCInternal";

    /**
     * First wait for a binding, in ms. After it expires, waitServiceTimeOutProcessor rebinds once
     * and waits the same time again, so a sender gives up after about 2 s.
     */
    private static final int BIND_SERVICE_TIME_OUT = 1000;
    /**
     * 最长等待5秒钟的初始化操作
     */
    private static final int DO_INIT_TIME_OUT = 5000;

    /**
     * 启动插件Activity时的上报分类
     */
    private static final String START_PLUGIN_ACTIVITY_CATEGORY = "100152";

    private static final String FAILED_SEND_REQUEST = "failed send request ";


    /**
     * Shared by all instances. Sends and activity launches block here on the locks, not on the
     * handler threads, because the timeout runnables and replies that wake them run on those
     * handler threads.
     */
    private static GCExecutor mThreadPool = new GCExecutor();

    /**
     * Copied from the settings' debug flag and passed to the plugin process as the LOG_ENABLE
     * extra.
     */
    private boolean logEnable = true;


    /**
     * Null until onServiceConnected, and cleared again on disconnect, on binder death, or after a
     * failed send; sender threads re-check it under lockForService.
     */
    private Messenger mService;

    protected Context mContext;

    /**
     * Set true only by a successful reply to 7001, and reset on every new connection. Read without
     * the lock first, then again under lockForInit before waiting.
     */
    private boolean initialized = false;

    /**
     * 等待server端返回结果的回调，按请求序号保存
     */
    private static LongSparseArray<ApiCallback> callbacks = new LongSparseArray<>();


    /**
     * Delivers locally built results (MESSAGE_PUSH_CALLBACK_RESULT) and runs both timeout
     * runnables.
     */
    protected final Handler mHandler;
    /**
     * 检查初始化时的请求忽略列表
     */
    private static List<Integer> initCheckIgnoreList = new ArrayList<>();

    static {
        // These codes skip the wait for init. 7001 is the init request itself and would otherwise
        // wait for its own reply.
        initCheckIgnoreList.add(7001);
        initCheckIgnoreList.add(7015);
    }

    /**
     * Sent as the parameter of the init request, and read for isSingleGame and appType before each
     * send.
     */
    protected GameCenterSettings mGameCenterSettings;
    /**
     * 当前的服务绑定完成的控制锁对象，当执行绑定操作的时候，如果等待超过一阈值，则需要放弃本次等待。
     */
    private final byte[] lockForService;

    /**
     * 当前的初始化完成的控制锁对象，当执行初始化操作的时候，如果等待超过一阈值，则需要放弃本次等待。
     */
    private final byte[] lockForInit;

    private static final int MESSAGE_PUSH_CALLBACK_RESULT = 1;

    /**
     * Codes rejected with a RuntimeException when isSingleGame is set.
     */
    private static List<Integer> offlineGameInvalidOp;

    static {
        offlineGameInvalidOp = new ArrayList<>();
        offlineGameInvalidOp.add(7002);
        offlineGameInvalidOp.add(7004);
        offlineGameInvalidOp.add(7014);
        offlineGameInvalidOp.add(7019);
        offlineGameInvalidOp.add(7020);

        offlineGameInvalidOp.add(100087);
    }

    /**
     * Codes rejected unless appType is 1.
     */
    private static List<Integer> appOperationCheck;

    static {
        appOperationCheck = new ArrayList<>();
        appOperationCheck.add(7027);
        appOperationCheck.add(7028);
    }

    /**
     * Throws a RuntimeException if the plugin install fails or if it is called outside the main
     * process. The locks and mHandler are set before installAndBindApiService, because the binding
     * callbacks and timeouts use them.
     */
    protected GCInternal(Context context, GameCenterSettings gameCenterSettings) {
        LogUtils.log(TAG, "Hook init.");
        //注册插件代理逻辑，回调onActivityResume，onActivityPause
        HookUtil.init(context, new InstrumentationCallbackImpl() {
            @Override
            public void onActivityResume(Activity activity) {
                // ProxyActivity, which this class uses to launch plugin activities, is excluded,
                // so only the game's own activities send 7016/7017.
                if (!(activity instanceof ProxyActivity)) {
                    GCInternal.this.onResume(activity);
                    LogUtils.log(TAG, "ActivityLifeCycleListener::InstrumentationCallback::onActivityResume::" + activity);
                }
            }

            @Override
            public void onActivityPause(Activity activity) {
                if (!(activity instanceof ProxyActivity)) {
                    GCInternal.this.onPause();
                    LogUtils.log(TAG, "ActivityLifeCycleListener::InstrumentationCallback::onActivityPause::" + activity);
                }
            }
        });
        lockForService = new byte[0];
        lockForInit = new byte[0];
        // The application context is kept so the long-lived binding does not hold on to an
        // Activity.
        mContext = context.getApplicationContext();
        mGameCenterSettings = gameCenterSettings;

        mHandler = new MainThreadHandler() {
            @Override
            public void handleMessage(Message msg) {
                // Handles only results from pushApiResultToUIThread, where obj is {callback,
                // result}. Code 1001 is success; any other code, such as 1010, is failure. A null
                // callback is skipped.
                if (MESSAGE_PUSH_CALLBACK_RESULT == msg.what && null != msg.obj && msg.obj instanceof Object[]) {
                    Object[] param = (Object[]) msg.obj;
                    ApiCallback callback = (ApiCallback) param[0];
                    ApiResult result = (ApiResult) param[1];
                    if (null != callback && null != result) {
                        if (1001 != result.resultCode) {
                            callback.onFailure(result.resultMsg, result.resultCode);
                        } else {
                            callback.onSuccess(result.resultMsg);
                        }
                    }
                }
            }
        };

        installAndBindApiService(context, gameCenterSettings);
    }

    /**
     * 检测、安装插件，并且连接服务
     */
    private void installAndBindApiService(Context context, GameCenterSettings gameCenterSettings) {
        // The debug flag decides logging both in this process and, through the bind extras, in the
        // plugin process.
        this.logEnable = gameCenterSettings.isDebugModel;
        LogUtils.logInit(logEnable, "GameCenterSDK");

        // The plugin "oppo_game_service.so" is installed from an asset with a versioned
        // file name. A failed install aborts construction with an exception.
        int status = PluginLoader.installPlugin(context, "oppo_game_service.so",
                "oppo_game_service_309101.so", true);
        if (PluginLoader.INSTALL_STATUS_FAILED == status) {
            throw new RuntimeException("install game service failed!");
        }
        // The process name must equal the package name. Any secondary process throws here.
        if (!context.getApplicationInfo().packageName.equals(AppUtil.getCurrentProcessName(context))) {
            throw new RuntimeException("请参照接入文档只能在游戏主进程中调用init操作!");
        }
        // A reinstall status makes AppUtil.exitSdkPluginProcess run before the bind below.
        if (PluginLoader.INSTALL_STATUS_REINSTALL == status) {
            AppUtil.exitSdkPluginProcess(context);
            LogUtils.log(TAG, "PluginLoader.INSTALL_STATUS_REINSTALL");
        }

        bindApiService(context);
    }


    /**
     * 服务连接后发起初始化，并在服务异常挂掉时自动重连服务
     */

    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            LogUtils.log(TAG, "onServiceConnected service = " + service);
            // A new connection resets initialized, so every request outside initCheckIgnoreList
            // waits again for the init sent below.
            mService = new Messenger(service);
            initialized = false;
            // Wakes sender threads blocked in waitForService. They find mService set and go on.
            synchronized (lockForService) {
                LogUtils.log(TAG, "onServiceConnected release lock.");
                lockForService.notifyAll();
            }
            // Re-arms the single rebind retry for the next outage.
            bindServiceRetryFlag.set(true);
            doInit();

            try {
                // Registers for the service's death, which ChildProcessStatusListener handles by
                // rebinding.
                service.linkToDeath(new ChildProcessStatusListener(), 0);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            LogUtils.log(TAG, "onServiceDisconnected.");
            // Only the reference is cleared. The next request blocks in waitForService until a
            // reconnect or the timeout.
            mService = null;
        }
    };


    /**
     * 等待绑定服务超时时的处理器
     */
    private Runnable waitServiceTimeOutProcessor = new Runnable() {
        @Override
        public void run() {
            synchronized (lockForService) {
                // Does nothing if the service connected in the meantime, because
                // onServiceConnected has already notified the waiters.
                if (null == mService) {
                    // On the first expiry it rebinds and re-posts itself. On the second it wakes
                    // the waiters, which then fail with 'service is null' (1010), and it re-arms
                    // the flag. Example: with the 1 s timeout, the rebind happens at 1 s and the
                    // release at 2 s.
                    if (bindServiceRetryFlag.compareAndSet(true, false)) {
                        LogUtils.log(TAG, "retry bind service.");
                        bindApiService(mContext);
                        mHandler.postDelayed(this, BIND_SERVICE_TIME_OUT);
                    } else {
                        LogUtils.log(TAG, "waitService time out after retry release lock.");
                        lockForService.notifyAll();
                        bindServiceRetryFlag.set(true);
                    }
                }
            }
        }
    };

    /**
     * True means one rebind attempt is still allowed in the current wait.
     */
    private AtomicBoolean bindServiceRetryFlag = new AtomicBoolean(true);


    /**
     * 连接服务，通过service在子进程中加载插件代码
     */
    private void bindApiService(Context context) {
        LogUtils.log(TAG, "bindApiService");
        // The extras tell ProxyApiService which plugin file to load and which plugin service class
        // to start. PARAM_COMM_ACT_NAME passes the proxy activity class.
        Intent intent = new Intent(context, ProxyApiService.class);
        intent.putExtra("PLUGIN_NAME", "oppo_game_service.so");
        intent.putExtra("LAUNCH_COMPONENT", "com.nearme.game.service.ui.service.ApiPluginService");
        intent.putExtra("PARAM_COMM_ACT_NAME", ProxyActivity.class.getName());

        intent.putExtra("LOG_ENABLE", logEnable);
        intent.putExtra("LOG_TAG", "GameCenterSDK");

        // BIND_AUTO_CREATE creates the service if needed. The connection result arrives later, in
        // mServiceConnection.
        context.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);

    }

    private void unbindService() {
        if (null != mContext && null != mServiceConnection) {
            try {
                // Android throws IllegalArgumentException for a connection that is not registered,
                // for example on a second unbind; it is ignored here.
                mContext.unbindService(mServiceConnection);
            } catch (IllegalArgumentException e) {
                if (LogUtils.sDebug) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Posted with a 5 s delay by each init wait. It wakes waiters only while init is unfinished,
     * so a late run after success does nothing.
     */
    private final Runnable initTimeOutReleaseLockProcessor = new Runnable() {
        @Override
        public void run() {
            synchronized (lockForInit) {
                if (!initialized) {
                    LogUtils.log(TAG, "do init timeout release lock.");
                    lockForInit.notifyAll();
                }
            }
        }
    };

    /**
     * Sends 7001 with the settings as parameter. 7001 is in initCheckIgnoreList, so this send
     * waits for the service but not for init.
     */
    private void doInit() {
        doApiRequest(7001, mGameCenterSettings, new ApiCallback() {

            @Override
            public void onSuccess(String resultMsg) {
                // The flag is set and notifyAll is called under the same lock that waiters hold
                // while they check and wait, so a waiter cannot miss the wake-up.
                synchronized (lockForInit) {
                    initialized = true;
                    lockForInit.notifyAll();
                }
                LogUtils.log(TAG, "init success.");
                // 补发初始化完成前收到的最近一次pause/resume操作
                if (Integer.MIN_VALUE != mLastPauseResumeOp) {
                    doApiRequest(mLastPauseResumeOp);
                    mLastPauseResumeOp = Integer.MIN_VALUE;
                }

            }

            @Override
            public void onFailure(String resultMsg, int resultCode) {
                // Failure wakes the waiters without setting initialized, so they report 'init not
                // accomplished' with code 1010.
                synchronized (lockForInit) {
                    lockForInit.notifyAll();
                }

                Toast.makeText(mContext, "init failed : " + resultMsg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    void doApiRequest(int requestCode) {
        doApiRequest(requestCode, null, null);
    }

    void doApiRequest(int requestCode, final ApiCallback callback) {
        doApiRequest(requestCode, null, callback);
    }

    void doApiRequest(int requestCode, Object param) {
        doApiRequest(requestCode, param, null);
    }

    void doApiRequest(int requestCode, Object param, final ApiCallback callback) {
        LogUtils.log(TAG, "doApiRequest->" + requestCode);

        try {
            // Before init, 7016 and 7017 are not sent. They are recorded for doInit's success
            // handler instead.
            if (!initialized && (7016 == requestCode
                    || 7017 == requestCode)) {
                LogUtils.log(TAG, "receive resume or pause before init accomplish, request is " + requestCode);
                mLastPauseResumeOp = requestCode;
                return;
            }

            ApiRequest request = new ApiRequest();
            request.requestCode = requestCode;
            if (null != param) {
                request.params = IOUtil.ObjectToByte(param);
            }
            // The single-game and appType checks inside throw on this thread, so they are caught
            // below.
            sendApiRequestToRemoteService(request, callback);
        } catch (Throwable e) {
            // Any exception becomes a 1010 failure delivered through mHandler. With a null
            // callback, the handler drops it.
            pushApiResultToUIThread(callback, "request failed:" + e, 1010);
        }
    }

    /**
     * Reports 5216-1, then on a pool thread waits for init if needed and starts ProxyActivity
     * pointing at the plugin activity.
     */
    void doStartPluginActivity(final Context context, final int requestCode, final ApiCallback callback) {
        GameCenterSDK.getInstance().doReportData(new ReportParam(START_PLUGIN_ACTIVITY_CATEGORY, "5216-1", 0, ""));
        mThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                String targetComponent = getTargetComponent(requestCode);
                LogUtils.log(TAG, "::doStartPluginActivity");
                // Waits only when init is unfinished and the code is not exempt; otherwise it
                // launches at once.
                if (!initialized && !initCheckIgnoreList.contains(requestCode)) {
                    GameCenterSDK.getInstance().doReportData(new ReportParam(START_PLUGIN_ACTIVITY_CATEGORY, "5216-2", 0, "intialized = false," + "requestCode = " + requestCode));
                    LogUtils.log(TAG, "::doStartPluginActivity:!intialized&&!initCheckIgnoreList.contains(requestCode)");
                    try {
                        synchronized (lockForInit) {
                            // The loop waits once, until init succeeds or fails. It arms a 5 s
                            // timeout that notifies only if init is still incomplete. An interrupt
                            // leaves the loop, and the check below then reports the failure.
                            while (true) {
                                if (initialized) {
                                    break;
                                }
                                LogUtils.log(TAG, "::doStartPluginActivity:intialized = false");
                                mHandler.postDelayed(initTimeOutReleaseLockProcessor, DO_INIT_TIME_OUT);
                                lockForInit.wait();
                                // A wake-up without init is the failure or the timeout: waiting
                                // again would block this thread for good.
                                break;
                            }
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    // Reached after a failed init, the 5 s timeout or an interrupt. Reports 5216-3
                    // and fails the callback with 1010 without launching.
                    if (!initialized) {
                        GameCenterSDK.getInstance().doReportData(new ReportParam(START_PLUGIN_ACTIVITY_CATEGORY,
                                "5216-3", 0, ""));
                        String message = "start " + targetComponent + " failed, for init not accomplished.";
                        if (null != callback) {
                            GCInternal.this.pushApiResultToUIThread(callback, message, 1010);
                        }

                        LogUtils.log(TAG, message);
                        return;
                    }

                }


                Intent intent = new Intent(context, ProxyActivity.class);

                intent.putExtra("PLUGIN_NAME", "oppo_game_service.so");
                intent.putExtra("LAUNCH_COMPONENT", getFullActivityName(targetComponent));

                if (null != callback) {
                    // Same seq formula as request sends: current millis plus the callback's hash.
                    // The reply's seq finds the callback in the shared map.
                    long seq = System.currentTimeMillis() + callback.hashCode();
                    intent.putExtra("key_seq", seq);
                    intent.putExtra("key_request_code", requestCode);
                    // Lets the plugin activity answer through mMessenger with an ApiResult
                    // carrying this seq.
                    intent.putExtra("key_messager", mMessenger);
                    if (null != callbacks) {
                        callbacks.put(seq, callback);
                    }
                }

                // Starting an activity from a non-Activity context requires
                // FLAG_ACTIVITY_NEW_TASK.
                if (!(context instanceof Activity)) {
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }

                LogUtils.log(TAG, "::doStartPluginActivity context = " + context);
                context.startActivity(intent);

            }
        });
    }

    /**
     * Returns the simple class name; getFullActivityName adds the plugin's activity package.
     */
    protected abstract String getTargetComponent(int requestCode);

    private String getFullActivityName(String targetComponent) {
        return "com.nearme.game.service.ui.activity." + targetComponent;
    }

    /**
     * Receives replies from both the service and plugin activities. msg.obj must be a Bundle with
     * an ApiResult under "result"; anything else is ignored.
     */
    private final Messenger mMessenger = new Messenger(new MainThreadHandler() {
        @Override
        public void handleMessage(Message msg) {
            if (!(msg.obj instanceof Bundle)) {
                return;
            }
            Bundle bundle = (Bundle) msg.obj;
            Serializable serializable = bundle.getSerializable("result");
            if (null != serializable && serializable instanceof ApiResult) {
                ApiResult result = (ApiResult) serializable;
                // Runs for every result before the callback lookup, so code 2001 starts the exit
                // flow even with no registered callback.
                solveServerInvoke(result);
                ApiCallback callback = null == callbacks ? null : callbacks.get(result.seq);
                if (null != callback) {
                    if (1001 == result.resultCode) {
                        callback.onSuccess(result.resultMsg);
                    } else {
                        callback.onFailure(result.resultMsg, result.resultCode);
                    }

                    // Callbacks for 7026 stay registered, so later results with the same seq reach
                    // them again. All other callbacks are removed after their first reply.
                    if (7026 != result.requestCode) {
                        callbacks.remove(result.seq);
                    }
                }
                LogUtils.log(TAG, "finish handle request " + result.requestCode);
            }
        }
    });


    /**
     * The two checks run on the caller's thread and throw. Everything after them runs on the pool.
     */
    private void sendApiRequestToRemoteService(final ApiRequest request, final ApiCallback callback) {
        LogUtils.log(TAG, "receive request " + request.requestCode);

        if (mGameCenterSettings.isSingleGame && offlineGameInvalidOp.contains(request.requestCode)) {
            throw new RuntimeException("单机游戏请勿调用登录、支付、退出引导之外的其他接口, requestCode = " + request.requestCode);
        }

        /**
         *  appOperationCheck中的接口只允许appType为1时调用
         */
        if (1 != mGameCenterSettings.appType
                && appOperationCheck.contains(request.requestCode)) {
            throw new RuntimeException("游戏支付请勿调用此接口!");
        }
        mThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                LogUtils.log(TAG, "begin send request " + request.requestCode);
                boolean success = true;
                // The unlocked test avoids the lock when connected. The locked test stops a thread
                // from waiting after onServiceConnected has already notified, which it would never
                // do again.
                if (null == mService) {
                    LogUtils.log(TAG, "::null == mService");
                    try {
                        synchronized (lockForService) {
                            if (null == mService) {
                                waitForService(request);
                            }
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                if (null != mService) {
                    LogUtils.log(TAG, "::null != mService");
                    // Exempt codes, such as the init request, go straight to sending.
                    if (!initialized && !initCheckIgnoreList.contains(request.requestCode)) {
                        try {
                            synchronized (lockForInit) {
                                if (!initialized) {
                                    waitForInit();
                                }
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        // Covers init failure, the 5 s timeout and an interrupted wait.
                        if (!initialized) {
                            LogUtils.log(TAG, FAILED_SEND_REQUEST + request.requestCode + " for init not accomplished.");
                            if (null != callback) {
                                GCInternal.this.pushApiResultToUIThread(callback, "failed for init not accomplished.", 1010);
                            }
                            return;
                        }
                    }
                    LogUtils.log(TAG, "::sendApiRequestToRemoteService->start");
                    if (null != callback) {
                        request.seq = System.currentTimeMillis() + callback.hashCode();
                        // Registered before the send, so a fast reply cannot arrive before its
                        // callback is in the map.
                        callbacks.put(request.seq, callback);
                    }

                    Message msgFromClient = Message.obtain();
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("requst", request);
                    msgFromClient.obj = bundle;
                    // The service answers to mMessenger, which matches the reply to this request
                    // by seq.
                    msgFromClient.replyTo = mMessenger;

                    try {
                        mService.send(msgFromClient);
                    } catch (RemoteException e) {
                        LogUtils.log(TAG, "send PRC request error:" + e.getMessage());
                        if (null != callback) {
                            GCInternal.this.pushApiResultToUIThread(callback, "failed for RemoteException.", 1010);
                            // Removes the entry so a stale callback does not stay in the shared
                            // map.
                            callbacks.remove(request.seq);
                        }
                        try {
                            unbindService();
                            // An unbind brings no onServiceDisconnected, so the dead reference is
                            // cleared here and the next request binds again.
                            mService = null;
                        } catch (Exception ex) {
                            // The service reference is cleared if unbinding itself throws as well.
                            mService = null;
                        }
                        success = false;
                    } catch (NullPointerException e) {
                        LogUtils.log(TAG, FAILED_SEND_REQUEST + request.requestCode + " for service is null.");
                        if (null != callback) {
                            GCInternal.this.pushApiResultToUIThread(callback, "failed for service is null.", 1010);
                        }
                        success = false;
                    }
                } else {
                    LogUtils.log(TAG, FAILED_SEND_REQUEST + request.requestCode + " for service is null.");
                    if (null != callback) {
                        GCInternal.this.pushApiResultToUIThread(callback, "failed for service is null.", 1010);
                    }
                    success = false;
                }
                if (success) {
                    LogUtils.log(TAG, "finish send request " + request.requestCode);
                }
            }
        });
    }

    /**
     * The caller must hold lockForInit. It waits once. Success, failure and the timeout all return
     * from it, and callers re-check initialized.
     */
    private void waitForInit() throws InterruptedException {
        mHandler.postDelayed(initTimeOutReleaseLockProcessor, DO_INIT_TIME_OUT);
        lockForInit.wait();
    }

    /**
     * The caller must hold lockForService. Code 10004 gets 5 s for the first wait instead of 1 s,
     * and the retry adds 1 s more, about 6 s in all.
     */
    private void waitForService(ApiRequest request) throws InterruptedException {
        mHandler.postDelayed(waitServiceTimeOutProcessor, 10004 == request.requestCode ?
                DO_INIT_TIME_OUT : BIND_SERVICE_TIME_OUT);
        lockForService.wait();
    }

    /**
     * Wraps a local failure as an ApiResult, so callbacks run on mHandler's thread rather than on
     * the pool thread.
     */
    private void pushApiResultToUIThread(ApiCallback callback, String resultMsg, int resultCode) {
        ApiResult result = new ApiResult();
        result.resultCode = resultCode;
        result.resultMsg = resultMsg;
        Object[] param = new Object[]{callback, result};
        Message message = mHandler.obtainMessage(MESSAGE_PUSH_CALLBACK_RESULT);
        message.obj = param;
        mHandler.sendMessage(message);
    }

    private void solveServerInvoke(ApiResult result) {
        // 服务端返回2001时关闭服务并退出游戏进程；游戏设置了onAppExit回调时，关闭游戏Activity，
        // 启动ExitActivity结束进程，并通知游戏
        if (result.resultCode == 2001) {
            // On 2001, sends 10003. The teardown runs only if that request succeeds; a failure
            // does nothing.
            doApiRequest(10003, new ApiCallback() {
                @Override
                public void onSuccess(String resultMsg) {
                    destroy();
                    // With an exit callback, the game's activities are finished, ExitActivity is
                    // started and the game is told. Without one, the process is ended directly.
                    if (null != mAppExitCallback) {
                        ProxyInstrumentationImp.finishGameActivities();
                        startExitActivity();
                        mAppExitCallback.exitGame();
                    } else {
                        AppUtil.exitGameProcess(mContext);
                    }
                }

                @Override
                public void onFailure(String resultMsg, int resultCode) {
                }
            });
        }
    }

    /**
     * Cancels pending timeouts, clears every pending callback in the static map (this affects all
     * instances), unbinds if connected and ends the plugin process.
     */
    synchronized void destroy() {
        mHandler.removeCallbacks(waitServiceTimeOutProcessor);
        mHandler.removeCallbacks(initTimeOutReleaseLockProcessor);
        callbacks.clear();
        if (null != mContext) {
            if (null != mService) {
                unbindService();
            }
            AppUtil.exitSdkPluginProcess(mContext);
        }
    }

    /**
     * Any failure to start ExitActivity is only printed.
     */
    private void startExitActivity() {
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
    }

    /**
     * 游戏界面的引用，记录第一次resume的Activity
     */
    protected WeakReference<Activity> gameHomeAct;

    /**
     * When set, the 2001 flow finishes the game's activities and calls exitGame instead of ending
     * the process directly.
     */
    protected GameExitCallback mAppExitCallback;

    /**
     * 纪录初始化完成前最近的一次PauseOrResume操作
     */
    private int mLastPauseResumeOp = Integer.MIN_VALUE;


    /**
     * Only the first resumed activity, excluding ProxyActivity, is stored.
     */
    void onResume(Activity activity) {
        if (null == gameHomeAct) {
            gameHomeAct = new WeakReference<>(activity);
        }
        doApiRequest(7016);
    }

    void onPause() {
        doApiRequest(7017);
    }

    /**
     * 服务进程死亡时的回调
     */
    final class ChildProcessStatusListener implements IBinder.DeathRecipient {

        /**
         * Time of the previous death notice; 0 at first, so the first death always passes the 1 s
         * check.
         */
        private long mLastDiedTime;

        @Override
        public void binderDied() {
            long curDiedTime = System.currentTimeMillis();
            /**
             * 当游戏处于前台的时候再重新bind服务
             */
            if ((curDiedTime - mLastDiedTime) >= 1000 && AppUtil.isGameForeground(mContext)) {
                // Rebinds only if at least 1 s has passed since the last death and the game is in
                // the foreground. The time is updated in both branches. Example: deaths at 0, 400
                // and 800 ms rebind only at 0, since each later one is 400 ms after the one
                // before.
                LogUtils.log(TAG, "::ChildProcessStatusListener:binderDied");
                bindApiService(mContext);
                // Cleared after the bind call; the new Messenger arrives later through
                // onServiceConnected.
                mService = null;
                mLastDiedTime = curDiedTime;
            } else {
                mLastDiedTime = curDiedTime;
            }
        }
    }

}
