/*
 * Throttles taps with a touch listener. On `ACTION_UP`, the current uptime is compared with a
 * timestamp stored as a tag. When sharing is on, that tag lives on the activity's decor view, so
 * all sharing views throttle together.
 */
package com.rallevex.screenmirroring.common

import android.annotation.SuppressLint
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View

import com.silladus.lib_kotlin_ext.getActivity
import com.softinx.mirroring.R

fun View.onSingleTouch(
    interval: Int = 200,
    isShareSingleClick: Boolean = false,
    listener: (() -> Unit)? = null
) {
    // A null listener returns before any touch listener is set, so any existing one is kept.
    listener ?: return
    determineTriggerSingleTouch(interval, isShareSingleClick, listener)
}

@SuppressLint("ClickableViewAccessibility")
fun View.determineTriggerSingleTouch(
    interval: Int = 200,
    isShareSingleClick: Boolean = false,
    listener: () -> Unit
) {
    setOnTouchListener { v, event ->
        if (event.action == MotionEvent.ACTION_UP) {
            val masterView = if (isShareSingleClick) this.getActivity()?.window?.decorView ?: this else this
            // With no tag yet, the last time counts as 0, so the first tap normally passes.
            val lastClickTimeMillis = masterView.getTag(R.id.single_click_tag_last_single_click_millis) as? Long ?: 0L
            val currentMills = SystemClock.uptimeMillis()
            //时间没到拦截事件
            if (currentMills - lastClickTimeMillis < interval) {
                // A tap inside the interval is swallowed without updating the stamp, so the window
                // is still measured from the last accepted tap.
                return@setOnTouchListener true
            }
            masterView.setTag(R.id.single_click_tag_last_single_click_millis, currentMills)
            listener()
        }
        // Every event is consumed, so the view's ordinary click and long-click handlers do not
        // fire.
        true
    }
}
