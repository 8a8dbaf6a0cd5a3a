/*
 * Decides, per key, whether to show a dialog, using a call counter and one global quiet period.
 * Counts are held in memory and seeded from SharedPreferences, with a default of 1. Each call that
 * gets past the quiet period raises the count. The count is written back only when the dialog is
 * shown. Because the timestamp key is shared, showing any key starts the quiet period for all
 * keys.
 */
package com.rallevex.screenmirroring.ad

import android.content.Context
import android.content.SharedPreferences

import silladus.basic.util.AppContext

object CommentDialogController {
    private const val IGNORE_DURATION_KEY = "currentTimeMills"
    private val dialogCount: HashMap<String, Int> = HashMap()

    private val sp: SharedPreferences by lazy {
        AppContext.get()
            .getSharedPreferences("DialogController", Context.MODE_PRIVATE)
    }

    fun tryShow(
        key: String,
        interval: Int = 1,
        ignoreDuration: Int = 0,
        donShow: (() -> Unit)? = null,
        show: () -> Unit,
    ) {
        val saveTime = sp.getLong(IGNORE_DURATION_KEY, 0)
        val now = System.currentTimeMillis()
        // `ignoreDuration` is in hours. For example, 24 blocks every key for 86,400,000 ms after
        // the last show.
        if (now - saveTime < ignoreDuration * 60 * 60 * 1000) {
            donShow?.let { it() }
            return
        }
        val current = dialogCount[key] ?: sp.getInt(key, 1)
        dialogCount[key] = current + 1
        // With interval 3, counts 1 and 2 skip and count 3 shows. An interval of 0 never shows.
        if (interval == 0 || current % interval != 0) {
            // 不显示
            donShow?.let { it() }
        } else {
            val edit = sp.edit()
            edit.putLong(IGNORE_DURATION_KEY, now)
            edit.putInt(key, current + 1)
            edit.apply()
            show()
        }
    }
}
