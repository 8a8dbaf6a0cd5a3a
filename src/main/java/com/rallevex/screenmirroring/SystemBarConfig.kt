/*
 * Supplies the default system bar style: white status and navigation bars, both marked light, with
 * clip-to-padding on.
 */
package com.rallevex.screenmirroring

import android.content.Context
import android.graphics.Color
import silladus.basic.systembar.ISystemBar

/**
 * 默认的系统栏设置
 */
class SystemBarConfig(
    private val context: Context,
) : ISystemBar {

    override fun statusBarColor(): Int {
        return Color.WHITE
    }

    override fun lightStatusBar(): Boolean {
        return true
    }

    override fun isClipToPadding(): Boolean {
        return true
    }

    override fun getNavigationBarColor(): Int {
        return Color.WHITE
    }

    override fun lightNavigationBar(): Boolean {
        return true
    }
}
