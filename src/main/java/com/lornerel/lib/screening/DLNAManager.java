package com.lornerel.lib.screening;

import android.content.Context;

import com.lornerel.lib.screening.bean.DeviceInfo;
import com.lornerel.lib.screening.listener.DLNARegistryListener;
import com.lornerel.lib.screening.listener.DLNAStateCallback;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Finds UPnP media renderers: an SSDP M-SEARCH, then each answer's description. The search goes to
 * the address in the system property {@value #SSDP_PROPERTY} (host:port), by default the SSDP
 * multicast group {@value #SSDP_DEFAULT}.
 */
public class DLNAManager {
    public static final String SSDP_PROPERTY = "screening.ssdp";
    public static final String SSDP_DEFAULT = "239.255.255.250:1900";
    private static final String MEDIA_RENDERER = "urn:schemas-upnp-org:device:MediaRenderer:1";
    private static final DLNAManager INSTANCE = new DLNAManager();

    private final List<DLNARegistryListener> listeners = new CopyOnWriteArrayList<>();
    /** The renderers found, by description URL; guarded by this. */
    private final Map<String, DeviceInfo> devices = new LinkedHashMap<>();
    /** The socket of the running search, null when none; guarded by this. */
    private DatagramSocket searchSocket;

    public static DLNAManager getInstance() {
        return INSTANCE;
    }

    public void init(Context context, DLNAStateCallback callback) {
        Upnp.onMain(callback::onConnected);
    }

    public void registerListener(DLNARegistryListener listener) {
        listeners.add(listener);
    }

    public void unregisterListener(DLNARegistryListener listener) {
        listeners.remove(listener);
    }

    /**
     * Searches for maxSeconds (a newer search replaces a running one); renderers that do not
     * answer it are dropped at its end. Listeners get the list whenever it changes.
     */
    public void startBrowser(int maxSeconds) {
        Upnp.EXECUTOR.execute(() -> search(maxSeconds));
    }

    public void destroy() {
        synchronized (this) {
            if (searchSocket != null) {
                searchSocket.close();
                searchSocket = null;
            }
            devices.clear();
        }
        listeners.clear();
    }

    private void search(int maxSeconds) {
        DatagramSocket socket;
        synchronized (this) {
            if (searchSocket != null) {
                searchSocket.close();
            }
            try {
                searchSocket = socket = new DatagramSocket();
            } catch (IOException e) {
                searchSocket = null;
                return;
            }
        }
        try {
            String target = System.getProperty(SSDP_PROPERTY, SSDP_DEFAULT);
            int colon = target.lastIndexOf(':');
            byte[] request = ("M-SEARCH * HTTP/1.1\r\nHOST: " + target + "\r\nMAN: \"ssdp:discover\"\r\nMX: "
                    + Math.max(1, Math.min(5, maxSeconds)) + "\r\nST: " + MEDIA_RENDERER + "\r\n\r\n")
                    .getBytes(StandardCharsets.US_ASCII);
            DatagramPacket packet = new DatagramPacket(request, request.length,
                    InetAddress.getByName(target.substring(0, colon)), Integer.parseInt(target.substring(colon + 1)));
            socket.send(packet);
            socket.send(packet);
            Set<String> answered = new HashSet<>();
            byte[] buffer = new byte[2048];
            long end = System.currentTimeMillis() + maxSeconds * 1000L;
            for (long left; (left = end - System.currentTimeMillis()) > 0; ) {
                DatagramPacket answer = new DatagramPacket(buffer, buffer.length);
                socket.setSoTimeout((int) left);
                try {
                    socket.receive(answer);
                } catch (SocketTimeoutException e) {
                    break;
                }
                String location = location(new String(buffer, 0, answer.getLength(), StandardCharsets.UTF_8));
                if (location != null && answered.add(location)) {
                    try {
                        DeviceInfo device = Upnp.parseDescription(location, Upnp.get(location));
                        if (device != null) {
                            update(socket, device, null);
                        }
                    } catch (IOException | RuntimeException ignored) {
                        // a renderer whose description can't be read is left out
                    }
                }
            }
            update(socket, null, answered);
        } catch (IOException | RuntimeException ignored) {
            // closed by destroy() or a newer search, or the search address is unusable
        } finally {
            socket.close();
        }
    }

    /** Adds found, or keeps only the devices whose location is in answered; reports a change. */
    private synchronized void update(DatagramSocket search, DeviceInfo found, Set<String> answered) {
        if (search != searchSocket) {
            return;
        }
        boolean changed;
        if (found != null) {
            changed = !devices.containsKey(found.getLocation());
            if (changed) {
                devices.put(found.getLocation(), found);
            }
        } else {
            changed = devices.keySet().retainAll(answered);
            searchSocket = null;
        }
        if (changed) {
            List<DeviceInfo> list = Collections.unmodifiableList(new ArrayList<>(devices.values()));
            Upnp.onMain(() -> {
                for (DLNARegistryListener listener : listeners) {
                    listener.onDeviceChanged(list);
                }
            });
        }
    }

    /** The LOCATION header of an SSDP answer, or null. */
    private static String location(String message) {
        for (String line : message.split("\r?\n")) {
            int colon = line.indexOf(':');
            if (colon > 0 && line.substring(0, colon).trim().toUpperCase(Locale.US).equals("LOCATION")) {
                return line.substring(colon + 1).trim();
            }
        }
        return null;
    }
}
