// Stand-in for the app's backend (the maker's server behind the generated clients in backend/ and
// DeviceRegistration), which is not to be had: a plain HTTP server on a loopback address serving the
// Endpoints paths under /_ah/api/. deviceRegistration/v1/registerDevice stores or updates a device's record;
// the messaging/v1/ and pushmessaging/v1/ send calls record a message for a registered pairing id and answer
// 404 for an unknown one; discountCode/v1/ knows no codes, so it refuses every one.
package standin.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import standin.indigo.IndigoHome;
import standin.indigo.IndigoStandInServer;

public class BackendStandInServer {
    private static final String API_ROOT = "/_ah/api/";
    private static final List<String> PUSHMESSAGING_METHODS = Arrays.asList("sendActionablePushNotification",
            "sendControlPageDisplayRequest", "sendDeviceStatusUpdateRequest", "sendPushNotification");

    /** A message sent to a device through messaging/v1 or pushmessaging/v1: the service, the method and its parameters. */
    public static class Message {
        public final String service;
        public final String method;
        public final Map<String, String> parameters;

        Message(String service, String method, Map<String, String> parameters) {
            this.service = service;
            this.method = method;
            this.parameters = parameters;
        }
    }

    private final HttpServer mServer;
    private final ExecutorService mExecutor;
    private final Map<String, Map<String, String>> mRegistrations = new LinkedHashMap<>();
    private final Map<String, List<Message>> mMessages = new HashMap<>();
    private final List<String> mDiscountCodeRequests = new ArrayList<>();

    public static BackendStandInServer start(String host, int port) throws IOException {
        BackendStandInServer server = new BackendStandInServer(host, port);
        server.mServer.start();
        return server;
    }

    private BackendStandInServer(String host, int port) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getByName(host), port), 0);
        mExecutor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "BackendStandIn-http");
            t.setDaemon(true);
            return t;
        });
        mServer.setExecutor(mExecutor);
        mServer.createContext("/", this::serve);
    }

    /** The root URL the app's backend clients take, e.g. http://127.0.0.1:8177/_ah/api/. */
    public String getRootUrl() {
        InetSocketAddress address = mServer.getAddress();
        return "http://" + address.getAddress().getHostAddress() + ":" + address.getPort() + API_ROOT;
    }

    public void stop() {
        mServer.stop(0);
        mExecutor.shutdownNow();
    }

    /** The record registered under the pairing id (deviceId, gcmRegistrationId, appVersion, deviceModel, lastUpdated), or null. */
    public synchronized Map<String, String> getRegistration(String pairingId) {
        Map<String, String> record = mRegistrations.get(pairingId);
        return record == null ? null : new LinkedHashMap<>(record);
    }

    /** The messages recorded for the pairing id, oldest first. */
    public synchronized List<Message> getMessages(String pairingId) {
        return new ArrayList<>(mMessages.getOrDefault(pairingId, new ArrayList<>()));
    }

    /** The discount-code calls received, as method paths (e.g. validateDiscountCode/a@b.c/CODE), oldest first. */
    public synchronized List<String> getDiscountCodeRequests() {
        return new ArrayList<>(mDiscountCodeRequests);
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String[] parts = path.startsWith(API_ROOT) ? path.substring(API_ROOT.length()).split("/", 3) : new String[0];
        if (parts.length < 3 || !"POST".equals(exchange.getRequestMethod())) {
            sendError(exchange, 404, "Not found: " + path);
            return;
        }
        String service = parts[0] + "/" + parts[1];
        String method = parts[2];
        Map<String, String> parameters = readQuery(exchange);
        switch (service) {
            case "deviceRegistration/v1":
                if (method.equals("registerDevice")) {
                    sendJson(exchange, 200, register(parameters));
                    return;
                }
                break;
            case "messaging/v1":
            case "pushmessaging/v1":
                if (PUSHMESSAGING_METHODS.contains(method) || (service.equals("messaging/v1") && method.equals("sendAnnounceTextRequest"))) {
                    if (recordMessage(parts[0], method, parameters)) {
                        IndigoStandInServer.send(exchange, 204, "");
                    } else {
                        sendError(exchange, 404, "No device is registered with pairing id " + parameters.get("devicePairingId"));
                    }
                    return;
                }
                break;
            case "discountCode/v1":
                synchronized (this) {
                    mDiscountCodeRequests.add(method);
                }
                sendError(exchange, 404, "Discount code not found");
                return;
        }
        sendError(exchange, 404, "Not found: " + path);
    }

    private synchronized String register(Map<String, String> parameters) {
        String pairingId = parameters.getOrDefault("pairingId", "");
        Map<String, String> record = new LinkedHashMap<>();
        record.put("deviceId", pairingId);
        record.put("gcmRegistrationId", parameters.getOrDefault("gcmToken", ""));
        record.put("appVersion", parameters.getOrDefault("appVersion", ""));
        record.put("deviceModel", parameters.getOrDefault("deviceModel", ""));
        SimpleDateFormat rfc3339 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        rfc3339.setTimeZone(TimeZone.getTimeZone("UTC"));
        record.put("lastUpdated", rfc3339.format(new Date()));
        mRegistrations.put(pairingId, record);
        return toJson(record);
    }

    private synchronized boolean recordMessage(String service, String method, Map<String, String> parameters) {
        String pairingId = parameters.get("devicePairingId");
        if (pairingId == null || !mRegistrations.containsKey(pairingId)) return false;
        mMessages.computeIfAbsent(pairingId, id -> new ArrayList<>()).add(new Message(service, method, parameters));
        return true;
    }

    private static Map<String, String> readQuery(HttpExchange exchange) throws IOException {
        exchange.getRequestBody().readAllBytes();
        Map<String, String> parameters = new LinkedHashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        if (query == null || query.isEmpty()) return parameters;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            parameters.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
        return parameters;
    }

    /** An Endpoints error answer: {"error": {"code": ..., "message": ...}}. */
    private static void sendError(HttpExchange exchange, int status, String message) throws IOException {
        sendJson(exchange, status, "{\"error\":{\"code\":" + status + ",\"message\":" + IndigoHome.jsonString(message) + "}}");
    }

    private static void sendJson(HttpExchange exchange, int status, String json) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        IndigoStandInServer.send(exchange, status, json);
    }

    private static String toJson(Map<String, String> fields) {
        StringBuilder json = new StringBuilder("{");
        for (Map.Entry<String, String> field : fields.entrySet()) {
            if (json.length() > 1) json.append(',');
            json.append(IndigoHome.jsonString(field.getKey())).append(':').append(IndigoHome.jsonString(field.getValue()));
        }
        return json.append('}').toString();
    }
}
