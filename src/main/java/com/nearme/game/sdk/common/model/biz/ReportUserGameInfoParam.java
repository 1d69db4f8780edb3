package com.nearme.game.sdk.common.model.biz;

import java.io.Serializable;

/**
 * 游戏上报的玩家角色信息
 */
public class ReportUserGameInfoParam implements Serializable {

    public String mRoleId;

    public String mRoleName;

    public int mRoleLevel;

    public String mRealmId;

    /**
     * Values are stored as given, with no null or range check.
     */
    public ReportUserGameInfoParam(String roleId, String roleName, int roleLevel, String realmId) {
        mRoleId = roleId;
        mRoleName = roleName;
        mRoleLevel = roleLevel;
        mRealmId = realmId;
    }
}
