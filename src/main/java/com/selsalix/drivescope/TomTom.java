/*
 * Builds TomTom reverse-geocode request URLs, turns their JSON replies into speed-limit results,
 * and decides when a new request is worth making. A caller asks Throttle.shouldCall before each
 * request, records the launch with called, then hands the parsed Result to answered or the HTTP
 * status to failed. answered feeds both the single last result and the per-cell cache, which
 * covering and stale read back. cellKey ties cache entries to a grid cell plus a heading sector,
 * and pick folds a usable result into an OSM match.
 */
package com.selsalix.drivescope;

import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * TomTom Search API (reverseGeocode) helpers: request URL, response parsing, key checks,
 * spatial cache keys and the call throttle.
 */
public final class TomTom {
    private TomTom() {}

    public static final String HOST = "https://api.tomtom.com";
    public static final double CELL = 0.0005;            // ~55 m spatial bucket
    public static final double REUSE_TOWN_M = 250;       // conservative persistent reuse below ~45 mph
    public static final double REUSE_FAST_M = 600;       // conservative reuse at 45+ mph
    public static final double REUSE_DEG = 30;          // matching bearing
    public static final long MAX_AGE = 90_000;          // 1.5 min of freshness
    public static final long CELL_TTL = 30L * 86_400_000; // persisted record expires after 30 d
    public static final long MIN_GAP = 5_000;       // at most one call every 5 s
    public static final long REST_NET = 15_000, REST_403 = 600_000, REST_429 = 60_000;
    public static final int DAILY_CAP = 2000;
    public static final double STOP_MPH = 5;             // under this there is no call: we wait to move again

    /**
     * Coordinates are formatted with Locale.US so a comma-decimal locale cannot corrupt the path,
     * e.g. 28.4811, -81.459 becomes "28.481100,-81.459000.json". A NaN heading leaves the heading
     * parameter out entirely.
     */
    public static String url(String key, double lat, double lon, double heading) {
        StringBuilder u = new StringBuilder(HOST).append("/search/2/reverseGeocode/")
            .append(String.format(Locale.US, "%.6f,%.6f", lat, lon)).append(".json")
            .append("?key=").append(enc(key)).append("&returnSpeedLimit=true")
            .append("&returnRoadClass=Functional")
            .append("&radius=").append(RADIUS_M);
        if (!Double.isNaN(heading)) {
            // Normalizes any heading into [0, 360): -30 gives (-30 + 360) % 360 = 330, and 725
            // gives 5.
            double h = (heading % 360 + 360) % 360;
            u.append(String.format(Locale.US, "&heading=%.1f", h));
        }
        return u.toString();
    }

    /**
     * Search radius in metres, sent with every request.
     */
    public static final int RADIUS_M = 40;

    static String enc(String s) {
        // A null key becomes empty and surrounding spaces are trimmed. If encoding fails, an empty
        // string is returned, so the URL still builds.
        try { return URLEncoder.encode(s == null ? "" : s.trim(), "UTF-8"); }
        catch (Exception e) { return ""; }
    }

    /** "55 MPH" / "88 KPH" / "88 KMH" -> mph; NaN for any other unit. Confirms MPH instead of assuming it. */
    public static double parseSpeed(String s) {
        if (s == null) return Double.NaN;
        // Spaces are removed and the text upper-cased, so "55 mph" and "55MPH" both become "55MPH"
        // before the suffix test.
        String u = s.trim().toUpperCase(Locale.US).replace(" ", "");
        try {
            if (u.endsWith("MPH")) return Double.parseDouble(u.substring(0, u.length() - 3));
            // Kilometre values are divided by 1.609344, e.g. "88 KPH" gives about 54.68 mph.
            if (u.endsWith("KPH")) return Double.parseDouble(u.substring(0, u.length() - 3)) / 1.609344;
            if (u.endsWith("KMH")) return Double.parseDouble(u.substring(0, u.length() - 3)) / 1.609344;
        } catch (NumberFormatException ignored) {}
        return Double.NaN;
    }

    /** Resultado del Search API: velocidad + nombre de la vía. */
    public static final class Result {
        /**
         * NaN means no limit is known; has() also rejects zero or negative values.
         */
        public double limit = Double.NaN;   // mph
        public String road = "";
        public String cls = "";            // TomTom functional class, when known
        /**
         * Position and bearing of the request are not written by toJson. Records restored with
         * fromJson therefore carry lat and lon 0 and a NaN bearing, and serve only through the
         * cell-key lookup.
         */
        public double lat, lon, brg = Double.NaN;
        public long t;
        /**
         * Filled by Throttle.answered; an empty value matches any road in covers.
         */
        public String roadKey = "";

        public boolean has() { return !Double.isNaN(limit) && limit > 0; }

        /**
         * Uses the compact keys t, r, l and c. The limit is omitted when has() is false, so
         * fromJson restores it as NaN.
         */
        public JSONObject toJson() {
            try {
                JSONObject o = new JSONObject().put("t", t).put("r", road);
                if (has()) o.put("l", limit);
                if (!cls.isEmpty()) o.put("c", cls);
                return o;
            } catch (Exception e) { return new JSONObject(); }
        }

        public static Result fromJson(JSONObject o) {
            Result r = new Result();
            r.t = o.optLong("t");
            r.road = o.optString("r", "");
            r.cls = o.optString("c", "");
            // A missing "l" must map to NaN rather than optDouble's default, so that has() stays
            // false.
            r.limit = o.has("l") ? o.optDouble("l") : Double.NaN;
            return r;
        }
    }

    /** Parsea un JSON de reverseGeocode. null = no utilizable. */
    public static Result parse(JSONObject j, double lat, double lon, double brg, long now) {
        // Error replies return null, which the client counts as a failure and follows with a rest
        // period.
        if (j == null || j.has("error") || j.has("detailedError")) return null;
        if (!j.has("addresses")) return null;
        Result r = new Result();
        r.lat = lat; r.lon = lon; r.brg = brg; r.t = now;
        JSONArray addrs = j.optJSONArray("addresses");
        JSONObject a0 = addrs == null ? null : addrs.optJSONObject(0);
        // This Result has no limit, yet answered still caches it. Covering then finds it, so the
        // same spot is not asked again while it stays valid.
        if (a0 == null) return r; // cero direcciones = respuesta válida pero sin datos
        JSONObject addr = a0.optJSONObject("address");
        if (addr != null) {
            double lim = parseSpeed(addr.optString("speedLimit", null));
            // Rounds to whole mph: "88 KPH" gives 54.68, which becomes 55.
            if (!Double.isNaN(lim)) r.limit = Math.round(lim);
            JSONArray rs = addr.optJSONArray("routeNumbers");
            String route = rs != null && rs.length() > 0 ? rs.optString(0) : "";
            // Prefers streetName, then street, and uses the first route number only when both are
            // empty.
            String street = addr.optString("streetName", addr.optString("street", ""));
            // Calle con nombre: su nombre; si no, el número de ruta
            r.road = street.isEmpty() ? route : street;
        }
        // Only the first address's first roadClass entry and its first value are read.
        JSONArray roadClass = a0.optJSONArray("roadClass");
        if (roadClass != null && roadClass.length() > 0) {
            JSONObject c = roadClass.optJSONObject(0);
            JSONArray vals = c == null ? null : c.optJSONArray("values");
            if (vals != null && vals.length() > 0) r.cls = vals.optString(0);
        }
        return r;
    }

    /** 200 OK, si no, mensaje legible. */
    public static String explain(int http, String body) {
        // Zero or negative codes mean no HTTP status was obtained; the client passes 0 when the
        // transport throws.
        if (http == 200) return "OK";
        if (http == 403)
            return "La clave no es válida o no tiene activada la Search API (403)";
        if (http == 429) return "Demasiadas consultas por ahora (429)";
        if (http == 400) return "Solicitud rechazada (400)";
        if (http <= 0) return "Sin conexión con TomTom";
        return "Error de TomTom (" + http + ")";
    }

    /** true if the text looks like a TomTom key (20 to 64 letters, digits, '_' or '-') without a network call. */
    public static boolean plausibleKey(String k) {
        // The trimmed key must be 20 to 64 characters drawn only from letters, digits, '_' and
        // '-'.
        return k != null && k.trim().matches("[A-Za-z0-9_\\-]{20,64}");
    }

    /** Clave enmascarada para mostrar: solo los 4 ultimos caracteres. */
    public static String mask(String k) {
        if (k == null || k.trim().isEmpty()) return "";
        k = k.trim();
        // "abcd1234" shows as "••••••••1234". Keys of four characters or fewer show only the
        // bullets.
        return "••••••••" + (k.length() > 4 ? k.substring(k.length() - 4) : "");
    }

    /** Reuse is conditioned by position and bearing, not street name: the key is the
     *  spatial cell plus one of eight 45° heading sectors (8 when the heading is unknown). */
    public static String cellKey(double lat, double lon, double hdg) {
        String sec;
        // An unknown heading gets its own sector "8", so it never shares an entry with a known
        // heading.
        if (Double.isNaN(hdg)) sec = "8";
        else {
            double h = (hdg % 360 + 360) % 360;
            // Adding 22.5 centres sector 0 on north. 350° gives 372.5 / 45 = 8.27, floored to 8,
            // then 8 % 8 = 0. 100° gives 122.5 / 45 = 2.72, which is sector 2.
            sec = String.valueOf(((int) Math.floor((h + 22.5) / 45.0)) % 8);
        }
        // floor, not truncation, keeps negative coordinates in their own cell. -0.0001 / 0.0005 =
        // -0.2 floors to -1, where truncation would give 0 and merge it with +0.0001.
        return (long) Math.floor(lat / CELL) + "_" + (long) Math.floor(lon / CELL) + "_" + sec;
    }

    /**
     * Combines the TomTom answer with the local OSM match record. OSM still provides geometry
     * (way/dist). The source and remote road name are preserved.
     * Si TomTom no dio nada, quien manda es OSM tal cual.
     */
    public static Osm.Match pick(Result tt, Osm.Match osm) {
        // Without a usable limit, the OSM match is returned as is, or an empty Match when it is
        // null, so callers never receive null.
        if (tt == null || !tt.has()) return osm == null ? new Osm.Match() : osm;
        // A fresh Match is built so the caller's OSM object is never modified. Only way and dist
        // carry over; the other Match fields keep their defaults.
        Osm.Match m = new Osm.Match();
        m.way = osm == null ? null : osm.way;
        m.dist = osm == null ? 0 : osm.dist;
        m.limit = tt.limit;
        m.src = "tomtom";
        m.ttRoad = tt.road;
        return m;
    }

    /**
     * Gobierna cuándo llamar. Aislado de la red y del tiempo real (acepta el reloj por
     * parámetro).
     *
     * Reglas dichas en lenguaje llano:
     *  - Si ya tenemos una velocidad cercana y reciente, no se vuelve a preguntar por esa zona.
     *  - Como mucho una consulta cada {@link #MIN_GAP}.
     *  - Por debajo de {@link #STOP_MPH} no se toca TomTom aunque la celda haya caducado.
     *  - Tras un error, descanso ({@link #REST_403} si la clave se rechazó: insistir no lo
     *    arregla y solo quemaría cuota).
     *  - Tope diario en cualquier caso.
     */
    public static final class Throttle {
        /**
         * Upper bound on cached cells; past it the least recently accessed cell is evicted.
         */
        private static final int MAX_CELLS = 20_000;

        /** Caché por celda, acotada. LRU implícito: lo recién tocado es lo último
         *  en salir. */
        final Map<String, Result> cells = new LinkedHashMap<String, Result>(256, 0.75f, true) {
            // Checked after each put. With access order enabled, the eldest entry is the one
            // untouched longest.
            @Override protected boolean removeEldestEntry(Map.Entry<String, Result> eldest) {
                return size() > MAX_CELLS;
            }
        };
        /**
         * Most recent answered result. covering checks it first and stale falls back on it.
         */
        public Result last;
        /**
         * Starts far in the past, so the first shouldCall is not blocked by MIN_GAP.
         */
        public long lastCall = -1_000_000;
        public long restUntil = 0;
        /**
         * Compared with the caller's day string; any change resets callsToday.
         */
        public String day = "";
        public int callsToday;

        /**
         * The single last result gets the full distance, bearing, age and road checks. A cell hit
         * needs only its key to match and to be younger than CELL_TTL.
         */
        public Result covering(double lat, double lon, double brg, double mph, String roadKey, long now) {
            if (last != null && covers(last, lat, lon, brg, mph, roadKey, now)) return last;
            Result c = cells.get(cellKey(lat, lon, brg));
            if (c != null && now - c.t < CELL_TTL) return c;
            return null;
        }

        static boolean covers(Result r, double lat, double lon, double brg, double mph, String rk, long now) {
            // Entries older than MAX_AGE (90 s) never count as covering.
            if (now - r.t > MAX_AGE) return false;
            double d = Geo.dist(r.lat, r.lon, lat, lon);
            boolean fast = mph >= 45;
            // At 50 mph a point 400 m away is still covered; at 30 mph the same point is not,
            // because the limit drops to 250 m.
            if (fast ? d > REUSE_FAST_M : d > REUSE_TOWN_M) return false;
            // Bearings are compared only when both are known. A turn wider than REUSE_DEG, such as
            // 40°, rejects reuse.
            if (!Double.isNaN(brg) && !Double.isNaN(r.brg) && Math.abs(Geo.angDiff(r.brg, brg)) > REUSE_DEG) return false;
            // The road check passes when either side has no road key.
            return rk == null || rk.isEmpty() || r.roadKey.isEmpty() || r.roadKey.equals(rk);
        }

        public boolean shouldCall(double lat, double lon, double brg, double mph, String roadKey, long now, String today) {
            // The day rollover runs before any early return, so the counter resets even while
            // stopped.
            if (!today.equals(day)) { day = today; callsToday = 0; }
            if (mph < STOP_MPH) return false;            // parado: no se pregunta por nada
            if (now < restUntil) return false;
            if (now - lastCall < MIN_GAP) return false;
            if (callsToday >= DAILY_CAP) return false;
            // A call is made only after every cheap gate passes and nothing in memory covers the
            // point.
            return covering(lat, lon, brg, mph, roadKey, now) == null;
        }

        /**
         * Must run when a request is launched, not when it answers, so MIN_GAP and DAILY_CAP count
         * failed attempts too.
         */
        public void called(long now) {
            lastCall = now; callsToday++;
        }

        /**
         * Mutates r by setting its roadKey. The cell key comes from the result's own position and
         * bearing, and a repeat key replaces the older record.
         */
        public void answered(Result r, String roadKey) {
            r.roadKey = roadKey == null ? "" : roadKey;
            last = r;
            cells.put(cellKey(r.lat, r.lon, r.brg), r);
        }

        /**
         * 401 is treated like 403 (10 min); 429 rests 1 min. Every other code, including 0 for no
         * response, rests 15 s.
         */
        public void failed(int http, long now) {
            long rest = REST_NET;
            if (http == 403 || http == 401) rest = REST_403;
            else if (http == 429) rest = REST_429;
            restUntil = now + rest;
        }

        /** Reutilización oportunista de la ÚLTIMA lectura cuando nada cubre el punto:
         *  misma idea que {@link #covers} pero más generosa en tiempo
         *  (180 s) y radio (1200 m). */
        public Result stale(double lat, double lon, double brg, long now) {
            // Unlike covers, there is no road-key or speed check here; only age, distance and
            // bearing are tested.
            if (last == null || now - last.t > 180_000) return null;
            if (Geo.dist(last.lat, last.lon, lat, lon) > 1200) return null;
            if (!Double.isNaN(brg) && !Double.isNaN(last.brg)
                    && Math.abs(Geo.angDiff(last.brg, brg)) > REUSE_DEG) return null;
            return last;
        }
    }
}
