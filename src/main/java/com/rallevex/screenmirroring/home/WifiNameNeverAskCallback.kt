/*
 * Handles a never-ask-again permission result by passing its flag and continuation to
 * safeResumeWifiName.
 */
package com.rallevex.screenmirroring.home

internal class WifiNameNeverAskCallback(
    private val resumed: java.util.concurrent.atomic.AtomicBoolean,
    private val continuation: kotlinx.coroutines.CancellableContinuation<String>,
) : com.rallevex.screenmirroring.utils.PermissionUtilsFragment.PermissionNeverAskCallback {
    override fun showNeverAsk(permissions: Array<String>) {
        // The permission list is not used.
        safeResumeWifiName(resumed, continuation)
    }
}
