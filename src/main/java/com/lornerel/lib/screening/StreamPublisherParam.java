/*
 * Mutable settings for publishing the screen stream. Every public field has a default, so callers
 * set only the output address and whatever differs.
 */
package com.lornerel.lib.screening;

/**
 * 推流参数: where the screen stream goes and how it is encoded.
 */
public class StreamPublisherParam {
    /** The stream's address, e.g. rtmp://host:1935/live/screen. */
    public String outputUrl;
    /**
     * The default frame is portrait: 720 wide and 1280 high.
     */
    public int width = 720;
    public int height = 1280;
    public int videoBitRate = 2_000_000;
    public int frameRate = 25;
    /** Seconds between key frames. */
    public int iFrameInterval = 1;
    /** Publishes the microphone too when RECORD_AUDIO is granted. */
    public boolean audioEnabled = true;
    public int audioSampleRate = 44100;
    public int audioBitRate = 64_000;
}
