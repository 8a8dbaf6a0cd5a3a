/*
 * Reuses packet objects to save allocations. obtain takes the most recently recycled packet or
 * allocates a new one, and recycle returns a packet to a pool that holds at most 16.
 */
package com.rallevex.rtmplib;

import java.util.ArrayDeque;

/**
 * One media packet for the RTMP client (type 0 video, 2 audio; tms in milliseconds), kept in a
 * small pool.
 */
public class RTMPPackage {
    private static final int MAX_POOL_SIZE = 16;
    private static final ArrayDeque<RTMPPackage> sPool = new ArrayDeque<>();

    private byte[] buffer;
    private int type;
    private long tms;

    public static RTMPPackage obtain() {
        RTMPPackage rtmpPackage;
        synchronized (sPool) {
            rtmpPackage = sPool.poll();
        }
        if (rtmpPackage == null) {
            return new RTMPPackage();
        }
        // Reused packets are cleared here, not in recycle, so a pooled packet keeps its buffer
        // reachable until it is obtained again.
        rtmpPackage.buffer = null;
        rtmpPackage.type = 0;
        rtmpPackage.tms = 0;
        return rtmpPackage;
    }

    /**
     * After recycle the caller must stop using the packet, since obtain may hand it to another
     * thread. The lock guards only the pool, not the fields.
     */
    public void recycle() {
        synchronized (sPool) {
            if (sPool.size() < MAX_POOL_SIZE) {
                sPool.push(this);
            }
        }
    }

    public byte[] getBuffer() {
        return buffer;
    }

    public void setBuffer(byte[] buffer) {
        this.buffer = buffer;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public long getTms() {
        return tms;
    }

    public void setTms(long tms) {
        this.tms = tms;
    }
}
