// Stand-in for the field controller, the device that the app polls over plain http (it can't be had
// here). Run as: java stubs/ControllerStandIn.java PORT DATAFILE [--no-gps]
// It listens on 127.0.0.1:PORT and answers every POSTed form field "command" with JSON: gpsStatus
// (false with --no-gps); startLogging starts a run at DATAFILE's first row; each requestData in a
// run sends the next row as dataString and the rows sent so far as sampleCounts, which stops rising
// when the rows run out; stopLogging ends the run. GET / answers with the controller's settings
// page. Every command received is printed on its own line.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

public class ControllerStandIn {
    static List<String> rows;
    static boolean gps;
    /** Rows sent in the current run, or -1 when no run is going. */
    static int sent = -1;

    public static void main(String[] args) throws IOException {
        rows = Files.readAllLines(Path.of(args[1]));
        gps = !(args.length > 2 && args[2].equals("--no-gps"));
        int port = Integer.parseInt(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", ControllerStandIn::handle);
        server.start();
        System.out.println("controller listening on 127.0.0.1:" + port);
    }

    static void handle(HttpExchange exchange) throws IOException {
        String reply;
        String type = "application/json";
        if ("POST".equals(exchange.getRequestMethod())) {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String command = "";
            for (String field : body.split("&")) {
                if (field.startsWith("command=")) {
                    command = URLDecoder.decode(field.substring(8), StandardCharsets.UTF_8);
                }
            }
            System.out.println(command);
            String data = "";
            if (command.equals("startLogging")) {
                sent = 0;
            } else if (command.equals("stopLogging")) {
                sent = -1;
            } else if (command.equals("requestData") && sent >= 0 && sent < rows.size()) {
                data = rows.get(sent++) + "\n";
            }
            reply = "{\"gpsStatus\":" + gps;
            if (sent >= 0) {
                reply += ",\"sampleCounts\":" + sent + ",\"dataString\":\""
                        + data.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"";
            }
            reply += "}";
        } else {
            type = "text/html";
            reply = "<html><body><h1>Controller settings</h1><p>GPS fix: " + (gps ? "yes" : "no")
                    + "</p><p>Logging: " + (sent >= 0 ? "on, " + sent + " of " + rows.size() + " rows sent" : "off")
                    + "</p></body></html>";
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
