/*
 * Gives road context for a position. The map is cut into 0.02° tiles, and each tile's drivable
 * ways are fetched with an Overpass query. The response is parsed into Way objects carrying
 * per-direction limits and stored in a compact cache JSON. match scans the loaded tiles for the
 * nearest segment that fits the heading and speed. It then picks a limit, falling back from a
 * tagged maxspeed to a class default, an automatic value or a manual one, and records which in
 * src. Sustained tracks the speed held over a ten-second window.
 */
package com.selsalix.drivescope;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Osm {
    public static final String CLASS = "clase";
    public static final String HIGHWAYS = "^(motorway|trunk|primary|secondary|tertiary|unclassified|residential|living_street|motorway_link|trunk_link|primary_link|secondary_link|tertiary_link)$";
    public static final String MANUAL = "manual";
    public static final String OSM = "osm";
    public static final String SPEED70 = "vel70";
    public static final double TILE = 0.02;
    public static final String TOMTOM = "tomtom";

    /**
     * Result of match: the chosen way, the raw distance to it, the limit, and a tag for where the
     * limit came from.
     */
    public static final class Match {
        public double dist;
        public Way way;
        public double limit = Double.NaN;
        public String src = "";
        public String ttRoad = "";

        /**
         * Uses the way's name or ref first, then ttRoad, else an empty string.
         */
        public String road() {
            return (this.way == null ? "" : this.way.label()).isEmpty() ? (this.ttRoad == null ? "" : this.ttRoad) : this.way.label();
        }

        /**
         * Unnamed ways get a key built from their id, so separate unnamed roads stay separate. The
         * key is empty when there is no way.
         */
        public String roadKey() {
            return this.way == null ? "" : this.way.label().isEmpty() ? "w" + this.way.id : this.way.label();
        }
    }

    /**
     * Holds (time, mph) samples covering at most 15 s. A backwards timestamp or a gap over 10 s
     * discards all earlier history.
     */
    public static final class Sustained {
        private final ArrayDeque<double[]> q = new ArrayDeque<>();

        public void add(long t, double mph) {
            if (!this.q.isEmpty() && (t < this.q.peekLast()[0] || t - this.q.peekLast()[0] > 10000.0)) {
                this.q.clear();
            }
            this.q.addLast(new double[]{t, mph});
            // The newest sample is never removed.
            while (this.q.size() > 1 && t - this.q.peekFirst()[0] > 15000.0) {
                this.q.removeFirst();
            }
        }

        /**
         * Needs at least 10 s of span and then returns the minimum speed, which is a speed held
         * throughout. Samples of 62, 58 and 65 mph over 12 s yield 58; shorter spans yield 0.
         */
        public double value() {
            if (this.q.size() < 2 || this.q.peekLast()[0] - this.q.peekFirst()[0] < 10000.0) {
                return 0.0;
            }
            double minMph = Double.MAX_VALUE;
            for (double[] sample : this.q) {
                minMph = Math.min(minMph, sample[1]);
            }
            return minMph;
        }
    }

    /**
     * Ways for one tile key. fetched is carried through the cache unchanged.
     */
    public static final class Tile {
        public final String key;
        public long fetched;
        public final List<Way> ways = new ArrayList<>();

        public Tile(String key) {
            this.key = key;
        }
    }

    /**
     * lat and lon hold the polyline. fwd applies when travelling along the stored point order and
     * bwd against it, both in mph or NaN.
     */
    public static final class Way {
        public double bwd = Double.NaN;
        public double fwd = Double.NaN;
        public String hw = "";
        public long id;
        public double[] lat;
        public double[] lon;
        public String name = "";
        public boolean oneway;
        public String ref = "";

        public boolean fast() {
            return this.hw.equals("motorway") || this.hw.equals("trunk");
        }

        /**
         * NaN from an unknown class compares false, so such ways never count as slow.
         */
        public boolean slow() {
            return Osm.classLimit(this.hw) <= 35.0;
        }

        public String label() {
            return !this.name.isEmpty() ? this.name : !this.ref.isEmpty() ? this.ref : "";
        }
    }

    private Osm() {
    }

    /**
     * Sources that count as posted limits. estimated covers any other non-empty source, such as
     * clase, vel70 or manual.
     */
    public static boolean posted(String src) {
        return OSM.equals(src) || TOMTOM.equals(src) || "pub".equals(src);
    }

    public static boolean estimated(String src) {
        return src != null && !src.isEmpty() && !posted(src);
    }

    /**
     * floor keeps negative coordinates in the right cell. Lat 40.4168 and lon -3.7038 give 2020
     * and -186, so the key is 2020_-186; plain truncation would give -185 and merge cells on both
     * sides of zero.
     */
    public static String key(double lat, double lon) {
        return ((long) Math.floor(lat / TILE)) + "_" + ((long) Math.floor(lon / TILE));
    }

    /**
     * Inverse of key, returning the south, west, north and east edges. For example, 2020_-186
     * gives about 40.40, -3.72, 40.42, -3.70.
     */
    public static double[] bbox(String key) {
        String[] p = key.split("_");
        double s = Long.parseLong(p[0]) * TILE;
        double w = Long.parseLong(p[1]) * TILE;
        return new double[]{s, w, s + TILE, w + TILE};
    }

    /**
     * Overpass QL for ways whose highway tag matches HIGHWAYS, inside the tile box widened by
     * 0.0005° on each side so ways crossing an edge come back. out tags geom returns the tags and
     * coordinates that parseOverpass reads, and Locale.US keeps decimal points.
     */
    public static String query(String key) {
        double[] b = bbox(key);
        return String.format(Locale.US, "[out:json][timeout:30];way[\"highway\"~\"%s\"](%.4f,%.4f,%.4f,%.4f);out tags geom;", HIGHWAYS, b[0] - 0.0005, b[1] - 0.0005, b[2] + 0.0005, b[3] + 0.0005);
    }

    /**
     * Default limits per highway class, used when a way has no maxspeed. Returns NaN for null or
     * unlisted classes.
     */
    public static double classLimit(String hw) {
        if (hw == null) {
            return Double.NaN;
        }
        switch (hw) {
            case "living_street":
                return 15.0;
            case "trunk_link":
                return 40.0;
            case "tertiary_link":
            case "secondary_link":
            case "primary_link":
                return 30.0;
            case "tertiary":
                return 35.0;
            case "secondary":
                return 40.0;
            case "primary":
                return 45.0;
            case "motorway":
                return 70.0;
            case "trunk":
                return 65.0;
            case "residential":
                return 30.0;
            case "unclassified":
                return 35.0;
            case "motorway_link":
                return 45.0;
            default:
                return Double.NaN;
        }
    }

    /**
     * Raises some class defaults when the driver is already faster. A primary road at 60 km/h gets
     * 55 instead of 45, and a trunk above 62 km/h gets 70 instead of 65.
     */
    public static double classLimit(String hw, double atKmh) {
        double lim = classLimit(hw);
        if (Double.isNaN(lim)) {
            return lim;
        }
        if (hw.equals("trunk") && atKmh > 62.0) {
            return 70.0;
        }
        if ((hw.equals("primary") || hw.equals("secondary")) && atKmh > 55.0) {
            return 55.0;
        }
        return lim;
    }

    /**
     * Normalises a maxspeed tag to mph, taking bare numbers as km/h. 50 gives about 31.07, 30 mph
     * gives 30, and 20 knots gives about 23.02. Words such as none or signals fail to parse and
     * give NaN.
     */
    public static double parseMaxspeed(String raw) {
        if (raw == null) {
            return Double.NaN;
        }
        try {
            String s = raw.trim().toLowerCase(Locale.US);
            if (s.isEmpty()) {
                return Double.NaN;
            }
            // Keep only the first of several ';'-separated values
            int sem = s.indexOf(';');
            // sem > 0 leaves a string that begins with ';' intact, and that string then fails to
            // parse.
            if (sem > 0) {
                s = s.substring(0, sem).trim();
            }
            if (s.endsWith("mph")) {
                return Double.parseDouble(s.substring(0, s.length() - 3).trim());
            }
            if (s.endsWith("km/h")) {
                return Double.parseDouble(s.substring(0, s.length() - 4).trim()) / 1.609344d;
            }
            if (s.endsWith("kmh")) {
                return Double.parseDouble(s.substring(0, s.length() - 3).trim()) / 1.609344d;
            }
            if (s.endsWith("knots")) {
                return Double.parseDouble(s.substring(0, s.length() - 5).trim()) * 1.15078d;
            }
            return Double.parseDouble(s) / 1.609344d;
        } catch (NumberFormatException e) {
            return Double.NaN;
        }
    }

    /**
     * Only way elements with tags and at least two geometry points become Ways. A missing elements
     * array yields an empty tile.
     */
    public static Tile parseOverpass(String key, JSONObject json) {
        Tile tile = new Tile(key);
        JSONArray els = json.optJSONArray("elements");
        if (els == null) {
            return tile;
        }
        for (int i = 0; i < els.length(); i++) {
            JSONObject el = els.optJSONObject(i);
            if (el != null && "way".equals(el.optString("type"))) {
                JSONObject tags = el.optJSONObject("tags");
                JSONArray g = el.optJSONArray("geometry");
                if (tags != null && g != null && g.length() >= 2) {
                    Way w = new Way();
                    w.id = el.optLong("id");
                    w.hw = tags.optString("highway");
                    w.name = tags.optString("name");
                    w.ref = tags.optString("ref");
                    double both = parseMaxspeed(tags.optString("maxspeed", null));
                    double fwd = parseMaxspeed(tags.optString("maxspeed:forward", null));
                    double bwd = parseMaxspeed(tags.optString("maxspeed:backward", null));
                    // Directional tags take priority, and each direction falls back to the plain
                    // maxspeed.
                    if (Double.isNaN(fwd)) {
                        fwd = both;
                    }
                    w.fwd = fwd;
                    if (Double.isNaN(bwd)) {
                        bwd = both;
                    }
                    w.bwd = bwd;
                    String ow = tags.optString("oneway");
                    // Motorways count as one-way unless tagged no.
                    w.oneway = ow.equals("yes") || ow.equals("1") || (w.hw.equals("motorway") && !ow.equals("no"));
                    // oneway=-1 means traffic runs against the drawn order. The points are
                    // reversed and fwd and bwd swapped, so fwd always means along the stored
                    // order.
                    if (ow.equals("-1")) {
                        w.oneway = true;
                        flip(w, g);
                    } else {
                        fill(w, g, false);
                    }
                    tile.ways.add(w);
                }
            }
        }
        return tile;
    }

    private static void flip(Way w, JSONArray g) {
        fill(w, g, true);
        double t = w.fwd;
        w.fwd = w.bwd;
        w.bwd = t;
    }

    /**
     * Copies the geometry into fresh arrays, reading it back to front when rev is set.
     */
    private static void fill(Way w, JSONArray g, boolean rev) {
        int n = g.length();
        w.lat = new double[n];
        w.lon = new double[n];
        for (int i = 0; i < n; i++) {
            JSONObject p = g.optJSONObject(rev ? (n - 1) - i : i);
            w.lat[i] = p.optDouble("lat");
            w.lon[i] = p.optDouble("lon");
        }
    }

    /**
     * Builds a compact form with one-letter keys and coordinates rounded to six decimals. Empty
     * names and refs and NaN limits are omitted, and any failure yields an empty object.
     */
    public static JSONObject toCache(Tile tile) {
        try {
            JSONArray ways = new JSONArray();
            for (Way w : tile.ways) {
                JSONArray la = new JSONArray();
                JSONArray lo = new JSONArray();
                for (int i = 0; i < w.lat.length; i++) {
                    la.put(Math.round(w.lat[i] * 1e6) / 1e6);
                    lo.put(Math.round(w.lon[i] * 1e6) / 1e6);
                }
                JSONObject o = new JSONObject().put("i", w.id).put("h", w.hw).put("ow", w.oneway).put("la", la).put("lo", lo);
                if (!w.name.isEmpty()) {
                    o.put("n", w.name);
                }
                if (!w.ref.isEmpty()) {
                    o.put("r", w.ref);
                }
                if (!Double.isNaN(w.fwd)) {
                    o.put("f", w.fwd);
                }
                if (!Double.isNaN(w.bwd)) {
                    o.put("b", w.bwd);
                }
                ways.put(o);
            }
            return new JSONObject().put("v", 1).put("key", tile.key).put("fetched", tile.fetched).put("ways", ways);
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    /**
     * Reverses toCache. Absent f or b become NaN, absent n or r become empty, and each way's point
     * count comes from la.
     */
    public static Tile fromCache(JSONObject json) {
        Tile tile = new Tile(json.optString("key"));
        tile.fetched = json.optLong("fetched");
        JSONArray ways = json.optJSONArray("ways");
        if (ways == null) {
            return tile;
        }
        for (int i = 0; i < ways.length(); i++) {
            JSONObject o = ways.optJSONObject(i);
            Way w = new Way();
            w.id = o.optLong("i");
            w.hw = o.optString("h");
            w.oneway = o.optBoolean("ow");
            w.name = o.optString("n", "");
            w.ref = o.optString("r", "");
            w.fwd = o.has("f") ? o.optDouble("f") : Double.NaN;
            w.bwd = o.has("b") ? o.optDouble("b") : Double.NaN;
            JSONArray la = o.optJSONArray("la");
            JSONArray lo = o.optJSONArray("lo");
            w.lat = new double[la.length()];
            w.lon = new double[la.length()];
            for (int j = 0; j < la.length(); j++) {
                w.lat[j] = la.optDouble(j);
                w.lon[j] = lo.optDouble(j);
            }
            tile.ways.add(w);
        }
        return tile;
    }

    /**
     * Passes speed 0, which disables the slow-road penalty, the class adjustment and the autoLimit
     * fallback.
     */
    public static Match match(Collection<Tile> tiles, double lat, double lon, double heading, double hAcc, long preferWid, double manualLimit, double autoLimit) {
        return match(tiles, lat, lon, heading, hAcc, preferWid, manualLimit, autoLimit, 0.0d);
    }

    /**
     * Scores every segment within the search radius as distance plus penalties and keeps the
     * lowest score.
     */
    public static Match match(Collection<Tile> tiles, double lat, double lon, double heading, double hAcc, long preferWid, double manualLimit, double autoLimit, double spdKmh) {
        Match best = new Match();
        double bw = 20.0d;
        if (hAcc > 0.0d) {
            bw = hAcc;
        }
        // Clamps the accuracy to 20–40 (20 when not positive) and adds 5. hAcc 8 gives 25, 30
        // gives 35, and 100 gives 45.
        double radius = Math.max(20.0d, Math.min(bw, 40.0d)) + 5.0d;
        double bestScore = Double.MAX_VALUE;
        for (Tile tile : tiles) {
            for (Way w : tile.ways) {
                for (int i = 0; i + 1 < w.lat.length; i++) {
                    double[] r = Geo.segDist(lat, lon, w.lat[i], w.lon[i], w.lat[i + 1], w.lon[i + 1]);
                    double d = r[0];
                    if (d <= radius) {
                        double score = d;
                        boolean body = true;
                        // Compares the segment direction from Geo.segDist with the heading. body
                        // is true when travel runs within 90° of the stored order, which selects
                        // fwd or bwd below. One-way roads get 30 added when more than 60° off.
                        // Two-way roads get 25 added when the heading is more than 45° off the
                        // road's axis in either direction.
                        if (!Double.isNaN(heading)) {
                            double da = Math.abs(Geo.angDiff(r[1], heading));
                            body = da <= 90.0d;
                            if (w.oneway && da > 60.0d) {
                                score += 30.0d;
                            } else if (!w.oneway && Math.min(da, 180.0d - da) > 45.0d) {
                                score += 25.0d;
                            }
                        }
                        // Above 50 km/h, roads whose class default is 35 or less are penalised.
                        if (spdKmh > 50.0d && w.slow()) {
                            score += 25.0d;
                        }
                        // The previously matched way gets 6 taken off. At 12 m it then beats
                        // another way at 8 m, so the match doesn't flip between close roads.
                        if (w.id == preferWid) {
                            score -= 6.0d;
                        }
                        if (score < bestScore) {
                            bestScore = score;
                            best.way = w;
                            best.dist = r[0];
                            // dist keeps the raw distance, not the penalised score.
                            best.limit = body ? w.fwd : w.bwd;
                        }
                    }
                }
            }
        }
        // A tagged limit wins and is rounded to a whole number.
        if (best.way != null && !Double.isNaN(best.limit)) {
            best.src = OSM;
            best.limit = Math.round(best.limit);
            return best;
        } else if (best.way != null) {
            // Without a tag, the order is: the class default adjusted for speed, then autoLimit
            // above 55 km/h, then manualLimit, else NaN with an empty src.
            double c = classLimit(best.way.hw, spdKmh);
            if (!Double.isNaN(c)) {
                best.src = CLASS;
                best.limit = c;
                return best;
            } else if (spdKmh > 55.0d && !Double.isNaN(autoLimit)) {
                best.src = SPEED70;
                best.limit = autoLimit;
                return best;
            } else if (Double.isNaN(manualLimit)) {
                best.limit = Double.NaN;
                best.src = "";
                return best;
            } else {
                best.src = MANUAL;
                best.limit = manualLimit;
                return best;
            }
        } else if (spdKmh > 55.0d && !Double.isNaN(autoLimit)) {
            best.src = SPEED70;
            best.limit = autoLimit;
            return best;
        } else if (Double.isNaN(manualLimit)) {
            best.limit = Double.NaN;
            best.src = "";
            return best;
        } else {
            best.src = MANUAL;
            best.limit = manualLimit;
            return best;
        }
    }
}
