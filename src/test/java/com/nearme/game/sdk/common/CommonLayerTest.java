/*
 * Exercises the SDK's common layer under Robolectric: the instrumentation hook that forwards
 * activity resume and pause and counts foreground activities, the proxy instrumentation that reads
 * the key_launch_from_ogc extra and can finish every activity it tracked, process lookups through
 * ActivityManager, the floor of the foreground counter, and byte-array serialization of models.
 * The TestHost rule resets the hook's activity list, launch flag and counter before each test, so
 * lists and counts hold only what the current test did.
 */
package com.nearme.game.sdk.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityThread;
import android.app.Application;
import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.nearme.game.sdk.TestHost;
import com.nearme.game.sdk.common.hook.ForegroundHelper;
import com.nearme.game.sdk.common.hook.HookUtil;
import com.nearme.game.sdk.common.hook.InstrumentationCallbackImpl;
import com.nearme.game.sdk.common.hook.ProxyInstrumentationImp;
import com.nearme.game.sdk.common.model.biz.ReportParam;
import com.nearme.game.sdk.common.util.AppUtil;
import com.nearme.game.sdk.common.util.IOUtil;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CommonLayerTest {

    /**
     * An empty activity that Robolectric builds as the app's own screen.
     */
    public static class GameActivity extends Activity {
    }

    @Rule
    public final TestHost test = new TestHost();

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void hookUtilForwardsResumeAndPauseAndCountsForeground() {
        final List<String> seen = new ArrayList<>();
        // After HookUtil.init, activities Robolectric builds go through the hooked
        // Instrumentation, which calls this callback and moves the foreground counter.
        HookUtil.init(app, new InstrumentationCallbackImpl() {
            @Override
            public void onActivityResume(Activity activity) {
                seen.add("resume");
            }

            @Override
            public void onActivityPause(Activity activity) {
                seen.add("pause");
            }
        });
        // setup runs create, start and resume, so the counter rises and "resume" is recorded.
        ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class).setup();
        assertTrue(ForegroundHelper.isGameForeGround(app));
        // After stop the game no longer counts as foreground; stop adds nothing to seen, so the
        // list holds exactly one resume and one pause.
        game.pause().stop();
        assertFalse(ForegroundHelper.isGameForeGround(app));
        assertEquals(Arrays.asList("resume", "pause"), seen);
    }

    @Test
    public void proxyInstrumentationRecordsOgcLaunchAndFinishesGameActivities() throws Exception {
        ComponentName launcher = new ComponentName(app, GameActivity.class);
        // Registers GameActivity with a MAIN/LAUNCHER filter, so the package manager resolves it
        // as the app's launcher activity, the component both intents below name.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, main);

        // A null callback: only the hook is installed.
        HookUtil.init(app, null);
        // Reads back the Instrumentation the ActivityThread now holds, showing init swapped in
        // ProxyInstrumentationImp.
        Instrumentation hooked = ActivityThread.currentActivityThread().getInstrumentation();
        assertTrue(hooked instanceof ProxyInstrumentationImp);

        Intent fromOgc = new Intent().setComponent(launcher).putExtra("key_launch_from_ogc", true);
        hooked.newActivity(getClass().getClassLoader(), GameActivity.class.getName(), fromOgc);
        assertTrue(ProxyInstrumentationImp.isStartFromOgc());
        // A later launch without the extra sets the flag back to false, so the flag follows the
        // latest launch instead of staying set.
        hooked.newActivity(getClass().getClassLoader(), GameActivity.class.getName(),
                new Intent().setComponent(launcher));
        assertFalse(ProxyInstrumentationImp.isStartFromOgc());

        // Each created activity is appended to mActivities in creation order, as the next
        // assertion checks.
        Activity first = Robolectric.buildActivity(GameActivity.class).setup().get();
        Activity second = Robolectric.buildActivity(GameActivity.class).setup().get();
        assertEquals(Arrays.asList(first, second), ProxyInstrumentationImp.mActivities);
        // Finishes every tracked activity and empties the list.
        ProxyInstrumentationImp.finishGameActivities();
        assertTrue(first.isFinishing());
        assertTrue(second.isFinishing());
        assertTrue(ProxyInstrumentationImp.mActivities.isEmpty());
    }

    @Test
    public void appUtilFindsCurrentAndSdkPluginProcess() {
        // Arguments are process name, pid and a null package list; the game process uses this
        // process's own pid.
        ActivityManager.RunningAppProcessInfo game = new ActivityManager.RunningAppProcessInfo(
                app.getPackageName(), android.os.Process.myPid(), null);
        ActivityManager.RunningAppProcessInfo plugin = new ActivityManager.RunningAppProcessInfo(
                app.getPackageName() + ":gcsdk", 4242, null);
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        // The plugin process comes first in the list, so the lookups below match by name and pid,
        // not by position.
        shadowOf(am).setProcesses(Arrays.asList(plugin, game));
        // The entry whose pid is myPid gives the package name; the entry named with the ":gcsdk"
        // suffix gives pid 4242.
        assertEquals(app.getPackageName(), AppUtil.getCurrentProcessName(app));
        assertEquals(4242, AppUtil.getSdkPluginProcessId(app));

        shadowOf(am).setProcesses(Arrays.asList(game));
        // With no ":gcsdk" process listed, the plugin pid is 0.
        assertEquals(0, AppUtil.getSdkPluginProcessId(app));
    }

    @Test
    public void foregroundCounterNeverGoesBelowZero() {
        // Decrement at a count of 0 leaves it at 0, so one increment is enough to be foreground.
        ForegroundHelper.decrement();
        ForegroundHelper.increment();
        assertTrue(ForegroundHelper.isGameForeGround(app));
        // Two decrements take the count 1 to 0, then stay at 0 instead of -1, so the single
        // increment below makes the game foreground again.
        ForegroundHelper.decrement();
        ForegroundHelper.decrement();
        assertFalse(ForegroundHelper.isGameForeGround(app));
        ForegroundHelper.increment();
        assertTrue(ForegroundHelper.isGameForeGround(app));
    }

    @Test
    public void ioUtilRoundTripsModelAndRejectsUnserializable() {
        // Arguments are category, name, code and description, so the read copy should give
        // "order-1" as mName and 1001 as mCode.
        ReportParam sent = new ReportParam("pay", "order-1", 1001, "amount:600");
        ReportParam read = (ReportParam) IOUtil.ByteArrToObject(IOUtil.ObjectToByte(sent));
        assertEquals("order-1", read.mName);
        assertEquals(1001, read.mCode);
        // A plain Object is not Serializable; ObjectToByte returns null instead of throwing.
        assertNull(IOUtil.ObjectToByte(new Object()));
    }
}
