/*
 * Does the lib's blocking network work. It builds SOAP envelopes for AVTransport actions and posts
 * them over HttpURLConnection, fetches device descriptions and turns them into DeviceInfo, and
 * finds the local interface that routes to a device. Every request goes through open, so all
 * requests share the same timeouts, and read turns either the normal body or the error body into
 * text. Replies are parsed namespace-aware, which lets text look tags up by local name in any
 * namespace.
 */
package com.lornerel.lib.screening;

import android.os.Handler;
import android.os.Looper;

import com.lornerel.lib.screening.bean.DeviceInfo;

import org.fourthline.cling.model.action.ActionInvocation;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * The screening lib's network plumbing: the executor for the TV search and the media server,
 * posting to the main thread, HTTP GET, UPnP SOAP actions on the AVTransport service and reading
 * device descriptions.
 */
final class Upnp {
    /**
     * A cached pool starts a thread when none is idle and reuses idle ones, so a long-running task
     * never holds up short ones behind it.
     */
    static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();
    static final String AV_TRANSPORT = "urn:schemas-upnp-org:service:AVTransport:1";

    private Upnp() {
    }

    static void onMain(Runnable runnable) {
        // A new Handler on each call only targets the main looper. The runnable always runs later
        // through the queue, even when onMain is itself called on the main thread.
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    static String get(String url) throws IOException {
        HttpURLConnection connection = open(url);
        // The status is read first so that read can pick the error stream for 4xx and 5xx, and an
        // error page comes back as text instead of an exception.
        return read(connection, connection.getResponseCode());
    }

    /**
     * Sends an AVTransport action (InstanceID 0, then the name/value pairs of args) and returns it;
     * a fault or an I/O error throws a {@link Failure}.
     */
    static ActionInvocation<?> soap(String controlUrl, String action, String... args) throws Failure {
        StringBuilder body = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\""
                + " s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body><u:")
                .append(action).append(" xmlns:u=\"").append(AV_TRANSPORT).append("\"><InstanceID>0</InstanceID>");
        // args must hold name/value pairs, so ("Speed", "1") adds <Speed>1</Speed>. An odd count
        // throws ArrayIndexOutOfBoundsException here, before any request is made, and a null value
        // fails in escape.
        for (int i = 0; i < args.length; i += 2) {
            body.append('<').append(args[i]).append('>').append(escape(args[i + 1]))
                    .append("</").append(args[i]).append('>');
        }
        body.append("</u:").append(action).append("></s:Body></s:Envelope>");
        ActionInvocation<?> invocation = new ActionInvocation<>(action);
        try {
            HttpURLConnection connection = open(controlUrl);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"");
            connection.setRequestProperty("SOAPACTION", "\"" + AV_TRANSPORT + "#" + action + "\"");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            int status = connection.getResponseCode();
            String answer = read(connection, status);
            if (status != HttpURLConnection.HTTP_OK) {
                Document fault = parse(answer);
                String code = text(fault, "errorCode");
                String description = text(fault, "errorDescription");
                // The code comes from the UPnP errorCode when there is one, else from the HTTP
                // status, so a 500 whose fault lacks errorCode gives 500. A body that isn't XML
                // makes parse throw, and a non-numeric errorCode throws NumberFormatException.
                // Both land in the catch below and give -1.
                throw new Failure(invocation, code != null ? Integer.parseInt(code.trim()) : status,
                        description != null ? description : "HTTP " + status);
            }
            return invocation;
        } catch (IOException | RuntimeException e) {
            // A Failure thrown above is also an IOException, so it passes through unchanged.
            // Anything else, timeouts included, becomes a Failure with code -1 and the exception's
            // text.
            throw e instanceof Failure ? (Failure) e : new Failure(invocation, -1, String.valueOf(e));
        }
    }

    /**
     * Reads a device description fetched from location: its friendlyName and the AVTransport
     * control URL resolved against URLBase or the location; null when it has no AVTransport.
     */
    static DeviceInfo parseDescription(String location, String xml) throws IOException {
        Document document = parse(xml);
        String base = text(document, "URLBase");
        // The wildcard also matches services of embedded devices, in document order, so the first
        // AVTransport service with a controlURL wins.
        NodeList services = document.getElementsByTagNameNS("*", "service");
        for (int i = 0; i < services.getLength(); i++) {
            Element service = (Element) services.item(i);
            String type = text(service, "serviceType");
            String control = text(service, "controlURL");
            if (type != null && type.trim().startsWith("urn:schemas-upnp-org:service:AVTransport:")
                    && control != null) {
                URL resolved = new URL(new URL(base != null ? base.trim() : location), control.trim());
                String name = text(document, "friendlyName");
                return new DeviceInfo(name != null ? name.trim() : location, location, resolved.toString());
            }
        }
        return null;
    }

    /** The local address that reaches the host of url (no packet is sent). */
    static InetAddress localAddressTo(String url) throws IOException {
        URL target = new URL(url);
        try (DatagramSocket socket = new DatagramSocket()) {
            // Connecting a UDP socket only chooses a route, so the system fills in the local
            // address of the interface toward that host. A URL without a port uses the protocol
            // default, which is 80 for http.
            socket.connect(InetAddress.getByName(target.getHost()),
                    target.getPort() > 0 ? target.getPort() : target.getDefaultPort());
            return socket.getLocalAddress();
        }
    }

    /**
     * & is replaced first, so the & inside entities added later is not escaped again: a<b&c
     * becomes a&lt;b&amp;c.
     */
    static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;");
    }

    private static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // A device that goes silent turns into an IOException after 3 s to connect or 5 s per
        // read, instead of blocking the thread.
        connection.setConnectTimeout(3000);
        connection.setReadTimeout(5000);
        return connection;
    }

    private static String read(HttpURLConnection connection, int status) throws IOException {
        // getInputStream throws for 4xx and 5xx, so those statuses read the error stream instead.
        // That stream can be null, which yields an empty string.
        InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        if (in != null) {
            try (InputStream stream = in) {
                byte[] buffer = new byte[4096];
                for (int n; (n = stream.read(buffer)) > 0; ) {
                    bytes.write(buffer, 0, n);
                }
            }
        }
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }

    private static Document parse(String xml) throws IOException {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // text matches by local name, and DOM sets a local name only on nodes built by a
            // namespace-aware parser.
            factory.setNamespaceAware(true);
            return factory.newDocumentBuilder()
                    .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IOException("Bad XML: " + e.getMessage(), e);
        }
    }

    /** Text of the first element named localName under node, or null. */
    private static String text(Node node, String localName) {
        // Searches all descendants, not only direct children. Any node other than a Document or an
        // Element throws ClassCastException.
        NodeList list = node instanceof Document ? ((Document) node).getElementsByTagNameNS("*", localName)
                : ((Element) node).getElementsByTagNameNS("*", localName);
        return list.getLength() > 0 ? list.item(0).getTextContent() : null;
    }

    /** A failed action: the UPnP error code (else the HTTP status, else -1) and message. */
    static final class Failure extends IOException {
        final ActionInvocation<?> invocation;
        final int code;

        Failure(ActionInvocation<?> invocation, int code, String message) {
            super(message);
            this.invocation = invocation;
            this.code = code;
        }
    }
}
