/*
 * Holds one immutable location sample. speedOf picks a usable speed from a sample and the one
 * before it, falling back to Geo.dist over elapsed time when the system gave no speed.
 */
package com.selsalix.drivescope;

/** Una muestra de ubicación. */
public final class Fix {

    public final long t;
    public final double lat;
    public final double lon;
    public final double speed;
    public final double bearing;
    public final double acc;

    public Fix(long t, double lat, double lon, double speed, double bearing, double acc) {
        this.t = t;
        this.lat = lat;
        this.lon = lon;
        this.speed = speed;
        this.bearing = bearing;
        this.acc = acc;
    }

    public boolean hasSpeed() {
        // A NaN or negative speed counts as missing.
        return !Double.isNaN(speed) && speed >= 0;
    }

    public boolean hasBearing() {
        return !Double.isNaN(bearing);
    }

    public boolean precise(double maxAcc) {
        // An accuracy of 0 or below counts as unknown and is accepted, as is any value up to
        // maxAcc.
        return acc <= 0 || acc <= maxAcc;
    }

    /**
     * Velocidad utilizable: la del sistema si existe; si no, la distancia
     * directa a la muestra anterior entre el tiempo, si éste va de 0 a 10 s.
     */
    public static double speedOf(Fix now, Fix prev) {
        if (now.hasSpeed()) return now.speed;
        if (prev == null) return Double.NaN;
        // For example, samples 2000 ms and 50 m apart give 25 m/s. A gap over 10 s, or a timestamp
        // that does not increase, gives NaN.
        double dt = (now.t - prev.t) / 1000.0;
        if (dt <= 0 || dt > 10) return Double.NaN;
        return Geo.dist(prev.lat, prev.lon, now.lat, now.lon) / dt;
    }
}
