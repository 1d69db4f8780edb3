package com.nearme.game.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.MotionEvent;

import com.nearme.game.sdk.callback.ApiCallback;
import com.nearme.game.sdk.callback.GameExitCallback;
import com.nearme.game.sdk.callback.SinglePayCallback;
import com.nearme.game.sdk.common.model.biz.GameCenterSettings;
import com.nearme.game.sdk.common.model.biz.PayInfo;
import com.nearme.game.sdk.common.model.biz.ReportChildrenMonitorParam;
import com.nearme.game.sdk.common.model.biz.ReportParam;
import com.nearme.game.sdk.common.model.biz.ReportUserGameInfoParam;
import com.nearme.game.sdk.common.model.biz.ReqUserInfoParam;
import com.nearme.game.sdk.common.util.AppUtil;

public class GameCenterSDK {
    /**
     * This is static and is assigned only by the constructors, which run once under the init
     * guard. Every instance method below forwards to it.
     */
    private static GCInternalImpl mGCInternal;

    private static GameCenterSDK mInstance;

    /**
     * Throws until init has created the instance. Because both init overloads return silently when
     * checkProcessValidity fails, getInstance can still throw after init was called.
     */
    public static GameCenterSDK getInstance() {
        if (null == mInstance) {
            throw new RuntimeException("GameCenterSDK must be init before call getInstance().");
        }
        return mInstance;
    }

    /**
     * The Context is handed straight to GCInternalImpl. The settings overload fills the package
     * fields before calling this.
     */
    private GameCenterSDK(GameCenterSettings gameCenterSettings, Context context) {
        mGCInternal = new GCInternalImpl(context, gameCenterSettings);
    }

    private GameCenterSDK(String appSecret, Context context) {
        mGCInternal = new GCInternalImpl(context, appSecret);
    }

    @Deprecated
    public static void init(GameCenterSettings gameCenterSettings, Context context) {
        if (!checkProcessValidity(context)) {
            return;
        }
        // Double-checked guard: only the first successful init of either overload builds the SDK.
        // Later calls are no-ops and their arguments are discarded.
        if(null == mInstance){
            synchronized (GameCenterSDK.class) {
                if(null == mInstance) {
                    // The caller's settings object is modified in place. pkgName is always
                    // overwritten with the application package name.
                    gameCenterSettings.pkgName = context.getApplicationContext().getPackageName();
                    //get pkg version
                    try {
                        PackageInfo pkgInfo =  context.getPackageManager().getPackageInfo(gameCenterSettings.pkgName,0);
                        gameCenterSettings.versionCode = pkgInfo.versionCode;
                        gameCenterSettings.versionName = pkgInfo.versionName;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    mInstance = new GameCenterSDK(gameCenterSettings, context);
                }
            }
        }
    }
    public void doGetRegion(ApiCallback callback) {
        mGCInternal.doGetRegion(callback);
    }
    /**
     * This overload takes only the app secret; the app key and the other settings are read from
     * the manifest meta-data.
     */
    public static void init(String appSecret, Context context) {
        if (!checkProcessValidity(context)) {
            return;
        }
        if (null == mInstance) {
            synchronized (GameCenterSDK.class) {
                if(null == mInstance) {
                    mInstance = new GameCenterSDK(appSecret, context);
                }
            }
        }
    }

    public void startChildrenMonitor(Activity activity){
         mGCInternal.startChildrenMonitor(activity);
    }
    /**
     * Forwards each MotionEvent unchanged. Like every instance method, it needs init to have
     * succeeded first.
     */
    public void touchMonitor(MotionEvent motionEvent){
         mGCInternal.touchMonitor(motionEvent);
    }

    /**
     * 仅当运行在主进程，且父进程的父进程 pid 为 0 或 ±1 时返回 true
     */
    private static boolean checkProcessValidity(Context context) {
        // Only the process whose name equals the package name qualifies, so calls from any other
        // process of the app make init return without creating the instance.
        if (context.getPackageName().equals(AppUtil.getCurrentProcessName(context))) {
            int gamePid = android.os.Process.myPid();
            int ppid = AppUtil.getPPid(gamePid);

            // The second lookup goes one level further up, so the test below is on the grandparent
            // pid, not the parent. Accepted values are 0, 1 and -1; any other value rejects the
            // process.
            ppid = AppUtil.getPPid(ppid);
            if (1 == Math.abs(ppid) || 0 == ppid) {
                return true;
            }
        }
        return false;
    }

    /**
     * 在{@link android.app.Activity#onResume()}生命周期中调用
     *
     * @param activity
     * @外部调用 {@link GameCenterSDK#onResume(Activity)}
     */
    public void onResume(Activity activity) {
        mGCInternal.onResume(activity);
    }


    /**
     * 在{@link android.app.Activity#onPause()}生命周期中调用
     *
     * @外部调用 {@link GameCenterSDK#onPause()}
     */
    public void onPause() {
        // Before init completes it is only held as pending and is not sent.
        mGCInternal.onPause();
    }

    /**
     * 游戏释放资源
     * @param context 游戏activity的上下文
     * @param callback 游戏释放资源的回调
     */
    public void onExit(Activity context, final GameExitCallback callback) {
    	 // Same as the three-argument form with needDialog set to true.
    	 mGCInternal.onExit(context, callback,true);
    }

    public void onExit(Activity context, final GameExitCallback callback,boolean needDialog) {
        mGCInternal.onExit(context, callback,needDialog);
    }
    /**
     * 游戏释放资源
     * @param callback 游戏释放资源的回调
     */
    public void onAppExit(final GameExitCallback callback) {
        mGCInternal.onAppExit(callback);
    }
                
    /**
	* 与 doLogin 相同，执行游戏登录
	* @param context 游戏activity的上下文
	* @param callback 游戏登录回调
	*/
	public void dojumpHome(Context context, final ApiCallback callback){
	    // Forwards to doLogin exactly as doLogin does, so both methods behave the same.
	    mGCInternal.doLogin(context, callback);
	}

    /**
     * 游戏登录
     * @param context 游戏activity的上下文
     * @param callback 游戏登录回调
     */
    public void doLogin(Context context, final ApiCallback callback){
        mGCInternal.doLogin(context, callback);
    }

    /**
     * 游戏单个商品支付
     * @param context 游戏activity的上下文
     * @param payInfo 支付信息
     * @param callback 游戏支付回调
     */
    public void doSinglePay(Context context, final PayInfo payInfo, final SinglePayCallback callback){
        mGCInternal.doSinglePayRequest(context, payInfo, callback);
    }

    public void doPay(Context context, final PayInfo payInfo, final ApiCallback callback){
        mGCInternal.doPayRequest(context, payInfo, callback);
    }

    public void doRenewPay(Context context, final PayInfo payInfo, final ApiCallback callback){
        mGCInternal.doRenewPayRequest(context, payInfo, callback);
    }

    public void doCancelRenew(final String agreementNumber, final ApiCallback callback){
        mGCInternal.doCancelRenewRequest(agreementNumber, callback);
    }

    /**
     * 游戏向游戏中心请求用户的userName，uid， 头像数据
     * @param reqUserInfoParam 游戏请求用户数据参数
     * @param callback 游戏请求用户数据回调
     */
    public void doGetUserInfo(ReqUserInfoParam reqUserInfoParam, final ApiCallback callback){
        mGCInternal.doGetUserInfo(reqUserInfoParam, callback);
    }

    /**
     * 获取用户信息<br>
     *
     * @param context  a Context, 不可为应用的ApplicationContext
     * @param callback 获取用户信息的回调接口实现
     */
    public void doGetUserInfo(Context context, ReqUserInfoParam userInfoParam, ApiCallback callback) {
        // The context argument is not used; only the params and callback go to the service.
        mGCInternal.doGetUserInfo(userInfoParam, callback);
    }

    /**
     * 游戏向游戏中心请求用户的登录token、ssoid
     * @param callback 游戏请求用户数据回调
     */

    public void doGetTokenAndSsoid(final ApiCallback callback) {
        mGCInternal.doGetTokenAndSsoid(callback);
    }

    /**
     * 获取用户sso和与服务器对接的token
     *
     * @param context  a Context, 不可为应用的ApplicationContext
     * @param callback 获取用户sso和与服务器对接的token回调接口实现
     */
    public void doGetTokenAndSsoid(Context context, ApiCallback callback) {
        // The context argument is not used here.
        mGCInternal.doGetTokenAndSsoid(callback);
    }

    /**
     * 游戏向游戏中心请求用户是否认证
     * @param callback 游戏请求是否认证回调
     */
    public void doGetVerifiedInfo(final ApiCallback callback) {
        mGCInternal.doGetVerifiedInfo(callback);
    }

    @Deprecated
    public void doReqVerifiy(final ApiCallback callback) {
        mGCInternal.doReqVerifiy(callback);
    }

    /**
     * doChangeCombineMode 动态切换合并和独立模式。true是融合，false是独立
     * @param switchCombine 布尔值：true合并；false独立
     */
    public void doChangeCombineMode(Boolean switchCombine) {
        // No callback is passed, so the caller gets no result from the mode switch.
        mGCInternal.doChangeCombineMode(switchCombine,null);
    }

    /***
     *游戏向游戏中心请求拿取论坛的入口
     * @param callback 游戏请求用户数据回调
     */

    public void doGetForumUrl(final ApiCallback callback) {
         mGCInternal.doGetForumUrl(callback);
    }

    /**
     * 游戏向游戏中心SDK发送数据.
     * @param param 需要上报的数据
     */
    public void doReportData(final ReportParam param) {
                 mGCInternal.doReportData(param);
    }


    public void doReportChildrenMonitor(final ReportChildrenMonitorParam reportChildrenMonitorParam){
        mGCInternal.doReportChildrenMonitor(reportChildrenMonitorParam);
    }

    /**
     * 游戏通知游戏中心上报游戏数据
     * @param reportPara 需要上报的数据
     * @param callback 回调
     */
    public void doReportUserGameInfoData(final ReportUserGameInfoParam reportPara, final ApiCallback callback) {
        mGCInternal.doReportUserGameInfoData(reportPara, callback);
    }

    /**
     * 上报用户游戏信息
     *
     * @param reportUserGameInfoParam
     * @param callback
     */
    public void doReportUserGameInfoData(Context context, ReportUserGameInfoParam reportUserGameInfoParam, ApiCallback callback) {
        // The context argument is not used; this goes the same way as the form without it.
        mGCInternal.doReportUserGameInfoData(reportUserGameInfoParam, callback);
    }

    /**
     * 游戏向游戏中心请求获取VIP信息
     * @param callback 游戏请求VIP数据回调
     */
    public void doGetVIPGrade(final ApiCallback callback) {
        mGCInternal.doGetVIPGrade(callback);
    }

    /**
     * 游戏向游戏中心请求获取游戏VIP状态
     * @param callback 游戏请求VIP数据回调
     */
    public void doGetGameVIPState(final ApiCallback callback) {
        mGCInternal.doGetGameVIPState(callback);
    }

    /**
     * 判断当前的activity是否来源于Game Center。
     * @param context
     * @param intent
     * @return
     */
    public static boolean isFromGameCenter(Context context, Intent intent) {
        // Static and independent of mGCInternal, so this can be called before init.
        return GCInternalImpl.startFromGameCenter(context, intent);
    }

    /**
     * 判断游戏是否通过中心拉起进程的；context为Activity时检查其启动intent
     */
    public static boolean isFromGameCenter(Context context) {
        Intent intent = context instanceof Activity ? ((Activity) context).getIntent() : new Intent();
        return GCInternalImpl.startFromGameCenter(context, intent);
    }

    /**
     * 启动Game Center的首页。
     * @param context
     */
    public void launchGameCenter(Context context) {
    	mGCInternal.launchGameCenter(context);
    }
    /**
     * 启动特权兑换页面
     * @param callback
     */
    public void jumpPrivilege(final ApiCallback callback){
    	mGCInternal.doJumpGCPrivilegePage(callback);
    }
    /**
     * 直接打开相关的帖子详情
     * @param id 帖子id
     * @param callback 回调
     */
    public void jumpPostsDetail(final String id,final ApiCallback callback){
        mGCInternal.doJumpPostsDetail(id,callback);
    }
    /**
     * 直接打开游戏推荐页面
     * @param origin 来源
     * @param secret 密钥
     * @param apiCallback 回调
     */
    public void jumpGameRecommend(final String origin,final String secret,ApiCallback apiCallback) {
        mGCInternal.doJumpGameRecommend(origin, secret, apiCallback);
    }

    /**
     * 检测当前游戏是否添加游戏推荐
     * @param masterPkgName 主游戏包名
     * @param slavePkgName 被推荐游戏包名
     * @param apiCallback 回调
     */
    public void doCheckGameRecommendSetup(String masterPkgName, String slavePkgName, ApiCallback apiCallback) {
        mGCInternal.doCheckGameRecommendSetup(masterPkgName, slavePkgName, apiCallback);
    }

    /**
     * 获取游戏联运成功后的奖励
     * @param orderId 订单号
     * @param apiCallback 回调
     */
    public void doUploadGameRecommendAward(String orderId, ApiCallback apiCallback) {
        mGCInternal.doUploadGameRecommendAward(orderId, apiCallback);
    }

    /**
     * 游戏获取最新版本
     * @param apiCallback
     */
    public void getNewestVersionCode(ApiCallback apiCallback) {
        mGCInternal.getNewestVersionCode(apiCallback);
    }
    public void checkMonitorFile(ApiCallback apiCallback){
        mGCInternal.checkMonitorFile(apiCallback);
    }

    /**
     * jumpHome 游戏跳转到游戏中心
     */
    public void jumpHome(){
        mGCInternal.jumpHome();
    }
    /**
     * jumpLeisureSubject 游戏跳转闲时娱乐专题
     */
    public void jumpLeisureSubject(){
        mGCInternal.jumpLeisureSubject();
    }
    public void checkPayResult(String order,ApiCallback apiCallback){
        mGCInternal.checkPayResult(order,apiCallback);
    }
    public void modifyAge(int age){
        mGCInternal.modifyAge(age);
    }

    /**
     * 游戏跳转游戏中心的路由
     * @param uri 路由
     * @param apiCallback 回调
     */
	public void doRouter(String uri, ApiCallback apiCallback) {
        mGCInternal.doRouter(uri, apiCallback);
    }

    /**
     * 游戏跳转游戏中心的H5链接
     * @param uri h5链接
     * @param apiCallback 回调
     */
	public void jumpHttp(String uri, ApiCallback apiCallback) {
        mGCInternal.jumpHttp(uri, apiCallback);
    }
    public void doWriteChildrenMonitor(final ReportChildrenMonitorParam reportChildrenMonitorParam){
         mGCInternal.doWriteChildrenMonitor(reportChildrenMonitorParam);
    }


}
