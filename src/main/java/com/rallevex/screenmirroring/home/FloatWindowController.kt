/*
 * Manages one floating launcher icon through the FloatWindow library, with a builder configured
 * once with the icon size and a start position at the right screen edge, centred vertically.
 * show(true) builds and shows the window only when none exists, wires a click that destroys it and
 * stops real-time projection, and records where the window is dropped after a drag. show(false)
 * destroys the window, while show() and hide() only toggle an existing one.
 */
package com.rallevex.screenmirroring.home

import android.app.Application
import android.content.Context
import android.view.ViewGroup
import android.widget.ImageView
import cc.taylorzhang.singleclick.onSingleClick
import com.rallevex.screenmirroring.AppViewModelStoreOwner
import com.rallevex.screenmirroring.R
import com.rallevex.screenmirroring.utils.dp2px
import com.yhao.floatwindow.FloatWindow
import silladus.basic.util.AppContext
import silladus.basic.util.StatusBarUtil

/**
 * 悬浮窗控制器
 * @property mContext Application
 * @property statusBarHeight Int
 * @property launcherSize Int
 * @property builder Builder
 */
object FloatWindowController : VisibilitySwitch {

    private val mContext: Application by lazy { AppContext.get() }
    private val statusBarHeight = StatusBarUtil.getStatusBarHeight(mContext)
    private val launcherSize = 48f.dp2px()
    private val builder: FloatWindow.Builder
    private var horizontalLength = 0
    private var oX = 0
    private var oY = 0
    /**
     * Top edge that centres the icon vertically, e.g. a 1920 px high screen with a 144 px icon
     * gives 960 − 72 = 888.
     */
    private val startY: Int
        get() = mContext.resources.displayMetrics.heightPixels / 2 - launcherSize / 2
    var launcher: ImageView? = null
        private set

    init {
        // reset runs first so the builder below reads the computed oX and oY instead of 0.
        reset(mContext)
        builder = FloatWindow.with(mContext)
            .setMoveType(3)
            .setWidth(launcherSize)
            .setHeight(launcherSize)
            .setX(oX)
            .setY(oY)
            .setDesktopShow(true)
    }

    private fun reset(context: Context) {
        horizontalLength = context.resources.displayMetrics.widthPixels
        // Places the icon's left edge one icon width from the right edge, e.g. 1080 − 144 = 936.
        oX = horizontalLength - launcherSize
        oY = startY
    }

    fun show(visible: Boolean) {
        if (visible) {
            // Returns early when a window already exists, so a second window is not built.
            if (FloatWindow.get() != null) return
            val view = ImageView(mContext)
            view.layoutParams = ViewGroup.LayoutParams(launcherSize, launcherSize)
            view.setImageResource(R.drawable.ic_float_window)
            builder.setView(view).build()
            view.onSingleClick(200, false) {
                show(false)
                AppViewModelStoreOwner.appViewModel.onRealTimeProjectionStop()
            }
            launcher = view
            FloatWindow.get()?.let { window ->
                window.view.setOnTouchListener(object : OnTouchListerImpl(builder) {
                    override fun onTouchActionUp() {
                        // Remember the position where the window was dropped
                        val current = FloatWindow.get() ?: return
                        oX = current.x
                        oY = current.y
                    }

                    override fun onTouchOutSide() {}
                })
                window.show()
            }
        } else {
            FloatWindow.destroy()
        }
    }

    override fun isShowing(): Boolean = FloatWindow.get()?.isShowing ?: false

    override fun show() {
        FloatWindow.get()?.show()
    }

    override fun hide() {
        FloatWindow.get()?.hide()
    }
}
