/*
 * Replaces the fragment adapter's items with each emitted list and redraws every row, with no
 * diffing.
 */
package com.rallevex.screenmirroring.home

import kotlin.Pair

internal class AdapterItemsCollector(private val fragment: HomeFragment) :
    kotlinx.coroutines.flow.FlowCollector<List<Pair<String, Int>>> {
    override suspend fun emit(list: List<Pair<String, Int>>) {
        fragment.adapter.items = list
        fragment.adapter.notifyDataSetChanged()
    }
}
