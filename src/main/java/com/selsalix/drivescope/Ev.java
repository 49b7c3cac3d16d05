/*
 * Holds one detected driving event and converts it to and from a compact JSONObject. toJson and
 * fromJson must stay symmetric: optional fields are written only when set (dur above 0, limit or
 * sensorG not NaN, strings non-empty), and they are read back with matching defaults. The string
 * constants are the values stored in type.
 */
package com.selsalix.drivescope;

import org.json.JSONObject;

/**
 * Evento detectado durante una sesión. Persistido compacto; los campos
 * opcionales vacíos o NaN se omiten del JSON.
 */
public final class Ev {

    public String type;
    public long t;
    public double lat;
    public double lon;
    public double mph;
    public double value;
    public boolean severe;
    public long dur;
    /**
     * NaN means unknown. toJson omits the field, and fromJson restores NaN when the key is absent.
     */
    public double limit = Double.NaN;
    public double sensorG = Double.NaN;
    /**
     * Empty strings mean unset and are left out of the JSON.
     */
    public String src = "";
    public String kind = "";
    public String road = "";

    public Ev() {
    }

    public Ev(String type, long t, double lat, double lon,
              double mph, double value, boolean severe) {
        this.type = type;
        this.t = t;
        this.lat = lat;
        this.lon = lon;
        this.mph = mph;
        this.value = value;
        this.severe = severe;
    }

    public static final String ACCEL = "acel";
    public static final String BRAKE = "freno";
    public static final String TURN = "curva";
    public static final String SPEED = "velocidad";
    public static final String PHONE = "celular";

    /**
     * Rounds to steps of 1/factor. For example, round(12.345678, 100) gives 12.35, and factor 1e6
     * keeps six decimals for coordinates.
     */
    static double round(double value, double factor) {
        return Math.round(value * factor) / factor;
    }

    public JSONObject toJson() {
        try {
            JSONObject o = new JSONObject()
                    .put("type", type)
                    .put("t", t)
                    .put("lat", round(lat, 1e6))
                    .put("lon", round(lon, 1e6))
                    .put("mph", round(mph, 10))
                    .put("value", round(value, 100))
                    .put("severe", severe);
            // A zero or negative duration is treated as absent.
            if (dur > 0) o.put("dur", dur);
            if (!Double.isNaN(limit)) o.put("limit", round(limit, 1));
            if (!Double.isNaN(sensorG)) o.put("sensorG", round(sensorG, 100));
            if (!src.isEmpty()) o.put("src", src);
            if (!kind.isEmpty()) o.put("kind", kind);
            if (!road.isEmpty()) o.put("road", road);
            return o;
        } catch (Exception e) {
            // If any put throws, an empty object is returned instead of a partial one.
            return new JSONObject();
        }
    }

    public static Ev fromJson(JSONObject o) {
        // lat and lon have no fallback, so a missing key yields NaN from optDouble. mph and value
        // default to 0, and a missing severe reads as false.
        Ev ev = new Ev(o.optString("type"), o.optLong("t"), o.optDouble("lat"),
                o.optDouble("lon"), o.optDouble("mph", 0), o.optDouble("value", 0),
                o.optBoolean("severe"));
        ev.dur = o.optLong("dur", 0);
        ev.limit = o.has("limit") ? o.optDouble("limit") : Double.NaN;
        ev.sensorG = o.has("sensorG") ? o.optDouble("sensorG") : Double.NaN;
        ev.src = o.optString("src", "");
        ev.kind = o.optString("kind", "");
        ev.road = o.optString("road", "");
        return ev;
    }
}
