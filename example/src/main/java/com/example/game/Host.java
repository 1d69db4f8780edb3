package com.example.game;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityThread;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import com.nearme.game.sdk.common.hook.ProxyInstrumentationImp;
import com.nearme.game.sdk.component.proxy.ProxyActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Does Android's part for the example and the tests, under Robolectric. Robolectric itself creates
 * and binds the SDK's ProxyApiService when the SDK binds it (robolectric.bindRealServices); this
 * idles the main looper while the SDK's worker threads wait for replies, and runs each
 * ProxyActivity that the SDK starts. Other started activities are kept in {@link #started}, not
 * run: ExitActivity ends the process.
 */
public class Host {

    public final Application app = RuntimeEnvironment.getApplication();

    public final List<Intent> started = new ArrayList<>();

    public Host() {
        // The display draws a requested frame once per step, 15 ms on, so the SDK's frame-rate
        // counter, which asks for every next frame, does not keep the main looper busy forever.
        ShadowChoreographer.setPaused(true);
    }

    /** Runs the main looper and the started activities until done holds, for five seconds at most. */
    public boolean await(BooleanSupplier done) {
        return await(done, Duration.ofSeconds(5));
    }

    /** As {@link #await(BooleanSupplier)}, for at most the given real time. */
    public boolean await(BooleanSupplier done, Duration limit) {
        // The limit is real time from nanoTime, not the looper clock.
        long deadline = System.nanoTime() + limit.toNanos();
        while (!done.getAsBoolean() && System.nanoTime() < deadline) {
            step();
            try {
                // Gives the SDK's worker threads time to post their replies between steps.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        // One more step after the loop, so work posted at the last moment still runs before the
        // final check. A false result means the limit was hit.
        step();
        return done.getAsBoolean();
    }

    /** Lets the clock run for the SDK's delayed tasks. */
    public void advance(Duration duration) {
        // idleFor moves the main looper clock forward and runs every task due within that span.
        shadowOf(Looper.getMainLooper()).idleFor(duration);
        step();
    }

    private void step() {
        shadowOf(Looper.getMainLooper()).idle();
        // Nanoseconds to the next vsync, with uptime in ms times 1,000,000 giving ns. With vsync
        // at 1,015,000,000 ns and uptime 1,000 ms, frame is 15,000,000 ns and the clock moves 15
        // ms.
        long frame = ShadowChoreographer.getNextVsyncTimeNanos() - SystemClock.uptimeMillis() * 1000000;
        if (frame > 0) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(frame));
        }
        Intent intent;
        // Drains every started activity, since running one ProxyActivity may start more.
        while (null != (intent = shadowOf(app).getNextStartedActivity())) {
            if (null != intent.getComponent()
                    && ProxyActivity.class.getName().equals(intent.getComponent().getClassName())) {
                // Takes the ProxyActivity to resumed, then idles for the work it posted.
                Robolectric.buildActivity(ProxyActivity.class, intent).setup();
                shadowOf(Looper.getMainLooper()).idle();
            } else {
                started.add(intent);
            }
        }
    }

    /** Puts back Robolectric's Instrumentation, which the SDK's hook wraps, for its tear-down. */
    public void close() {
        try {
            Field current = ActivityThread.class.getDeclaredField("mInstrumentation");
            current.setAccessible(true);
            Field original = ProxyInstrumentationImp.class.getDeclaredField("origInstrumentation");
            original.setAccessible(true);
            Object instrumentation = current.get(ActivityThread.currentActivityThread());
            // Unwraps every layer, since the hook may have wrapped more than once.
            while (instrumentation instanceof ProxyInstrumentationImp) {
                instrumentation = original.get(instrumentation);
            }
            current.set(ActivityThread.currentActivityThread(), instrumentation);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
