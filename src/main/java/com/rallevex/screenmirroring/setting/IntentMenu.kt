package com.rallevex.screenmirroring.setting

import android.content.Intent

/**
 * A settings row that starts intent when tapped.
 */
data class IntentMenu(
    val label: String,
    val intent: Intent
)
