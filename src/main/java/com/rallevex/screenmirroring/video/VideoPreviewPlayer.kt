/*
 * Gives the GSY standard player its own layout and exposes the position of local playback.
 */
package com.rallevex.screenmirroring.video

import android.content.Context
import android.util.AttributeSet
import com.rallevex.screenmirroring.R
import com.shuyu.gsyvideoplayer.video.StandardGSYVideoPlayer

/**
 * The video screen's local player, on video_layout_preview.
 */
class VideoPreviewPlayer(context: Context, attrs: AttributeSet?) : StandardGSYVideoPlayer(context, attrs) {
    /**
     * The base player inflates this layout, so it must keep the view IDs the player looks up, such
     * as start and progress.
     */
    override fun getLayoutId() = R.layout.video_layout_preview

    /** Where the local playback is, in milliseconds. */
    val progress: Long
        get() = currentPositionWhenPlaying
}
