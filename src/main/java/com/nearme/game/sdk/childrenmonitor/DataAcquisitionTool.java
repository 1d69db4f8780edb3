/*
 * Collects touch, accelerometer, gyroscope and frame-rate samples while the game is in the
 * foreground, buffers them as '#'-prefixed JSON records, and hands gzip+Base64 chunks to
 * GameCenterSDK. The two-argument constructor starts the sensors and the frame loop at once, then
 * after 60 s clears the static stop flag and asks the SDK to check the monitor file; on success,
 * three timers sample, flush and watch foreground time. The host feeds events through
 * touchMonitor, and endCacheTouchData tears everything down. Static fields (stop flag, buffers,
 * the shared DataBean, the activity reference) are shared by every instance and by the sensor
 * listener.
 */
package com.nearme.game.sdk.childrenmonitor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.Choreographer;
import android.view.Display;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.Toast;

import com.nearme.game.sdk.GCInternalImpl;
import com.nearme.game.sdk.GameCenterSDK;
import com.nearme.game.sdk.callback.ApiCallback;
import com.nearme.game.sdk.common.model.biz.ReportChildrenMonitorParam;
import com.nearme.game.sdk.common.util.AppUtil;
import com.nearme.plugin.framework.LogUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.zip.GZIPOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 未成年保护工具使用
 */
public class DataAcquisitionTool {
    private static final String TAG = "DataAcquisitionTool";
    /** 持续采集时长 15分钟 */
    public static final long COLLECTION_DURATION_TIME = 15 * 60 * 1000;
    /** 延迟启动采集时间 30秒 */
    public static final long START_COLLECTION_TIME = 30 * 1000;
    /** 允许游戏处于后台的时长 */
    public static final long BACKGROUND_MAX_TIME = 30 * 60 * 1000;

    /** 触屏事件 传感器采集 是否停止 */
    private static boolean mDataCollectStop = true;
    /** 缓存触屏事件 */
    private static StringBuilder mCacheTouchData = new StringBuilder();
    /** 缓存触屏事件 -- 备份 */
    private static StringBuilder mCacheTouchDataCopy = new StringBuilder();
    /** 数据收集 */
    private static DataBean mDataAcquisitionBean = new DataBean();

    /**
     * Cleared by endCacheTouchData after unregisterMonitor, so the null check there lets
     * unregisterMonitor run at most once per instance.
     */
    private GCInternalImpl mGCInternal;
    /** 屏幕当前信息 */
    private DisplayMetrics mDisplayMetrics;
    /**
     * Stays null below API 16, which is why endCacheTouchData checks it before release.
     */
    private FpsCallBack mFpsCallBack;

    /** 缓存用户触屏事件 */
    private MotionEvent mCacheEvent;
    /** 触屏的手指个数 */
    private int mFingerNum = 0;
    /** 定时cache数据 */
    private Timer mCacheTimer;
    /** 定时写入数据 */
    private Timer mWriteToFileTimer;
    /** 每秒检查前后台状态 */
    private Timer mCheckTimer;
    private SensorManager mSensorManager;
    private SensorEventListener mChildrenToolSensorEventListener;

    /**
     * Created with the no-argument Handler constructor, so it posts to the looper of the thread
     * that built this object.
     */
    private Handler mHandler;
    /**
     * The cache timer runs on a Timer thread and posts here so that touch state and the buffer are
     * handled on the main thread.
     */
    private Handler mMainHandler;
    /** 最后记录数据内容 */
    private String mLastRecord;
    /** 最后记录数据时间 */
    private long mLastTimeStamp;
    /** 缓存数据时长 */
    private long mGameCacheDataDuration;
    /** 记录应用置于后台的初始时间 */
    private Date mGameForegroundLastTime;
    /** 数据开始写入的时间 */
    private Date mStartTime;
    /**
     * Static and weak: each two-argument constructor replaces it for all instances, and every
     * reader checks get() for null because the activity can be collected.
     */
    private static WeakReference<Activity> mActivity;

    /**
     * These three static strings are what the one-argument constructor reports after 60 s; they
     * are set to null once that report is sent.
     */
    public static String mSensorMajor = "";
    public static String mSensorAcc = "ACCELEROMETER";
    public static String mSensorGYRO = "GYROSCOPE";
    private int mId = 0;
    private boolean mStop = false;

    /**
     * Sensor-only mode: it registers the listeners but never sets mActivity or changes
     * mDataCollectStop, so the listener fills DataBean only if the stop flag is already false.
     */
    public DataAcquisitionTool(Activity activity){
        sensorRegister(activity);

        mHandler = new Handler();
        // After 60 seconds the sensors are unregistered and the three sensor strings go out in
        // one report. The handler binds to the constructing thread, so
        // that thread needs a Looper.
        mHandler.postDelayed(() -> {
            // Unregistering before the report stops further sensor callbacks for this listener.
            mSensorManager.unregisterListener(mChildrenToolSensorEventListener);
            mStop = true;
            ReportChildrenMonitorParam param = new ReportChildrenMonitorParam(
                    mSensorMajor, mSensorAcc, mSensorGYRO);

            GameCenterSDK.getInstance().doReportChildrenMonitor(param);
            mSensorMajor = null;
            mSensorAcc = null;
            mSensorGYRO = null;
            mId = 0;
        }, 60000L);
    }

    /**
     * mActivity must be set first, because getRealDisplayMetrics, sensorRegister and
     * registerFrameChoreographer all read it.
     */
    public DataAcquisitionTool(Activity activity, GCInternalImpl gcInternal) {
        mActivity = new WeakReference<>(activity);
        // Read once here; setTouchInfo uses these width and height values for every record, so a
        // later rotation does not change them.
        mDisplayMetrics = DataAcquisitionTool.getRealDisplayMetrics();
        sensorRegister();
        // The fps loop starts now, well before the 60 s delay ends, so gamefps is already measured
        // when recording begins.
        registerFrameChoreographer();
        mHandler = new Handler();
        mMainHandler = new Handler(Looper.getMainLooper());
        // Until this runs, mDataCollectStop keeps its previous value, which is true at class load,
        // so sensor values are ignored during the first minute.
        mHandler.postDelayed(() -> {
            mDataCollectStop = false;
            GameCenterSDK.getInstance().checkMonitorFile(new ApiCallback() {
                @Override
                public void onSuccess(String resultMsg) {
                    // The timers exist only after the monitor file check succeeds.
                    startWriteFileTask();
                }

                @Override
                public void onFailure(String resultMsg, int resultCode) {
                    LogUtils.log(TAG, resultMsg);
                    // No collection without the file: the sensors, the frame callback and the
                    // fps loop that the constructor started are released.
                    endCacheTouchData();
                }
            });
        }, 60 * 1000);
        // The delayed task runs on this thread's looper after the constructor returns, so
        // mGCInternal is set before any callback can call endCacheTouchData.
        mGCInternal = gcInternal;
    }

    /**
     * Returns null when the activity has been collected. On API 17+ getRealMetrics reports the
     * full display including system bar areas; older versions, or a missing display, fall back to
     * the resource metrics.
     */
    public static DisplayMetrics getRealDisplayMetrics(){
        if(mActivity.get() == null){
            return null;
        }
        Context context = mActivity.get();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics displayMetrics;
        if (display != null) {
            displayMetrics = new DisplayMetrics();
            if (Build.VERSION.SDK_INT >= 17) {
                display.getRealMetrics(displayMetrics);
            } else {
                displayMetrics = context.getResources().getDisplayMetrics();
            }
        } else {
            displayMetrics = context.getResources().getDisplayMetrics();
        }
        return displayMetrics;
    }

    /**
     * Null or empty input comes back unchanged. Otherwise the string is encoded with the platform
     * default charset, gzipped and Base64-encoded without line breaks.
     */
    public static String compress(String primStr) {
        if (primStr == null || primStr.length() == 0) {
            return primStr;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        GZIPOutputStream gzip = null;
        try {
            gzip = new GZIPOutputStream(out);
            gzip.write(primStr.getBytes());
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (gzip != null) {
                try {
                    // close() writes the gzip trailer, and the finally block runs before
                    // toByteArray, so the returned data is a complete gzip stream unless an
                    // IOException was only printed.
                    gzip.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    /***************************************************** 采集 *****************************************************/
    /**
     * 启动采集任务
     */
    private void startWriteFileTask() {
        LogUtils.log(TAG, "数据采集 ---begin--->>>>");
        mWriteToFileTimer = new Timer();
        // First run after 30 s, then every 30 s. Ticks taken while the game is in the background
        // do nothing.
        mWriteToFileTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (AppUtil.isGameForeground(mActivity.get())) {
                    // mGameCacheDataDuration grows by 1000 per foreground second in the check
                    // timer. After 901 such ticks it is 901000, which exceeds 900000, and the
                    // final write is chosen.
                    if (mGameCacheDataDuration > COLLECTION_DURATION_TIME) {
                        LogUtils.log(TAG, "超过15分钟，终止写入数据");
                        lastTimeWriteData();
                    } else {
                        LogUtils.log(TAG, "一分钟写入数据一次");
                        timeToWriteData();
                    }
                }
            }
        }, START_COLLECTION_TIME, 30 * 1000);
        mCacheTimer = new Timer();
        // 16 ms gives about 60 samples per second. Each tick only posts work to the main thread.
        long periodTime = 16;
        mCacheTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                mMainHandler.post(() -> {
                    if (!AppUtil.isGameForeground(mActivity.get())) {
                        return;
                    }
                    try {
                        // The first foreground tick fixes the start time that every chunk written
                        // by writeToFile carries.
                        if (mStartTime == null) {
                            mStartTime = new Date();
                        }
                        // Only a pending MOVE is taken here, because touchMonitor processes other
                        // actions at once. With no event pending, a record with the current sensor
                        // and fps values is still emitted; setTouchInfo filters repeats.
                        if (mCacheEvent != null && mCacheEvent.getAction() == MotionEvent.ACTION_MOVE) {
                            cacheToTemp();
                        } else if (mCacheEvent == null) {
                            setTouchInfo();
                        }
                    } catch (Throwable e) {
                        // Errors from recording are shown as a short Toast, not rethrown, so the
                        // timer keeps running.
                        if (mActivity.get() != null) {
                            Toast.makeText(mActivity.get(), e.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        }, 0, periodTime);
        mCheckTimer = new Timer();
        // Runs every second from the start and measures both foreground time and background gaps.
        mCheckTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (mActivity.get() != null) {
                    if (!AppUtil.isGameForeground(mActivity.get())) {
                        // Only the first background tick is stored, so the gap is measured from
                        // when the game left the foreground.
                        if (mGameForegroundLastTime == null) {
                            mGameForegroundLastTime = new Date();
                            LogUtils.log(TAG, "应用转到后台，不采集数据");
                        }
                        return;
                    }
                    LogUtils.log(TAG, "GameCacheDataDuration：" + mGameCacheDataDuration);
                    mGameCacheDataDuration += 1000;
                    if (mGameForegroundLastTime != null) {
                        LogUtils.log(TAG, "应用转到前台");
                        // A gap over 1,800,000 ms ends collection without a final write. A shorter
                        // gap is forgotten, and counting resumes.
                        if (System.currentTimeMillis() - mGameForegroundLastTime.getTime() > BACKGROUND_MAX_TIME) {
                            LogUtils.log(TAG, "应用置于后台超过30分钟，取消采集数任务");
                            endCacheTouchData();
                        }
                        mGameForegroundLastTime = null;
                    }
                }
            }
        }, 0, 1000);
    }

    /**
     * The buffer swap is posted to the main thread, where the cache timer's appends also run.
     * Compressing and handing off the old buffer then happen on a new thread so the main thread is
     * not blocked.
     */
    private void timeToWriteData() {
        LogUtils.log(TAG, "timeToWriteData");
        new Handler(Looper.getMainLooper()).post(() -> {
            if (null == mCacheTouchData) {
                return;
            }
            // The full buffer moves to the copy field and a fresh builder takes new records, so
            // the worker reads a builder that receives no further appends.
            mCacheTouchDataCopy = mCacheTouchData;
            mCacheTouchData = new StringBuilder();
            new Thread(() -> {
                writeToFile(compress(mCacheTouchDataCopy.toString()), false);
                mCacheTouchDataCopy = null;
            }).start();
        });
    }

    /**
     * 最后一次写入，并结束采集
     */
    public void lastTimeWriteData() {
        // Public entry for the last chunk: it passes finish=true so the chunk gets an end time,
        // then stops collection.
        LogUtils.log(TAG, "lastTimeWriteData");
        new Handler(Looper.getMainLooper()).post(() -> {
            if (null == mCacheTouchData) {
                return;
            }
            mCacheTouchDataCopy = mCacheTouchData;
            mCacheTouchData = new StringBuilder();
            new Thread(() -> {
                writeToFile(compress(mCacheTouchDataCopy.toString()), true);
                mCacheTouchDataCopy = null;
            }).start();
        });
        // This runs right after the post, so when called from a Timer thread, the timers and
        // sensors may be stopped before the posted flush runs. The flush itself is not cancelled.
        endCacheTouchData();
    }

    /**
     * 写入采集数据
     */
    private void writeToFile(final String content, boolean finish) {
        // Runs on the worker thread. endTime stays null for periodic chunks, so only the final
        // chunk carries an end time.
        LogUtils.log(TAG, "writeToFile");
        if (mStartTime == null) {
            mStartTime = new Date();
        }
        Date endTime = null;
        if (finish) {
            endTime = new Date();
        }
        ReportChildrenMonitorParam reportChildrenMonitorParam = new ReportChildrenMonitorParam(content, mStartTime, endTime);
        GameCenterSDK.getInstance().doWriteChildrenMonitor(reportChildrenMonitorParam);
    }

    /**
     * 结束缓存任务
     */
    private void endCacheTouchData() {
        // mDataCollectStop is static, so setting it stops sensor updates and cacheToTemp for every
        // instance, not just this one.
        LogUtils.log(TAG, "数据采集 ---end---<<<<<<<<");
        mDataCollectStop = true;
        // Called on every path that ends collection, including the failed file check, so the
        // sensors started in the constructor are released there too.
        mSensorManager.unregisterListener(mChildrenToolSensorEventListener);
        if (mCacheTimer != null) {
            mCacheTimer.cancel();
        }
        if (mFpsCallBack != null) {
            mFpsCallBack.release();
        }
        if (mGCInternal != null) {
            mGCInternal.unregisterMonitor();
            mGCInternal = null;
        }
        if (mWriteToFileTimer != null) {
            mWriteToFileTimer.cancel();
            mWriteToFileTimer = null;
        }
        if (mCheckTimer != null) {
            mCheckTimer.cancel();
            mCheckTimer = null;
        }
    }

    /**
     * 缓存触摸信息
     */
    private void cacheToTemp() {
        // Events that arrive before the 60 s delay ends, or after collection stops, are dropped
        // here but still cleared at the end of the method.
        if (mDataCollectStop)
            return;
        if (mCacheEvent == null)
            return;
        // This works on a local copy of mCacheEvent. The field is cleared at the end so that the
        // same event is never recorded twice.
        MotionEvent event = mCacheEvent;
        //除基本动作外，其余取值为带指针索引的组合动作值
        switch (event.getActionMasked()) {
            // A new finger is inserted at its pointer index in each of the five parallel lists,
            // with action type 0, and one record is written with it included.
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
            case 261:
            case 517:
            case 773:
            case 1029:
            case 1285:
            case 1541:
            case 1797:
            case 2053:
            case 2309:
            case 4101:
            case 4357: {
                mFingerNum++;
                int index = event.getActionIndex();
                int id = event.getPointerId(index);
                // add(index, …) shifts later entries, keeping list positions in step with pointer
                // indices. A first finger at index 0 and a second at index 1 give lists of length
                // 2. An index past the list size throws, and the caller's Throwable handler
                // catches it.
                mDataAcquisitionBean.size.add(index, String.format("%.7f", event.getSize(index)));
                mDataAcquisitionBean.finger_num.add(index, id);
                //action_type：按下0，移动1，抬起2
                mDataAcquisitionBean.action_type.add(index, 0);
                mDataAcquisitionBean.tapX.add(index, String.format("%.7f", event.getX(index)));
                mDataAcquisitionBean.tapY.add(index, String.format("%.7f", event.getY(index)));
                setTouchInfo();
                break;
            }
            // The lifting finger is first marked with action type 2 and recorded, then its entries
            // are removed, so it appears in exactly one record as lifted.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_OUTSIDE:
            case MotionEvent.ACTION_POINTER_UP:
            case 262:
            case 518:
            case 774:
            case 1030:
            case 1286:
            case 1542:
            case 1798:
            case 2054:
            case 2310:
            case 4102:
            case 4358:
                //多指触控
                if (mDataAcquisitionBean.tapY.size() > 0) {
                    int index = event.getActionIndex();
                    event.getPointerId(index);
                    mDataAcquisitionBean.action_type.set(index, 2);
                    setTouchInfo();
                    mDataAcquisitionBean.size.remove(index);
                    mDataAcquisitionBean.finger_num.remove(index);
                    mDataAcquisitionBean.action_type.remove(index);
                    mDataAcquisitionBean.tapX.remove(index);
                    mDataAcquisitionBean.tapY.remove(index);
                    // The count goes down only while some finger is tracked (the lists are not
                    // empty).
                    mFingerNum--;
                }
                // A cancelled gesture ends every finger, not only the one at the action index.
                if (MotionEvent.ACTION_CANCEL == event.getActionMasked()) {
                    mDataAcquisitionBean.size.clear();
                    mDataAcquisitionBean.finger_num.clear();
                    mDataAcquisitionBean.action_type.clear();
                    mDataAcquisitionBean.tapX.clear();
                    mDataAcquisitionBean.tapY.clear();
                    mFingerNum = 0;
                }
                break;
            // Each tracked finger is matched to its index in the current event. That index is the
            // count of tracked pointer ids smaller than the finger's own id. With tracked ids [3,
            // 1], id 3 maps to index 1 and id 1 maps to index 0.
            case MotionEvent.ACTION_MOVE:
                //多指触控 move事件
                for (int i = 0; i < mFingerNum; i++) {
                    try {
                        int realIndex = 0;
                        //上次的id
                        int id = mDataAcquisitionBean.finger_num.get(i);
                        //当前事件realIndex
                        for (int j = 0; j < mFingerNum; j++) {
                            int storedId = mDataAcquisitionBean.finger_num.get(j);
                            if (id > storedId) {
                                realIndex++;
                            }
                        }
                        mDataAcquisitionBean.size.set(i, String.format("%.7f", event.getSize(realIndex)));
                        mDataAcquisitionBean.action_type.set(i, 1);
                        mDataAcquisitionBean.tapX.set(i, String.format("%.7f", event.getX(realIndex)));
                        mDataAcquisitionBean.tapY.set(i, String.format("%.7f", event.getY(realIndex)));
                    } catch (Throwable e) {
                        if (mActivity.get() != null) {
                            Toast.makeText(mActivity.get(), e.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    }
                }
                // One record is written per MOVE, after all fingers have been updated.
                setTouchInfo();
                break;
            default:
                break;
        }
        // Clearing lets the cache timer tell a pending event from one already handled.
        mCacheEvent = null;
    }


    /***************************************************** start *****************************************************/
    /**
     * 设置用户touch事件
     */
    private void setTouchInfo() {
        // With a width of 1080 and a height of 2400, resolution becomes "[1080,2400]" and
        // orientation becomes "1", because the width is not greater than the height.
        mDataAcquisitionBean.timeStamp = System.currentTimeMillis();
        int screenWidth = mDisplayMetrics.widthPixels;
        int screenHeight = mDisplayMetrics.heightPixels;
        mDataAcquisitionBean.screenResolution = "[" + screenWidth + "," + screenHeight + "]";
        mDataAcquisitionBean.screenOrientation = (screenWidth > screenHeight) ? "0" : "1";

        //拼接
        String record = mDataAcquisitionBean.getTouchString();

        //如果当前的记录跟上一次的一样就忽略掉
        if (record.equals(mLastRecord)) {
            return;
        }

        //记住当前字符串
        mLastRecord = record;
        // A record with no touch point (empty lists, or a first Y that is "0" or empty) is dropped
        // if it shares its timestamp with the last kept record. mLastRecord has already been
        // updated at this point.
        if (!(mDataAcquisitionBean.tapY != null && mDataAcquisitionBean.tapY.size() != 0 && !"0".equals(mDataAcquisitionBean.tapY.get(0)) && !TextUtils.isEmpty(mDataAcquisitionBean.tapY.get(0))) && mLastTimeStamp == mDataAcquisitionBean.timeStamp) {
            return;
        }
        mLastTimeStamp = mDataAcquisitionBean.timeStamp;
        // Records are joined with a leading '#', so the buffer reads "#{…}#{…}" and each chunk
        // splits on '#'.
        record = "#" + mLastRecord;
        if (mCacheTouchData != null) {
            mCacheTouchData.append(record);
        }
        if (mDataCollectStop) {
            return;
        }
    }

    /**
     * 注册帧率
     */
    private void registerFrameChoreographer() {
        // Without an activity, neither the refresh rate nor the fps loop is set up.
        if (mActivity.get() == null) {
            return;
        }
        Activity activity = mActivity.get();
        if (activity != null) {
            // The refresh rate is truncated to an int, so 60.0 is stored as 60, although the field
            // is a float.
            mDataAcquisitionBean.screenRefreshRate = (int) activity.getWindowManager().getDefaultDisplay().getRefreshRate();
        }
        //register fpscallback
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            //added in API 16
            mFpsCallBack = new FpsCallBack();
            // doFrame reposts itself on every frame, and startCheckFps turns the frame count into
            // fps once a second. release() stops both loops.
            Choreographer.getInstance().postFrameCallback(mFpsCallBack);
            mFpsCallBack.startCheckFps();
        }
    }

    /**
     * 采集用户touch信息
     *
     * @param motionEvent MotionEvent
     */
    public void touchMonitor(MotionEvent motionEvent) {
        //游戏不在前台时不进行采集
        if (!AppUtil.isGameForeground(mActivity.get())) {
            LogUtils.log(TAG, "touchMonitor GameBackground");
            return;
        }
        // A copy is kept so it stays usable after the caller's event is recycled. Between cache
        // ticks, a newer MOVE replaces an unprocessed one, so at most one move per 16 ms tick is
        // recorded.
        mCacheEvent = MotionEvent.obtain(motionEvent);
        // getAction() includes the pointer index, so pointer-down and pointer-up values also
        // differ from ACTION_MOVE and are processed here.
        if (motionEvent.getAction() != MotionEvent.ACTION_MOVE) {
            try {
                cacheToTemp();
            } catch (Throwable e) {
                if (mActivity.get() != null) {
                    Toast.makeText(mActivity.get(), e.getMessage(),
                            Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    @SuppressLint("NewApi")
    private class FpsCallBack implements Choreographer.FrameCallback {
        private boolean isCheckFpsFinish;
        private long mFrameTimeNanos;
        private long mFpsCount;
        private long mLastFrameTimeNanos;

        @Override
        public void doFrame(long frameTimeNanos) {
            // The frame that arrives after release is still counted, but it is not reposted, so
            // the loop ends there.
            mFpsCount++;
            mFrameTimeNanos = frameTimeNanos;
            if (isCheckFpsFinish) {
                return;
            }
            Choreographer.getInstance().postFrameCallback(this);
        }

        /**
         * fps = ceil(frames / elapsed seconds). For example, 59 frames over 0.98 s gives
         * ceil(60.2) = 61. The frame count is then reset, and the last frame time becomes the next
         * baseline.
         */
        private void calculateFps() {
            // A zero baseline only records the current frame time, and no rate is computed on that
            // call.
            if (mLastFrameTimeNanos == 0) {
                mLastFrameTimeNanos = mFrameTimeNanos;
                return;
            }
            final float elapsedSeconds = (mFrameTimeNanos - mLastFrameTimeNanos) / 1000000000.0f;
            //数据获取异常
            if (mFpsCount <= 0 && elapsedSeconds <= 0) {
                return;
            }
            int fpsResult = (int) Math.ceil(mFpsCount / elapsedSeconds);
            mDataAcquisitionBean.gamefps = fpsResult;
            mLastFrameTimeNanos = mFrameTimeNanos;
            mFpsCount = 0;

        }

        /**
         * 检查每一帧的fps
         */
        public void startCheckFps() {
            isCheckFpsFinish = false;
            // System.nanoTime() uses the same time base as Choreographer frame times, so the first
            // one-second interval can be measured against it.
            mLastFrameTimeNanos = System.nanoTime();
            // The no-argument Handler binds to the calling thread's looper. It re-sends message 1
            // every 1000 ms until release sets the flag.
            Handler loopHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    if (isCheckFpsFinish) {
                        return;
                    }
                    calculateFps();
                    sendEmptyMessageDelayed(1, 1000);
                }
            };
            loopHandler.sendEmptyMessageDelayed(1, 1000);
        }

        public void release() {
            // Both the frame loop and the one-second loop check this flag on their next run and
            // then stop.
            isCheckFpsFinish = true;
        }
    }
    /***************************************************** end *****************************************************/

    /***************************************************** 传感器 *****************************************************/
    private void sensorRegister() {
        // With no activity this returns before mSensorManager is set.
        if (mActivity.get() == null) {
            return;
        }
        Activity activity = mActivity.get();
        mSensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        if (mSensorManager != null) {
            // One listener serves both sensors at SENSOR_DELAY_NORMAL. A sensor the device lacks
            // is skipped, and the other one is still registered.
            mChildrenToolSensorEventListener = new ChildrenToolSensorEventListener();
            Sensor accelerometerSensors = mSensorManager.getDefaultSensor(
                    Sensor.TYPE_ACCELEROMETER); // 加速度传感器
            Sensor gyroscopeSensors = mSensorManager.getDefaultSensor(
                    Sensor.TYPE_GYROSCOPE); // 陀螺仪传感器

            if (accelerometerSensors != null) {
                LogUtils.log(TAG, "注册加速度传感器监听");
                mSensorManager.registerListener(mChildrenToolSensorEventListener, accelerometerSensors, SensorManager.SENSOR_DELAY_NORMAL);
            }
            if (gyroscopeSensors != null) {
                LogUtils.log(TAG, "注册陀螺仪传感器监听");
                mSensorManager.registerListener(mChildrenToolSensorEventListener, gyroscopeSensors, SensorManager.SENSOR_DELAY_NORMAL);
            }
        }
    }

    /**
     * Same registration as the no-argument version, but it takes the activity directly, because
     * the one-argument constructor never sets mActivity.
     */
    private void sensorRegister(Activity activity) {
        mSensorManager = ((SensorManager) activity.getSystemService(Context.SENSOR_SERVICE));

        if (mSensorManager != null) {
            mChildrenToolSensorEventListener = new ChildrenToolSensorEventListener();
            Sensor accelerometerSensors = mSensorManager.getDefaultSensor (Sensor.TYPE_ACCELEROMETER);
            Sensor gyroscopeSensors = mSensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);

            //注册加速度传感器监听
            if (accelerometerSensors != null) {
                LogUtils.log(TAG,"注册加速度传感器监听");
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
     * Static, so it writes into the static DataBean. Only the latest reading is kept, and it is
     * read whenever a record is built.
     */
    public static class ChildrenToolSensorEventListener implements SensorEventListener {
        @Override
        public void onSensorChanged(SensorEvent event) {
            // Any type other than the accelerometer goes to the gyroscope branch; only these two
            // types are registered by this class.
            if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) { // 加速度传感器信息
                //会调用onSensorChanged方法，可以从event中通过values数组获取
                //数组长度为3：
                //values[0]:X轴方向的重力加速度，向右为正；
                //values[2]:Z轴方向的重力加速度，向上为正；
                //values[1]:Y轴方向的重力加速度，向前为正；
                //单位(m/(s^2))
                if (!mDataCollectStop) {
                    mDataAcquisitionBean.acceX = String.format("%.7f", event.values[0]);
                    mDataAcquisitionBean.acceY = String.format("%.7f", event.values[1]);
                    mDataAcquisitionBean.acceZ = String.format("%.7f", event.values[2]);
                }
            } else { // 陀螺仪传感器信息
                //会调用onSensorChanged方法，可以从event中通过values数组获取
                //数组长度为3：gyroX，gyroY，gyroZ沿设备坐标水平轴（X轴）、垂直轴（Y轴）、法线轴（Z轴）的角速度
                //若设备放置在Y正方向是正东，Z正方向正北(指南针)，Y同重力相反，则角速度的规定：
                //围绕西向轴的逆时针旋转(俯仰)(俯视)
                //围绕北向轴的逆时针旋转(横滚)(右倾)
                //围绕上向轴的逆时针旋转(偏航)(左视)
                //逆时针为正
                if (!mDataCollectStop) {
                    mDataAcquisitionBean.gyroX = String.format("%.8f", event.values[0]);
                    mDataAcquisitionBean.gyroY = String.format("%.8f", event.values[1]);
                    mDataAcquisitionBean.gyroZ = String.format("%.8f", event.values[2]);
                }
            }
        }

        /**
         * Accuracy changes are ignored.
         */
        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    }

    /***************************************************** JavaBean *****************************************************/
    public static class DataBean {
        List<String> size = new ArrayList<String>();
        List<String> tapX = new ArrayList<String>();
        List<String> tapY = new ArrayList<String>();
        List<Integer> action_type = new ArrayList<Integer>();
        List<Integer> finger_num = new ArrayList<Integer>();
        String gyroX, gyroY, gyroZ;
        String acceX, acceY, acceZ;
        long timeStamp;
        String screenOrientation;   //横竖屏状态，横屏:0   竖屏："1"
        String screenResolution;    //设备屏幕分辩率
        /**
         * Stored as a float, although registerFrameChoreographer assigns an int value.
         */
        float screenRefreshRate;             //屏幕刷新率
        int gamefps;

        /**
         * List fields are written as preformatted strings, not as JSON arrays, so two fingers give
         * "tapX":"[x1,x2]". Empty lists become "[0]". Sensor fields not yet read are written as
         * the string "null" by String.valueOf.
         */
        public String getTouchString() {

//            timeStamp\size\tapX\tapY\action_type\finger_num\acceX\acceY\acceZ\gyroX\gyroY\gyroZ\gamefps\screenOrientation\screenResolution\screenRefreshRate
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("timeStamp", timeStamp);
                String sizeString = "[";
                String tapXString = "[";
                String tapYString = "[";
                String actionTypeString = "[";
                String fingerString = "[";
                if (tapY != null && tapY.size() > 0) {
                    String divider = ",";
                    for (int i = 0; i < tapY.size(); i++) {
                        // The last element gets "]" in place of ",", so tapY ["1","2"] becomes
                        // "[1,2]".
                        if (i == tapY.size() - 1) {
                            divider = "]";
                        }
                        // If another list is shorter than tapY, get(i) throws; a Toast is shown,
                        // and the remaining indices are still tried.
                        try {
                            sizeString = sizeString + size.get(i) + divider;
                            tapXString = tapXString + tapX.get(i) + divider;
                            tapYString = tapYString + tapY.get(i) + divider;
                            actionTypeString = actionTypeString + action_type.get(i) + divider;
                            fingerString = fingerString + finger_num.get(i) + divider;
                        } catch (Throwable e) {
                            if (mActivity.get() != null) {
                                Toast.makeText(mActivity.get(), e.getMessage(), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                } else {
                    sizeString = "[" + 0 + "]";
                    tapXString = "[" + 0 + "]";
                    tapYString = "[" + 0 + "]";
                    actionTypeString = "[" + 0 + "]";
                    fingerString = "[" + 0 + "]";
                }
                jsonObject.put("size", sizeString);
                jsonObject.put("tapX", tapXString);
                jsonObject.put("tapY", tapYString);
                jsonObject.put("action_type", actionTypeString);
                jsonObject.put("finger_num", fingerString);

                jsonObject.put("acceX", String.valueOf(acceX));
                jsonObject.put("acceY", String.valueOf(acceY));
                jsonObject.put("acceZ", String.valueOf(acceZ));

                jsonObject.put("gyroX", String.valueOf(gyroX));
                jsonObject.put("gyroY", String.valueOf(gyroY));
                jsonObject.put("gyroZ", String.valueOf(gyroZ));

                jsonObject.put("gamefps", gamefps);

                jsonObject.put("screenOrientation", screenOrientation);
                jsonObject.put("screenResolution", screenResolution);
                jsonObject.put("screenRefreshRate", screenRefreshRate);

            } catch (JSONException e) {
            }
            // A JSONException is swallowed, so the result holds the fields put before the failure.
            return jsonObject.toString();
        }
    }

}
