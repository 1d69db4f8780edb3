package com.nearme.game.sdk.childrenmonitor;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.view.MotionEvent;

import com.nearme.game.sdk.GameCenterSDK;
import com.nearme.game.sdk.common.model.biz.ReportChildrenMonitorParam;
import com.nearme.plugin.framework.LogUtils;

public class DataAcquisitionTool{

    private static final String TAG = "DataAcquisitionTool";
    public static String mSensorMajor = "";
    public static String mSensorAcc = "ACCELEROMETER";
    public static String mSensorGYRO = "GYROSCOPE";
    private SensorManager mSensorManager;
    private int mId = 0;
    private Handler mHandler;
    private SensorEventListener mChildrenToolSensorEventListener;
    private boolean mStop = false;

    public DataAcquisitionTool(Activity activity){
        sensorRegister(activity);

        mHandler = new Handler();
        // After 60 seconds the sensors are unregistered, further touches are ignored, and all
        // three buffers go out in one report. The handler binds to the constructing thread, so
        // that thread needs a Looper.
        mHandler.postDelayed(() -> {
            mSensorManager.unregisterListener(mChildrenToolSensorEventListener);
            mStop = true;
            ReportChildrenMonitorParam build = new ReportChildrenMonitorParam(
                    mSensorMajor, mSensorAcc, mSensorGYRO);

            GameCenterSDK.getInstance().doReportChildrenMonitor(build);
            mSensorMajor = null;
            mSensorAcc = null;
            mSensorGYRO = null;
            mId = 0;
        }, 60000L);
    }

    public void touchMonitor(MotionEvent ev){

        // Once the report has been sent, touch input is no longer recorded.
        if (mStop) {
            return;
        }

        switch (ev.getAction()){
            case MotionEvent.ACTION_DOWN:
                // Each down gets a new id and the matching up reuses it, so one gesture reads as
                // "Down#1...Up#1". Move events carry no id.
                mId++;
                mSensorMajor = mSensorMajor + "Down#" + mId;

                //down
                mSensorAcc = mSensorAcc + "Down#" + mId + ";";
                mSensorGYRO = mSensorGYRO + "Down#" + mId + ";";
                break;
            case MotionEvent.ACTION_UP:
                mSensorMajor = mSensorMajor + "Up#" + mId;

                //up
                mSensorAcc = mSensorAcc + "Up#" + mId + ";";
                mSensorGYRO = mSensorGYRO + "Up#" + mId + ";";
                break;
            case MotionEvent.ACTION_MOVE:
                mSensorMajor = mSensorMajor + "Move";
                break;
        }

        // Every event, whatever its action, appends x, y and touch major, for example
        // "Down#1#120.0#340.0#8.0;".
        mSensorMajor = mSensorMajor + "#" + ev.getX()

                + "#" + ev.getY()
                + "#" + ev.getTouchMajor() + ";";

    }


    private void sensorRegister(Activity activity) {
        mSensorManager = ((SensorManager) activity.getSystemService(Context.SENSOR_SERVICE));

        // Without a sensor service, no listener is registered and only touch data is collected.
        if (mSensorManager != null) {
            mChildrenToolSensorEventListener = new ChildrenToolSensorEventListener();
            Sensor accelerometerSensors = mSensorManager.getDefaultSensor (Sensor.TYPE_ACCELEROMETER);
            Sensor gyroscopeSensors = mSensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);

            //注册加速度传感器监听
            if (accelerometerSensors != null) {
                LogUtils.log(TAG,"注册加速度传感器监听");
                // One listener serves both sensors, and onSensorChanged tells them apart by sensor
                // type.
                mSensorManager.registerListener(mChildrenToolSensorEventListener, accelerometerSensors, SensorManager.SENSOR_DELAY_NORMAL);
            }

            //注册陀螺仪传感器监听
            if (gyroscopeSensors != null) {
                LogUtils.log(TAG,"注册陀螺仪传感器监听");
                mSensorManager.registerListener(mChildrenToolSensorEventListener, gyroscopeSensors, SensorManager.SENSOR_DELAY_NORMAL);
            }

        }
    }

    /**
     * This static nested class writes straight into the static buffers, so every tool instance
     * shares the same data.
     */
    public static class ChildrenToolSensorEventListener implements SensorEventListener {

        public void onSensorChanged(SensorEvent event) {
            if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                mSensorAcc = mSensorAcc + "#" + event.values[0]
                + "#" + event.values[1]
                + "#" + event.values[2] + ";";

            } else {
                mSensorGYRO = mSensorGYRO + "#" + event.values[0]
                        + "#" + event.values[1]
                        + "#" + event.values[2] + ";";
            }
        }

        public void onAccuracyChanged(Sensor sensor, int accuracy) { }

    }

}
