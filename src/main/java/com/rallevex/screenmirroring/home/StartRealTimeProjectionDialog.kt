/*
 * Shows a dialog whose one check button starts or stops real-time screen mirroring. A click stops
 * mirroring when the shared real-time flow is true. Otherwise it starts mirroring after the audio
 * permission when a DLAN device is connected, or it opens the device picker. Two collectors keep
 * the button, cancelability and floating window in step with that flow, and re-run the click once
 * a device arrives from the picker.
 */
package com.rallevex.screenmirroring.home

import android.Manifest
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.rallevex.screenmirroring.AppViewModelStoreOwner
import com.rallevex.screenmirroring.MobClickConfig
import com.rallevex.screenmirroring.R
import com.rallevex.screenmirroring.common.onSingleTouch
import com.rallevex.screenmirroring.databinding.DialogStartRealTimeProjectionBinding
import com.rallevex.screenmirroring.utils.dp2px
import com.rallevex.screenmirroring.utils.requestPermission
import com.rallevex.screenmirroring.utils.viewBindingFragment
import kotlinx.coroutines.launch
import silladus.basic.BaseDialogFragment

class StartRealTimeProjectionDialog : BaseDialogFragment(R.layout.dialog_start_real_time_projection) {
    private val binding: DialogStartRealTimeProjectionBinding by viewBindingFragment(DialogStartRealTimeProjectionBinding::bind)
    private val appViewModel by lazy { AppViewModelStoreOwner.appViewModel }
    private val viewModel by activityViewModels<HomeViewModel>()

    // Set while the device picker is open, so a newly connected device starts mirroring right away
    private var isConnected = false

    override fun getWindowWidth(screenWidth: Int): Int {
        // Leaves a 20dp margin on each side of the screen.
        return screenWidth - 20f.dp2px() * 2
    }

    override fun getWindowHeight(screenHeight: Int): Int {
        // Recomputes from the display width, so screenHeight is unused; a 1000px width gives
        // 1000*428/320 = 1337px after integer division.
        return getWindowWidth(resources.displayMetrics.widthPixels) * 428 / 320
    }

    override fun getCancelable(): Boolean = false

    private val onStartBtnClick = {
        if (appViewModel.realTimeStateFlow.value) {
            viewModel.stopScreenMirroring()
            // Mirroring is stopped before the shared state is toggled, then the selected item
            // returns to 0.
            appViewModel.toggleRealTimeProjectionState()
            viewModel.setCurrentItemType(0)
            MobClickConfig.onEvent("MirrorScreenPopupsTap", "停止")
        } else {
            if (viewModel.isDLANConnect()) {
                requireScreenMirroring()
            } else {
                // Arms the deviceFlow collector so a device chosen in the picker re-enters this
                // click handler and takes the DLAN branch.
                isConnected = true
                SelectDeviceDialog().show(parentFragmentManager, "SelectDeviceDialog")
                MobClickConfig.onEvent("LinkDevicePopupsEnter", "首页")
            }
            MobClickConfig.onEvent("MirrorScreenPopupsTap", "开始")
        }
    }

    private fun requireScreenMirroring() {
        // The item type and mirroring call run only from the proceed callback, after the
        // permission request.
        requestPermission()
            .setPermissionProceedCallback {
                viewModel.setCurrentItemType(4)
                viewModel.screenMirroring()
            }.requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO))
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        with(binding) {
            cb.onSingleTouch { onStartBtnClick() }
            cb.setOnCheckedChangeListener { buttonView, isChecked ->
                cb.text = getString(if (isChecked) R.string.stop else R.string.start)
            }
            // Sets the initial state before the collector below first emits.
            cb.isChecked = appViewModel.realTimeStateFlow.value
        }

        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                appViewModel.realTimeStateFlow.collect {
                    binding.cb.isChecked = it
                    // While mirroring is on, the dialog cannot be cancelled.
                    isCancelable = !it
                    FloatWindowController.show(it)
                }
            }
        }

        lifecycleScope.launch {
            // Uses CREATED, so this collector stays active longer than the STARTED one.
            repeatOnLifecycle(Lifecycle.State.CREATED) {
                viewModel.deviceFlow.collect() {
                    if (it != null && isConnected) {
                        onStartBtnClick()
                    }
                    // Cleared on every emission, including null, so only the first emission after
                    // opening the picker can start mirroring.
                    isConnected = false
                }
            }
        }
    }

    override fun onDismiss(dialog: DialogInterface) {
        MobClickConfig.onEvent("MirrorScreenPopupsTap", "关闭")
        super.onDismiss(dialog)
    }
}
