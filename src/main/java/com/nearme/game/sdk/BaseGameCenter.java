/*
 * Binds to a plugin service through ProxyApiService, runs the 7001 init request on each connect,
 * then forwards requests as serialized ApiRequest messages and starts plugin activities through
 * ProxyActivity. Requests run on a shared GCExecutor. Each one waits on bindLock until
 * onServiceConnected or bindRetryTask wakes it, then on initLock until InitCallback or
 * initTimeoutTask wakes it; 7001 skips the init wait. A callback is stored in the shared callbacks
 * map under a seq value that travels with the request. Local failures reach the callback as code
 * 1010 through ResultHandler on the handler's thread. Subclasses only map a request code to an
 * activity name.
 */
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
 * 所有功能的实现
 */
@SuppressLint("HandlerLeak")
public abstract class BaseGameCenter {

    /**
     * Shared by every instance; both RequestSender and the activity-start task run through it, and
     * both may block there in wait().
     */
    private static GCExecutor executor;

    /**
     * Codes RequestSender sends without waiting for init; only 7001 is added, so the init request
     * sent from onServiceConnected does not wait on the very init it starts.
     */
    static List<Integer> initCodes = new ArrayList<Integer>();
    /**
     * When settings.isSingleGame is set, sendRequest and startActivityRequest throw
     * IllegalStateException for any code not in this list.
     */
    private static List<Integer> singleGameCodes = new ArrayList<Integer>();

    static {
        initCodes.add(7001);
        // 单机游戏允许调用的请求码
        singleGameCodes.add(7001);
        singleGameCodes.add(7008);
        singleGameCodes.add(7013);

        singleGameCodes.add(7015);
        singleGameCodes.add(7016);
        singleGameCodes.add(7017);

        executor = new GCExecutor();
    }

    protected Context context;
    protected GameCenterSettings settings;
    /**
     * Overwritten from settings.isDebugModel in the constructor, and passed to the plugin as
     * LOG_ENABLE on every bind.
     */
    private boolean debugModel = true;

    /**
     * Keyed by seq, the send time plus the callback's hash. Two callbacks that give the same sum
     * in the same millisecond overwrite each other. It is GameCenterBase's, whose ResponseHandler
     * handles the replies.
     */
    static LongSparseArray<ApiCallback> callbacks = GameCenterBase.callbacks;

    /**
     * Null until onServiceConnected, and null again after a disconnect or a failed send;
     * RequestSender takes null to mean not bound and waits on bindLock.
     */
    Messenger serviceMessenger;
    protected Handler handler;
    /**
     * Used only as monitors: bindLock wakes senders waiting for a connection, and initLock wakes
     * those waiting for the init reply.
     */
    final byte[] bindLock = new byte[0];
    final byte[] initLock = new byte[0];
    /**
     * Holds at most one 7016 or 7017 code that arrived before init, so a later one replaces an
     * earlier one; Integer.MIN_VALUE means none is pending.
     */
    int pendingCode = Integer.MIN_VALUE;
    ServiceConnection serviceConnection = new ServiceConnection() {
        /**
         * 与服务端建立连接后的回调。
         *
         * @param className 服务名
         * @param service   服务的通信信道
         */
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            LogUtils.log("GCInternal", "onServiceConnected service = " + service);
            serviceMessenger = new Messenger(service);

            // A reconnect resets the init state, so every code except 7001 waits again until the
            // new 7001 reply arrives.
            initialized = false;
            // Wakes every RequestSender blocked on bindLock; each then re-reads serviceMessenger
            // and finds it set.
            synchronized (bindLock) {
                LogUtils.log("GCInternal", "onServiceConnected release lock.");
                bindLock.notifyAll();
            }

            // Re-arms bindRetryTask so that a later wait for a connection can again get one rebind
            // attempt.
            bindRetryAllowed.set(true);
            // Init goes through the normal request path; since 7001 is in initCodes, its sender
            // does not block on initLock.
            sendRequest(7001, settings, new InitCallback(BaseGameCenter.this));
        }

        /**
         * 与服务端断开连接后的回调。
         *
         * @param className 服务名
         */

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            LogUtils.log("GCInternal", "onServiceDisconnected.");
            // Requests after this wait on bindLock for a new connection and schedule
            // bindRetryTask.
            serviceMessenger = null;
        }

    };

    /**
     * Gives each wait one rebind: the first run of bindRetryTask flips it to false and rebinds,
     * and the next run that still finds no connection wakes the waiters and sets it back to true.
     */
    private AtomicBoolean bindRetryAllowed = new AtomicBoolean(true);

    boolean initialized = false;

    /**
     * Posted 1 s after a RequestSender starts waiting. Example: at 1 s with no connection it
     * rebinds and reposts itself; at 2 s, still with none, it notifies bindLock, so the sender
     * stops waiting and reports "service is null".
     */
    Runnable bindRetryTask = new Runnable() {
        @Override
        public final void run() {
            synchronized (bindLock) {
                // If a connection arrived in the meantime, the task does nothing and is not
                // reposted.
                if (null == serviceMessenger) {
                    if (bindRetryAllowed.compareAndSet(true, false)) {
                        LogUtils.log("GCInternal", "retry bind service.");
                        bindService(context);
                        handler.postDelayed(this, 1000);
                    } else {
                        LogUtils.log("GCInternal", "waitService time out after retry release lock.");
                        bindLock.notifyAll();
                        bindRetryAllowed.set(true);
                    }
                }
            }
        }
    };

    /**
     * Posted with a 5 s delay by threads waiting on initLock; if init is still not done it wakes
     * them, and they fail with code 1010. If init finished first, it does nothing.
     */
    Runnable initTimeoutTask = new Runnable() {
        @Override
        public final void run() {
            synchronized (initLock) {
                if (!initialized) {
                    LogUtils.log("GCInternal", "do init timeout release lock.");
                    initLock.notifyAll();
                }
            }
        }
    };

    /**
     * Sent as replyTo on each service message and as key_messager to started activities, so
     * replies come back to ResponseHandler.
     */
    @SuppressLint("HandlerLeak")
    Messenger replyMessenger = new Messenger(new ResponseHandler());

    /**
     * 初始化配置并绑定服务端
     *
     * @param context  上下文
     * @param settings 配置类
     */
    protected BaseGameCenter(Context context, GameCenterSettings settings) {
        this.context = context;
        this.settings = settings;

        // The package name and version are written into the caller's own settings object, which is
        // later sent as the 7001 params on connect.
        this.settings.pkgName = this.context.getPackageName();
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
            this.settings.versionCode = pi.versionCode;
            this.settings.versionName = pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // A missing package leaves versionCode and versionName unchanged, and construction
            // continues.
            e.printStackTrace();
        }
        // Handler() takes the current thread's Looper, so the constructor must run on a thread
        // that has one, and every result is delivered on that thread.
        handler = new ResultHandler();

        this.debugModel = this.settings.isDebugModel;
        LogUtils.logInit(debugModel, "GameCenterSDK");
        // Construction stops with IllegalStateException if the plugin cannot be installed, or if
        // it runs in any process whose name differs from the package name.
        if (!PluginInstaller.install(context, "oppo_game_service.so", "oppo_game_service_206.so")) {
            throw new IllegalStateException("install game service failed!");
        }
        if (!context.getApplicationInfo().packageName.equals(AppUtil.getCurrentProcessName(context))) {
            throw new IllegalStateException("\u8bf7\u53c2\u7167\u63a5\u5165\u6587\u6863\u53ea\u80fd\u5728\u6e38\u620f\u4e3b\u8fdb\u7a0b\u4e2d\u8c03\u7528init\u64cd\u4f5c!");
        }
        AppUtil.exitSdkPluginProcess(context);
        // bindService returns at once; the connection arrives later through serviceConnection.
        bindService(context);
    }

    /**
     * 绑定服务端
     */
    private void bindService(Context context) {
        // Called from the constructor and from bindRetryTask, and both reuse the same
        // serviceConnection.
        Intent intent = new Intent(context, ProxyApiService.class);
        intent.putExtra("PLUGIN_NAME", "oppo_game_service.so");
        intent.putExtra("LAUNCH_COMPONENT", "com.nearme.game.service.ui.service.ApiPluginService");
        intent.putExtra("PARAM_COMM_ACT_NAME", ProxyActivity.class.getName());
        intent.putExtra("LOG_ENABLE", debugModel);
        intent.putExtra("LOG_TAG", "GameCenterSDK");
        context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * 解析requestCode
     *
     * @param requestCode
     */
    protected abstract String resolveActivityName(int requestCode);

    /**
     * Sends a code with no params and no callback; InitCallback uses it to replay pendingCode.
     */
    final void sendCode(final int requestCode) {
        sendRequest(requestCode, null, null);
    }

    /**
     * 获取token 和 ssoid
     *
     * @param apiCallback
     */
    final void requestTokenAndSsoid(ApiCallback apiCallback) {
        sendRequest(7012, null, apiCallback);
    }

    /**
     * 上报数据
     */
    final void reportData(Object param) {
        sendRequest(7013, param, null);
    }

    /**
     * 发送请求
     *
     * @param requestCode 请求类型
     * @param params      参数实体
     */
    final void sendRequest(final int requestCode, final Object params, final ApiCallback callback) {
        // Before init, 7016 and 7017 are not sent but kept in pendingCode, so only the latest one
        // goes out once InitCallback.onSuccess runs, and any callback passed with it is dropped.
        if (!initialized && (7016 == requestCode || 7017 == requestCode)) {
            LogUtils.log("GCInternal", "receive resume or pause before init accomplish, request requestCode is " + requestCode);
            pendingCode = requestCode;
            return;
        }

        ApiRequest request = new ApiRequest();
        request.requestCode = requestCode;
        if (null != params) {
            // Params are serialized here on the caller's thread; a null params leaves
            // request.params unset.
            request.params = IOUtil.ObjectToByte(params);
        }

        LogUtils.log("GCInternal", "receive request requestCode is " + request.requestCode);
        // This check throws on the caller's thread, before anything is queued.
        if (settings.isSingleGame && !singleGameCodes.contains(request.requestCode)) {
            throw new IllegalStateException("\u5355\u673a\u6e38\u620f\u8bf7\u52ff\u8c03\u7528\u652f\u4ed8\u3001\u9000\u51fa\u5f15\u5bfc\u4e4b\u5916\u7684\u5176\u4ed6\u63a5\u53e3, requestCode = " + request.requestCode);
        }
        executor.execute(new RequestSender(this, request, callback));
    }

    /**
     * On the executor it resolves the activity name and waits for init, then launches
     * ProxyActivity with the plugin activity name. If a callback is given, it is stored in
     * callbacks under a seq that is passed in the intent.
     */
    final void startActivityRequest(final Context activityContext, final int requestCode, final ApiCallback callback) {
        if (settings.isSingleGame && !singleGameCodes.contains(requestCode)) {
            throw new IllegalStateException("\u5355\u673a\u6e38\u620f\u8bf7\u52ff\u8c03\u7528\u652f\u4ed8\u3001\u9000\u51fa\u5f15\u5bfc\u4e4b\u5916\u7684\u5176\u4ed6\u63a5\u53e3, requestCode = " + requestCode);
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                String activityName = resolveActivityName(requestCode);
                if (!initialized) {
                    // Example: if init completes 2 s later, InitCallback wakes this wait; if it
                    // does not, initTimeoutTask wakes it at 5 s and the branch below reports 1010.
                    handler.postDelayed(initTimeoutTask, 5000L);
                    try {
                        synchronized (initLock) {
                            if (!initialized) { // init may have finished since the check above
                                initLock.wait();
                            }
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    if (!initialized) {
                        String error = "start " + activityName + " failed, for init not accomplished.";
                        if (callback != null) {
                            ResultMessage msg = new ResultMessage();

                            ApiResult result = new ApiResult();
                            result.resultCode = 1010;
                            result.resultMsg = error;

                            msg.callback = callback;
                            msg.result = result;

                            // Failure is handed to ResultHandler, so the callback runs on the
                            // handler's thread and not on the executor's, with code 1010.
                            Message response = handler.obtainMessage(1);
                            response.obj = msg;
                            handler.sendMessage(response);
                        }
                        LogUtils.log("GCInternal", error);
                        return;
                    }
                }

                Intent intent = new Intent(activityContext, ProxyActivity.class);
                intent.putExtra("PLUGIN_NAME", "oppo_game_service.so");
                // The launched class name is the fixed package prefix followed by the name the
                // subclass returned for this code.
                intent.putExtra("LAUNCH_COMPONENT", new StringBuilder("com.nearme.game.service.ui.activity.").append(activityName).toString());
                if (callback != null) {
                    // Uses the same seq scheme as RequestSender, so a reply that carries key_seq
                    // can be matched to this callback.
                    long seq = System.currentTimeMillis() + callback.hashCode();
                    intent.putExtra("key_seq", seq);
                    intent.putExtra("key_request_code", requestCode);
                    intent.putExtra("key_messager", replyMessenger);
                    if (null != callbacks) {
                        callbacks.put(seq, callback);
                    }
                }
                // A Service context has no task of its own, so startActivity needs
                // FLAG_ACTIVITY_NEW_TASK there.
                if (activityContext instanceof Service) {
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                activityContext.startActivity(intent);
            }
        });
    }

    /**
     * 资源释放
     */
    final synchronized void release() {
        // Pending retry and timeout tasks are removed first so they cannot rebind or notify after
        // release. callbacks is the same object as GameCenterBase.callbacks, so clearing it drops
        // every stored callback.
        handler.removeCallbacks(bindRetryTask);
        handler.removeCallbacks(initTimeoutTask);
        callbacks.clear();
        if (null != context) {
            // Unbinding is done only while a connection is held.
            if (serviceMessenger != null) {
                context.unbindService(serviceConnection);
            }
            AppUtil.exitSdkPluginProcess(context);
        }
    }

    /**
     * 请求的发送
     */
    static final class RequestSender implements Runnable {
        private BaseGameCenter owner;
        private ApiRequest request;
        private ApiCallback callback;

        RequestSender(BaseGameCenter base, ApiRequest req, ApiCallback callback) {
            this.owner = base;
            this.request = req;
            this.callback = callback;
        }

        /**
         * Waits for a connection, then, unless the code is in initCodes, waits for init. It then
         * stores the callback under a seq and sends the request. Each failure path hands code 1010
         * to the handler instead of throwing.
         */
        @Override
        public final void run() {
            LogUtils.log("GCInternal", "begin send request = " + request.requestCode);
            // serviceMessenger由onServiceConnected和onServiceDisconnected共同修改
            if (null == owner.serviceMessenger) {
                try {
                    // The second null check inside the lock keeps this thread from waiting after
                    // onServiceConnected has already sent its notify.
                    synchronized (owner.bindLock) {
                        // 等待onServiceConnected通知
                        if (null == owner.serviceMessenger) {
                            // bindRetryTask, not this thread, ends the wait if no connection
                            // comes: after one rebind, about 2 s in, it notifies bindLock.
                            owner.handler.postDelayed(owner.bindRetryTask, 1000);
                            owner.bindLock.wait();
                        }
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (IllegalMonitorStateException e) {
                    e.printStackTrace();
                }
            }
            // Still null here means the retry gave up or the wait was interrupted, and the else
            // branch reports that.
            if (null != owner.serviceMessenger) {
                // Non-init codes wait at most about 5 s for init before failing.
                if (!owner.initialized && !BaseGameCenter.initCodes.contains(request.requestCode)) {
                    owner.handler.postDelayed(owner.initTimeoutTask, 5000L);
                    try {
                        synchronized (owner.initLock) {
                            if (!owner.initialized) { // init may have finished since the check above
                                owner.initLock.wait();
                            }
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    if (!owner.initialized) {
                        String error = "send request failed, for init not accomplished.";
                        if (callback != null) {
                            ResultMessage msg = new ResultMessage();
                            ApiResult result = new ApiResult();
                            result.resultCode = 1010;
                            result.resultMsg = error;
                            msg.callback = callback;
                            msg.result = result;
                            Message response = owner.handler.obtainMessage(1);
                            response.obj = msg;
                            owner.handler.sendMessage(response);
                        }
                        LogUtils.log("GCInternal", error);
                        return;
                    }
                }

                if (callback != null) {
                    // Example: sent at time 1000 ms with a callback hash of 42, the seq is 1042;
                    // the same value is sent in the request and used as the map key.
                    request.seq = System.currentTimeMillis() + callback.hashCode();
                    BaseGameCenter.callbacks.put(request.seq, callback);
                }

                Message msg = Message.obtain();
                Bundle bundle = new Bundle();
                bundle.putSerializable("requst", request);
                msg.obj = bundle;
                // replyTo lets the service answer through replyMessenger.
                msg.replyTo = owner.replyMessenger;

                try {
                    owner.serviceMessenger.send(msg);
                } catch (RemoteException e) {
                    if (callback != null) {
                        ResultMessage message = new ResultMessage();
                        ApiResult result = new ApiResult();
                        result.resultCode = 1010;
                        result.resultMsg = "onfailure RemoteException.";
                        message.callback = callback;
                        message.result = result;
                        Message response = owner.handler.obtainMessage(1);
                        response.obj = message;
                        owner.handler.sendMessage(response);
                    } else {
                        LogUtils.log("GCInternal", e.getMessage());
                    }
                    // Unbinding after a failed send leaves the next request to wait for a fresh bind.
                    // serviceMessenger is cleared after the unbind, and if the unbind itself throws.
                    try {
                        if (owner.context != null && owner.serviceConnection != null) {
                            owner.context.unbindService(owner.serviceConnection);
                        }
                        owner.serviceMessenger = null;
                    } catch (Exception ex) {
                        owner.serviceMessenger = null;
                    }
                }
            } else {
                // With no callback, this failure is not reported at all.
                if (callback != null) {
                    ResultMessage message = new ResultMessage();
                    ApiResult result = new ApiResult();
                    result.resultCode = 1010;
                    result.resultMsg = "onfailure service is null.";
                    message.callback = callback;
                    message.result = result;
                    Message response = owner.handler.obtainMessage(1);
                    response.obj = message;
                    owner.handler.sendMessage(response);
                }
            }

            LogUtils.log("GCInternal", "finish send request = " + request.requestCode);
        }
    }

    /**
     * Callback for the 7001 request made in onServiceConnected; it sets initialized, wakes every
     * waiter on initLock, then sends the pending code.
     */
    static final class InitCallback implements ApiCallback {
        private BaseGameCenter owner;

        InitCallback(BaseGameCenter baseGameCenter) {
            this.owner = baseGameCenter;
        }

        @Override
        public final void onSuccess(String data) {
            // The flag is set under initLock, so a waiter that checked initialized inside the lock
            // cannot miss this notify.
            synchronized (owner.initLock) {
                owner.initialized = true;
                owner.initLock.notifyAll();
            }

            LogUtils.log("GCInternal", "init success.");
            if (Integer.MIN_VALUE != owner.pendingCode) {
                // Replays the single 7016 or 7017 held back by sendRequest, which now passes the
                // init check.
                owner.sendCode(owner.pendingCode);
                owner.pendingCode = Integer.MIN_VALUE;
            }
        }

        @Override
        public final void onFailure(String msg, int resultCode) {
            // Waiters are woken while initialized stays false, so they fail with code 1010 at once
            // instead of waiting for initTimeoutTask.
            synchronized (owner.initLock) {
                owner.initLock.notifyAll();
            }
            Toast.makeText(owner.context, "init failed : " + msg, Toast.LENGTH_SHORT).show();
        }
    }
}
