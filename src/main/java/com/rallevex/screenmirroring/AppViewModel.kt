/*
 * Holds mirroring state shared across screens: a StateFlow of whether mirroring is on, and a
 * SharedFlow of stop requests that MainActivity collects.
 */
package com.rallevex.screenmirroring

import androidx.lifecycle.ViewModel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * App-wide state: whether the screen is being mirrored.
 */
class AppViewModel : ViewModel() {
    private val _realTimeStateFlow = MutableStateFlow(false)
    val realTimeStateFlow: StateFlow<Boolean> = _realTimeStateFlow

    /**
     * One buffered slot lets tryEmit succeed while a collector is busy. With no collector the
     * request is dropped, and a second request made while one is still waiting is lost.
     */
    private val _stopRequests = MutableSharedFlow<Unit>(extraBufferCapacity = 1)

    /** Stops asked for outside the mirroring dialog; MainActivity ends the mirroring on the TV. */
    val stopRequests: SharedFlow<Unit> = _stopRequests

    fun toggleRealTimeProjectionState() {
        _realTimeStateFlow.value = !_realTimeStateFlow.value
    }

    /** Ends the mirroring on the TV and turns the state off, as the dialog's stop button does. */
    fun onRealTimeProjectionStop() {
        _stopRequests.tryEmit(Unit)
        _realTimeStateFlow.value = false
    }
}
