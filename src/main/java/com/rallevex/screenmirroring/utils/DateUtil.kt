/*
 * Formats a millisecond duration as hours, minutes and seconds, dropping the leftover
 * milliseconds.
 */
package com.rallevex.screenmirroring.utils

import java.util.Locale

object DateUtil {
    /**
     * Milliseconds as H:MM:SS, the form UPnP's Seek takes; 65,000 gives "0:01:05".
     */
    @JvmStatic
    fun stringForTime(timeMs: Long): String {
        // Integer division truncates, so 3,725,999 ms gives 3725 s and "1:02:05"; hours never wrap
        // at 24.
        val totalSeconds = timeMs / 1000
        return String.format(
            Locale.US, "%d:%02d:%02d", totalSeconds / 3600, totalSeconds / 60 % 60, totalSeconds % 60
        )
    }
}
