/*
 * Stand-in for the native RTMP client (librtmp behind JNI), which is not served. It does no RTMP
 * handshake: it opens a TCP socket to the URL's host and port (1935 when none is given) and sends
 * each packet as type (1 byte), tms (4 bytes), length (4 bytes) and the bytes, big-endian.
 */
package com.rallevex.rtmplib;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;

public class RTMPMuxer {
    private Socket socket;
    private DataOutputStream out;

    public synchronized boolean connect(String url) {
        try {
            URI uri = URI.create(url);
            socket = new Socket();
            socket.connect(new InetSocketAddress(uri.getHost(), uri.getPort() > 0 ? uri.getPort() : 1935), 5000);
            out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
            return true;
        } catch (IOException | IllegalArgumentException e) {
            disconnect();
            return false;
        }
    }

    public synchronized void sendData(byte[] data, int length, long tms, int type) {
        if (out == null) {
            return;
        }
        try {
            out.writeByte(type);
            out.writeInt((int) tms);
            out.writeInt(length);
            out.write(data, 0, length);
            out.flush();
        } catch (IOException e) {
            disconnect();
        }
    }

    public synchronized void disconnect() {
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException ignored) {
        }
        socket = null;
        out = null;
    }
}
