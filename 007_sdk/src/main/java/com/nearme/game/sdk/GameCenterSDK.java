package com.nearme.game.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.nearme.game.sdk.callback.ApiCallback;
import com.nearme.game.sdk.callback.GameExitCallback;
import com.nearme.game.sdk.callback.SinglePayCallback;
import com.nearme.game.sdk.common.model.biz.GameCenterSettings;
import com.nearme.game.sdk.common.model.biz.PayInfo;
import com.nearme.game.sdk.common.model.biz.ReportParam;
import com.nearme.game.sdk.common.model.biz.ReportUserGameInfoParam;
import com.nearme.game.sdk.common.model.biz.ReqUserInfoParam;
import com.nearme.game.sdk.common.util.AppUtil;

/**
 *  <p>
 * 游戏中心SDK类，入口.
 * <br>此类中的onResume,onPause方法需要在所注册界面的onResume,onPause生命周期中执行
 */
public class GameCenterSDK {


    private static GameCenterSDK instance;

    /**
     * Shared by all calls. Each constructor replaces it, but init only constructs once.
     */
    private static b impl;

    /**
     * Throws until one of the init methods has run, so init must come before any other SDK call.
     */
    public static GameCenterSDK getInstance() {
        if (instance == null) {
            throw new RuntimeException("GameCenterSDK must be init before call getInstance().");
        } else {
            return instance;
        }
    }
    
    private GameCenterSDK(GameCenterSettings setting, Context context) {
    	impl = new b(context, setting);
    }
    
    private GameCenterSDK(String appKey, Context context) {
    	impl = new b(context, appKey);
    }
    
    /**
     * 初始化，参数为GameCenterSettings。
     */
    @Deprecated
    public static void init(GameCenterSettings setting, Context context){
    	// Double-checked init. Only the first call creates the instance, and later calls with
    	// other settings or keys are ignored. The field is not volatile, so publication relies on
    	// the lock.
    	if (instance == null){
        	synchronized (GameCenterSDK.class){
        		if (instance == null){
        			instance = new GameCenterSDK(setting,context);
        		}
        	}
        }
    }
    
    /**
     * 初始化单机游戏
     */
    public static void init(String appKey, Context context){	
        if (instance == null){
        	synchronized (GameCenterSDK.class){
        		if (instance == null){
        			instance = new GameCenterSDK(appKey,context);
        		}
        	}
        }	
    }
   
    /**
     * 在需要执行onResume生命周期的activity中执行此方法
     */
    public void onResume(Activity ctx){
    	impl.a(ctx);
    }
    
    /**
     * 在需要执行onPause生命周期的activity中执行此方法
     */
    public void onPause(){
    	impl.a(7017);
    }
    
    /**
     * 调用退出
     * 如果可以退出游戏，则回调GameExitCallback的exitGame(),由游戏实现退出
     * 如果不可以退出游戏，则退出界面返回
     */
	public void onExit(final Activity ctx, final GameExitCallback callback) {
		
		// On success the reply's message is parsed as the exit code, and any unparsable value
		// falls back to CALLBACK_CODE_EXIT. On failure the game is told to exit, and with no
		// callback the process is ended directly.
		impl.a(ctx, 7015, new ApiCallback(){
			
			@Override
			public void doCallback(TaskCallBackCode taskResultCode, String errMsg) {
				if (taskResultCode == TaskCallBackCode.TASK_CALL_BACK_SUCCESS) {
					int exitCode = GameExitCallback.CALLBACK_CODE_EXIT;
					try {
						exitCode = Integer.parseInt(errMsg);
					} catch (Exception e) {
					}
					if (callback != null) {
						callback.onGameExit(exitCode);
						// The process is ended only when a callback was given and the code says
						// exit. With no callback on success, nothing happens here.
						if (exitCode == GameExitCallback.CALLBACK_CODE_EXIT) {
							AppUtil.exitGameProcess(ctx);
						}
					}
				} else {
					if (callback != null){
						callback.onGameExit(GameExitCallback.CALLBACK_CODE_EXIT);
					}
					else {
						AppUtil.exitGameProcess(ctx);
					}
				}
			}
		});
	}
    
    /**
     * 登录账号，然后回调ApiCallback
     */
    public void doLogin(final Context ctx, final ApiCallback callback){
    	impl.a(ctx, 7003, callback);
    }

    

    /**
     * 进行单机支付，参数由调用方传入
     */
	public void doSinglePay(Context ctx, PayInfo payInfo,
			SinglePayCallback callback) {
		impl.a(ctx, payInfo, callback);
	}

    /**
     * 进行支付，参数由调用方传入
     */
    public void doPay(final Context ctx, final PayInfo payParam, final ApiCallback callback){
    	impl.a(ctx, payParam, callback);	
    }

    /**
     * 游戏内获取用户信息，参数为ReqUserInfoParam
     */
    public void doGetUserInfo(ReqUserInfoParam reqParam, final ApiCallback callback){
    	impl.a(7011, reqParam, callback);
    }

    /**
     * 获得用户token及ssoid，通过ApiCallback回调
     */
    public void doGetTokenAndSsoid( final ApiCallback callback){
    	impl.a(callback);
    }

    /**
     * 上报数据
     */
    public void doReportData(ReportParam reportParam){
    	impl.a(reportParam);
    }
    
    /**
     * 上传用户游戏信息
     */
    public void doReportUserGameInfoData(ReportUserGameInfoParam reportParam, final ApiCallback call){
    	impl.a(7014, reportParam, call);
    }
    
    /**
     * 判断是否从游戏中心跳转至游戏
     * @return 是否从游戏中心跳转至游戏
     */
    public static boolean isFromGameCenter(Context ctx, Intent intent){
    	// Static, so it works before init, unlike the instance methods.
    	return b.a(ctx, intent);
    }
    
	/**
	 * 	调用游戏中心
	 */
   public void launchGameCenter(final Context mContext) {
	   try {
		   Intent launchIntent = mContext.getPackageManager()
				   .getLaunchIntentForPackage("com.nearme.gamecenter");
		   // A null intent means the package is not installed, so nothing is launched or reported.
		   if (launchIntent != null) {
			   // A start from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK, or
			   // startActivity throws.
			   if (!(mContext instanceof Activity)) {
				   launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			   }
			   mContext.startActivity(launchIntent);
			   // The report is sent only after a launch intent was found and started. Any
			   // exception, including one from the report, is caught and printed.
			   impl.a(7013, new ReportParam("100163", "6301", 0, mContext.getPackageName()), null);
		   }
	   } catch (Exception e) {
           e.printStackTrace();
       }
   }
}
