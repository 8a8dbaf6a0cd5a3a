package com.shuyu.gsyvideoplayer.utils;

import java.util.Locale;

/** Stand-in for GSYVideoPlayer's CommonUtil (the player is not rebuilt here). */
public final class CommonUtil {
    private CommonUtil() {
    }

    /** Milliseconds as m:ss, or h:mm:ss from one hour on. */
    public static String stringForTime(long timeMs) {
        long totalSeconds = timeMs / 1000;
        long seconds = totalSeconds % 60;
        long minutes = totalSeconds / 60 % 60;
        long hours = totalSeconds / 3600;
        return hours > 0
                ? String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds)
                : String.format(Locale.US, "%02d:%02d", minutes, seconds);
    }
}
