/*
 * Makes a float window follow a finger drag while leaving short taps to the view's own click
 * handling. On ACTION_DOWN it records where the finger and the window are. On ACTION_MOVE, once
 * the finger passes the touch slop, it moves the window by the finger's total offset. ACTION_UP or
 * ACTION_CANCEL after a drag saves the drop point and calls onTouchActionUp. Anything that is not
 * part of a drag returns false so the view still sees it.
 */
package com.rallevex.screenmirroring.home

import android.annotation.SuppressLint
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import com.yhao.floatwindow.FloatWindow

/**
 * Drags the float window with the finger; a drag ends in onTouchActionUp, a touch outside the
 * window calls onTouchOutSide. A touch that does not move stays a click of the window's view.
 */
abstract class OnTouchListerImpl(private val builder: FloatWindow.Builder) : View.OnTouchListener {
    /**
     * Screen coordinates of the finger at the last ACTION_DOWN; startX and startY hold the
     * window's position at that moment.
     */
    private var downX = 0f
    private var downY = 0f
    private var startX = 0
    private var startY = 0
    /**
     * Becomes true once the finger passes the slop and is reset on every ACTION_DOWN.
     */
    private var dragging = false

    abstract fun onTouchActionUp()

    abstract fun onTouchOutSide()

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        val window = FloatWindow.get() ?: return false
        when (event.action) {
            MotionEvent.ACTION_OUTSIDE -> onTouchOutSide()
            MotionEvent.ACTION_DOWN -> {
                // Raw coordinates are relative to the screen, so they stay put while the window
                // moves under the finger.
                downX = event.rawX
                downY = event.rawY
                startX = window.x
                startY = window.y
                dragging = false
            }
            MotionEvent.ACTION_MOVE -> {
                val dx = event.rawX - downX
                val dy = event.rawY - downY
                // Until a drag starts, small moves are ignored. With a 24 px slop, an offset of
                // (10, 10) is about 14 px and stays a tap, while (20, 20) is about 28 px and
                // starts a drag.
                if (!dragging && Math.hypot(dx.toDouble(), dy.toDouble()) < ViewConfiguration.get(v.context).scaledTouchSlop) {
                    return false
                }
                dragging = true
                // The new position is the start plus the total offset, not a sum of steps, so the
                // truncation in toInt never adds up.
                window.updateXY(startX + dx.toInt(), startY + dy.toInt())
                return true
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> if (dragging) {
                // The next window that the builder makes opens where this one was dropped.
                builder.setX(window.x).setY(window.y)
                onTouchActionUp()
                return true
            }
        }
        return false
    }
}
