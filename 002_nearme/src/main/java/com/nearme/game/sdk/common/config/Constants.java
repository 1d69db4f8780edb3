package com.nearme.game.sdk.common.config;

public class Constants {
    //公共
    public static final long ONE_DAY = 24 * 60 * 60 * 1000;//一天毫秒数
    //公共日志打印TAG
    public static final String LOG_TAG = "GameCenterSDK";
    /**
     * 插件名称,不带扩展名
     * */
    public static final String PLUGIN_APK_NAME_WITH_OUT_EXTATION = "oppo_game_service";

    public static final String PLUGIN_APK_NAME = PLUGIN_APK_NAME_WITH_OUT_EXTATION + ".so";

    /**
     * 插件Activity所在包名
     * */
    public static final String PLUGIN_ACTIVITY_PACKAGE_NAME = "com.nearme.game.service.ui.activity";

    /**
     * 插件Api Service类名
     * */
    public static final String PLUGIN_API_SERVICE_NAME = "com.nearme.game.service.ui.service.ApiPluginService";

    public static final String PLUGIN_UC_OPRETATE_RECEIVER_NAME = "com.oppo.usercenter.sdk.helper.UserCenterOperateReceiver";

    public static final String PAY_RESULT_RECEIVER_ACTION = "nearme.pay.response";


    /** sdk jar 版本号*/
    public static int SDK_JAR_VERSION  = 205;

    /** assert 插件版本号*/
    public static final int ASSERT_PLGUIN_APK_VERSION = 208;

    /**
     * 用于assets下真实的插件文件名,带版本号
     * */
    public static final String ASSERT_PLGUIN_APK_NAME=PLUGIN_APK_NAME_WITH_OUT_EXTATION+"_"+ASSERT_PLGUIN_APK_VERSION+".so";

    /*-----------保留字--开始----------------------*/
    /**
     * 序列号
     * */
    public static final String KEY_SEQ = "key_seq";
    /**
     * 请求码的key
     * */
    public static final String KEY_REQUEST_CODE = "key_request_code";
    /**
     * Messager的key
     * */
    public static final String KEY_MESSAGER = "key_messager";
    public static final int ENV_RELEASE = 0;
	public static final int ENV_TEST = 1;
	public static final int ENV_DEV = 2;
	public static final int ENV_GAMMA = 3;
    public static int ENV = ENV_RELEASE;


}
