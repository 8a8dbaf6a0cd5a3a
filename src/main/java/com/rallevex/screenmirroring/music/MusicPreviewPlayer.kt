/*
 * Reuses the library's standard video player with its own bar layout, and adds a position getter
 * and a plain play call.
 */
package com.rallevex.screenmirroring.music

import android.content.Context
import android.util.AttributeSet
import com.rallevex.screenmirroring.R
import com.shuyu.gsyvideoplayer.video.StandardGSYVideoPlayer

/**
 * The music screen's local player bar, on music_layout_preview.
 */
class MusicPreviewPlayer(context: Context, attrs: AttributeSet?) : StandardGSYVideoPlayer(context, attrs) {
    /**
     * The substituted layout has to carry the view ids the base player looks up.
     */
    override fun getLayoutId() = R.layout.music_layout_preview

    /** Where the local playback is, in milliseconds. */
    val progress: Long
        get() = currentPositionWhenPlaying

    fun play() = startPlayLogic()
}
