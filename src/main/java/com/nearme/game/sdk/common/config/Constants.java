/*
 * Fixed values shared by the SDK: the plugin file and component names, the broadcast actions, the
 * version numbers, the bundle keys and the environment selector. The plugin file names are built
 * from the same base name as the build configuration, so both resolve to "oppo_game_service" plus
 * ".so". ENV is the one mutable switch, and isRelease reads it.
 */
package com.nearme.game.sdk.common.config;

/**
 * 非动态参数，可以在常量类里面获取到
 *
 */
public class Constants {
	/**
	 * Evaluates to 86,400,000 ms; the int product fits below 2^31 before it is widened to long.
	 */
	public static final long ONE_DAY = 24 * 60 * 60 * 1000;
	public static final String LOG_TAG = "GameCenterSDK";

	// 业务插件 apk
	public static final String PLUGIN_APK_NAME_WITH_OUT_EXTATION = "oppo_game_service";
	private static final String PLUGIN_APK_EXTATION = ".so";
	/**
	 * Resolves to "oppo_game_service.so".
	 */
	public static final String PLUGIN_APK_NAME = PLUGIN_APK_NAME_WITH_OUT_EXTATION + PLUGIN_APK_EXTATION;
	public static final String PLUGIN_ACTIVITY_PACKAGE_NAME = "com.nearme.game.service.ui.activity";
	public static final String PLUGIN_API_SERVICE_NAME = "com.nearme.game.service.ui.service.ApiPluginService";
	public static final String PLUGIN_UC_OPRETATE_RECEIVER_NAME = "com.oppo.usercenter.sdk.helper.UserCenterOperateReceiver";
	
	// 支付结果广播
	public static final String PAY_RESULT_RECEIVER_ACTION = "nearme.pay.response";
	public static final String PAY_NOTIFY_CP_SMS_RECEIVER_ACTION = "nearme.plugin.aciton.notify.cp_sms_pay";
	
	// 运营商信息
	public static final int CODE_CALL_CARRIER_PAY = 10501050;
	
	// GameCenter SDK的版本号
	public static int SDK_JAR_VERSION = 228;
	
	// 打包时Assets目录内插件版本号，即现有插件包里的版本号
	public static final int ASSERT_PLGUIN_APK_VERSION = 309101;

	public static final int SDK_GUIDER_VERSION = 101;
	/**
	 * Resolves to "oppo_game_service_309101.so", because the plugin version is placed between the
	 * base name and the extension.
	 */
	public static final String ASSERT_PLGUIN_APK_NAME = PLUGIN_APK_NAME_WITH_OUT_EXTATION + "_" + ASSERT_PLGUIN_APK_VERSION + PLUGIN_APK_EXTATION;

	public static final String KEY_SEQ = "key_seq"; //请求中的seq
	public static final String KEY_REQUEST_CODE = "key_request_code";
	public static final String KEY_MESSAGER = "key_messager";
	public static final String KEY_EXTRA = "key_extra";
	
	// 环境
	public static final int ENV_RELEASE = 0;
	public static final int ENV_TEST = 1;
	public static final int ENV_TEST2 = 2;
	public static final int ENV_DEV = 3;
	public static final int ENV_GAMMA = 4;
	/**
	 * Not final, so it can be changed at runtime. It starts at ENV_RELEASE (0), the same value as
	 * BuildConfig.ENV.
	 */
	public static int ENV = ENV_RELEASE;

	/**
	 * 是否为RELEASE环境
	 */
	public static boolean isRelease() {
		// Reads ENV on every call, so the result follows any change made to it after class load.
		return ENV == ENV_RELEASE;
	}
}
