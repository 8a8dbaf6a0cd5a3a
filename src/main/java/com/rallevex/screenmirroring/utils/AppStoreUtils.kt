/*
 * Builds an intent that opens a package's page in the store app named by SAMSUNG_STORE, but only
 * when that app is installed.
 */
package com.rallevex.screenmirroring.utils

import android.content.Intent
import android.net.Uri
import silladus.basic.util.AppContext

object AppStoreUtils {
    private const val SAMSUNG_STORE = "com.sec.android.app.samsungapps"

    /**
     * The Galaxy Store's page of the package, or null when the store is not installed.
     */
    fun getSamsungAppStoreIntent(packageName: String): Intent? {
        // getPackageInfo throws when the package is absent, and runCatching turns that into false.
        val installed = runCatching {
            AppContext.get().packageManager.getPackageInfo(SAMSUNG_STORE, 0)
        }.isSuccess
        if (!installed) return null
        // setPackage keeps other apps from handling the link, and NEW_TASK lets it start from a
        // non-activity context.
        return Intent(Intent.ACTION_VIEW, Uri.parse("samsungapps://ProductDetail/$packageName"))
            .setPackage(SAMSUNG_STORE)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }
}
