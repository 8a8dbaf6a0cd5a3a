/*
 * Registered as lifecycle callbacks, it pushes each created activity onto ActivityStackManager and
 * removes it when destroyed, and on creation sets the light-bar flags and bar colours from the
 * activity when it is an ISystemBar, else from the default.
 */
package silladus.basic;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import silladus.basic.systembar.ISystemBar;
import silladus.basic.util.ActivityStackManager;

/**
 * Stand-in for silladus.basic's ActivityInitConfig (not served by any registry): keeps the
 * activity stack and gives each activity its system bar style, its own when it is an ISystemBar,
 * else the default one.
 */
public class ActivityInitConfig implements Application.ActivityLifecycleCallbacks {
    private final ISystemBar defaultSystemBar;

    public ActivityInitConfig(ISystemBar defaultSystemBar) {
        this.defaultSystemBar = defaultSystemBar;
    }

    public static void requestFullScreen(Activity activity) {
        activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        ActivityStackManager.getInstance().push(activity);
        ISystemBar bar = activity instanceof ISystemBar ? (ISystemBar) activity : defaultSystemBar;
        View decor = activity.getWindow().getDecorView();
        int flags = decor.getSystemUiVisibility();
        flags = bar.lightStatusBar() ? flags | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR : flags & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        flags = bar.lightNavigationBar() ? flags | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR : flags & ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        decor.setSystemUiVisibility(flags);
        activity.getWindow().setStatusBarColor(bar.statusBarColor());
        activity.getWindow().setNavigationBarColor(bar.getNavigationBarColor());
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        ActivityStackManager.getInstance().remove(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }
}
