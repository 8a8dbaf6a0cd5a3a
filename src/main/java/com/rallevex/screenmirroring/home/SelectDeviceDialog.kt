/*
 * Shows a full-width dialog anchored to the bottom of the screen that lists devices from the
 * shared HomeViewModel and lets the user pick one. Two lifecycle-bound collectors drive it. One
 * replaces the adapter's items whenever devicesFlow emits. The other starts a 30-second device
 * search whenever networkStateFlow reports true. Tapping a row connects or disconnects and then
 * closes the dialog, while the refresh icon spins and starts a 3-second search; every search first
 * goes through a storage permission request.
 */
package com.rallevex.screenmirroring.home

import android.Manifest
import android.content.DialogInterface
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import cc.taylorzhang.singleclick.onSingleClick
import com.drakeet.multitype.MultiTypeAdapter
import com.rallevex.screenmirroring.MobClickConfig
import com.rallevex.screenmirroring.R
import com.rallevex.screenmirroring.databinding.DialogSelectDeviceBinding
import com.rallevex.screenmirroring.utils.dp2px
import com.rallevex.screenmirroring.utils.requestPermission
import com.rallevex.screenmirroring.utils.viewBindingFragment
import com.lornerel.lib.screening.bean.DeviceInfo
import kotlinx.coroutines.launch
import silladus.basic.BaseDialogFragment
import silladus.basic.adapter.GridItemDecoration
import silladus.basic.util.AppContext

class SelectDeviceDialog : BaseDialogFragment(R.layout.dialog_select_device) {

    private val binding by viewBindingFragment(DialogSelectDeviceBinding::bind)
    private val adapter = MultiTypeAdapter()
    /**
     * Scoped to the activity, so the connection state and device list are shared with the screen
     * that opened this dialog and outlive it.
     */
    private val viewModel by activityViewModels<HomeViewModel>()
    override fun getCancelable() = true
    override fun getWindowWidth(screenWidth: Int): Int {
        // Anchors the window to the bottom edge as a side effect of the width query, and the
        // returned full screen width makes it span edge to edge.
        requireDialog().window?.run {
            setGravity(Gravity.BOTTOM)
        }
        return screenWidth
    }

    /**
     * Fixed height of 406dp converted to pixels, regardless of screenHeight.
     */
    override fun getWindowHeight(screenHeight: Int) = dp2px(406f)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        dialog?.window?.let { window ->
            val attributes = window.attributes
            // The cutout mode field exists only from API 28, so older devices keep their default;
            // the attributes object is assigned back so the window applies the change.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                attributes.layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
            }
            window.attributes = attributes
        }
        // A row whose data is not a DeviceInfo, null included, is treated as phone playback, so it
        // disconnects instead of connecting; either way the dialog dismisses after the tap.
        adapter.register(SelectDevice::class.java,
            DeviceViewBinder {
                (it.data as? DeviceInfo)?.let {
                    viewModel.connect(it)
                    MobClickConfig.onEvent("LinkDevicePopupsTap", "选择设备")
                } ?: run {
                    viewModel.disconnect()
                    MobClickConfig.onEvent("LinkDevicePopupsTap", "手机播放")

                }
                dismiss()
            }
        )
        // Taps within 3000 ms of the last accepted one are ignored, while the spin is cleared
        // after 1000 ms, well before the next tap can register.
        binding.ivRefresh.onSingleClick(3000) {
            it.startAnimation(getRefreshAnimation())
            it.postDelayed({
                it.clearAnimation()
            }, 1000)
            browserDevices()
            MobClickConfig.onEvent("LinkDevicePopupsTap", "刷新")

        }

        binding.recyclerView.addItemDecoration(
            GridItemDecoration(
                Color.parseColor("#F5F5F5"),
                dp2px(1f),
                dp2px(72f),
                0,
                1
            )
        )
        binding.recyclerView.adapter = adapter
        lifecycleScope.launch {
            // Collection stops when the dialog drops below STARTED and resubscribes when it
            // returns.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                viewModel.devicesFlow
                    .collect {
                        // Replaces the whole list and redraws every row, since no diffing is done.
                        adapter.items = it
                        adapter.notifyDataSetChanged()
                    }

            }

        }
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                viewModel.networkStateFlow
                    .collect {
                        // Only a true value starts a search; false emissions do nothing here.
                        if (it) {
                            browserDevices(30)
                        }
                    }

            }

        }


    }

    /**
     * startBrowser runs only from the proceed callback, so no search starts until the permission
     * request lets it through; maxSeconds defaults to 3 for the manual refresh.
     */
    private fun browserDevices(maxSeconds: Int = 3) {
        requestPermission()
            .setPermissionProceedCallback {
                viewModel.startBrowser(maxSeconds)
            }
            .requestPermissions(
                arrayOf(
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                )
            )

    }

    private var refreshAnimation: Animation? = null

    // Loaded lazily and released in onDestroy
    private fun getRefreshAnimation(): Animation =
        refreshAnimation ?: AppContext.get().run {
            // Loads with the application context, so the cached animation holds no reference to
            // this dialog's context.
            AnimationUtils.loadAnimation(this, R.anim.anim_loading)
        }.also {
            refreshAnimation = it
        }

    override fun onDestroy() {
        refreshAnimation = null
        super.onDestroy()
    }

    override fun onDismiss(dialog: DialogInterface) {
        // Logged for every dismissal, including the one that follows a row tap.
        MobClickConfig.onEvent("LinkDevicePopupsTap", "关闭")
        super.onDismiss(dialog)
    }

    private fun setSystemBar(
        w: Window,
        lightStatusBar: Boolean,
        lightNavigationBar: Boolean,
        statusBarColor: Int,
        navigationBarColor: Int
    ) {
        val decorView = w.decorView
        var systemUiVisibility = decorView.systemUiVisibility
        w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        w.statusBarColor = statusBarColor
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (lightStatusBar) {
                systemUiVisibility = systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            }
            if (lightNavigationBar) {
                systemUiVisibility =
                    systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
            }
            decorView.systemUiVisibility = systemUiVisibility
            w.navigationBarColor = navigationBarColor
        }
    }

}
