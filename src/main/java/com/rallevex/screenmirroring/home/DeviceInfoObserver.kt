/*
 * Feeds deviceFlow into a DeviceInfoCollector, suspending while collection runs.
 */
package com.rallevex.screenmirroring.home

internal class DeviceInfoObserver(private val fragment: HomeFragment) {
    suspend fun observe() {
        fragment.viewModel.deviceFlow.collect(DeviceInfoCollector(fragment))
    }
}
