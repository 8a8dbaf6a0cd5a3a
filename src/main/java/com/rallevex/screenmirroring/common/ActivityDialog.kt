package com.rallevex.screenmirroring.common

import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import silladus.basic.util.AppContext

/**
 * Single shared slot. showImpl sets it, and ActivityDialog reads it and clears it on a destroy that
 * is not a configuration change.
 */
internal var dialogDelegate: ActivityDialogDelegate? = null

class ActivityDialog: AppCompatActivity() {
    companion object {

        private fun show() {
            AppContext.get()?.let { context ->
                context.startActivity(Intent(context, ActivityDialog::class.java).apply {
                    // Required because the start comes from the application context, not an
                    // activity.
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                })
            }
        }

        fun showImpl(delegate: ActivityDialogDelegate) {
            // Only one delegate is held; a second call before the activity is created replaces the
            // first.
            dialogDelegate = delegate
            show()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        dialogDelegate?.onCreate(savedInstanceState, this)
    }

    override fun onDestroy() {
        dialogDelegate?.onDestroy()
        // Cleared so the finished dialog's delegate is not kept alive; a configuration change
        // keeps it for the recreated activity.
        if (!isChangingConfigurations) {
            dialogDelegate = null
        }
        super.onDestroy()
    }
}
