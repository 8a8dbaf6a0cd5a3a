/*
 * Declares a sink that is opened with publisher parameters, takes encoded audio and video buffers
 * with their codec timing, and is then closed.
 */
package com.lornerel.lib.screening;

import android.media.MediaCodec;

/**
 * 媒体合并器
 */
public interface IMuxer {
    boolean open(StreamPublisherParam param);

    int close();

    void writeAudio(final byte[] buffer, final MediaCodec.BufferInfo bufferInfo, int track);

    void writeVideo(final byte[] buffer, final MediaCodec.BufferInfo bufferInfo, int track);

    String getMediaPath();
}
