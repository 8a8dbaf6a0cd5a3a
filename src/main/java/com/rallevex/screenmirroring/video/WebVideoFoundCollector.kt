/*
 * Reacts to each (hasUrl, notified) pair by tinting the right button, then, if not yet notified,
 * showing a toast or scheduling a delayed not-found callback.
 */
package com.rallevex.screenmirroring.video

import android.content.res.ColorStateList
import com.blankj.utilcode.util.ToastUtils
import com.rallevex.screenmirroring.R
import com.rallevex.screenmirroring.utils.getAppCompatColor
import kotlinx.coroutines.flow.FlowCollector

class WebVideoFoundCollector(private val fragment: NetVideoFragment) : FlowCollector<Pair<Boolean, Boolean>> {

    override suspend fun emit(value: Pair<Boolean, Boolean>) {
        val (hasUrl, notified) = value
        fragment.binding.btnRight.setIconTint(
            ColorStateList.valueOf(
                getAppCompatColor(
                    if (hasUrl) {
                        R.color.main
                    } else {
                        R.color.menu_label
                    }
                )
            )
        )
        // A notified pair only recolors the icon.
        if (notified) {
            return
        }
        // Cancels any pending not-found callback first, so repeated emissions leave at most one
        // queued.
        fragment.handler.removeCallbacks(fragment.webVideoNotFoundCall)
        if (hasUrl) {
            ToastUtils.showLong(R.string.web_video_found)
        } else {
            // Runs after 3000 ms unless a later unnotified emission cancels it.
            fragment.handler.postDelayed(fragment.webVideoNotFoundCall, 3000)
        }
    }

}
