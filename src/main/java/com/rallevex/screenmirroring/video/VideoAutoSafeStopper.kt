/*
 * Ties a GSY player to the fragment's view lifecycle, so playback pauses on every onPause and the
 * player is released when the view is destroyed.
 */
package com.rallevex.screenmirroring.video

import androidx.fragment.app.Fragment
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.shuyu.gsyvideoplayer.video.StandardGSYVideoPlayer

/**
 * Pauses the local player when its screen pauses and releases it when the screen's view goes.
 */
object VideoAutoSafeStopper {
    fun attach(fragment: Fragment, player: StandardGSYVideoPlayer) {
        // viewLifecycleOwner throws while the fragment has no view, so attach must be called
        // between onCreateView and onDestroyView.
        fragment.viewLifecycleOwner.lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onPause(owner: LifecycleOwner) = player.onVideoPause()
            override fun onDestroy(owner: LifecycleOwner) = player.release()
        })
    }
}
