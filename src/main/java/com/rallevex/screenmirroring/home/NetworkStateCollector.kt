/*
 * Updates the Wi-Fi button from each network-state emission, delegating to the fragment when the
 * Wi-Fi name can be read.
 */
package com.rallevex.screenmirroring.home

import com.blankj.utilcode.util.PermissionUtils
import com.rallevex.screenmirroring.utils.getAppCompatDrawable

internal class NetworkStateCollector(private val fragment: HomeFragment) :
    kotlinx.coroutines.flow.FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (value) {
            // Reading the Wi-Fi name on Android requires fine location permission, so without it
            // only a generic connected label is shown.
            if (PermissionUtils.isGranted(android.Manifest.permission.ACCESS_FINE_LOCATION)) {
                fragment.requestWifiName()
            } else {
                fragment.binding.btnConnectWifi.apply {
                    text =
                        fragment.getString(com.rallevex.screenmirroring.R.string.wifi_connected_but_name_unknown)
                    icon =
                        com.rallevex.screenmirroring.R.drawable.ic_wifi_connected.getAppCompatDrawable()
                }
            }
        } else {
            // False shows the connect tip and the disconnected Wi-Fi icon, regardless of
            // permission.
            fragment.binding.btnConnectWifi.apply {
                text = fragment.getString(com.rallevex.screenmirroring.R.string.connect_wifi_tip)
                icon = com.rallevex.screenmirroring.R.drawable.ic_wifi_no_connect.getAppCompatDrawable()
            }
        }
    }
}
