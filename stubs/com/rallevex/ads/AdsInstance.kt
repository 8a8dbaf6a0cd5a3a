// Plain stand-in for the ad SDKs behind AdsInstance (AdMob and Pangle/CSJ are not rebuilt here):
// no ad ever loads. An interstitial request hands on to its callback at once, no banner is
// handed out, and the chosen platform is only recorded.
package com.rallevex.ads

import android.app.Activity
import android.content.Context
import android.util.Log
import android.view.View

object AdsInstance {
    const val PLATFORM_UNSET = 0
    const val PLATFORM_ADMOB = 1
    const val PLATFORM_CSJ = 2

    private var currentPlatform = -1

    fun initInstance(context: Context, platform: Int, useOldCsj: Boolean) {
        currentPlatform = platform
        Log.d("AdsInstance", "init platform $currentPlatform (useOldCsj=$useOldCsj)")
    }

    /** -1 until initInstance has run. */
    fun getCurrentPlatform(): Int = currentPlatform

    fun tryLoadInterstitialAds(
        activity: Activity,
        key: String,
        interval: Int,
        timeoutMillis: Int,
        onFinish: () -> Unit
    ) {
        Log.d("AdsInstance", "no interstitial for $key (interval $interval)")
        onFinish()
    }

    fun tryLoadBannerAd(activity: Activity, key: String, enable: Boolean, onBanner: (View) -> Unit) {
        Log.d("AdsInstance", "no banner for $key (enabled $enable)")
    }

    fun tryRemoveBanner(key: String, destroy: Boolean) {
    }
}
