/*
 * Writes each event and its label to the debug log under the tag MobClick, as event: label.
 */
package com.rallevex.screenmirroring

import android.util.Log

/**
 * Stands in for the analytics SDK, which is not part of this build: each event is only logged.
 */
object MobClickConfig {
    private const val TAG = "MobClick"

    fun onEvent(event: String, label: String) {
        Log.d(TAG, "$event: $label")
    }
}
