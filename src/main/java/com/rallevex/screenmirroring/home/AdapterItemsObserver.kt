package com.rallevex.screenmirroring.home

internal class AdapterItemsObserver(private val fragment: HomeFragment) {
    suspend fun observe() {
        // Suspends until the calling coroutine is cancelled or stateFlow completes.
        fragment.viewModel.stateFlow.collect(AdapterItemsCollector(fragment))
    }
}
