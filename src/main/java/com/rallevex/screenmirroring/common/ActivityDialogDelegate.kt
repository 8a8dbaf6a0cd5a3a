/*
 * Callbacks forwarded by `ActivityDialog`. `show` stores this delegate in the shared slot, then
 * opens the activity.
 */
package com.rallevex.screenmirroring.common

import android.app.Activity
import android.os.Bundle

interface ActivityDialogDelegate {
    fun show() {
        ActivityDialog.showImpl(this)
    }
    fun onCreate(savedInstanceState: Bundle?, activity: Activity)
    fun onDestroy()
}
