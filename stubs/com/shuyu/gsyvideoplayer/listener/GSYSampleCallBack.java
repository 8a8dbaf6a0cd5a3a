/*
 * Only four click callbacks and no interface, unlike GSYVideoPlayer's GSYSampleCallBack, which
 * implements VideoAllCallBack with many more.
 */
package com.shuyu.gsyvideoplayer.listener;

/**
 * Stand-in for GSYVideoPlayer's GSYSampleCallBack (the player is not rebuilt here): the player
 * reports the user's clicks to it; every method does nothing unless overridden.
 */
public class GSYSampleCallBack {
    public void onClickStartIcon(String url, Object... objects) {
    }

    public void onClickResume(String url, Object... objects) {
    }

    public void onClickStop(String url, Object... objects) {
    }

    public void onClickSeekbar(String url, Object... objects) {
    }
}
