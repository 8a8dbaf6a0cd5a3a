/*
 * Collects the video-URL flow, letting WebVideoFoundCollector update the fragment.
 */
package com.rallevex.screenmirroring.video

suspend fun NetVideoFragment.collectHasVideoUrl() {
    hasVideoUrlStateFlow.collect(WebVideoFoundCollector(this@collectHasVideoUrl))
}
