/*
 * Handles the proceed outcome of a permission request by passing its flag and continuation to
 * safeResumeWifiName.
 */
package com.rallevex.screenmirroring.home

internal class WifiNameProceedCallback(
    private val resumed: java.util.concurrent.atomic.AtomicBoolean,
    private val continuation: kotlinx.coroutines.CancellableContinuation<String>,
) : com.rallevex.screenmirroring.utils.PermissionUtilsFragment.PermissionProceedCallback {
    override fun proceed() {
        safeResumeWifiName(resumed, continuation)
    }
}
