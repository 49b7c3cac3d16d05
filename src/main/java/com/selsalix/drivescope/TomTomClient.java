/*
 * Runs TomTom lookups without blocking the caller. at() answers at once from Throttle memory and,
 * when allowed, queues a single request on one background thread. request() fetches and parses,
 * then reports success or failure to the throttle under the object lock, clears busy and may
 * persist. The cache file holds cells plus the daily counter; it is loaded by the constructor and
 * saved at most once a minute after requests and on shutdown. test() checks a key on its own,
 * outside this flow.
 */
package com.selsalix.drivescope;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

import org.json.JSONObject;

/**
 * Runtime wrapper around {@link TomTom}: throttle, cache, network thread and persistence.
 */
public final class TomTomClient {
    /** Injectable HTTP transport. */
    public interface Http { int get(String url, StringBuilder body) throws Exception; }

    public final TomTom.Throttle th = new TomTom.Throttle();
    public volatile String key = "";
    /**
     * Written only by the worker thread; volatile so that other threads read current values.
     */
    public volatile int ok, errors, lastHttp;
    /**
     * Replaceable transport; defaults to httpGet.
     */
    public Http http = TomTomClient::httpGet;

    private final ExecutorService exec = Executors.newSingleThreadExecutor();
    private final File cacheFile;
    /**
     * Keeps at most one request in flight. It is set under the lock in at() and cleared by the
     * worker.
     */
    private volatile boolean busy;
    /**
     * Starts at 0, so the first completed request always saves.
     */
    private long savedAt;

    public TomTomClient(File cacheFile) { this.cacheFile = cacheFile; load(); }

    public boolean enabled() { return key != null && !key.trim().isEmpty(); }

    /**
     * Returns what is already known near the point and asks in the background if the
     * throttle allows it. Never waits for the network.
     */
    public synchronized TomTom.Result at(double lat, double lon, double brg, double mph,
                                         String roadKey, long now, String today) {
        // With no key, nothing is looked up and no request is made.
        if (!enabled()) return null;
        // Read before shouldCall; shouldCall itself may also roll the day counter.
        TomTom.Result have = th.covering(lat, lon, brg, mph, roadKey, now);
        if (!busy && th.shouldCall(lat, lon, brg, mph, roadKey, now, today)) {
            // Recorded before queuing, so an at() arriving before the reply already sees lastCall
            // and the busy flag.
            th.called(now);
            busy = true;
            // The key is captured now, so a change to key does not alter a request already queued.
            final String k = key;
            exec.execute(() -> request(k, lat, lon, brg, roadKey));
        }
        // The new request is never awaited; its answer appears in later calls.
        if (have != null) return have;
        // Reutiliza la última lectura cercana y con rumbo compatible.
        return th.stale(lat, lon, brg, now);
    }

    /**
     * Any exception leaves r null. If the transport throws, http stays 0 (15 s rest). If a 200
     * body fails to parse, failed(200) also rests 15 s.
     */
    private void request(String k, double lat, double lon, double brg, String roadKey) {
        TomTom.Result r = null;
        int http = 0;
        try {
            StringBuilder body = new StringBuilder();
            http = this.http.get(TomTom.url(k, lat, lon, brg), body);
            lastHttp = http;
            // Results are stamped with wall-clock time, so the now passed to at() must use the
            // same millisecond clock for the age checks to work.
            if (http == 200) r = TomTom.parse(new JSONObject(body.toString()), lat, lon, brg, System.currentTimeMillis());
        } catch (Exception ignored) { lastHttp = http; }
        // Throttle state is changed under the same lock that at() holds.
        synchronized (this) {
            if (r != null) { th.answered(r, roadKey); ok++; }
            else { th.failed(http, System.currentTimeMillis()); errors++; }
        }
        busy = false;
        // Persistencia best effort, como mucho una vez por minuto.
        if (System.currentTimeMillis() - savedAt > 60_000) save();
    }

    /** Prueba de la clave. Devuelve JSON legible. */
    public static JSONObject test(String k, Http http) {
        JSONObject out = new JSONObject();
        try {
            if (!TomTom.plausibleKey(k))
                return out.put("ok", false).put("msg", "Esa clave no parece de TomTom (32 letras y números)");
            // Punto de prueba fijo (Orlando).
            StringBuilder body = new StringBuilder();
            // Uses the default JDK transport when none is injected.
            int h = (http == null ? (Http) TomTomClient::httpGet : http).get(TomTom.url(k, 28.4811, -81.4590, 45), body);
            out.put("ok", h == 200).put("msg", TomTom.explain(h, body.toString()));
            if (h == 200) {
                TomTom.Result r = TomTom.parse(new JSONObject(body.toString()), 28.4811, -81.4590, 45, System.currentTimeMillis());
                // A 200 reply with an error field or no addresses is reported as unexpected.
                if (r == null) out.put("ok", false).put("msg", "Respuesta inesperada de TomTom");
                else if (r.has()) out.put("limit", Math.round(r.limit)).put("road", r.road);
            }
        } catch (Exception e) { try { out.put("ok", false).put("msg", "Sin conexión con TomTom"); } catch (Exception ignored) {} }
        return out;
    }

    /** Thin JDK client: no Android dependencies. */
    static int httpGet(String u, StringBuilder body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(u).openConnection();
        // Connect timeout 6 s, read timeout 8 s; exceeding either throws to the caller.
        c.setConnectTimeout(6000);
        c.setReadTimeout(8000);
        c.setRequestProperty("User-Agent",
                "DriveScope/1.0.5 (Android; com.example.drivescope; local driving score app)");
        // Ask for compressed responses.
        c.setRequestProperty("Accept-Encoding", "gzip");
        try {
            int code = c.getResponseCode();
            // Codes of 400 and above read the error stream, so TomTom's error body is still
            // returned.
            InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream();
            if (in != null) {
                boolean gzip = "gzip".equalsIgnoreCase(c.getContentEncoding());
                // try-with-resources closes both the gzip wrapper and the raw stream.
                try (InputStream raw = in; InputStream src = gzip ? new GZIPInputStream(raw) : raw) {
                    ByteArrayOutputStream buf = new ByteArrayOutputStream();
                    byte[] chunk = new byte[8192];
                    int n;
                    // Reading stops once the body passes ~200 KB.
                    while ((n = src.read(chunk)) > 0) {
                        buf.write(chunk, 0, n);
                        // Stops after the chunk that crosses 200,000 bytes, so a larger body is
                        // kept only in part.
                        if (buf.size() > 200_000) break;
                    }
                    body.append(new String(buf.toByteArray(), StandardCharsets.UTF_8));
                }
            }
            return code;
        } finally { c.disconnect(); }
    }

    // ---- Persistence (best effort) ----

    synchronized void load() {
        // No file leaves the cache empty, and the daily counter starts fresh.
        if (cacheFile == null || !cacheFile.exists()) return;
        try {
            JSONObject doc = new JSONObject(new String(OsmClient.Files.read(cacheFile), StandardCharsets.UTF_8));
            JSONObject cells = doc.optJSONObject("cells");
            if (cells == null) return;
            long now = System.currentTimeMillis();
            Iterator<String> it = cells.keys();
            while (it.hasNext()) {
                String cell = it.next();
                TomTom.Result r = TomTom.Result.fromJson(cells.optJSONObject(cell));
                // Expired records are dropped on load. day and calls are restored below, so the
                // daily cap survives a restart.
                if (now - r.t < TomTom.CELL_TTL) th.cells.put(cell, r);
            }
            th.day = doc.optString("day");
            th.callsToday = doc.optInt("calls");
        } catch (Exception ignored) { /* caché corrupto: se ignora */ }
    }

    /**
     * savedAt moves even without a file, which keeps request() from retrying every time.
     */
    public synchronized void save() {
        savedAt = System.currentTimeMillis();
        if (cacheFile == null) return;
        try {
            JSONObject cells = new JSONObject();
            // Each cell is stored in Result.toJson form under its cell key.
            for (Map.Entry<String, TomTom.Result> e : th.cells.entrySet()) cells.put(e.getKey(), e.getValue().toJson());
            OsmClient.Files.write(cacheFile,
                new JSONObject().put("v", 1).put("day", th.day).put("calls", th.callsToday)
                    .put("cells", cells).toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception ignored) {}
    }

    public synchronized void clear() {
        // Only the cached results are dropped. The daily counter, day and rest period are kept.
        th.cells.clear();
        th.last = null;
        if (cacheFile != null) cacheFile.delete();
    }

    public int cells() { return th.cells.size(); }

    /**
     * Saves first, then interrupts the worker; a request in flight may be cut off and its answer
     * lost.
     */
    public void shutdown() { save(); exec.shutdownNow(); }
}
