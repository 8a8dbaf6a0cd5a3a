/*
 * Shows a fresh StartRealTimeProjectionDialog from the fragment's parent fragment manager.
 */
package com.rallevex.screenmirroring.home

/**
 * Permission grant action for [android.Manifest.permission.SYSTEM_ALERT_WINDOW].
 */
internal class OverlayPermissionGrantedAction(private val fragment: HomeFragment) {
    /**
     * A new dialog is created per call; the tag string identifies it in the fragment manager.
     */
    suspend fun show(scope: kotlinx.coroutines.CoroutineScope) {
        StartRealTimeProjectionDialog().show(
            fragment.parentFragmentManager,
            "StartRealTimeProjectionDialog",
        )
    }
}
