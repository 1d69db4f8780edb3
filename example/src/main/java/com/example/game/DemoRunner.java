package com.example.game;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;

import com.nearme.game.sdk.common.serice.OutPutFileService;
import com.nearme.game.service.ui.service.ApiPluginService;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;

/**
 * Starts the example game under Robolectric and runs each job of its activity, printing each
 * result. The game service it talks to is the stand-in in stubs/.
 */
@RunWith(RobolectricTestRunner.class)
public class DemoRunner {

    /**
     * Runs the test without a JUnit runner. The exit status is 0 only when every test passed.
     */
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(DemoRunner.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    private Host host;
    private DemoActivity game;

    private void job(String name, Runnable calls, int results) {
        System.out.println("== " + name);
        // Counted before the calls run, so only this job's lines count. The await result is not
        // checked, so a missing line just ends the wait after five seconds.
        final int expected = game.results.size() + results;
        calls.run();
        host.await(() -> game.results.size() >= expected);
    }

    /** The children monitor: the start delay, the file check, touches, the write task, the export. */
    private void childrenMonitor() {
        System.out.println("== children monitor");
        game.childrenMonitor();
        // A minute on the looper clock lets the monitor pass its start delay and send the file
        // check, 10001.
        host.advance(Duration.ofSeconds(60));
        host.await(() -> ApiPluginService.REQUESTS.contains("10001:null"));
        long now = SystemClock.uptimeMillis();
        // A down and, 80 ms later, an up at the same point. Both pass through the activity so
        // touchMonitor sees them.
        game.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 120, 340, 0));
        game.dispatchTouchEvent(MotionEvent.obtain(now, now + 80, MotionEvent.ACTION_UP, 120, 340, 0));
        game.reportChildrenMonitor();
        System.out.println("the monitor's write task runs 30 s after the file check...");
        // 40 s of real time, above the 30 s the write task runs after the file check.
        host.await(() -> ApiPluginService.REQUESTS.stream().anyMatch(r -> r.startsWith("10000:")), Duration.ofSeconds(40));
        File folder = ApiPluginService.monitorFolder();
        System.out.println("written: " + Arrays.toString(folder.list()));

        // The handler is on the main looper, so the reply is delivered while host.await idles it.
        Messenger exporter = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                System.out.println("OutPutFileService sent " + msg.getData().getString("FILE_NAME") + ", "
                        + msg.getData().getByteArray("FILE_BYTE_ARR").length + " bytes");
                exported++;
            }
        });
        Intent intent = new Intent(host.app, OutPutFileService.class);
        Message request = Message.obtain(null, 1);
        request.replyTo = exporter;
        try {
            // Robolectric creates the service directly and its binder is wrapped, with no bind
            // through the context.
            new Messenger(Robolectric.buildService(OutPutFileService.class, intent).create().get().onBind(intent)).send(request);
        } catch (RemoteException e) {
            throw new IllegalStateException(e);
        }
        host.await(() -> exported > 0);
        // Emptying the folder leaves no monitor files for a later run.
        for (File file : folder.listFiles()) {
            file.delete();
        }
    }

    private int exported;

    @Test
    public void run() {
        host = new Host();
        try {
            // The device has the game center app, which launchGameCenter opens.
            PackageInfo gameCenter = new PackageInfo();
            gameCenter.packageName = "com.nearme.gamecenter";
            shadowOf(host.app.getPackageManager()).installPackage(gameCenter);
            // The launcher intent resolves to an activity, so launchGameCenter has something to
            // start.
            Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.nearme.gamecenter");
            ResolveInfo launcher = new ResolveInfo();
            launcher.activityInfo = new ActivityInfo();
            launcher.activityInfo.packageName = "com.nearme.gamecenter";
            launcher.activityInfo.name = "com.nearme.gamecenter.Main";
            shadowOf(host.app.getPackageManager()).addResolveInfoForIntent(main, launcher);

            game = Robolectric.buildActivity(DemoActivity.class).setup().get();
            // The SDK holds 7016 until init succeeds, so once the service has it, init is done.
            host.await(() -> ApiPluginService.REQUESTS.contains("7016:null"));
            System.out.println("== init from manifest meta-data, then resume: the service got " + ApiPluginService.REQUESTS);

            job("login", game::login, 1);
            host.advance(Duration.ofSeconds(3));
            job("queries", game::queries, 8);
            job("reports", game::reports, 1);
            job("navigation", game::navigation, 7);
            // Pay is expected to give two lines, but its job waits for one. The second comes after
            // the pay window passes on the looper clock.
            int paid = game.results.size() + 2;
            job("pay (the stand-in takes no payment)", game::pay, 1);
            host.advance(Duration.ofMillis(ApiPluginService.PAY_WINDOW_MS));
            host.await(() -> game.results.size() >= paid);
            job("pay follow-ups", game::payFollowUps, 2);
            job("settings", game::settings, 0);
            // With no callback, the age request reaching the service as 100088:16 marks the end of
            // this job.
            host.await(() -> ApiPluginService.REQUESTS.contains("100088:16"));
            System.out.println("launched: " + host.started);
            job("isFromGameCenter", game::fromGameCenter, 2);
            childrenMonitor();
            job("exit on the server's request", () -> {
                game.exitOnServerRequest();
                ApiPluginService.requestGameExit();
            }, 1);
            // Activities other than ProxyActivity are only recorded, so the exit request's
            // activity shows here instead of ending the process.
            System.out.println("started: " + host.started.get(host.started.size() - 1).getComponent());
            job("exit with the guider", game::exitWithGuider, 1);
            job("exit without the guider", game::exitWithoutGuider, 1);
            StringBuilder codes = new StringBuilder();
            for (String request : ApiPluginService.REQUESTS) {
                // Each request is kept as code:param, and only the code is printed.
                codes.append(request, 0, request.indexOf(':')).append(' ');
            }
            System.out.println("== the service got the codes " + codes);
        } finally {
            // Restores the Instrumentation even when a job throws.
            host.close();
        }
    }
}
