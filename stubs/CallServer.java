/*
 * Stand-in for the app's call server (VoiceCallFirebaseService.BASE_SERVER_URL), plain JDK.
 * Not the real server: it serves just the requests the app makes, from a folder.
 *
 *   GET  /api/user/{id}  -> {"foto": "/static/FotoProfil/<digits>.<ext>"} when that photo exists
 *                           in the folder (ext jpg, png or jpeg), else 404
 *   GET  /static/**      -> the folder's files (photos, an APK), else 404
 *   POST any path        -> printed as one line "POST <path> <body>", answered 200
 *
 * Start: java stubs/CallServer.java PORT FOLDER
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class CallServer {

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("CallServer on port " + server.getAddress().getPort() + ", folder " + args[1]);
    }

    public static HttpServer start(int port, File folder) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange, folder);
            } finally {
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    private static void handle(HttpExchange exchange, File folder) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if ("POST".equals(exchange.getRequestMethod())) {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            System.out.println("POST " + path + " " + body);
            send(exchange, 200, "application/json", "{}".getBytes(StandardCharsets.UTF_8));
        } else if (path.startsWith("/api/user/")) {
            String digits = path.substring("/api/user/".length()).replaceAll("\\D", "");
            for (String ext : new String[]{"jpg", "png", "jpeg"}) {
                if (!digits.isEmpty() && new File(folder, "FotoProfil/" + digits + "." + ext).isFile()) {
                    String json = "{\"foto\": \"/static/FotoProfil/" + digits + "." + ext + "\"}";
                    send(exchange, 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
                    return;
                }
            }
            send(exchange, 404, "text/plain", new byte[0]);
        } else if (path.startsWith("/static/")) {
            File file = new File(folder, path.substring("/static/".length()));
            if (file.isFile()) {
                send(exchange, 200, "application/octet-stream", Files.readAllBytes(file.toPath()));
            } else {
                send(exchange, 404, "text/plain", new byte[0]);
            }
        } else {
            send(exchange, 404, "text/plain", new byte[0]);
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(body);
            }
        }
    }
}
