package com.rallevex.screenmirroring.home

internal class AdapterItemsObserver(private val fragment: HomeFragment) {
    suspend fun observe() {
        // Suspends until the calling coroutine is cancelled or menusFlow completes.
        fragment.viewModel.menusFlow.collect(AdapterItemsCollector(fragment))
    }
}
