package com.lornerel.lib.screening;

import android.content.Context;
import android.util.Base64;

import com.lornerel.lib.screening.bean.DeviceInfo;
import com.lornerel.lib.screening.bean.MediaInfo;
import com.lornerel.lib.screening.listener.DLNAControlCallback;
import com.lornerel.lib.screening.listener.DLNADeviceConnectListener;

import org.fourthline.cling.model.action.ActionInvocation;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URI;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Casts to one media renderer through its AVTransport service. A local file is served to it by the
 * lib's {@link MediaServer}; type 4 publishes the screen as a stream to the address in the system
 * property {@value #RTMP_PROPERTY} (default {@value #RTMP_DEFAULT}) and hands the renderer that.
 */
public class DLNAPlayer {
    public static final String RTMP_PROPERTY = "screening.rtmp";
    public static final String RTMP_DEFAULT = "rtmp://127.0.0.1:1935/live/screen";
    private static final int IMAGE = 1;
    private static final int AUDIO = 3;
    private static final int MIRROR = 4;

    private final Context context;
    /** One thread at most: this player's actions reach its renderer one after another, in call order. */
    private final ExecutorService actions = new ThreadPoolExecutor(0, 1, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<>());
    private volatile DLNADeviceConnectListener connectListener;
    private volatile DeviceInfo device;
    private volatile MediaInfo mediaInfo;
    private MediaServer mediaServer;

    public DLNAPlayer(Context context) {
        this.context = context;
    }

    public void setConnectListener(DLNADeviceConnectListener listener) {
        connectListener = listener;
    }

    /** Asks the renderer for its transport state; onConnect if it answers, else onDisconnect. */
    public void connect(DeviceInfo deviceInfo) {
        actions.execute(() -> {
            Upnp.Failure failure = null;
            try {
                Upnp.soap(deviceInfo.getControlUrl(), "GetTransportInfo");
            } catch (Upnp.Failure e) {
                failure = e;
            }
            device = failure == null ? deviceInfo : null;
            int code = failure == null ? 0 : failure.code;
            Upnp.onMain(() -> {
                DLNADeviceConnectListener listener = connectListener;
                if (listener != null && code == 0) {
                    listener.onConnect(deviceInfo, 0);
                } else if (listener != null) {
                    listener.onDisconnect(deviceInfo, 0, code);
                }
            });
        });
    }

    public void disconnect() {
        DeviceInfo old = device;
        device = null;
        DLNADeviceConnectListener listener = connectListener;
        if (old != null && listener != null) {
            Upnp.onMain(() -> listener.onDisconnect(old, 0, 0));
        }
    }

    public void setDataSource(MediaInfo mediaInfo) {
        this.mediaInfo = mediaInfo;
    }

    /** Hands the renderer the media (SetAVTransportURI with DIDL-Lite metadata), then Play. */
    public void start(DLNAControlCallback callback) {
        DeviceInfo target = device;
        MediaInfo media = mediaInfo;
        if (target == null || media == null) {
            fail(callback, null, -1, "No device or media");
        } else if (media.getMediaType() == MIRROR) {
            mirror(target, callback);
        } else {
            run(callback, () -> {
                String uri = media.getUri();
                if (uri == null || uri.isEmpty()) {
                    throw new IOException("No media");
                }
                String url = uri.startsWith("http://") || uri.startsWith("https://") ? uri : serve(target, media);
                String mime = URLConnection.guessContentTypeFromName(uri);
                int type = media.getMediaType();
                return cast(target, url, uri.substring(uri.lastIndexOf('/') + 1), type, mime != null ? mime
                        : type == IMAGE ? "image/jpeg" : type == AUDIO ? "audio/mpeg" : "video/mp4");
            });
        }
    }

    public void play(DLNAControlCallback callback) {
        control(callback, "Play", "Speed", "1");
    }

    public void pause(DLNAControlCallback callback) {
        control(callback, "Pause");
    }

    public void stop(DLNAControlCallback callback) {
        control(callback, "Stop");
    }

    /** Seeks to a time such as "0:01:05". */
    public void seekTo(String time, DLNAControlCallback callback) {
        control(callback, "Seek", "Unit", "REL_TIME", "Target", time);
    }

    public void stopMirror() {
        ScreenPublisher.stop();
        if (device != null) {
            stop(null);
        }
    }

    public synchronized void destroy() {
        device = null;
        if (mediaServer != null) {
            mediaServer.close();
            mediaServer = null;
        }
    }

    private void mirror(DeviceInfo target, DLNAControlCallback callback) {
        StreamPublisherParam param = new StreamPublisherParam();
        param.outputUrl = System.getProperty(RTMP_PROPERTY, RTMP_DEFAULT);
        ScreenPublisher.start(context, param, new ScreenPublisher.Callback() {
            @Override
            public void onStarted() {
                run(callback, () -> {
                    // the renderer plays the stream from this device, not from its own loopback
                    String host = URI.create(param.outputUrl).getHost();
                    String url = InetAddress.getByName(host).isLoopbackAddress()
                            ? param.outputUrl.replace("//" + host, "//"
                            + Upnp.localAddressTo(target.getControlUrl()).getHostAddress())
                            : param.outputUrl;
                    return cast(target, url, "Screen", 2, "video/x-flv");
                });
            }

            @Override
            public void onError(String message) {
                fail(callback, null, -1, message);
            }
        });
    }

    private ActionInvocation<?> cast(DeviceInfo target, String url, String title, int type, String mime)
            throws IOException {
        String metadata = "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\""
                + " xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\">"
                + "<item id=\"1\" parentID=\"0\" restricted=\"1\"><dc:title>" + Upnp.escape(title) + "</dc:title>"
                + "<upnp:class>" + (type == IMAGE ? "object.item.imageItem"
                : type == AUDIO ? "object.item.audioItem.musicTrack" : "object.item.videoItem") + "</upnp:class>"
                + "<res protocolInfo=\"http-get:*:" + mime + ":*\">" + Upnp.escape(url) + "</res></item></DIDL-Lite>";
        Upnp.soap(target.getControlUrl(), "SetAVTransportURI", "CurrentURI", url, "CurrentURIMetaData", metadata);
        return Upnp.soap(target.getControlUrl(), "Play", "Speed", "1");
    }

    /** The URL at which the media server, bound to the address that reaches target, serves media. */
    private synchronized String serve(DeviceInfo target, MediaInfo media) throws IOException {
        InetAddress local = Upnp.localAddressTo(target.getControlUrl());
        if (mediaServer != null && !mediaServer.address().equals(local)) {
            mediaServer.close();
            mediaServer = null;
        }
        if (mediaServer == null) {
            mediaServer = new MediaServer(local);
        }
        String id = media.getMediaId() != null ? media.getMediaId()
                : Base64.encodeToString(media.getUri().getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        return "http://" + local.getHostAddress() + ":" + mediaServer.port() + "/" + id;
    }

    private void control(DLNAControlCallback callback, String action, String... args) {
        DeviceInfo target = device;
        if (target == null) {
            fail(callback, null, -1, "No device");
        } else {
            run(callback, () -> Upnp.soap(target.getControlUrl(), action, args));
        }
    }

    private interface Call {
        ActionInvocation<?> run() throws IOException;
    }

    /** Runs call after this player's earlier actions and reports its result on the main thread. */
    private void run(DLNAControlCallback callback, Call call) {
        actions.execute(() -> {
            try {
                ActionInvocation<?> invocation = call.run();
                if (callback != null) {
                    Upnp.onMain(() -> callback.onSuccess(invocation));
                }
            } catch (Upnp.Failure e) {
                fail(callback, e.invocation, e.code, e.getMessage());
            } catch (IOException | RuntimeException e) {
                fail(callback, null, -1, String.valueOf(e));
            }
        });
    }

    private static void fail(DLNAControlCallback callback, ActionInvocation<?> invocation, int code, String message) {
        if (callback != null) {
            Upnp.onMain(() -> callback.onFailure(invocation, code, message));
        }
    }
}
