/*
 * Places a banner view into the net video fragment's ad container.
 */
package com.rallevex.screenmirroring.video

import android.view.View
import com.rallevex.screenmirroring.utils.layoutBannerAd

suspend fun NetVideoFragment.layoutBanner(banner: View) {
    binding.adContainer.layoutBannerAd(banner)
}
