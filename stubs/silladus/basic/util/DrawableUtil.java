/*
 * Converts dp to pixels, rounding to the nearest integer.
 */
package silladus.basic.util;

import android.content.Context;

/** Stand-in for silladus.basic's DrawableUtil (not served by any registry). */
public final class DrawableUtil {
    private DrawableUtil() {
    }

    public static int dp2px(Context context, float dpValue) {
        return (int) (dpValue * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
