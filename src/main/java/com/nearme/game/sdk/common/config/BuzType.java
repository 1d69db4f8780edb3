/*
 * Integer codes that name SDK business requests and local tasks. The values fall into three
 * separate groups: 7001–7037 in consecutive order, 100087–100088, and 10000–10004 for the tasks
 * marked by the Chinese comments below. Every value shown is distinct, so a code identifies
 * exactly one type. A check against the 7001–7037 range alone would miss the 100087 codes and the
 * 10000 task codes.
 */
package com.nearme.game.sdk.common.config;

public class BuzType {

    public static final int TYPE_INIT = 7001;
    public static final int TYPE_GETUSERINFO = 7002;
    public static final int TYPE_LOGIN = 7003;
    public static final int TYPE_SHOW_MINE = 7004;
    /**
     * Kept as a constant so the code stays reserved, but marked deprecated; 7006, 7014 and 7019
     * are handled the same way.
     */
    @Deprecated
    public static final int TYPE_SHOW_BUOY = 7005;
    @Deprecated
    public static final int TYPE_HIDE_BUOY = 7006;
    public static final int TYPE_CHARGE = 7007;
    public static final int TYPE_PAY = 7008;
    public static final int TYPE_CHECK_VISITOR = 7009;
    public static final int TYPE_PULL_AD = 7010;


    /**
     * The next two codes continue the 7000 sequence without a gap after TYPE_PULL_AD.
     */
    public static final int TYPE_CP_GET_USERINFO = 7011;
    public static final int TYPE_CP_TOKEN_AND_SSOID = 7012;

    public static final int TYPE_REPORT_DATA = 7013;
    @Deprecated
    public static final int TYPE_REPORT_USER_GAME_INFO = 7014;
    public static final int TYPE_EXIT = 7015;
    public static final int TYPE_ON_RESUME = 7016;
    public static final int TYPE_ON_PAUSE = 7017;

    public static final int TYPE_GET_VERIFIED_INFO = 7018;
    @Deprecated
    public static final int TYPE_REQUEST_VERIFIED = 7019;
    public static final int TYPE_GET_VIP_GRADE = 7020;
    public static final int TYPE_GET_FORUM_URL = 7021;
    public static final int TYPE_REPORT_PLAYER_INFO = 7022;

    public static final int TYPE_JUMP_GC_PRIVILEGE = 7023;
    public static final int TYPE_GET_REGION = 7024;

    public static final int TYPE_JUMP_FORUM_POSTS_DETAIL = 7025;
    public static final int TYPE_JUMP_GAME_RECOMMEND = 7026;

    public static final int TYPE_RENEW_PAY = 7027;
    public static final int TYPE_CANCEL_RENEW = 7028;

    public static final int TYPE_CHECK_GR_RECOMMEND_SETUP = 7029;
    public static final int TYPE_UPLOAD_GIFT_RECORD = 7030;

    public static final int TYPE_JUMP_LEISURE_SUBJECT = 7031;

    public static final int TYPE_CHECK_PAY_RESULT = 7032;

    public static final int TYPE_ROUTER_PAGE = 7033;

    public static final int TYPE_JUMP_HTTP = 7034;

    public static final int TYPE_REPORT_CHILDREN_MONITOR = 7035;

    public static final int TYPE_GET_GAME_VIP_STATE = 7036;

    public static final int TYPE_GET_MARKET_NEWEST_VERSION_CODE = 7037;

    /**
     * This code leaves the 7000 sequence, so code that expects 7001–7037 must handle this value
     * and the next one separately.
     */
    public static final int TYPE_JUMP_HOME = 100087;
    public static final int TYPE_MODIFY_AGE = 100088;


    // 防沉迷-游戏侧本地文件发送任务类型
    public static final int TYPE_WRITE_CHILDREN_MONITOR_TO_FILE = 10000;
    /**
     * Continues the 10000 task range, one step after the entry above.
     */
    public static final int TYPE_CHECK_MONITOR_FILE_TASK = 10001;
    public static final int TYPE_CHANGE_COMBINE_DIALOG_SWITCH_TASK = 10002;


    // 退出游戏任务类型
    public static final int TYPE_EXIT_APP = 10003;

    // 开始登录任务类型
    public static final int TYPE_START_LOGIN = 10004;

}
