/*
 * Decides the speed limit to report for each location update. It combines the raw map match with
 * posted limits remembered per road and with a highway mode. apply must be called once per update
 * in time order. Each call records heading history and memorizes posted limits. It enters highway
 * mode on a motorway or a fast unmatched drive, and leaves it through release, whose reason goes
 * to released. Each result is a new Match built by out, carrying the limit, a PUB, NORMA or empty
 * source, and the road key. Outside highway mode, the class-based rule in norma applies.
 */
package com.selsalix.drivescope;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Memoria de límites publicados por vía y del límite de la autopista en
 * curso. Mientras está activa, mantiene el límite de la autopista aunque
 * la coincidencia del mapa no traiga uno publicado, y lo suelta por salida
 * (giro pronunciado), rampa, otra vía, pérdida de GPS o parada con giro.
 * Fuera de ella aplica la norma por clase de vía.
 */
public final class LimitKeeper {

    /**
     * Source tags written into the returned Match: PUB for posted or remembered limits, NORMA for
     * rule-based ones.
     */
    public static final String PUB = "pub", NORMA = "norma";
    /**
     * Limit reported in highway mode when no posted limit is known.
     */
    public static final double HWY = 70.0;

    /**
     * In ms: a GPS gap that ends highway mode, continuous time on a ramp, how recent a fast sample
     * must be to override a manual limit, time on a slow road (also the heading-history window),
     * and slow time before a stop-and-turn release.
     */
    public static final long GAP_MS = 120000, RAMP_MS = 5000, FAST_MEMORY_MS = 600000,
            OTHER_ROAD_MS = 60000, SLOW_MS = 180000;

    /**
     * Road key of the active highway stretch; empty when inactive.
     */
    public String road = "";
    public double real = Double.NaN;
    /**
     * Reason for the last release. It is never cleared, so it keeps the most recent one.
     */
    public String released = "";

    /**
     * Last posted limit per road key. Entries are never removed, so a road that is matched again
     * later reuses its limit.
     */
    private final Map<String, Double> memo = new HashMap<>();
    /**
     * (time, bearing) pairs from moving samples, trimmed to the last OTHER_ROAD_MS; read by turned
     * and meanHeading.
     */
    private final ArrayDeque<double[]> hdg = new ArrayDeque<>();
    public boolean active;
    private long lastT = -1, rampSince = -1, otherSince = -1,
            lastFast = Long.MIN_VALUE / 2, slowSince = -1;
    private double slowTurn, slowRef = Double.NaN;

    /**
     * True for posted sources according to Osm.posted and for the three listed rule-based tags.
     */
    public static boolean countable(String src) {
        return Osm.posted(src) || NORMA.equals(src) || "clase".equals(src) || "vel70".equals(src);
    }

    /**
     * Returns NaN where no rule applies. Primary and lesser roads get 60 only at 50 mph or more,
     * so slower driving on them gives no limit. The class match ignores case.
     */
    public static double norma(String highway, double mph) {
        if (highway == null) return Double.NaN;
        switch (highway.toLowerCase(Locale.US)) {
            case "motorway": return 70;
            case "trunk": return 65;
            case "primary":
            case "major": return mph >= 50 ? 60 : Double.NaN;
            case "secondary":
            case "tertiary":
            case "minor":
            case "unclassified": return mph >= 50 ? 60 : Double.NaN;
            case "residential":
            case "living_street": return 30;
            case "street":
            case "local": return 30;
            default: return Double.NaN;
        }
    }

    public Osm.Match apply(long t, double mph, double bearing, double refMph,
                                  Osm.Match raw, String ttHw) {
        Osm.Match m = raw != null ? raw : new Osm.Match();
        // A gap longer than GAP_MS since the previous update ends highway mode before this sample
        // is used.
        if (lastT >= 0 && t - lastT > GAP_MS) release("sin GPS");
        lastT = t;
        if (refMph >= 50) lastFast = t;
        // Only samples at 5 mph or more with a bearing are kept, so standing still adds no
        // heading.
        if (!Double.isNaN(bearing) && mph >= 5) hdg.addLast(new double[]{t, bearing});
        while (!hdg.isEmpty() && t - hdg.peekFirst()[0] > OTHER_ROAD_MS) hdg.removeFirst();

        String key = m.road();
        String osmHw = m.way != null ? m.way.hw : "";
        // Counts as motorway if either the map way or the ttHw class says so.
        boolean hwy = "motorway".equals(osmHw) || "motorway".equalsIgnoreCase(ttHw);

        // Límite publicado: se memoriza por vía y, con la autopista activa,
        // pasa a ser su límite real.
        if (Osm.posted(m.src) && !Double.isNaN(m.limit)) {
            // Memorized before the release check, so a new road's limit is kept even when it ends
            // highway mode.
            if (!key.isEmpty()) memo.put(key, m.limit);
            // Example: active on road A, then a match on road B posted at 45 releases with "otra
            // vía", and 45 is returned as is.
            if (active && m.limit < 65 && !key.isEmpty() && !road.isEmpty()
                    && !key.equals(road)) {
                // Límite bajo en otra vía: la autopista acabó.
                release("otra vía");
            }
            // A posted limit of 65 or more starts highway mode when the way is a motorway or the
            // reference speed is above 55.
            if (!active && (m.limit >= 65 && hwy || m.limit >= 65 && refMph > 55)) {
                active = true;
                road = key;
            }
            if (active) {
                real = m.limit;
                if (!key.isEmpty()) road = key;
            }
            // A posted match resets the ramp and other-road timers and returns the raw match
            // unchanged, bypassing every rule below.
            rampSince = -1;
            otherSince = -1;
            return m;
        }

        if (active) {
            // Releases when the heading over the last 8 s differs by 60° or more from the heading
            // 40–60 s ago, as at a right-angle exit.
            if (turned(t) >= 60) {
                release("salida");
            } else if (osmHw.endsWith("_link")) {
                // The ramp must last RAMP_MS without a break; leaving the _link way resets the
                // timer.
                if (rampSince < 0) rampSince = t;
                if (t - rampSince >= RAMP_MS) release("rampa");
            } else if (rampSince >= 0) {
                rampSince = -1;
            }
            // Un minuto sobre una vía lenta que no es rampa suelta la autopista.
            if (active && m.way != null && !m.way.fast() && !osmHw.endsWith("_link")) {
                if (otherSince < 0) otherSince = t;
                if (t - otherSince >= OTHER_ROAD_MS) release("otra vía");
            } else if (otherSince >= 0) {
                otherSince = -1;
            }
            // Checked again because the releases above may have ended highway mode.
            if (active) {
                if (mph < 15) {
                    // Lento: se ancla el rumbo de los 20 s previos y se mide
                    // el mayor giro respecto a él.
                    if (slowSince < 0) {
                        slowSince = t;
                        // The anchor is the mean heading of the previous 20 s. If that mean is
                        // NaN, slowTurn stays 0 and no stop-and-turn release can happen.
                        slowRef = meanHeading(t - 20000, t);
                        slowTurn = 0;
                    }
                    if (!Double.isNaN(bearing) && mph >= 5 && !Double.isNaN(slowRef)) {
                        slowTurn = Math.max(slowTurn, Math.abs(Geo.angDiff(slowRef,
                                bearing)));
                    }
                    // Example: under 15 mph for 180 s with a 50° turn from the anchor releases
                    // with "parada y giro".
                    if (t - slowSince >= SLOW_MS && slowTurn >= 45)
                        release("parada y giro");
                } else {
                    // Speeding up resets the slow window, so a later slowdown takes a new anchor.
                    slowSince = -1;
                }
            }
        }

        if (!active) {
            if (hwy) {
                active = true;
                road = key;
                // Entering on a motorway reuses the road's remembered posted limit. Otherwise real
                // stays NaN and HWY is reported.
                real = memo.containsKey(key) ? memo.get(key) : Double.NaN;
            } else if (m.way == null && refMph > 55) {
                active = true;
                road = key;
                real = Double.NaN;
            }
        } else if (hwy && !key.isEmpty() && !key.equals(road)) {
            // Otro tramo de autopista: toma su límite memorizado, si lo hay.
            road = key;
            real = memo.containsKey(key) ? memo.get(key) : Double.NaN;
        }

        // A remembered limit for the current key wins, even when highway mode is off.
        if (!key.isEmpty() && memo.containsKey(key)) {
            return out(m, memo.get(key), PUB, key);
        }
        if (active) {
            // An empty key falls back to the active road's key.
            return !Double.isNaN(real) ? out(m, real, PUB, key.isEmpty() ? road : key)
                    : out(m, HWY, NORMA, key.isEmpty() ? road : key);
        }
        // ttHw is used only when the map gives no class.
        double legal = norma(osmHw.isEmpty() ? ttHw : osmHw, refMph);
        if (!Double.isNaN(legal)) return out(m, legal, NORMA, key);
        // Límite manual sin marcha rápida reciente: se conserva tal cual.
        if ("manual".equals(m.src) && t - lastFast > FAST_MEMORY_MS) return m;
        // Otherwise the result carries no limit: NaN with an empty source.
        return out(m, Double.NaN, "", key);
    }

    /**
     * Only way and dist are copied; the limit, source and ttRoad are replaced.
     */
    private static Osm.Match out(Osm.Match src, double limit, String source, String road) {
        Osm.Match n = new Osm.Match();
        n.way = src.way;
        n.dist = src.dist;
        n.limit = limit;
        n.src = source;
        n.ttRoad = road;
        return n;
    }

    /**
     * Does nothing when already inactive, so released keeps the reason that ended the last highway
     * stretch.
     */
    private void release(String why) {
        if (!active) return;
        active = false;
        road = "";
        real = Double.NaN;
        released = why;
        slowSince = -1;
        otherSince = -1;
        rampSince = -1;
        hdg.clear();
    }

    private double turned(long t) {
        double now = meanHeading(t - 8000, t);
        double base = meanHeading(t - 60000, t - 40000);
        // If either window lacks coherent headings, the result is 0, meaning no turn.
        if (Double.isNaN(now) || Double.isNaN(base)) return 0;
        return Math.abs(Geo.angDiff(base, now));
    }

    /**
     * Averages headings as unit vectors, so 350° and 10° average to 0 rather than 180. A result is
     * given only when at least three samples fall in the window and the summed vector is at least
     * half their count long.
     */
    private double meanHeading(long from, long to) {
        double c = 0, s = 0;
        int n = 0;
        for (double[] h : hdg) {
            if (h[0] >= from && h[0] <= to) {
                c += Math.cos(Math.toRadians(h[1]));
                s += Math.sin(Math.toRadians(h[1]));
                n++;
            }
        }
        // Hacen falta al menos tres rumbos y que sean lo bastante coherentes.
        if (n < 3 || Math.hypot(c, s) < n * 0.5) return Double.NaN;
        return (Math.toDegrees(Math.atan2(s, c)) + 360) % 360;
    }
}
