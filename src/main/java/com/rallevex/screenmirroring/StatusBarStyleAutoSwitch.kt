/*
 * Switches the window's status bar and navigation bar style with the lifecycle. It applies `to`
 * when the owner resumes and puts back `from` when the owner pauses. Fragments change the window
 * of their host activity. An owner that is neither a Fragment nor an Activity, or a Fragment with
 * no activity, leaves the window untouched.
 */
package com.rallevex.screenmirroring

import android.app.Activity
import android.os.Build
import android.view.View
import androidx.fragment.app.Fragment
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

/**
 * 一个statusBar和navigationBar风格自动切换的辅助工具，在不同生命周期下自动切换风格，以适应不同的界面
 */
class StatusBarStyleAutoSwitch(
    private val from: SystemBarConfigData,
    private val to: SystemBarConfigData,
) : DefaultLifecycleObserver {

    private fun switchStatusBarStyle(
        owner: LifecycleOwner,
        config: SystemBarConfigData
    ) {
        val activity: Activity? = when (owner) {
            is Fragment -> owner.activity
            is Activity -> owner
            else -> null
        }

        activity?.window?.run {
            statusBarColor = config.statusBarColor
            // Sets or clears only the light-status-bar bit and keeps every other visibility flag.
            decorView.systemUiVisibility = if (config.lightStatusBar) {
                decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            } else {
                decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
            }

            // Below API 26 only the status bar changes; the light navigation bar flag and the
            // navigation bar color are skipped.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                decorView.systemUiVisibility = if (config.lightNavBar) {
                    decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
                } else {
                    decorView.systemUiVisibility and
                            View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR.inv()
                }
                navigationBarColor = config.navBarColor
            }
        }
    }

    override fun onResume(owner: LifecycleOwner) {
        switchStatusBarStyle(owner, to)
    }

    override fun onPause(owner: LifecycleOwner) {
        switchStatusBarStyle(owner, from)
    }

    override fun onDestroy(owner: LifecycleOwner) {
    }
}
