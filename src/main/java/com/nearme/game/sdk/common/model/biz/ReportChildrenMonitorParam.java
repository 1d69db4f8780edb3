/*
 * Holds one sensor report as public serializable fields. Each constructor fills one group, either
 * the three per-sensor strings or the combined info string with its two times, and leaves the
 * other group null.
 */
package com.nearme.game.sdk.common.model.biz;

import java.io.Serializable;
import java.util.Date;

/**
 * 上报参数
 */
public class ReportChildrenMonitorParam implements Serializable {

    public String mSensorInfo;

    // 陀螺仪
    public String mSensorGYRO;

    // 加速仪
    public String mSensorAcc;

    public String mSensorMajor;

    public Date mStartTime;

    // 结束数据时间有空的
    public Date mEndTime;

    public ReportChildrenMonitorParam(String mSensorMajor, String mSensorAcc, String mSensorGYRO) {
        this.mSensorMajor = mSensorMajor;
        this.mSensorAcc = mSensorAcc;
        this.mSensorGYRO = mSensorGYRO;
    }

    public ReportChildrenMonitorParam(String sensorInfo, Date startTime, Date endTime) {
        mSensorInfo = sensorInfo;
        mStartTime = startTime;
        mEndTime = endTime;
    }

    @Override
    public String toString() {
        // Prints only the combined info and the two times, writing "null" for a missing time, so
        // the three per-sensor strings never appear in the output.
        return "mSensorInfo:" + mSensorInfo + ";mStartTime:" + (mStartTime == null ? "null" : mStartTime.toString()) + ";mEndTime:" + (mEndTime == null ? "null" : mEndTime.toString());
    }
}
