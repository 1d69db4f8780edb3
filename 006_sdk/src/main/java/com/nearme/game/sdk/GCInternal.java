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

public abstract class GCInternal {
    private static final String TAG = "GCInternal";
    private static final int MESSAGE_PUSH_CALLBACK_RESULT = 1;
    private static final int BIND_SERVICE_TIME_OUT = 1000;
    private static final int DO_INIT_TIME_OUT = 5000;
    protected Context mContext;
    protected final Handler mHandler;
    protected GameCenterSettings mGameCenterSettings;
    protected GameExitCallback mAppExitCallback;
    protected WeakReference<Activity> gameHomeAct;
    private Messenger mService;
    private static GCExecutor mThreadPool = new GCExecutor();
    private static LongSparseArray<ApiCallback> callbacks = new LongSparseArray<ApiCallback>();
    private static List<Integer> initCheckIgnoreList = new ArrayList<Integer>();
    private static List<Integer> offlineGameInvalidOp;
    private static List<Integer> appOperationCheck;
    private boolean logEnable = true;

    static {
        initCheckIgnoreList.add(7001);
        initCheckIgnoreList.add(7015);

        offlineGameInvalidOp = new ArrayList<Integer>();
        offlineGameInvalidOp.add(7002);
        offlineGameInvalidOp.add(7004);
        offlineGameInvalidOp.add(7014);
        offlineGameInvalidOp.add(7019);
        offlineGameInvalidOp.add(7020);
        offlineGameInvalidOp.add(100087);

        appOperationCheck = new ArrayList<Integer>();
        appOperationCheck.add(7027);
        appOperationCheck.add(7028);
    }

    private final byte[] lockForService;
    private final byte[] lockForInit;
    private AtomicBoolean bindServiceReryFlag = new AtomicBoolean(true);

    private boolean intialized = false;
    private int mLastPauseResumeOp = Integer.MIN_VALUE;

    protected GCInternal(Context context, GameCenterSettings gameCenterSettings) {
        LogUtils.log(TAG, "Hook init.");
        //注册插件代理逻辑，回调onActivityResume，onActivityPause
        HookUtil.init(context, new InstrumentationCallbackImpl() {
            @Override
            public void onActivityResume(Activity activity) {
                // ProxyActivity hosts plugin screens. Its lifecycle is skipped so only the game's
                // own activities send resume (7016) and pause (7017).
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
        // The application context is kept to avoid holding an Activity beyond its life.
        mContext = context.getApplicationContext();
        mGameCenterSettings = gameCenterSettings;
        mHandler = new MainThreadHandler() {
            @Override
            public void handleMessage(Message msg) {
                // Locally produced results arrive here as {callback, result}. Code 1001 is treated
                // as success and any other code as failure, the same rule the remote reply handler
                // uses.
                if (MESSAGE_PUSH_CALLBACK_RESULT == msg.what && null != msg.obj) {
                    if (msg.obj instanceof Object[]) {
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
            }

        };
        installAndBindApiService(context, gameCenterSettings);
    }

    /**
     * 检测、安装插件，并且连接服务
     */
    private void installAndBindApiService(Context context, GameCenterSettings gameCenterSettings) {
        //日志开关
        logEnable = gameCenterSettings.isDebugModel;

        //插件初始化日志开关和标签
        LogUtils.logInit(logEnable, "GameCenterSDK");

        // 安装插件
        int status = PluginLoader.installPlugin(context,
                BuildConfig.PLUGIN_APK_NAME_WITH_OUT_EXTATION + BuildConfig.PLUGIN_APK_EXTATION,
                BuildConfig.PLUGIN_APK_NAME_WITH_OUT_EXTATION + "_" + BuildConfig.VERSION_CODE + BuildConfig.PLUGIN_APK_EXTATION,
                true);
        // Install failure is fatal. The service cannot load a plugin that is not installed.
        if (PluginLoader.INSTALL_STATUS_FAILED == status) {
            throw new RuntimeException("install game service failed!");
        }

        // 判断是否是主进程
        String mainProcessName = context.getApplicationInfo().packageName;
        // Init must run in the app's main process, whose name equals the package name; any other
        // process is rejected with an exception.
        if (!mainProcessName.equals(AppUtil.getCurrentProcessName(context))) {
            throw new RuntimeException("请参照接入文档只能在游戏主进程中调用init操作!");
        }

        // 安装新插件，杀死plugin进程
        if (PluginLoader.INSTALL_STATUS_REINSTALL == status) {
            AppUtil.exitSdkPluginProcess(context);
            LogUtils.log(TAG, "PluginLoader.INSTALL_STATUS_REINSTALL");
        }

        //连接服务
        bindApiService(context);
    }

    /**
     * 连接服务，通过service在子进程中加载插件代码
     */
    private void bindApiService(Context context) {
        LogUtils.log(TAG, "bindApiService");
        Intent serviceIntent = new Intent(context, ProxyApiService.class);
        serviceIntent.putExtra("PLUGIN_NAME", BuildConfig.PLUGIN_APK_NAME_WITH_OUT_EXTATION + BuildConfig.PLUGIN_APK_EXTATION);
        serviceIntent.putExtra("LAUNCH_COMPONENT", "com.nearme.game.service.ui.service.ApiPluginService");
        serviceIntent.putExtra("PARAM_COMM_ACT_NAME", ProxyActivity.class.getName());
        serviceIntent.putExtra("LOG_ENABLE", logEnable);
        serviceIntent.putExtra("LOG_TAG", "GameCenterSDK");
        context.bindService(serviceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    private ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            LogUtils.log(TAG, "onServiceConnected service = " + service);
            mService = new Messenger(service);
            // A new connection, including a rebind after the child process died, must run init
            // (7001) again, so the flag is cleared before waiters are released and doInit is
            // called.
            intialized = false;
            // Wakes every worker thread parked in sendApiRequestToRemoteService waiting for
            // mService to become non-null.
            synchronized (lockForService) {
                LogUtils.log(TAG, "onServiceConnected release lock.");
                lockForService.notifyAll();
            }
            // Re-arms the single retry so a later connection timeout gets its own retry.
            bindServiceReryFlag.set(true);
            //初始化插件环境
            doInit();

            try {
                service.linkToDeath(new ChildProcessStatusListener(), 0);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            LogUtils.log(TAG, "onServiceDisconnected.");
            mService = null;
        }
    };

    // 服务连接超时后重试一次绑定，仍失败则释放等待锁
    private Runnable waitServiceTimeOutProcessor = new Runnable() {

        @Override
        public void run() {
            // First timeout: rebind once and schedule another check after BIND_SERVICE_TIME_OUT.
            // Second timeout: release the waiters with mService still null, so they fail with code
            // 1010. The flag is reset so a later wait gets a retry again. Waiting threads can
            // therefore block for about 2 seconds at most.
            synchronized (lockForService) {
                if (null == mService) { //超时仍未连接上
                    if (bindServiceReryFlag.compareAndSet(true, false)) {
                        LogUtils.log(TAG, "retry bind service.");
                        bindApiService(mContext);
                        mHandler.postDelayed(this, BIND_SERVICE_TIME_OUT);
                    } else {
                        LogUtils.log(TAG, "waitService time out after retry release lock.");
                        lockForService.notifyAll();
                        bindServiceReryFlag.set(true);
                    }
                }
            }
        }

    };

    private Runnable initTimeOutReleaseLockProcessor = new Runnable() {
        @Override
        public void run() {
            synchronized (lockForInit) {
                // Waiters are woken only if init has not finished; on success or failure the init
                // callback has already notified them.
                if (!intialized) {
                    LogUtils.log(TAG, "do init timeout release lock.");
                    lockForInit.notifyAll();
                }
            }
        }

    };


    /**
     * Unbinding a connection that is not bound throws IllegalArgumentException, which is ignored
     * here.
     */
    private void unbindService() {
        if (null != mContext && null != mServiceConnection) {
            try {
                mContext.unbindService(mServiceConnection);
            } catch (IllegalArgumentException e) {
                if (LogUtils.sDebug) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void doInit() {
        doApiRequest(7001, mGameCenterSettings, new ApiCallback() {

            @Override
            public void onSuccess(String resultMsg) {
                // intialized is set under the lock before notifyAll, so a woken waiter that
                // rechecks the flag sees the result.
                synchronized (lockForInit) {
                    intialized = true;
                    lockForInit.notifyAll();
                }
                LogUtils.log(TAG, "init success.");
                // Replays the resume/pause code stored while init was pending, then resets the
                // marker so the same code is not sent again by a later init.
                if (Integer.MIN_VALUE != mLastPauseResumeOp) {
                    doApiRequest(mLastPauseResumeOp);
                    mLastPauseResumeOp = Integer.MIN_VALUE;
                }
            }

            @Override
            public void onFailure(String resultMsg, int resultCode) {
                // Failure wakes the waiters without setting intialized, so each of them reports
                // code 1010 instead of waiting for the 5 s timeout.
                synchronized (lockForInit) {
                    lockForInit.notifyAll();
                }
                Toast.makeText(mContext, "init failed : " + resultMsg, Toast.LENGTH_SHORT)
                        .show();
            }
        });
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
     * Before init completes, only the latest resume (7016) or pause (7017) is kept and the call
     * returns without sending; init success replays that one code, so a pause then a resume leaves
     * only the resume.
     */
    void doApiRequest(int requestCode, Object param, final ApiCallback callback) {
        try {
            if (!intialized) {
                if ((7016 == requestCode) || (7017 == requestCode)) {
                    LogUtils.log(TAG, "receive resume or pause before init accomplish, request is " + requestCode);
                    mLastPauseResumeOp = requestCode;
                    return;
                }
            }

            ApiRequest request = new ApiRequest();
            request.requestCode = requestCode;
            if (null != param) {
                request.params = IOUtil.ObjectToByte(param);
            }
            sendApiRequestToRemoteService(request, callback);
        } catch (Throwable e) {
            pushApiResultToUIThread(callback, "request failed:" + e, 1010);
        }
    }

    private Messenger mMessenger = new Messenger(new MainThreadHandler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.obj instanceof Bundle) {
                Bundle bundle = (Bundle) msg.obj;
                Serializable serializable = bundle.getSerializable("result");
                if (null != serializable && serializable instanceof ApiResult) {
                    ApiResult result = (ApiResult) serializable;
                    solveServerInvoke(result);
                    // The reply is matched to its callback through result.seq, the key stored when
                    // the request was sent. Replies with no registered callback are still passed
                    // to solveServerInvoke.
                    ApiCallback callback = (null == callbacks) ? null : callbacks.get(result.seq);
                    if (null != callback) {
                        if (1001 != result.resultCode) {
                            callback.onFailure(result.resultMsg, result.resultCode);
                        } else {
                            callback.onSuccess(result.resultMsg);
                        }
                        //打开游戏中心的回调可能多次触发，因此不移除
                        if (7026 != result.requestCode) {
                            callbacks.remove(result.seq);
                        }
                    }
                    LogUtils.log(TAG, "finish handle request " + result.requestCode);
                }
            }
        }
    });

    void doStartPluginActivity(final Context context, final int requestCode, final ApiCallback callback) {
        GameCenterSDK.getInstance().doReportData(new ReportParam("100152", "5216-1", 0, ""));
        mThreadPool.execute(new Runnable() {

            @Override
            public void run() {
                String targetComponent = getTargetComponent(requestCode);
                LogUtils.log(TAG, "::doStartPluginActivity");
                if (!intialized) {
                    // 7001 and 7015 skip the wait for init; every other request code blocks this
                    // pool thread for up to DO_INIT_TIME_OUT, 5 s, until init finishes.
                    if (!initCheckIgnoreList.contains(requestCode)) {
                        GameCenterSDK.getInstance().doReportData(new ReportParam("100152", "5216-2", 0, "intialized = false" + ",requestCode = " + requestCode));
                        LogUtils.log(TAG, "::doStartPluginActivity:!intialized&&!initCheckIgnoreList.contains(requestCode)");
                        try {
                            synchronized (lockForInit) {
                                if (!intialized) {
                                    LogUtils.log(TAG, "::doStartPluginActivity:intialized = false");
                                    mHandler.postDelayed(initTimeOutReleaseLockProcessor, DO_INIT_TIME_OUT);
                                    lockForInit.wait();
                                }
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        // Rechecked after waking, because the wait also ends on timeout, on init
                        // failure or on interrupt.
                        if (!intialized) {
                            GameCenterSDK.getInstance().doReportData(new ReportParam("100152", "5216-3", 0, ""));
                            String errMsg = "start " + targetComponent + " failed, for init not accomplished.";
                            if (null != callback) {
                                pushApiResultToUIThread(callback, errMsg, 1010);
                            }
                            LogUtils.log(TAG, errMsg);
                            return;
                        }
                    }
                }
                Intent intent = new Intent(context, ProxyActivity.class);
                intent.putExtra("PLUGIN_NAME", BuildConfig.PLUGIN_APK_NAME_WITH_OUT_EXTATION + BuildConfig.PLUGIN_APK_EXTATION);
                intent.putExtra("LAUNCH_COMPONENT", getFullActivityName(targetComponent));
                if (null != callback) {
                    // The sequence key is the current time plus the callback hash, so two requests
                    // made in the same millisecond with the same callback share one key, and the
                    // later registration replaces the earlier one.
                    long seq = System.currentTimeMillis() + callback.hashCode();
                    intent.putExtra("key_seq", seq);
                    intent.putExtra("key_request_code", requestCode);
                    // The plugin activity replies through this Messenger, and the reply is routed
                    // to the callback stored under key_seq.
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

    final class ChildProcessStatusListener implements IBinder.DeathRecipient {

        private long mLastDiedTime;

        @Override
        public void binderDied() {
            long mCurDiedTime = System.currentTimeMillis();
            // Deaths reported less than 1000 ms after the previous one are ignored, and no rebind
            // happens while the game is in the background. The time is recorded in both branches,
            // so repeated rapid deaths keep suppressing rebinds.
            if (mCurDiedTime - mLastDiedTime >= 1000 && AppUtil.isGameForeground(mContext)) {
                LogUtils.log(TAG, "::ChildProcessStatusListener:binderDied");
                //子进程死亡且游戏在前台时重新绑定服务
                bindApiService(mContext);
                // Cleared after the rebind request so new requests wait on lockForService until
                // onServiceConnected sets a fresh Messenger.
                mService = null;
                mLastDiedTime = mCurDiedTime;
            } else {
                mLastDiedTime = mCurDiedTime;
            }
        }

    }

    protected abstract String getTargetComponent(int requestCode);

    private String getFullActivityName(String targetComponent) {
        return "com.nearme.game.service.ui.activity." + targetComponent;
    }

    private void sendApiRequestToRemoteService(final ApiRequest request, final ApiCallback callback) {
        LogUtils.log(TAG, "receive request " + request.requestCode);
        // These checks run on the caller's thread and throw there. doApiRequest turns the
        // exception into a 1010 failure on the callback.
        if (mGameCenterSettings.isSingleGame && offlineGameInvalidOp.contains(request.requestCode)) {
            throw new RuntimeException("单机游戏请勿调用登录、支付、退出引导之外的其他接口, requestCode = " + request.requestCode);
        }
        if (1 != mGameCenterSettings.appType && appOperationCheck.contains(request.requestCode)) {
            throw new RuntimeException("游戏支付请勿调用此接口!");
        }

        mThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                LogUtils.log(TAG, "begin send request " + request.requestCode);
                boolean success = true;
                // Checked once without the lock and again inside it, so a connection that lands in
                // between is not missed by waiting on a notify that already happened.
                if (null == mService) { // 说明service还未连接
                    try {
                        synchronized (lockForService) {
                            // The timeout is posted before waiting so that a service that never
                            // connects cannot block this thread forever.
                            if (null == mService) {
                                mHandler.postDelayed(waitServiceTimeOutProcessor, BIND_SERVICE_TIME_OUT);
                                lockForService.wait();
                            }
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                if (null != mService) {
                    if (!intialized) {
                        if (!initCheckIgnoreList.contains(request.requestCode)) {
                            try {
                                synchronized (lockForInit) {
                                    if (!intialized) {
                                        mHandler.postDelayed(initTimeOutReleaseLockProcessor, DO_INIT_TIME_OUT);
                                        lockForInit.wait();
                                    }
                                }
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            if (!intialized) {
                                LogUtils.log(TAG, "failed send request " + request.requestCode + " for init not accomplished.");
                                if (null != callback) {
                                    pushApiResultToUIThread(callback, "failed for init not accomplished.",
                                            1010);
                                }
                                return;
                            }
                        }
                    }

                    if (null != callback) {
                        // Same key scheme as for plugin activities. The entry is removed when the
                        // reply arrives, or here when send fails.
                        request.seq = System.currentTimeMillis() + callback.hashCode();
                        callbacks.put(request.seq, callback);
                    }
                    Message msgFromClient = Message.obtain();
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("requst", request);
                    msgFromClient.obj = bundle;
                    msgFromClient.replyTo = mMessenger;
                    try {
                        // mService may be nulled by another thread after the check above; that
                        // case is caught as a NullPointerException below.
                        mService.send(msgFromClient);
                    } catch (RemoteException e) {
                        LogUtils.log(TAG, "send PRC request error:" + e.getMessage());
                        if (null != callback) {
                            pushApiResultToUIThread(callback, "failed for RemoteException.", 1010);
                            callbacks.remove(request.seq);
                        }
                        // If unbinding throws, the Messenger is dropped directly so later requests
                        // wait for a new connection.
                        try {
                            unbindService();
                        } catch (Exception ir) {
                            mService = null;
                        }
                        success = false;
                    } catch (NullPointerException e) {
                        LogUtils.log(TAG, "failed send request " + request.requestCode + " for service is null.");
                        if (null != callback) {
                            pushApiResultToUIThread(callback, "failed for service is null.",
                                    1010);
                        }
                        success = false;
                    }
                } else {
                    LogUtils.log(TAG, "failed send request " + request.requestCode + " for service is null.");
                    if (null != callback) {
                        pushApiResultToUIThread(callback, "failed for service is null.", 1010);
                    }
                    success = false;
                }
                if (success) {
                    LogUtils.log(TAG, "finish send request " + request.requestCode);
                }
            }
        });
    }

    private void pushApiResultToUIThread(ApiCallback callback, String resultMsg, int resultCode) {
        ApiResult result = new ApiResult();
        result.resultCode = resultCode;
        result.resultMsg = resultMsg;
        Object[] param = new Object[]{
                callback, result
        };
        Message message = mHandler.obtainMessage(MESSAGE_PUSH_CALLBACK_RESULT);
        message.obj = param;
        mHandler.sendMessage(message);
    }

    private void solveServerInvoke(ApiResult result) {
        // Result code 2001 makes the SDK send request 10003. If that succeeds, the SDK tears
        // itself down and then ends the game process.
        if (result.resultCode == 2001) {
            doApiRequest(10003, new ApiCallback() {

                @Override
                public void onSuccess(String resultMsg) {
                    destroy();
                    AppUtil.exitGameProcess(mContext);
                }

                @Override
                public void onFailure(String resultMsg, int resultCode) {
                }

            });
        }

    }

    /**
     * Cancels pending timeout runnables before clearing callbacks so no late notify or reply runs
     * against the torn-down state.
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

    void onResume(Activity activity) {
        // Only the first resumed activity is remembered as the game home activity; later resumes
        // do not replace it.
        if (null == gameHomeAct) {
            gameHomeAct = new WeakReference<Activity>(activity);
        }
        doApiRequest(7016);
    }

    void onPause() {
        doApiRequest(7017);
    }

}
