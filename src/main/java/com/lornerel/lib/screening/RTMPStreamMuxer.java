/*
 * Publishes encoded audio and video to an RTMP server. open connects and starts one background
 * sender. The write methods shift each stream's times to start at zero and queue the packets. The
 * sender interleaves the two queues by millisecond timestamp and sends each packet. close stops
 * sending, disconnects and resets the queues, offsets and stream flags so that open can run again.
 * open, close and the sender's send step all synchronize on the instance.
 */
package com.lornerel.lib.screening;

import android.media.MediaCodec;
import android.text.TextUtils;
import android.util.Log;

import com.rallevex.rtmplib.RTMPMuxer;
import com.rallevex.rtmplib.RTMPPackage;

import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * RTMP流合并器
 */
public class RTMPStreamMuxer implements IMuxer {
    private static final String TAG = "RTMPStreamMuxer";

    /**
     * Kept for getMediaPath, so that method needs open to have been called first.
     */
    private StreamPublisherParam params;
    private RTMPMuxer mMuxer;
    /**
     * First presentation time seen for each stream, in microseconds; 0 means no base has been
     * taken yet.
     */
    private long mVideoPtsOffset;
    private long mAudioPtsOffset;
    private final AtomicBoolean mIsRunning = new AtomicBoolean(false);
    private final LinkedBlockingQueue<RTMPPackage> videoQueue = new LinkedBlockingQueue<>();
    private final LinkedBlockingQueue<RTMPPackage> audioQueue = new LinkedBlockingQueue<>();
    /**
     * Each flag is set by the first packet of its kind and picks which branch the send loop takes.
     */
    private boolean hasAudio = false;
    private boolean hasVideo = false;
    private ExecutorService mExecutor;

    @Override
    public synchronized boolean open(StreamPublisherParam param) {
        this.params = param;
        // An empty URL throws instead of returning false.
        if (TextUtils.isEmpty(param.outputUrl)) {
            throw new IllegalArgumentException("Param outputUrl is empty");
        }
        mMuxer = new RTMPMuxer();
        // If the connection fails, no sender starts and mIsRunning stays false, so later writes
        // are dropped.
        boolean isConnected = mMuxer.connect(param.outputUrl);
        Log.d(TAG, String.format(Locale.CHINA, "open: isConnected: %b", isConnected));
        Log.d(TAG, String.format("open: %s", param.outputUrl));
        if (isConnected) {
            start();
        }
        return isConnected;
    }

    @Override
    public void writeAudio(byte[] buffer, MediaCodec.BufferInfo bufferInfo, int track) {
        // Rewrites the caller's BufferInfo in place before the time is read for queueing.
        resetAudioPts(bufferInfo);
        // 2: 音频包类型
        pushPackage(buffer, bufferInfo.presentationTimeUs, 2);
    }

    @Override
    public void writeVideo(byte[] buffer, MediaCodec.BufferInfo bufferInfo, int track) {
        resetVideoPts(bufferInfo);
        // 0: 视频包类型
        pushPackage(buffer, bufferInfo.presentationTimeUs, 0);
    }

    /**
     * Type 0 goes to the video queue and every other type to the audio queue; times go from µs to
     * ms, e.g. 1,234,567 µs becomes 1234.
     */
    private void pushPackage(byte[] buffer, long presentationTimeUs, int type) {
        // Checked before a pooled package is obtained, so writes made before a successful open or
        // after close take nothing from the pool.
        if (!mIsRunning.get()) {
            return;
        }
        RTMPPackage rtmpPackage = RTMPPackage.obtain();
        rtmpPackage.setBuffer(buffer);
        rtmpPackage.setType(type);
        rtmpPackage.setTms(presentationTimeUs / 1000);
        if (type == 0) {
            hasVideo = true;
            videoQueue.add(rtmpPackage);
        } else {
            hasAudio = true;
            audioQueue.add(rtmpPackage);
        }
    }

    /**
     * Example: a first frame at 5,000,000 µs sets the offset and becomes 0, and the next frame at
     * 5,023,000 µs becomes 23,000. If the first time is exactly 0, the offset stays unset and the
     * next frame becomes the base.
     */
    private void resetAudioPts(MediaCodec.BufferInfo bufferInfo) {
        if (mAudioPtsOffset == 0) {
            mAudioPtsOffset = bufferInfo.presentationTimeUs;
            bufferInfo.presentationTimeUs = 0L;
        } else {
            bufferInfo.presentationTimeUs -= mAudioPtsOffset;
        }
    }

    private void resetVideoPts(MediaCodec.BufferInfo bufferInfo) {
        if (mVideoPtsOffset == 0) {
            mVideoPtsOffset = bufferInfo.presentationTimeUs;
            bufferInfo.presentationTimeUs = 0L;
        } else {
            bufferInfo.presentationTimeUs -= mVideoPtsOffset;
        }
    }

    private void start() {
        mIsRunning.set(true);
        // Each open creates a new single-thread executor, shut down by close. The loop keeps polling
        // without waiting while the queue it needs is empty.
        mExecutor = Executors.newSingleThreadExecutor();
        mExecutor.execute(() -> {
            while (mIsRunning.get()) {
                RTMPPackage rtmpPackage = null;
                try {
                    RTMPPackage audioP = audioQueue.peek();
                    RTMPPackage videoP = videoQueue.peek();
                    // Once both streams have been seen, nothing is sent until audio is queued;
                    // with no video pending, audio goes alone.
                    if (hasVideo && hasAudio) {
                        if (audioP == null) {
                            continue;
                        } else if (videoP == null) {
                            rtmpPackage = audioQueue.take();
                        } else {
                            // 音频积压过多时丢弃积压的音频包，只留最新的一个
                            int audioSize = audioQueue.size();
                            // Example: with 8 audio packets queued, the loop takes 7 and keeps the
                            // newest, which is then compared against video.
                            if (audioSize > 5) {
                                for (int i = 1; i < audioSize; i++) {
                                    audioQueue.take();
                                }
                                audioP = audioQueue.peek();
                            }
                            // Equal timestamps send video first, e.g. audio 40 ms against video 40
                            // ms.
                            if (audioP.getTms() < videoP.getTms()) {
                                rtmpPackage = audioQueue.take();
                            } else {
                                rtmpPackage = videoQueue.take();
                            }
                        }
                    } else if (hasAudio) {
                        if (audioP == null) {
                            continue;
                        }
                        // 音频积压过多时丢弃积压的音频包，只留最新的一个
                        int audioSize = audioQueue.size();
                        if (audioSize > 5) {
                            for (int i = 1; i < audioSize; i++) {
                                audioQueue.take();
                            }
                        }
                        rtmpPackage = audioQueue.take();
                    } else {
                        // Covers video-only streams, and also the start, when neither flag is set
                        // and the video queue is empty.
                        if (videoP == null) {
                            continue;
                        }
                        rtmpPackage = videoQueue.take();
                    }
                } catch (InterruptedException e) {
                    /*ignore*/
                }
                // Null only when a take was interrupted.
                if (rtmpPackage == null) {
                    continue;
                }
                byte[] data = rtmpPackage.getBuffer();
                int type = rtmpPackage.getType();
                long tms = rtmpPackage.getTms();
                // Recycled only once read, as the writer may take it from the pool at once.
                rtmpPackage.recycle();
                // Empty buffers are skipped after recycling, so their pooled package is still
                // returned.
                if (data == null || data.length == 0) {
                    continue;
                }
                // close waits for a send in progress, and no send starts after it.
                synchronized (RTMPStreamMuxer.this) {
                    if (mIsRunning.get()) {
                        mMuxer.sendData(data, data.length, tms, type);
                    }
                }
            }
        });
    }

    @Override
    public synchronized int close() {
        // The send loop exits after its current pass. Packets still in the queues are dropped, and
        // a reopen starts its times and streams afresh.
        mIsRunning.set(false);
        // Null when open never connected.
        if (mExecutor != null) {
            mExecutor.shutdown();
        }
        mMuxer.disconnect();
        videoQueue.clear();
        audioQueue.clear();
        mVideoPtsOffset = 0;
        mAudioPtsOffset = 0;
        hasAudio = false;
        hasVideo = false;
        // Always reports 0.
        return 0;
    }

    @Override
    public String getMediaPath() {
        // Returns the RTMP URL that open connected to.
        return params.outputUrl;
    }
}
