/*
 * Stand-in for the weather data server (WeatherData.URL_DATA), which cannot be had here. It serves
 * one JSON payload file on 127.0.0.1 at the path URL_DATA names, with the conditional GET the app
 * relies on: the file is read anew on every request, the ETag is derived from its bytes, a request
 * whose If-None-Match matches gets 304, and any other path gets 404.
 *
 *   java stubs/DataServer.java <payload file> <port>     (port 0 picks a free one)
 *
 * The app is pointed at it with -Dfbx.data_url=http://127.0.0.1:<port>/fairbanks-weather/data.json
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;

public class DataServer {
    static final String PATH = "/fairbanks-weather/data.json";

    public static void main(String[] args) throws Exception {
        Path payload = Path.of(args[0]);
        HttpServer server = HttpServer.create(
                new InetSocketAddress("127.0.0.1", Integer.parseInt(args[1])), 0);
        server.createContext("/", ex -> {
            try (ex) { serve(ex, payload); }
        });
        server.start();
        System.out.println("DataServer listening on http://127.0.0.1:"
                + server.getAddress().getPort() + PATH);
    }

    static void serve(HttpExchange ex, Path payload) throws IOException {
        if (!PATH.equals(ex.getRequestURI().getPath())) {
            ex.sendResponseHeaders(404, -1);
            return;
        }
        byte[] body = Files.readAllBytes(payload);
        String etag = etag(body);
        ex.getResponseHeaders().set("ETag", etag);
        if (etag.equals(ex.getRequestHeaders().getFirst("If-None-Match"))) {
            ex.sendResponseHeaders(304, -1);
            return;
        }
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(body); }
    }

    static String etag(byte[] body) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest(body);
            StringBuilder sb = new StringBuilder("\"");
            for (int i = 0; i < 8; i++) sb.append(String.format("%02x", d[i]));
            return sb.append('"').toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
