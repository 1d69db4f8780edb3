package com.nearme.game.sdk.common.config;

public class Constants {
    public static final String LOG_TAG = "GameCenterSDK";

    public static final String PLUGIN_APK_NAME_WITH_OUT_EXTATION = "oppo_game_service";

    public static final String PLUGIN_APK_NAME = PLUGIN_APK_NAME_WITH_OUT_EXTATION + ".so";
    public static final String PLUGIN_ACTIVITY_PACKAGE_NAME = "com.nearme.game.service.ui.activity";
    public static final String PLUGIN_API_SERVICE_NAME = "com.nearme.game.service.ui.service.ApiPluginService";
    public static final String PLUGIN_UC_OPRETATE_RECEIVER_NAME = "com.oppo.usercenter.sdk.helper.UserCenterOperateReceiver";

    public static final String PAY_RESULT_RECEIVER_ACTION = "nearme.pay.response";

    /**
     * Not final, so it can be changed at run time, unlike the other version constants.
     */
    public static int SDK_JAR_VERSION = 206;

    public static final int ASSERT_PLGUIN_APK_VERSION = 212;

    public static final int SDK_GUIDER_VERSION = 101;

    /**
     * With the values above this is "oppo_game_service_212.so".
     */
    public static final String ASSERT_PLGUIN_APK_NAME = PLUGIN_APK_NAME_WITH_OUT_EXTATION + "_" + ASSERT_PLGUIN_APK_VERSION + ".so";

    /**
     * One day in milliseconds: 24 * 60 * 60 * 1000 = 86400000. The product fits in int before it
     * widens to long.
     */
    public static final long ONE_DAY = 24 * 60 * 60 * 1000;

    public static final String KEY_SEQ = "key_seq";
    public static final String KEY_REQUEST_CODE = "key_request_code";
    public static final String KEY_MESSAGER = "key_messager";

    public static final int ENV_RELEASE = 0;
    public static final int ENV_TEST = 1;
    public static final int ENV_DEV = 2;
    public static final int ENV_GAMMA = 3;

    /**
     * Mutable. It is compared against the ENV_* values, with 0 being ENV_RELEASE.
     */
    public static int ENV = 0;
}
