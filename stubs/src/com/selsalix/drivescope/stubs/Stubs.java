/*
 * Stand-in plumbing for the outside servers the app names (Overpass, TomTom Search, NHTSA vPIC
 * and the OSM tile server): each replacement runs on 127.0.0.1 on a port of its own, and a
 * JVM-level URL handler sends the app's https requests for those hosts to it as plain http.
 * Hosts not listed here keep Java's own https handler. Data files live in stubs/data.
 */
package com.selsalix.drivescope.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Stubs {
    public static final Path DATA = Paths.get("stubs", "data");
    /** host -> local port; a test may point a host at a closed port to take it down. */
    public static final Map<String, Integer> HOSTS = new ConcurrentHashMap<>();
    private static boolean started;

    private Stubs() {}

    /** Starts the four replacements and the redirect, once per JVM. */
    public static synchronized void start() throws Exception {
        if (started) return;
        int overpass = serve(new Overpass()), tomtom = serve(new TomTomSearch()), vpic = serve(new Vpic()), tiles = serve(new Tiles());
        for (String h : new String[]{"overpass-api.de", "overpass.kumi.systems", "maps.mail.ru",
                "overpass.private.coffee", "z.overpass-api.de"}) HOSTS.put(h, overpass);
        HOSTS.put("api.tomtom.com", tomtom);
        HOSTS.put("vpic.nhtsa.dot.gov", vpic);
        HOSTS.put("tile.openstreetmap.org", tiles);
        final URL base = new URL("https://localhost/");   // keeps Java's own https handler
        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
            @Override protected URLConnection openConnection(URL u) throws IOException {
                Integer port = HOSTS.get(u.getHost());
                return port == null ? new URL(base, u.toExternalForm()).openConnection()
                        : new URL("http", "127.0.0.1", port, u.getFile()).openConnection();
            }
        });
        started = true;
    }

    /** A replacement's request handler. */
    interface Handler { void handle(HttpExchange x) throws Exception; }

    static int serve(Handler h) throws IOException {
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        s.createContext("/", x -> {
            try { h.handle(x); } catch (Exception e) { reply(x, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8)); }
        });
        s.start();
        return s.getAddress().getPort();
    }

    static void reply(HttpExchange x, int code, String type, byte[] body) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(code, body.length);
        x.getResponseBody().write(body);
        x.close();
    }

    static void json(HttpExchange x, int code, Object body) throws IOException {
        reply(x, code, "application/json", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    static String read(InputStream in) throws IOException { return new String(in.readAllBytes(), StandardCharsets.UTF_8); }

    static String data(String name) throws IOException { return Files.readString(DATA.resolve(name)); }

    /** The ways of stubs/data/roads.json, in Overpass's own form. */
    static JSONArray roads() throws Exception { return new JSONObject(data("roads.json")).getJSONArray("elements"); }

    /** Query string parameters, decoded. */
    static Map<String, String> query(HttpExchange x) {
        Map<String, String> q = new HashMap<>();
        String raw = x.getRequestURI().getRawQuery();
        if (raw != null) for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) q.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        return q;
    }
}
