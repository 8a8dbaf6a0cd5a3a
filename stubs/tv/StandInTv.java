/*
 * A loopback UPnP renderer for tests. A daemon thread answers SSDP searches with the address of
 * the HTTP description. The control handler parses each SOAP call, logs the action name, and
 * updates the transport fields that the getters expose.
 */
package tv;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Stand-in TV for tries and tests: a plain-Java DLNA/UPnP media renderer on 127.0.0.1. It answers
 * SSDP M-SEARCH (unicast, on the given UDP port), serves its device description and carries out
 * the AVTransport actions SetAVTransportURI, Play, Pause, Stop, Seek and GetTransportInfo, keeping
 * the state for a test to read. It plays nothing.
 * Run: java -cp target/classes tv.StandInTv --name "Living room TV" --ssdp-port 19000 [--http-port N]
 */
public class StandInTv {
    private static final String MEDIA_RENDERER = "urn:schemas-upnp-org:device:MediaRenderer:1";
    private static final String AV_TRANSPORT = "urn:schemas-upnp-org:service:AVTransport:1";

    private final String name;
    private final String udn = "uuid:" + UUID.randomUUID();
    private final int ssdpPort;
    private final int httpPort;
    private DatagramSocket ssdp;
    private HttpServer http;
    private final List<String> actions = Collections.synchronizedList(new ArrayList<>());
    private volatile String state = "NO_MEDIA_PRESENT";
    private volatile String currentUri;
    private volatile String currentUriMetaData;
    private volatile String seekUnit;
    private volatile String seekTarget;

    /** Ports of 0 take any free port. */
    public StandInTv(String name, int ssdpPort, int httpPort) {
        this.name = name;
        this.ssdpPort = ssdpPort;
        this.httpPort = httpPort;
    }

    public static void main(String[] args) throws IOException {
        String name = "Stand-in TV";
        int ssdpPort = 1900;
        int httpPort = 0;
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--name": name = args[i + 1]; break;
                case "--ssdp-port": ssdpPort = Integer.parseInt(args[i + 1]); break;
                case "--http-port": httpPort = Integer.parseInt(args[i + 1]); break;
                default: throw new IllegalArgumentException("Unknown option " + args[i]);
            }
        }
        StandInTv tv = new StandInTv(name, ssdpPort, httpPort);
        tv.start();
        Runtime.getRuntime().addShutdownHook(new Thread(tv::stop));
        System.out.println("[TV] " + name + ": SSDP 127.0.0.1:" + tv.getSsdpPort() + ", description "
                + tv.getLocation() + " (use -Dscreening.ssdp=127.0.0.1:" + tv.getSsdpPort() + ")");
    }

    public void start() throws IOException {
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        http = HttpServer.create(new InetSocketAddress(loopback, httpPort), 0);
        http.createContext("/description.xml", exchange -> answer(exchange, 200, description()));
        http.createContext("/AVTransport/control", this::control);
        http.start();
        ssdp = new DatagramSocket(new InetSocketAddress(loopback, ssdpPort));
        Thread thread = new Thread(this::answerSearches, "stand-in-tv-ssdp");
        thread.setDaemon(true);
        thread.start();
    }

    public void stop() {
        if (ssdp != null) {
            ssdp.close();
        }
        if (http != null) {
            http.stop(0);
        }
    }

    public int getSsdpPort() {
        return ssdp.getLocalPort();
    }

    public String getLocation() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/description.xml";
    }

    /** The names of the actions received, in order. */
    public List<String> getActions() {
        return new ArrayList<>(actions);
    }

    public String getState() {
        return state;
    }

    public String getCurrentUri() {
        return currentUri;
    }

    public String getCurrentUriMetaData() {
        return currentUriMetaData;
    }

    public String getSeekUnit() {
        return seekUnit;
    }

    public String getSeekTarget() {
        return seekTarget;
    }

    private void answerSearches() {
        byte[] buffer = new byte[2048];
        while (!ssdp.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                ssdp.receive(packet);
                String request = new String(buffer, 0, packet.getLength(), StandardCharsets.UTF_8);
                String st = null;
                for (String line : request.split("\r?\n")) {
                    if (line.toUpperCase(Locale.US).startsWith("ST:")) {
                        st = line.substring(3).trim();
                    }
                }
                // Only the ssdp:all and MediaRenderer search targets get a reply. A UPnP device
                // would also answer upnp:rootdevice and its own uuid, which are ignored here.
                if (!request.startsWith("M-SEARCH") || !("ssdp:all".equals(st) || MEDIA_RENDERER.equals(st))) {
                    continue;
                }
                // The reply is sent at once, ignoring the MX delay. This socket never joins the
                // multicast group and never sends NOTIFY announcements, as a real device does.
                byte[] reply = ("HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nEXT:\r\nLOCATION: " + getLocation()
                        + "\r\nSERVER: Java/1.0 UPnP/1.0 StandInTv/1.0\r\nST: " + MEDIA_RENDERER
                        + "\r\nUSN: " + udn + "::" + MEDIA_RENDERER + "\r\n\r\n").getBytes(StandardCharsets.UTF_8);
                ssdp.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
            } catch (IOException e) {
                if (!ssdp.isClosed()) {
                    System.out.println("[TV] SSDP: " + e);
                }
            }
        }
    }

    /**
     * Unlike a standard MediaRenderer, the description lists only AVTransport, with no
     * RenderingControl or ConnectionManager, and gives no SCPDURL or event URL for it.
     */
    private String description() {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><root xmlns=\"urn:schemas-upnp-org:device-1-0\">"
                + "<specVersion><major>1</major><minor>0</minor></specVersion><device><deviceType>" + MEDIA_RENDERER
                + "</deviceType><friendlyName>" + escape(name) + "</friendlyName><manufacturer>stand-in</manufacturer>"
                + "<modelName>StandInTv</modelName><UDN>" + udn + "</UDN><serviceList><service><serviceType>"
                + AV_TRANSPORT + "</serviceType><serviceId>urn:upnp-org:serviceId:AVTransport</serviceId>"
                + "<controlURL>/AVTransport/control</controlURL></service></serviceList></device></root>";
    }

    private void control(HttpExchange exchange) throws IOException {
        Map<String, String> in = new HashMap<>();
        String action;
        try {
            Document document = parse(exchange);
            Element call = firstElement(document.getElementsByTagNameNS("*", "Body").item(0));
            action = call.getLocalName();
            for (Node n = call.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n instanceof Element) {
                    in.put(n.getLocalName(), n.getTextContent());
                }
            }
        } catch (Exception e) {
            answer(exchange, 400, "");
            return;
        }
        actions.add(action);
        System.out.println("[TV] " + action + " " + in);
        String out = "";
        switch (action) {
            case "SetAVTransportURI":
                currentUri = in.get("CurrentURI");
                currentUriMetaData = in.get("CurrentURIMetaData");
                state = "STOPPED";
                break;
            case "Play":
                if (currentUri == null) {
                    fault(exchange, 701, "Transition not available");
                    return;
                }
                state = "PLAYING";
                break;
            case "Pause":
                state = "PAUSED_PLAYBACK";
                break;
            case "Stop":
                state = currentUri == null ? "NO_MEDIA_PRESENT" : "STOPPED";
                break;
            // Seek only records its arguments; the transport state and position stay unchanged.
            case "Seek":
                seekUnit = in.get("Unit");
                seekTarget = in.get("Target");
                break;
            case "GetTransportInfo":
                // Status and speed are fixed, whatever the state.
                out = "<CurrentTransportState>" + state + "</CurrentTransportState>"
                        + "<CurrentTransportStatus>OK</CurrentTransportStatus><CurrentSpeed>1</CurrentSpeed>";
                break;
            default:
                fault(exchange, 401, "Invalid Action");
                return;
        }
        answer(exchange, 200, envelope("<u:" + action + "Response xmlns:u=\"" + AV_TRANSPORT + "\">" + out
                + "</u:" + action + "Response>"));
    }

    private static void fault(HttpExchange exchange, int code, String description) throws IOException {
        answer(exchange, 500, envelope("<s:Fault><faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring>"
                + "<detail><UPnPError xmlns=\"urn:schemas-upnp-org:control-1-0\"><errorCode>" + code
                + "</errorCode><errorDescription>" + description + "</errorDescription></UPnPError></detail></s:Fault>"));
    }

    private static String envelope(String body) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\""
                + " s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>" + body + "</s:Body></s:Envelope>";
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=\"utf-8\"");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Document parse(HttpExchange exchange) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder().parse(exchange.getRequestBody());
    }

    private static Element firstElement(Node parent) {
        Node n = parent.getFirstChild();
        while (!(n instanceof Element)) {
            n = n.getNextSibling();
        }
        return (Element) n;
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
