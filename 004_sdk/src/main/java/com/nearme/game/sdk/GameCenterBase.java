package com.nearme.game.sdk;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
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
 * 游戏中心
 */
@SuppressLint("HandlerLeak")
public abstract class GameCenterBase {

    protected Context appContext;
    Messenger serviceMessenger;
    protected GameCenterSettings settings;

    final byte[] initLock = new byte[0];
    final byte[] timeoutLock = new byte[0];
    private boolean debugModel = true;
    protected Handler handler;
    private static GCExecutor executor;
    static LongSparseArray<ApiCallback> callbacks = new LongSparseArray<ApiCallback>();
    static List<Integer> initCodes = new ArrayList<Integer>();
    private static List<Integer> singleGameCodes = new ArrayList<Integer>();

    static {
        initCodes.add(7001);
        singleGameCodes.add(7001);
        singleGameCodes.add(7008);
        singleGameCodes.add(7013);
        singleGameCodes.add(7015);
        singleGameCodes.add(7016);
        singleGameCodes.add(7017);
        executor = new GCExecutor();
    }

    protected GameCenterBase(Context context, GameCenterSettings param) {
        appContext = context;
        settings = param;
        settings.pkgName = context.getPackageName();
        PackageInfo packInfo;
        try {
            packInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            settings.versionCode = packInfo.versionCode;
            settings.versionName = packInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        handler = new CallbackHandler();

        debugModel = param.isDebugModel;
        LogUtils.logInit(debugModel, "GameCenterSDK");
        boolean isInstall = PluginInstaller.install(context, "oppo_game_service.so", "oppo_game_service_206.so", false);
        if (isInstall) {//检查成功后绑定Service
            ApplicationInfo appInfo = context.getApplicationInfo();
            String currentProcessName = AppUtil.getCurrentProcessName(context);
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

    private void bindService(final Context ctx) {
        Intent i = new Intent(ctx, ProxyApiService.class);
        i.putExtra("PLUGIN_NAME", "oppo_game_service.so");
        i.putExtra("LAUNCH_COMPONENT", "com.nearme.game.service.ui.service.ApiPluginService");
        i.putExtra("PARAM_COMM_ACT_NAME", ProxyActivity.class.getName());
        i.putExtra("LOG_ENABLE", debugModel);
        i.putExtra("LOG_TAG", "GameCenterSDK");
        ctx.bindService(i, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    ServiceConnection serviceConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName name, IBinder service) {
            LogUtils.log("GCInternal", "onServiceConnected service = " + service);
            serviceMessenger = new Messenger(service);
            initDone = false;

            synchronized (initLock) {
                LogUtils.log("GCInternal", "onServiceConnected release lock.");
                initLock.notifyAll();
            }

            canRetryBind.set(true);
            sendRequest(7001, settings, new InitCallback(GameCenterBase.this));
        }

        public final void onServiceDisconnected(ComponentName name) {
            LogUtils.log("GCInternal", "onServiceDisconnected.");
            serviceMessenger = null;
        }
    };

    private AtomicBoolean canRetryBind = new AtomicBoolean(true);
    boolean initDone = false;//用来判断init是否完成

    /**
     * service未连接时重试绑定一次
     */
    Runnable retryBindTask = new Runnable() {
        @Override
        public final void run() {
            synchronized (initLock) {
                if (null == serviceMessenger) {
                    if (canRetryBind.compareAndSet(true, false)) {
                        LogUtils.log("GCInternal", "retry bind service.");
                        bindService(appContext);
                        handler.postDelayed(retryBindTask, 1000L);
                    } else {
                        LogUtils.log("GCInternal", "waitService time out after retry release lock.");
                        initLock.notifyAll();
                        canRetryBind.set(true);
                    }
                }
            }
        }
    };

    Runnable initTimeoutTask = new Runnable() {
        @Override
        public final void run() {
            synchronized (timeoutLock) {
                if (!initDone) {
                    LogUtils.log("GCInternal", "do init timeout release lock.");
                    timeoutLock.notifyAll();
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

    final void reportData(Object param) {
        sendRequest(7013, param, null);
    }

    final void sendRequest(final int requestCode, final Object param, final ApiCallback callback) {
        if (!initDone && (7016 == requestCode || 7017 == requestCode)) {
            LogUtils.log("GCInternal", "receive resume or pause before init accomplish, request requestCode is " + requestCode);
            pendingRequestCode = requestCode;
            return;
        }

        ApiRequest request = new ApiRequest();
        request.requestCode = requestCode;
        if (param != null) {
            request.params = IOUtil.ObjectToByte(param);
        }

        final ApiRequest quickRequest = request;
        final ApiCallback quickCallback = callback;
        LogUtils.log("GCInternal", "receive request requestCode is " + quickRequest.requestCode);
        if (settings.isSingleGame && !singleGameCodes.contains(quickRequest.requestCode)) {
            throw new IllegalStateException("\u5355\u673a\u6e38\u620f\u8bf7\u52ff\u8c03\u7528\u652f\u4ed8\u3001\u9000\u51fa\u5f15\u5bfc\u4e4b\u5916\u7684\u5176\u4ed6\u63a5\u53e3, requestCode = " + quickRequest.requestCode);
        }

        executor.execute(new RequestTask(this, quickRequest, quickCallback));
    }

    @SuppressLint("HandlerLeak")
    Messenger replyMessenger = new Messenger(new ResponseHandler());

    final void sendRequestWithContext(final Context context, final int requestCode, final ApiCallback callback) {
        if (settings.isSingleGame && !singleGameCodes.contains(requestCode)) {
            throw new IllegalStateException("\u5355\u673a\u6e38\u620f\u8bf7\u52ff\u8c03\u7528\u652f\u4ed8\u3001\u9000\u51fa\u5f15\u5bfc\u4e4b\u5916\u7684\u5176\u4ed6\u63a5\u53e3, requestCode = " + requestCode);
        }

        executor.execute(new ActivityRequestTask(this, requestCode, callback, context));
    }

    protected abstract String getActivityClassName(int requestCode);

    /**
     * 回收
     */
    final synchronized void release() {
        handler.removeCallbacks(retryBindTask);
        handler.removeCallbacks(initTimeoutTask);
        callbacks.clear();
        if (null != appContext) {
            if (null != serviceMessenger) {
                appContext.unbindService(serviceConnection);
            }
            AppUtil.exitSdkPluginProcess(appContext);
        }
    }

    int pendingRequestCode = Integer.MIN_VALUE;

    /**
     * 通过主线程Handler把结果回传给回调
     */
    void postResult(ApiCallback callback, String resultMsg, int code) {
        ResultHolder holder = new ResultHolder();
        ApiResult result = new ApiResult();
        result.requestCode = 1010;
        result.resultMsg = resultMsg;
        holder.callback = callback;
        holder.result = result;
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

}
