package com.example.game;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityThread;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.nearme.game.sdk.common.hook.ProxyInstrumentationImp;
import com.nearme.game.sdk.component.proxy.ProxyActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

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

    /** Runs the main looper and the started activities until done holds, for a bounded time. */
    public boolean await(BooleanSupplier done) {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            step();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        step();
        return done.getAsBoolean();
    }

    /** Lets the clock run for the SDK's delayed tasks. */
    public void advance(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
        step();
    }

    private void step() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while (null != (intent = shadowOf(app).getNextStartedActivity())) {
            if (null != intent.getComponent()
                    && ProxyActivity.class.getName().equals(intent.getComponent().getClassName())) {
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
            while (instrumentation instanceof ProxyInstrumentationImp) {
                instrumentation = original.get(instrumentation);
            }
            current.set(ActivityThread.currentActivityThread(), instrumentation);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
