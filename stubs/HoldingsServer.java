// Replacement for the holdings and upload server (auth.example and upload-server.example), which
// can't be had here; the sign-in service that the real server asks (authurl) is a plain stand-in:
// the users and passwords in DATAFILE. Run as root, since it listens on 127.0.0.1:443:
//   java stubs/HoldingsServer.java DATAFILE UPLOADDIR KEYSTORE PASSWORD
// DATAFILE has a line per holding: user,password,holdingID,holdingName ('#' starts a comment).
// /oauth_token.php issues a new random access_token; /oauth_resource.php takes only a token it
// issued and the right user and password, then answers getholdings with that user's holdings as a
// JSON array, and stores updata's theJSON as a new file in UPLOADDIR. Every request is printed.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class HoldingsServer {
    static List<String[]> holdings;
    static Path uploads;
    static final Set<String> tokens = new HashSet<>();
    static final SecureRandom random = new SecureRandom();

    public static void main(String[] args) throws Exception {
        holdings = Files.readAllLines(Path.of(args[0])).stream()
                .filter(line -> !line.isBlank() && !line.startsWith("#"))
                .map(line -> line.split(",", 4)).toList();
        uploads = Files.createDirectories(Path.of(args[1]));
        char[] password = args[3].toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(args[2])) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/oauth_token.php", exchange -> reply(exchange, token(form(exchange))));
        server.createContext("/oauth_resource.php", exchange -> reply(exchange, resource(form(exchange))));
        server.start();
        System.out.println("server listening on 127.0.0.1:443");
    }

    static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> fields = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String field : body.split("&")) {
            String[] pair = field.split("=", 2);
            fields.put(URLDecoder.decode(pair[0], StandardCharsets.UTF_8),
                    pair.length > 1 ? URLDecoder.decode(pair[1], StandardCharsets.UTF_8) : "");
        }
        System.out.println(exchange.getRequestURI().getPath() + " " + fields.getOrDefault("action", fields.get("grant_type")));
        return fields;
    }

    static String token(Map<String, String> form) {
        if (!"client_credentials".equals(form.get("grant_type"))) {
            return "{\"error\":\"unsupported_grant_type\"}";
        }
        byte[] bytes = new byte[20];
        random.nextBytes(bytes);
        StringBuilder token = new StringBuilder();
        for (byte b : bytes) {
            token.append(String.format("%02x", b));
        }
        synchronized (tokens) {
            tokens.add(token.toString());
        }
        return "{\"access_token\":\"" + token + "\",\"token_type\":\"Bearer\",\"expires_in\":3600}";
    }

    static String resource(Map<String, String> form) throws IOException {
        synchronized (tokens) {
            if (!tokens.contains(form.get("access_token"))) {
                return "{\"error\":\"invalid_token\"}";
            }
        }
        String user = form.get("username");
        boolean signedIn = false;
        StringBuilder list = new StringBuilder("[");
        for (String[] holding : holdings) {
            if (holding[0].equals(user) && holding[1].equals(form.get("password"))) {
                signedIn = true;
                list.append(list.length() > 1 ? "," : "").append("{\"holdingID\":").append(quote(holding[2]))
                        .append(",\"holdingName\":").append(quote(holding[3])).append("}");
            }
        }
        if (!signedIn) {
            return "{\"error\":\"Invalid username or password\"}";
        }
        switch (String.valueOf(form.get("action"))) {
            case "getholdings":
                return list.append("]").toString();
            case "updata":
                String json = form.getOrDefault("theJSON", "");
                Path file = Files.createTempFile(uploads, form.getOrDefault("holding_id", "") + "-", ".json");
                Files.writeString(file, json);
                return "{\"status\":\"saved\",\"bytes\":" + json.getBytes(StandardCharsets.UTF_8).length + "}";
            default:
                return "{\"error\":\"unknown action\"}";
        }
    }

    static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    static void reply(HttpExchange exchange, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
