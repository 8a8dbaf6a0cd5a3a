/*
 * Places a banner view in the fragment's ad container with vertical spacing only.
 */
package com.rallevex.screenmirroring.home

import com.rallevex.screenmirroring.utils.dp2px
import com.rallevex.screenmirroring.utils.layoutBannerAd

/**
 * Lays out the banner inside the ad container.
 */
internal class BannerLayoutAction(
    private val fragment: HomeFragment,
    private val banner: android.view.View,
) {
    fun layout() {
        // 10dp above and below, converted to pixels by dp2px; no horizontal margins.
        fragment.binding.adContainer.layoutBannerAd(
            banner = banner,
            marginLeft = 0,
            marginTop = 10f.dp2px(),
            marginRight = 0,
            marginBottom = 10f.dp2px(),
        )
    }
}
