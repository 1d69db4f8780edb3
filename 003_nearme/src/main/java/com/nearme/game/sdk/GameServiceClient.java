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

import com.nearme.game.sdk.callback.ApiCallback;
import com.nearme.game.sdk.callback.GameExitCallback;
import com.nearme.game.sdk.common.hook.InstrumentationCallback;
import com.nearme.game.sdk.common.model.ApiRequest;
import com.nearme.game.sdk.common.model.ApiResult;
import com.nearme.game.sdk.common.model.biz.GameCenterSettings;
import com.nearme.game.sdk.common.util.AppUtil;
import com.nearme.game.sdk.common.util.GCExecutor;
import com.nearme.game.sdk.common.util.IOUtil;
import com.nearme.game.sdk.common.util.LongSparseArray;
import com.nearme.game.sdk.common.util.MainThreadHandler;
import com.nearme.game.sdk.common.z.y;
import com.nearme.game.sdk.common.z.z;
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
    protected GameCenterSettings mGameCenterSettings;
    protected Context mContext;
    // Game Service
    Messenger serviceMessenger;
    /**
     * Starts true so the retry task may rebind once; reset to true after a connection or after the
     * retry gives up, so each later wait gets one retry again.
     */
    private AtomicBoolean bindRetryFlag = new AtomicBoolean(true);
    private boolean debugMode = true;
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            LogUtils.log("GCInternal", "onServiceDisconnected.");
            serviceMessenger = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            LogUtils.log("GCInternal", "onServiceConnected service = " + service);
            // The messenger is set before waiters are woken, so a RequestSender that wakes on
            // serviceLock sees it non-null. initialized is reset because a fresh connection must
            // be initialised again.
            serviceMessenger = new Messenger(service);
            initialized = false;
            synchronized (serviceLock) {
                LogUtils.log("GCInternal", "onServiceConnected release lock.");
                serviceLock.notifyAll();
            }
            bindRetryFlag.set(true);
            // Init (7001) is in initFreeCodes, so this request does not itself wait on initLock;
            // its callback sets initialized and wakes waiters.
            doApiRequest(7001, mGameCenterSettings, new InitResultCallback(GameServiceClient.this));
            try {
                // If the service process dies, ServiceDeathListener rebinds; a RemoteException
                // here means the binder is already dead.
                service.linkToDeath(new ServiceDeathListener(), 0);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    };
    /**
     * Zero-length arrays used only as monitors; RequestSender waits on serviceLock until a
     * connection or the retry timeout calls notifyAll.
     */
    final byte[] serviceLock;
    Runnable bindRetryTask = new Runnable() {

        @Override
        public void run() {
            // Runs one second after a sender starts waiting. On the first run it rebinds and
            // schedules itself again; on the second run with still no service it wakes all
            // waiters, which then fail with code 1010.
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
    final byte[] initLock;
    boolean initialized = false;
    /**
     * Integer.MIN_VALUE means no pending request. Only the last resume (7016) or pause (7017) seen
     * before init is kept and sent once init succeeds.
     */
    int pendingRequestCode = Integer.MIN_VALUE;
    /**
     * Wakes waiters on initLock five seconds after a wait starts if init has not finished, so
     * callers fail with 1010 instead of blocking forever.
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
    static List<Integer> initFreeCodes;
    /**
     * Callbacks keyed by seq, shared by every client instance. An entry is removed when its reply
     * arrives or the send fails, and cleared on destroy.
     */
    static LongSparseArray<ApiCallback> pendingCallbacks = new LongSparseArray<>();
    protected WeakReference<Activity> gameHomeAct;
    protected GameExitCallback mAppExitCallback;
    Messenger replyMessenger = new Messenger(new MainThreadHandler() {

        @Override
        public void handleMessage(Message msg) {
            if (msg.obj instanceof Bundle) {
                Bundle bundle = (Bundle) msg.obj;
                Serializable serializable = bundle.getSerializable("result");
                if (serializable != null && serializable instanceof ApiResult) {
                    ApiResult result = (ApiResult) serializable;
                    // Result code 2001 tears the client down, closes the plugin activities, starts
                    // ExitActivity and notifies the game. The matching callback below is still run
                    // afterwards.
                    if (result.resultCode == 2001) {
                        destroy();
                        //关闭插件内部各个Activity
                        y.finishGameActivities();
                        try {
                            // 启动代理Activity
                            Intent startActivity = new Intent();
                            startActivity.putExtra("PARAM_START_PLUGIN_INTERNAL_ACTIVITIE", true);
                            startActivity.setClass(mContext, ExitActivity.class);
                            startActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            if (null != mContext) {
                                mContext.startActivity(startActivity);
                            }
                        } catch (Throwable throwable) {
                            throwable.printStackTrace();
                        }
                        LogUtils.log("GCInternal", "solveServerInvoke :: RESULT_CODE_EXIT_GAME");
                        if (null != mAppExitCallback) {
                            mAppExitCallback.exitGame();
                        }
                    }

                    // A reply with no matching seq, such as one with no callback or one arriving
                    // after destroy, is logged and dropped. 1001 is success; any other code goes
                    // to onFailure with that code.
                    ApiCallback callback = pendingCallbacks == null ? null : pendingCallbacks.get(result.seq);
                    if (null != callback) {
                        if (1001 == result.resultCode) {
                            callback.onSuccess(result.resultMsg);
                        } else {
                            callback.onFailure(result.resultMsg, result.resultCode);
                        }
                        pendingCallbacks.remove(result.seq);
                    }
                    LogUtils.log("GCInternal", "finish handle request " + result.requestCode);
                }
            }
        }
    });
    protected final Handler mHandler;
    // GC单机版可以使用的接口列表
    private static List<Integer> singleGameCodes;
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
     * Installs activity lifecycle hooks first. Only activities that are not ProxyActivity produce
     * resume/pause requests, so the SDK's own proxy screens do not report as game pauses.
     */
    protected GameServiceClient(Context context, final GameCenterSettings gameCenterSettings) {
        LogUtils.log("GCInternal", "Hook init.");
        z.init(context, new InstrumentationCallback() {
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
        // Delivers locally built results on the main thread. msg.what 1 carries {callback,
        // ApiResult}, and 1001 is treated as success.
        mHandler = new MainThreadHandler() {

            @Override
            public void handleMessage(Message msg) {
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
     * Throws if the plugin cannot be installed or if called outside the main process, whose name
     * must equal the package name. STATUS_INSTALLED kills any old plugin process before binding.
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
     * Unbinding a connection that is not bound throws IllegalArgumentException, which is ignored
     * here.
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
     * Before init, resume and pause are deferred instead of queued, so only the latest state is
     * sent. Other requests go to the executor and wait there for the service and init.
     */
    void doApiRequest(int requestCode, Object param, ApiCallback callback) {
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
        final ApiRequest finalRequest = request;
        final ApiCallback finalCallback = callback;
        LogUtils.log("GCInternal", "receive request " + finalRequest.requestCode);

        if (mGameCenterSettings.isSingleGame) {
            // sdk只能使用单机接口
            if (!singleGameCodes.contains(finalRequest.requestCode)) {
                throw new RuntimeException("单机游戏请勿调用登录、支付、退出引导之外的其他接口, requestCode = " + finalRequest.requestCode);
            }
        }

        executor.execute(new RequestSender(this, finalRequest, finalCallback));
    }

    /**
     * With no live service, this re-runs initSdk and returns without starting the activity or
     * calling the callback.
     */
    void doStartPluginActivity(final Context context, final int requestCode, final ApiCallback callback) {
        boolean serviceAvailable = false;
        if (serviceMessenger != null && serviceMessenger.getBinder() != null) {
            serviceAvailable = true;
        }

        if (!serviceAvailable) {
            // 重新初始化并绑定service
            if (mContext != null) {
                initSdk(mContext, mGameCenterSettings);
                return;
            } else {
                throw new RuntimeException("GameCenterSDK ::init args context is null");
            }
        }
        executor.execute(new Runnable() {

            @Override
            public void run() {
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
                Intent startActivity = new Intent(context, ProxyActivity.class);
                startActivity.putExtra("PLUGIN_NAME", "oppo_game_service.so");
                startActivity.putExtra("LAUNCH_COMPONENT", "com.nearme.game.service.ui.activity." + targetComponent);
                if (null != callback) {
                    // seq is the current time plus the callback hash, for example 1700000000000 +
                    // 42 = 1700000000042. Two calls in the same millisecond with the same callback
                    // would collide in pendingCallbacks.
                    long seq = System.currentTimeMillis() + callback.hashCode();
                    startActivity.putExtra("key_seq", seq);
                    startActivity.putExtra("key_request_code", requestCode);
                    startActivity.putExtra("key_messager", replyMessenger);
                    if (null != pendingCallbacks) {
                        pendingCallbacks.put(seq, callback);
                    }
                }
                // Starting an activity from a non-Activity context requires
                // FLAG_ACTIVITY_NEW_TASK.
                if (!(context instanceof Activity)) {
                    startActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                context.startActivity(startActivity);
            }
        });
    }

    protected abstract String getTargetComponent(int requestCode);

    /**
     * Removing both delayed tasks keeps them from waking or rebinding after teardown. Pending
     * callbacks are dropped and never invoked.
     */
    synchronized void destroy() {
        mHandler.removeCallbacks(bindRetryTask);
        mHandler.removeCallbacks(initTimeoutTask);
        pendingCallbacks.clear();
        if (null != mContext) {
            if (null != serviceMessenger) {
                unbindService();
            }
            // 退出插件Application所在process (即退出sdk plugin所在process)
            AppUtil.exitSdkPluginProcess(mContext);
        }
    }

    /**
     * A second death within 1000 ms of the previous one only updates the timestamp, so repeated
     * deaths do not cause a burst of rebinds.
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
            bindApiService(mContext);
            serviceMessenger = null;
            lastDeathTime = crtTime;
        }
    }

    void onResume(Activity activity) {
        // Only the first resumed activity is kept as the home activity, and the reference is never
        // replaced.
        if (null == gameHomeAct) {
            gameHomeAct = new WeakReference<>(activity);
        }
        doApiRequest(7016);
    }

    void onPause() {
        doApiRequest(7017);
    }
}
