/*
 * Contract for an overlay that reports whether it is showing and can toggle that.
 */
package com.rallevex.screenmirroring.home

/**
 * Something shown above the screens that can be hidden and shown again.
 */
interface VisibilitySwitch {
    fun isShowing(): Boolean
    fun show()
    fun hide()
}
