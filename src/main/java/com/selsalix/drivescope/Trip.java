/*
 * Holds one recorded journey and converts it to two JSON forms. summary() serves history lists,
 * and toJson() adds points, events, score detail and raw totals. fromJson reads the full form
 * back, using defaults for absent fields and recomputing the score when no detail is stored. Event
 * counts for both the summary and rescore come from scanning evs by type string.
 */
package com.selsalix.drivescope;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Complete journey: points, events, score and integrator totals. */
public final class Trip {
    public static final class Pt {
        /**
         * limit is NaN when unknown and is written as JSON null.
         */
        public long t; public double lat, lon, mph, limit;
        public Pt(long t, double lat, double lon, double mph, double limit) {
            this.t = t; this.lat = lat; this.lon = lon; this.mph = mph; this.limit = limit;
        }
    }

    public long start, end;
    public boolean manual, moto, interrupted;
    public double meters, maxMph;
    public double limitShare;
    public double estShare, ttShare;
    public long movingMs;
    public double secOver, secSevere, secKnown, phoneSec;
    public int unlocks, mapFail;
    public int battStart = -1, battEnd = -1;
    public boolean charging;
    public final List<Pt> pts = new ArrayList<>();
    public final List<Ev> evs = new ArrayList<>();
    public Score score = new Score();

    /**
     * Converts at 1609.344 metres per mile.
     */
    public double miles() { return meters / 1609.344; }

    public int count(String type) {
        // Linear scan, matching by exact type string.
        int n = 0; for (Ev e : evs) if (e.type.equals(type)) n++; return n;
    }

    public int severe(String type) {
        int n = 0; for (Ev e : evs) if (e.type.equals(type) && e.severe) n++; return n;
    }

    /** Recomputes the final score (used when a loaded journey has no stored score). */
    public void rescore() {
        // Severe events weigh double, since each appears in both count and severe: 3 brakes with 1
        // severe gives 4. Speeding enters through secOver and secSevere rather than as an event
        // count.
        score = Score.compute(meters / 1000.0, movingMs / 1000.0,
                count("freno") + severe("freno"), count("acel") + severe("acel"),
                count("curva") + severe("curva"), secOver, secSevere, secKnown,
                count("celular"), phoneSec);
    }

    /* --- Summary/history JSON (without GPS points) --- */

    static double r(double v, double scale) { return Math.round(v * scale) / scale; }

    public JSONObject summary() {
        try {
            return new JSONObject()
                .put("start", start).put("end", end)
                .put("miles", r(miles(), 100))
                .put("movingMin", r(movingMs / 60000.0, 10))
                .put("score", score.total).put("label", Score.label(score.total))
                .put("maxMph", r(maxMph, 1))
                .put("brake", count("freno")).put("accel", count("acel")).put("turn", count("curva"))
                .put("speed", count("velocidad"))
                .put("phone", count("celular")).put("secOver", r(secOver, 1))
                .put("secSevere", r(secSevere, 1)).put("phoneSec", r(phoneSec, 1))
                .put("manual", manual).put("interrupted", interrupted).put("moto", moto)
                .put("limitShare", r(limitShare, 100))
                .put("estShare", r(estShare, 100)).put("ttShare", r(ttShare, 100))
                .put("from", pts.isEmpty() ? JSONObject.NULL : new JSONArray()
                    .put(r(pts.get(0).lat, 1e4)).put(r(pts.get(0).lon, 1e4)))
                .put("to", pts.isEmpty() ? JSONObject.NULL : new JSONArray()
                    .put(r(pts.get(pts.size() - 1).lat, 1e4)).put(r(pts.get(pts.size() - 1).lon, 1e4)));
        } catch (Exception e) { return new JSONObject(); }
    }

    /* --- Full JSON (with points and events) --- */

    public JSONObject toJson() {
        try {
            JSONObject o = summary();
            JSONArray ptsA = new JSONArray();
            for (Pt p : pts) {
                // Each point becomes [lat, lon, ms since start, mph, limit]. The time is relative
                // to start, so fromJson must add start back.
                ptsA.put(new JSONArray().put(r(p.lat, 1e6)).put(r(p.lon, 1e6)).put(p.t - start)
                    .put(r(p.mph, 10)).put(Double.isNaN(p.limit) ? JSONObject.NULL : r(p.limit, 1)));
            }
            JSONArray evA = new JSONArray();
            for (Ev e : evs) evA.put(e.toJson());
            return o.put("pts", ptsA).put("evs", evA).put("scoreDetail", score.toJson())
                .put("meters", r(meters, 1)).put("movingMs", movingMs)
                .put("secKnown", r(secKnown, 1)).put("unlocks", unlocks)
                .put("battStart", battStart).put("battEnd", battEnd).put("charging", charging)
                .put("mapFail", mapFail);
        } catch (Exception e) { return new JSONObject(); }
    }

    public static Trip fromJson(JSONObject o) {
        Trip t = new Trip();
        t.start = o.optLong("start"); t.end = o.optLong("end");
        t.manual = o.optBoolean("manual"); t.moto = o.optBoolean("moto");
        t.interrupted = o.optBoolean("interrupted");
        // Older documents without "meters" are converted from "miles"; with neither field, the
        // distance is 0.
        t.meters = o.optDouble("meters", o.optDouble("miles", 0) * 1609.344);
        t.maxMph = o.optDouble("maxMph", 0);
        t.limitShare = o.optDouble("limitShare", 0);
        t.estShare = o.optDouble("estShare", 0);
        t.ttShare = o.optDouble("ttShare", 0);
        t.movingMs = o.optLong("movingMs");
        t.secOver = o.optDouble("secOver", 0); t.secSevere = o.optDouble("secSevere", 0);
        t.secKnown = o.optDouble("secKnown", 0);
        t.phoneSec = o.optDouble("phoneSec", 0);
        t.unlocks = o.optInt("unlocks");
        // -1 means the battery level is unknown.
        t.battStart = o.optInt("battStart", -1); t.battEnd = o.optInt("battEnd", -1);
        t.charging = o.optBoolean("charging");
        t.mapFail = o.optInt("mapFail");
        JSONArray ptsA = o.optJSONArray("pts");
        if (ptsA != null) for (int i = 0; i < ptsA.length(); i++) {
            JSONArray a = ptsA.optJSONArray(i);
            // Array positions mirror toJson's layout; a null limit comes back as NaN.
            t.pts.add(new Pt(t.start + a.optLong(2), a.optDouble(0), a.optDouble(1),
                a.optDouble(3), a.isNull(4) ? Double.NaN : a.optDouble(4)));
        }
        JSONArray evA = o.optJSONArray("evs");
        if (evA != null) for (int i = 0; i < evA.length(); i++) t.evs.add(Ev.fromJson(evA.optJSONObject(i)));
        t.score = Score.fromJson(o.optJSONObject("scoreDetail"));
        // With no stored detail, rescore rebuilds the score from the events and totals just
        // loaded, so it must run after evs is filled.
        if (!o.has("scoreDetail")) t.rescore();
        return t;
    }
}
