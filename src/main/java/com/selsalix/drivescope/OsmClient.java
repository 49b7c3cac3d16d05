/*
 * Keeps OpenStreetMap road tiles available around and ahead of the car. around() and ahead() look
 * up each tile key first in an access-ordered memory map, then in a JSON file on disk, and queue a
 * download when the tile is missing or stale. One background thread drains the queued keys, urgent
 * before deferred. For each key it waits so requests are at least GAP apart, asks the Overpass
 * servers in rotated order with per-server backoff, writes the tile to disk, puts it in memory and
 * prunes the disk. A failed download leaves any known tile untouched and records a per-tile
 * backoff that request() honours. Queue, memory and failure state is guarded by the instance lock.
 */
package com.selsalix.drivescope;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

import org.json.JSONObject;

/**
 * Descarga contextual de OSM en un ÚNICO hilo serial (sin fuga de hilos) con reintentos,
 * backoff por tesela, prioridad urgente/diferida, y recuperación ante caídas
 * (cambio de servidor + red consultable).
 * Lo no confirmado (error/descartado) NO modifica lo ya conocido.
 */
public final class OsmClient {
    /**
     * The constructor deletes every file in the cache directory whose name lacks this prefix, so
     * changing it discards the whole disk cache on the next start.
     */
    public static final String PREFIX = "z2_"; // namespace de caché (versión del formato)
    /**
     * Minimum milliseconds between the starts of two consecutive downloads; drain() sleeps for the
     * remainder.
     */
    public static final long GAP = 1000;
    /**
     * fresh() uses 45 days for tiles that have ways and one day for tiles with no ways, so empty
     * results are refetched sooner.
     */
    public static final long TTL = 45L * 86400000L, TTL_EMPTY = 1L * 86400000L;
    /**
     * prune() starts deleting only above this size and then deletes down to 48 MiB.
     */
    public static final long MAX_DISK = 60L * 1024 * 1024;
    /** Máximo de intentos de servidor por tesela. */
    public static final int MAX_TRIES = 3;
    public static final String UA = "DriveScope/1.0.5 (Android; com.example.drivescope; local driving score app)";
    /**
     * fetch() starts at index server and wraps around. serverRestUntil and serverFails are
     * parallel arrays indexed the same way, and index 0 is preferred until the first success
     * elsewhere.
     */
    public static final String[] SERVERS = {
            "https://overpass-api.de/api/interpreter",                   // principal
            "https://overpass.kumi.systems/api/interpreter",             // respaldo
            "https://maps.mail.ru/osm/tools/overpass/api/interpreter",   // respaldo
            "https://overpass.private.coffee/api/interpreter",
            "https://z.overpass-api.de/api/interpreter"
    };
    /** Recuperación: un host caído se respeta este tiempo antes de reintentar (por servidor). */
    public static final long SERVER_REST = 60 * 1000;

    /**
     * Every file in this directory is treated as cache by prune(), cachedTiles() and clear().
     */
    private final File dir;
    /**
     * A single worker thread runs at most one drain() at a time, so downloads are strictly serial.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * The third constructor argument true makes iteration order follow access, so
     * removeEldestEntry drops the least recently read tile once more than 40 are held; get() reads
     * count as access.
     */
    private final Map<String, Osm.Tile> mem = new LinkedHashMap<String, Osm.Tile>(48, 0.75f, true) {
        protected boolean removeEldestEntry(Map.Entry<String, Osm.Tile> e) { return size() > 40; }
    };
    /**
     * Each value holds the time of the last failure and the consecutive failure count. A success
     * removes the entry, and request() compares the pair with retryDelay().
     */
    private final Map<String, long[]> failed = new HashMap<>(); // k -> {lastAt,tries}
    /**
     * Insertion-ordered sets keep each key queued at most once and drain it FIFO. A key upgraded
     * to urgent is removed from later, and a key already urgent is never added to later.
     */
    private final LinkedHashSet<String> urgent = new LinkedHashSet<>();
    private final LinkedHashSet<String> later = new LinkedHashSet<>();
    /**
     * True from the moment a drain task is scheduled until next() finds both queues empty or the
     * drain is interrupted; it stops request() from scheduling a second task.
     */
    private boolean draining;
    /**
     * Start time of the last request; written and read only on the worker thread.
     */
    private volatile long lastReq;
    /**
     * Index of the preferred server. A success sets it to the server that answered; a total
     * failure advances it by one.
     */
    private int server;
    // Estado del servicio por servidor (rotación + backoff por servidor, no solo el primero).
    private final long[] serverRestUntil = new long[SERVERS.length];
    /**
     * Consecutive failures per server, reset to 0 on success and fed into serverRest().
     */
    private final int[] serverFails = new int[SERVERS.length];
    /** Momento del último fallo de todos los servidores. */
    public volatile long lastAllFail;
    /** Momento de la última respuesta válida de un servidor. */
    public volatile long lastOk;
    /** Hay red razonable; si es false no se encolan descargas. */
    public volatile boolean online = true;
    /** Distancias (m) por delante del coche a las que se prebuscan teselas. */
    static final double[] AHEAD_M = {1500, 3000, 5000};
    /** Descargadas (red real) / fallos de descarga / veces agotando todos los servidores. */

    public volatile int downloads, failures, allFail;

    /**
     * Deletes cache files in an older format. listFiles() returns null when the directory cannot
     * be listed, and then nothing is deleted.
     */
    public OsmClient(File dir) {
        this.dir = dir;
        dir.mkdirs();
        File[] kept = dir.listFiles();
        if (kept != null) for (File f : kept) if (!f.getName().startsWith(PREFIX)) f.delete();
    }

    /** Backoff por SERVIDOR: tras fallo espera (60s,120s,…,máx 10 min) antes de volver a probarlo. */
    public static long serverRest(int fails) {
        // Examples: fails 1 → 60 s, 2 → 120 s, 3 → 240 s, 4 → 480 s. From fails 5 onward the shift
        // stays at 4, giving 960 s, which is capped to 600 s.
        if (fails <= 0) return 0;
        return Math.min(10 * 60 * 1000L, SERVER_REST << Math.min(fails - 1, 4));
    }

    /** Separación (en grados de latitud) de la rejilla 3×3 de teselas alrededor del coche. */
    private static final double GRID_DELTA = 0.0027;

    /**
     * Returns every known tile in the 3×3 grid, even stale ones whose refresh has just been queued
     * urgently. Tiles that are neither in memory nor readable on disk are queued and left out, so
     * an empty list is possible.
     */
    public synchronized List<Osm.Tile> around(double lat, double lon, long now) {
        List<Osm.Tile> out = new ArrayList<>();
        for (String k : keysNear(lat, lon)) {
            Osm.Tile t = get(k, now, true);
            if (t != null) out.add(t);
        }
        return out;
    }

    /** Encola (en segundo plano) las teselas a 1,5/3/5 km del coche. No devuelve nada: los datos
     *  entran al caché y se recogen mediante around() más tarde. No hace nada sin rumbo ni
     *  bajo 20 mph. */
    public synchronized void ahead(double lat, double lon, double bearing, double mph, long now) {
        // NaN means no heading. Keys are queued with deferred priority, so they never displace
        // tiles already queued as urgent.
        if (Double.isNaN(bearing) || mph < 20) return;
        for (String k : keysAhead(lat, lon, bearing)) get(k, now, false);
    }

    /** Claves de las teselas que quedan por delante, sin duplicados (las 3 distancias
     *  pueden caer en la misma tesela y solo conviene pedirla una vez). */
    public static List<String> keysAhead(double lat, double lon, double bearing) {
        List<String> out = new ArrayList<>();
        for (double m : AHEAD_M) {
            // Each AHEAD_M distance gives a point along the bearing, and that point's tile key is
            // taken.
            double[] p = Geo.move(lat, lon, bearing, m);
            String k = Osm.key(p[0], p[1]);
            if (!out.contains(k)) out.add(k);
        }
        return out;
    }

    public static List<String> keysNear(double lat, double lon) {
        List<String> out = new ArrayList<>();
        // Longitude degrees shrink with cos(lat), so the east-west step is divided by it to stay
        // comparable to the north-south step. For example, at 60° latitude cos is 0.5 and dLon is
        // 0.0054.
        double dLon = GRID_DELTA / Math.cos(Math.toRadians(lat));
        // The centre offset comes first, so the car's own tile is requested and queued before its
        // neighbours. Offsets that fall in the same tile yield one key.
        for (double dLat : new double[]{0, -GRID_DELTA, GRID_DELTA})
            for (double dL : new double[]{0, -dLon, dLon}) {
                String k = Osm.key(lat + dLat, lon + dL);
                if (!out.contains(k)) out.add(k);
            }
        return out;
    }

    /** Reintento por tesela: backoff suave (10s,20s,… máx 90s). */
    public static long retryDelay(int tries) {
        // Examples: tries 1 → 10 s, 2 → 20 s, 3 → 40 s, 4 → 80 s. At 5 or more the shift stays at
        // 4, giving 160 s, which is capped to 90 s.
        if (tries <= 0) return 0;
        return Math.min(90 * 1000L, 10 * 1000L << Math.min(tries - 1, 4));
    }

    /**
     * Example: a tile with no ways fetched 2 days ago is stale, while the same age with ways is
     * fresh until 45 days.
     */
    static boolean fresh(Osm.Tile t, long now) { return now - t.fetched < (t.ways.isEmpty() ? TTL_EMPTY : TTL); }

    /**
     * Looks in memory, then on disk, then queues a download. It returns the best tile it has even
     * if stale and returns null only when none is available. The disk is read only when memory
     * holds nothing for the key.
     */
    synchronized Osm.Tile get(String k, long now, boolean urgentPri) {
        Osm.Tile t = mem.get(k);
        if (t != null && fresh(t, now)) return t;
        File f = new File(dir, PREFIX + k + ".json");
        if (t == null && f.exists()) {
            try {
                // If parsing throws, t stays null and the unreadable file is deleted so it is not
                // read again; the key then falls through to a download.
                t = Osm.fromCache(new JSONObject(new String(Files.read(f), StandardCharsets.UTF_8)));
                mem.put(k, t);
                if (fresh(t, now)) return t;
            } catch (Exception e) { f.delete(); }
        }
        request(k, now, urgentPri);
        return t;
    }

    private synchronized void request(String k, long now, boolean urgentPri) {
        // When offline nothing is queued and no failure is recorded.
        if (!online) return; // sin red consultable: no gastar intentos
        long[] fs = failed.get(k);
        // Example: two failures 15 s ago give retryDelay(2) = 20 s, so the key is skipped for
        // another 5 s.
        if (fs != null && now - fs[0] < retryDelay((int) fs[1])) return;
        if (urgentPri) { later.remove(k); urgent.add(k); }
        else if (!urgent.contains(k)) later.add(k);
        // The check and the flag update happen under the same lock as next() resetting the flag. A
        // key queued after the queues were seen empty therefore always starts a new drain.
        if (!draining) { draining = true; executor.execute(this::drain); }
    }

    /** Siguiente tesela (urgentes primero); marca draining=false al vaciarse las colas. */
    private String next() {
        synchronized (this) {
            // The deferred queue is used only when no urgent key is waiting.
            Iterator<String> it = urgent.isEmpty() ? later.iterator() : urgent.iterator();
            if (!it.hasNext()) { draining = false; return null; }
            String k = it.next();
            it.remove();
            return k;
        }
    }

    /**
     * Runs on the worker thread. The network call and disk writes happen outside the lock, so
     * around() and get() are not blocked by downloads.
     */
    private void drain() {
        while (true) {
            final String k = next();
            if (k == null) return;
            try {
                // Example: if the last request started 300 ms ago, the thread sleeps 700 ms.
                long wait = GAP - (System.currentTimeMillis() - lastReq);
                if (wait > 0) Thread.sleep(wait);
                lastReq = System.currentTimeMillis();
                Osm.Tile t = fetch(k);
                // This timestamp is what fresh() measures, so the tile's age starts from receipt.
                t.fetched = System.currentTimeMillis();
                // The disk write comes before the memory update. If writing throws, the failure
                // branch records a failure and the tile does not reach memory.
                Files.write(new File(dir, PREFIX + k + ".json"), Osm.toCache(t).toString().getBytes(StandardCharsets.UTF_8));
                synchronized (OsmClient.this) { mem.put(k, t); failed.remove(k); }
                downloads++;
                prune();
            } catch (InterruptedException e) {
                synchronized (OsmClient.this) { draining = false; }
                return;
            } catch (Exception e) {
                failures++;
                synchronized (OsmClient.this) { long[] fs = failed.get(k); failed.put(k, new long[]{System.currentTimeMillis(), fs == null ? 1 : fs[1] + 1}); }
            }
        }
    }

    /** Pide la tesela probando servidores en 2 PASADAS: primero los que no están en backoff
     *  (orden de preferencia rotado); después los que están enfriados. Como mucho MAX_TRIES
     *  intentos. Éxito → prioriza ese servidor; todos caídos → rota el recomendado, cuenta el
     *  fallo total y relanza el último error (el caller aplica el backoff de la tesela). */
    public Osm.Tile fetch(String k) throws Exception {
        // Whether a server is resting is judged once, against the start time, for both passes.
        final long now = System.currentTimeMillis();
        Exception last = null;
        int attempts = 0;
        for (int pass = 0; pass < 2; pass++) {
            // The attempt cap spans both passes, so at most three servers are tried per call even
            // though five exist.
            for (int i = 0; i < SERVERS.length && attempts < MAX_TRIES; i++) {
                int idx = (server + i) % SERVERS.length;
                boolean rested = serverRestUntil[idx] > now;
                // Example: with server = 1 and server 2 resting, pass 0 tries 1, 3 and 4 and
                // reaches the cap, so pass 1 tries nothing.
                if ((pass == 0 && rested) || (pass == 1 && !rested)) continue; // pasada 0 sanos / 1 enfriados
                final String base = SERVERS[idx];
                attempts++;
                try {
                    String body = post(base, "data=" + URLEncoder.encode(Osm.query(k), "UTF-8"));
                    JSONObject j = new JSONObject(body);
                    // A reply without elements, or whose remark mentions an error, is treated as a
                    // failure of that server.
                    if (!j.has("elements") || j.optString("remark").contains("error")) throw new Exception("bad answer");
                    server = idx; // prioridad al que responde
                    serverFails[idx] = 0; lastOk = System.currentTimeMillis();
                    return Osm.parseOverpass(k, j);
                } catch (Exception e) {
                    // Example: a server's third consecutive failure rests it for 240 s.
                    last = e; serverFails[idx]++; serverRestUntil[idx] = System.currentTimeMillis() + serverRest(serverFails[idx]);
                }
            }
        }
        // After a total failure the next call starts one server further along.
        server = (server + 1) % SERVERS.length; // rota el recomendado
        allFail++; lastAllFail = System.currentTimeMillis(); // ningún host respondió
        throw last != null ? last : new Exception("no server");
    }

    /**
     * Sends a form-encoded POST and returns the body as UTF-8. A status other than 200 throws with
     * the code; a gzip-encoded reply is decompressed.
     */
    static String post(String endpoint, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(endpoint).openConnection();
        c.setConnectTimeout(7000);
        c.setReadTimeout(35000); // Overpass puede responder lento
        c.setDoOutput(true);
        c.setRequestMethod("POST");
        c.setRequestProperty("User-Agent", UA);
        c.setRequestProperty("Accept-Encoding", "gzip");
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        try (OutputStream os = c.getOutputStream()) { os.write(body.getBytes(StandardCharsets.UTF_8)); }
        int code = c.getResponseCode();
        if (code != 200) { c.disconnect(); throw new Exception("HTTP " + code); }
        InputStream in = c.getInputStream();
        if ("gzip".equalsIgnoreCase(c.getContentEncoding())) in = new GZIPInputStream(in);
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[16384]; int n;
            // The response is capped at 8,000,000 decoded bytes; a larger one aborts with an
            // exception.
            while ((n = stream.read(buf)) > 0) { out.write(buf, 0, n); if (out.size() > 8000000) throw new Exception("too big"); }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } finally { c.disconnect(); }
    }

    /** Mantiene el caché en disco acotado (≤60 MB, objetivo 48 MB). */
    void prune() {
        // Sorts oldest-modified first and deletes until the total is at or below 48 MiB. Example:
        // at 61 MiB the oldest files go until at least 13 MiB has been freed.
        File[] fs = dir.listFiles();
        if (fs == null) return;
        long total = 0;
        for (File f : fs) total += f.length();
        if (total <= MAX_DISK) return;
        Arrays.sort(fs, (a, b) -> Long.compare(a.lastModified(), b.lastModified()));
        for (File f : fs) { if (total <= 48L * 1024 * 1024) break; total -= f.length(); f.delete(); }
    }

    /**
     * Counts every file in the cache directory.
     */
    public int cachedTiles() { File[] fs = dir.listFiles(); return fs == null ? 0 : fs.length; }

    /**
     * Removes disk and memory tiles. The queues and the per-tile failure records are left as they
     * are.
     */
    public void clear() {
        File[] fs = dir.listFiles(); if (fs != null) for (File f : fs) f.delete();
        synchronized (this) { mem.clear(); }
    }

    /**
     * Interrupts a running drain, which then exits through its InterruptedException branch.
     */
    public void shutdown() { executor.shutdownNow(); }

    static final class Files {
        /**
         * Reads at most the file's length and stops early if the stream ends first.
         */
        static byte[] read(File f) throws Exception {
            try (FileInputStream in = new FileInputStream(f)) {
                int n = (int) f.length();
                byte[] b = new byte[n];
                int off = 0;
                while (off < n) { int r = in.read(b, off, n - off); if (r <= 0) break; off += r; }
                return b;
            }
        }
        static void write(File f, byte[] b) throws Exception {
            // Writes to a .tmp sibling and renames it onto the target, so the final path receives
            // the full content in one step. If the rename fails, the old file is deleted and the
            // rename retried.
            File tmp = new File(f.getPath() + ".tmp");
            try (FileOutputStream out = new FileOutputStream(tmp)) { out.write(b); }
            if (!tmp.renameTo(f)) { f.delete(); tmp.renameTo(f); }
        }
    }
}
