/*
 * Feeds networkStateFlow into a NetworkStateCollector, suspending the caller while collection
 * runs.
 */
package com.rallevex.screenmirroring.home

internal class NetworkStateObserver(private val fragment: HomeFragment) {
    suspend fun observe() {
        fragment.viewModel.networkStateFlow.collect(NetworkStateCollector(fragment))
    }
}
