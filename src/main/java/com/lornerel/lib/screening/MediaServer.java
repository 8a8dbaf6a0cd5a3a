package com.lornerel.lib.screening;

import android.util.Base64;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves local files to the renderer over HTTP: GET or HEAD /&lt;media id&gt;, where the media id
 * is the Base64 of the file's path; a single "bytes=" Range is answered with 206.
 */
final class MediaServer implements Runnable {
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d*)-(\\d*)");
    private final ServerSocket serverSocket;

    MediaServer(InetAddress address) throws IOException {
        serverSocket = new ServerSocket(0, 50, address);
        Upnp.EXECUTOR.execute(this);
    }

    InetAddress address() {
        return serverSocket.getInetAddress();
    }

    int port() {
        return serverSocket.getLocalPort();
    }

    void close() {
        try {
            serverSocket.close();
        } catch (IOException ignored) {
        }
    }

    @Override
    public void run() {
        while (!serverSocket.isClosed()) {
            try {
                Socket client = serverSocket.accept();
                Upnp.EXECUTOR.execute(() -> serve(client));
            } catch (IOException e) {
                return;
            }
        }
    }

    private static void serve(Socket client) {
        try (Socket socket = client) {
            InputStream in = socket.getInputStream();
            String[] request = readLine(in).split(" ");
            String range = null;
            for (String line; !(line = readLine(in)).isEmpty(); ) {
                if (line.toLowerCase(Locale.US).startsWith("range:")) {
                    range = line;
                }
            }
            OutputStream out = socket.getOutputStream();
            File file = new File(request.length < 2 ? "" : new String(
                    Base64.decode(request[1].substring(1), Base64.DEFAULT), StandardCharsets.UTF_8));
            long length = file.length();
            long from = 0;
            long to = length - 1;
            Matcher matcher = RANGE.matcher(range != null ? range : "");
            boolean partial = matcher.find();
            if (partial) {
                if (matcher.group(1).isEmpty()) {
                    from = Math.max(0, length - Long.parseLong(matcher.group(2)));
                } else {
                    from = Long.parseLong(matcher.group(1));
                    if (!matcher.group(2).isEmpty()) {
                        to = Math.min(to, Long.parseLong(matcher.group(2)));
                    }
                }
            }
            if (!file.isFile() || from > to && length > 0) {
                out.write(("HTTP/1.1 " + (file.isFile() ? "416 Range Not Satisfiable" : "404 Not Found")
                        + "\r\nContent-Length: 0\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                return;
            }
            String type = URLConnection.guessContentTypeFromName(file.getName());
            String head = (partial ? "HTTP/1.1 206 Partial Content\r\nContent-Range: bytes " + from + "-" + to + "/" + length
                    : "HTTP/1.1 200 OK")
                    + "\r\nContent-Type: " + (type != null ? type : "application/octet-stream")
                    + "\r\nContent-Length: " + (to - from + 1) + "\r\nAccept-Ranges: bytes\r\nConnection: close\r\n\r\n";
            out.write(head.getBytes(StandardCharsets.US_ASCII));
            if (!"HEAD".equals(request[0])) {
                try (RandomAccessFile data = new RandomAccessFile(file, "r")) {
                    data.seek(from);
                    byte[] buffer = new byte[64 * 1024];
                    for (long left = to - from + 1; left > 0; ) {
                        int n = data.read(buffer, 0, (int) Math.min(buffer.length, left));
                        if (n < 0) {
                            break;
                        }
                        out.write(buffer, 0, n);
                        left -= n;
                    }
                }
            }
            out.flush();
        } catch (IOException | RuntimeException ignored) {
            // the renderer closed the connection or sent a request that names no file
        }
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int c; (c = in.read()) != '\n'; ) {
            if (c < 0) {
                break;
            }
            if (c != '\r') {
                line.append((char) c);
            }
        }
        return line.toString();
    }
}
