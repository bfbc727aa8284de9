package vendor;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the vendor API server (https://my.vendor.example), which these machines cannot
 * reach. Serves on this machine what the app calls: product versions from the table it is given,
 * licence checks (always refused), device tokens per device key and antitheft acknowledgements.
 * Run alone: java vendor.VendorApi PORT [product=version ...]
 */
public class VendorApi {
    private final HttpServer server;
    private final Map<String, String[]> products = new ConcurrentHashMap<>();
    /** device_key -> the device token last sent for it. */
    public final Map<String, String> tokens = new ConcurrentHashMap<>();
    /** device_key -> the session key sent with its token. */
    public final Map<String, String> sessions = new ConcurrentHashMap<>();
    /** The form fields of each /api/message_receive request. */
    public final List<Map<String, String>> messages = new CopyOnWriteArrayList<>();
    /** The path of each request, in order. */
    public final List<String> requests = new CopyOnWriteArrayList<>();

    public VendorApi(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api", this::handle);
        server.start();
    }

    /** Adds a product to the version table. */
    public VendorApi product(String name, String version, String linkWeb, String linkDirect, String message) {
        products.put(name, new String[]{version, linkWeb, linkDirect, message});
        return this;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        requests.add(path);
        JsonObject answer = new JsonObject();
        int status = 200;
        switch (path) {
            case "/api/product_version": {
                String product = fields(exchange.getRequestURI().getRawQuery()).get("product");
                String[] row = product == null ? null : products.get(product);
                if (row == null) {
                    status = 404;
                    answer.addProperty("error", 1);
                    answer.addProperty("errorMessage", "Unknown product");
                } else {
                    answer.addProperty("success", 1);
                    answer.addProperty("version", row[0]);
                    answer.addProperty("link_web", row[1]);
                    answer.addProperty("link_direct", row[2]);
                    answer.addProperty("message", row[3]);
                }
                break;
            }
            case "/api/check-license":
                answer.addProperty("error", 1);
                answer.addProperty("errorMessage", "Licence not found");
                break;
            case "/api/device-token": {
                JsonObject json = JsonParser.parseString(body).getAsJsonObject();
                JsonObject device = json.getAsJsonObject("device");
                tokens.put(device.get("device_key").getAsString(), device.get("device_token").getAsString());
                sessions.put(device.get("device_key").getAsString(), json.get("session_key").getAsString());
                answer.addProperty("success", 1);
                System.out.println("vendor api: token for " + device.get("device_key").getAsString()
                        + " (session " + json.get("session_key").getAsString() + ")");
                break;
            }
            case "/api/message_receive":
                messages.add(fields(body));
                answer.addProperty("success", 1);
                System.out.println("vendor api: message " + fields(body));
                break;
            case "/api":
                answer.addProperty("success", 1);
                break;
            default:
                status = 404;
                answer.addProperty("error", 1);
        }
        byte[] out = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream stream = exchange.getResponseBody()) {
            stream.write(out);
        }
    }

    private static Map<String, String> fields(String encoded) {
        Map<String, String> fields = new LinkedHashMap<>();
        if (encoded == null || encoded.isEmpty()) return fields;
        for (String pair : encoded.split("&")) {
            String[] kv = pair.split("=", 2);
            fields.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return fields;
    }

    public static void main(String[] args) throws IOException {
        VendorApi api = new VendorApi(Integer.parseInt(args[0]));
        for (int i = 1; i < args.length; i++) {
            String[] kv = args[i].split("=", 2);
            api.product(kv[0], kv[1], "https://vendor.example", "https://vendor.example/download", "Version " + kv[1] + " is out");
        }
        System.out.println("vendor api on " + api.url());
    }
}
