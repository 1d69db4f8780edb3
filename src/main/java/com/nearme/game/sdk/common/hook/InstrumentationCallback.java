package com.nearme.game.sdk.common.hook;

import android.app.Activity;

/**
 * Activity生命周期回调；作为{@link HookUtil.ActivityLifecycleCallback}传给HookUtil.init时，
 * resume与pause转到onActivityResume与onActivityPause
 */
public interface InstrumentationCallback extends HookUtil.ActivityLifecycleCallback {

    void onActivityCreate(Activity activity);

    void onActivityStart(Activity activity);

    void onActivityResume(Activity activity);

    void onActivityPause(Activity activity);

    void onActivityStop(Activity activity);

    void onActivityDestroy(Activity activity);

    /**
     * These defaults let an implementer supply only the six methods above and still satisfy
     * HookUtil's two-method interface.
     */
    @Override
    default void onActivityResumed(Activity activity) {
        onActivityResume(activity);
    }

    @Override
    default void onActivityPaused(Activity activity) {
        onActivityPause(activity);
    }
}
