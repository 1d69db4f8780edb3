package com.nearme.game.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.SystemClock;
import android.util.Base64;
import android.view.MotionEvent;

import com.nearme.game.sdk.childrenmonitor.DataAcquisitionTool;
import com.nearme.game.sdk.common.model.biz.ReportChildrenMonitorParam;
import com.nearme.game.sdk.common.serice.OutPutFileService;
import com.nearme.game.service.ui.service.ApiPluginService;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipInputStream;

@RunWith(RobolectricTestRunner.class)
public class ChildrenMonitorTest {

    @Rule
    public final TestHost test = new TestHost();

    /** The game's activity, which the monitor only holds weakly. */
    private Activity game;

    /**
     * The folder the monitor writes to; it is emptied after each test so files from one test are
     * not counted by the next.
     */
    private final File folder = new File("/storage/emulated/0/Android/data/com.nearme.game.sdk/files/ChildrenDataAcquisition");

    /**
     * Deletes files one level deep only; the folder itself is removed only if that left it empty.
     */
    @After
    public void removeMonitorFolder() {
        File[] files = folder.listFiles();
        if (null != files) {
            for (File file : files) {
                file.delete();
            }
        }
        folder.delete();
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int len;
        // All bytes are collected before decoding, so a multi-byte UTF-8 character split across
        // two reads stays intact.
        while ((len = in.read(buffer)) > 0) {
            out.write(buffer, 0, len);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static String decompress(String compressed) throws IOException {
        // Undoes the stored format: Base64 without line breaks, around gzip, around UTF-8 text.
        return read(new GZIPInputStream(new ByteArrayInputStream(Base64.decode(compressed, Base64.NO_WRAP))));
    }

    /** A touch event with one pointer per x, y pair, the pointer ids counting from 0. */
    private static MotionEvent touch(int action, float... xy) {
        // One pointer per pair; an odd trailing value is dropped by the integer division, e.g.
        // three values give one pointer.
        MotionEvent.PointerProperties[] pointers = new MotionEvent.PointerProperties[xy.length / 2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xy.length / 2];
        for (int i = 0; i < pointers.length; i++) {
            pointers[i] = new MotionEvent.PointerProperties();
            pointers[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // Precision 1, and zero for meta state, buttons, device, edge flags, source and flags.
        return MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, pointers.length,
                pointers, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    private static String records() {
        try {
            // The live touch buffer, read through its string form.
            return TestHost.get(DataAcquisitionTool.class, "mCacheTouchData").toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Starts the monitor on a game activity and lets the start delay pass, so its write task runs. */
    private DataAcquisitionTool startMonitor(GameCenterSDK sdk) throws Exception {
        // Both sensors exist before the monitor starts, so it has something to listen to.
        SensorManager sensors = (SensorManager) test.host.app.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE));
        game = Robolectric.buildActivity(Activity.class).setup().get();
        sdk.startChildrenMonitor(game);
        // This touch at (11, 22) comes before collection starts; the tests check it is never
        // recorded.
        sdk.touchMonitor(touch(MotionEvent.ACTION_DOWN, 11, 22));
        Object impl = TestHost.get(GameCenterSDK.class, "mGCInternal");
        DataAcquisitionTool tool = (DataAcquisitionTool) TestHost.field(impl, "mDataAcquisitionTool").get(impl);
        // Sixty seconds pass the start delay; request 10001 is taken as the sign that the write
        // task ran.
        test.host.advance(Duration.ofSeconds(60));
        test.host.await(() -> ApiPluginService.REQUESTS.contains("10001:null"));
        return tool;
    }

    private static boolean registered() {
        try {
            Object impl = TestHost.get(GameCenterSDK.class, "mGCInternal");
            return null != TestHost.field(impl, "mDataAcquisitionTool").get(impl);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void monitorChecksTheFileThenWritesCollectedDataUntilTheCollectionTime() throws Exception {
        GameCenterSDK sdk = test.init(false, "key");
        DataAcquisitionTool tool = startMonitor(sdk);
        SensorManager sensors = (SensorManager) test.host.app.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER))
                .setValues(new float[] {1.5f, 2.5f, 9.75f}).build());
        sdk.touchMonitor(touch(MotionEvent.ACTION_DOWN, 33, 44));
        sdk.touchMonitor(touch(MotionEvent.ACTION_UP, 33, 44));
        // The collection time is counted in foreground seconds; this one has used it up.
        TestHost.field(tool, "mGameCacheDataDuration").set(tool, DataAcquisitionTool.COLLECTION_DURATION_TIME + 1);

        // Allows up to 40 s for the write task to produce the file.
        test.host.await(() -> null != folder.listFiles() && folder.listFiles().length > 0, Duration.ofSeconds(40));
        File[] written = folder.listFiles();
        assertEquals(1, written.length);
        // The file holds trimmed Base64 text of the gzip data.
        String records = decompress(new String(Files.readAllBytes(written[0].toPath()), StandardCharsets.UTF_8).trim());
        // Values are written with seven decimals, tap coordinates inside brackets.
        assertTrue(records.contains("\"tapX\":\"[33.0000000]\""));
        assertTrue(records.contains("\"acceZ\":\"9.7500000\""));
        assertFalse(records.contains("11.0000000"));
        // Reaching the collection time unregisters the monitor, and its last request is a 10000
        // that carries an end time.
        assertFalse(registered());
        String write = ApiPluginService.REQUESTS.get(ApiPluginService.REQUESTS.size() - 1);
        assertTrue(write.startsWith("10000:") && !write.endsWith("mEndTime:null"));
    }

    @Test
    public void touchRecordsFollowTheFingersOnTheScreen() throws Exception {
        GameCenterSDK sdk = test.init(false, "key");
        DataAcquisitionTool tool = startMonitor(sdk);
        // The finger that was down before collection started is lifted; a new one moves.
        sdk.touchMonitor(touch(MotionEvent.ACTION_UP, 11, 22));
        sdk.touchMonitor(touch(MotionEvent.ACTION_DOWN, 33, 44));
        sdk.touchMonitor(touch(MotionEvent.ACTION_MOVE, 55, 66));
        // The move updates the new finger's record to (55, 66).
        assertTrue(test.host.await(() -> records().contains("\"tapX\":\"[55.0000000]\"")));
        // A second finger comes, the system cancels the gesture, then one finger touches.
        sdk.touchMonitor(touch(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT,
                55, 66, 99, 98));
        // The second finger went down at pointer index 1, shifted into the action's index bits;
        // the cancel ends both fingers.
        sdk.touchMonitor(touch(MotionEvent.ACTION_CANCEL, 55, 66, 99, 98));
        sdk.touchMonitor(touch(MotionEvent.ACTION_DOWN, 77, 88));
        // Only the text after the last '#' is checked, so the finger that goes down after the
        // cancel starts a record of its own.
        assertTrue(records().substring(records().lastIndexOf('#')).contains("\"tapX\":\"[77.0000000]\""));
        // Uploading a swapped-out buffer keeps what was touched since the swap.
        Method write = DataAcquisitionTool.class.getDeclaredMethod("writeToFile", String.class, boolean.class);
        write.setAccessible(true);
        String live = records();
        // A compressed buffer passed with false must leave the live buffer exactly as it was.
        write.invoke(tool, DataAcquisitionTool.compress("#swapped"), false);
        assertEquals(live, records());
    }

    @Test
    public void failedFileCheckReleasesTheMonitor() throws Exception {
        // A file where the monitor folder belongs: the service cannot make the folder.
        assertTrue(folder.getParentFile().mkdirs() || folder.getParentFile().isDirectory());
        assertTrue(folder.createNewFile());
        GameCenterSDK sdk = test.init(false, "key");
        DataAcquisitionTool tool = startMonitor(sdk);
        // The failed folder check unregisters the monitor and removes its sensor listener.
        test.host.await(() -> !registered());
        assertFalse(registered());
        SensorManager sensors = (SensorManager) test.host.app.getSystemService(Context.SENSOR_SERVICE);
        assertFalse(shadowOf(sensors).hasListener((SensorEventListener) TestHost.field(tool,
                "mChildrenToolSensorEventListener").get(tool)));
    }

    @Test
    public void backgroundTimeEndsCollectionOnlyPastThirtyMinutes() throws Exception {
        GameCenterSDK sdk = test.init(false, "key");
        DataAcquisitionTool tool = startMonitor(sdk);
        // One minute in the background is short enough: the monitor clears the timestamp and stays
        // registered.
        TestHost.field(tool, "mGameForegroundLastTime").set(tool, new Date(System.currentTimeMillis() - 60 * 1000));
        test.host.await(() -> {
            try {
                return null == TestHost.field(tool, "mGameForegroundLastTime").get(tool);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        assertTrue(registered());

        // Just past BACKGROUND_MAX_TIME in the background, the monitor is released.
        TestHost.field(tool, "mGameForegroundLastTime").set(tool,
                new Date(System.currentTimeMillis() - DataAcquisitionTool.BACKGROUND_MAX_TIME - 1000));
        test.host.await(() -> !registered());
        assertFalse(registered());
    }

    @Test
    public void compressLeavesEmptyInputAndRoundTrips() throws Exception {
        // null stays null and "" stays ""; only non-empty text is compressed.
        assertNull(DataAcquisitionTool.compress(null));
        assertEquals("", DataAcquisitionTool.compress(""));
        assertEquals("#{\"tapX\":\"[1]\"}", decompress(DataAcquisitionTool.compress("#{\"tapX\":\"[1]\"}")));
    }

    @Test
    public void reportChildrenMonitorAndModifyAgeReachTheService() {
        GameCenterSDK sdk = test.init(false, "key");
        // The three parts reach the service joined by '/' as request 7035.
        sdk.doReportChildrenMonitor(new ReportChildrenMonitorParam("Down#1#1.0#2.0#3.0;", "ACC;", "GYRO;"));
        sdk.modifyAge(12);
        // Three requests: 7001 from init, plus the two made here.
        test.host.await(() -> ApiPluginService.REQUESTS.size() == 3);
        assertTrue(ApiPluginService.REQUESTS.contains("100088:12"));
        assertTrue(ApiPluginService.REQUESTS.stream().anyMatch(r -> r.startsWith("7035:Down#1#1.0#2.0#3.0;/ACC;/GYRO;/")));
        assertEquals(12, ApiPluginService.sAge);
    }

    @Test
    public void outPutFileServiceSendsEachTxtZippedThenDeletesTheZips() throws Exception {
        // "c.log" is not a .txt file, so it must be neither sent nor zipped.
        assertTrue(folder.mkdirs() || folder.isDirectory());
        for (String name : new String[] {"a.txt", "b.txt", "c.log"}) {
            try (FileWriter writer = new FileWriter(new File(folder, name))) {
                writer.write("data of " + name);
            }
        }
        final List<String> replies = new ArrayList<>();
        Messenger client = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Each reply holds a zip in FILE_BYTE_ARR, with FILE_NAME naming that zip; its
                // first entry holds the text file's content.
                try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(msg.getData().getByteArray("FILE_BYTE_ARR")))) {
                    assertNotNull(zip.getNextEntry());
                    replies.add(msg.what + " " + new File(msg.getData().getString("FILE_NAME")).getName() + " " + read(zip));
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
            }
        });
        Intent intent = new Intent(test.host.app, OutPutFileService.class);
        Messenger service = new Messenger(Robolectric.buildService(OutPutFileService.class, intent).create().get().onBind(intent));
        // A message with what 1 asks for the files; each file comes back with what 2.
        Message request = Message.obtain(null, 1);
        request.replyTo = client;
        service.send(request);
        // Waits for both replies and for the last zip to be deleted.
        test.host.await(() -> replies.size() == 2 && !new File(folder, "b.zip").exists());
        // Replies may arrive in either order, so they are sorted before comparing.
        replies.sort(null);
        assertEquals("2 a.zip data of a.txt", replies.get(0));
        assertEquals("2 b.zip data of b.txt", replies.get(1));
        // The two .txt files and c.log remain; both zips were deleted.
        assertEquals(3, folder.listFiles().length);
    }
}
