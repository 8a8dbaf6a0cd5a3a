/*
 * Renders the current device state from deviceFlow: the device label and the title bar's mirroring
 * button icon both follow each emission.
 */
package com.rallevex.screenmirroring.home

import com.rallevex.screenmirroring.utils.getAppCompatDrawable

internal class DeviceInfoCollector(private val fragment: HomeFragment) :
    kotlinx.coroutines.flow.FlowCollector<com.lornerel.lib.screening.bean.DeviceInfo?> {
    override suspend fun emit(info: com.lornerel.lib.screening.bean.DeviceInfo?) {
        // A non-null device shows its name and the connected icon.
        if (info != null) {
            fragment.binding.tvSelectDevice.text = info.name
            fragment.binding.titleBar.btnMirroring.icon =
                com.rallevex.screenmirroring.R.drawable.ic_dlna_connected.getAppCompatDrawable()
        } else {
            // A null value restores the tip string and the default mirroring icon.
            fragment.binding.tvSelectDevice.text =
                fragment.getString(com.rallevex.screenmirroring.R.string.home_label_tip)
            fragment.binding.titleBar.btnMirroring.icon =
                com.rallevex.screenmirroring.R.drawable.ic_mirroring.getAppCompatDrawable()
        }
    }
}
