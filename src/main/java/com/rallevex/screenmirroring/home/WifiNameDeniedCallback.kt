/*
 * Handles a denied permission result by handing its flag and continuation to safeResumeWifiName.
 */
package com.rallevex.screenmirroring.home

internal class WifiNameDeniedCallback(
    private val resumed: java.util.concurrent.atomic.AtomicBoolean,
    private val continuation: kotlinx.coroutines.CancellableContinuation<String>,
) : com.rallevex.screenmirroring.utils.PermissionUtilsFragment.PermissionDeniedCallback {
    override fun showDenied(
        launcher: androidx.activity.result.ActivityResultLauncher<Array<String>>,
        permissions: Array<String>,
    ) {
        // The launcher and permissions are ignored, and the request is not retried here.
        safeResumeWifiName(resumed, continuation)
    }
}
