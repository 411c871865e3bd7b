/*
 * Stand-in for the Meldalix server, which cannot be had here: a small working replacement
 * that serves only what MainActivity calls, on 127.0.0.1 only. Not the real server.
 *
 *   java stubs/ai/meldalix/server/LiteServer.java [port] [public-url]
 *
 * port is 9230 by default, 0 for a free one; it prints the address it listens on.
 */
package ai.meldalix.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class LiteServer {

    static final String VERSION = "0.1-stand-in";

    private final HttpServer http;
    private final String publicUrl;

    public LiteServer(int port, String publicUrl) throws IOException {
        this.publicUrl = publicUrl == null ? "" : publicUrl;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    /** The http:// address it listens on. */
    public String url() {
        InetSocketAddress a = http.getAddress();
        return "http://" + a.getAddress().getHostAddress() + ":" + a.getPort();
    }

    public void stop() { http.stop(0); }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        switch (path) {
            case "/api/lite/version":
                reply(ex, 200, "application/json", "{\"version\": " + quote(VERSION) + "}");
                break;
            case "/api/lite/endpoints":
                reply(ex, 200, "application/json",
                    "{\"lan\": [" + quote(url()) + "], \"public\": " + quote(publicUrl) + "}");
                break;
            case "/lite":
                reply(ex, 200, "text/html",
                    "<!doctype html><html><head><meta charset=\"utf-8\"><title>Meldalix</title></head>"
                  + "<body style=\"margin:0\"><div class=\"top\" style=\"background:#1D2A44\">Meldalix "
                  + VERSION + "</div><div id=\"rail\" style=\"background:#F2F4F8\">" + url() + "</div>"
                  + "</body></html>");
                break;
            default:
                reply(ex, 404, "text/plain", "not found: " + path);
        }
    }

    private static void reply(HttpExchange ex, int code, String type, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(code, b.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(b); }
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    public static void main(String[] args) throws IOException {
        LiteServer s = new LiteServer(args.length > 0 ? Integer.parseInt(args[0]) : 9230,
                                      args.length > 1 ? args[1] : "");
        System.out.println("listening on " + s.url());
    }
}
