/*
 * Reads the system status bar height, giving 0 when the resource is absent.
 */
package silladus.basic.util;

import android.content.Context;

/** Stand-in for silladus.basic's StatusBarUtil (not served by any registry). */
public final class StatusBarUtil {
    private StatusBarUtil() {
    }

    public static int getStatusBarHeight(Context context) {
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }
}
