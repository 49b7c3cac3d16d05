/*
 * Computes a 0–100 driving score from trip totals. Each of the five parts starts at its maximum
 * and loses a share proportional to events per 10 km or to time, clamped so it never goes below
 * zero. toJson() stores the parts with display names and one-decimal points, and fromJson() reads
 * them back by key.
 */
package com.selsalix.drivescope;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Puntaje 0–100 con transparencia total. Pesos 25/25/20/15/15 (frenadas, velocidad, celular,
 * aceleraciones, curvas).
 */
public final class Score {
    public double brake, speed, phone, accel, turn;
    public int total;
    public boolean speedKnown;

    public static final int MAX_BRAKE = 25, MAX_SPEED = 25, MAX_PHONE = 20, MAX_ACCEL = 15, MAX_TURN = 15;

    static double clamp01(double x) { return Math.max(0, Math.min(1, x)); }

    public static Score compute(double km, double sec, double brakes, double accels, double turns,
                                 double secOver, double secOverSevere, double secKnown,
                                 int phoneAlerts, double secActive) {
        Score s = new Score();
        // Floors of 5 km and 5 minutes keep short trips from turning one event into a large rate.
        km = Math.max(km, 5); sec = Math.max(sec, 5 * 60);
        // Example: 2 brakes in 10 km give 2 × 0.12 × 10 / 10 = 0.24, so 25 × 0.76 = 19 points.
        s.brake = MAX_BRAKE * clamp01(1 - ((brakes * 0.12) * 10 / km));
        s.accel = MAX_ACCEL * clamp01(1 - ((accels * 0.10) * 10 / km));
        s.turn = MAX_TURN * clamp01(1 - ((turns * 0.10) * 10 / km));
        // Example: 20 s over the limit in 600 s gives 60 / 600 = 0.1, so 22.5 points.
        s.speed = MAX_SPEED * clamp01(1 - ((secOver + secOverSevere) * 3 / sec));
        // Each phone alert removes 12 % and active phone time counts 2.5 times its share of the
        // trip. Example: 1 alert and 30 s in 600 s give 1 − 0.12 − 0.125 = 0.755, so about 15.1
        // points.
        s.phone = MAX_PHONE * clamp01(1 - phoneAlerts * 0.12 - 2.5 * secActive / sec);
        s.speedKnown = secKnown > 0;
        // Total: suma de las cinco partes sin redondear.
        s.total = (int) Math.round(s.brake + s.accel + s.turn + s.speed + s.phone);
        return s;
    }

    /** Redondeo a 1 decimal. */
    static double r1(double x) { return Math.round(x * 10) / 10.0; }

    public JSONObject toJson() {
        try {
            // If building the JSON throws, an empty object is returned.
            return new JSONObject().put("total", total).put("label", label(total))
                    .put("speedKnown", speedKnown).put("parts", new JSONArray()
                            .put(part("freno", "Frenadas", brake, MAX_BRAKE))
                            .put(part("velocidad", "Velocidad", speed, MAX_SPEED))
                            .put(part("celular", "Celular", phone, MAX_PHONE))
                            .put(part("acel", "Aceleraciones", accel, MAX_ACCEL))
                            .put(part("curva", "Curvas", turn, MAX_TURN)));
        } catch (Exception e) { return new JSONObject(); }
    }

    static JSONObject part(String k, String n, double pts, int max) throws Exception {
        return new JSONObject().put("key", k).put("name", n).put("pts", r1(pts)).put("max", max);
    }

    /**
     * A null input gives an all-zero score. Part keys it does not recognise are ignored, and
     * restored parts keep the one-decimal rounding they were stored with.
     */
    public static Score fromJson(JSONObject o) {
        Score s = new Score();
        if (o == null) return s;
        s.total = o.optInt("total");
        s.speedKnown = o.optBoolean("speedKnown");
        JSONArray a = o.optJSONArray("parts");
        if (a != null) for (int i = 0; i < a.length(); i++) {
            JSONObject p = a.optJSONObject(i);
            double v = p.optDouble("pts");
            switch (p.optString("key")) {
                case "freno": s.brake = v; break;
                case "velocidad": s.speed = v; break;
                case "celular": s.phone = v; break;
                case "acel": s.accel = v; break;
                case "curva": s.turn = v; break;
            }
        }
        return s;
    }

    public static String label(int t) {
        // Example: 85 falls into "Muy bien" and 54 into "A mejorar".
        if (t >= 90) return "Excelente"; if (t >= 80) return "Muy bien";
        if (t >= 70) return "Bien"; if (t >= 55) return "Regular"; return "A mejorar";
    }
}
