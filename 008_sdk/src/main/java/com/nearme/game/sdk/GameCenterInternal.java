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
import com.nearme.game.sdk.common.hook.InstrumentationCallback;
import com.nearme.game.sdk.common.instrument.InstrumentationHook;
import com.nearme.game.sdk.common.instrument.LaunchHelper;
import com.nearme.game.sdk.common.model.ApiRequest;
import com.nearme.game.sdk.common.model.ApiResult;
import com.nearme.game.sdk.common.model.biz.GameCenterSettings;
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

public abstract class GameCenterInternal {
    static List<Integer> initExemptCodes = new ArrayList<>();

    static {
        initExemptCodes.add(7001);
        initExemptCodes.add(7015);
    }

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

    private static GCExecutor executor = new GCExecutor();
    protected GameCenterSettings mGameCenterSettings;
    private boolean debugMode = true;
    protected Context mContext;
    protected final Handler mHandler;
    static LongSparseArray<ApiCallback> callbacks = new LongSparseArray<ApiCallback>();
    final byte[] serviceLock;
    final byte[] initLock;
    Messenger serviceMessenger;
    private AtomicBoolean bindRetryFlag = new AtomicBoolean(true);
    boolean initialized = false;
    int pendingRequestCode = Integer.MIN_VALUE; //Integer.MIN_VALUE 表示没有待发送的 resume/pause 请求
    protected WeakReference<Activity> gameHomeAct;
    protected GameExitCallback mAppExitCallback;

    protected GameCenterInternal(Context context, GameCenterSettings gameCenterSettings) {
        LogUtils.log("GCInternal", "Hook init.");
        InstrumentationHook.init(context, new InstrumentationCallback() {
            @Override
            public void onActivityCreate(Activity activity) {

            }

            // Resume and pause of ProxyActivity are skipped, because that activity hosts the
            // plugin's screens and would otherwise report the game as paused.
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

        serviceLock = new byte[0];
        initLock = new byte[0];

        mContext = context.getApplicationContext();
        this.mGameCenterSettings = gameCenterSettings;

        // Delivers locally made results to callbacks on the main thread; 1001 means success and
        // any other code is passed on as a failure.
        mHandler = new MainThreadHandler() {
            @Override
            public void handleMessage(Message msg) {
                // Only what 1 with an Object array of callback and result is handled; anything
                // else is dropped.
                if (1 != msg.what
                        || null == msg.obj
                        || !(msg.obj instanceof Object[])) {
                    return;
                }
                Object[] objs = (Object[]) msg.obj;
                ApiCallback cb = (ApiCallback) objs[0];
                ApiResult result = (ApiResult) objs[1];
                if (null != cb && null != result) {
                    if (1001 != result.resultCode) {
                        cb.onFailure(result.resultMsg, result.resultCode);
                        return;
                    }
                    cb.onSuccess(result.resultMsg);
                }
            }
        };

        GameCenterSettings settings = gameCenterSettings;
        Context context1 = context;
        GameCenterInternal gameCenterInternal = this;
        gameCenterInternal.debugMode = settings.isDebugModel;
        LogUtils.logInit(gameCenterInternal.debugMode, "GameCenterSDK");
        // Install status 0 stops construction; nothing is bound in that case.
        int status = PluginLoader.install(context1, "oppo_game_service.so", "oppo_game_service_200905.so");
        if (status == 0) {
            //安装失败
            throw new RuntimeException("install game service failed!");
        }
        // Construction must happen in the main process of the app; any other process throws before
        // binding.
        if (!context1.getApplicationInfo().packageName.equals(AppUtil.getCurrentProcessName(context1))) {
            throw new RuntimeException("请参照接入文档只能在游戏主进程中调用init操作!");
        }
        // After a reinstall the old plugin process is ended so the service restarts from the new
        // install.
        if (PluginLoader.INSTALL_STATUS_REINSTALL == status) {
            AppUtil.exitSdkPluginProcess(context1);
            LogUtils.log("GCInternal", "PluginLoader.INSTALL_STATUS_REINSTALL");
        }
        gameCenterInternal.bindGameService(context1);
    }

    //绑定逻辑
    private void bindGameService(Context context) {
        Intent it = new Intent(context, ProxyApiService.class);
        it.putExtra("PLUGIN_NAME", "oppo_game_service.so");
        it.putExtra("LAUNCH_COMPONENT", "com.nearme.game.service.ui.service.ApiPluginService");
        it.putExtra("PARAM_COMM_ACT_NAME", ProxyActivity.class.getName());
        it.putExtra("LOG_ENABLE", debugMode);
        it.putExtra("LOG_TAG", "GameCenterSDK");
        context.bindService(it, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        // Each new connection clears initialized and sends 7001 again, because a rebound service
        // has not seen this game's settings.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            LogUtils.log("GCInternal", "onServiceConnected service = " + service);
            serviceMessenger = new Messenger(service);
            initialized = false;
            // Waking serviceLock here releases every sender blocked waiting for the connection.
            synchronized (serviceLock) {
                LogUtils.log("GCInternal", "onServiceConnected release lock.");
                serviceLock.notifyAll();
            }
            // The retry budget is restored so a later disconnect can be retried once again.
            bindRetryFlag.set(true);

            doApiRequest(7001, mGameCenterSettings, new ApiCallback() {
                @Override
                public void onSuccess(String msg) {
                    synchronized (initLock) {
                        initialized = true;
                        initLock.notifyAll();
                    }
                    LogUtils.log("GCInternal", "init success.");
                    // The pending resume or pause is replayed only after init, since it was held
                    // back until then.
                    if (Integer.MIN_VALUE != pendingRequestCode) {
                        doApiRequest(pendingRequestCode);
                        pendingRequestCode = Integer.MIN_VALUE;
                    }
                }

                @Override
                public void onFailure(String msg, int resultCode) {
                    // Failure wakes waiters without setting initialized, so they fail their
                    // requests with 1010 instead of waiting for the timeout.
                    synchronized (initLock) {
                        initLock.notifyAll();
                    }
                    Toast.makeText(mContext, "init failed : " + msg, Toast.LENGTH_SHORT).show();
                }
            });
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            LogUtils.log("GCInternal", "onServiceDisconnected.");
            // Clearing the messenger makes the next request wait for a rebind.
            serviceMessenger = null;
        }
    };

    /**
     * Retries the bind once. A second run finds the flag already false, wakes every waiting sender
     * and resets the flag so a later wait can retry again.
     */
    Runnable bindRetryTask = new Runnable() {
        @Override
        public void run() {
            synchronized (serviceLock) {
                if (null != serviceMessenger) {
                    return;
                }
                // compareAndSet makes sure only one retry happens per wait cycle, however many
                // senders posted this task.
                if (!bindRetryFlag.compareAndSet(true, false)) {
                    //已经重试过一次
                    LogUtils.log("GCInternal", "waitService time out after retry release lock.");
                    serviceLock.notifyAll();
                    bindRetryFlag.set(true);
                    return;
                }
                //重试一次
                LogUtils.log("GCInternal", "retry bind service.");
                bindGameService(mContext);
                // Posting itself again gives the retried bind one more second before waiters are
                // released.
                mHandler.postDelayed(this, 1000L);
            }
        }
    };

    /**
     * Wakes init waiters when init has not finished within the delay; if init already succeeded it
     * does nothing.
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

    Messenger replyMessenger = new Messenger(new MainThreadHandler() {
        @Override
        public void handleMessage(Message msg) {
            // The service answers with a Bundle holding an ApiResult under "result"; other
            // messages are ignored.
            if (msg.obj instanceof Bundle) {
                Serializable ser = ((Bundle) msg.obj).getSerializable("result");
                if (null != ser && ser instanceof ApiResult) {
                    ApiResult result = (ApiResult) ser;
                    // Code 2001 tears the SDK down, finishes the game activities and starts
                    // ExitActivity before the game's exit callback runs.
                    if (2001 == result.resultCode) {
                        GameCenterInternal.this.destory();
                        LaunchHelper.finishGameActivities();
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

                    // A reply whose sequence number has no saved callback is only logged, so a
                    // duplicate reply runs the callback at most once.
                    ApiCallback callback = null == callbacks ? null : callbacks.get(result.seq);
                    if (null != callback) {
                        if (1001 == result.resultCode) {
                            callback.onSuccess(result.resultMsg);
                        } else {
                            callback.onFailure(result.resultMsg, result.resultCode);
                        }
                        // The callback is removed after it runs, so each sequence number is
                        // answered only once.
                        callbacks.remove(result.seq);
                    }
                    LogUtils.log("GCInternal", "finish handle request " + result.requestCode);
                }
            }
        }
    });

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
     * Requests 7016 and 7017 made before init completes are not sent; only the latest one is kept
     * in pendingRequestCode and replayed once init succeeds, so an earlier resume or pause is
     * overwritten.
     */
    void doApiRequest(int requestCode, final Object obj, final ApiCallback callback) {
        if (!initialized && (7016 == requestCode
                || 7017 == requestCode)) {
            LogUtils.log("GCInternal", "receive resume or pause before init accomplish, request is " + requestCode);
            pendingRequestCode = requestCode;
            return;
        }
        final ApiRequest request = new ApiRequest();
        request.requestCode = requestCode;
        if (null != obj) {
            request.params = IOUtil.ObjectToByte(obj);
        }
        LogUtils.log("GCInternal", "receive request " + request.requestCode);
        // Single games may use only the codes in singleGameCodes; any other code throws at once,
        // before anything is queued.
        if (mGameCenterSettings.isSingleGame && !singleGameCodes.contains(request.requestCode)) {
            throw new RuntimeException("单机游戏请勿调用支付、退出引导之外的其他接口, requestCode = " + request.requestCode);
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                LogUtils.log("GCInternal", "begin send request " + request.requestCode);

                boolean sendSuccess = true;
                // The send runs on the executor thread, so blocking here never stalls the main
                // thread, where the retry and timeout tasks run through mHandler.
                if (null == serviceMessenger) {
                    try {
                        synchronized (serviceLock) {
                            // The second check under serviceLock matters because
                            // onServiceConnected may have set serviceMessenger after the unlocked
                            // check; without it this thread could wait for a notifyAll that
                            // already happened.
                            if (null == serviceMessenger) {
                                //发起重试绑定
                                mHandler.postDelayed(bindRetryTask, 1000L);
                                // The wait ends when onServiceConnected notifies, or when
                                // bindRetryTask gives up after its one retry, about two seconds in
                                // total.
                                serviceLock.wait();
                            }
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                // serviceMessenger is checked again because the wait can also end with no
                // connection, after the retry has given up.
                if (null != serviceMessenger) {
                    // Codes in initExemptCodes go straight to the service before init, since 7001
                    // is the init request itself and is sent from onServiceConnected.
                    if (!initialized && !initExemptCodes.contains(request.requestCode)) {
                        try {
                            synchronized (initLock) {
                                if (!initialized) {
                                    // The timeout bounds this wait to about five seconds; init
                                    // failure also notifies initLock, so the caller then sees
                                    // initialized still false.
                                    mHandler.postDelayed(initTimeoutTask, 5000L);
                                    initLock.wait();
                                }
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        // Failures are posted to mHandler with what 1 so the callback always runs
                        // on the main thread, as it does for a reply from the service.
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
                        // The sequence number is the current time plus the callback hash;
                        // replyMessenger uses it to find the callback again. Two requests with the
                        // same callback in the same millisecond get the same key, and the later
                        // one replaces the earlier.
                        request.seq = System.currentTimeMillis() + callback.hashCode();
                        callbacks.put(request.seq, callback);
                    }
                    Message msg = Message.obtain();
                    Bundle bundle = new Bundle();
                    // The key "requst" is spelled this way on purpose here; the service reads the
                    // request under this exact name.
                    bundle.putSerializable("requst", request);
                    msg.obj = bundle;
                    // Replies come back through replyMessenger, which handles them on the main
                    // thread.
                    msg.replyTo = replyMessenger;
                    try {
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
                            // The callback is removed so a reply that never comes cannot leave it
                            // in the table.
                            callbacks.remove(request.seq);
                        }

                        try {
                            unbindGameService();
                        } catch (Exception xe) {
                            // If unbinding throws, the messenger is cleared so the next request
                            // rebinds instead of reusing a dead binder.
                            serviceMessenger = null;
                        }
                    }
                } else {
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
                if (sendSuccess) {
                    LogUtils.log("GCInternal", "finish send request " + request.requestCode);
                }
            }
        });
    }

    protected abstract String getTargetComponent(int requestCode);

    /**
     * Starts a plugin activity through ProxyActivity; like doApiRequest it first waits up to five
     * seconds for init unless the code is exempt.
     */
    void doStartPluginActivity(final Context context, final int requestCode, final ApiCallback callback) {
        if (mGameCenterSettings.isSingleGame && !singleGameCodes.contains(requestCode)) {
            throw new RuntimeException("单机游戏请勿调用支付、退出引导之外的其他接口, requestCode = " + requestCode);
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                String targetCompnent = getTargetComponent(requestCode);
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
                        String failedStr = "start " + targetCompnent + " failed, for init not accomplished.";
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
                Intent it = new Intent(context, ProxyActivity.class);
                it.putExtra("PLUGIN_NAME", "oppo_game_service.so");
                it.putExtra("LAUNCH_COMPONENT", "com.nearme.game.service.ui.activity." + targetCompnent);
                // With a callback, the sequence number, code and replyMessenger go with the intent
                // so the result comes back through the same callback table.
                if (callback != null) {
                    long seq = System.currentTimeMillis() + callback.hashCode();
                    it.putExtra("key_seq", seq);
                    it.putExtra("key_request_code", requestCode);
                    it.putExtra("key_messager", replyMessenger);
                    if (null != callbacks) {
                        callbacks.put(seq, callback);
                    }
                }
                // Starting from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK, or
                // startActivity throws.
                if (!(context instanceof Activity)) {
                    it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                context.startActivity(it);
            }
        });
    }

    /**
     * Removes the pending retry and timeout tasks first so they cannot rebind or wake waiters
     * after teardown; saved callbacks are dropped without being called.
     */
    synchronized void destory() {
        mHandler.removeCallbacks(bindRetryTask);
        mHandler.removeCallbacks(initTimeoutTask);
        callbacks.clear();
        if (null != mContext) {
            if (null != serviceMessenger) {
                unbindGameService();
            }
            AppUtil.exitSdkPluginProcess(mContext);
        }
    }

    void onResume(Activity activity) {
        // Only the first resumed activity is kept as the home activity; later resumes do not
        // replace it.
        if (null == gameHomeAct) {
            gameHomeAct = new WeakReference<Activity>(activity);
        }
        doApiRequest(7016);
    }

    void onPause() {
        doApiRequest(7017);
    }
}
