// Stand-in for an Indigo home-automation server (a server that commands other machines, not rebuilt here):
// a plain HTTP server on a loopback address that the app's own loaders and commands talk to. It serves
// /serverrequest and /servercommand (form field rawxml holding a <Packet>), /AndroidClientHelper/ and the
// DomoPad plugin's /message/com.zennorio.domoPadMobileClient/ endpoints from the home in IndigoHome and the
// control pages from IndigoControlPages, can demand HTTP Digest sign-in, and announces itself by mDNS. More
// request names and paths can be added with addRequestHandler, addCommandHandler and addContext.
package standin.indigo;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Element;
import org.xml.sax.InputSource;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;
import javax.xml.parsers.DocumentBuilderFactory;

public class IndigoStandInServer {
    public static final String SERVICE_TYPE = "_http._tcp.local.";
    public static final String SERVICE_NAME_PREFIX = "Indigo - ";
    static final String REALM = "Indigo Control Server";

    /** Answers one packet from its Data element (null when the packet has none). Returns null to leave it to the next handler. */
    public interface PacketHandler {
        String handle(Element data) throws Failure;
    }

    /** An answer other than 200: the status and the text body sent with it. */
    public static class Failure extends Exception {
        final int status;

        public Failure(int status, String body) {
            super(body);
            this.status = status;
        }
    }

    private final HttpServer mServer;
    private final ExecutorService mExecutor;
    private final InetAddress mAddress;
    private final String mUser;
    private final String mPassword;
    private final Set<String> mNonces = ConcurrentHashMap.newKeySet();
    private final SecureRandom mRandom = new SecureRandom();
    private final Map<String, List<PacketHandler>> mRequestHandlers = new HashMap<>();
    private final Map<String, List<PacketHandler>> mCommandHandlers = new HashMap<>();
    private final IndigoHome mHome;
    private final IndigoControlPages mControlPages;
    private JmDNS mJmDNS;
    private boolean mStopped;

    public static IndigoStandInServer start(String host, int port, String user, String password) throws IOException {
        try (InputStream home = IndigoStandInServer.class.getResourceAsStream("home.xml")) {
            return start(host, port, user, password, home);
        }
    }

    /** As start(host, port, user, password), with the home read from the given data file instead of home.xml. */
    public static IndigoStandInServer start(String host, int port, String user, String password, InputStream homeData) throws IOException {
        IndigoStandInServer server = new IndigoStandInServer(host, port, user, password, homeData);
        server.mServer.start();
        return server;
    }

    private IndigoStandInServer(String host, int port, String user, String password, InputStream homeData) throws IOException {
        mAddress = InetAddress.getByName(host);
        mUser = (user == null || user.isEmpty()) ? null : user;
        mPassword = password == null ? "" : password;
        mHome = new IndigoHome(this, homeData);
        mServer = HttpServer.create(new InetSocketAddress(mAddress, port), 0);
        mExecutor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "IndigoStandIn-http");
            t.setDaemon(true);
            return t;
        });
        mServer.setExecutor(mExecutor);
        addContext("/", exchange -> send(exchange, 404, "404 Not Found"));
        addContext("/serverrequest", exchange -> servePacket(exchange, mRequestHandlers));
        addContext("/servercommand", exchange -> servePacket(exchange, mCommandHandlers));
        mHome.register();
        mControlPages = new IndigoControlPages(this);
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    public IndigoHome getHome() {
        return mHome;
    }

    public IndigoControlPages getControlPages() {
        return mControlPages;
    }

    public void stop() {
        mServer.stop(0);
        mExecutor.shutdownNow();
        JmDNS jmdns;
        synchronized (this) {
            mStopped = true;
            jmdns = mJmDNS;
            mJmDNS = null;
        }
        if (jmdns != null) closeInBackground(jmdns);
    }

    /**
     * Announces "Indigo - <server name>" of type _http._tcp.local. on the served port, bound to the
     * server's address, from a background thread; where multicast is missing it logs and gives up.
     */
    public void announce() {
        Thread announcer = new Thread(() -> {
            try {
                JmDNS jmdns = JmDNS.create(mAddress, "indigo-standin");
                jmdns.registerService(ServiceInfo.create(SERVICE_TYPE, SERVICE_NAME_PREFIX + getServerName(), getPort(), "path=/"));
                synchronized (this) {
                    if (!mStopped) {
                        mJmDNS = jmdns;
                        return;
                    }
                }
                closeInBackground(jmdns);
            } catch (IOException | RuntimeException e) {
                System.err.println("Indigo stand-in: mDNS announcement failed: " + e);
            }
        }, "IndigoStandIn-mDNS");
        announcer.setDaemon(true);
        announcer.start();
    }

    private static void closeInBackground(JmDNS jmdns) {
        Thread closer = new Thread(() -> {
            try {
                jmdns.unregisterAllServices();
                jmdns.close();
            } catch (IOException | RuntimeException ignored) {
            }
        }, "IndigoStandIn-mDNS-close");
        closer.setDaemon(true);
        closer.start();
    }

    //region Extension points
    public synchronized void addRequestHandler(String name, PacketHandler handler) {
        mRequestHandlers.computeIfAbsent(name, k -> new ArrayList<>()).add(handler);
    }

    public synchronized void addCommandHandler(String name, PacketHandler handler) {
        mCommandHandlers.computeIfAbsent(name, k -> new ArrayList<>()).add(handler);
    }

    /** Serves a path (and everything below it) behind the sign-in check, one request at a time with the home. */
    public void addContext(String path, HttpHandler handler) {
        mServer.createContext(path, exchange -> {
            try {
                if (!authorized(exchange)) {
                    challenge(exchange);
                    return;
                }
                synchronized (this) {
                    handler.handle(exchange);
                }
            } catch (RuntimeException e) {
                e.printStackTrace();
                send(exchange, 500, "error");
            } finally {
                exchange.close();
            }
        });
    }

    /** Runs a command by name as /servercommand would, e.g. an action of an action group or schedule. */
    public synchronized String runCommand(String name, Element data) throws Failure {
        return dispatch(mCommandHandlers, name, data);
    }
    //endregion

    //region Packets
    private void servePacket(HttpExchange exchange, Map<String, List<PacketHandler>> handlers) throws IOException {
        String rawXml = readForm(exchange).get("rawxml");
        Element packet;
        try {
            packet = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(rawXml))).getDocumentElement();
        } catch (Exception e) {
            send(exchange, 500, "error");
            return;
        }
        try {
            String body = dispatch(handlers, IndigoHome.text(packet, "Name"), IndigoHome.child(packet, "Data"));
            exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
            send(exchange, 200, body);
        } catch (Failure f) {
            send(exchange, f.status, f.getMessage());
        }
    }

    private String dispatch(Map<String, List<PacketHandler>> handlers, String name, Element data) throws Failure {
        for (PacketHandler handler : handlers.getOrDefault(name, new ArrayList<>())) {
            String answer = handler.handle(data);
            if (answer != null) return answer;
        }
        throw new Failure(500, "error");
    }
    //endregion

    //region HTTP helpers
    public static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        if (!exchange.getResponseHeaders().containsKey("Content-Type")) {
            exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        }
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
    }

    /** Form fields of a POST body (or of the query for a GET); values the client did not encode are taken as they are. */
    public static Map<String, String> readForm(HttpExchange exchange) throws IOException {
        String encoded = "GET".equals(exchange.getRequestMethod())
                ? exchange.getRequestURI().getRawQuery()
                : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> fields = new LinkedHashMap<>();
        if (encoded == null || encoded.isEmpty()) return fields;
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) fields.put(decode(pair), "");
            else fields.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
        }
        return fields;
    }

    private static String decode(String text) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '+') {
                out.write(' ');
            } else if (c == '%' && i + 2 < text.length() && isHex(text.charAt(i + 1)) && isHex(text.charAt(i + 2))) {
                out.write(Integer.parseInt(text.substring(i + 1, i + 3), 16));
                i += 2;
            } else {
                int end = Character.isHighSurrogate(c) && i + 1 < text.length() ? i + 2 : i + 1;
                out.writeBytes(text.substring(i, end).getBytes(StandardCharsets.UTF_8));
                i = end - 1;
            }
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    private static boolean isHex(char c) {
        return Character.digit(c, 16) >= 0;
    }
    //endregion

    //region Digest sign-in
    private boolean authorized(HttpExchange exchange) {
        if (mUser == null) return true;
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.regionMatches(true, 0, "Digest ", 0, 7)) return false;
        Map<String, String> p = parseAuthParams(header.substring(7));
        String nonce = p.get("nonce");
        String uri = p.get("uri");
        if (nonce == null || !mNonces.contains(nonce) || !mUser.equals(p.get("username")) || !REALM.equals(p.get("realm"))
                || !"auth".equals(p.get("qop")) || uri == null || !uri.equals(exchange.getRequestURI().toString())) {
            return false;
        }
        String ha1 = md5(mUser + ":" + REALM + ":" + mPassword);
        String ha2 = md5(exchange.getRequestMethod() + ":" + uri);
        String expected = md5(ha1 + ":" + nonce + ":" + p.get("nc") + ":" + p.get("cnonce") + ":auth:" + ha2);
        return expected.equalsIgnoreCase(p.get("response"));
    }

    private void challenge(HttpExchange exchange) throws IOException {
        byte[] nonceBytes = new byte[16];
        mRandom.nextBytes(nonceBytes);
        String nonce = hex(nonceBytes);
        mNonces.add(nonce);
        exchange.getResponseHeaders().set("WWW-Authenticate",
                "Digest realm=\"" + REALM + "\", nonce=\"" + nonce + "\", qop=\"auth\", algorithm=MD5");
        send(exchange, 401, "401 Unauthorized");
    }

    /** name=value and name="value" pairs separated by commas (commas inside quotes kept). */
    private static Map<String, String> parseAuthParams(String text) {
        Map<String, String> params = new HashMap<>();
        int i = 0;
        while (i < text.length()) {
            int eq = text.indexOf('=', i);
            if (eq < 0) break;
            String name = text.substring(i, eq).replace(",", "").trim().toLowerCase();
            int j = eq + 1;
            String value;
            if (j < text.length() && text.charAt(j) == '"') {
                int close = text.indexOf('"', j + 1);
                if (close < 0) close = text.length();
                value = text.substring(j + 1, close);
                i = close + 1;
            } else {
                int comma = text.indexOf(',', j);
                if (comma < 0) comma = text.length();
                value = text.substring(j, comma).trim();
                i = comma;
            }
            params.put(name, value);
            while (i < text.length() && (text.charAt(i) == ',' || text.charAt(i) == ' ')) i++;
        }
        return params;
    }

    private static String md5(String text) {
        try {
            return hex(MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.ISO_8859_1)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) sb.append(String.format("%02x", b));
        return sb.toString();
    }
    //endregion

    //region State for tests
    public synchronized String getServerName() {
        return mHome.serverName;
    }

    public synchronized void setPrismReflectorName(String reflectorName) {
        mHome.prismReflectorName = reflectorName;
    }

    public synchronized long getChangeCount() {
        return mHome.changeCount;
    }

    public synchronized String getDeviceState(String deviceName, String stateName) {
        IndigoHome.Value v = mHome.deviceNamed(deviceName).states.get(stateName);
        return v == null ? null : v.text;
    }

    public synchronized String getDeviceProperty(String deviceName, String propertyName) {
        IndigoHome.Value v = mHome.deviceNamed(deviceName).properties.get(propertyName);
        return v == null ? null : v.text;
    }

    /** A change made at the server itself: the next status request reports it, with history and log. */
    public synchronized void setDeviceState(String deviceName, String stateName, String value) {
        IndigoHome.Device device = mHome.deviceNamed(deviceName);
        mHome.setState(device, stateName, value);
        mHome.deviceChanged(device, stateName + " set to " + value);
    }

    public synchronized String getVariableValue(String variableName) {
        return mHome.variableNamed(variableName).value;
    }

    public synchronized void setVariableValue(String variableName, String value) {
        mHome.setVariable(mHome.variableNamed(variableName), value);
    }

    public synchronized boolean isScheduleEnabled(String scheduleName) {
        return mHome.scheduleNamed(scheduleName).enabled;
    }

    public synchronized boolean isPluginEnabled(String pluginId) {
        return mHome.plugins.get(pluginId).enabled;
    }

    public synchronized void setPluginEnabled(String pluginId, boolean enabled) {
        mHome.plugins.get(pluginId).enabled = enabled;
    }

    /** Event-log messages, oldest first. */
    public synchronized List<String> getLogMessages() {
        List<String> messages = new ArrayList<>();
        for (IndigoHome.LogEntry entry : mHome.log) messages.add(entry.message);
        return messages;
    }

    /** Names of the devices sendUpdateStatusRequestNotification was asked for, in order. */
    public synchronized List<String> getStatusRequests() {
        return new ArrayList<>(mHome.statusRequests);
    }
    //endregion
}
