/*
 * Keeps a singleton list of activities with the newest last, so the top activity is the last one
 * pushed. The start and finish methods act through that list and through AppContext.
 */
package silladus.basic.util;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for silladus.basic's ActivityStackManager (not served by any registry): the stack of
 * live activities, kept by ActivityInitConfig.
 */
public final class ActivityStackManager {
    private static final ActivityStackManager INSTANCE = new ActivityStackManager();
    private final List<Activity> activities = new ArrayList<>();

    private ActivityStackManager() {
    }

    public static ActivityStackManager getInstance() {
        return INSTANCE;
    }

    public void push(Activity activity) {
        activities.add(activity);
    }

    public void remove(Activity activity) {
        activities.remove(activity);
    }

    public Activity getTopActivity() {
        return activities.isEmpty() ? null : activities.get(activities.size() - 1);
    }

    /** Starts cls as the only activity: every activity now in the stack is finished. */
    public void startNewActivity(Class<? extends Activity> cls) {
        AppContext.get().startActivity(new Intent(AppContext.get(), cls)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        for (Activity activity : new ArrayList<>(activities)) {
            activity.finish();
        }
    }

    /** Starts cls from the top activity and finishes that one. */
    public void toggleActivity(Class<? extends Activity> cls) {
        Activity top = getTopActivity();
        if (top == null) {
            startNewActivity(cls);
            return;
        }
        top.startActivity(new Intent(top, cls));
        top.finish();
    }

    public void finishTopActivity() {
        Activity top = getTopActivity();
        if (top != null) {
            top.finish();
        }
    }
}
